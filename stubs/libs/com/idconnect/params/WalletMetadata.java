package com.idconnect.params;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the outside package com.idconnect.params (no registry serves it): display metadata of a legacy
 * wallet application.
 */
public class WalletMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String icon;
    private final String description;
    private final Map<String, Object> customParameters;

    public WalletMetadata(String name, String icon, String description, Map<String, Object> customParameters) {
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.customParameters = customParameters;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getCustomParameters() {
        return customParameters;
    }
}
