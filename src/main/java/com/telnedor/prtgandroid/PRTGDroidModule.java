/*
 * Constructs each dependency with new on every call; the component's DoubleCheck wrappers turn
 * each into one shared instance. Account and Backstack need no inputs, while CoreAPI takes an
 * Account, CoreNetwork a CoreAPI and NavigationServiceImpl a Backstack.
 */
package com.telnedor.prtgandroid;

import com.telnedor.prtgandroid.backstack.Backstack;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.framework.NavigationServiceImpl;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;

public class PRTGDroidModule {
    public Account provideAccount() {
        return new Account();
    }

    public Backstack provideBackstack() {
        return new Backstack();
    }

    public CoreAPI provideCoreAPI(Account account) {
        return new CoreAPI(account);
    }

    public CoreNetwork provideCoreNetwork(CoreAPI coreAPI) {
        return new CoreNetwork(coreAPI);
    }

    public NavigationService provideNavigationService(Backstack backstack) {
        return new NavigationServiceImpl(backstack);
    }
}
