/*
 * Child graph of the bindings in AllatroSdkModule. It can only be built through its Builder, which
 * takes that module before build().
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import dagger.Subcomponent;

/**
 * Per-SDK graph, built once an app install is known.
 */
@Subcomponent(modules = AllatroSdkModule.class)
public interface AllatroSdkComponent {
    AllatroMobileSdkWithRx allatroMobileSdkWithRx();

    @Subcomponent.Builder
    interface Builder {
        Builder allatroSdkModule(AllatroSdkModule module);

        AllatroSdkComponent build();
    }
}
