/*
 * A singleton of file helpers for book storage. It creates and deletes directories and files, and
 * reads or writes a whole file as one byte array.
 */
package com.dortavik.app.Business;

import com.dortavik.app.Business.ImageHandling.ImageModifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File and directory helpers for the books stored under getFilesDir().
 */
public class FileHandler {

    private static FileHandler handler = null;

    private FileHandler() {

    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static FileHandler getInstance() {
        if (handler == null) {
            handler = new FileHandler();
        }

        return handler;
    }

    /**
     * mkdirs also creates missing parents. Its result is ignored, so an existing directory is not
     * an error.
     */
    public void createDirectory(String path) {
        new File(path).mkdirs();
    }

    /**
     * Deletes the directory with everything below it.
     */
    public void deleteDirectory(String path) {
        ImageModifier.deleteDirectory(new File(path));
    }

    /**
     * The boolean result is ignored, so a missing file passes silently.
     */
    public void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * The buffer is sized from the file length at call time, and readFully fills it or throws
     * EOFException if the file shrank. A missing file fails in FileInputStream with
     * FileNotFoundException.
     */
    public byte[] getByteArrayFromMemory(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    /**
     * Creates or truncates the file. The parent directory must already exist, for example through
     * createDirectory.
     */
    public void setByteArrayToFile(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
