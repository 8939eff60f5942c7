/*
 * Runs the plugin's upload action against a local HTTP server started on a free port for each
 * test. The server saves every uploaded file into a temporary folder and logs one line per upload.
 * The tests compare the stored bytes with CONTENT, read the logged metadata, and check the
 * notifications the upload leaves behind. They cover a plain upload, the failures that answer
 * ERROR, the legacy form fields, and an upload held back until storage permissions are granted.
 */
package com.obsabex.asteamobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.UploadServer;

public class UploadTest extends PluginTestCase {
	/**
	 * The content holds CRLFs and a dashed line, so only a byte-for-byte match proves the body
	 * survived the multipart framing.
	 */
	private static final byte[] CONTENT = "attachment bytes\r\n--*****\r\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder received = new TemporaryFolder();
	/**
	 * Collects the server's log; the PrintStream flushes on every println, so log() sees each line
	 * as soon as it is printed.
	 */
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private HttpServer server;
	private String serverPath;
	private ShadowNotificationManager notifications;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		server = UploadServer.start(0, received.getRoot().toPath(), new PrintStream(serverLog, true, "UTF-8"));
		serverPath = "http://127.0.0.1:" + server.getAddress().getPort();
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String log() {
		return new String(serverLog.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadsTheFileUnderItsNameAndClearsTheNotification() throws Exception {
		// The name has a space and an accented letter, to check that it reaches the server intact.
		File file = write(activity.getCacheDir(), "My fil\u00e9.txt", CONTENT);
		JSONObject session = new JSONObject().put("clientFilePath", Uri.fromFile(file).toString()).put("sessionId", "S1");

		PluginResult reply = call("upload", serverPath, session).next();

		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		assertEquals("true", reply.getMessage());
		assertTrue(reply.getKeepCallback());
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(received.getRoot(), file.getName()).toPath()));
		String line = log().trim();
		// The line is the name, the byte count, the word bytes, then the attachmentInfo JSON; here
		// the count is 27, from 16 letters and spaces, two CRLFs and the seven-character dashed
		// line.
		assertTrue(line, line.startsWith(file.getName() + " " + CONTENT.length + " bytes "));
		// Adding 7 skips the " bytes " separator itself, leaving only the JSON.
		JSONObject attachmentInfo = new JSONObject(line.substring(line.indexOf(" bytes ") + 7));
		assertEquals(file.getAbsolutePath(), attachmentInfo.getString("clientFilePath"));
		assertEquals("S1", attachmentInfo.getString("sessionId"));
		// A successful upload leaves no notification behind.
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void failuresAnswerErrors() throws Exception {
		File file = write(activity.getCacheDir(), "note.txt", CONTENT);
		JSONObject session = new JSONObject().put("clientFilePath", file.getAbsolutePath());

		// the service refuses: its message, and the failure notification stays
		PluginResult refused = call("upload", serverPath + "/elsewhere", session).next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
		// The server's 404 reaches the caller as its reason phrase.
		assertEquals("Not Found", refused.getStrMessage());
		List<Notification> left = notifications.getAllNotifications();
		assertEquals(1, left.size());
		assertEquals("Upload failed", left.get(0).extras.getString(Notification.EXTRA_TITLE));
		// The failure notification is not ongoing, so the user can dismiss it.
		assertEquals(0, left.get(0).flags & Notification.FLAG_ONGOING_EVENT);

		// Without the session object the call is refused with a fixed message.
		PluginResult noSession = call("upload", serverPath).next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), noSession.getStatus());
		assertEquals("Invalid Parameters", noSession.getStrMessage());

		File empty = write(activity.getCacheDir(), "empty.txt", new byte[0]);
		PluginResult emptyFile = call("upload", serverPath, new JSONObject().put("clientFilePath", empty.getAbsolutePath())).next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), emptyFile.getStatus());

		Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
		PluginResult deleted = call("upload", serverPath, new JSONObject().put("clientFilePath", DocumentsProvider.uri("deleted.pdf").toString())).next();
		assertEquals("The file is invalid or corrupted and cannot be used.", deleted.getStrMessage());
		// None of the four failed requests stored a file, since the server logs only after it has
		// written one.
		assertEquals("", log());
	}

	@Test
	public void legacyUploadSendsTheSessionFields() throws Exception {
		File file = write(activity.getCacheDir(), "scan.pdf", CONTENT);
		// legacy sends separate form fields instead of attachmentInfo; without attachmentInfo the
		// server logs its field map, which is why each name=value pair appears in the log.
		JSONObject session = new JSONObject().put("legacy", true).put("clientFilePath", Uri.fromFile(file).toString())
				.put("sessionId", "S2").put("attachmentId", "A7").put("tableName", "Orders").put("tableKey", "42")
				.put("description", "Signed scan");

		PluginResult reply = call("upload", serverPath, session).next();

		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(received.getRoot(), "scan.pdf").toPath()));
		String line = log();
		// attachmentId is sent under the field name surrogateId.
		for (String field : new String[]{"sessionId=S2", "tableName=Orders", "tableKey=42", "surrogateId=A7", "description=Signed scan"})
			assertTrue(line, line.contains(field));
	}

	@Test
	public void uploadAskedForPermissionRunsOnceGranted() throws Exception {
		File file = write(activity.getCacheDir(), "photo.jpg", CONTENT);
		JSONObject session = new JSONObject().put("clientFilePath", file.getAbsolutePath());

		Replies replies = beforeAndroid13(() -> call("upload", serverPath, session));
		// Nothing is answered while the permission request is open.
		assertTrue(replies.results.isEmpty());

		String[] asked = answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		// The plugin asks for read and then write external storage, in that order.
		assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);

		PluginResult reply = replies.next();
		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		assertTrue(new File(received.getRoot(), "photo.jpg").exists());
		assertFalse(log().isEmpty());
	}
}
