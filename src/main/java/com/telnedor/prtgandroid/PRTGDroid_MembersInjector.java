/*
 * Writes dependencies into the four package-private fields of a PRTGDroid. The static inject
 * methods each assign one field, and they are what the component calls directly. injectMembers
 * does the same for an instance built from four providers, calling each provider's get once per
 * call in the order account, CoreAPI, CoreNetwork, navigation service.
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PRTGDroid_MembersInjector implements MembersInjector<PRTGDroid> {
    private final Provider<Account> mActiveAccountProvider;
    private final Provider<CoreAPI> mCoreAPIProvider;
    private final Provider<CoreNetwork> mCoreNetworkProvider;
    private final Provider<NavigationService> mNavigationServiceProvider;

    /**
     * Providers are matched by position: provider for the account, provider2 for CoreAPI,
     * provider3 for CoreNetwork, provider4 for the navigation service.
     */
    public PRTGDroid_MembersInjector(Provider<Account> provider, Provider<CoreAPI> provider2, Provider<CoreNetwork> provider3, Provider<NavigationService> provider4) {
        this.mActiveAccountProvider = provider;
        this.mCoreAPIProvider = provider2;
        this.mCoreNetworkProvider = provider3;
        this.mNavigationServiceProvider = provider4;
    }

    public static MembersInjector<PRTGDroid> create(Provider<Account> provider, Provider<CoreAPI> provider2, Provider<CoreNetwork> provider3, Provider<NavigationService> provider4) {
        return new PRTGDroid_MembersInjector(provider, provider2, provider3, provider4);
    }

    /**
     * Assigns the field directly, which works only because this class shares PRTGDroid's package
     * and the field is not private; a null argument is stored as is.
     */
    public static void injectMActiveAccount(PRTGDroid pRTGDroid, Account account) {
        pRTGDroid.mActiveAccount = account;
    }

    public static void injectMCoreAPI(PRTGDroid pRTGDroid, CoreAPI coreAPI) {
        pRTGDroid.mCoreAPI = coreAPI;
    }

    public static void injectMCoreNetwork(PRTGDroid pRTGDroid, CoreNetwork coreNetwork) {
        pRTGDroid.mCoreNetwork = coreNetwork;
    }

    public static void injectMNavigationService(PRTGDroid pRTGDroid, NavigationService navigationService) {
        pRTGDroid.mNavigationService = navigationService;
    }

    @Override
    public void injectMembers(PRTGDroid pRTGDroid) {
        injectMActiveAccount(pRTGDroid, this.mActiveAccountProvider.get());
        injectMCoreAPI(pRTGDroid, this.mCoreAPIProvider.get());
        injectMCoreNetwork(pRTGDroid, this.mCoreNetworkProvider.get());
        injectMNavigationService(pRTGDroid, this.mNavigationServiceProvider.get());
    }
}
