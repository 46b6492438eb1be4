/*
 * Robolectric tests of device-side jobs. They sync the app JSON's beacons into DBBeaconsAdapter
 * and load an image through the shared Volley ImageLoader from a local HTTP server opened for the
 * test. They also read a last known location through the application's location client. Beacon
 * checks read the database directly, one string per row made of id, enabled flag and message.
 */
package com.zennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	private static String beacon(int id, String message) {
		// Builds one beacon object with uuid u<id>, major 1 and minor 2; message is inserted
		// unescaped, so it must contain no quotes.
		return "{\"id\": " + id + ", \"enabled\": true, \"uuid\": \"u" + id + "\", \"major\": 1, \"minor\": 2, \"message\": \"" + message + "\"}";
	}

	private static List<String> storedBeacons(Context context) {
		List<String> rows = new ArrayList<String>();
		// Opens its own adapter and closes both cursor and helper, leaving nothing open between
		// steps.
		DBBeaconsAdapter db = new DBBeaconsAdapter(context).open();
		Cursor cursor = db.getAllBeacons();
		while (cursor.moveToNext()) {
			// Column 0 is _id, the table's first column; an enabled beacon 1 with message hello
			// reads 1 1 hello.
			rows.add(cursor.getInt(0) + " " + cursor.getInt(cursor.getColumnIndex("enabled")) + " " + cursor.getString(cursor.getColumnIndex("message")));
		}
		cursor.close();
		db.close();
		return rows;
	}

	@Test
	public void beaconsOfTheAppJsonLandInTheDatabase() throws Exception {
		Activity activity = TestSupport.activity("{\"beacons\": [" + beacon(1, "hello") + "," + beacon(2, "bye") + "]}");
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		List<AppsBuilderApplication.ABResult> results = new ArrayList<AppsBuilderApplication.ABResult>();
		// results::add serves as the job's completion listener, collecting one result per run.
		app.beacons(activity, results::add);
		assertEquals("[1 1 hello, 2 1 bye]", storedBeacons(app).toString());
		AppsBuilderApplication.setJsonApp(activity, new org.json.JSONObject("{\"beacons\": [" + beacon(1, "changed") + "]}"));
		app.beacons(activity, results::add);
		// Beacon 1 is overwritten in place, while beacon 2, no longer listed, stays stored but
		// disabled (0).
		assertEquals("[1 1 changed, 2 0 bye]", storedBeacons(app).toString());
		AppsBuilderApplication.setJsonApp(activity, new org.json.JSONObject("{\"beacons\": []}"));
		app.beacons(activity, results::add);
		// An empty beacons list still completes the job, which gives the third result.
		assertEquals(3, results.size());
	}

	@Test
	public void imageLoaderFetchesAndCachesAnImage() throws Exception {
		Activity activity = TestSupport.activity(null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, which is read back below to build the url.
		HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
		Bitmap[] bitmap = new Bitmap[1];
		// Volley may first call onResponse with a null bitmap while the request runs, so the test
		// waits for a non-null one.
		AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				bitmap[0] = response.getBitmap();
			}

			public void onErrorResponse(VolleyError error) {
			}
		});
		TestSupport.waitFor(() -> bitmap[0] != null);
		images.stop(0);
		assertEquals(4, bitmap[0].getWidth());
		// The 0 by 0 arguments match the unscaled request made above, showing that the loaded
		// bitmap went into the cache.
		assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
	}

	@Test
	public void locationClientGivesTheLastKnownFix() throws Exception {
		Activity activity = TestSupport.activity(null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.4);
		fix.setLongitude(9.2);
		// The shadowed LocationManager supplies the fix that the client is expected to return.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Resets the static client shared across tests before asking for one.
		AppsBuilderApplication.mLocationClient = null;
		Location last = AppsBuilderApplication.getGoogleServicesLocationClient(activity).getLastLocation();
		assertNotNull(last);
		assertEquals(45.4, last.getLatitude(), 0);
	}
}
