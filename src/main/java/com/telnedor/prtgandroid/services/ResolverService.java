/*
 * Answers one DNS query per intent, using dnsjava, and reports it as a ResolutionEvent on the
 * EventBus. A dotted-quad query gets a reverse lookup; any other query gets a forward lookup of
 * the requested record type, optionally against a given nameserver. Each handled outcome, success
 * or error, posts exactly one event.
 */
package com.telnedor.prtgandroid.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.BaseBundle;

import com.telnedor.prtgandroid.events.ResolutionEvent;
import com.telnedor.prtgandroid.models.ResolverResult;

import de.greenrobot.event.EventBus;

import java.net.UnknownHostException;

import org.xbill.DNS.Address;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class ResolverService extends IntentService {

    public ResolverService() {
        this("ResolverService");
    }

    public ResolverService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        EventBus bus = EventBus.getDefault();

        BaseBundle extras = intent.getExtras();
        String query = extras.getString("server");
        // -1 is the default when no type extra is given.
        int queryType = extras.getInt("type", -1);
        // userTag is copied into the event unchanged, along with the query and type, so the
        // receiver can match the event to its request.
        String userTag = extras.getString("userTag", "");
        String nameserver = extras.getString("resolver", "");
        ResolutionEvent result = new ResolutionEvent();
        result.userTag = userTag;
        result.query = query;
        result.queryType = queryType;
        try {
            // Zone transfers are refused, with an error event, before any network use.
            if (queryType == Type.AXFR) {
                result.isError = true;
                result.errorMessage = "AXFR disabled for now";
                bus.post(result);
                return;
            }

            if (Address.isDottedQuad(query)) {
                String hostName;
                hostName = Address.getHostName(Address.getByAddress(query));
                result.resolutionType = ResolutionEvent.ResolutionType.REVERSE;
                result.reverseResult = hostName;
            } else {
                result.resolutionType = ResolutionEvent.ResolutionType.FORWARD;
                result.nameserver = nameserver;
                Cache cache = Lookup.getDefaultCache(DClass.IN);
                // Clearing the shared default cache makes each forward lookup ask the server again
                // instead of returning an earlier answer.
                cache.clearCache();
                Lookup lookup = new Lookup(query, queryType);

                // An empty nameserver leaves the default resolver in place.
                if (!nameserver.isEmpty()) {
                    SimpleResolver resolver = new SimpleResolver(nameserver);
                    lookup.setResolver(resolver);
                }

                Record[] records = lookup.run();

                // A lookup that fails or returns no records becomes an error event carrying
                // dnsjava's error text.
                if ((records == null) || (lookup.getResult() != Lookup.SUCCESSFUL)) {
                    result.isError = true;
                    result.errorMessage = lookup.getErrorString();
                } else {
                    ResolverResult[] results = new ResolverResult[records.length];
                    int i = 0;
                    for (Record r : records) {
                        results[i] = new ResolverResult(r);
                        i++;
                    }
                    result.results = results;
                }
            }


        } catch (TextParseException e) {
            e.printStackTrace();
            result.isError = true;
            // TextParseException comes from a query that is not a valid DNS name.
            result.errorMessage = "A completely unexpected, unrecoverable error occurred";
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result.isError = true;
            // UnknownHostException comes from the reverse lookup or from resolving the custom
            // nameserver's address.
            result.errorMessage = e.getMessage();
        }
        bus.post(result);
    }
}
