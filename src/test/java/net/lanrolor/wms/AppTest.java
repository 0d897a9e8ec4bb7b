package net.lanrolor.wms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** Starts MainActivity as the device does, with the registry cached or served, and reads its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SERVER = "https://alpha.wms.example", OTHER = "https://beta.wms.example";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void freshRegistry() {
        ServerRegistry.hosts.clear();
        ServerRegistry.hosts.add("login.wms-hub.example");
        ServerRegistry.loginURL = "https://portal.wms-hub.example/unified-login/index.php";
    }

    @After public void registryThreadsEnd() throws Exception { settle(); }

    static String registry(long expiresAt, String loginURL, String... origins) throws Exception {
        JSONArray servers = new JSONArray();
        for (String origin : origins) servers.put(new JSONObject().put("origin", origin));
        JSONObject registry = new JSONObject().put("version", 1).put("expires_at", expiresAt).put("servers", servers);
        return (loginURL == null ? registry : registry.put("login_url", loginURL)).toString();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static void cache(String registry) {
        RuntimeEnvironment.getApplication().getSharedPreferences("servers", 0).edit().putString("registry", registry).commit();
    }

    /** The registry's background download has ended and what it posted has run. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getClassName().equals(ServerRegistry.class.getName())) { thread.join(30000); break; }
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    MainActivity start() throws Exception { return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }

    /** The device has enrolled strong biometrics. */
    static void enrollBiometrics() {
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    ViewGroup screen() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    WebView web() { return (WebView) screen().getChildAt(1); }

    String message() { return ((TextView) screen().getChildAt(0)).getText().toString(); }

    String url() { return shadowOf(web()).getLastLoadedUrl(); }
}
