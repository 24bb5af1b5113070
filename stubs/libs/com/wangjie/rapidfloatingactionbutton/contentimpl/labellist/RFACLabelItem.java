/*
 * Stand-in for the RapidFloatingActionButton library's label item: a label with the object it
 * stands for.
 */
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

public class RFACLabelItem<T> {
    private String label;
    private T wrapper;

    public String getLabel() {
        return label;
    }

    public RFACLabelItem<T> setLabel(String label) {
        this.label = label;
        return this;
    }

    public T getWrapper() {
        return wrapper;
    }

    public RFACLabelItem<T> setWrapper(T wrapper) {
        this.wrapper = wrapper;
        return this;
    }
}
