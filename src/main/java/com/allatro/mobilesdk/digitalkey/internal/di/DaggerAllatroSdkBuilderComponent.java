/*
 * Builds the SDK's object graph from providers. A root component turns one AllatroSdkBuilderModule
 * into memoized providers for context, preferences, JSON, logging and the HTTP clients, and
 * exposes only the Rx SDK builder. That SDK builder is handed a factory for child components. Each
 * child, built from an AllatroSdkModule, adds its own database, keystore, key and reservation
 * managers, and finally the AllatroMobileSdkWithRx instance. Children read the root's provider
 * fields directly, and a child can only be reached through a provider assigned inside the root's
 * initialize(), so the root is fully wired before any child exists.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.google.gson.Gson;
import com.allatro.android.archivarius.Archivarius;
import com.allatro.android.logger.LogWriter;
import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState;
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.restapi.v1.AllatroClient;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Root dependency graph. It holds one instance of each provided client, persister and logger, and
 * one AllatroSdkComponentImpl per build() shares these with its inner graph. Fields hold providers,
 * not instances, so nothing is created until sdkBuilder() or a dependent get() asks for it.
 */
public final class DaggerAllatroSdkBuilderComponent implements AllatroSdkBuilderComponent {
  /**
   * Passed only into the Rx SDK builder factory, so child graphs are reached through the SDK
   * builder rather than through a method on this interface.
   */
  private Provider<AllatroSdkComponent.Builder> allatroSdkComponentBuilderProvider;

  /**
   * One credentials provider per root graph, shared by the base, digital key and KCS ticket
   * clients.
   */
  private Provider<AllatroSdkCredentialsProvider> provideTokenProvider;

  private Provider<Context> provideApplicationContextProvider;

  private Provider<AllatroClient> provideKcsBaseAllatroClientProvider;

  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  private Provider<Gson> provideGsonProvider;

  private Provider<AppInstallPersister> provideAppInstallPersistenceProvider;

  private Provider<Archivarius> provideArchivariusProvider;

  private Provider<LogWriter> provideLogWriterProvider;

  private Provider<Logger> provideLoggerProvider;

  private Provider<KcsBaseClient> provideBaseClientProvider;

  /**
   * Memoized, so every sdkBuilder() call returns the same SdkBuilder object for the life of this
   * component.
   */
  private Provider<AllatroMobileSdkWithRx.Companion.SdkBuilder> provideRxSdkBuilderProvider;

  private Provider<AllatroClient> provideDigitalKeyAllatroClientProvider;

  /**
   * This field, the KCS ticket client, check-in/check-out persister, folio downloader and
   * environment providers are read only by child graphs; the root interface exposes none of them.
   */
  private Provider<DksClient> provideDigitalKeyClientProvider;

  private Provider<AllatroClient> provideKcsTicketAllatroClientProvider;

  private Provider<KcsTicketClient> provideKcsTicketClientProvider;

  private Provider<RxSharedPreferences> provideRxSharedPreferencesProvider;

  private Provider<GsonPreferenceConverter<PersistedState>> providePersistedStateConverterProvider;

  private Provider<MobileCheckInCheckOutStatePersister> provideMobileCheckInCheckOutPersisterProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<FolioDownloader> provideFolioDownloaderProvider;

  private Provider<ApiEnvironment> provideEnvironmentProvider;

  /**
   * Private; instances come only through Builder.build(), which has already checked that the
   * module is present.
   */
  private DaggerAllatroSdkBuilderComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each create(...) receives the current value of the provider fields it depends
   * on, so a field must be assigned before any line that passes it. Moving the Logger line above
   * the LogWriter line, for example, would hand the logger factory null instead of a provider.
   */
  private void initialize(final Builder builder) {
    // A plain Factory, not wrapped in DoubleCheck, so each get() hands out a fresh
    // AllatroSdkComponentBuilder. Each SDK builder therefore gets its own child component, and
    // module state is not shared between builds.
    this.allatroSdkComponentBuilderProvider = new Factory<AllatroSdkComponent.Builder>() {
      @Override
      public AllatroSdkComponent.Builder get() {
        return new AllatroSdkComponentBuilder();
      }
    };
    // DoubleCheck.provider memoizes: the first get() calls the module method, and later calls
    // return that same object, so each binding here is a singleton per root component.
    this.provideTokenProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideTokenProviderFactory.create(builder.allatroSdkBuilderModule));
    this.provideApplicationContextProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideApplicationContextFactory.create(builder.allatroSdkBuilderModule));
    this.provideKcsBaseAllatroClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsBaseAllatroClientFactory.create(builder.allatroSdkBuilderModule, provideApplicationContextProvider));
    this.provideSharedPreferencesProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideSharedPreferencesFactory.create(builder.allatroSdkBuilderModule, provideApplicationContextProvider));
    this.provideGsonProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideGsonFactory.create(builder.allatroSdkBuilderModule));
    this.provideAppInstallPersistenceProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory.create(builder.allatroSdkBuilderModule, provideSharedPreferencesProvider, provideGsonProvider));
    this.provideArchivariusProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideArchivariusFactory.create(builder.allatroSdkBuilderModule, provideApplicationContextProvider, provideAppInstallPersistenceProvider));
    this.provideLogWriterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideLogWriterFactory.create(builder.allatroSdkBuilderModule, provideArchivariusProvider));
    // Logging rests on persisted install data: Logger needs LogWriter, which needs Archivarius,
    // which needs Context and AppInstallPersister, which in turn needs SharedPreferences and Gson.
    // A first Logger request therefore builds those six objects once, then the logger.
    this.provideLoggerProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideLoggerFactory.create(builder.allatroSdkBuilderModule, provideLogWriterProvider));
    // The KCS base AllatroClient passed here is the same memoized provider later passed to the KCS
    // ticket client, so both clients work through one instance.
    this.provideBaseClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideBaseClientFactory.create(builder.allatroSdkBuilderModule, provideTokenProvider, provideKcsBaseAllatroClientProvider, provideLoggerProvider));
    // Because the base client, install persister and logger are memoized, the SDK builder and
    // every child graph see the same three objects.
    this.provideRxSdkBuilderProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory.create(builder.allatroSdkBuilderModule, allatroSdkComponentBuilderProvider, provideBaseClientProvider, provideAppInstallPersistenceProvider, provideLoggerProvider));
    // Three AllatroClient bindings are kept apart by method name: KCS base, digital key and KCS
    // ticket. Swapping which provider goes into which factory still compiles, because all three
    // have the same type.
    this.provideDigitalKeyAllatroClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideDigitalKeyAllatroClientFactory.create(builder.allatroSdkBuilderModule, provideApplicationContextProvider));
    this.provideDigitalKeyClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideDigitalKeyClientFactory.create(builder.allatroSdkBuilderModule, provideTokenProvider, provideDigitalKeyAllatroClientProvider, provideLoggerProvider));
    this.provideKcsTicketAllatroClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsTicketAllatroClientFactory.create(builder.allatroSdkBuilderModule, provideApplicationContextProvider));
    // Unlike the digital key client, which gets one AllatroClient, the ticket client receives both
    // the KCS base and KCS ticket clients, and its arguments come in a different order, with the
    // clients before the token provider.
    this.provideKcsTicketClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsTicketClientFactory.create(builder.allatroSdkBuilderModule, provideKcsBaseAllatroClientProvider, provideKcsTicketAllatroClientProvider, provideTokenProvider, provideLoggerProvider));
    this.provideRxSharedPreferencesProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory.create(builder.allatroSdkBuilderModule, provideSharedPreferencesProvider));
    this.providePersistedStateConverterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory.create(builder.allatroSdkBuilderModule, provideGsonProvider));
    this.provideMobileCheckInCheckOutPersisterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory.create(builder.allatroSdkBuilderModule, provideRxSharedPreferencesProvider, providePersistedStateConverterProvider));
    // Has no dependencies; here only the folio downloader consumes it.
    this.provideOkHttpClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideOkHttpClientFactory.create(builder.allatroSdkBuilderModule));
    this.provideFolioDownloaderProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideFolioDownloaderFactory.create(builder.allatroSdkBuilderModule, provideGsonProvider, provideOkHttpClientProvider, provideLoggerProvider));
    this.provideEnvironmentProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideEnvironmentFactory.create(builder.allatroSdkBuilderModule));
  }

  /**
   * The first call builds everything the SDK builder needs: credentials, context, the KCS base
   * AllatroClient, preferences, Gson, install persister, Archivarius, log writer, logger and base
   * client. Later calls return the cached builder.
   */
  @Override
  public AllatroMobileSdkWithRx.Companion.SdkBuilder sdkBuilder() {
    return provideRxSdkBuilderProvider.get();
  }

  /**
   * A module is required, and there is no default. build() fails fast with IllegalStateException
   * if allatroSdkBuilderModule(...) was never called.
   */
  public static final class Builder {
    /**
     * Null until set; the setter rejects null and build() rejects an unset field, so a built
     * component always has a module.
     */
    private AllatroSdkBuilderModule allatroSdkBuilderModule;

    private Builder() {
    }

    /**
     * Each call makes a new root component with its own singletons, so two build() calls on one
     * Builder give two separate graphs that share only the module object.
     */
    public AllatroSdkBuilderComponent build() {
      if (allatroSdkBuilderModule == null) {
        throw new IllegalStateException(AllatroSdkBuilderModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAllatroSdkBuilderComponent(this);
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException on null; a second call replaces the
     * earlier module.
     */
    public Builder allatroSdkBuilderModule(AllatroSdkBuilderModule allatroSdkBuilderModule) {
      this.allatroSdkBuilderModule = Preconditions.checkNotNull(allatroSdkBuilderModule);
      return this;
    }
  }

  /**
   * A non-static inner class, so every child builder is bound to this root instance, and the child
   * it builds reads this root's providers.
   */
  private final class AllatroSdkComponentBuilder implements AllatroSdkComponent.Builder {
    private AllatroSdkModule allatroSdkModule;

    /**
     * Building twice yields two children, each with its own memoized database, keystore and
     * managers.
     */
    @Override
    public AllatroSdkComponent build() {
      if (allatroSdkModule == null) {
        throw new IllegalStateException(AllatroSdkModule.class.getCanonicalName() + " must be set");
      }
      return new AllatroSdkComponentImpl(this);
    }

    /**
     * The return type narrows to this class so chained calls stay typed; null is rejected as in
     * the root Builder.
     */
    @Override
    public AllatroSdkComponentBuilder allatroSdkModule(AllatroSdkModule allatroSdkModule) {
      this.allatroSdkModule = Preconditions.checkNotNull(allatroSdkModule);
      return this;
    }
  }

  /**
   * A subcomponent graph. Its own singletons, such as the database, keystore and managers, are
   * scoped to this instance. Context, clients, persisters and the logger come from the enclosing
   * DaggerAllatroSdkBuilderComponent, so they are shared across all child instances.
   */
  private final class AllatroSdkComponentImpl implements AllatroSdkComponent {
    /**
     * Memoized per child: repeated allatroMobileSdkWithRx() calls on one child return one SDK
     * object, but separate children give separate objects.
     */
    private Provider<AllatroMobileSdkWithRx> provideMobileSdkWithRxProvider;

    private Provider<MobileSdkDatabase> provideMobileSdkDatabaseProvider;

    private Provider<Keystore> provideKeystoreProvider;

    private Provider<KeyManager> provideKeyManagerProvider;

    private Provider<ReservationManager> provideReservationsManagerProvider;

    private AllatroSdkComponentImpl(AllatroSdkComponentBuilder builder) {

      initialize(builder);
    }

    /**
     * Database and keystore come first, then the key and reservation managers that need them, and
     * the SDK object last, since it takes both managers. Reordering would pass null providers, as
     * in the root.
     */
    private void initialize(final AllatroSdkComponentBuilder builder) {
      this.provideMobileSdkDatabaseProvider = DoubleCheck.provider(AllatroSdkModule_ProvideMobileSdkDatabaseFactory.create(builder.allatroSdkModule, provideApplicationContextProvider));
      this.provideKeystoreProvider = DoubleCheck.provider(AllatroSdkModule_ProvideKeystoreFactory.create(builder.allatroSdkModule, provideApplicationContextProvider));
      // The key and reservation managers get the same memoized database provider, so within one
      // child they share a single MobileSdkDatabase instance.
      this.provideKeyManagerProvider = DoubleCheck.provider(AllatroSdkModule_ProvideKeyManagerFactory.create(builder.allatroSdkModule, provideMobileSdkDatabaseProvider, provideKeystoreProvider, provideBaseClientProvider, provideAppInstallPersistenceProvider));
      this.provideReservationsManagerProvider = DoubleCheck.provider(AllatroSdkModule_ProvideReservationsManagerFactory.create(builder.allatroSdkModule, provideMobileSdkDatabaseProvider, provideBaseClientProvider));
      // Mixes scopes: context, clients, persisters, folio downloader and environment come from the
      // root and are shared by all children, while the key manager, keystore and reservation
      // manager belong to this child.
      this.provideMobileSdkWithRxProvider = DoubleCheck.provider(AllatroSdkModule_ProvideMobileSdkWithRxFactory.create(builder.allatroSdkModule, provideApplicationContextProvider, provideBaseClientProvider, provideDigitalKeyClientProvider, provideKcsTicketClientProvider, provideKeyManagerProvider, provideKeystoreProvider, provideReservationsManagerProvider, provideAppInstallPersistenceProvider, provideMobileCheckInCheckOutPersisterProvider, provideFolioDownloaderProvider, provideEnvironmentProvider));
    }

    /**
     * The first call builds this child's database, keystore and managers as needed; none of them
     * exists before it.
     */
    @Override
    public AllatroMobileSdkWithRx allatroMobileSdkWithRx() {
      return provideMobileSdkWithRxProvider.get();
    }
  }
}
