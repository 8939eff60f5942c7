/*
 * Drives the attachments plugin through call and Replies from PluginTestCase to check how it
 * dispatches calls and handles permissions. A call made before _ready never gets a reply. After
 * _ready, a call such as viewFile goes to the web side as one message on the _ready callback,
 * which is kept open, and the call's own callback stays silent. Under beforeAndroid13 an action
 * waits for the permission answer: with both permissions granted it runs, with any denial it is
 * dropped, and two denied requests leave exactly one dialog, which leads to the app's settings
 * page.
 */
package com.obsabex.asteamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class ChannelAndPermissionsTest extends PluginTestCase {
	@Test
	public void deprecatedCallsGoThroughTheReadyChannel() throws Exception {
		Replies early = call("fileExists", "a.pdf");
		// Checked at once; the last assertion shows it is still unanswered after _ready has been
		// opened.
		assertTrue(early.results.isEmpty());

		Replies channel = call("_ready");
		Replies view = call("viewFile", "b.pdf");

		PluginResult message = channel.next();
		// The channel reply keeps its callback, so the same _ready callback can carry later
		// messages.
		assertTrue(message.getKeepCallback());
		JSONObject sent = new JSONObject(message.getMessage());
		assertEquals("viewFile", sent.getString("method"));
		assertEquals(new JSONArray().put("b.pdf").toString(), sent.getJSONArray("args").toString());
		// The message names the viewFile call's own callback id, which call builds from the action
		// name and System.nanoTime, so it differs for every call.
		assertEquals(view.getCallbackId(), sent.getString("callbackId"));
		assertTrue(channel.results.isEmpty() && view.results.isEmpty() && early.results.isEmpty());
	}

	@Test
	public void anUnknownActionIsRefused() throws Exception {
		// execute answers false for an action it doesn't handle; call would turn that into an
		// AssertionError, so this test calls execute directly.
		assertFalse(plugin.execute("renameFile", new JSONArray(), new Replies("unknown")));
	}

	@Test
	public void grantedPermissionsRunThePendingAction() throws Exception {
		File folder = new File(activity.getFilesDir(), "granted");
		Replies replies = beforeAndroid13(() -> call("ensureDirectories", folder.getPath()));
		// The two results pair with the permissions asked for, in order; UploadTest shows these
		// are read and then write external storage.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		assertEquals("true", replies.next().getMessage());
		assertTrue(folder.isDirectory());

		// An empty attachment is enough, since only the Downloads insert is checked.
		write(new File(activity.getFilesDir(), "Documents/Obsabex/Attachments"), "invoice.pdf", new byte[0]);
		Replies copy = beforeAndroid13(() -> call("copyToDownloads", "invoice.pdf"));
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		assertEquals(PluginResult.Status.OK.ordinal(), copy.next().getStatus());
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		assertEquals("invoice.pdf", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
		// The copy deletes nothing through the content resolver.
		assertTrue(resolver.getDeleteStatements().isEmpty());
	}

	@Test
	public void aDenialShowsOneDialogThatLeadsToTheAppSettings() throws Exception {
		File folder = new File(activity.getFilesDir(), "denied");

		Replies first = beforeAndroid13(() -> call("ensureDirectories", folder.getPath()));
		// One denial among the two is enough to drop the action: the first call never replies and
		// the folder is never made.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		beforeAndroid13(() -> call("ensureDirectories", folder.getPath()));
		answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Permissions Error", shadowOf(dialog).getTitle().toString());
		assertTrue(first.results.isEmpty());
		assertFalse(folder.exists());

		// Forgets the activities started so far, so the next started activity is the one the
		// dialog's button launches.
		shadowOf(activity).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work may be posted to the main looper; idling it runs that work before the
		// started intent is read.
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
	}
}
