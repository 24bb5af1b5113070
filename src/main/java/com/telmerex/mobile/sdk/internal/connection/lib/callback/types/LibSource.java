package com.telmerex.mobile.sdk.internal.connection.lib.callback.types;

/** Which transport library reports an event. */
public enum LibSource {
    /**
     * Every listener call carries the source, so one listener serves both.
     */
    LibSourceBle, LibSourceHce
}
