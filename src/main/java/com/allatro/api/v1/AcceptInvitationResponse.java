package com.allatro.api.v1;

/**
 * Body type of a Kcsbase call that this app does not make; it has no fields of its own.
 */
public class AcceptInvitationResponse {
}
