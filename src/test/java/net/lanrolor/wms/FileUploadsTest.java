package net.lanrolor.wms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileUploadsTest extends AppTest {
    final List<Uri[]> answers = new ArrayList<>();

    /** The page asks for files of these types. */
    void choose(int mode, String... types) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), answers::add, params));
    }

    Intent pick(int item) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Add attachment", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(item);
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void aPhotoTakenWithTheCameraIsAttachedOnce() throws Exception {
        cache(registry(now() + 3600, null, SERVER));
        start();
        shadowOf(activity).clearNextStartedActivities();
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        Intent camera = pick(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://net.lanrolor.wms.client.uploads/camera/" + photo.getLastPathSegment(), photo.toString());
        File file = new File(activity.getCacheDir(), "camera/" + photo.getLastPathSegment());
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(new byte[]{(byte) 0xFF, (byte) 0xD8}); }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
        controller.pause().stop().destroy();
        assertFalse(file.exists());
    }

    @Test public void pickedFilesAndCancelledChoosersAnswerThePageOnce() throws Exception {
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera/upload-old.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        cache(registry(now() + 3600, null, SERVER));
        start();
        assertFalse(old.exists());
        shadowOf(activity).clearNextStartedActivities();

        choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", ".pdf", "application/pdf");
        Intent picker = pick(1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData picked = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.pdf"));
        picked.addItem(new ClipData.Item(Uri.parse("content://net.lanrolor.wms.client.uploads/camera/x.jpg")));
        for (int i = 0; i < 25; i++) picked.addItem(new ClipData.Item(Uri.parse("content://documents/" + i)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals(1, answers.size());
        assertEquals(18, answers.get(0).length);
        assertEquals("content://documents/0", answers.get(0)[0].toString());

        // Not images: straight to the picker. A cancelled picker, a dismissed dialog and a chooser
        // that a newer one replaces each answer null, once.
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf");
        picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", picker.getType());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/jpeg");
        ShadowAlertDialog.getLatestDialog().cancel();
        settle();
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "text/plain");
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "text/plain");
        assertEquals(4, answers.size());
        for (int i = 1; i < 4; i++) assertNull(answers.get(i));
    }
}
