package com.oblevex.justinmobile.obscured;

/** An event that the current state does not accept. */
public class StateMachineException extends RuntimeException {
    /**
     * Unchecked, so callers of the state machine need not declare it.
     */
    public StateMachineException(String message) {
        super(message);
    }
}
