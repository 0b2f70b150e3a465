package com.draravan.cfpapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

public class Utils {

    /** Removes all extras, so the intent is not handled again. */
    public static void clearIntent(Intent intent) {
        // Only the extras are replaced; the action and data URI stay.
        intent.replaceExtras(new Bundle());
    }

    /** The same color with its alpha scaled by the given fraction (0..1). */
    public static int getAlphaOfColor(int color, float fraction) {
        // For example, alpha 255 with fraction 0.54 gives 138. The colour channels stay the same.
        int alpha = Math.round(Color.alpha(color) * fraction);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** True if the image is in Fresco's bitmap memory cache or its disk cache. */
    public static boolean isUriInFrescoCache(Uri uri) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // The disk check is synchronous, so this call can block on disk I/O.
        return imagePipeline.isInBitmapMemoryCache(uri) || imagePipeline.isInDiskCacheSync(uri);
    }
}
