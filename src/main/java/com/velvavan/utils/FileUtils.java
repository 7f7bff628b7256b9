package com.velvavan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * File helpers shared by the screens, the renderer and the recorders; paths are plain strings.
 */
public class FileUtils {

    public static void copy(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it; a missing path is not an error.
     */
    public static void delete(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Returns null when the file is missing or holds no image.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static boolean isExisted(String path) {
        return new File(path).exists();
    }

    public static void mkDir(String path) {
        new File(path).mkdirs();
    }

    public static void move(String from, String to) {
        new File(from).renameTo(new File(to));
    }

    /**
     * Moves the content of one folder into another, which is created when missing and may
     * already hold files; the emptied source folder is removed.
     */
    public static void moveDir(String from, String to) throws IOException {
        File src = new File(from);
        File[] children = src.listFiles();
        if (children == null) throw new IOException("Not a folder: " + from);
        mkDir(to);
        for (File child : children) {
            File dst = new File(to, child.getName());
            if (child.isDirectory()) {
                moveDir(child.getPath(), dst.getPath());
            } else {
                delete(dst.getPath());
                if (!child.renameTo(dst)) throw new IOException("Cannot move " + child);
            }
        }
        src.delete();
    }

    /**
     * The file's lines in order, blank ones left out; an empty list when there is no file.
     */
    public static ArrayList<String> parseLines(String path) {
        ArrayList<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            // no file: no lines
        }
        return lines;
    }

    /**
     * Writes a PNG of an RGBA buffer as glReadPixels fills it; flip turns its bottom-up rows
     * upright.
     */
    public static void saveBitmap(String path, ByteBuffer rgba, int width, int height, boolean flip) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(rgba);
        if (flip) {
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write " + path);
            }
        }
    }
}
