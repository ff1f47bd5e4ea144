/*
 * Builds the dependency graph for the application object and fills its four injected fields. A
 * Builder supplies a PRTGDroidModule, and the component wraps each module factory in a DoubleCheck
 * provider so each dependency is created at most once per component. inject then hands those
 * single instances to the static setters of PRTGDroid_MembersInjector. CoreAPI is built from the
 * cached Account, CoreNetwork from the cached CoreAPI and NavigationService from the cached
 * Backstack, so everything served by one component shares the same objects.
 */
package com.telnedor.prtgandroid;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.telnedor.prtgandroid.backstack.Backstack;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerPRTGDroidComponent {

    public static final class Builder {
        private PRTGDroidModule pRTGDroidModule;

        private Builder() {
        }

        public PRTGDroidComponent build() {
            // Falls back to a fresh module when none was passed, so create() and builder().build()
            // behave alike.
            if (this.pRTGDroidModule == null) {
                this.pRTGDroidModule = new PRTGDroidModule();
            }
            return new PRTGDroidComponentImpl(this.pRTGDroidModule);
        }

        public Builder pRTGDroidModule(PRTGDroidModule pRTGDroidModule) {
            // checkNotNull rejects a null module at once with a NullPointerException instead of
            // letting build substitute a default.
            this.pRTGDroidModule = (PRTGDroidModule) Preconditions.checkNotNull(pRTGDroidModule);
            return this;
        }
    }

    public static final class PRTGDroidComponentImpl implements PRTGDroidComponent {
        private Provider<Account> provideAccountProvider;
        private Provider<Backstack> provideBackstackProvider;
        private Provider<CoreAPI> provideCoreAPIProvider;
        private Provider<CoreNetwork> provideCoreNetworkProvider;
        private Provider<NavigationService> provideNavigationServiceProvider;
        private final PRTGDroidComponentImpl pRTGDroidComponentImpl = this;

        private PRTGDroidComponentImpl(PRTGDroidModule pRTGDroidModule) {
            initialize(pRTGDroidModule);
        }

        /**
         * Order matters: each provider must be assigned before a later factory captures it, since
         * the CoreAPI factory reads provideAccountProvider and the NavigationService factory reads
         * provideBackstackProvider; assigning them afterwards would hand those factories null.
         */
        private void initialize(PRTGDroidModule pRTGDroidModule) {
            this.provideAccountProvider = DoubleCheck.provider(PRTGDroidModule_ProvideAccountFactory.create(pRTGDroidModule));
            Provider<CoreAPI> provider = DoubleCheck.provider(PRTGDroidModule_ProvideCoreAPIFactory.create(pRTGDroidModule, this.provideAccountProvider));
            this.provideCoreAPIProvider = provider;
            this.provideCoreNetworkProvider = DoubleCheck.provider(PRTGDroidModule_ProvideCoreNetworkFactory.create(pRTGDroidModule, provider));
            this.provideBackstackProvider = DoubleCheck.provider(PRTGDroidModule_ProvideBackstackFactory.create(pRTGDroidModule));
            this.provideNavigationServiceProvider = DoubleCheck.provider(PRTGDroidModule_ProvideNavigationServiceFactory.create(pRTGDroidModule, this.provideBackstackProvider));
        }

        @CanIgnoreReturnValue
        private PRTGDroid injectPRTGDroid(PRTGDroid pRTGDroid) {
            // Each get on a DoubleCheck provider returns the instance cached on first use, so
            // repeated injections receive the same Account, CoreAPI, CoreNetwork and
            // NavigationService.
            PRTGDroid_MembersInjector.injectMActiveAccount(pRTGDroid, this.provideAccountProvider.get());
            PRTGDroid_MembersInjector.injectMCoreAPI(pRTGDroid, this.provideCoreAPIProvider.get());
            PRTGDroid_MembersInjector.injectMCoreNetwork(pRTGDroid, this.provideCoreNetworkProvider.get());
            PRTGDroid_MembersInjector.injectMNavigationService(pRTGDroid, this.provideNavigationServiceProvider.get());
            return pRTGDroid;
        }

        @Override
        public void inject(PRTGDroid pRTGDroid) {
            injectPRTGDroid(pRTGDroid);
        }
    }

    private DaggerPRTGDroidComponent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static PRTGDroidComponent create() {
        return new Builder().build();
    }
}
