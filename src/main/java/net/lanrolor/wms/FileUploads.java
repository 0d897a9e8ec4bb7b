/*
 * Serves WebView file inputs by opening either the system document picker or a camera capture into
 * a cache file shared through a FileProvider, then returning the chosen content URIs to the page's
 * callback. open stores the callback and starts one flow; the activity is expected to pass results
 * for REQUEST to result, which answers and clears the callback, while cancel answers it with null.
 * Capture files are tracked for deletion in destroy, and the constructor removes capture files
 * left over for more than a day.
 */
package net.lanrolor.wms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

final class FileUploads {
    /**
     * The picker and the camera share this request code, so result tells them apart by whether the
     * capture file has any bytes.
     */
    static final int REQUEST = 0x1007;

    private final Activity activity;
    private final ArrayList<File> temporaryFiles = new ArrayList<>();
    private ValueCallback<Uri[]> callback;
    private Uri cameraUri;
    private File cameraFile;

    FileUploads(Activity activity) {
        this.activity = activity;
        File[] files = new File(activity.getCacheDir(), "camera").listFiles();
        if (files == null) return;
        // Example: an upload- file last modified 25 hours ago is deleted; one from an hour ago is
        // kept.
        for (File file : files)
            if (file.getName().startsWith("upload-") && System.currentTimeMillis() - file.lastModified() > DateUtils.DAY_IN_MILLIS)
                file.delete();
    }

    boolean open(ValueCallback<Uri[]> selected, WebChromeClient.FileChooserParams params) {
        // An earlier unanswered callback is answered with null before it is replaced.
        cancel();
        callback = selected;
        boolean imageAsked = false;
        for (String type : params.getAcceptTypes())
            if (type != null && (type.startsWith("image/") || type.equals(".jpg") || type.equals(".jpeg") || type.equals(".png")))
                imageAsked = true;
        if (imageAsked) {
            new AlertDialog.Builder(activity)
                .setTitle("Add attachment")
                .setItems(new String[]{"Take photo", "Choose photo or file"}, (dialog, which) -> {
                    if (which == 0) camera();
                    else picker(params);
                })
                .setOnCancelListener(dialog -> cancel())
                .show();
        } else {
            picker(params);
        }
        // Returning true tells the WebView the chooser is handled and the callback will be
        // answered.
        return true;
    }

    private void picker(WebChromeClient.FileChooserParams params) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
            ArrayList<String> types = new ArrayList<>();
            for (String type : params.getAcceptTypes()) {
                if (type != null && type.contains("/") && !type.equals("*/*")) types.add(type);
            }
            if (types.size() == 1) intent.setType(types.get(0));
            else if (types.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception unavailable) {
            // If no app can handle the intent, the page still gets an answer (null).
            cancel();
        }
    }

    private void camera() {
        try {
            File directory = new File(activity.getCacheDir(), "camera");
            directory.mkdirs();
            cameraFile = File.createTempFile("upload-", ".jpg", directory);
            // Track every capture file even if it is later cancelled so the
            // destroy() cleanup below reclaims space from unused photos too.
            temporaryFiles.add(cameraFile);
            // The authority must match the app's FileProvider, and add() later rejects URIs from
            // that same authority.
            cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".uploads", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                // Grant access both through the flags and through ClipData.
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI so the read and write grants reach the camera app.
            intent.setClipData(ClipData.newRawUri("Photo", cameraUri));
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception unavailable) {
            cancel();
        }
    }

    void result(int code, Intent data) {
        if (callback == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        if (code == Activity.RESULT_OK) {
            // Use the captured photo only if the camera actually wrote to it;
            // otherwise fall back to whatever the returned intent carries.
            if (cameraUri != null && cameraFile != null && cameraFile.length() > 0) {
                uris.add(cameraUri);
            } else if (data != null) {
                if (data.getClipData() != null) {
                    // At most 20 selected items are passed to the page.
                    int safeCount = Math.min(data.getClipData().getItemCount(), 20);
                    for (int index = 0; index < safeCount; index++) add(uris, data.getClipData().getItemAt(index).getUri());
                } else add(uris, data.getData());
            }
        }
        ValueCallback<Uri[]> pending = callback;
        // The callback is cleared before it is invoked, so a later cancel cannot answer it a
        // second time.
        callback = null;
        if (cameraUri != null) activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraUri = null;
        cameraFile = null;
        // No usable URI gives null, which the WebView treats as no selection.
        pending.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    private void add(ArrayList<Uri> uris, Uri uri) {
        // Only content URIs are kept, and not ones from this app's own upload provider, so file:
        // URIs and the app's capture files cannot come back through the picker.
        if (uri != null && "content".equals(uri.getScheme()) && !activity.getPackageName().concat(".uploads").equals(uri.getAuthority())) {
            uris.add(uri);
        }
    }

    void cancel() {
        if (callback != null) {
            callback.onReceiveValue(null);
            callback = null;
        }
        // Grants given to the camera app for the capture file are withdrawn when a request ends.
        if (cameraUri != null) activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraUri = null;
        cameraFile = null;
    }

    void destroy() {
        cancel();
        // Delete every file created for camera captures.
        for (File file : temporaryFiles) file.delete();
        temporaryFiles.clear();
    }
}
