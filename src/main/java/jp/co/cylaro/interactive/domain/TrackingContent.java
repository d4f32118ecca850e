/*
 * String constants whose toString returns the stored text rather than the constant name, e.g.
 * DB_NAME prints as vr_interactive_tracking.db.
 */
package jp.co.cylaro.interactive.domain;

public enum TrackingContent {
    VR_PREF("vr_interactive_tracking_pref"),
    DB_NAME("vr_interactive_tracking.db"),
    DELETE_FLG_NAME("flg_delete_encrypteddb_2018");

    private String value;

    TrackingContent(String s) {
        value = s;
    }

    @Override
    public String toString() {
        return value;
    }
}
