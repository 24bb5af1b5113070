/*
 * Dagger factory that builds the MobileSdkDatabase by passing the Context from its provider to the
 * module's provideMobileSdkDatabase; each get calls the module again and holds no instance of its
 * own.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkModule.provideMobileSdkDatabase, written by hand in the style of the generated ones. */
public final class AllatroSdkModule_ProvideMobileSdkDatabaseFactory implements Factory<MobileSdkDatabase> {
    private final AllatroSdkModule module;
    /**
     * Read lazily: the Context is fetched only when get runs, not at construction.
     */
    private final Provider<Context> contextProvider;

    public AllatroSdkModule_ProvideMobileSdkDatabaseFactory(AllatroSdkModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public MobileSdkDatabase get() {
        // Null from the module throws a NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideMobileSdkDatabase(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkModule_ProvideMobileSdkDatabaseFactory create(AllatroSdkModule module, Provider<Context> contextProvider) {
        return new AllatroSdkModule_ProvideMobileSdkDatabaseFactory(module, contextProvider);
    }
}
