// Stand-in for afinal's FinalBitmap, written from this app's calls. Not the library's code.
// It hands the work on to Universal Image Loader, which the app must have initialised.
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FinalBitmap {
    private int loadingImage;
    private int loadFailImage;

    private FinalBitmap() {
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    /** Drawable shown while an image loads (0: none). */
    public void configLoadingImage(int resId) {
        loadingImage = resId;
    }

    /** Drawable shown when an image fails to load or has no address (0: none). */
    public void configLoadfailImage(int resId) {
        loadFailImage = resId;
    }

    public void display(ImageView imageView, String uri) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImage)
                .showImageOnFail(loadFailImage)
                .showImageForEmptyUri(loadFailImage)
                .build();
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
