/*
 * Checks the plugin's file actions against Robolectric's shadow content resolver, which records
 * every insert and delete. moveFile copies into the attachments folder and inserts a Downloads
 * row. copyToDownloads inserts only for files inside that folder. ensureDirectories reports
 * whether its folders could be made, and cleanupDeletedFile deletes the matching Downloads rows
 * and asks for a media scan. registerOutputStream binds a stream to the first Downloads row's URI,
 * so the bytes the plugin writes there can be compared with CONTENT.
 */
package com.obsabex.asteamobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FilesAndDownloadsTest extends PluginTestCase {
	private static final byte[] CONTENT = "scanned page".getBytes(StandardCharsets.UTF_8);
	/**
	 * The bytes are bound to row id 1, so the tests that use this expect the plugin's single
	 * insert to receive that id.
	 */
	private static final Uri FIRST_DOWNLOAD = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);

	private ShadowContentResolver resolver;
	private File attachments;

	@Before
	public void setUpFolders() {
		resolver = shadowOf(activity.getContentResolver());
		// The attachments folder under the app's files dir, which moveFile writes into and
		// copyToDownloads reads from.
		attachments = new File(activity.getFilesDir(), "Documents/Obsabex/Attachments");
	}

	/** The one Downloads row inserted, with the bytes written to it. */
	private void assertOneDownload(String name, ByteArrayOutputStream written) {
		// Exactly one insert, at the Downloads external content URI, with the given display name
		// and the app's Downloads subfolder as relative path; the bytes are those the plugin wrote
		// to the registered stream.
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		assertEquals(1, inserts.size());
		ContentValues values = inserts.get(0).getContentValues();
		assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertEquals(name, values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
		assertEquals("Download/Obsabex", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
		assertArrayEquals(CONTENT, written.toByteArray());
	}

	@Test
	public void moveFileCopiesIntoAttachmentsAndDownloads() throws Exception {
		File original = write(activity.getCacheDir(), "scan.pdf", CONTENT);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		resolver.registerOutputStream(FIRST_DOWNLOAD, written);

		// outputFileName sets only the base name and the extension comes from the original, so
		// report with scan.pdf yields report.pdf.
		PluginResult reply = call("moveFile", new JSONObject().put("path", Uri.fromFile(original).toString())
				.put("outputFileName", "report").put("deleteOriginal", true)).next();

		File copy = new File(attachments, "report.pdf");
		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		JSONObject info = new JSONObject(reply.getMessage());
		assertEquals("report.pdf", info.getString("name"));
		assertEquals(copy.getAbsolutePath(), info.getString("path"));
		assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
		// deleteOriginal removes the source once it has been copied.
		assertFalse(original.exists());
		assertOneDownload("report.pdf", written);

		File kept = write(activity.getCacheDir(), "kept.pdf", CONTENT);
		// Without outputFileName the copy keeps the source's name, and without deleteOriginal the
		// source stays.
		call("moveFile", new JSONObject().put("path", Uri.fromFile(kept).toString())).next();
		assertTrue(kept.exists() && new File(attachments, "kept.pdf").exists());

		// moving an attachment onto itself keeps it
		call("moveFile", new JSONObject().put("path", Uri.fromFile(copy).toString()).put("deleteOriginal", true)).next();
		// Copying the file onto itself must not truncate it, so its bytes are unchanged.
		assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void moveFileKeepsAnOriginalThatCannotBeCopied() throws Exception {
		// Registered here, since this class doesn't set up a provider before each test.
		DocumentsProvider documents = Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
		// A directory under the file's name gives the URI a row whose content can't be read, while
		// deleted.pdf has no row at all.
		new File(documents.folder(), "unreadable.pdf").mkdirs();

		for (String name : new String[]{"unreadable.pdf", "deleted.pdf"}) {
			PluginResult reply = call("moveFile", new JSONObject().put("path", DocumentsProvider.uri(name).toString())
					.put("deleteOriginal", true)).next();
			assertEquals(name, PluginResult.Status.ERROR.ordinal(), reply.getStatus());
		}
		// Both originals are kept: no delete goes through the resolver and no Downloads row is
		// inserted.
		assertTrue(resolver.getDeleteStatements().isEmpty());
		assertTrue(resolver.getInsertStatements().isEmpty());
	}

	@Test
	public void moveFileRefusesANameOutsideTheAttachments() throws Exception {
		File original = write(activity.getCacheDir(), "scan.pdf", CONTENT);

		PluginResult reply = call("moveFile", new JSONObject().put("path", Uri.fromFile(original).toString())
				.put("outputFileName", "../x")).next();

		assertEquals(PluginResult.Status.ERROR.ordinal(), reply.getStatus());
		assertEquals("Invalid file name.", reply.getStrMessage());
		assertFalse(new File(attachments.getParentFile(), "x.pdf").exists());
		assertTrue(resolver.getInsertStatements().isEmpty());
	}

	@Test
	public void ensureDirectoriesAnswersFalseWhenAFolderCannotBeMade() throws Exception {
		// A plain file stands where a folder is needed, so making blocker/sub must fail.
		File blocker = write(activity.getCacheDir(), "blocker", CONTENT);

		PluginResult reply = call("ensureDirectories", new File(blocker, "sub").getPath()).next();

		// A folder that can't be made is answered with the message false.
		assertEquals("false", reply.getMessage());
	}

	@Test
	public void copyToDownloadsCopiesOnlyAnAttachment() throws Exception {
		write(attachments, "invoice.pdf", CONTENT);
		write(attachments.getParentFile(), "private.pdf", CONTENT);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		resolver.registerOutputStream(FIRST_DOWNLOAD, written);

		// A name that reaches out of the attachments folder is refused with ERROR before any
		// insert.
		assertEquals(PluginResult.Status.ERROR.ordinal(), call("copyToDownloads", "../private.pdf").next().getStatus());
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertEquals(PluginResult.Status.OK.ordinal(), call("copyToDownloads", "invoice.pdf").next().getStatus());

		assertOneDownload("invoice.pdf", written);
	}

	@Test
	public void cleanupDeletedFileDeletesItsDownloadsCopies() throws Exception {
		// Registered under MediaStore's authority, so the plugin's Downloads query returns these
		// fixed rows whatever its selection.
		DownloadsRows downloads = Robolectric.setupContentProvider(DownloadsRows.class, MediaStore.AUTHORITY);
		// Columns are id, display name and relative path. Only ids 1 and 4 match both report.pdf
		// and the app's Downloads subfolder: row 2 is in another folder and row 3 has another
		// name.
		downloads.rows.addRow(new Object[]{1, "report.pdf", "Download/Obsabex/"});
		downloads.rows.addRow(new Object[]{2, "report.pdf", "Download/Other/"});
		downloads.rows.addRow(new Object[]{3, "notes.pdf", "Download/Obsabex/"});
		downloads.rows.addRow(new Object[]{4, "report.pdf", "Download/Obsabex/"});
		// The attachment doesn't exist on disk; only its name decides which rows go.
		File deleted = new File(attachments, "report.pdf");

		PluginResult reply = call("cleanupDeletedFile", Uri.fromFile(deleted).toString()).next();

		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		List<Uri> deletedRows = new ArrayList<>();
		for (ShadowContentResolver.DeleteStatement delete : resolver.getDeleteStatements())
			deletedRows.add(delete.getUri());
		// One delete per matching row URI, in the order the rows were queried.
		assertEquals(List.of(FIRST_DOWNLOAD, ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 4)), deletedRows);
		// The deleted file's URI is broadcast for a media scan.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(deleted), scan.getData());
	}

	/** MediaStore's Downloads as the query sees them. */
	public static class DownloadsRows extends DocumentsProvider {
		/**
		 * query ignores projection, selection and sort order and returns every row, so the plugin
		 * itself must pick out rows 1 and 4.
		 */
		final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH});

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return rows;
		}
	}
}
