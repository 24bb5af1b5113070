package com.telmerex.mobile.sdk.plugin.command;

/** Who sends a plugin command. */
public enum Caller {
    /**
     * CommandProcessor accepts only SDK, matched by name against the "caller" field.
     */
    LC, SDK
}
