package com.oblevex.justinmobile.obscured;

/** Builder DSL: create(state) starts a machine, create(event).to(state) makes a transition. */
public class FlowBuilder {
    /**
     * The machine starts with no transitions; add them with withTransitions.
     */
    public static StateMachineBuilder<StateContext> create(StateType initial) {
        return new StateMachineBuilder<>(initial);
    }

    public static Transition create(EventType event) {
        return new Transition(event);
    }
}
