/*
 * Robolectric tests of the jobs that talk to the test server: promo popup, mailing list signup,
 * page login, logout and Facebook login. Each job reports through a listener that adds to results,
 * so a test checks the order and outcome of completions as a list such as [SUCCESS, SUCCESS].
 * Views are driven by typing into EditTexts and clicking buttons. waitFor covers every answer that
 * arrives from another thread.
 */
package com.zennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.zennovo.AppsBuilderApplication.ABResult;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts with an empty list.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void promoPopupShowsTheAppsMessageOrGoesOn() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The first call shows the shipped app's promo message; its listener doesn't fire until
		// the bar's button is clicked.
		app.promoPopup(activity, results::add);
		TestSupport.waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		WebView content = (WebView) activity.findViewById(R.id.content);
		// The popup's HTML is loaded with the server as base url, so relative links in it resolve
		// against the server.
		assertEquals(app.getServer(), shadowOf(content).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Welcome"));
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.promopopupContainer).getVisibility());
		// Under app id 99 the job completes without a popup; waitFor covers the server round trip.
		app.setAppId(activity, 99);
		app.promoPopup(activity, results::add);
		TestSupport.waitFor(() -> results.size() == 2);
		assertEquals("[SUCCESS, SUCCESS]", results.toString());
	}

	@Test
	public void mailingListAsksForAValidEmailAndPostsIt() throws Exception {
		Activity activity = TestSupport.activity("{\"mailing_list\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}");
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The signup prompt uses the login layout: the email goes in the username field and
		// loginOk submits it.
		app.mailingList(activity, results::add);
		assertEquals("Join us", TestSupport.text(activity, R.id.message));
		type(activity, R.id.username, "not an email");
		activity.findViewById(R.id.loginOk).performClick();
		// A malformed email shows an error bar and keeps the prompt; the bar is dismissed before
		// the next try.
		assertEquals("Please insert a valid email.", TestSupport.text(activity, R.id.mbMessage));
		activity.findViewById(R.id.mbButton).performClick();
		type(activity, R.id.username, "anna@example.com");
		activity.findViewById(R.id.loginOk).performClick();
		// The thanks bar appears right away while the POST runs; the test then waits for the
		// server log to show the email as a form field.
		assertEquals("Thanks", TestSupport.text(activity, R.id.mbMessage));
		TestSupport.waitFor(() -> new String(readLog()).contains("{email=anna@example.com}"));
		activity.findViewById(R.id.mbButton).performClick();
		// The job completes only when the thanks bar is dismissed.
		assertEquals("[SUCCESS]", results.toString());
	}

	private static byte[] readLog() {
		// A missing log file reads as empty, so waitFor keeps polling until the server has written
		// it.
		try {
			return Files.readAllBytes(TestSupport.SERVER_LOG.toPath());
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	@Test
	public void mailingListDeclinedOrDisabledGoesOn() throws Exception {
		Activity activity = TestSupport.activity("{\"mailing_list\": {\"enable\": true, \"message\": \"Join us\"}}");
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		app.mailingList(activity, results::add);
		// Cancelling completes the job with SUCCESS. The next call then completes at once with no
		// prompt. setMailingListRegistered(false) clears that state, so the third call is decided
		// by enable false alone.
		activity.findViewById(R.id.loginCancel).performClick();
		app.mailingList(activity, results::add);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"mailing_list\": {\"enable\": false}}"));
		app.setMailingListRegistered(false);
		app.mailingList(activity, results::add);
		assertNull(activity.findViewById(R.id.login));
		assertEquals("[SUCCESS, SUCCESS, SUCCESS]", results.toString());
	}

	@Test
	public void pageLoginIsCheckedByTheServer() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// A page whose pageoption has no auth passes at once, before the call returns.
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {}}"), results::add, false);
		assertEquals("[SUCCESS]", results.toString());
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {\"auth\": {}}}"), results::add, false);
		type(activity, R.id.username, "demo");
		type(activity, R.id.password, "wrong");
		// A wrong password keeps the login view and reports nothing; only the error bar appears.
		activity.findViewById(R.id.loginOk).performClick();
		TestSupport.waitFor(() -> "Wrong username or password".equals(TestSupport.text(activity, R.id.mbMessage)));
		assertEquals("[SUCCESS]", results.toString());
		type(activity, R.id.password, "demo123");
		activity.findViewById(R.id.loginOk).performClick();
		TestSupport.waitFor(() -> results.size() == 2);
		assertEquals("[SUCCESS, SUCCESS]", results.toString());
		assertNull(activity.findViewById(R.id.login));
		// An accepted login removes the view and turns on the logout button.
		assertTrue(app.getButtonLogoutEnabled(activity));
		// a root with pageoption but no auth turns the logout button off at the start
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"pageoption\": {}}"));
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void logoutMakesThePageAskAgain() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// A login is stored first, so only logout can explain the prompt shown below.
		app.setTimeoutAuthentication(activity);
		String[] answer = new String[1];
		app.logout(activity, response -> answer[0] = response._result);
		TestSupport.waitFor(() -> answer[0] != null);
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {\"auth\": {\"enable\": true}}}"), results::add, false);
		// After logout the page asks again, and the listener waits for the user.
		assertTrue(activity.findViewById(R.id.login).isShown());
		assertTrue(results.isEmpty());
	}

	@Test
	public void facebookLoginRegistersTheTokenAndLogoutClosesTheSession() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The login itself reports SUCCESS before the call returns, while the user profile arrives
		// later, hence the wait.
		app.facebookLoginClicked(activity, "facebook-app", null, results::add);
		assertEquals("[SUCCESS]", results.toString());
		assertTrue(app.getFacebookAuthenticate());
		TestSupport.waitFor(() -> app.enabledUserProfile(activity));
		app.onClickLogout(activity);
		// onClickLogout closes the active Facebook session and clears the authenticated flag.
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginWithoutNetworkSaysSo() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// With no active network the job shows an error bar and never calls the listener.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "facebook-app", null, results::add);
		assertEquals("Check your internet connection", TestSupport.text(activity, R.id.mbMessage));
		assertTrue(results.isEmpty());
	}
}
