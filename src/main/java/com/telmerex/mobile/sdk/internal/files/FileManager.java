/*
 * Keeps the device's credential files in an in-memory list that mirrors storage, guarded by the
 * instance lock because every public method is synchronized. Lookups search that list by
 * identifier key or, for files without one, by definition id, and throw FILE_INVALID on a miss.
 * State changes (activate, deactivate, default flags) require a deployed file, set flags on the
 * object, then push the state and notify through the controller. Sync records come in through
 * applyServerUpdate, which adds, updates or removes entries, persists them and reports real
 * changes. Storage failures surface as FileManagerException carrying the underlying error.
 */
package com.telmerex.mobile.sdk.internal.files;

import com.telmerex.mobile.sdk.b.device.FileDefaultMode;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.file.FileDefinitionId;
import com.telmerex.mobile.sdk.b.device.file.FileException;
import com.telmerex.mobile.sdk.b.device.file.FileIdKey;
import com.telmerex.mobile.sdk.b.device.file.FileState;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.internal.RegistryException;
import com.telmerex.mobile.sdk.internal.SdkController;
import com.telmerex.mobile.sdk.shared.backend.file.FileDescriptor;
import com.telmerex.mobile.sdk.shared.backend.file.FileRecord;
import java.util.ArrayList;
import java.util.List;

/** The credential files of the device: kept in memory, persisted through the controller, updated from syncs. */
public class FileManager {
    private final SdkController controller;
    /**
     * Guarded by this; the private helpers touch it only when called from synchronized methods.
     */
    private final List<SdkFile> files = new ArrayList<>();

    public FileManager(SdkController controller) {
        this.controller = controller;
    }

    /**
     * Creates a new error through ErrorFactory for checks made here; cause may be null.
     */
    private static FileManagerException error(ErrorCode code, String message, Throwable cause) {
        return new FileManagerException(ErrorFactory.create(code, message, cause), cause);
    }

    /** Loads the stored files. */
    public synchronized void load() throws FileManagerException {
        try {
            // The list is cleared before storage is read, so if the read throws, the manager is
            // left with no files rather than the old ones.
            files.clear();
            files.addAll(controller.getFilesFromStorage());
        } catch (RegistryException e) {
            throw error(ErrorCode.INVALID_STORAGE_DATA, "files not loaded", e);
        }
    }

    public synchronized SdkFile findById(FileId fileId) throws FileManagerException {
        // Lookup by public id uses the same key the stored files carry: project id plus file id.
        return findByIdKey(new FileIdKey(fileId.getProjectId(), fileId.getFileId()));
    }

    public synchronized SdkFile findByIdKey(FileIdKey key) throws FileManagerException {
        for (SdkFile f : files) {
            // Files without an identifier are skipped here; they can be found only by definition
            // id.
            if (f.hasIdentifier() && f.getIdentifier().equals(key)) {
                return f;
            }
        }
        throw error(ErrorCode.FILE_INVALID, "no file " + key, null);
    }

    public synchronized SdkFile findByDefinitionId(FileDefinitionId id) throws FileManagerException {
        for (SdkFile f : files) {
            // Only files still lacking an identifier match, so a file that has received an
            // identifier is no longer found by its definition id.
            if (!f.hasIdentifier() && id.equals(f.getDefinitionId())) {
                return f;
            }
        }
        throw error(ErrorCode.FILE_INVALID, "no file definition " + id, null);
    }

    /** The files the plugin is expected to hold. */
    public synchronized List<SdkFile> getPendingFiles() throws FileManagerException {
        List<SdkFile> result = new ArrayList<>();
        for (SdkFile f : files) {
            // Both deployed files and files whose removal is in progress are included; all other
            // states are left out.
            if (f.getState() == FileState.deployed || f.getState() == FileState.remove_in_progress) {
                result.add(f);
            }
        }
        return result;
    }

    public synchronized List<SdkFile> getFiles() throws FileManagerException {
        // Returns a copy of the list, so callers can't change the managed list, though the SdkFile
        // objects are shared.
        return new ArrayList<>(files);
    }

    public synchronized void remove(SdkFile file) throws FileManagerException {
        // List removal matches by SdkFile's equals; the controller is then asked to delete the
        // file from storage.
        files.remove(file);
        try {
            controller.removeFile(file);
        } catch (RegistryException e) {
            throw error(ErrorCode.INVALID_STORAGE_DATA, "file not removed", e);
        }
    }

    public synchronized void resetStates(SdkFile file) throws FileManagerException {
        // Pending requests are cleared and the result persisted.
        file.clearRequests();
        store(file);
    }

    /** Marks a deployed file active in the plugin and on the interfaces it supports. */
    public synchronized void activate(SdkFile file) throws FileManagerException {
        requireDeployed(file);
        file.setActive(true);
        // The active flag is pushed to the controller before the interfaces are touched, so this
        // push has already happened if adding to interfaces fails.
        pushState(file);
        try {
            controller.addFileToInterfaces(file);
            // Listeners hear of the activation once for BLE and once for HCE.
            notifyInterfaces(file, true);
        } catch (RegistryException e) {
            throw new FileManagerException(e.getError(), e);
        }
    }

    public synchronized void deactivate(SdkFile file, boolean removeFile) throws FileManagerException {
        requireDeployed(file);
        file.setActive(false);
        pushState(file);
        try {
            // Both interfaces are notified; when removeFile is set, the file is dropped from
            // memory and storage only after these notifications succeed.
            notifyInterfaces(file, false);
        } catch (RegistryException e) {
            throw new FileManagerException(e.getError(), e);
        }
        if (removeFile) {
            remove(file);
        }
    }

    public synchronized void setDefaultMode(SdkFile file, FileDefaultMode mode, boolean isDefault) throws FileManagerException {
        requireDeployed(file);
        if (isDefault) {
            // Only one file is the default in a scope: the global scope, or the file's project.
            for (SdkFile other : files) {
                // Example: A and B in project 5, with A as project default; setDefaultMode(B,
                // project mode, true) clears A's flag and pushes it, then sets B's. With
                // GLOBAL_DEFAULT the project check is skipped, so any other global default is
                // cleared.
                if (other != file && (mode == FileDefaultMode.GLOBAL_DEFAULT || other.getProjectId() == file.getProjectId())
                        && isDefaultMode(other, mode)) {
                    setFlag(other, mode, false);
                    pushState(other);
                }
            }
        }
        // When isDefault is false, only this file's flag is cleared; no other file becomes
        // default.
        setFlag(file, mode, isDefault);
        pushState(file);
    }

    public synchronized boolean isDefaultMode(SdkFile file, FileDefaultMode mode) throws FileManagerException {
        // Any mode other than GLOBAL_DEFAULT reads the project flag.
        return mode == FileDefaultMode.GLOBAL_DEFAULT ? file.isDefault() : file.isProjectDefault();
    }

    /** Applies a file record of a sync: new files are added, known ones updated, removed ones dropped. */
    public synchronized void applyServerUpdate(FileRecord record) throws FileManagerException {
        SdkFile incoming;
        try {
            // A record that can't be converted is rethrown with its own error.
            incoming = SdkFile.fromRecord(record);
        } catch (FileException e) {
            throw new FileManagerException(e.getError(), e);
        }
        SdkFile known = find(incoming);
        boolean changed;
        if (incoming.getState() == FileState.removed) {
            if (known == null) {
                // A removal for a file never seen is ignored, without notification.
                return;
            }
            remove(known);
            changed = true;
            // The notification below then carries the incoming removed record, not the dropped
            // entry.
            known = incoming;
        } else if (known == null) {
            files.add(incoming);
            // New files are persisted at once and always count as a change.
            store(incoming);
            known = incoming;
            changed = true;
        } else {
            try {
                // update reports whether anything differed; the known object is kept, so
                // references held elsewhere see the new values.
                changed = known.update(incoming);
            } catch (FileException e) {
                throw new FileManagerException(e.getError(), e);
            }
            // Persisted even when nothing changed.
            store(known);
        }
        // Listeners are told only when the file was added, removed or actually changed.
        if (changed) {
            try {
                controller.notifyFileChange(known);
            } catch (RegistryException e) {
                throw new FileManagerException(e.getError(), e);
            }
        }
    }

    public synchronized List<FileDescriptor> getDescriptors() throws FileManagerException {
        List<FileDescriptor> result = new ArrayList<>();
        for (SdkFile f : files) {
            try {
                // A single file that can't be converted aborts the whole list.
                result.add(SdkFile.toDescriptor(f));
            } catch (FileException e) {
                throw new FileManagerException(e.getError(), e);
            }
        }
        return result;
    }

    public synchronized void clear() {
        // Only the memory is emptied; stored files are untouched.
        files.clear();
    }

    private SdkFile find(SdkFile file) {
        for (SdkFile f : files) {
            // A file with an identifier matches on it; one without matches by definition id, and
            // only against entries that also lack an identifier.
            if (file.hasIdentifier() ? file.getIdentifier().equals(f.getIdentifier())
                    : !f.hasIdentifier() && file.getDefinitionId().equals(f.getDefinitionId())) {
                return f;
            }
        }
        return null;
    }

    private void store(SdkFile file) throws FileManagerException {
        try {
            controller.storeFile(file);
        } catch (RegistryException e) {
            throw new FileManagerException(e.getError(), e);
        }
    }

    private void requireDeployed(SdkFile file) throws FileManagerException {
        // A null file is rejected with the same WRONG_FILE_STATE error as an undeployed one.
        if (file == null || file.getState() != FileState.deployed) {
            throw error(ErrorCode.WRONG_FILE_STATE, "file is not deployed", null);
        }
    }

    private void pushState(SdkFile file) throws FileManagerException {
        try {
            controller.setFileState(file);
        } catch (RegistryException e) {
            throw new FileManagerException(e.getError(), e);
        }
    }

    private static void setFlag(SdkFile file, FileDefaultMode mode, boolean value) {
        if (mode == FileDefaultMode.GLOBAL_DEFAULT) {
            file.setDefault(value);
        } else {
            file.setProjectDefault(value);
        }
    }

    private void notifyInterfaces(SdkFile file, boolean active) throws RegistryException {
        // BLE is notified before HCE; a failure on BLE stops before HCE is told.
        for (InternalRfInterface rf : new InternalRfInterface[] {InternalRfInterface.BLE, InternalRfInterface.HCE}) {
            if (active) {
                controller.notifyFileActivated(file, rf);
            } else {
                controller.notifyFileDeactivated(file, rf);
            }
        }
    }
}
