package net.lanrolor.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.WindowManager;

import java.security.KeyStore;

import net.lanrolor.wms.stubs.BiometricSensor;
import net.lanrolor.wms.stubs.WebEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BiometricLoginTest extends AppTest {
    static final String SECURITY = SERVER + "/clientindex.php#client/security", ALIAS = "wms.biometric.client.alpha.wms.example";

    @Before public void device() throws Exception {
        enrollBiometrics();
        cache(registry(now() + 3600, "https://login.wms-hub.example/", SERVER, OTHER));
    }

    SharedPreferences saved() { return activity.getSharedPreferences("biometric-login", 0); }

    boolean post(String origin, boolean mainFrame, String message) { return WebEngine.post(web(), "WmsCredentials", origin, mainFrame, message); }

    String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    void click(int button) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    void turnOn() throws Exception {
        start();
        WebEngine.follow(web(), SECURITY);
        settle();
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().endsWith("(\"client\",true,false);"));
        post(SERVER, true, "{\"action\":\"remember\",\"username\":\"ann\",\"password\":\"s3cret pass\"}");
        BiometricSensor.succeed();
        settle();
    }

    @Test public void turningOnStoresTheLoginEncrypted() throws Exception {
        turnOn();
        assertTrue(saved().getBoolean("enabled", false));
        assertTrue(saved().getString(ALIAS, "").contains("\"iv\""));
        assertFalse(saved().getString(ALIAS, "").contains("s3cret"));
        assertEquals("|Biometric sign-in is on. Reopening this app will require your biometrics.", dialogText());
    }

    @Test public void reopeningStaysLockedUntilTheLoginIsFilledIn() throws Exception {
        turnOn();
        controller.pause().stop();
        assertEquals("Unlock to continue", message());
        assertEquals(View.INVISIBLE, web().getVisibility());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        controller.destroy();
        start();
        assertEquals("https://login.wms-hub.example/?portal=client", url());
        assertEquals("Unlock to continue", message());
        assertEquals(View.INVISIBLE, web().getVisibility());
        BiometricSensor.succeed();
        settle();
        String filled = shadowOf(web()).getLastEvaluatedJavascript();
        assertTrue(filled, filled.contains("\"username\":\"ann\"") && filled.contains("\"password\":\"s3cret pass\"") && filled.contains("requestSubmit()"));
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test public void turningOffAsksFirstAndRemovesTheKey() throws Exception {
        turnOn();
        post(SERVER, true, "{\"action\":\"forget\"}");
        assertEquals("Turn off biometric sign-in?|Your saved password will be removed from this device.", dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved().getBoolean("enabled", true));
        assertFalse(saved().contains(ALIAS));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.containsAlias(ALIAS));
    }

    @Test public void loggingOutRemovesTheLoginAtOnce() throws Exception {
        turnOn();
        post(SERVER, true, "{\"action\":\"logout\"}");
        assertFalse(saved().getBoolean("enabled", true));
        assertFalse(saved().contains(ALIAS));
    }

    @Test public void onlyTheSecurityPageOfTheOpenServerMayTurnItOn() throws Exception {
        start();
        WebEngine.follow(web(), SECURITY);
        settle();
        String remember = "{\"action\":\"remember\",\"username\":\"ann\",\"password\":\"pw\"}";
        assertFalse(post("https://elsewhere.example", true, remember));
        assertTrue(post(OTHER, true, remember));
        post(SERVER, false, remember);
        for (String[] login : new String[][]{{"", "pw"}, {"ann", ""}, {"a".repeat(321), "pw"}, {"ann", "p".repeat(4097)}})
            post(SERVER, true, "{\"action\":\"remember\",\"username\":\"" + login[0] + "\",\"password\":\"" + login[1] + "\"}");
        WebEngine.follow(web(), SERVER + "/clientindex.php#client/tickets");
        settle();
        post(SERVER, true, remember);
        assertFalse(BiometricSensor.prompting());
        WebEngine.follow(web(), SECURITY);
        settle();
        post(SERVER, true, remember);
        assertTrue(BiometricSensor.prompting());
    }

    @Test public void anUnlockErrorLocksAndUsePasswordOpensTheHubLogin() throws Exception {
        turnOn();
        controller.pause().stop().destroy();
        start();
        BiometricSensor.fail(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, "No biometrics enrolled");
        settle();
        assertEquals("App locked|Unlock with your biometrics, or remove the saved sign-in and enter your password.", dialogText());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://login.wms-hub.example/?portal=client", url());
        assertFalse(saved().getBoolean("enabled", true));
        assertEquals("", activity.getSharedPreferences("servers", 0).getString("last_host", ""));
    }
}
