package jp.melrovio.streaksplayer.download.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.melrovio.streaksplayer.model.STRMedia;

/** M11: the download database keeps a media record by its asset id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSQLCipherConnection.class,
        instrumentedPackages = {"net.zetetic.database", "jp.melrovio.streaksplayer.download.db"})
public class STRMediaDataTest {
    @Test
    public void storesAndReadsBackAMediaRecord() {
        Context context = RuntimeEnvironment.getApplication();
        STRMedia media = new STRMedia.Builder().id("sample-media").projectId("sample").name("サンプル動画").type("vod").build();
        STRMediaData.update(context, "asset1", null, media, null, 2048L, -1, "");

        STRMedia read = STRMediaData.getInstance().getMedia(context, "asset1");
        assertEquals("sample-media", read.getId());
        assertEquals("サンプル動画", read.getName());
        assertEquals(2048L, STRMediaData.getInstance().getEstimateDownloadSize(context, "asset1"));
        assertNull(STRMediaData.getInstance().getMedia(context, "asset2"));
        STRMediaData.closeSqLiteDatabase();
    }
}
