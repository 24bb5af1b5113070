/*
 * Supplies the ApiEnvironment returned by the module's provideEnvironment, taking no dependencies
 * beyond the module.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.ApiEnvironment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Dagger factory for AllatroSdkBuilderModule.provideEnvironment, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideEnvironmentFactory implements Factory<ApiEnvironment> {
    private final AllatroSdkBuilderModule module;

    public AllatroSdkBuilderModule_ProvideEnvironmentFactory(AllatroSdkBuilderModule module) {
        this.module = module;
    }

    @Override
    public ApiEnvironment get() {
        // Calls the module anew on each get(). A null environment fails here with
        // NullPointerException instead of reaching a consumer.
        return Preconditions.checkNotNull(module.provideEnvironment(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Same as calling the constructor with this module.
     */
    public static AllatroSdkBuilderModule_ProvideEnvironmentFactory create(AllatroSdkBuilderModule module) {
        return new AllatroSdkBuilderModule_ProvideEnvironmentFactory(module);
    }
}
