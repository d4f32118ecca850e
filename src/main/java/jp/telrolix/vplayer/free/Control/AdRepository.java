/*
 * Gives read access to the ad rows kept in the shared CatalogDbHelper database: queryBodAds
 * returns a Cursor over eleven named columns of paravi_bod_ad, which the caller must close.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;
import android.database.Cursor;

import jp.telrolix.vplayer.free.CatalogDbHelper;

public class AdRepository {
    public static Cursor queryBodAds(Context context) {
        // The null arguments mean no selection, grouping, having, ordering or limit, so every row
        // comes back.
        return CatalogDbHelper.getInstance(context).getReadableDatabase().query(
                "paravi_bod_ad",
                new String[]{"id", "name", "service_url", "logo", "thumbnail_placeholder", "annotation",
                        "description", "install_title", "install_subtitle", "programs", "t_programs"},
                null, null, null, null, null, null
        );
    }
}
