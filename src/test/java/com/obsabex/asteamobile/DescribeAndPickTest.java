package com.obsabex.asteamobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DescribeAndPickTest extends PluginTestCase {
	/**
	 * Set up before each test, registering the provider under its authority so URIs from
	 * DocumentsProvider.uri resolve to files in its folder.
	 */
	private DocumentsProvider documents;

	@Before
	public void setUpDocuments() {
		documents = Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
	}

	/**
	 * Each description holds filename without the extension, name with it, ext, size in bytes, and
	 * the given path twice, as path and fullPath; for a 7-byte scan.pdf that is scan, scan.pdf,
	 * pdf, 7.
	 */
	private static void assertDescribes(JSONObject info, String filename, String ext, long size, String path) throws Exception {
		assertEquals(filename, info.getString("filename"));
		assertEquals(filename + "." + ext, info.getString("name"));
		assertEquals(ext, info.getString("ext"));
		assertEquals(size, info.getLong("size"));
		assertEquals(path, info.getString("path"));
		assertEquals(path, info.getString("fullPath"));
	}

	/** The picker intent that the plugin started from its thread pool. */
	private Intent startedPicker() {
		// Up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round because
		// the plugin starts the picker from another thread.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (shadowOf(activity).peekNextStartedActivityForResult() != null)
				return shadowOf(activity).getNextStartedActivityForResult().intent;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Turns an interrupt into a test failure rather than a checked exception the
				// caller would have to declare.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no picker");
	}

	@Test
	public void selectFilesDescribesEachKindOfPath() throws Exception {
		File photo = write(activity.getCacheDir(), "photo.jpg", "12345".getBytes(StandardCharsets.UTF_8));
		File note = write(activity.getCacheDir(), "note.txt", "abc".getBytes(StandardCharsets.UTF_8));
		write(documents.folder(), "scan.pdf", "1234567".getBytes(StandardCharsets.UTF_8));
		Uri scan = DocumentsProvider.uri("scan.pdf");

		PluginResult reply = call("selectFiles", Uri.fromFile(photo).toString(), note.getAbsolutePath(), scan.toString()).next();

		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		JSONArray infos = new JSONArray(reply.getMessage());
		assertEquals(3, infos.length());
		assertDescribes(infos.getJSONObject(0), "photo", "jpg", 5, photo.getAbsolutePath());
		assertDescribes(infos.getJSONObject(1), "note", "txt", 3, note.getAbsolutePath());
		assertDescribes(infos.getJSONObject(2), "scan", "pdf", 7, scan.toString());

		// DocumentsProvider has no row for a missing file, so describing it answers ERROR.
		PluginResult deleted = call("selectFiles", DocumentsProvider.uri("deleted.pdf").toString()).next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), deleted.getStatus());
	}

	@Test
	public void selectFileEchoesDescribesWrapsOrPicks() throws Exception {
		JSONObject given = new JSONObject().put("attachmentId", "A1");
		// A JSON object comes back unchanged; with true as the second argument it comes back
		// inside a one-element array.
		assertEquals(given.toString(), call("selectFile", given).next().getMessage());
		assertEquals(new JSONArray().put(given).toString(), call("selectFile", given, true).next().getMessage());

		File note = write(activity.getCacheDir(), "note.txt", "abc".getBytes(StandardCharsets.UTF_8));
		assertDescribes(new JSONObject(call("selectFile", note.getAbsolutePath()).next().getMessage()), "note", "txt", 3, note.getAbsolutePath());
		JSONArray wrapped = new JSONArray(call("selectFile", note.getAbsolutePath(), true).next().getMessage());
		assertDescribes(wrapped.getJSONObject(0), "note", "txt", 3, note.getAbsolutePath());

		// An empty string opens the picker; starting the picker is all this test checks.
		call("selectFile", "");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, startedPicker().getAction());
	}

	@Test
	public void pickFilesAnswersThePickedFiles() throws Exception {
		write(documents.folder(), "scan.pdf", "1234567".getBytes(StandardCharsets.UTF_8));
		write(documents.folder(), "photo.jpg", "12345".getBytes(StandardCharsets.UTF_8));

		Replies single = call("pickFiles");
		Intent picker = startedPicker();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("*/*", picker.getType());
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// A single pick arrives as the result's data URI, and receiveResult hands it to the plugin
		// waiting on this request.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsProvider.uri("scan.pdf")));
		JSONArray picked = new JSONArray(single.next().getMessage());
		assertEquals(1, picked.length());
		assertDescribes(picked.getJSONObject(0), "scan", "pdf", 7, DocumentsProvider.uri("scan.pdf").toString());

		Replies several = call("pickFiles");
		Intent data = new Intent();
		// Several picks arrive as ClipData items instead, and are answered in item order, so
		// photo.jpg comes second.
		data.setClipData(ClipData.newRawUri("", DocumentsProvider.uri("scan.pdf")));
		data.getClipData().addItem(new ClipData.Item(DocumentsProvider.uri("photo.jpg")));
		shadowOf(activity).receiveResult(startedPicker(), Activity.RESULT_OK, data);
		picked = new JSONArray(several.next().getMessage());
		assertEquals(2, picked.length());
		assertEquals("photo.jpg", picked.getJSONObject(1).getString("name"));
	}

	@Test
	public void pickedVoiceMemoIsCopiedWithoutSpacesAndCancelAnswersNothing() throws Exception {
		// The name holds a space, so the test can check how the copy is named.
		write(documents.folder(), "My Memo.m4a", "memo bytes".getBytes(StandardCharsets.UTF_8));

		Replies memo = call("pickFiles");
		shadowOf(activity).receiveResult(startedPicker(), Activity.RESULT_OK, new Intent().setData(DocumentsProvider.uri("My Memo.m4a")));
		JSONObject copy = new JSONArray(memo.next().getMessage()).getJSONObject(0);
		// This .m4a pick is copied into the attachments folder under the files dir with its space
		// removed, and it is described by the copy's absolute path rather than by the content URI.
		File copied = new File(activity.getFilesDir(), "Documents/Obsabex/Attachments/MyMemo.m4a");
		assertDescribes(copy, "MyMemo", "m4a", 10, copied.getAbsolutePath());
		assertArrayEquals("memo bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copied.toPath()));

		Replies cancelled = call("pickFiles");
		shadowOf(activity).receiveResult(startedPicker(), Activity.RESULT_CANCELED, null);
		// A cancelled picker answers NO_RESULT, not an error.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), cancelled.next().getStatus());
	}
}
