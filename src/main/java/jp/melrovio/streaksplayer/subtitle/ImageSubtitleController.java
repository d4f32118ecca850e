/*
 * Loads WebVTT image-subtitle files and hands their cues to a renderer attached to the video view.
 * makeImageSubtitle is the entry point: it records the base URL, replaces any existing renderer,
 * reapplies the stored aspect ratio and auto-fit flag, and then starts an STRSubtitleLoader over
 * the given URLs. When loading ends, CueConverter rewrites each cue using the base URL and the
 * optional CueTextConverter. The cues are then applied to the renderer, and the parse listener is
 * told once renderer setup finishes. Load failures go straight to the parse listener.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;
import jp.melrovio.streaksplayer.subtitle.inner.ArchiveSubtitleRenderer;
import jp.melrovio.streaksplayer.subtitle.inner.CueConverter;
import jp.melrovio.streaksplayer.subtitle.inner.ImageSubtitleRenderer;

public class ImageSubtitleController extends StreaksSubtitleController {
    private static final String TAG = ImageSubtitleController.class.getSimpleName();
    /**
     * Last ratio passed to setVideoAspectRatio, kept so that a renderer created later receives it;
     * 0 means not set.
     */
    private int mVideoWidthRatio;
    private int mVideoHeightRatio;

    @SubtitleConst.MODE
    private final int mMode;


    /**
     * Set by makeImageSubtitle before loading starts and read by convertCues when results arrive,
     * so a later call changes the base used for pending results.
     */
    private String mBaseURL;

    /**
     * アーカイブ字幕用
     */
    private final String archiveUrl;
    /**
     * Optional; passed to CueConverter for every cue, and null when the builder never set one.
     */
    private final CueTextConverter converter;

    /**
     * @deprecated {@link Builder#Builder}
     */
    @Deprecated
    public ImageSubtitleController(@NonNull ViewGroup videoView, @SubtitleConst.MODE int mode, @Nullable OnSubtitleParseListener listener) {
        this(videoView, mode, null, listener, null);
    }

    /**
     * @deprecated {@link Builder#Builder}
     */
    @Deprecated
    public ImageSubtitleController(@NonNull ViewGroup videoView, @Nullable OnSubtitleParseListener listener) {
        this(videoView, 0, null, listener, null);
    }

    private ImageSubtitleController(@NonNull ViewGroup videoView, @SubtitleConst.MODE int mode, String archiveUrl, @Nullable OnSubtitleParseListener listener, @Nullable CueTextConverter converter) {
        super(videoView, listener);
        this.mMode = mode;
        this.archiveUrl = archiveUrl;
        this.converter = converter;
    }

    /**
     * Runs every cue through CueConverter in its original order and wraps the results in a new
     * STRWebvttSubtitle.
     */
    private STRWebvttSubtitle convertCues(@NonNull STRWebvttSubtitle subtitle) {
        List<STRWebvttCueInfo> cues = subtitle.getAllCues();
        List<STRWebvttCueInfo> converted = new ArrayList<>();
        for(STRWebvttCueInfo cue : cues) {
            converted.add(CueConverter.convert(cue, mBaseURL, converter));
        }
        return new STRWebvttSubtitle(converted);
    }

    /**
     * 字幕ファイルのパースを行い、表示準備をします
     * @param vttFiles ファイルパス（Http or SD Card file）
     */
    private void parseVTTFiles(@NonNull String[] vttFiles) {
        Arrays.toString(vttFiles);
        // A new loader for each call; the listener is attached before execute so it is registered
        // when results come back.
        mSubtitleLoader = new STRSubtitleLoader();
        mSubtitleLoader.addListener(new STRSubtitleLoader.STRSubtitleListener() {
            @Override
            public void onParseFailed(Exception e, String url) {
                // Read once into a local so the null check and the call use the same reference.
                OnSubtitleParseListener listener = mListener;
                if (listener != null) {
                    listener.onParseFailed(e, url);
                }
            }

            @Override
            public void onParseFinished(STRWebvttSubtitle subTitle) {
                // Drops the result if the renderer has been released or the loader delivered
                // nothing.
                if (mSubtitle == null || subTitle == null) return;
                subTitle = convertCues(subTitle);
                ((ImageSubtitleRenderer) mSubtitle).applyCues(subTitle, new ImageSubtitleRenderer.SetupListener() {
                    @Override
                    public void setupFinish() {
                        if (mListener != null) {
                            mListener.onParseFinished();
                        }
                    }
                });
            }
        });
        mSubtitleLoader.execute(vttFiles);
    }

    /**
     * 字幕ファイルを解析し、表示準備を行います。他のアクションは{@link #parseVTTFiles(String[])}と同じです。
     */
    public void makeImageSubtitle(@NonNull String[] vttUrls, @NonNull String baseURL, ImageSubtitleListener listener) {
        mBaseURL = baseURL;
        // The previous renderer is released before a new one is created for this call.
        if (mSubtitle != null) {
            release();
        }
        // A non-empty archive URL selects ArchiveSubtitleRenderer; null or "" selects
        // ImageSubtitleRenderer.
        mSubtitle = TextUtils.isEmpty(archiveUrl) ? new ImageSubtitleRenderer(mVideoView, mMode, listener) : new ArchiveSubtitleRenderer(mVideoView, archiveUrl, mMode, listener);
        // Both parts must be non-zero, for example 16 and 9; otherwise no ratio is applied to the
        // new renderer.
        if (mVideoWidthRatio != 0 && mVideoHeightRatio != 0) {
            setVideoAspectRatio(mVideoWidthRatio, mVideoHeightRatio);
        }
        mSubtitle.setAutoFit(mUseAutoFit);
        parseVTTFiles(vttUrls);
    }

    /**
     * 動画のアスペクト比を設定します
     * @param width 16
     * @param height 9
     */
    public void setVideoAspectRatio(int width, int height) {
        mVideoWidthRatio = width;
        mVideoHeightRatio = height;
        // Without a renderer the values are only stored, to be applied by the next
        // makeImageSubtitle.
        if (mSubtitle == null) return;
        ((ImageSubtitleRenderer) mSubtitle).setAspectRatio(mVideoWidthRatio, mVideoHeightRatio);
    }

    public static class Builder extends StreaksSubtitleController.Builder<Builder> {
        @SubtitleConst.MODE
        private int mode;
        private String archiveUrl;
        private CueTextConverter converter;

        public Builder(ViewGroup videoView) {
            super(videoView);
            // Mode defaults to 0, the same value the deprecated two-argument constructor uses.
            this.mode = 0;
        }

        public Builder mode(@SubtitleConst.MODE int mode) {
            this.mode = mode;
            return this;
        }
        public Builder archiveUrl(String archiveUrl) {
            this.archiveUrl = archiveUrl;
            return this;
        }
        public Builder converter(CueTextConverter converter) {
            this.converter = converter;
            return this;
        }

        @Override
        public ImageSubtitleController build() {
            return new ImageSubtitleController(
                this.videoView,
                this.mode,
                this.archiveUrl,
                this.listener,
                this.converter
            );
        }
    }
}
