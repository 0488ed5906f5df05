// Stand-in for Dropbox's sign-in page, which this machine can't show: it completes the sign-in that
// Auth.startOAuth2Authentication began, as the page does when the user allows access. It runs the
// SDK's AuthActivity, reads the page address it opens (app key and state), and sends AuthActivity
// the page's redirect (db-<app key>://1/connect) with a new OAuth2 token and the user's id, so that
// Auth.getOAuth2Token() returns the token. The server stand-in (DropboxServer) takes any token.
package org.normetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DropboxSignIn {
	public static final String UID = "1000001";

	/**
	 * The user allows access on the page that the app's activity opened: that activity pauses while
	 * the page is up and resumes after it. Returns the token handed to the app.
	 */
	public static String allow(ActivityController<?> app) {
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (start == null || !AuthActivity.class.getName().equals(start.getComponent().getClassName()))
			throw new IllegalStateException("No sign-in was started: " + start);
		app.pause();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
		String token = "sl." + UUID.randomUUID();
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k")
				+ "://1/connect?oauth_token=oauth2%3A&oauth_token_secret=" + token + "&uid=" + UID
				+ "&state=" + Uri.encode(page.getQueryParameter("state")))));
		auth.pause().stop().destroy();
		app.resume();
		return token;
	}
}
