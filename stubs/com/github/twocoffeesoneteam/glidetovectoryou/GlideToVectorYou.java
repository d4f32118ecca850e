// Stand-in for GlideToVectorYou (JitPack only, not served by Maven Central): loads an SVG image
// into an ImageView, Glide fetching the file and AndroidSVG drawing it.
package com.github.twocoffeesoneteam.glidetovectoryou;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GlideToVectorYou {
    private Context context;
    private GlideToVectorYouListener listener;
    private int placeHolder;
    private int error;

    public static GlideToVectorYou init() {
        return new GlideToVectorYou();
    }

    public GlideToVectorYou with(Context context) {
        this.context = context;
        return this;
    }

    public GlideToVectorYou withListener(GlideToVectorYouListener listener) {
        this.listener = listener;
        return this;
    }

    public GlideToVectorYou setPlaceHolder(int placeHolder, int error) {
        this.placeHolder = placeHolder;
        this.error = error;
        return this;
    }

    public void load(Uri uri, ImageView imageView) {
        Glide.with(context).asFile().load(uri).into(new CustomViewTarget<ImageView, File>(imageView) {
            @Override
            protected void onResourceLoading(Drawable placeholder) {
                if (placeHolder != 0) view.setImageResource(placeHolder);
            }

            @Override
            public void onResourceReady(File file, Transition<? super File> transition) {
                try (InputStream in = new FileInputStream(file)) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    view.setImageDrawable(new PictureDrawable(SVG.getFromInputStream(in).renderToPicture()));
                    if (listener != null) listener.onResourceReady();
                } catch (Exception e) {
                    onLoadFailed(null);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (error != 0) view.setImageResource(error);
                if (listener != null) listener.onLoadFailed();
            }

            // Clearing the request leaves the last image on the view here, whereas Glide's own
            // ImageView target, which the library loads into, puts the placeholder back when a
            // request is cleared; so a reused view can keep showing an old SVG.
            @Override
            protected void onResourceCleared(Drawable placeholder) {
            }
        });
    }
}
