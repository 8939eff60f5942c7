/*
 * Gives the web layer of a Cordova app file attachments on Android. It picks documents through the
 * system picker, describes files by name, size and path, and copies them into an attachments
 * folder. On Android 10 and above it also publishes copies under Download/Obsabex, and it uploads
 * files as multipart POSTs while showing a progress notification. execute routes each action after
 * a storage or media permission check; when a prompt is needed, onRequestPermissionResult later
 * replays the action from the callback and arguments saved by the most recent execute call. Picker
 * results return through onActivityResult, and actions marked deprecated are forwarded as messages
 * on the channel opened by _ready.
 */
package com.obsabex.asteamobile.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.obsabex.asteamobile.MainActivity;
import com.obsabex.asteamobile.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-call state in fields rather than locals: the callback and arguments of the latest
 * execute call, the _ready channel and the upload callback. One instance therefore serves every
 * action, and the most recent call replaces what an older pending one saved.
 */
public class ObsabexAttachmentsPlugin extends CordovaPlugin {
	private static final String TAG = "ObsabexAttachments";

	/**
	 * Registers the JS message channel used to forward the actions marked deprecated; it gets no
	 * reply here, so it stays open.
	 */
	private static final String ACTION_READY            = "_ready";

	private static final String ACTION_SELECT_DEP       = "selectFile";         // Deprecated
	private static final String ACTION_PICK             = "pickFiles";
	private static final String ACTION_SELECT           = "selectFiles";
	private static final String ACTION_MOVE             = "moveFile";

	private static final String ACTION_UPLOAD           = "uploadFile";         // Deprecated
	private static final String ACTION_UPLOAD_EXT       = "upload";
	private static final String ACTION_DOWNLOAD         = "downloadFile";       // Deprecated
	private static final String ACTION_EXISTS           = "fileExists";         // Deprecated
	private static final String ACTION_DELETE           = "deleteFile";         // Deprecated
	private static final String ACTION_VIEW             = "viewFile";           // Deprecated
	private static final String ACTION_ENSUREDIRECTORIES   = "ensureDirectories";
	private static final String ACTION_CLEANUP_DELETED     = "cleanupDeletedFile";
	private static final String ACTION_COPY_TO_DOWNLOADS   = "copyToDownloads";
	/**
	 * Upper bound for one chunk in _upload: 1 * 1024 * 1024 = 1048576 bytes.
	 */
	private static final int UPLOAD_BUFFER_SIZE_MB = 1;

	/**
	 * Each action has its own request code so onRequestPermissionResult can tell which pending
	 * action to replay; the values only need to be distinct.
	 */
	private static final int PERMISSION_REQCODE_SELECT_DEP  = 108;
	private static final int PERMISSION_REQCODE_PICK        = 106;
	private static final int PERMISSION_REQCODE_SELECT      = 105;

	private static final int PERMISSION_REQCODE_UPLOAD       = 100;
	private static final int PERMISSION_REQCODE_UPLOAD_EXT   = 107;
	private static final int PERMISSION_REQCODE_DOWNLOAD     = 101;
	private static final int PERMISSION_REQCODE_EXISTS       = 103;
	private static final int PERMISSION_REQCODE_DELETE       = 104;
	private static final int PERMISSION_REQCODE_VIEW         = 102;
	private static final int PERMISSION_REQCODE_ENSURE_DIRS  = 109;
	private static final int PERMISSION_REQCODE_MOVE         = 110;
	private static final int PERMISSION_REQCODE_CLEANUP_DELETED = 111;
	private static final int PERMISSION_REQCODE_COPY_TO_DOWNLOADS = 112;

	/**
	 * Filled on first use by getAttachmentsPath and reused afterwards.
	 */
	private String _attachmentsPath = null;
	private Resources _res;
	/**
	 * Callback of the most recent execute call; picker, move, select, ensure, cleanup and copy
	 * results all answer through it, so a new call arriving before an older one finishes redirects
	 * the older answer.
	 */
	private CallbackContext callback;
	/**
	 * Set by _ready; every forwarded message is sent with keepCallback, so this one callback
	 * carries many messages.
	 */
	private CallbackContext messageChannel;
	/**
	 * Kept apart from callback so an upload running on the thread pool keeps its own target if
	 * another action arrives meanwhile.
	 */
	private CallbackContext uploadCallback;
	/**
	 * Arguments of the latest execute call, replayed by onRequestPermissionResult.
	 */
	private JSONArray requestArgs;
	/**
	 * The permission-denied dialog now shown, or null; used to avoid stacking a second dialog.
	 */
	private AlertDialog mDialog;
	/**
	 * Reason for the last failed _upload, read by uploadFile right after _upload returns false.
	 */
	private String _errorMessage = "";

	@Override
	protected void pluginInitialize() {
		// Application resources, used for notification texts and error strings.
		_res = this.cordova.getActivity().getApplicationContext().getResources();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Saved before dispatch, including for actions that then wait on a permission prompt,
		// because the permission result handler has only these fields to rebuild the call.
		callback = callbackContext;
		requestArgs = args;

		// Skip permissions when calling ready
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 the media permissions are named, but filePermissionGranted checks
			// nothing on this level, so requestPermission returns true here and each action runs
			// at once.
			switch (action) {
				// No result is sent, leaving callbackContext open for processDeprecatedFunction to
				// reuse.
				case ACTION_READY:
					messageChannel = callbackContext;
					return true;
				case ACTION_SELECT_DEP:
					if (requestPermission(PERMISSION_REQCODE_SELECT_DEP, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						selectOrPickFiles(args);
					}
					return true;
				case ACTION_PICK:
					if (requestPermission(PERMISSION_REQCODE_PICK, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						pickFiles();
					}
					return true;
				case ACTION_SELECT:
					if (requestPermission(PERMISSION_REQCODE_SELECT, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						selectFiles(args);
					}
					return true;
				case ACTION_MOVE:
					if (requestPermission(PERMISSION_REQCODE_MOVE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						moveFile(args);
					}
					return true;
				case ACTION_ENSUREDIRECTORIES:
					if (requestPermission(PERMISSION_REQCODE_ENSURE_DIRS, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						ensureDirectories(args);
					}
					return true;
				case ACTION_CLEANUP_DELETED:
					if (requestPermission(PERMISSION_REQCODE_CLEANUP_DELETED, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						cleanupDeletedFile(args);
					}
					return true;
				case ACTION_COPY_TO_DOWNLOADS:
					if (requestPermission(PERMISSION_REQCODE_COPY_TO_DOWNLOADS, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {

						// When args has no element 0, getString throws, fileName stays null and
						// nothing below runs.
						String fileName = null;
						try {
							fileName = args.getString(0); // Получаем имя файла из аргументов
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Проверяем, успешно ли получено имя файла
						if (fileName != null) {
							// attachmentFile resolves the name inside the attachments folder and
							// returns null for names that escape it, such as "../x".
							File sourceFile = attachmentFile(fileName); // Создаем экземпляр File для исходного файла

							// Вызываем метод для копирования файла
							if (sourceFile != null) {
								// copyFileToDownloads acts only on Android 10 and above and logs
								// its own errors, so success is reported whether or not a copy was
								// made.
								copyFileToDownloads(cordova.getContext(), sourceFile);
								callbackContext.success();
							} else
								callbackContext.error("Invalid file name.");
						}
					}

					return true;
				case ACTION_UPLOAD_EXT:
					if (requestPermission(PERMISSION_REQCODE_UPLOAD_EXT, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						// Upload results go through uploadCallback, which uploadFile keeps open
						// across several results.
						uploadCallback = callbackContext;
						uploadFile(args);
					}
					return true;
				case ACTION_UPLOAD: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_UPLOAD, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						uploadCallback = callbackContext;
						// Handed to the JS side over the _ready channel instead of being handled
						// natively.
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_DOWNLOAD: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_DOWNLOAD, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_VIEW: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_VIEW, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_EXISTS: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_EXISTS, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_DELETE: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_DELETE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				default:
					break;
			}
		}
		else{
			// < Android 13 (SDK 33)
			switch (action) {
				case ACTION_READY:
					messageChannel = callbackContext;
					return true;
				case ACTION_SELECT_DEP:
					// Below Android 13 the legacy storage pair is requested.
					if (requestPermission(PERMISSION_REQCODE_SELECT_DEP, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						selectOrPickFiles(args);
					}
					return true;
				case ACTION_PICK:
					if (requestPermission(PERMISSION_REQCODE_PICK, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						pickFiles();
					}
					return true;
				case ACTION_SELECT:
					if (requestPermission(PERMISSION_REQCODE_SELECT, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						selectFiles(args);
					}
					return true;
				case ACTION_MOVE:
					if (requestPermission(PERMISSION_REQCODE_MOVE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						moveFile(args);
					}
					return true;
				case ACTION_ENSUREDIRECTORIES:
					if (requestPermission(PERMISSION_REQCODE_ENSURE_DIRS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						ensureDirectories(args);
					}
					return true;
				case ACTION_CLEANUP_DELETED:
					if (requestPermission(PERMISSION_REQCODE_CLEANUP_DELETED, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						cleanupDeletedFile(args);
					}
					return true;
				case ACTION_COPY_TO_DOWNLOADS:
					if (requestPermission(PERMISSION_REQCODE_COPY_TO_DOWNLOADS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

						String fileName = null;
						try {
							fileName = args.getString(0); // Получаем имя файла из аргументов
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Проверяем, успешно ли получено имя файла
						if (fileName != null) {
							File sourceFile = attachmentFile(fileName); // Создаем экземпляр File для исходного файла

							// Вызываем метод для копирования файла
							if (sourceFile != null) {
								copyFileToDownloads(cordova.getContext(), sourceFile);
								callbackContext.success();
							} else
								callbackContext.error("Invalid file name.");
						}
					}

					return true;
				case ACTION_UPLOAD_EXT:
					if (requestPermission(PERMISSION_REQCODE_UPLOAD_EXT, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						uploadCallback = callbackContext;
						uploadFile(args);
					}
					return true;

				case ACTION_UPLOAD: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_UPLOAD, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						uploadCallback = callbackContext;
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;

				case ACTION_DOWNLOAD: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_DOWNLOAD, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_VIEW: // Deprecated
					// Only read access is requested for viewing and for checking existence.
					if (requestPermission(PERMISSION_REQCODE_VIEW, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_EXISTS: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_EXISTS, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				case ACTION_DELETE: // Deprecated
					if (requestPermission(PERMISSION_REQCODE_DELETE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						processDeprecatedFunction(action, args, callbackContext);
					}
					return true;
				default:
					break;
			}
		}

		// Unknown actions return false, which Cordova reports to the caller as an invalid action.
		return false;
	}

	/**
	 * Returns a string whose chars are the UTF-8 bytes of s, one byte per char, so
	 * DataOutputStream.writeBytes, which writes only the low byte of each char, emits real UTF-8.
	 * Example: "é" becomes bytes C3 A9, read back as chars U+00C3 U+00A9, and writeBytes outputs
	 * C3 A9. The null return would need an unsupported charset, which the Java platform rules out
	 * for these two.
	 */
	public static String convertStringToUTF8(String s) {
		try {
			return new String(s.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// One denial is enough to cancel the replay: the user gets a dialog leading to the app's
		// settings page and the pending action is dropped without a reply.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				// A dialog from an earlier denial is still up, so no second one is stacked.
				if (mDialog != null && mDialog.isShowing())
					return;

				// The dismiss listener clears mDialog so a later denial can show a fresh dialog.
				mDialog = new AlertDialog.Builder(this.cordova.getActivity())
						.setTitle("Permissions Error")
						.setMessage("Obsabex Mobile requires the Storage permission for attachments functionality. Please allow the Storage permission to continue.")
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.fromParts("package", this.cordova.getActivity().getPackageName(), null));
							this.cordova.getActivity().startActivity(i);
							dialog.dismiss();
						})
						.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
						.setOnDismissListener(dialog -> mDialog = null)
						.create();

				mDialog.show();

				return;
			}
		}

		// An empty result means the request was interrupted; nothing is replayed.
		if (grantResults.length == 0)
			return;

		// All requested permissions granted: run the pending action once
		if (requestCode == PERMISSION_REQCODE_VIEW) {
			processDeprecatedFunction(ACTION_VIEW, requestArgs, callback);
		} else if (requestCode == PERMISSION_REQCODE_DELETE) {
			processDeprecatedFunction(ACTION_DELETE, requestArgs, callback);
		} else if (requestCode == PERMISSION_REQCODE_EXISTS) {
			processDeprecatedFunction(ACTION_EXISTS, requestArgs, callback);
		} else if (requestCode == PERMISSION_REQCODE_DOWNLOAD) {
			processDeprecatedFunction(ACTION_DOWNLOAD, requestArgs, callback);
		} else if (requestCode == PERMISSION_REQCODE_UPLOAD) { // Deprecated
			processDeprecatedFunction(ACTION_UPLOAD, requestArgs, callback);
		} else if (requestCode == PERMISSION_REQCODE_PICK) {
			pickFiles();
		} else if (requestCode == PERMISSION_REQCODE_SELECT) {
			selectFiles(requestArgs);
		} else if (requestCode == PERMISSION_REQCODE_SELECT_DEP) {
			selectOrPickFiles(requestArgs);
		} else if (requestCode == PERMISSION_REQCODE_UPLOAD_EXT) {
			// Rebound here because execute sets uploadCallback only when the permission was
			// already held.
			uploadCallback = callback;
			uploadFile(requestArgs);
		} else if (requestCode == PERMISSION_REQCODE_ENSURE_DIRS) {
			ensureDirectories(requestArgs);
		} else if (requestCode == PERMISSION_REQCODE_MOVE) {
			moveFile(requestArgs);
		}else if (requestCode == PERMISSION_REQCODE_CLEANUP_DELETED) {
			cleanupDeletedFile(requestArgs);
		} else if (requestCode == PERMISSION_REQCODE_COPY_TO_DOWNLOADS) {
			// Same copy as the execute branch, rebuilt from the saved arguments; optString gives
			// "" when the name is missing.
			File sourceFile = attachmentFile(requestArgs.optString(0));
			if (sourceFile != null) {
				copyFileToDownloads(cordova.getContext(), sourceFile);
				callback.success();
			} else
				callback.error("Invalid file name.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only the picker launched by startFilePickerIntent uses request code 0 here.
		if (requestCode == 0 && callback != null) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Uri> files = new ArrayList<>();
				// A single pick arrives in getData; a multiple pick arrives as ClipData items, one
				// URI each.
				if (intent.getData() != null) {
					Uri uri = intent.getData();
					files.add(uri);
					handleFilePickerResults(files);
				}
				else if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
					ClipData clipData = intent.getClipData();

					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						files.add(item.getUri());
					}
					handleFilePickerResults(files);
				}
				else {
					// RESULT_OK without any URI is answered with NO_RESULT, the same as a cancel.
					callback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				callback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
			}
		}
	}

	/**
	 * Runtime permissions exist from Android 6 (M). Below it and from Android 13 (TIRAMISU) on,
	 * this returns true without checking; in between every listed permission must be held.
	 */
	private boolean filePermissionGranted(String... perms) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			for (String perm : perms) {
				if (!PermissionHelper.hasPermission(this, perm)) {
					return false;
				}
			}
		}

		return true;
	}
	/**
	 * Returns true when the action may run now. Otherwise it starts the system prompt and returns
	 * false, and the action runs later from onRequestPermissionResult under the matching reqCode.
	 */
	private boolean requestPermission(int reqCode, String... perms) {
		// Request missing Permissions
		if (!filePermissionGranted(perms)) {
			PermissionHelper.requestPermissions(this, reqCode, perms);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Wraps the call as {method, args, callbackId} and sends it on the _ready channel with
	 * keepCallback, so the JS side can perform the action and answer the original callback by its
	 * id. Without a prior _ready call nothing is sent.
	 */
	private void processDeprecatedFunction(String action, JSONArray args, CallbackContext callbackContext) {
		if (messageChannel != null) {
			JSONObject message = new JSONObject();
			try {
				message.put("method", action);
				message.put("args", args);
				message.put("callbackId", callbackContext.getCallbackId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginResult pr = new PluginResult(PluginResult.Status.OK, message);
			pr.setKeepCallback(true);
			messageChannel.sendPluginResult(pr);
		}
	}

	private void pickFiles() {
		// true lets the user select several documents.
		cordova.getThreadPool().execute(() -> startFilePickerIntent(true));
	}

	/**
	 * args[0] is an object with path (file: or content: URI), optional outputFileName and
	 * deleteOriginal. FileBackup copies the content into the attachments folder, the source is
	 * optionally removed, and the copy's info is returned.
	 */
	private void moveFile(JSONArray args) {
		cordova.getThreadPool().execute(() -> {
			JSONObject argOne = args.optJSONObject(0);
			try {
				String path = argOne.getString("path");
				String filename = argOne.optString("outputFileName", "");
				boolean deleteOriginal = argOne.optBoolean("deleteOriginal", false);

				Uri uriPath = Uri.parse(path);
				// FileBackup also publishes the copy under Download/Obsabex on Android 10 and
				// above.
				File file = FileBackup(uriPath, filename);
				if (file == null) {
					callback.error("Invalid file name.");
					return;
				}

				if(deleteOriginal){
					if ("file".equals(uriPath.getScheme())){
						File f = new File(uriPath.getPath());
						// Skipped when source and copy are the same file, since FileBackup returns
						// an existing copy as is and deleting the source would delete the copy.
						if (!f.equals(file))
							f.delete();
					}
					else if ("content".equals(uriPath.getScheme())){
						// For content URIs the deletion goes through the owning provider; its row
						// count is not checked.
						cordova.getActivity().getContentResolver().delete(uriPath, null, null);
					}
				}
				JSONObject fileInfo = getFileInfo(file.getAbsolutePath());
				callback.success(fileInfo);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.error(e.getLocalizedMessage());
			}
		});
	}

	/**
	 * Each arg is a URI or absolute path, and the reply is an array of getFileInfo objects in the
	 * same order. A failing entry sends an error on callback and the loop goes on with the rest.
	 */
	private void selectFiles(JSONArray args) {
		cordova.getThreadPool().execute(() -> {
			JSONArray outArray = new JSONArray();
			for (int i = 0; i < args.length(); i++) {
				String fileUri = args.optString(i, "");
				try {
					outArray.put(getFileInfo(fileUri));
				} catch (JSONException e) {
					e.printStackTrace();
					callback.error(e.getLocalizedMessage());
				}
			}
			callback.success(outArray);
		});
	}

	/**
	 * Runs on the calling thread. Only the name part of args[0] is used, to find entries under
	 * Download/Obsabex; the file at the given path itself is not deleted here.
	 */
	private void cleanupDeletedFile(JSONArray args) {
		try {
			// Получаем путь к файлу из аргументов
			String filePath = args.optString(0);

			// Проверяем, требуется ли удаление префикса "file://"
			if (filePath.startsWith("file://")) {
				filePath = filePath.substring(7); // Удаляем префикс "file://"
			}

			// Создаем экземпляр File для исходного файла
			File sourceFile = new File(filePath);

			// Удаляем файл из папки "Download/Obsabex"
			deleteFileFromDownloads(sourceFile.getName());

			// Asks the media scanner to rescan the path so the media index is refreshed for it.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(sourceFile));
			cordova.getActivity().sendBroadcast(intent);

			callback.success();
		} catch (Exception e) {
			e.printStackTrace();
			callback.error(e.getLocalizedMessage());
		}
	}
	/**
	 * Handles the older select call: args[0] may be an attachment object, which is echoed back, or
	 * a path string, described with getFileInfo; an empty string opens the picker. args[1] chooses
	 * between a single object and a one-element array.
	 */
	private void selectOrPickFiles(JSONArray args) {
		cordova.getThreadPool().execute(() -> {
			boolean multiple = args.optBoolean(1, false);

			try {
				JSONObject argOne = args.getJSONObject(0);
				if (!multiple) {
					callback.success(argOne);
				} else {
					JSONArray attachmentIds = new JSONArray();
					attachmentIds.put(argOne);
					callback.success(attachmentIds);
				}
			} catch (JSONException e) {
				// First argument is not an object: treat it as a file path, or open the picker if empty
				e.printStackTrace();
				String filePath = args.optString(0, "");
				try {
					if (filePath.isEmpty()) {
						// The picker answers later through onActivityResult, not here.
						startFilePickerIntent(multiple);
					} else {
						JSONObject fileInfo = getFileInfo(filePath);
						if (!multiple) {
							callback.success(fileInfo);
						} else {
							JSONArray attachmentIds = new JSONArray();
							attachmentIds.put(fileInfo);
							callback.success(attachmentIds);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					callback.error(e1.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * args[0] is the server base URL and args[1] the session object carrying clientFilePath and
	 * upload metadata. Every outcome is sent with keepCallback, so the JS callback stays open
	 * after each result.
	 */
	private void uploadFile(JSONArray args) {
		cordova.getThreadPool().execute(() -> {
			try {
				String serverPath = args.optString(0);
				JSONObject sessionDetail = args.optJSONObject(1);
				if (sessionDetail == null) {
					PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Invalid Parameters");
					pr.setKeepCallback(true);
					uploadCallback.sendPluginResult(pr);
					return;
				}
				String fileUri = sessionDetail.getString("clientFilePath");

				if( fileUri != null ) {
					if (fileUri.startsWith("/")) // File path instead of file uri
						fileUri = "file://" + fileUri;
					Uri file = Uri.parse(fileUri);

					Map<String, String> fileDetail = getFileDetailFromUri(cordova.getActivity(), file);
					if( fileDetail != null ) {
						// For non-legacy uploads the resolved path (absolute path for file:, the
						// URI string for content:) replaces clientFilePath; _upload reads it from
						// there and also sends it inside attachmentInfo.
						if( !sessionDetail.optBoolean("legacy", false)) {
							sessionDetail.put("clientFilePath", fileDetail.get("filePath"));
						}

						// _upload blocks this pool thread until the server answers.
						if (_upload(sessionDetail, serverPath)) {
							PluginResult pr = new PluginResult(PluginResult.Status.OK, true);
							pr.setKeepCallback(true);
							uploadCallback.sendPluginResult(pr);
						} else {
							PluginResult pr = new PluginResult(PluginResult.Status.ERROR, _errorMessage);
							pr.setKeepCallback(true);
							uploadCallback.sendPluginResult(pr);
						}
					}
					else {
						PluginResult pr = new PluginResult(PluginResult.Status.IO_EXCEPTION, _res.getString(R.string.FileNotFound));
						pr.setKeepCallback(true);
						uploadCallback.sendPluginResult(pr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PluginResult pr = new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
				pr.setKeepCallback(true);
				uploadCallback.sendPluginResult(pr);
			}
		});
	}

	private void ensureDirectories(JSONArray args) {
		boolean status = true;
		for (int i = 0; i < args.length(); i++) {
			String pathName = args.optString(i);
			if(pathName.startsWith("file://")){
				pathName = pathName.substring(7);
			}
			File dir = new File(pathName);
			if (!dir.exists())
				status = status && dir.mkdirs();
		}
		callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, status));
	}

	/**
	 * Launches the system document picker for any MIME type; request code 0 ties its result to
	 * onActivityResult.
	 */
	private void startFilePickerIntent(boolean multiple) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Lets handleFilePickerResults call takePersistableUriPermission on the returned URIs;
		// setFlags replaces any flags set before.
		intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		// Hint to the file picker to also display file storage (which a file may be stored)
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

		cordova.startActivityForResult(this, intent, 0);
	}

	/**
	 * Builds the picker reply. Each URI gets a persistable read and write grant, then is described
	 * with getFileInfo. Entries that throw JSONException are skipped; if none remain, callback
	 * gets an error.
	 */
	private void handleFilePickerResults(ArrayList<Uri> filesUri) {
		JSONArray fileAttachments = new JSONArray();

		for (Uri file : filesUri) {
			try {
				cordova.getActivity().getContentResolver().takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				JSONObject fileDetail = getFileInfo(file.toString());

				// m4a files are copied into the attachments folder with spaces removed, and the
				// copy replaces the picked entry. Example: "My Voice.m4a" gives filename "My
				// Voice", then "MyVoice"; FileBackup adds the source extension, so the copy is
				// "MyVoice.m4a".
				if (fileDetail.getString("ext").toLowerCase().contains("m4a")) {
					try {

						// Copying the file that need adjusting name
						String normalizedFileName = fileDetail.getString("filename");
						normalizedFileName = normalizedFileName.replaceAll("\\s+", ""); // Remove spaces

						File copiedFile = FileBackup(file, normalizedFileName);

						// When FileBackup returns null this line throws, and the catch below keeps
						// the original entry.
						fileDetail = getFileInfo(copiedFile.toURI().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (fileDetail != null)
					fileAttachments.put(fileDetail);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		if (fileAttachments.length() > 0) {
			callback.success(fileAttachments);
		} else {
			callback.error("Unable to find or access selected files.");
		}
	}

	/**
	 * Turns an absolute path into a file: URI, reads name, size and path, and splits the name at
	 * its last dot: "scan.v2.pdf" gives filename "scan.v2" and ext "pdf", "README" gives ext "".
	 * path and fullPath carry the same value. Throws when no name is found, e.g. for an unknown
	 * scheme or a content URI with no row.
	 */
	private JSONObject getFileInfo(String uriPath) throws JSONException {
		JSONObject fileInfo = null;
		uriPath = uriPath.startsWith("/") ? "file://" + uriPath : uriPath;
		Uri file = Uri.parse(uriPath);
		Map<String, String> fileAttachmentDetail = getFileDetailFromUri(cordova.getActivity(), file);
		if (fileAttachmentDetail != null) {
			fileInfo = new JSONObject();
			String fullFilename = fileAttachmentDetail.get("fileName");
			if (fullFilename == null)
				throw new JSONException(_res.getString(R.string.FileNotFound));
			String fullPath = fileAttachmentDetail.get("filePath");
			int i = fullFilename.lastIndexOf(".");
			String filename, ext;
			if (i != -1) {
				ext = fullFilename.substring(i + 1);
				filename = fullFilename.substring(0, i);
			} else {
				filename = fullFilename;
				ext = "";
			}
			fileInfo.put("filename", filename);
			fileInfo.put("name", fullFilename);
			// getFileDetailFromUri stores the size as text; it is parsed back to a number here.
			fileInfo.put("size", Long.parseLong(fileAttachmentDetail.get("fileSize")));
			fileInfo.put("path", fullPath);
			fileInfo.put("fullPath", fullPath);
			fileInfo.put("ext", ext);
		}

		return fileInfo;
	}

	/**
	 * Below Android 10 the folder sits under external storage, from 10 on under the app's private
	 * files dir. The path is computed once and cached; the mkdirs result is not checked.
	 */
	private String getAttachmentsPath() {
		if (_attachmentsPath == null) {
			String folderLocation = Environment.getExternalStorageDirectory().getAbsolutePath();

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				folderLocation = cordova.getContext().getFilesDir().getAbsolutePath();

			File fDir = new File(folderLocation, "/Documents/Obsabex/Attachments");
			fDir.mkdirs();
			_attachmentsPath = fDir.getAbsolutePath();
		}
		return _attachmentsPath;
	}

	/**
	 * Returns null only for a null URI. file: URIs are read from the File; content: URIs from the
	 * provider's display name and size, with the URI string as filePath. Any other scheme, or a
	 * content query with no row, gives an empty map.
	 */
	private Map<String, String> getFileDetailFromUri(Context context, Uri fileUri) {
		Map<String, String> details = null;
		if (fileUri != null) {
			details = new HashMap<>();

			if ("file".equals(fileUri.getScheme())) {
				File file = new File(fileUri.getPath());
				details.put("fileName", file.getName());
				details.put("fileSize", Long.toString(file.length()));
				details.put("filePath", file.getAbsolutePath());

			}
			else if ("content".equals(fileUri.getScheme())) {
				ContentResolver contentResolver = context.getContentResolver();
				// A null projection returns all columns, including the OpenableColumns read below.
				Cursor cursor = contentResolver.query(fileUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

					details.put("fileName", cursor.getString(nameIndex));
					details.put("fileSize", Long.toString(cursor.getLong(sizeIndex)));
					details.put("filePath", fileUri.toString());
				}
				if (cursor != null)
					cursor.close();
			}
		}
		return details;
	}

	/**
	 * Copies the content behind a URI into the attachments folder and returns the copy. A blank
	 * newFile keeps the source name. A newFile without a dot takes the source extension, so
	 * "report" with source "scan.pdf" gives "report.pdf". Returns null when the source has no name
	 * (no provider row, or a scheme other than file: and content:), when the name escapes the
	 * attachments folder, or when the copy fails.
	 */
	private File FileBackup(Uri file, String newFile) {
		// Get file name
		String fileName = getFileDetailFromUri(cordova.getActivity(), file).get("fileName");
		// No name means the source could not be resolved, so there is nothing to copy.
		if (fileName == null)
			return null;
		if(newFile != null && !newFile.trim().isEmpty()) {
			if(newFile.lastIndexOf(".")==-1) {
				int i = fileName.lastIndexOf(".");
				if (i != -1)
					newFile = newFile +'.'+fileName.substring(i + 1);
			}
			fileName = newFile;
		}

		File tempFile = attachmentFile(fileName);
		if (tempFile == null) {
			Log.e(TAG, "Invalid file name " + fileName);
			return null;
		}
		try {
			// When the source already is this copy it is returned as is; opening a
			// FileOutputStream on it would truncate the file before reading. Any other existing
			// file of that name is overwritten.
			if (tempFile.exists()) {
				Uri tempUri = Uri.fromFile(tempFile);
				if (tempUri.equals(file)) {
					return tempFile;
				}
			}

			// openInputStream serves both file: and content: URIs.
			InputStream inputStream = cordova.getActivity().getContentResolver().openInputStream(file);
			if (inputStream == null) {
				throw new FileNotFoundException("File not found.");
			}

			OutputStream outputStream = new FileOutputStream(tempFile);
			// 1 KB chunks; read returns -1 at end of stream, which ends the loop.
			byte[] buffer = new byte[1024];
			int length;

			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// On Android 10 and above every backup is also published under Download/Obsabex.
		copyFileToDownloads(cordova.getActivity(), tempFile);
		return tempFile;
	}

	/**
	 * Resolves name under the attachments folder and returns it only if its canonical path lies
	 * inside. The separator appended to base stops a sibling such as ".../Attachments2/x" from
	 * matching. Example: "../x" canonicalizes to .../Obsabex/x and yields null; an IOException
	 * also yields null.
	 */
	private File attachmentFile(String name) {
		File file = new File(getAttachmentsPath(), name);
		try {
			String base = new File(getAttachmentsPath()).getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Android 10 and above only. Every Downloads entry whose relative path contains
	 * "Download/Obsabex" and whose URI-decoded name matches is deleted, so duplicates all go. Errors
	 * are only logged.
	 */
	private void deleteFileFromDownloads(String fileName) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				String[] projection = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH};
				Uri sourceUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
				// Lists every Downloads row visible to the app and filters in code instead of with
				// a selection.
				try (Cursor cursor = cordova.getContext().getContentResolver().query(sourceUri, projection, null, null, null)) {
					int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
					int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
					int relativePathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH);

					while (cursor.moveToNext()) {
						long id = cursor.getLong(idColumnIndex);
						String name = cursor.getString(nameColumnIndex);
						String relativePath = cursor.getString(relativePathColumnIndex);

						// Decoding both sides makes "a%20b" match "a b".
						if (relativePath.contains("Download/Obsabex") && Uri.decode(name).equals(Uri.decode(fileName))) {
							Uri destinationUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
							cordova.getContext().getContentResolver().delete(destinationUri, null, null);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "File delete error " + e.toString());
			}
		}
	}
	/**
	 * Android 10 and above only. Inserts a new Downloads row under Download/Obsabex on each call.
	 * The MIME type comes from DocumentFile, with "application/octet-stream" as fallback. Errors
	 * are only logged.
	 */
	private void copyFileToDownloads(Context context, File file) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				String folderName = Environment.DIRECTORY_DOWNLOADS + File.separator + "Obsabex";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
				values.put(MediaStore.Downloads.MIME_TYPE, DocumentFile.fromFile(file).getType() != null ? DocumentFile.fromFile(file).getType() : "application/octet-stream");
				values.put(MediaStore.Downloads.RELATIVE_PATH, folderName);
				values.put(MediaStore.Downloads.SIZE, file.length());
				ContentResolver resolver = cordova.getContext().getContentResolver();
				// The row is created first; the bytes are then streamed into the URI that insert
				// returns.
				Uri destinationUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);


				InputStream inputStream = new FileInputStream(file);
				OutputStream outputStream = cordova.getContext().getContentResolver().openOutputStream(destinationUri);

				byte[] buffer = new byte[1024];
				int length;

				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "Error Copy To Download " + e.getMessage());
			}
		}
	}



	/**
	 * Sends one multipart POST to serverPath + "/JSONAttachments.svc/UploadAttachment" and returns
	 * true only on HTTP 200. On any other outcome _errorMessage carries the reason. The file is
	 * always re-copied through FileBackup first, so what gets sent is the copy in the attachments
	 * folder.
	 */
	private boolean _upload(JSONObject sessionDetail, String serverPath) throws JSONException {
		// Becomes true only on HTTP 200.
		boolean retVal = false;

		String filename = sessionDetail.optString("clientFilePath", "");
		String newFileName = sessionDetail.optString("newFileName", "");
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(cordova.getActivity().getApplicationContext());
		// An ongoing notification is posted before any work, so a failure still ends as a visible
		// failed notice.
		NotificationCompat.Builder builder = this.setNotification(R.string.Uploading, R.string.UploadingFile, filename);
		notifyManager(notificationManager, builder, R.integer.UploadNoteId);
		try {
			if (filename.startsWith("/")) // File path instead of file uri
				filename = "file://" + filename;
			Uri uri = Uri.parse(filename);
			// Copying file from uri into Attachment directory
			File file = this.FileBackup(uri, newFileName);
			// A missing or empty copy fails here, before any connection is opened.
			if (file == null || file.length() <= 0) {
				throw new Exception("The file is invalid or corrupted and cannot be used.");
			}
			FileInputStream fileInputStream = new FileInputStream(file);

			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// The boundary separates the single part; the closing line adds "--" after it.
			String boundary = "*****";

			// Server URL
			URL url = new URL(serverPath + "/JSONAttachments.svc/UploadAttachment");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Chunked streaming sends the body as it is written instead of buffering it all to
			// learn its length.
			conn.setChunkedStreamingMode(1024);

			// Enable POST method
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Keep-Alive", "timeout=1000, max=2000");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition:form-data;");

			// Legacy servers read each field from the header line; newer ones get the whole
			// session object, filename included, as one quoted JSON string in attachmentInfo.
			if( sessionDetail.optBoolean("legacy", false)) {

				String sessionId = sessionDetail.getString("sessionId");
				String attachmentId = sessionDetail.getString("attachmentId");
				String tableName = sessionDetail.getString("tableName");
				String tableKey = sessionDetail.getString("tableKey");
				String description = sessionDetail.getString("description");

				outputStream.writeBytes("Content-Disposition: form-data;");
				outputStream.writeBytes("sessionId=\"" + sessionId + "\";");
				outputStream.writeBytes("tableName=\"" + tableName + "\";");
				outputStream.writeBytes("tableKey=\"" + tableKey + "\";");
				outputStream.writeBytes("filename=\"" + file.getName() + "\";");
				outputStream.writeBytes("filename=\"" + convertStringToUTF8(file.getName()) + "\";");
				outputStream.writeBytes("surrogateId=\"" + attachmentId + "\";");
				outputStream.writeBytes("description=\"" + description + "\";");
			} else {
				// The name is stored one char per UTF-8 byte so writeBytes emits UTF-8, see
				// convertStringToUTF8.
				sessionDetail.put("filename", convertStringToUTF8(file.getName()));
				outputStream.writeBytes("attachmentInfo=" + JSONObject.quote(sessionDetail.toString()) + ";");
			}

			// The blank line ends the part headers; the file bytes follow.
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(lineEnd);

			// Read file
			int bytesAvailable = fileInputStream.available();
			// available() sizes each chunk as the bytes left in the file, capped at this 1 MB
			// limit.
			int maxBufferSize = UPLOAD_BUFFER_SIZE_MB * 1024 * 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			long totalSize = file.length();
			int progress;
			long progressSize = 0;

			JSONObject notificationJson = new JSONObject();
			// Shows an empty 0 of 100 bar before the first chunk is sent.
			notificationJson.put("max_progress", 100);

			builder = updateNotification(builder, notificationJson);

			notifyManager(notificationManager, builder, R.integer.UploadNoteId);

			// The loop ends when a read returns 0 or -1; once available() reaches 0 the next read
			// asks for 0 bytes and returns 0. progress = progressSize * 100 / totalSize, e.g.
			// 1048576 of 2621440 bytes gives 40.
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				progressSize += bytesRead;
				progress = (int) ((progressSize * 100) / totalSize);
				// Update progress bar

				notificationJson = new JSONObject();
				notificationJson.put("max_progress", 100);
				notificationJson.put("current_progress", progress);
				builder = updateNotification(builder, notificationJson);

				notifyManager(notificationManager, builder, R.integer.UploadNoteId);
			}

			notificationJson = new JSONObject();

			// Resource ids go in as ints and are resolved by updateNotification; with no
			// max_progress it calls setProgress(0, 0, false), which removes the bar while the
			// server processes.
			notificationJson.put("title", R.string.Uploading);
			notificationJson.put("content", R.string.Processing);
			notificationJson.put("filename", filename);

			builder = updateNotification(builder, notificationJson);

			notifyManager(notificationManager, builder, R.integer.UploadNoteId);

			// Closing delimiter, --*****--, ends the multipart body.
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			fileInputStream.close();
			outputStream.flush();
			outputStream.close();

			// getResponseCode waits for the server's reply after the body is closed.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				retVal = true;
			} else {
				String serverResponseMessage = conn.getResponseMessage();
				// A non-empty status message becomes the error text through the catch below;
				// otherwise the text is "HTTP " plus the code, e.g. "HTTP 500".
				if (serverResponseMessage.length() > 0) {
					throw new Exception(serverResponseMessage);
				}
				_errorMessage = "HTTP " + conn.getResponseCode();
			}

		} catch (Exception e) {
			e.printStackTrace();
			_errorMessage = e.getLocalizedMessage();
		}

		// Success removes the notification; failure turns it into a notice that can be swiped
		// away.
		if (retVal)
			 clearNotification(notificationManager, R.integer.UploadNoteId);
		else {
			JSONObject notificationJson = new JSONObject();
			notificationJson.put("title", R.string.UploadFailed);
			notificationJson.put("content", R.string.UploadError);
			notificationJson.put("filename", filename);
			builder = updateNotification(builder, notificationJson);
			builder.setOngoing(false);
			notifyManager(notificationManager, builder, R.integer.UploadNoteId);
		}
		return retVal;
	}
	/**
	 * Builds the ongoing upload notification on channel "am_push_channel_default_no_sound", with
	 * filename filling the format placeholder of contentId. Tapping it opens MainActivity; recent
	 * Android versions require PendingIntents to state their mutability, hence FLAG_IMMUTABLE.
	 */
	private NotificationCompat.Builder setNotification(int titleId, int contentId, String filename) {
		String contentTitle = _res.getString(titleId);
		String contentText  = String.format(_res.getString(contentId), filename);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(cordova.getActivity().getApplicationContext(),"am_push_channel_default_no_sound");

		PendingIntent resultPendingIntent = PendingIntent.
				getActivity(
						cordova.getActivity().getApplicationContext(), 0,
						new Intent(cordova.getActivity(), MainActivity.class),
						PendingIntent.FLAG_IMMUTABLE);

		builder.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(false)		// Keep notification after tapping on it
				.setOngoing(true)			// Disallow swiping to dismiss the notification
				.setSmallIcon(R.drawable.logo);

		return builder;
	}

	/**
	 * Applies a partial update: title and content are resource ids, where -1 keeps the current
	 * text, and max_progress 0 hides the bar. Content is formatted with filename when one is
	 * given, otherwise used as is.
	 */
	private NotificationCompat.Builder updateNotification(NotificationCompat.Builder builder, JSONObject notification) {
		int max_progress, current_progress, newtitle, newcontent;
		String filename;
		boolean is_progress_indeterminate;

		newtitle                = notification.optInt("title", -1);
		newcontent              = notification.optInt("content", -1);
		filename                = notification.optString("filename",null );
		max_progress            = notification.optInt("max_progress", 0);
		current_progress        = notification.optInt("current_progress", 0);
		is_progress_indeterminate = notification.optBoolean("progress_indeterminate", false);

		builder.setProgress(max_progress, current_progress, is_progress_indeterminate);
		if( newtitle != -1 )
			builder.setContentTitle(_res.getString(newtitle));
		if( newcontent != -1 ) {
			builder.setContentText(filename == null ? _res.getString(newcontent) : String.format(_res.getString(newcontent), filename));
		}

		return builder;
	}

	/**
	 * The resource id R.integer.UploadNoteId itself serves as the notification id, so every update
	 * and the final cancel target the same single notification.
	 */
	private void clearNotification(NotificationManagerCompat notificationManager, int noteId) {
		notificationManager.cancel(noteId);
	}

	private void notifyManager(NotificationManagerCompat notificationManager, NotificationCompat.Builder builder, int noteId) {
		notificationManager.notify(noteId, builder.build());
	}
}
