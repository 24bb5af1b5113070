package com.oblevex.justinmobile.obscured;

/** Runs state and event callbacks on the calling thread. */
public class DefaultStateHandler {
    @SuppressWarnings({"unchecked", "rawtypes"})
    void execute(StateCallback callback, Object context) {
        // Unchecked exceptions pass through as they are. Checked ones become
        // StateMachineException, keeping only their message.
        try {
            callback.invoke(context);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new StateMachineException(e.getMessage());
        }
    }
}
