package net.lanrolor.wms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;

import net.lanrolor.wms.stubs.BiometricSensor;
import net.lanrolor.wms.stubs.Hub;
import net.lanrolor.wms.stubs.WebEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start: the host's part around the app under Robolectric. It starts the hub stand-in
 * with the origins of -Dhub (empty: no hub), on a device with enrolled biometrics starts
 * MainActivity, follows -Dopen if given, posts -Dpost from that page as its script would (a
 * recognised finger answers the prompt), and prints what the screen shows.
 */
public class StartApp extends AppTest {
    @Test public void run() throws Exception {
        enrollBiometrics();
        String origins = System.getProperty("hub", "https://alpha.wms.example,https://beta.wms.example");
        Process hub = origins.isEmpty() ? null : Hub.start(origins.split(","));
        try {
            start();
            if (!System.getProperty("open", "").isEmpty()) WebEngine.follow(web(), System.getProperty("open"));
            settle();
            if (!System.getProperty("post", "").isEmpty()) {
                String origin = "https://" + Uri.parse(web().getUrl()).getHost();
                System.out.println("page posts: " + WebEngine.post(web(), "WmsCredentials", origin, true, System.getProperty("post")));
                if (BiometricSensor.prompting()) BiometricSensor.succeed();
                settle();
            }
            System.out.println("message: " + message());
            System.out.println("web view: " + (web().getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", at " + url());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        } finally {
            if (hub != null) { hub.destroy(); hub.waitFor(); }
        }
    }
}
