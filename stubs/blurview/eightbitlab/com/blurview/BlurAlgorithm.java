/*
 * Stand-in for the BlurView library (package eightbitlab.com.blurview), which no registry serves:
 * its BlurAlgorithm interface, the one member the app's CustomBlockingBlurController uses. Main
 * source (build/prepare.sh adds stubs/blurview to the app's sources). See README, "Stand-ins".
 */
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/** Blurs a bitmap: the app gives its own and may replace the default pass-through one. */
public interface BlurAlgorithm {

    /** Returns the blurred bitmap: the same one when the algorithm can modify it in place. */
    Bitmap blur(Bitmap bitmap, float blurRadius);

    void destroy();

    boolean canModifyBitmap();

    Bitmap.Config getSupportedBitmapConfig();
}
