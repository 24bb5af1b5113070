/*
 * Declares a store of byte-array records keyed by FileId, with an initialize step that takes a
 * name and an Android Context; every operation reports failure as StorageException.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;
import com.telmerex.mobile.sdk.file.FileId;
import java.util.List;

/** A store of file records by file id. */
public interface Storage {
    void initialize(String name, Context context) throws StorageException;

    List<String> listIds() throws StorageException;

    byte[] readRecord(FileId id) throws StorageException;

    void writeRecord(FileId id, byte[] value) throws StorageException;

    void deleteRecord(FileId id) throws StorageException;
}
