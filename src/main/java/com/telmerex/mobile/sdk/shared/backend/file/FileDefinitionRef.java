package com.telmerex.mobile.sdk.shared.backend.file;

/** Names a file definition (a kind of credential) of a project on the backend. */
public class FileDefinitionRef {
    private final long projectId;
    private final String name;

    /**
     * The project id and the name together name the definition; FileDescriptor writes them under
     * "definition".
     */
    public FileDefinitionRef(long projectId, String name) {
        this.projectId = projectId;
        this.name = name;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }
}
