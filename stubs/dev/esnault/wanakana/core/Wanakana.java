// Stand-in for WanaKana's Kotlin port (dev.esnault.wanakana, not served by Maven Central):
// toHiragana turns katakana and Hepburn romaji into hiragana and leaves other text as it is.
package dev.esnault.wanakana.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Wanakana {
    private static final Map<String, String> ROMAJI = new HashMap<>();

    static {
        String vowels = "aiueo";
        String[][] rows = {
            {"", "あいうえお"}, {"k", "かきくけこ"}, {"s", "さしすせそ"}, {"t", "たちつてと"},
            {"n", "なにぬねの"}, {"h", "はひふへほ"}, {"m", "まみむめも"}, {"r", "らりるれろ"},
            {"g", "がぎぐげご"}, {"z", "ざじずぜぞ"}, {"d", "だぢづでど"}, {"b", "ばびぶべぼ"},
            {"p", "ぱぴぷぺぽ"}, {"y", "や.ゆ.よ"}, {"w", "わ..をを"}
        };
        for (String[] row : rows) {
            for (int i = 0; i < 5; i++) {
                if (row[1].charAt(i) != '.') ROMAJI.put(row[0] + vowels.charAt(i), String.valueOf(row[1].charAt(i)));
            }
        }
        String[] extra = {"shi", "し", "chi", "ち", "tsu", "つ", "fu", "ふ", "ji", "じ", "wo", "を", "-", "ー"};
        for (int i = 0; i < extra.length; i += 2) ROMAJI.put(extra[i], extra[i + 1]);
        // Contracted sounds: the i-column kana followed by a small ya, yu or yo.
        String[][] yoon = {{"ky", "き"}, {"sh", "し"}, {"ch", "ち"}, {"ny", "に"}, {"hy", "ひ"}, {"my", "み"},
            {"ry", "り"}, {"gy", "ぎ"}, {"j", "じ"}, {"by", "び"}, {"py", "ぴ"}};
        for (String[] y : yoon) {
            ROMAJI.put(y[0] + "a", y[1] + "ゃ");
            ROMAJI.put(y[0] + "u", y[1] + "ゅ");
            ROMAJI.put(y[0] + "o", y[1] + "ょ");
        }
    }

    private Wanakana() {
    }

    public static String toHiragana(String input) {
        String text = input.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c >= 'ァ' && c <= 'ヶ') {
                out.append((char) (c - 0x60));
                i++;
                continue;
            }
            String kana = null;
            int len = 3;
            for (; len > 0 && kana == null; len--) {
                if (i + len <= text.length()) kana = ROMAJI.get(text.substring(i, i + len));
            }
            if (kana != null) {
                out.append(kana);
                i += len + 1;
            } else if (c == 'n' && (i + 1 == text.length() || "aiueoy".indexOf(text.charAt(i + 1)) < 0)) {
                // A final n, or one before a consonant, is ん; "n'" and an "nn" not before a vowel
                // give one ん too.
                out.append('ん');
                boolean pair = i + 1 < text.length() && (text.charAt(i + 1) == '\''
                        || (text.charAt(i + 1) == 'n' && (i + 2 == text.length() || "aiueoy".indexOf(text.charAt(i + 2)) < 0)));
                i += pair ? 2 : 1;
            } else if (c >= 'a' && c <= 'z' && i + 1 < text.length() && text.charAt(i + 1) == c) {
                // A doubled consonant is a small tsu.
                out.append('っ');
                i++;
            } else {
                out.append(input.charAt(i));
                i++;
            }
        }
        return out.toString();
    }
}
