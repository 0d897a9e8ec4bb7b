package net.lanrolor.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
    @Test public void cachedRegistryOpensTheCentralLogin() throws Exception {
        cache(registry(now() + 3600, null, SERVER, OTHER));
        start();
        assertEquals("https://portal.wms-hub.example/unified-login/index.php?portal=client", url());
        assertTrue(MainActivity.trusted(android.net.Uri.parse(SERVER + "/clientindex.php")));
    }

    @Test public void noCacheAndNoHubAsksToRetryOrClose() throws Exception {
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Unable to load WMS servers", shadowOf(dialog).getTitle().toString());
        assertEquals(View.INVISIBLE, web().getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }
}
