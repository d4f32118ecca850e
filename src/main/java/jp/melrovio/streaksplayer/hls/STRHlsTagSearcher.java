package jp.melrovio.streaksplayer.hls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 読み込んだHLSプレイリストから指定のタグ行を探し、見つかった行をリスナーへ渡す。
 */
public class STRHlsTagSearcher {
    private final String[] tags;
    private final boolean newOnly;
    private final TagListener listener;
    private Set<String> previousLines = new HashSet<>();

    /**
     * @param tags     探すタグ（例 "#EXT-X-DATERANGE"）
     * @param newOnly  trueなら前回のプレイリストになかった行だけ渡す
     */
    public STRHlsTagSearcher(String[] tags, boolean newOnly, TagListener listener) {
        this.tags = tags;
        this.newOnly = newOnly;
        this.listener = listener;
    }

    /**
     * プレイリスト本文を調べる。渡す行がなければ通知しない。
     */
    public void search(String playlist) {
        List<String> found = new ArrayList<>();
        Set<String> lines = new HashSet<>();
        for (String line : playlist.split("\r?\n")) {
            for (String tag : tags) {
                if (line.startsWith(tag)) {
                    lines.add(line);
                    if (!newOnly || !previousLines.contains(line)) found.add(line);
                    break;
                }
            }
        }
        previousLines = lines;
        if (!found.isEmpty() && listener != null) listener.onTagsFound(found);
    }

    public interface TagListener {
        void onTagsFound(List<String> tags);
    }
}
