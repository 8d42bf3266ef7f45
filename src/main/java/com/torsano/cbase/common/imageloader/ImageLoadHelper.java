/*
 * Loads a url into an ImageView with Glide and does nothing when the context is null.
 */
package com.torsano.cbase.common.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoadHelper {

    public static void loadImage(Context context, ImageView view, String url) {
        if (context == null) {
            return;
        }
        Glide.with(context).load(url).into(view);
    }
}
