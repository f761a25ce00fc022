// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ImageManager
{
    public interface OnImageLoadedListener
    {
        void onImageLoaded(Uri uri, Drawable drawable, boolean wasCached);
    }

    private final Context context;

    private ImageManager(Context context)
    {
        this.context = context;
    }

    public static ImageManager create(Context context)
    {
        return new ImageManager(context);
    }

    // Decodes the image at the uri; one that cannot be read or decoded gives a null drawable
    public void loadImage(OnImageLoadedListener listener, Uri uri)
    {
        Bitmap bitmap = null;

        // Unlike Play services, loading is synchronous and uncached and reads only through the
        // ContentResolver, so a web uri fails instead of downloading.
        try(InputStream stream = context.getContentResolver().openInputStream(uri))
        {
            bitmap = BitmapFactory.decodeStream(stream);
        }
        catch(IOException e)
        {
            // Handed over as a null drawable below
        }

        listener.onImageLoaded(uri, bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null, false);
    }
}
