/*
 * Static helpers for sampled bitmap decoding, extension and MIME-type checks, default shared
 * preferences, and writing PNG and text files after creating their directory. The type checks
 * build on getFileExtension through getMimeType; I/O errors are printed, not thrown, so callers
 * get no failure signal.
 */
package com.belnenex.optoma.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belnenex.AppConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class FileUtils {
    public static Bitmap decodeSampledBitmap(String filePath, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode decodeFile fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap tempBitmap = BitmapFactory.decodeFile(filePath, options);
        float imageWidth = options.outWidth;
        float imageHeight = options.outHeight;
        // Float division before ceil rounds up: width 4000 with target 1000 gives 4, and 4100
        // gives 5. An unreadable file reports -1, which gives a factor of 0.
        int widthFactor = (int)Math.ceil(imageWidth / targetWidth);
        int heightFactor = (int)Math.ceil(imageHeight / targetHeight);
        // Use the larger of the two factors, but never less than 1
        int sampleSize;
        // Factors 4 and 3 pick 4; when both are 0, the last branch uses 1.
        if (widthFactor >= heightFactor && widthFactor >= 1) {
            sampleSize = widthFactor;
        }
        else if (heightFactor >= widthFactor && heightFactor >= 1) {
            sampleSize = heightFactor;
        }
        else {
            sampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        // A value of 4 decodes a quarter of the width and height; the decoder rounds other values
        // down to a power of two.
        options.inSampleSize = sampleSize;
        if (tempBitmap != null) {
            tempBitmap.recycle();
        }
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static String getFileExtension(File file) {
        // Lowercasing makes "Photo.JPG" give "jpg"; "archive.tar.gz" gives "gz".
        String name = file.getName().toLowerCase();
        if (!name.contains(".")) {
            return "";
        }
        else {
            return name.substring(name.lastIndexOf(".") + 1);
        }
    }

    public static void putStringPref(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getMimeType(File file) {
        final String ext = getFileExtension(file);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    public static boolean isImageFile(File file) {
        // Any image/ type matches; directories and missing paths fail isFile.
        return (file != null && file.isFile() && getMimeType(file).contains("image/"));
    }

    public static boolean isDocumentFile(File file) {
        boolean isDocument = false;
        // Unlike isImageFile, a missing path passes and is judged by its extension alone.
        if (file != null && !file.isDirectory()) {
            final String mimeType = getMimeType(file);
            if (mimeType.contains("application/msword") ||
                mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                // Powerpoint files
                mimeType.contains("application/vnd.ms-powerpoint") ||
                mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                // Excel file
                mimeType.contains("application/vnd.ms-excel") ||
                mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                mimeType.contains("application/pdf")) {
                isDocument = true;
            }
        }
        return isDocument;
    }

    public static boolean isApkFile(File file) {
        if (file != null && !file.isDirectory()) {
            // Judged by name only, so "App.APK" matches.
            return getFileExtension(file).equals("apk");
        }
        else {
            return false;
        }
    }

    public static void saveBitmapAsPng (Bitmap bitmap, File file) {
        if (bitmap == null) {
            return;
        }
        // The file needs a parent path, since ensureDirectory builds a File from it.
        ensureDirectory(file.getParent());
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeTextFile (String contents, String fileName, boolean append) {
        ensureDirectory(AppConstants.appDirectory);
        final File file = new File(AppConstants.appDirectory, fileName);
        BufferedWriter writer = null;
        try {
            // append true adds to the end, false truncates; each call ends with a line separator.
            writer = new BufferedWriter(new FileWriter(file, append));
            writer.write(contents);
            writer.newLine();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean ensureDirectory (String directory) {
        final File dir = new File(directory);
        if (!dir.exists()) {
            // mkdirs also creates missing parents; an existing path returns true even if it is a
            // plain file.
            return dir.mkdirs();
        }
        return true;
    }
}
