package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One transition of the builder DSL: an event, its target state and the transitions from that target. */
public class Transition {
    final EventType event;
    /**
     * Not final: to() sets it after construction, and it stays null until then.
     */
    StateType target;
    final List<Transition> children = new ArrayList<>();

    Transition(EventType event) {
        this.event = event;
    }

    public Transition to(StateType target) {
        this.target = target;
        return this;
    }

    public Transition withTransitions(Transition... transitions) {
        children.addAll(Arrays.asList(transitions));
        return this;
    }

    /**
     * transit() and then() are aliases of withTransitions(). All three append to the children and
     * never replace them.
     */
    public Transition transit(Transition... transitions) {
        return withTransitions(transitions);
    }

    public Transition then(Transition... transitions) {
        return withTransitions(transitions);
    }
}
