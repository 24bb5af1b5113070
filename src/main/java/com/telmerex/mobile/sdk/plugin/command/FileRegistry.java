/*
 * Keeps the plugin's files in insertion order, each with its present, active and default flags.
 * The map methods are synchronized, but find returns the live Entry, which
 * CommandProcessor.setFileState changes outside that lock.
 */
package com.telmerex.mobile.sdk.plugin.command;

import com.telmerex.mobile.sdk.file.FileId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The files the plugin holds, with their active/default flags. */
public class FileRegistry {

    /** The plugin-side state of one stored file. */
    public static class Entry {
        public boolean active;
        public boolean isDefault;
        public boolean projectDefault;
        public boolean present;
    }

    private static final byte[] VERSION = {0x02};

    /**
     * The insertion order decides the order of files in the SDK_INVENTORY answer.
     */
    private final Map<FileId, Entry> entries = new LinkedHashMap<>();

    public synchronized void init() {
        // Forgets every file, so callers must register them again.
        entries.clear();
    }

    public synchronized void register(FileId fileId, boolean active, boolean isDefault, boolean projectDefault, boolean present) {
        Entry e = new Entry();
        e.active = active;
        e.isDefault = isDefault;
        e.projectDefault = projectDefault;
        e.present = present;
        // Registering a FileId again replaces its entry but keeps its original position in the
        // order.
        entries.put(fileId, e);
    }

    public synchronized Entry find(FileId fileId) {
        return entries.get(fileId);
    }

    public synchronized void remove(FileId fileId) {
        entries.remove(fileId);
    }

    public synchronized List<FileId> list() {
        // Returns a copy, so callers can iterate while the registry changes.
        return new ArrayList<>(entries.keySet());
    }

    /** The command API version this registry serves. */
    public byte[] getVersion() {
        // Cloned so callers cannot change the shared version bytes.
        return VERSION.clone();
    }
}
