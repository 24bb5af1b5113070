package com.oblevex.justinmobile.obscured;

/** The same builder DSL under the names from/startAt/on. */
public class StateMachineBuilder2 extends FlowBuilder {
    public static StateMachineBuilder<StateContext> from(StateType initial) {
        return create(initial);
    }

    public static StateMachineBuilder<StateContext> startAt(StateType initial) {
        return create(initial);
    }

    public static Transition on(EventType event) {
        return create(event);
    }
}
