/*
 * Carries only is_hidden and message_platform_id, under the same JSON names AppInstall uses, as
 * the attributes of AppInstallUpdateData; both are boxed or nullable, so either may be left null.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The app install attributes an update may change.
 */
public class AppInstallUpdate {
    @SerializedName("is_hidden")
    private Boolean isHidden;

    @SerializedName("message_platform_id")
    private String messagePlatformId;

    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public String getMessagePlatformId() {
        return messagePlatformId;
    }

    public void setMessagePlatformId(String messagePlatformId) {
        this.messagePlatformId = messagePlatformId;
    }
}
