/*
 * Subtitle renderer whose cue texts are image URLs. applyCues loads every image on a single
 * background thread, replaces each cue with a centred full-size bitmap cue, and publishes the
 * result through the handler. Rendering is then driven by updateTime from millisecond positions.
 * The caption frame is sized to the video's aspect ratio inside the reference view and centred
 * there. Subclasses can change where images come from by overriding prepare and loadBitmap.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.text.Cue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;
import jp.melrovio.streaksplayer.subtitle.ImageSubtitleListener;
import jp.melrovio.streaksplayer.subtitle.STRWebvttSubtitle;

/**
 * キューの文字列が画像のURLである字幕。画像を読み込んで画面いっぱいの画像キューにし、
 * 動画の縦横比に合わせた枠の中に出す。
 */
public class ImageSubtitleRenderer extends SubtitleRenderer {
    /**
     * A single thread, so overlapping applyCues calls run one after another in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ImageSubtitleListener listener;
    /**
     * Stay 0 until setAspectRatio, and fit fills the whole area while they are 0.
     */
    private int widthRatio;
    private int heightRatio;

    public ImageSubtitleRenderer(ViewGroup parent, int mode, ImageSubtitleListener listener) {
        super(parent);
        this.listener = listener;
    }

    /**
     * 画像をすべて読み込んでから表示の準備を終え、setupFinishを呼ぶ。読めなかった画像のキューは出さない。
     */
    public void applyCues(STRWebvttSubtitle subtitle, SetupListener setupListener) {
        // Cleared for the duration of the load, and set again only after the new cues are
        // published.
        initialized.set(false);
        executor.execute(() -> {
            // Runs before any image is loaded, so the archive subclass can fill its entries first.
            prepare();
            Map<String, Bitmap> bitmaps = new HashMap<>();
            List<STRWebvttCueInfo> cues = new ArrayList<>();
            for (STRWebvttCueInfo info : subtitle.getAllCues()) {
                // A null text becomes "null" here, which then fails to load and is skipped.
                String url = String.valueOf(info.cue.text);
                // Images are cached per URL within one load, so cues that share an image decode it
                // once.
                Bitmap bitmap = bitmaps.get(url);
                if (bitmap == null) {
                    try {
                        bitmap = loadBitmap(url);
                    } catch (IOException e) {
                        if (listener != null) listener.onImageLoadFailed(url, e);
                        // The failed cue is dropped; the others still load.
                        continue;
                    }
                    bitmaps.put(url, bitmap);
                }
                // Centred in both directions at full width, so the image fills the caption frame.
                Cue cue = new Cue.Builder().setBitmap(bitmap)
                        .setPosition(0.5f).setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE)
                        .setLine(0.5f, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_MIDDLE)
                        .setSize(1f).build();
                cues.add(new STRWebvttCueInfo(cue, info.startTimeUs, info.endTimeUs));
            }
            // Publishing goes through the handler, so the subtitle field is swapped on the
            // handler's thread.
            handler.post(() -> {
                // After release has shut the executor down, a finished load is discarded.
                if (executor.isShutdown()) return;
                this.subtitle = new STRWebvttSubtitle(cues);
                initialized.set(true);
                if (setupListener != null) setupListener.setupFinish();
            });
        });
    }

    /**
     * 画像を読む前の準備（読み込みスレッドで呼ばれる）。
     */
    void prepare() {
    }

    Bitmap loadBitmap(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return decode(in, url);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * BitmapFactory returns null for data it cannot decode, which becomes an IOException naming
     * the source.
     */
    static Bitmap decode(InputStream in, String name) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) throw new IOException("画像を読めません: " + name);
        return bitmap;
    }

    /**
     * 動画の縦横比（例: 16, 9）。字幕の枠をこの比で動画ビューに収める。
     */
    public void setAspectRatio(int width, int height) {
        widthRatio = width;
        heightRatio = height;
        // Fits against the reference view's current size; if that view is not laid out yet, a 0
        // size falls through to the plain setSize branch.
        fit(sizeReferenceView.getWidth(), sizeReferenceView.getHeight());
    }

    private void fit(int width, int height) {
        if (widthRatio <= 0 || heightRatio <= 0 || width <= 0 || height <= 0) {
            setSize(width, height);
        } else if ((long) width * heightRatio > (long) height * widthRatio) {
            setSize(height * widthRatio / heightRatio, height);
        } else {
            setSize(width, width * heightRatio / widthRatio);
        }
    }

    @Override
    void updateCues(List cues, long i) {
        // Posted so the view is changed on the handler's thread even when called from elsewhere.
        handler.post(() -> subtitleView.setCues(cues));
    }

    @Override
    void updateTime(long i) {
        if (subtitle == null) return;
        // Positions arrive in milliseconds and cue times are in microseconds, so 2500 ms looks up
        // 2,500,000.
        updateCues(subtitle.getCues(i * 1000), i);
        currentTime = i;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Refits only on a real size change, and only when resizeOnLayout is set.
        if (resizeOnLayout && changed) fit(right - left, bottom - top);
    }

    /**
     * 枠を動画ビューの中央に置く。
     */
    @Override
    public void setSize(int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) captionView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Half the spare space on each side; a frame larger than the view gives a negative margin.
        lp.leftMargin = (sizeReferenceView.getWidth() - width) / 2;
        // The extra topMargin is added after centring, shifting the frame down.
        lp.topMargin = (sizeReferenceView.getHeight() - height) / 2 + topMargin;
        lp.bottomMargin = bottomMargin;
        captionView.setLayoutParams(lp);
        layoutChanged = true;
    }

    @Override
    public void release() {
        super.release();
        // Interrupts any running load after the base release; a load that still finishes is
        // dropped by the isShutdown check.
        executor.shutdownNow();
    }

    /**
     * Told once the cues from applyCues are published, on the handler's thread.
     */
    public interface SetupListener {
        void setupFinish();
    }
}
