/*
 * Static helpers for the application: reading the bundled app definition, network and bluetooth
 * checks, HTTP downloads on a background thread, and the login overlay. All server work goes
 * through getRemoteFile. Its listener fires on the main thread with a DownloadData that holds the
 * url, the params and the body. registerDevice, checkForAppAuth and logout build their urls from
 * the application's server plus a string resource and react to the answer there. The login view is
 * added over the content, styled as a dialog and wired by prepareRunnableAuth. It is then removed
 * on cancel or on an accepted login.
 */
package com.zennovo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zennovo.AppsBuilderApplication.ABResult;
import com.zennovo.AppsBuilderApplication.DownloadData;
import com.zennovo.AppsBuilderApplication.OnABAuthListener;
import com.zennovo.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.zennovo.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

	/**
	 * Named by AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener; no job fills a queue.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * @return the app definition JSON shipped as the asset app.json, or "" when there is none
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// Any failure, such as a missing asset or an I/O error, yields the empty string rather
			// than an exception.
			return new String(readAll(context.getAssets().open("app.json")), "UTF-8");
		}
		catch (Exception e) {
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when mailing_list is absent or not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as unavailable, and so does one that is present but not yet
		// connected.
		return info != null && info.isConnected();
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		// A device without the bluetooth service or adapter reports false rather than failing; the
		// listener is always called, synchronously.
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		listener.callback(adapter != null && adapter.isEnabled());
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token hides the keyboard whichever view holds focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Posts the device's id to the server and keeps the appsbuilderid that it answers.
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		// Non-null params make getRemoteFile send a form POST, here with the single field device
		// set to ANDROID_ID.
		params.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), params, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// Any failure is only logged and setAppsBuilderId is not called, so the stored
					// id stays as it was. Failures include a null _result from a failed request,
					// malformed JSON or a missing appsbuilderid.
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * Downloads url off the main thread: a GET when params is null, else a form-encoded POST of
	 * params. The listener, when there is one, gets the body on the main thread, or null when the
	 * request fails. Every caller passes false as useCache: the file is always downloaded.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> params,
			final OnAsyncDownloadCompleteListener listener, boolean useCache) {
		// The url and params travel back to the listener alongside the body, so the listener sees
		// which request it is answering.
		final DownloadData data = new DownloadData();
		data._args = new Bundle();
		data._args.putString("url", url);
		// HashMap is Serializable, so the whole params map fits in the Bundle.
		data._args.putSerializable("params", params);
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// An empty map still takes this branch and sends an empty POST body, as logout
					// does.
					if (params != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> param : params.entrySet()) {
							// Keys and values are URL-encoded and joined by & in the map's
							// iteration order; for example {email=a b} becomes email=a+b.
							form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
									.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					// getInputStream sends the request and throws on HTTP status 400 and above, so
					// in that case _result stays null.
					data._result = new String(readAll(connection.getInputStream()), "UTF-8");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// The listener runs even after a failure, so every listener must handle a null
				// _result.
				if (listener != null) {
					// Posting to the main looper lets listeners touch views.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onAsyncDownloadComplete(data);
						}
					});
				}
			}
		}).start();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream; the 4096-byte buffer bounds only each chunk,
		// not the total.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Adds the login view over the activity's content and returns it.
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
		// The view is inflated with the content view as parent for its layout params, then added
		// as the last child so it lies over the page.
		View login = activity.getLayoutInflater().inflate(R.layout.login, container, false);
		container.addView(login);
		return login;
	}

	/**
	 * A dialog covers what lies under it and takes its touches.
	 */
	public static void prepareDialogStyle(Activity activity, View dialog) {
		dialog.setBackgroundResource(R.color.dialog);
		dialog.setClickable(true);
	}

	/**
	 * OK runs yes; cancel removes the login view and runs no. The password field shows only when
	 * showPassword is true.
	 */
	public static void prepareRunnableAuth(final Activity activity, final View login, final Runnable yes, final Runnable no,
			boolean showPassword) {
		// GONE rather than INVISIBLE, so a hidden password field takes no space.
		login.findViewById(R.id.password).setVisibility(showPassword ? View.VISIBLE : View.GONE);
		login.findViewById(R.id.loginOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK leaves the login view in place; yes must remove it when done, as
				// checkForAppAuth does on an accepted login.
				yes.run();
			}
		});
		login.findViewById(R.id.loginCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftwareKeyboard(activity);
				((ViewGroup) login.getParent()).removeView(login);
				no.run();
			}
		});
	}

	/**
	 * Asks for username and password, unless a login is stored, and has the server check them.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, boolean startActivity) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no stored login; any other value skips the dialog and reports SUCCESS at once,
		// before this method returns.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		prepareRunnableAuth(activity, login, new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				String username = ((EditText) login.findViewById(R.id.username)).getText().toString();
				String password = ((EditText) login.findViewById(R.id.password)).getText().toString();
				// Empty fields never reach the server, and the dialog stays open for another try.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					app.getAbMessageBar(activity, true).show("Insert username and password", "OK", -1, null);
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				// The login resource is a format string that takes the app id.
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						boolean accepted = false;
						try {
							// Anything but a JSON body with success true counts as a rejection,
							// including a failed request whose _result is null.
							accepted = new JSONObject(response._result).optBoolean("success");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						if (accepted) {
							// Storing the login makes later checks return at the early exit above;
							// the logout button is turned on too.
							app.setTimeoutAuthentication(activity);
							app.setButtonLogout(activity, true, false);
							((ViewGroup) login.getParent()).removeView(login);
							listener.onAuthListener(ABResult.SUCCESS);
						}
						else {
							// On rejection the login view stays and the listener is not called
							// yet, so the user can retry.
							app.getAbMessageBar(activity, true).show("Wrong username or password", "RETRY", -1, null);
						}
					}
				}, false);
			}
		}, new Runnable() {
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		}, true);
	}

	/**
	 * Ends the login on the server and forgets it here: the next checkAuthApp asks again.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Only the auth_timeout key is removed; commit writes synchronously, so a check made right
		// after already finds no login.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
		app.setUserProfile(activity, "");
		String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId());
		// The empty map makes this a POST with an empty body rather than a GET; the callback gets
		// the server's answer, or null on failure.
		getRemoteFile(activity, url, new HashMap<String, String>(), callback, false);
	}
}
