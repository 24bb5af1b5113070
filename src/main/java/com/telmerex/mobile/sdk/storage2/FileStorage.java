/*
 * Keeps each record as one file, named by the FileId hex name, in a folder under the app's files
 * directory. initialize must run first: it sets rootPath and creates the folder, and every other
 * method builds paths from rootPath. Reads load a whole file into memory; writes remove any
 * existing file and then write the new bytes. listIds returns the plain file names found in the
 * folder.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileStorage implements Storage {

    /**
     * Null before initialize, so any path built then starts with the text null.
     */
    private String rootPath;

    @Override
    public void initialize(String name, Context context) throws StorageException {
        // Example: name data gives the folder data under getFilesDir(), created with any missing
        // parents.
        rootPath = context.getFilesDir() + "/" + name;
        createFolder(rootPath);
    }

    /**
     * True for anything at the record's path, a directory included.
     */
    public boolean exists(FileId id) throws StorageException {
        try {
            return fileExists(rootPath, id.toHexName());
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public List<String> listIds() throws StorageException {
        // File.list returns null when the folder cannot be read; that case maps to an empty list.
        // Names come back in no guaranteed order.
        String[] files = listFiles(rootPath);
        if (files == null) {
            return new ArrayList<>(0);
        }
        List<String> list = new ArrayList<>(files.length);
        for (String file : files) {
            list.add(file);
        }
        return list;
    }

    @Override
    public byte[] readRecord(FileId id) throws StorageException {
        try {
            return readFile(rootPath, id.toHexName());
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void writeRecord(FileId id, byte[] value) throws StorageException {
        try {
            if (exists(id)) {
                deleteRecord(id);
            }
            writeFile(rootPath, id.toHexName(), value);
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void deleteRecord(FileId id) throws StorageException {
        try {
            deleteFile(rootPath, id.toHexName());
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    // --------------------------------------------------------------------------------------------

    private String[] listFiles(String path) throws StorageException {
        try {
            File file = new File(path);
            // A missing root is an error instead of an empty listing; the catch wraps it as
            // StorageException.
            if (!file.isDirectory()) {
                throw new DatabaseException("Unable to inventory folder");
            }
            return file.list();
        }
        catch (Exception ex) {
            throw new StorageException(ex);
        }
    }

    /**
     * Returns false instead of throwing when the check cannot be made.
     */
    private boolean fileExists(String path, String filename) {
        boolean result = false;

        try {
            String fullname = path + "/" + filename;

            File file = new File(fullname);
            result = file.exists();
        }
        catch (NullPointerException ex) {
            // ignore..
        }

        return result;
    }

    /**
     * Sizes the buffer from available(), makes one read call and trims to the count read. Example:
     * a 300-byte file gives a 300-byte buffer; an empty file gives an empty array, since a
     * zero-length read returns 0.
     */
    private byte[] readFile(String path, String filename) throws StorageException {
        byte[] result = null;
        FileInputStream stream = null;
        try {

            String fullname = path + "/" + filename;

            try {
                stream = new FileInputStream(fullname);
                int size = stream.available();
                byte[] buffer = new byte[size];
                int cnt = stream.read(buffer, 0, buffer.length);
                result = Arrays.copyOf(buffer, cnt);
            }
            catch (FileNotFoundException ex) {
                throw new StorageException("Unable to open file on filesystem", ex);
            }
            catch (IOException ex) {
                throw new StorageException("Unable to read file on filesystem", ex);
            }

        }
        finally {
            // An exception thrown while closing replaces the result and any exception already
            // thrown by the read.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {
                    throw new StorageException("Unable to close file on filesystem", ex);
                }
            }
        }
        return result;
    }

    /**
     * Append is false, so an existing file is truncated; the stream is closed in finally whether
     * or not the write succeeded.
     */
    private void writeFile(String path, String filename, byte[] file) throws StorageException {
        FileOutputStream stream = null;
        try {
            String fullname = path + "/" + filename;

            try {
                stream = new FileOutputStream(fullname, false);
                stream.write(file);
            }
            catch (FileNotFoundException ex) {
                throw new StorageException("Unable to delete file on filesystem", ex);
            }
            catch (IOException ex) {
                throw new StorageException("Unable to write file on filesystem", ex);
            }
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {
                    throw new StorageException("Unable to close file on filesystem", ex);
                }
            }
        }
    }

    /**
     * Rejects a missing path or a directory before deleting; writeRecord calls it only after
     * exists returns true.
     */
    private void deleteFile(String path, String name) throws StorageException {
        try {
            String fullname = path + "/" + name;
            File file = new File(fullname);
            if (!file.exists()) {
                throw new StorageException("File not found");
            }
            if (file.isDirectory()) {
                throw new StorageException("File is a directory");
            }

            file.delete();
        }
        catch (NullPointerException ex) {
            throw new StorageException(ex);
        }
    }

    /**
     * Succeeds when the folder exists or can be made with its parents; fails when the path is an
     * existing plain file.
     */
    private void createFolder(String path) throws StorageException {
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new StorageException("Error while creating folder on filesystem");
            }
        }
        if (!file.isDirectory()) {
            throw new StorageException("Folder name already taken by a file");
        }
    }
}
