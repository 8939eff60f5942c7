/*
 * Serves reads only. query gives one row of display name and size, or no row, and openFile opens
 * the file read-only. insert, update, delete and getType do nothing and answer null or 0.
 * FilesAndDownloadsTest.DownloadsRows subclasses it to replace query with fixed rows.
 */
package com.obsabex.asteamobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** An outside app's documents, as a picker hands them on: content://AUTHORITY/NAME serves the file NAME of folder(), and has no row once it is deleted. */
public class DocumentsProvider extends ContentProvider {
	static final String AUTHORITY = "com.obsabex.test.documents";

	File folder() {
		// Computed from the context on each call, so it is only valid once the provider is
		// attached; the folder isn't created here, and tests make it through write.
		return new File(getContext().getCacheDir(), "documents");
	}

	static Uri uri(String name) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the last path segment names the file, and getLastPathSegment decodes it, so uri("My
		// Memo.m4a") maps back to that exact name.
		File file = new File(folder(), uri.getLastPathSegment());
		MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		// A missing file gives an empty cursor, not an exception; the deleted.pdf cases in the
		// tests rely on this.
		if (file.exists())
			cursor.addRow(new Object[]{file.getName(), file.length()});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored and the file is always opened read-only; a missing file
		// throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
