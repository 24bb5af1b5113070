/*
 * Supplies the Gson instance from the module's provideGson, which several other factories in this
 * package take as an input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Dagger factory for AllatroSdkBuilderModule.provideGson, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideGsonFactory implements Factory<Gson> {
    private final AllatroSdkBuilderModule module;

    public AllatroSdkBuilderModule_ProvideGsonFactory(AllatroSdkBuilderModule module) {
        this.module = module;
    }

    @Override
    public Gson get() {
        // Every get() calls the module again, since this factory does not cache the result. A null
        // return throws NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideGson(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideGsonFactory create(AllatroSdkBuilderModule module) {
        return new AllatroSdkBuilderModule_ProvideGsonFactory(module);
    }
}
