package com.dortavik.app.Business.ImageHandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calbetra.logger.Business.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for downscaling, compressing and saving bitmaps, and for deleting directories.
 */
public class ImageModifier {

    /***
     * Downscale bitmap
     * @param context
     * @param imageUri
     * @param maxImageSize max required size
     * @return new downscaled bitmap
     * @throws FileNotFoundException
     */
    public static Bitmap DownscaleBitmap(Context context, Uri imageUri, int maxImageSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions and decodes no pixels.
        options.inJustDecodeBounds = true;

        InputStream boundsInput = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(boundsInput, null, options);
        try {
            boundsInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int scale = 1;
        // Doubles the sample size while both halved dimensions stay at or above maxImageSize.
        // Example: 4000x3000 with max 700 gives scale 4 and a 1000x750 result, because scale 8
        // would give 500x375.
        while (options.outWidth / scale / 2 >= maxImageSize &&
                options.outHeight / scale / 2 >= maxImageSize) {
            scale *= 2;
        }

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;
        // The stream is opened a second time because the bounds pass already read the first one.
        // The result is null if the data cannot be decoded.
        InputStream input = context.getContentResolver().openInputStream(imageUri);
        Bitmap resizedBitmap = BitmapFactory.decodeStream(input, null, sampleOptions);
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resizedBitmap;
    }

    /***
     * Compress given bitmap by given factor.
     * @param bitmap bitmap to compress
     * @param format Type of file to compress
     * @param quality Compression factor
     * @return compressed bytes
     */
    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // quality runs from 0 to 100, and lossless formats such as PNG ignore it.
        bitmap.compress(format, quality, stream);
        return stream.toByteArray();
    }

    /***
     * Save bitmap to file
     * @param bitmap bitmap to save
     * @param strFilePath file path to save bitmap
     * @return the file at the given path
     */
    public static File saveBitmapToFile(Bitmap bitmap, String strFilePath) {
        // Returns the File even when writing failed, because errors are only logged.
        File file = null;
        FileOutputStream fos = null;
        try {
            file = new File(strFilePath);

            // if file already exists then delete it.
            if (file.exists()) {
                file.delete();
            }

            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality of 40 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 40, fos);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    "ImageModifier",
                    "saveBitmapToFile",
                    e.getMessage(),
                    e.getStackTrace());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error,
                            "ImageModifier",
                            "saveBitmapToFile",
                            e.getMessage(),
                            e.getStackTrace());
                }
            }
        }
        return file;
    }

    /***
     * Delete directory from path
     * @param path path of directory
     * @return true if directory deleted.
     */
    public static boolean deleteDirectory(File path) {
        // Empties subdirectories first because File.delete removes only empty directories. Returns
        // false if the path does not exist.
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * Deletes only the direct children and then the directory itself. Unlike the File overload it
     * does not recurse, and it returns no result.
     */
    public static void deleteDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].delete();
            }
        }
        dir.delete();

    }


}
