package ca.dalvenia.teleporte.photoUtils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import ca.dalvenia.teleporte.service.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes note photos into the app-private "note_photos" directory. Turns stored photos into
 * upright, size-capped bitmaps or Base64 JPEG text.
 */
public class PhotoHelper {
    private static File photoDirectory;
    private String photoPathAndName;
    private String photoName;

    /**
     * Decodes the file, rotates it using that same file's EXIF data, then caps the longest side at
     * 1024. If the file can't be opened or decoded, the failure is logged and null is returned.
     */
    public Bitmap getImageFromFile(File userImageFile) {

        Bitmap bitmapPhoto = null;

        try {

            bitmapPhoto = BitmapFactory.decodeStream(
                new FileInputStream(userImageFile));

            bitmapPhoto = rotateBitmap(
                bitmapPhoto,
                userImageFile.getPath());

            // Passing true keeps the decoded bitmap from being recycled. For example, 4000x3000
            // becomes 1024x768.
            bitmapPhoto = getScaledDownBitmap(
                bitmapPhoto,
                1024,
                true);

        } catch (IOException e) {
            Logger.error(
                this,
                "Exception occurred trying to convert picture from store to bitmap");
        } catch (Exception e) {
            Logger.error(
                this,
                "Caught exception %s",
                e.getMessage());
        }

        return bitmapPhoto;
    }

    /**
     * Accessor for the path and name of the photo that was taken
     *
     * @return the photo path and name
     */
    public String getPhotoPathAndName() {
        return photoPathAndName;
    }

    /**
     * Accessor for the directory which holds the user note photos
     * @return The file for the directory which holds the user note photos
     */
    public File getPhotoDirectory() {
        return photoDirectory;
    }

    /**
     * Takes a bitmap and rotates it if applicable, this should happen
     * even when a bitmap comes from storage because the orientation field
     * of exif data may be different
     *
     * @param bitmap the image that requires rotation
     *
     * @return the rotated bitmap
     */
    public Bitmap rotateBitmap(Bitmap bitmap) {
        return rotateBitmap(bitmap, this.photoPathAndName);
    }

    /**
     * Overload that rotates bitmap without setting the photo directory
     * @param bitmap bitmap to rotate
     * @param path absolute path to bitmap
     *
     * @return rotated bitmap
     */
    public Bitmap rotateBitmap(Bitmap bitmap, String path) {

        // Only the 90, 180 and 270 orientations are applied. Undefined, normal and mirrored values
        // return the bitmap unchanged. Any failure here is logged, and the input bitmap is
        // returned unrotated.
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int result = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (result) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }

        } catch (IllegalArgumentException iae) {
            Logger.error(
                    this,
                    "Failed to create a bitmap from file on device : %s",
                    iae.getMessage());
        } catch (NullPointerException npe) {
            Logger.error(
                    this,
                    "Null pointer exception compressing image : %s",
                    npe.getMessage());
        } catch (IOException ioe) {
            Logger.error(
                    this,
                    "Exception occurred parsing exif data : %s",
                    ioe.getMessage());
        } catch (Exception e) {
            Logger.error(
                    this,
                    "Caught exception trying to encode image : %s",
                    e.getMessage());
        }

        return bitmap;

    }

    /**
     * Encodes the final bitmap, oriented properly, from the current image on device
     * @param bitmap parsed bitmap from URI
     * @param filePath path to image on device
     * @return the Base64 encoded JPEG
     */
    public String encodeBitmap(Bitmap bitmap, String filePath) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bitmap bm = rotateBitmap(bitmap, filePath);
        // Quality 50 trades detail for size. NO_WRAP gives one line with no newlines.
        bm.compress(Bitmap.CompressFormat.JPEG, 50, out);

        byte[] pix = out.toByteArray();

        return android.util.Base64.encodeToString(pix, android.util.Base64.NO_WRAP);

    }

    /**
     * Invokes the camera from an activity to take a photo, it creates the file that will hold
     * the picture and gets an id from the file provider that can be used by the camera to store the
     * photo.
     *
     * @param activity The activity this was called from, will receive the result.
     */
    public void takePicture(Activity activity) {

        // The directory must exist before a URI is made for a file inside it, or the camera has
        // nowhere to write.
        if (makePictureDirectory(activity)) {

            // define the file-name to save photo taken by Camera activity
            photoName = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss",
                    Locale.US).format(new Date()) + "_sera4.jpg";

            // Names have one-second resolution, so two shots in the same second share a path. The
            // "_sera4.jpg" suffix is what deletePictures matches on. Locale.US keeps the digits
            // ASCII.
            photoPathAndName = photoDirectory.getPath() +
                    File.separator + photoName;

            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            Uri photoURI = FileProvider.getUriForFile(
                    activity,
                    "ca.dalvenia.teleporte.provider",
                    new File(photoPathAndName));

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The result comes back to the activity with request code 300. The picture is then at
            // getPhotoPathAndName().
            activity.startActivityForResult(cameraIntent, 300);

        } else {
            Logger.error(this, "Unable to take a picture for notes");
        }
    }

    /**
     * Rotate a bitmap based on the angle provided from exif interface
     *
     * @param source bitmap of the photo to be rotated
     * @param angle canonical rotation angle to rotate by
     * @return Bitmap that was rotated
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // For 90 and 270, createBitmap swaps width and height. Passing true smooths the rotated
        // pixels.
        return Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales a passed in bitmap to within the max bounds of a square
     *
     * @param realImage The photo from the local store as a bitmap
     * @param maxImageSize The max size of the longest side of the photo
     * @param keepSource whether to keep the source bitmap instead of recycling it after resizing
     * @return the bitmap that has been scaled down to the max image size
     */
    private Bitmap getScaledDownBitmap(Bitmap realImage, int maxImageSize,
                                       boolean keepSource) {
        // An image already inside the bound is returned as the same object, not a copy. The other
        // side keeps the aspect ratio. For example, portrait 3000x4000 with max 1024 gives
        // 768x1024.
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        int newWidth = width;
        int newHeight = height;

         /*
          *  Adjusts the longest side to be no bigger than the max image size
          */

        // Landscape check
        if (width > height && width > maxImageSize) {
            // The float cast avoids integer division, which would truncate small ratios to 0. The
            // final int cast rounds down.
            newHeight = (int) ((float) height * maxImageSize / width);
            newWidth = maxImageSize;
        }
        if (width > height && width <= maxImageSize) {
            return realImage;
        }

        // Portrait check
        if (width < height && height > maxImageSize) {
            newWidth = (int) ((float) width * maxImageSize / height);
            newHeight = maxImageSize;
        }
        if (width < height && height <= maxImageSize) {
            return realImage;
        }

        // Square check
        if (width == height && width > maxImageSize) {
            newWidth = maxImageSize;
            newHeight = maxImageSize;
        }

        if (width == height && width <= maxImageSize) {
            return realImage;
        }

        return getResizedBitmap(realImage, newWidth, newHeight, keepSource);
    }

    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight,
                                           boolean keepSource) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Separate x and y factors. For example, 4000 to 1024 gives 0.256.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // "RECREATE" THE NEW BITMAP
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        // With keepSource false the source is recycled and must not be used again by the caller.
        if(!keepSource){
            bm.recycle();
        }

        return resizedBitmap;
    }

    /**
     * Creates a new directory to hold photos that have been taken if one does not already
     * exist
     *
     * @param activity activity that created the directory
     * @return whether the creation of the directory was successful
     */
    private boolean makePictureDirectory(Activity activity) {

        // Always under the app's internal files directory. The parent already exists, so mkdir is
        // enough.
        photoDirectory = new File(activity.getFilesDir(), "note_photos");

        boolean madeDirectory = true;

        if(!photoDirectory.exists()) {
            madeDirectory = photoDirectory.mkdir();
            Logger.debug(this, "Made directory for user notes picture ? %s", madeDirectory);
        } else {
            Logger.debug(this, "Directory for the user's notes pictures already exists");
        }

        return madeDirectory;
    }

    /**
     * Deletes every lock note photo saved in the photo directory of this object
     */
    public void deletePictures() {

        // Requires photoDirectory to have been set by takePicture. Otherwise, or if listFiles
        // gives null, the NullPointerException is caught and logged.
        try {

            File [] notesPictures = photoDirectory.listFiles();

            for (File notePhoto : notesPictures) {

                // Only files carrying the suffix added in takePicture are deleted. Other files in
                // the directory stay.
                if (notePhoto.getName().endsWith("_sera4.jpg")) {

                    Logger.debug(
                            this,
                            "Deleting user image for lock note",
                            notePhoto.getAbsolutePath());

                    boolean deleted = notePhoto.delete();

                    Logger.debug(
                            this,
                            "File deletion of %s was successful = %s",
                            notePhoto.getAbsolutePath(),
                            deleted);
                }
            }

        } catch (SecurityException se) {
            Logger.error(
                    this,
                    "Security exception occurred trying to delete an existing file: %s",
                    se.getMessage());
        } catch (NullPointerException npe) {
            Logger.error(
                    this,
                    "Null pointer exception when trying to parse uri from file: %s",
                    npe.getMessage());
        }
    }

    /**
     * Gets the file name from the uri of the intent returned by the file manager
     */
    public String getFileNameFromIntent(Activity activity, Intent data) {

        // The Intent's complete data uri
        Uri uri = data.getData();
        String fileName = null;

        // A missing URI gives an empty string, while other failures below give null.
        if(uri == null) {
            Logger.error(this, "Uri was null when parsing intent data");
            return "";
        }

        String uriString = uri.toString();

        File file = new File(uriString);

        // Only content and file schemes are handled, and any other scheme returns null. For
        // content URIs, the name comes from DISPLAY_NAME of the first row, and an empty or null
        // cursor leaves it null.
        if (uriString.startsWith("content://")) {

            try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

            }

        } else if (uriString.startsWith("file://")) {
            fileName = file.getName();
        }

        return fileName;

    }

}
