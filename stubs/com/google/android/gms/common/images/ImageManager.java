// Stand-in for Google Play services' ImageManager (not available here): loads the image at a Uri
// and reports it on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class ImageManager
{
    public interface OnImageLoadedListener
    {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context mContext;

    private ImageManager(Context context)
    {
        mContext = context;
    }

    public static ImageManager create(Context context)
    {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri)
    {
        Drawable drawable = null;
        // Read on the calling thread, so http URIs fail here, unlike in Play services.
        try (InputStream in = mContext.getContentResolver().openInputStream(uri))
        {
            drawable = Drawable.createFromStream(in, null);
        }
        catch (Exception e)
        {
            // not loaded: reported below
        }
        final Drawable loaded = drawable;
        new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, loaded, loaded != null));
    }
}
