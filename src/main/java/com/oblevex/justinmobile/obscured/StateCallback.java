package com.oblevex.justinmobile.obscured;

/** Callback of a state or event; the machine calls invoke, which by default calls onState. */
public abstract class StateCallback<T> {
    public void onState(T context) throws Exception {
    }

    /**
     * Override this to bypass onState.
     */
    public void invoke(T context) throws Exception {
        onState(context);
    }
}
