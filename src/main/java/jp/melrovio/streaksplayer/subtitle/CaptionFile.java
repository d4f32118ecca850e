/*
 * Describes one caption source: a language code, an array of VTT file paths, an optional archive
 * path and a URL type, ABSOLUTE (1) or RELATIVE (2). Builder creates it with ABSOLUTE as the
 * default type. The deprecated constructors leave the archive path null. For RELATIVE sources
 * getBaseURLStr derives a directory prefix from the first path. The setters let the language,
 * paths and type change after construction.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class CaptionFile {
    private String mLang;
    private String mArchivePath;
    private String[] mPathArray;
    @URL_TYPE
    private int mUrlType;

    /**
     * 字幕ファイルを提供します。
     *
     * <p>※ トランスコードAPIで出力された字幕ファイルは絶対パスを指定してください。</p>
     * @param lang string.ロケーション
     * @param path string Array. vttファイルの絶対パス
     *
     * @deprecated {@link Builder#Builder}
     */
    @Deprecated
    public CaptionFile(String lang, String[] path) {
        this(lang, path, null, ABSOLUTE);
    }

    /**
     * 字幕ファイルを提供します。
     *
     * @param lang string.ロケーション
     * @param path string Array. vttファイルの絶対パス
     *
     * @deprecated {@link Builder#Builder}
     */
    @Deprecated
    public CaptionFile(String lang, String[] path, @URL_TYPE int urlType) {
        this(lang, path, null, urlType);
    }


    private CaptionFile(String lang, String[] path, String archivePath, @URL_TYPE int urlType) {
        mLang = lang;
        mPathArray = path;
        mArchivePath = archivePath;
        mUrlType = urlType;
    }


    public String getArchivePath() {
        return mArchivePath;
    }

    /**
     * Returns "" for ABSOLUTE sources, a null or empty array, an empty first path, or a first path
     * without a slash. Otherwise it returns the first path up to and including its last slash; for
     * example, RELATIVE with "subs/ja/cue.vtt" gives "subs/ja/". Only the first element is
     * examined.
     */
    public String getBaseURLStr() {
        if (mUrlType == ABSOLUTE) return "";
        if(mPathArray == null || mPathArray.length == 0) return "";
        String url = mPathArray[0];
        if (TextUtils.isEmpty(url)) return "";
        int lastSplitIndex = url.lastIndexOf("/");
        if (lastSplitIndex < 0) return "";
        return url.substring(0, lastSplitIndex + 1).toString();
    }

    public String getLang() {
        return mLang;
    }

    public String[] getPathArray() {
        // Returns the stored array itself, so changes to its elements are seen by this object.
        return mPathArray;
    }

    @URL_TYPE
    public int getUrlType() {
        return mUrlType;
    }

    /**
     * Declared without retention or target, so it only marks ints meant to be ABSOLUTE or
     * RELATIVE; nothing checks the value.
     */
    public @interface URL_TYPE {

    }

    public static final int ABSOLUTE = 1;
    public static final int RELATIVE = 2;

    public void setLang(String lang) {
        this.mLang = lang;
    }

    public void setPath(String[] path) {
        this.mPathArray = path;
    }

    public void setUrlType(@URL_TYPE int urlType) {
        this.mUrlType = urlType;
    }

    public static class Builder {
        private String lang;
        private String[] pathArray;
        private String archivePath;
        @URL_TYPE
        private int urlType;

        /**
         *
         * @param pathArray vttファイルのパス
         */
        public Builder(@NonNull String[] pathArray) {
            this.pathArray = pathArray;
            // ABSOLUTE applies when urlType is never called.
            this.urlType = CaptionFile.ABSOLUTE;
        }

        /**
         *
         * @param lang 字幕言語コード
         */
        public Builder lang(String lang) {
            this.lang = lang;
            return this;
        }

        /**
         *
         * @param archivePath アーカイブファイルのパス
         */
        public Builder archivePath(String archivePath) {
            this.archivePath = archivePath;
            return this;
        }

        /**
         *
         * @param urlType url_type CaptionFile.ABSOLUTE or CaptionFile.RELATIVE
         */
        public Builder urlType(@URL_TYPE int urlType) {
            this.urlType = urlType;
            return this;
        }

        public CaptionFile build() {
            return new CaptionFile(
                this.lang,
                this.pathArray,
                this.archivePath,
                this.urlType
            );
        }
    }
}
