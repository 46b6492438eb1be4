/*
 * Robolectric tests of the application's data handling, each on an activity built by
 * TestSupport.activity(null). They cover the integrity check, parsing of stored JSON, walking and
 * replacing the category tree by index paths, the one-time handoff of a feed, and a few rules of
 * the settings.
 */
package com.zennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zennovo.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	/**
	 * An index path from the tree's root: path(1, 0) is child 0 of top-level category 1.
	 */
	private static ArrayList<Integer> path(Integer... indexes) {
		return new ArrayList<Integer>(Arrays.asList(indexes));
	}

	@Test
	public void appJsonLoadsTheShippedFileAndChecksIntegrity() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
		// An object with only a title and no categories fails the integrity check.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"title\": \"no categories\"}")));
	}

	@Test
	public void malformedStoredAppJsonIsLeftUnparsed() throws Exception {
		Activity activity = TestSupport.activity(null);
		// The stored json value is read in place of the asset, and an unparsable one makes
		// getJsonApp return null with no fallback.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{").commit();
		assertNull(AppsBuilderApplication.getJsonApp(activity));
	}

	@Test
	public void categoryTreeIsReadAndReplacedByIndexPath() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		assertEquals(21, AppsBuilderApplication.getABCategory(activity, path(1, 0)).getInt("id"));
		// Replaces the children under path (1, 0) with one node, which is then reachable one level
		// deeper at index 0.
		app.addContentToTree(activity, path(1, 0), new JSONArray("[{\"id\": 211}]"));
		assertEquals(211, AppsBuilderApplication.getABCategory(activity, path(1, 0, 0)).getInt("id"));
		// An index past the end of the tree gives null rather than throwing.
		assertNull(AppsBuilderApplication.getABCategory(activity, path(5)));
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// setNextFeed returns the preferences key under which the feed waits; getFeed reads it and
		// removes the key, so it can be read only once.
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\": 7}"));
		assertEquals(7, app.getFeed(activity, key).getInt("feed"));
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}

	@Test
	public void settingsFollowTheirRules() throws Exception {
		Activity activity = TestSupport.activity(null);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		app.setServer(activity, "http://elsewhere/");
		// setServer leaves getServer unchanged here: it still returns the baseurl resource.
		assertEquals(activity.getString(R.string.baseurl), app.getServer());
		// isFirstStart is true only on its first call and records that it was asked.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
		app.setUserProfile(activity, "{ }");
		// An empty object counts as no profile, while one with any key enables it.
		assertFalse(app.enabledUserProfile(activity));
		app.setUserProfile(activity, "{\"id\": 1}");
		assertTrue(app.enabledUserProfile(activity));
	}
}
