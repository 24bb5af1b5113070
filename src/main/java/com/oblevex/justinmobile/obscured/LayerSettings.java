package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** Settings of the packet layers: the key they hand to the lock. */
public class LayerSettings {
    public static class Builder {
        /**
         * The layers take this builder itself. It has no build step.
         */
        MobileKey mobileKey;

        public Builder setMobileKey(MobileKey mobileKey) {
            this.mobileKey = mobileKey;
            return this;
        }
    }
}
