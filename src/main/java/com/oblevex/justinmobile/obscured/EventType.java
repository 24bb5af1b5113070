package com.oblevex.justinmobile.obscured;

/** An event of a state machine (implemented by enums). */
public interface EventType {
    /**
     * Enums satisfy this with their own name(). StateContext.trigger puts it in its error message.
     */
    String name();
}
