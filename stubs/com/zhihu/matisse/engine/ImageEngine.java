// Stand-in for Matisse (com.zhihu.matisse), not the real one: the image loader the picker
// draws its thumbnails with (the app gives its own, e.g. a Picasso one).
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    /** Loads the image at uri into imageView, scaled to resize x resize px, showing placeholder until then. */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
