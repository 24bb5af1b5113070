/*
 * Gson fills assaAbloyInvitationCode from the invitation_code key of the registration answer, and
 * the field stays null when that key is missing.
 */
package com.allatro.api.v1.dks;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to an Assa Abloy endpoint registration.
 */
public class AssaAbloyEndpointResponse {
    @SerializedName("invitation_code")
    private String assaAbloyInvitationCode;

    public String getAssaAbloyInvitationCode() {
        return assaAbloyInvitationCode;
    }

    public void setAssaAbloyInvitationCode(String assaAbloyInvitationCode) {
        this.assaAbloyInvitationCode = assaAbloyInvitationCode;
    }
}
