/*
 * Turns a scanned PRTG web URL into a Bundle that describes either an account or an object
 * (sensor, device, probe or group). parse reads the scheme, host, port, path and query parameters
 * and sets TYPE from the page path. parseAsync wraps parse in an Observable and emits an error for
 * invalid results. For object links it attaches the id of a stored account whose server resolves
 * to the same IP address, which means DNS lookups on the subscribing thread.
 */
package com.telnedor.prtgandroid.wrappers;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.URLUtil;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.utility.Utilities;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;

/**
 * This parses the result format we pick up from the QR codes produced by the
 * PRTG page.
 *
 * Sample:
 *  URL: {@code https://192.168.XXX.XXX/device.htm?id=XXXX&username=XXXXXXXX&passhash=Y\"XXXXXXXX\"}
 *
 * Param description:
 *  - username
 *  - passhash
 *  - id of monitored object
 */
public class QRUrlParser {
	
	/**
	 * Bundle keys written by parse and parseAsync; OBJECT_ID and NAME share their strings with
	 * BundleKeys.
	 */
	public interface Keys {
		String TYPE					= "type";
		String SERVER				= "server";
		String PORT					= "port";
		String USE_HTTPS			= "use_https";
		
		String USERNAME				= "username";
		String PASSHASH				= "passhash";
		
		String OBJECT_ID			= "id";
		String NAME     			= "name";

        String ACCOUNT_ID           = "account_id";
	}
	
	/**
	 * Values stored under Keys.TYPE; parse starts from TYPE_INVALID, and only a recognised path
	 * with its required parameter changes it.
	 */
	public static final int TYPE_INVALID			= -1;
	public static final int TYPE_ACCOUNT			= 0;
	public static final int TYPE_SENSOR				= 1;
	public static final int TYPE_PROBE_OR_GROUP		= 2;
	public static final int TYPE_DEVICE				= 3;


    public static long findAccountByHostname(final String hostname) {

        // The scanned host and each stored server are compared as resolved IP addresses, so a
        // hostname and its literal IP match each other.
        String hostAddress = getHostAddress(hostname);

        if (Utilities.isEmpty(hostAddress)) return -1;

        long accountId = -1;

        String[] projection = new String[] {"_id", "server"};

        ContentResolver cr = PRTGDroid.getInstance().getContentResolver();

        Uri accUri = PRTGContentProvider.ACCOUNTS_URI;

        ContentProviderClient provider = cr.acquireContentProviderClient(accUri);
        try {
            Cursor cur = provider.query(accUri, projection, null, null, null);

            // The first account whose server resolves to the same address wins; an unresolvable
            // server gives null and never matches.
            while (cur.moveToNext()) {
                String innerHostAddress = getHostAddress(cur.getString(1));

                if (hostAddress.equals(innerHostAddress)) {
                    accountId = cur.getLong(0);

                    break;
                }
            }

            cur.close();
            provider.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return accountId;
    }

    private static String getHostAddress(final String hostname) {

        String host = hostname;

        // This might throw an exception since even a hostname can be a valid URI.
        try {
            final URI uri = new URI("prtg://" + hostname);

            host = uri.getHost();
        } catch (URISyntaxException e1) {
            // Keep the hostname as given
        }

        String hostAddress = null;

        try {
            // A literal IP address is returned without a DNS query; a name triggers a blocking
            // lookup.
            InetAddress inetAddr = InetAddress.getByName(host);
            if (inetAddr != null) {
                hostAddress = inetAddr.getHostAddress();
            }
        } catch (UnknownHostException e) {
            // Unresolvable host, no address
        }

        return hostAddress;
    }

    public static Bundle parse(String url) {
		String fix0 = "https://https://";
		
		if (url.contains(fix0)) {
			url = url.replace(fix0, "https://");
		} else {
			fix0 = "http://http://";
			
			if (url.contains(fix0)) {
				url = url.replace(fix0, "http://");
			}
		}
		
		Bundle out = new Bundle();
		
		// Set first, so every early exit and every unmatched path returns an invalid bundle.
		out.putInt(Keys.TYPE, TYPE_INVALID);
		
		if (URLUtil.isValidUrl(url)) {
			Uri uri = Uri.parse(url);
			
			String scheme   = uri.getScheme();
			String domain   = uri.getHost();
			String path		= uri.getPath();
			String query    = uri.getQuery();
			int port	    = uri.getPort();
			
			String username	= uri.getQueryParameter(Keys.USERNAME);
			String passhash	= uri.getQueryParameter(Keys.PASSHASH);
			
			String sitename = uri.getQueryParameter("sitename");
			
			if (!Utilities.isEmpty(scheme) && !Utilities.isEmpty(domain) && !Utilities.isEmpty(path)) {

				if (port > 0) {
					domain += ":" + port;
				}

				out.putString(Keys.SERVER, domain);
				out.putBoolean(Keys.USE_HTTPS, scheme.equals("https"));
				out.putString(Keys.USERNAME, username);
				
				Pattern p = Pattern.compile("id=(\\d+)(&?)(.*)"); //  <-- compiles Pattern once per parser call
				
				Matcher m;
				
				try {
				    m = p.matcher(query);
				    
				    String objectId = "";
				    
				    // Every "id=" followed by digits anywhere in the query is visited and the last
				    // one kept, so "id=12&x=3&id=40" yields 40.
				    while (m.find()) {
				        objectId = m.group(1);
				    }			
				    
				    if (!Utilities.isEmpty(objectId)) {
				        // An id above Integer.MAX_VALUE throws NumberFormatException, and a URL
				        // without a query passes null to matcher; both land in the catch and give
				        // TYPE_INVALID.
				        out.putInt(Keys.OBJECT_ID, Integer.valueOf(objectId));
				    }
				
				    if (path.equals("/sensor.htm") || path.equals("/m/sensor.htm")) {
						if (!Utilities.isEmpty(objectId)) {
							out.putInt(Keys.TYPE, TYPE_SENSOR);
						}
				    } else if (path.equals("/probenode.htm") || path.equals("/m/probenode.htm")) {
						if (!Utilities.isEmpty(objectId)) {
							out.putInt(Keys.TYPE, TYPE_PROBE_OR_GROUP);
						}
				    } else if (path.equals("/device.htm") || path.equals("/m/device.htm")) {
						if (!Utilities.isEmpty(objectId)) {
							out.putInt(Keys.TYPE, TYPE_DEVICE);
						}
				    } else if (path.equals("/group.htm") || path.equals("/m/group.htm")) {
						// A group link with a sitename parameter is read as an account and carries
						// the passhash; without sitename it becomes an object link of
						// TYPE_PROBE_OR_GROUP.
						if (!Utilities.isEmpty(sitename)) {

							if (domain.contains(".my-prtg.com")) {
								out.putInt("account_type", 4);
							}

							out.putInt(Keys.TYPE, TYPE_ACCOUNT);
							out.putString(Keys.NAME, sitename);
							out.putString(Keys.PASSHASH, passhash);
						} else {
							out.putInt(Keys.TYPE, TYPE_PROBE_OR_GROUP);
						}
					}
			        
				} catch (Exception e) {
				    out.putInt(Keys.TYPE, TYPE_INVALID);
				}
			}
		}
		return out;
	}

    public static Observable<Bundle> parseAsync(final String url) {
        return Observable.create(new Observable.OnSubscribe<Bundle>() {
            @Override
            public void call(Subscriber<? super Bundle> subscriber) {
                Bundle parsed = parse(url);

                int type = parsed.getInt(Keys.TYPE, TYPE_INVALID);

                // An invalid type ends the stream with QRParseException and emits no bundle.
                if (type == TYPE_INVALID) {
                    subscriber.onError(new QRParseException());
                    return;
                } else {
                    if (type != TYPE_ACCOUNT) {
                        // Now query account
                        long accountId = findAccountByHostname(parsed.getString(Keys.SERVER));

                        if (accountId != -1) {
                            parsed.putLong(Keys.ACCOUNT_ID, accountId);
                        }
                    }
                }

                subscriber.onNext(parsed);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Carries no message; it only signals that parse returned TYPE_INVALID.
     */
    public static class QRParseException extends Exception {
    }
}
