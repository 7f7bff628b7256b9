/*
 * Provides storage-space checks and output file paths. Every path getter except getPublicTmpPath
 * first calls checkAvailableStorage(), which throws NoSpaceLeft when external storage has less
 * than 15 MB free. Getters under app directories return fixed names and mark them with
 * deleteOnExit(). The public movie and picture getters add the current time in milliseconds to the
 * name, so each export gets its own file.
 */
package com.velvavan.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Date;

public class AssetsUtils {

    private static final String TAG = "AssetsUtils";


    /**
     * Creates any missing parent directories too; does nothing if the path already exists.
     */
    public static void prepareDir(String filename){
        File file = new File(filename);
        if (!file.exists()) {
            file.mkdirs();

        }
    }

    public static class NoSpaceLeft extends Exception {
    }

    /**
     * Measures external storage even for getters that return a path in internal files.
     */
    public static void checkAvailableStorage() throws NoSpaceLeft {
        float availableMB = getExternalAvailableSizeInMB();
        if (availableMB < 15) {
            throw new NoSpaceLeft();
        }
    }

    public static float getAvailableSizeInMB() {
        File path = Environment.getDataDirectory();
        long availableMB = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            StatFs stat = new StatFs(path.getPath());
            // Free bytes divided by 1,048,576 and truncated; for example, 4096-byte blocks × 5000
            // free blocks gives 20,480,000 bytes, which is 19 MB.
            availableMB = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1048576;
        } else {
            StatFs stat = new StatFs(path.getPath());
            // The int results are cast to long before multiplying, so large volumes don't overflow
            // the product.
            availableMB = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576;
        }
        return availableMB;
    }

    public static float getExternalAvailableSizeInMB() {
        File path = Environment.getExternalStorageDirectory();
        long availableMB = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            StatFs stat = new StatFs(path.getPath());
            availableMB = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1048576;
        } else {
            StatFs stat = new StatFs(path.getPath());
            availableMB = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576;
        }
        return availableMB;
    }

    public static String getTempRecordPath(Context context) throws NoSpaceLeft {
        checkAvailableStorage();

        File internalStorage = new File(context.getFilesDir().getAbsolutePath()+"/mp_temp.wav");
        // The path is only marked for deletion when the JVM exits normally; callers may write to
        // it until then.
        internalStorage.deleteOnExit();
        return internalStorage.getAbsolutePath();
    }

    public static String getRecordAudioPath(Context context) throws NoSpaceLeft {
        checkAvailableStorage();
        File internalStorage = new File(context.getFilesDir().getAbsolutePath()+"/mp_audio.aac");
        internalStorage.deleteOnExit();
        return internalStorage.getAbsolutePath();
    }


    public static String getExportMoviePath(Context context) throws NoSpaceLeft {
        checkAvailableStorage();
        File internalStorage = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/mp_export.mp4");
        internalStorage.deleteOnExit();
        return internalStorage.getAbsolutePath();
    }

    public static String getPublicExportMoviePath() throws NoSpaceLeft {
        checkAvailableStorage();
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).getAbsolutePath();
        AssetsUtils.prepareDir(path);
        Date date = new Date();
        // Date.getTime() is milliseconds since the epoch, so exports made at different
        // milliseconds get different names.
        path = path + "/mp_export"+date.getTime()+".mp4";
        return path;
    }

    public static String getExportPicturePath(Context context) throws NoSpaceLeft {
        checkAvailableStorage();
        File internalStorage = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/mp_export.png");
        internalStorage.deleteOnExit();
        return internalStorage.getAbsolutePath();
    }

    public static String getPublicExportPicturePath() throws NoSpaceLeft {
        checkAvailableStorage();
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();
        Date date = new Date();
        path = path + "/mp_export"+date.getTime()+".png";
        return path;
    }

    /**
     * Only the name part of the given path is kept, placed in the public Documents directory,
     * which is created if missing.
     */
    public static String getPublicTmpPath(String originalFilename){
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        prepareDir(path);
        String filename = originalFilename;
        // The file name is taken after the last '/'; a name with no '/' is taken whole.
        int offset = originalFilename.lastIndexOf('/');
        if(offset>=0){
            filename = originalFilename.substring(offset+1);
        }
        path = path + "/"+filename;
        return path;
    }
}
