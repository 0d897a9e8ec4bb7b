package net.lanrolor.wms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.lanrolor.wms.stubs.BiometricSensor;
import net.lanrolor.wms.stubs.Hub;
import net.lanrolor.wms.stubs.WebEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The README's start: the host's part around the app under Robolectric. It starts the hub stand-in
 * with the origins of -Dhub (empty: no hub), on a device with enrolled biometrics starts
 * MainActivity, follows -Dopen if given, posts -Dpost from that page as its script would (a
 * recognised finger answers the prompt), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void run() throws Exception {
        ShadowBiometricManager sensor = Shadow.extract(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        String origins = System.getProperty("hub", "https://alpha.wms.example,https://beta.wms.example");
        Process hub = origins.isEmpty() ? null : Hub.start(origins.split(","));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTest.settle();
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            WebView web = (WebView) root.getChildAt(1);
            if (!System.getProperty("open", "").isEmpty()) WebEngine.follow(web, System.getProperty("open"));
            AppTest.settle();
            if (!System.getProperty("post", "").isEmpty()) {
                Uri page = Uri.parse(web.getUrl());
                System.out.println("page posts: " + WebEngine.post(web, "WmsCredentials", "https://" + page.getHost(), true, System.getProperty("post")));
                if (BiometricSensor.prompting()) BiometricSensor.succeed();
                AppTest.settle();
            }
            System.out.println("message: " + ((TextView) root.getChildAt(0)).getText());
            System.out.println("web view: " + (web.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", at " + shadowOf(web).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        } finally {
            if (hub != null) { hub.destroy(); hub.waitFor(); }
        }
    }
}
