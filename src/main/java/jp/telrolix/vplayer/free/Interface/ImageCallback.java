/*
 * Fills a given ImageView either from an image URL or from episode details, screen width and two
 * flags.
 */
package jp.telrolix.vplayer.free.Interface;

import android.widget.ImageView;

import jp.telrolix.vplayer.free.Model.Episode;

public interface ImageCallback {
    void loadImage(String imageUrl, ImageView imageView);
    void loadEpisodeThumbnail(String episodeName, String episodeId, Episode episode, int screenWidth, boolean isCircleImageView, ImageView img, boolean useMoreParam);
}
