/*
 * Holds one immutable opening mode set through Builder; if setOpeningMode is never called, the
 * mode is 0, the int default. The constructor copies the value, so changing the Builder later
 * leaves built params untouched.
 */
package com.oblevex.justinmobile.sdk.common;

/**
 * Options of one lock opening.
 */
public class LockOpeningParams {
    private final int openingMode;

    private LockOpeningParams(Builder builder) {
        this.openingMode = builder.openingMode;
    }

    public int getOpeningMode() {
        return openingMode;
    }

    public static class Builder {
        private int openingMode;

        public Builder setOpeningMode(int openingMode) {
            this.openingMode = openingMode;
            return this;
        }

        public LockOpeningParams build() {
            return new LockOpeningParams(this);
        }
    }
}
