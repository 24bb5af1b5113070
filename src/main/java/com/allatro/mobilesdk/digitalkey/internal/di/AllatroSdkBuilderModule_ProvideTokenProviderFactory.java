/*
 * Supplies the AllatroSdkCredentialsProvider returned by the module's provideTokenProvider, with
 * no other inputs. The base, digital-key and ticket client factories each take it as input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Dagger factory for AllatroSdkBuilderModule.provideTokenProvider, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideTokenProviderFactory implements Factory<AllatroSdkCredentialsProvider> {
    private final AllatroSdkBuilderModule module;

    public AllatroSdkBuilderModule_ProvideTokenProviderFactory(AllatroSdkBuilderModule module) {
        this.module = module;
    }

    @Override
    public AllatroSdkCredentialsProvider get() {
        // The module is asked again on each get(). A null credentials provider throws
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideTokenProvider(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideTokenProviderFactory create(AllatroSdkBuilderModule module) {
        return new AllatroSdkBuilderModule_ProvideTokenProviderFactory(module);
    }
}
