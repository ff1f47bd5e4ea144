/*
 * Robolectric shadow for ContentResolver that, after the normal notify, also notifies observers
 * registered on a path below the changed URI with the same authority. It reads Robolectric's
 * static observer list, and the uri and observer fields of each entry, by reflection. It therefore
 * depends on those field names.
 */
package com.telnedor.prtgandroid;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The system's ContentResolver notifies the observers of a URI's descendants too (an observer of
 * objectsbyparentid/0 hears a change of objectsbyparentid); Robolectric's does not, so this adds it.
 */
@Implements(ContentResolver.class)
public class DescendantNotifyingContentResolver extends ShadowContentResolver {
    @Override
    @Implementation
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        try {
            Field entries = ShadowContentResolver.class.getDeclaredField("contentObservers");
            entries.setAccessible(true);
            for (Object entry : (List<?>) entries.get(null)) {
                Uri registered = (Uri) field(entry, "uri");
                ContentObserver target = (ContentObserver) field(entry, "observer");
                // The trailing "/" keeps a path such as objectsbyparentid1 from counting as below
                // objectsbyparentid. The observer passed in is skipped.
                if (target != observer && uri.getAuthority().equals(registered.getAuthority())
                        && registered.getPath().startsWith(uri.getPath() + "/")) {
                    // selfChange is false, and the changed URI is passed, not the registered one.
                    target.dispatchChange(false, uri);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of silently skipping the
            // notifications.
            throw new AssertionError(e);
        }
    }

    private static Object field(Object entry, String name) throws ReflectiveOperationException {
        // getField finds only public fields, including inherited ones.
        Field f = entry.getClass().getField(name);
        f.setAccessible(true);
        return f.get(entry);
    }
}
