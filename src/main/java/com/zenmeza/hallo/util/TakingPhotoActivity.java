/*
 * Gets a photo from the gallery or the camera, cuts out its centre square, scales it to a fixed
 * size and saves it as a JPEG in the cache directory, then calls the subclass hook setImage().
 * openGallery() and takePicture() start the pickers, and onActivityResult() turns either reply
 * into a Bitmap. crop() writes that Bitmap to the path getCroppedPhotoPath() builds from
 * mTempPhotoName. Subclasses should call setTempPhotoName() before a new photo if an earlier file
 * must be kept, and can read the file back with loadPhotoBitmap().
 */
package com.zenmeza.hallo.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A screen that takes a photo from the gallery or the camera, crops it square into a file and then
 * calls {@link #setImage()}.
 */
public class TakingPhotoActivity extends Activity {

    /**
     * Request codes that onActivityResult() uses to tell a camera reply from a gallery reply.
     */
    protected static final int REQUEST_CAMERA = 1;
    protected static final int REQUEST_GALLERY = 3;
    /**
     * Width and height, in pixels, of every cropped photo that crop() writes.
     */
    private static final int PHOTO_SIZE = 300;

    /**
     * Used as the cache file name until setTempPhotoName() is called, so later photos overwrite
     * the same file.
     */
    private String mTempPhotoName = "photo.jpg";

    /** A new file name for the next photo. */
    protected void setTempPhotoName() {
        // The current time in milliseconds makes the name differ from earlier names, so a new
        // photo does not overwrite an earlier file.
        mTempPhotoName = "photo_" + System.currentTimeMillis() + ".jpg";
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    protected void takePicture() {
        startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    protected String getCroppedPhotoPath() {
        // The path is derived from the current mTempPhotoName each time, so it changes after
        // setTempPhotoName().
        return new File(getCacheDir(), mTempPhotoName).getAbsolutePath();
    }

    /** Called once the cropped photo is in {@link #getCroppedPhotoPath()}. */
    protected void setImage() {
    }

    /** Shows the file in the view and returns it as a Base64 JPEG. */
    protected String loadPhotoBitmap(ImageView iv, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // An unreadable or missing file leaves the view untouched and gives an empty string.
            return "";
        }
        iv.setImageBitmap(bitmap);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a reply without an Intent, is ignored and setImage() is not called.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap photo = null;
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // Without an output URI, the camera returns only a small Bitmap in the "data" extra.
            photo = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
            photo = decode(data.getData());
        }
        // setImage() runs only after the file has actually been written.
        if (photo != null && crop(photo)) {
            setImage();
        }
    }

    private Bitmap decode(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Any failure to open or decode the stream makes onActivityResult() skip the photo.
            return null;
        }
    }

    /** The centre square of the photo, scaled to PHOTO_SIZE, written to the cropped file. */
    private boolean crop(Bitmap photo) {
        // Example: for a 400x300 photo, side is 300, so the square starts at x=50 and y=0 before
        // it is scaled to 300x300.
        int side = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, PHOTO_SIZE, PHOTO_SIZE, true);
        try {
            FileOutputStream fos = new FileOutputStream(getCroppedPhotoPath());
            try {
                return scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // A write failure returns false, so onActivityResult() does not call setImage().
            return false;
        }
    }
}
