/*
 * Holds a validated dot-separated digit string and orders instances by comparing each part as an
 * int, left to right. equals delegates to compareTo, and hashCode normalizes the string so values
 * that compare equal, such as 1.0 and 01, share a hash.
 */
package jp.telrolix.vplayer.free.Control;

/**
 * 「数値.数値.…」形式のバージョン文字列を、数値として比較するためのクラスです。
 * 基本的な使い方は以下になります。
 * <code><pre>
 * if( new Version("1.10").compareTo(new Version("1.9")) > 0 ) {
 * //0.以上ならばtrue
 * }
 * </pre></code>
 * null、または「数値.数値.…」の形式でない値は {@link #Version(String)} で IllegalArgumentException となります。
 * 桁数の足りない部分は 0 として比較します（「1」と「1.0」は等しい）。
 */
public class Version implements Comparable<Version> {

    private String version;

    /**
     * @param other 比較対象のバージョン。null の場合は自身の方が大きいとみなす
     * @return 自身が小さければ -1、大きければ 1、等しければ 0
     */
    @Override
    public int compareTo(Version other) {
        if (other == null) {
            return 1;
        }

        // For example, 1.10 against 1.9 splits into [1,10] and [1,9]; the first parts tie, then 10
        // > 9 returns 1. Missing parts count as 0, so 1 against 1.0.0 returns 0, and a part beyond
        // int range makes Integer.parseInt throw NumberFormatException.
        String[] legacy = getVersion().split("\\.");
        String[] target = other.getVersion().split("\\.");

        int max = Math.max(legacy.length, target.length);
        for (int i = 0; i < max; i++) {
            int legacyBuffer = i < legacy.length ? Integer.parseInt(legacy[i]) : 0;
            int targetBuffer = i < target.length ? Integer.parseInt(target[i]) : 0;
            if (legacyBuffer < targetBuffer) {
                return -1;
            }
            if (legacyBuffer > targetBuffer) {
                return 1;
            }
        }

        return 0;
    }

    public final String getVersion() {
        return version;
    }

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // The whole string must be digit groups joined by single dots, so empty strings, leading
        // or trailing dots and signs are rejected here, before any comparison.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        this.version = version;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        // True exactly when compareTo returns 0, so 1.0 equals 1 even though the strings differ.
        return compareTo((Version) obj) != 0 ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the numeric form: leading zeros in each part and trailing zero parts are ignored.
        String[] parts = getVersion().split("\\.");
        int end = parts.length;
        // For example, 01.00 splits into [01,00]; the trailing 00 is dropped and 01 becomes 1,
        // giving 31 + "1".hashCode(), the same as for 1, and an all-zero version hashes to 1.
        while (end > 0 && parts[end - 1].matches("0+")) {
            end--;
        }
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + parts[i].replaceFirst("^0+(?=.)", "").hashCode();
        }
        return hash;
    }
}
