/*
 * getInstance returns a new object on each call. getOfflineLicenseKeys asks STRMediaData for the
 * key of one asset and wraps it in a map.
 */
package jp.melrovio.streaksplayer.download.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * ダウンロードしたメディアのオフラインライセンスキー。STRMediaDataの行に保存されたキーを読む。
 */
public final class STRKeyData {

    public static STRKeyData getInstance() {
        return new STRKeyData();
    }

    /**
     * アセットIDからキーへのマップ。キーが保存されていなければ空。
     */
    public Map<String, byte[]> getOfflineLicenseKeys(Context context, String downloadAssetId) {
        Map<String, byte[]> keys = new HashMap<>();
        byte[] key = STRMediaData.getInstance().getOfflineLicenseKey(context, downloadAssetId);
        // A null key yields an empty map; otherwise the map has exactly one entry.
        if (key != null) {
            keys.put(downloadAssetId, key);
        }
        return keys;
    }
}
