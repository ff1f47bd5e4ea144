/*
 * Resolves the current Auth0 user from passed tokens on the IntentService worker thread.
 * startGetUsername packs the id token, the access token and a flag choosing development or
 * standard settings into an intent, and onHandleIntent unpacks them. The access token fetches
 * userinfo to get the user id. The id-token-backed users client then fetches the full profile,
 * whose e-mail is posted on the EventBus with a string joining the id token and user id. If either
 * request fails, the chain ends without posting an event.
 */
package com.telnedor.prtgandroid.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.management.ManagementException;
import com.auth0.android.management.UsersAPIClient;
import com.auth0.android.result.UserProfile;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.Auth0AccountFoundEvent;

import de.greenrobot.event.EventBus;

/**
 * An IntentService that looks up the current Auth0 user's e-mail and posts it
 * together with a credential string on the EventBus.
 *
 */
public class AccountAuth0Service extends IntentService {
	private static final String ACTION_GET_USERNAME = "com.telnedor.prtgandroid.services.action.GET_USERNAME";
	private static final String ID_TOKEN = "com.telnedor.prtgandroid.services.extra.ID_TOKEN";
	private static final String ACCESS_TOKEN = "com.telnedor.prtgandroid.services.extra.ACCESS_TOKEN";
	/**
	 * This boolean extra defaults to false in onHandleIntent when it is absent.
	 */
	private static final String USE_DEVEL = "com.telnedor.prtgandroid.services.extras.USE_DEVEL";

	public AccountAuth0Service() {
		super("AccountAuth0Service");
	}

	/**
	 * Start this Service to look up the username of the current Auth0 user
	 */
	public static void startGetUsername(Context context, String idToken,
										String accessToken, boolean useDevel) {
		Intent intent = new Intent(context, AccountAuth0Service.class);
		intent.setAction(ACTION_GET_USERNAME);
		intent.putExtra(ID_TOKEN, idToken);
		intent.putExtra(ACCESS_TOKEN, accessToken);
		intent.putExtra(USE_DEVEL, useDevel);
		context.startService(intent);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// A null intent or one with another action does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_GET_USERNAME.equals(action)) {
				final String idToken = intent.getStringExtra(ID_TOKEN);
				final String accessToken = intent.getStringExtra(ACCESS_TOKEN);
				final boolean useDevel = intent.getBooleanExtra(USE_DEVEL, false);
				handleActionGetUsername(idToken, accessToken, useDevel);
			}
		}
	}

	/**
	 * Handle action Get Username in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionGetUsername(final String idToken, String accessToken, boolean useDevel) {
		// Get all captured variables
		final String auth0ClientId;
		final String auth0Domain;
		if (useDevel) {
			auth0ClientId = getString(R.string.auth0_client_id_devel);
			auth0Domain = getString(R.string.auth0_domain_devel);
		} else {
			auth0ClientId = getString(R.string.auth0_client_id);
			auth0Domain = getString(R.string.auth0_domain);
		}

		Auth0 auth0 = new Auth0(auth0ClientId, auth0Domain);
		// OIDC-conformant mode is set before any client is built from this Auth0 instance.
		auth0.setOIDCConformant(true);

		// This client is built with the id token now but used only after userinfo succeeds, inside
		// its callback.
		final UsersAPIClient usersClient = new UsersAPIClient(auth0, idToken);

		AuthenticationAPIClient authenticationAPIClient = new AuthenticationAPIClient(auth0);
		authenticationAPIClient.userInfo(accessToken).start(new BaseCallback<UserProfile, AuthenticationException>() {
			@Override
			public void onSuccess(final UserProfile userProfile) {
				// This user id from userinfo is the key that getProfile looks up in the second
				// request.
				String userId = userProfile.getId();
				getUserProfile(idToken, usersClient, userId);
			}

			@Override
			public void onFailure(AuthenticationException error) {

			}
		});
	}

	private void getUserProfile(final String idToken, UsersAPIClient usersClient, final String userId) {
		usersClient.getProfile(userId).start(new BaseCallback<UserProfile, ManagementException>() {
			@Override
			public void onSuccess(UserProfile payload) {
				// For example, id token "abc" and user id "u1" give "abc,u1".
				String passwordString = String.format("%s,%s", idToken, userId);

				// "Send" back the password and username
				EventBus.getDefault().post(new Auth0AccountFoundEvent(payload.getEmail(), passwordString));
			}

			@Override
			public void onFailure(ManagementException error) {
				// failures are ignored
			}
		});
	}
}
