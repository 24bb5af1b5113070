/*
 * Supplies the Context that the module returns, with no inputs besides the module itself.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Dagger factory for AllatroSdkBuilderModule.provideApplicationContext, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideApplicationContextFactory implements Factory<Context> {
    private final AllatroSdkBuilderModule module;

    public AllatroSdkBuilderModule_ProvideApplicationContextFactory(AllatroSdkBuilderModule module) {
        this.module = module;
    }

    @Override
    public Context get() {
        // The module method is called on every get(). If it returns null, checkNotNull throws
        // NullPointerException with this message instead of passing null on.
        return Preconditions.checkNotNull(module.provideApplicationContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Equivalent to calling the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideApplicationContextFactory create(AllatroSdkBuilderModule module) {
        return new AllatroSdkBuilderModule_ProvideApplicationContextFactory(module);
    }
}
