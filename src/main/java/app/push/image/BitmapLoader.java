/*
 * Fetches the image at a URL and returns it as a Bitmap.
 */
package app.push.image;

import android.graphics.Bitmap;

public interface BitmapLoader {
    Bitmap load(String imageUrl);
}
