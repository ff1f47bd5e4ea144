/*
 * Stores an Account through PRTGContentProvider, reads it back by id with the Account(Context,
 * long) constructor, and checks both the restored fields and the getstatus URL that CoreAPI builds
 * from them.
 */
package com.telnedor.prtgandroid.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @After
    public void tearDown() {
        Harness.reset();
    }

    @Test
    public void anAccountStoredThroughTheProviderIsReadBackAndAddressed() {
        Context context = RuntimeEnvironment.getApplication();
        Account stored = new Account();
        stored.mName = "Office";
        stored.mServer = "monitor.example:8443";
        stored.mUsername = "ann lee";
        stored.mPasshash = "1234567890";
        stored.mUseHttps = true;
        stored.mIsValid = true;
        ContentValues values = stored.getContentValues();
        // insert returns the new row's URI, and ContentUris.parseId reads the id from the end of
        // its path.
        long id = ContentUris.parseId(context.getContentResolver().insert(PRTGContentProvider.ACCOUNTS_URI, values));

        Account account = new Account(context, id);
        assertEquals("monitor.example:8443", account.mServer);
        assertEquals("ann lee", account.mUsername);
        assertTrue(account.mUseHttps);
        assertEquals("1234567890", account.mPasshash);
        assertEquals(id, account.getId());
        // The https scheme comes from mUseHttps, the server keeps its port, and the space in the
        // username is form-encoded as +.
        assertEquals("https://monitor.example:8443/api/getstatus.htm?id=0&username=ann+lee&passhash=1234567890",
                new CoreAPI(account).getStatus());
    }
}
