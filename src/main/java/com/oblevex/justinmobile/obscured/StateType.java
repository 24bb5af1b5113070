package com.oblevex.justinmobile.obscured;

/** A state of a state machine (implemented by enums). */
public interface StateType {
    /**
     * Enums already have name(), so an enum needs no extra code to implement this.
     */
    String name();
}
