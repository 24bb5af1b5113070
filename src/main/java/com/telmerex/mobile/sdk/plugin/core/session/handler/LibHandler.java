package com.telmerex.mobile.sdk.plugin.core.session.handler;

/** The handler of one transport session. */
public interface LibHandler {
    /** Back to the idle state of a transport session. */
    void resetState();
}
