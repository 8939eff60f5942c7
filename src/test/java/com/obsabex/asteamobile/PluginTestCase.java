/*
 * Each test gets a freshly built MainActivity. Its Cordova web view is read by reflection and the
 * plugin is taken from the web view's plugin manager. call then runs actions straight through
 * execute with a Replies that queues every result. Replies.next waits for results posted from the
 * plugin's own threads while idling the main looper. beforeAndroid13 fakes the SDK level for one
 * call, and answerPermissionRequest answers the permission request that such a call opened.
 */
package com.obsabex.asteamobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the app and reaches the attachments plugin as Cordova created it, as the web side's calls do. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
	protected MainActivity activity;
	protected CordovaWebView appView;
	protected CordovaPlugin plugin;

	@Before
	public void startApp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// appView is a protected field of CordovaActivity, so the test reads it by reflection;
		// setup() has run onCreate, so the field is set by now.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		appView = (CordovaWebView) field.get(activity);
		plugin = appView.getPluginManager().getPlugin("ObsabexAttachments");
		assertNotNull(plugin);
	}

	/** What the plugin sends back for one call. */
	protected class Replies extends CallbackContext {
		/**
		 * A blocking queue, because the plugin may answer from its thread pool while the test
		 * thread waits.
		 */
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

		Replies(String callbackId) {
			// The web view is passed on, but sendPluginResult is overridden, so no result reaches
			// it.
			super(callbackId, appView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}

		/** The next reply, waiting for the plugin's thread pool; the main looper runs meanwhile. */
		PluginResult next() throws InterruptedException {
			// 200 polls of 50 ms give about ten seconds. Idling the main looper between polls lets
			// any work posted there run and produce the reply.
			for (int i = 0; i < 200; i++) {
				PluginResult result = results.poll(50, TimeUnit.MILLISECONDS);
				if (result != null)
					return result;
				ShadowLooper.idleMainLooper();
			}
			throw new AssertionError("no reply");
		}
	}

	/** Writes a file, making its folder first. */
	protected static File write(File folder, String name, byte[] content) throws Exception {
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), content);
		return file;
	}

	protected Replies call(String action, Object... args) throws Exception {
		// A distinct callback id for every call, such as the action name followed by the current
		// nano time.
		Replies replies = new Replies(action + System.nanoTime());
		// The varargs become the action's JSON argument array; an action that execute refuses
		// fails the test at once.
		if (!plugin.execute(action, new JSONArray(args), replies))
			throw new AssertionError(action + " was refused");
		return replies;
	}

	/** Runs the call as on Android 12L, where the plugin asks for the storage permissions before an action. */
	protected <T> T beforeAndroid13(Callable<T> call) throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// S_V2 is Android 12L, API 32. The real value is restored in finally, so later calls see
		// it even if the call throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
		try {
			return call.call();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** Answers the oldest open permission request as the host does, and gives the permissions asked for. */
	protected String[] answerPermissionRequest(int... grantResults) {
		// grantResults must hold one result per permission asked, in the same order as the names
		// returned here.
		Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
		return asked;
	}
}
