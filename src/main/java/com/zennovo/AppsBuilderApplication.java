/*
 * Android application object that holds the app's shared state and startup steps: the app config
 * JSON, server URL, demo flag and app id live in static or instance fields, and settings, flags,
 * feeds and the user profile live in one private preferences file. init must run first, because it
 * sets the demo flag, server and GPS flag, and in release mode the app id, which later calls read.
 * The config is loaded lazily by getJsonApp, and categories are found by following a list of child
 * indexes. The startup steps (mailing list prompt, promo popup, beacon sync, auth check) each
 * report back through a listener, so callers can chain them. The instance is also the Facebook
 * session status callback, so session changes come back through call() to facebookView.
 */
package com.zennovo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.zennovo.Other.MessageBar;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that this object can be passed as the callback whenever a
 * Facebook session is opened or restored; every state change lands in call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	private static final String TAG = "AppsBuilderApplication";
	
    public static final String AB_SHARED_PREFERENCES = "com.zennovo.AB_SHARED_PREFERENCES";
    public static final String AB_SERVICES = "com.zennovo.intent.action.services";
    public static final String AB_BROADCAST = "com.zennovo.intent.action.broadcast";
    public static final String AB_BEACONS_SERVICES = "com.zennovo.intent.action.beacons_services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

    /**
     * Static and 0 until setAppId runs, which init only does in release mode; getJsonApp treats 0
     * as "no app id yet" and then does not write the config back to preferences.
     */
    private static int APP_ID;
    private boolean noLandscape, isLayoutTab, isLayoutFixedMenu, isLayoutTabSlide, gpsEnabled;
    private JSONObject feeds;
    /**
     * Cached, parsed app config shared by all callers; filled by setJsonApp or lazily by
     * getJsonApp, and null if parsing failed.
     */
    private static JSONObject jsonApp;
    private static boolean demo;
    private String server;
    private MediaPlayer player;
    /**
     * Public and static; getGoogleServicesLocationClient returns whatever this holds after asking
     * AppsBuilderExtra to set up location retrieval.
     */
    public static LocationClient mLocationClient;
    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;


    /**
     * Ensures everything is ok before starting AppsBuilder.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
        // A push notification extra short-circuits startup: the mode is reported as PUSH and none
        // of the layout, demo, server or GPS setup below runs on this path.
        if (activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
            listener.callback(ABMode.PUSH);
        }
        else {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            // Demo mode is on only when the demo string resource is exactly "1"; any other value
            // means release mode.
            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null makes setServer fall back to the baseurl resource and persist it under
            // "server".
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));

            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);
            Utilities.registerDevice(activity);
            // In demo mode the app id is never set here, so getAppId stays 0 for the rest of the
            // run unless set elsewhere.
            if (isDemoApp()) {
                listener.callback(ABMode.DEMO);
            }
            else {
                // Integer.parseInt throws NumberFormatException if the app_id resource is not a
                // plain integer, before the RELEASE callback is reached.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                listener.callback(ABMode.RELEASE);
            }
        }
    }
    
    /**
     * True only when the config has a "beacons" key holding an array with at least one entry; an
     * empty array gives false.
     */
    public static boolean hasBeacons(Activity activity){
		boolean beacons = false;
		if(getJsonApp(activity).has("beacons")){
			JSONArray ibeacons = getJsonApp(activity).optJSONArray("beacons");
			if (ibeacons.length() > 0) {
				beacons = true;
			}
		}
		return beacons;
	}
    
    public MessageBar getAbMessageBar(Activity context, boolean isErrorType) {
		return new MessageBar(context, isErrorType);
	}

    /**
     * Creates the location client on demand: when the static field is still null, AppsBuilderExtra
     * is asked to set up location retrieval, and the field's value after that call is returned.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean enabled) {
        demo = enabled;
    }

    public static boolean isDemoApp() {
        return demo;
    }
    
    private static RequestQueue requestImgQueue;
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    /**
     * 1024 * 1024 * 4 = 4,194,304, the size handed to the in-memory bitmap cache used by the image
     * loader.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;
    
    /**
     * Builds one shared image queue on first use, with a disk cache in the path_cache directory
     * (formatted with the app id) plus "/images", and starts it once; later calls reuse the same
     * started queue.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
        	String path = String.format(activity.getString(R.string.path_cache),""+activity.getString(R.string.app_id))+"/images";
        	requestImgQueue = new RequestQueue(new DiskBasedCache(new File(path)), new BasicNetwork(new HurlStack()));
        	requestImgQueue.start();
        }
        return requestImgQueue;
    }
    
	public static void addImageRequest(Activity activity, ImageRequest request) {
    	getRequestImgQueue(activity).add(request);
	}
    
    /**
     * The loader is created once and pairs the shared image queue with the 4 MiB in-memory bitmap
     * cache, so image lookups check memory before the disk cache and the network.
     */
    public static ImageLoader getImageLoader(Activity activity) {
    	if (mImageLoader == null) {
    		mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
    		mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
    	}
    	return mImageLoader;
    }

    /**
     * @return boolean value for forcing/unforcing the landscape orientation of all layouts. <br>
     * 				   <b>true</b> means do not allow landscape orientation, <b>false</b> otherwise
     */
    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean enabled) {
        noLandscape = enabled;
    }

    private void setGpsEnabled(Boolean enabled) {
        gpsEnabled = enabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }
    
    /**
     * Each put is committed on its own, so the two flags are written to disk in two separate
     * operations.
     */
    public void setButtonLogout(Context context, boolean enabled, boolean goToHome){
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", goToHome).commit();
    }
    
    public boolean getButtonLogoutEnabled(Context context){
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	return settings.getBoolean("auth_buttonMenuLogout", false);
    }
    
    public boolean isButtonMenuLogoutHome(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean enabled) {
        isLayoutFixedMenu = enabled;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean enabled) {
        isLayoutTab = enabled;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean enabled) {
        isLayoutTabSlide = enabled;
    }
    
    /**
     * Stores the current time in milliseconds as the moment of the last authentication;
     * getTimeoutAuthentication returns -1 when this was never called.
     */
    public void setTimeoutAuthentication(Context context){
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }
    
    public long getTimeoutAuthentication(Context context){
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout",-1);
    }

    /**
     * Returns true only on the first call after the preferences are created or cleared, and flips
     * the stored flag to false in the same call, so every later call returns false.
     */
    public boolean isFirstStart(Context context){
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start",true);
        if (firstStart) {
            settings.edit().putBoolean("first_start",false).commit();
        }
        return firstStart;
    }
    
    public static void setAppsBuilderId(Context context, String appsBuilderId){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", appsBuilderId).commit();
	}
    
    /**
     * Returns an empty string when no id has been stored yet.
     */
    public static String getAppsBuilderId(Context context){
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}

	/**
     * The {@link AppsBuilderApplication#APP_ID} is set for all activities.
     */
    public void setAppId(Activity activity, int appId) {
        APP_ID = appId;
    }

    /**
     * A null or empty argument selects the baseurl resource; the chosen value is persisted so
     * getServer can restore it in demo mode after the in-memory field is lost.
     */
    public void setServer(Activity activity, String server){
        if (server == null || TextUtils.isEmpty(server)) {
            this.server = activity.getString(R.string.baseurl);
        }
        else {
            this.server = server;
        }
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * In release mode this always resets the field to the baseurl resource, so any value given to
     * setServer is ignored. In demo mode the in-memory value wins, then the persisted "server"
     * value, then baseurl.
     */
    public String getServer() {
        if (!isDemoApp()) {
            this.server = getString(R.string.baseurl);
        }
        else {
            if (server == null) {
                SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                this.server = settings.getString("server", getString(R.string.baseurl));
            }
        }
        return this.server;
    }

    /**
     * @return the app ID
     */
    public static int getAppId() {
        return APP_ID;
    }

    /**
     * Add a feed's data 
     * @param activity
     * @param feeds
     * @return a key of the data getter
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
        // The key is the current time in milliseconds, so two calls in the same millisecond get
        // the same key and the second payload overwrites the first. The key is returned even if
        // the write threw.
        String key = String.valueOf(System.currentTimeMillis());
        try {
            activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Retrieve a feed
     * @param activity
     * @param key
     * @return a JSONObject of the feed, or the last retrieved one if parsing fails
     */
    public JSONObject getFeed(Activity activity, String key) {
        // The stored value is read and then removed, making this a one-time handoff: a second call
        // with the same key reads "", fails to parse, and returns whatever the feeds field last
        // held, which may be null.
        String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
        try {
        	feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
    }

    /**
     * Updates the in-memory cache first and then persists the serialized JSON under "json" in
     * preferences.
     */
    public static void setJsonApp(Context context, JSONObject infos) {
    	jsonApp = infos;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= settings.edit();
        editor.putString("json", infos.toString()).commit();
    }

    public static JSONObject getJsonApp(Context context) {
        // Loading order is the in-memory cache, then the "json" preference, then the cached config
        // file from Utilities; if parsing fails the method returns null and tries again on the
        // next call.
        if (jsonApp == null) {
        	String sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
            try {
                jsonApp = new JSONObject(sInfos);
            }
            catch (JSONException e) {
				e.printStackTrace();
			}
            // The parsed JSON is written back to preferences only once an app id has been set.
            // getAppId() stays 0 until then, as it does in demo mode. Nothing is written when
            // parsing failed.
            if (jsonApp != null && getAppId() != 0) {
            	setJsonApp(context, jsonApp);
            }
        }
        return jsonApp;
    }
    
    private Activity activity;
    public void setFacebookPreferences(boolean auth) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", auth).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	private static WebView advWebView;
	public WebView getAdvWebView() {
		return advWebView;
	}

	public void setAdvWebView(WebView webView) {
		advWebView = webView;
	}
	/**
	 * Set when this class starts opening a Facebook session; facebookView checks it when the
	 * session is not open.
	 */
	public boolean facebookSessionStarted = false;

	public void setMailingListRegistered(boolean yes){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", yes).commit();
	}
	
	public boolean getMailingListRegistered(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * One player is created lazily and shared by every caller for the life of the application.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}
	
	/**
	 * <br>
	 * Ensures the whole application is correctly initialized
	 */
	public ABResult checkForIntegrity(Activity context, JSONObject jsonFile) {
		// SUCCESS only when the JSON is non-null and has a "categories" array with at least one
		// element; anything else, including a "categories" value that is not an array, yields
		// FAILED.
		ABResult check = ABResult.FAILED;
		if (jsonFile != null && jsonFile.has("categories") && jsonFile.optJSONArray("categories").length() > 0) {
			check = ABResult.SUCCESS;
		}
		return check;
	}

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(activity, callback);
    }
	
	/**
	 * Decides whether a category needs authentication and either reports SUCCESS at once or hands
	 * off to Utilities.checkForAppAuth on the UI thread.
	 */
	public void checkAuthApp(Activity activity, View view, JSONObject aBCategory, OnABAuthListener authListener, boolean startActivity){
        JSONObject auth = null;
        boolean enable = false;
        try {
            // If "pageoption" is present but not an object, optJSONObject returns null and the
            // chained call throws; the catch below keeps auth null, so the category is treated as
            // open.
            if(aBCategory != null && aBCategory.has("pageoption")){
                auth = aBCategory.optJSONObject("pageoption").optJSONObject("auth");
            }
            if(auth != null){
                // A missing "enable" key defaults to true, so an "auth" object alone is enough to
                // require authentication.
                enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
		// Here the listener is called synchronously on the caller's thread, while the protected
		// branch runs later on the UI thread.
		if (auth == null || !enable) {			
			authListener.onAuthListener(ABResult.SUCCESS);
		}
		else {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, authListener, startActivity);
				}
			});
		}
	}
	
	/**
	 * A null parent drops the runnable without running it; runOnUiThread runs it immediately when
	 * already on the UI thread, otherwise it is queued.
	 */
	public static void prepareRunnableMainThread(Activity parent, final Runnable run) {
		if (parent != null) {
			parent.runOnUiThread(run);
		}
	}
	
	public void checkForAuth(Activity context) {
		JSONObject jsonFile = getJsonApp(context);
		try {
			JSONObject pageoption = jsonFile.optJSONObject("pageoption");
			// The logout button flags are reset only when a "pageoption" object exists without an
			// "auth" key; when "pageoption" is missing nothing changes.
			if (pageoption != null && !pageoption.has("auth")) {
	    		setButtonLogout(context, false, false);
	    	}
 		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        // Finishes at once when there is no mailing list config, it is not enabled, or the user
        // already answered, so the prompt appears at most once.
        if (mailingList == null || !mailingList.optBoolean("enable", false) || getMailingListRegistered()) {
			callback.callback(ABResult.SUCCESS);
			return;
		}
	
		final String mailingListMessageThanks = mailingList.optString("message_thx", "");
		final String mailingListMessage = mailingList.optString("message", "");
		
		Runnable yes = new Runnable() {
			@Override
			public void run() {
				Utilities.hideSoftwareKeyboard(activity);
				// An empty or malformed address shows a retry message and does not call the
				// callback, so the flow waits for another answer.
				boolean cancel = false;
				EditText email = (EditText) activity.findViewById(R.id.username); 
				String emailSet = email.getText().toString();
				EmailValidator ev = EmailValidator.getInstance();
				if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
					cancel = true;
				}
				MessageBar mMessageBar = getAbMessageBar(activity, false);
				if (cancel) {
					mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
						@Override
						public void onMessageClick() {}});
				}
				else {
					// The user is marked registered before the request is sent, and the request
					// has no result listener, so a failed registration is not retried.
					setMailingListRegistered(true);
					activity.findViewById(R.id.login).setVisibility(View.GONE);
					HashMap<String, String> params = new HashMap<String, String>();
					String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
					params.put("email", emailSet);
					// register email
					Utilities.getRemoteFile(activity, sUrl, params, null, false);
					mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
						@Override
						public void onMessageClick() {
							callback.callback(ABResult.SUCCESS);
						}});
				}
			}
		};
		Runnable no = new Runnable() {
			@Override
			public void run() {
				// Declining also sets the registered flag, so the prompt is not shown again.
				setMailingListRegistered(true);
				callback.callback(ABResult.SUCCESS);
			}
		};
		
		// The dialog is built on the UI thread; the yes and no runnables above are attached to its
		// buttons through prepareRunnableAuth.
		prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				View mLogin = Utilities.inflateLoginView(activity);
				Utilities.prepareDialogStyle(activity, mLogin);
				TextView message = (TextView) mLogin.findViewById(R.id.message);
				EditText email = (EditText) mLogin.findViewById(R.id.username);
				message.setText(mailingListMessage);
				email.setHint("email@");
				email.setText("");
				email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				email.setVisibility(View.VISIBLE);
				Utilities.prepareRunnableAuth(activity, mLogin, yes, no, false);
			}
		});
	}
	
	/**
	 * Fetches the promo message for this app id and, if it is non-empty, shows it as HTML in a
	 * popup added to the activity's content root; the listener fires when the user taps OK.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener)  {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
    	String url = app.getServer()+String.format(activity.getString(R.string.get_promo_popup), getAppId());
    	Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener(){
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject obj = new JSONObject(response._result);
					final String content = obj.optString("message");
					// A missing or empty "message" means there is no promo, so startup continues
					// without showing anything.
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					}
					else {
						final ViewGroup container = (ViewGroup)activity.findViewById(android.R.id.content);
						// The view work is posted to the content view so it runs on the UI thread,
						// since this download callback may arrive on another thread.
						container.post(new Runnable() {
							public void run() {
								final View mContainer = 
										activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
					        	TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);		        
					        	mButton.setText("OK");
					        	mButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
					        	});
					        	// The server URL is the base URL, so relative links and images in
					        	// the promo HTML resolve against it.
					        	mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					// Any failure, including an unparseable or null response, still reports
					// SUCCESS, so a broken promo never blocks the listener chain.
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}	
			}	    		
		}, false);
	}

	/**
	 * Save child contents on local copy.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> globalIndexes, JSONArray childCategories) {
		if (globalIndexes == null || globalIndexes.size() == 0) {
			return;
		}
		try {
			JSONArray child = getJsonApp(activity).getJSONArray("categories");
			for (int i = 0; i < globalIndexes.size()-1; i++) {
				child = child.getJSONObject(globalIndexes.get(i)).getJSONArray("child");
			}
			child.getJSONObject(globalIndexes.get(globalIndexes.size() - 1)).put("child", childCategories);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieve ABCategory of the currentPostion
	 *
	 * @param globalIndexes
	 *            History of the indexes to arrive to current position
	 * @return ABCategory of the currentPostion, or null on error
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> globalIndexes) {
		JSONObject menuItem = getJsonApp(activity);
		if (globalIndexes == null || globalIndexes.size() == 0) {
			return menuItem;
		}
		try {
			JSONArray child = menuItem.getJSONArray("categories");
			for (int i = 0; i < globalIndexes.size() - 1; i++) {
				child = child.getJSONObject(globalIndexes.get(i)).getJSONArray("child");
			}
			menuItem = child.getJSONObject(globalIndexes.get(globalIndexes.size() - 1));
		}
		catch (JSONException e) {
			e.printStackTrace();
			menuItem = null;
		}
        catch (NullPointerException e) {
        	e.printStackTrace();
        	menuItem = null;
        }
		return menuItem;
	}

	/************************************************FACEBOOK***************************************************************************************************/
	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(final Utilities.FileRequestQueue queue);
	}
	
	public interface OnABAuthListener {
		void onAuthListener(ABResult result);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		void onAsyncDownloadComplete(final JSONObject response);
	}
	
	public interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(DownloadData response);
	}
	
	/**
	 * Holder passed to OnAsyncDownloadCompleteListener; download callers read the response body
	 * from _result.
	 */
	static final class DownloadData {
		// The input
		public Bundle _args;
		// The output
		public String _result;
	}
	
	/**
	 * Stores the activity and callback for the later status callbacks. It restores a session from
	 * saved state when possible, otherwise builds a new one for the given Facebook app id and
	 * makes it active before opening it.
	 */
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState,
			OnABAuthListener callback) {
		this.activity = activity;
        this.authCallback = callback;
		// start Facebook Login
		Session session = null;
		if (savedInstanceState != null) {
			session = Session.restoreSession(activity, null, this, savedInstanceState);
		}
		if (session == null) {
			session = new Session.Builder(activity).setApplicationId(facebookId).build();
		}
		Session.setActiveSession(session);
		// A session with a cached token is opened straight away, without waiting for user
		// interaction.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}

		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {
			// Without a network connection the user only sees an error message, and the auth
			// callback is never called.
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				}
				else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			}
			else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show(
						"Check your internet connection", "OK", -1, null);
			}
		}
	}
	
	private OnABAuthListener authCallback;
	
	@Override
	public void call(final Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * On an open session it saves the login flag, registers the access token with the server on a
	 * background thread, and stores the returned "user_profile". The auth callback fires at once
	 * without waiting for that request, and again on each later callback with an open session.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() { 
				public void run() {
					final AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
					HashMap<String, String> params = new HashMap<String, String>();
					String url = app.getServer()+String.format(getString(R.string.facebook_register),getAppId());
					params.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, params, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							try {
								JSONObject jResponse = new JSONObject(response._result);
								// Errors here, such as a bad response or a missing "user_profile",
								// are swallowed, so the stored profile is just left unchanged.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							}
							catch (Exception e) {
							}
						}
					}, false);
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		}
		else if (facebookSessionStarted) {
			if (session.isClosed())	{
			}
		}
	}

	/**
	 * Closes the active session and clears its token only if it is not already closed; the stored
	 * Facebook flag is cleared in that case only.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	public interface OnJobCompleteListener{
		public void callback(ABResult response);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

    /**
     * Shared result type; many flows above report SUCCESS even when a step fails, so they do not
     * block the next one.
     */
    public enum ABResult {
        SUCCESS,
        FAILED
    }
    public enum ABMode{
        DEMO,
        RELEASE,
        PUSH
    }
	
	/**
	 * Syncs the config's beacons into the local database, then checks Bluetooth and reports
	 * SUCCESS whatever that check returns.
	 */
	public void beacons(final Activity context, final OnJobCompleteListener listener){
		if (!hasBeacons(context)) {
			listener.callback(ABResult.SUCCESS);
			return;
		}
		else {

			JSONObject json = AppsBuilderApplication.getJsonApp(context.getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Every stored beacon is disabled first; beacons the config no longer lists stay
				// disabled, while listed ones get their "enabled" value back from the update
				// below.
				dbHelper.disableAllBeacons();
				Cursor cursor = dbHelper.getAllBeacons();
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// Beacons whose id is already stored are updated, and new ids are inserted, so
					// running the sync again does not create duplicates.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"), 
								ibeacon.optString("uuid"), 
								ibeacon.optInt("major"), 
								ibeacon.optInt("minor"), 
								ibeacon.optDouble("longitude"), 
								ibeacon.optDouble("latitude"), 
								ibeacon.optString("message"), 
								ibeacon.optString("redirect_url"), 
								ibeacon.optString("distance"), 
								ibeacon.optInt("timeout")
								);
					}
					else {
						dbHelper.addBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"), 
								ibeacon.optString("uuid"), 
								ibeacon.optInt("major"), 
								ibeacon.optInt("minor"), 
								ibeacon.optDouble("longitude"), 
								ibeacon.optDouble("latitude"), 
								ibeacon.optString("message"), 
								ibeacon.optString("redirect_url"), 
								ibeacon.optString("distance"), 
								ibeacon.optInt("timeout")
								);
					}
				}
				dbHelper.close();
				Utilities.verifyBluetooth(context, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						listener.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}
	
	public interface OnSuccessListener {
		public void callback(boolean response);
	}

	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * A profile counts as present only when the stored string is longer than 3 characters: "" or
	 * "{}" gives false, and any longer JSON text gives true.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		if (profile.length() > 3) return true;
		return false;
	}
	
	/**
	 * Intent extra key checked by init; if present, startup goes down the PUSH path.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.zennovo.PUSH_INTENT";
	public static final int AB_NOTIFICATION_AUDIO = 0x00;
	public static final int AB_NOTIFICATION_PUSH = 0x01;
}
