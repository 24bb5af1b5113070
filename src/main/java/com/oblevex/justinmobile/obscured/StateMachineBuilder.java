package com.oblevex.justinmobile.obscured;

import java.util.HashMap;
import java.util.Map;

/**
 * A built state machine: a table of (state, event) to state merged from the DSL's nested
 * transitions (children of a transition leave from its target), plus callbacks per state and per
 * event. An accepted event sets the new state, then runs the event callback, the entering callback
 * and the state callback of the new state. Registering a callback again replaces it.
 */
public class StateMachineBuilder<C extends StateContext> {
    private final StateType initial;
    /**
     * One target per (state, event). Adding the same pair again overwrites the earlier target.
     */
    private final Map<StateType, Map<EventType, StateType>> table = new HashMap<>();
    private final Map<StateType, StateCallback<?>> stateCallbacks = new HashMap<>();
    private final Map<StateType, StateCallback<?>> enterCallbacks = new HashMap<>();
    private final Map<EventType, StateCallback<?>> eventCallbacks = new HashMap<>();
    private DefaultStateHandler handler = new DefaultStateHandler();

    StateMachineBuilder(StateType initial) {
        this.initial = initial;
    }

    /** The builder DSL of FlowBuilder under the names from/startAt/on. */
    public static StateMachineBuilder<StateContext> from(StateType initial) {
        return FlowBuilder.create(initial);
    }

    public static StateMachineBuilder<StateContext> startAt(StateType initial) {
        return FlowBuilder.create(initial);
    }

    public static Transition on(EventType event) {
        return FlowBuilder.create(event);
    }

    public StateMachineBuilder<C> withTransitions(Transition... transitions) {
        for (Transition transition : transitions) {
            // Top-level transitions leave from the initial state.
            add(initial, transition);
        }
        return this;
    }

    public StateMachineBuilder<C> transit(Transition... transitions) {
        return withTransitions(transitions);
    }

    private void add(StateType from, Transition transition) {
        Map<EventType, StateType> row = table.get(from);
        if (row == null) {
            row = new HashMap<>();
            table.put(from, row);
        }
        row.put(transition.event, transition.target);
        for (Transition child : transition.children) {
            // Children leave from the parent's target: a→S with child b→T adds (initial, a)→S and
            // (S, b)→T.
            add(transition.target, child);
        }
    }

    public StateMachineBuilder<C> withDefaultHandler(DefaultStateHandler handler) {
        this.handler = handler;
        return this;
    }

    public StateMachineBuilder<C> executor(DefaultStateHandler handler) {
        return withDefaultHandler(handler);
    }

    public StateMachineBuilder<C> onState(StateType state, StateCallback<?> callback) {
        stateCallbacks.put(state, callback);
        return this;
    }

    /**
     * Despite its name, registers a state callback (the onState map), not an entering one.
     */
    public StateMachineBuilder<C> onStateEntered(StateType state, StateCallback<?> callback) {
        return onState(state, callback);
    }

    public StateMachineBuilder<C> onStateEnter(StateType state, StateCallback<?> callback) {
        enterCallbacks.put(state, callback);
        return this;
    }

    /**
     * Same as onStateEnter.
     */
    public StateMachineBuilder<C> onStateEntering(StateType state, StateCallback<?> callback) {
        return onStateEnter(state, callback);
    }

    /** Event callbacks get the bound context only when it is a DisconnectContext, else null. */
    public StateMachineBuilder<C> onEvent(EventType event, StateCallback<?> callback) {
        eventCallbacks.put(event, callback);
        return this;
    }

    public StateMachineBuilder<C> onEventReceived(EventType event, StateCallback<?> callback) {
        return onEvent(event, callback);
    }

    /** Binds the context to this machine in the initial state. */
    public void start(C context) {
        start(true, context);
    }

    /** Binds the context; reset (or a context without a state) puts it in the initial state. */
    public void start(boolean reset, C context) {
        context.bind(this);
        // start(false, ...) keeps a state left from an earlier run.
        if (reset || context.getState() == null) {
            context.setState(initial);
        }
    }

    boolean fire(StateContext context, EventType event) {
        // An unknown state or event returns false and leaves the state unchanged.
        Map<EventType, StateType> row = table.get(context.getState());
        StateType target = row == null ? null : row.get(event);
        if (target == null) {
            return false;
        }
        // Set before any callback, so callbacks see the target and may fire the next event from
        // it. The callbacks below still run for this target afterwards.
        context.setState(target);
        // Gets null unless the context is a DisconnectContext.
        run(eventCallbacks.get(event), context instanceof DisconnectContext ? context : null);
        run(enterCallbacks.get(target), context);
        run(stateCallbacks.get(target), context);
        return true;
    }

    private void run(StateCallback<?> callback, StateContext context) {
        if (callback != null) {
            // An exception here skips the remaining callbacks, but the state stays changed.
            handler.execute(callback, context);
        }
    }
}
