package com.zennovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in in its own JVM and resets the app's process-wide state. */
final class TestSupport {
	static final File SERVER_LOG = new File("target/server.log");

	static Activity activity(String json) throws Exception {
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, json == null ? null : new JSONObject(json));
		if (!listening()) {
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/AppServer.java")
					.redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			waitFor(TestSupport::listening);
		}
		// a device has an id; Robolectric's has none until it is given one
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		((AppsBuilderApplication) activity.getApplication()).setServer(activity, null);
		((AppsBuilderApplication) activity.getApplication()).setAppId(activity, 1234);
		return activity;
	}

	static boolean listening() {
		try (Socket socket = new Socket("localhost", 18080)) {
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}
}
