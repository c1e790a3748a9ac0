package com.dravarix.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressionHelper {
    public String compressImage(String imageUri) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // by settting this field true, the photo is not loaded into memory
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this returns null and only fills outWidth/outHeight with the
        // full image size.
        Bitmap scaledImage = BitmapFactory.decodeFile(imageUri, options);

        options.inTempStorage = new byte[16 * 1024];
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        // Example: a 4000x3000 image has ratio 1.333, against a maximum ratio of 612/816 = 0.75.
        float imgRatio = (float)actualWidth / (float)actualHeight;
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float maxRatio = maxWidth / maxHeight;

        /**
         * Calculate the exact size of the scaled image that we want to create
         * From the imgRatio and the mac size the actualHeight and actualWidth are calculated
         */
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Taller than 0.75 means height is the limiting side: 3000x4000 → 612x816 via the else
            // branch, 2000x4000 → 408x816.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;

            } else if (imgRatio > maxRatio) {
                // Wider than 0.75 means width is the limiting side: 4000x3000 → 612/4000 = 0.153 →
                // 612x459.
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;

            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // Calculate inSampleSize which will determine the size of teh sampled bitmap
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        // Decode bitmap again with inSampleSize set
        options.inJustDecodeBounds = false;

        // If there is insufficient memory to store a Bitmap this will result in an OutOfMemoryError
        try {
            // outWidth/outHeight now hold the sampled size, which the scale ratios below rely on.
            // On OutOfMemoryError the original path is returned and nothing is written.
            scaledImage = BitmapFactory.decodeFile(imageUri, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            return imageUri;
        }

        // Now create new bitmap scalled from the long operation decoded bitmap
        Bitmap resizedImage;
        try {
            resizedImage = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            // If the target bitmap cannot be allocated, the original path is returned and nothing
            // is written.
            return imageUri;
        }

        // Stretches the sampled bitmap to the exact target size. For example, 4000/7 ≈ 571 wide is
        // scaled by 612/571 ≈ 1.07.
        float scaledRatioX = actualWidth / (float) options.outWidth;
        float scaledRatioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        // Now we scale the bitmap into the new one we created
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaledRatioX, scaledRatioY, middleX, middleY);

        Canvas canvas = new Canvas(resizedImage);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(scaledImage, middleX - scaledImage.getWidth() / 2, middleY - scaledImage
                .getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Also correct image orientation
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageUri);
            // EXIF orientation values 6, 3 and 8 get 90, 180 and 270 degree rotations. A missing
            // tag reads as 0, and so does any other value; both leave the image unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            resizedImage = Bitmap.createBitmap(resizedImage, 0, 0, resizedImage.getWidth(),
                    resizedImage.getHeight(), matrix, true);

        } catch (IOException exception) {
            // If EXIF cannot be read, the scaled but unrotated bitmap is kept.
            exception.printStackTrace();
        }

        FileOutputStream out = null;
        String filename = getFilename();

        try {
            out = new FileOutputStream(filename);

            // Write a compressed version of the bitmap to the specified OutputStream
            resizedImage.compress(Bitmap.CompressFormat.JPEG, 80, out);

        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            // As when memory runs out, the original path is returned if the output cannot be opened.
            return imageUri;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        return filename;
    }

    /**
     * For 4000x3000 into 612x459, both ratios round to 7 (6.54), so the result is 7. The pixel cap
     * is 612*459*2 = 561816, and 12000000/49 = 244898 is below it, so the result stays 7.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int rectWidth,
            int rectHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > rectHeight || width > rectWidth) {

            // Calculate ratios of image height
            final int rectifiedHeight = Math.round((float)height / (float)rectHeight);

            // Calculate ratios of image width
            final int rectifiedWidth = Math.round((float)width / (float)rectWidth);

            // Choose the smallest ratio as inSampleSize value
            // This will guarantee a final image with both dimensions larger
            // than or equal to the requested height and width
            inSampleSize = rectifiedHeight < rectifiedWidth ? rectifiedHeight : rectifiedWidth;
        }

        // We want enough image information to rectify the size
        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we drop
        final float totalReqPixelsCap = rectWidth * rectHeight * 2;

        // Raises the sample size one step at a time until the decoded pixel count is at most twice
        // the target pixel count.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Creates ifs/Images on external storage if needed. The file name is the current time in
     * milliseconds with ".jpg" added.
     */
    public String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "ifs/Images");
        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
    }
}
