package com.oblevex.justinmobile.obscured;

import android.os.Handler;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/** The running state of a connection flow, bound to its state machine by start. */
public class StateContext {
    public JustinException error;
    public String lockVersion;
    public String protocolVersion;

    private StateType state;
    private StateMachineBuilder<?> machine;

    public StateType getState() {
        return state;
    }

    public void setState(StateType state) {
        this.state = state;
    }

    /** Clears the error and the versions of an earlier flow. */
    public void reset() {
        // The state is left as it is; start(true, ...) resets it.
        error = null;
        lockVersion = null;
        protocolVersion = null;
    }

    void bind(StateMachineBuilder<?> machine) {
        this.machine = machine;
    }

    /** Sends the event; false when the current state does not accept it. */
    public boolean fire(EventType event) {
        // An unbound context accepts nothing and returns false.
        return machine != null && machine.fire(this, event);
    }

    public void fireEvent(EventType event) {
        fire(event);
    }

    /** Sends the event; throws StateMachineException when the current state does not accept it. */
    public void trigger(EventType event) {
        if (!fire(event)) {
            throw new StateMachineException("Event " + event.name() + " not accepted in state " + state);
        }
    }

    /** Sends the event after the current callbacks, from the main looper. */
    public void triggerDeferred(final EventType event) {
        // A new handler on every call. The event fires after the current call returns, and an
        // unaccepted event then throws on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                trigger(event);
            }
        });
    }
}
