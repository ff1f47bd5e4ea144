/*
 * Wraps a ContentResolver query as an RxJava Observable that emits a reusable Query handle. The
 * handle is emitted once when the Observable is subscribed, then again each time a ContentObserver
 * sees a change under the uri. Subscribers call run() themselves to get a fresh Cursor. The
 * observer is registered separately for each subscription and is removed when that subscription
 * ends.
 */
package com.telnedor.prtgandroid.database;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class DatabaseContentResolver {
    private final ContentResolver mContentResolver;
    /**
     * Bound to the main looper, so onChange, and with it each onNext after the first emission, is
     * delivered on the main thread.
     */
    private final Handler contentObserverHandler = new Handler(Looper.getMainLooper());

    public DatabaseContentResolver(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    public Observable<Query> query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final boolean notifyForDescendents) {
        // Nothing is queried here: each run() call performs a new query, and the caller owns the
        // Cursor it returns.
        final Query query = new Query() {
            @Override
            public Cursor run() {
                return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        };

        return Observable.create(new Observable.OnSubscribe<Query>() {
            @Override
            public void call(final Subscriber<? super Query> subscriber) {
                final ContentObserver observer = new ContentObserver(contentObserverHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        subscriber.onNext(query);
                    }
                };

                mContentResolver.registerContentObserver(uri, notifyForDescendents, observer);
                // Unregistering on unsubscribe ties the observer's lifetime to the subscription;
                // without it the resolver would keep calling onNext on a finished subscriber.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        mContentResolver.unregisterContentObserver(observer);
                    }
                }));
            }
        }).startWith(query);
    }

    public interface Query {
        Cursor run();
    }
}
