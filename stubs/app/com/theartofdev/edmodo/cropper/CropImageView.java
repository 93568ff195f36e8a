package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Stand-in for the image cropper library's CropImageView, which no registry serves: only the
 * members ActivityCropPhoto calls. It loads the uri's image, shows it, and crops it: a centred
 * square by default, the whole image once the aspect ratio is free.
 */
public class CropImageView extends ImageView {

    public enum CropShape { RECTANGLE }

    public enum RequestSizeOptions { NONE }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private Bitmap bitmap;
    private boolean fixedAspectRatio = true;
    private OnSetImageUriCompleteListener listener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    /** The crop is always a rectangle, the only shape here. */
    public void setCropShape(CropShape cropShape) {
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    /** Loads the image after the caller returns, then tells the listener, with the error if any. */
    public void setImageUriAsync(Uri uri) {
        post(() -> {
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IllegalArgumentException("not an image: " + uri);
                setImageBitmap(bitmap);
            } catch (Exception e) {
                error = e;
            }
            if (listener != null) listener.onSetImageUriComplete(this, uri, error);
        });
    }

    /** The crop at its own size (NONE is the only option): a centred square, or the whole image. */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (!fixedAspectRatio) return Bitmap.createBitmap(bitmap, 0, 0, width, height);
        int side = Math.min(width, height);
        return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
    }
}
