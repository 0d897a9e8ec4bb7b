/*
 * Keeps a WMS sign-in behind device biometrics inside the app's WebView. Credentials posted from
 * the Security page are encrypted with a per-host AES-GCM key in the Android keystore that needs
 * user authentication, and the ciphertext is stored in preferences. After stop and refreshLogin,
 * the page stays hidden until a biometric prompt decrypts the credentials, which pageFinished then
 * types into the central login form and submits. The constructor registers a web message listener
 * for remember, forget and logout actions sent by an asset script that pageFinished injects on
 * dashboard pages, and each flow ends by re-running pageFinished.
 */
package net.lanrolor.wms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class BiometricLogin {
    private final Activity activity;
    private final WebView web;
    private String script = "";
    private boolean supported;
    /**
     * Set only by a successful save or unlock and cleared by stop or forget, so after a stop every
     * later page load is held locked while biometrics are enabled.
     */
    private boolean unlocked;
    /**
     * Limits pageFinished to one automatic unlock prompt per foreground session; later attempts
     * come from the locked dialog.
     */
    private boolean attempted;
    /**
     * Once true, pageFinished will not autofill the login form again until an unlock or save
     * resets it.
     */
    private boolean submitted;
    private boolean foreground;
    /**
     * Decrypted username and password, held only until pageFinished submits them or a reset clears
     * them.
     */
    private JSONObject unlockedCredentials;
    private JSONObject pending;
    private String pendingHost;
    private long pendingAt;
    /**
     * Non-null while a biometric prompt is open; each prompt callback compares it with its own
     * signal to ignore stale results.
     */
    private CancellationSignal cancellation;
    /**
     * True while the prompt is for unlocking rather than saving, which decides where a cancel or
     * error leads.
     */
    private boolean unlocking;
    private AlertDialog lockedDialog;

    BiometricLogin(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // The "servers" store's host is copied here only when this store has no host of its own
        // but already holds a saved entry for that host.
        String saved = activity.getSharedPreferences("servers", Activity.MODE_PRIVATE).getString("last_host", "");
        if (!prefs().contains("last_host") && prefs().contains(alias(saved))) {
            prefs().edit().putString("last_host", saved).apply();
        }
        // If the asset cannot be read the constructor returns early, leaving supported false, so
        // no listener is added and available() reports false.
        try (InputStream input = activity.getAssets().open("biometric-login.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            script = output.toString("UTF-8");
        } catch (Exception ignored) {
            return;
        }
        // BiometricPrompt needs API 28, and the listener needs WebView support for
        // WEB_MESSAGE_LISTENER.
        supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (!supported) return;
        WebViewCompat.addWebMessageListener(web, "WmsCredentials", trustedOrigins(),
            (view, message, origin, mainFrame, replyProxy) -> {
                Uri current = current();
                // Drops messages from subframes, from non-dashboard pages and from an origin whose
                // host differs from the page now loaded.
                if (!mainFrame || !dashboard(current) || !origin.getHost().equals(current.getHost())) return;
                try {
                    JSONObject body = new JSONObject(message.getData());
                    String action = body.optString("action");
                    // Logout removes the saved entry and sets submitted so a later login page is
                    // not autofilled.
                    if (action.equals("logout")) {
                        forget(savedHost(current));
                        unlockedCredentials = null;
                        submitted = true;
                        applyVisibility();
                    } else if (security(current) && (!enabled() || unlocked)) if (action.equals("remember") && available()) {
                        String username = body.optString("username"), password = body.optString("password");
                        // Blank fields, usernames over 320 characters and passwords over 4096
                        // characters are ignored without any message.
                        if (username.isEmpty() || username.length() > 320 || password.isEmpty() || password.length() > 4096) return;
                        save(current.getHost(), new JSONObject().put("username", username).put("password", password));
                    } else if (action.equals("forget")) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Turn off biometric sign-in?")
                                .setMessage("Your saved password will be removed from this device.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Turn off", (confirmation, ignored) -> { forget(savedHost(current)); refreshOptions(); applyVisibility(); })
                                .show();
                    }
                } catch (Exception ignored) {
                }
            });
    }

    private boolean enabled() { return prefs().getBoolean("enabled", false); }

    /**
     * A dashboard is a trusted URL off the central login host whose path matches the portal: with
     * PORTAL "client" only /clientindex.php qualifies, otherwise /index.php.
     */
    private boolean dashboard(Uri uri) {
        return MainActivity.trusted(uri) && !"login.wms-hub.example".equals(uri.getHost()) && (BuildConfig.PORTAL.equals("staff") ? "/index.php" : "/clientindex.php").equals(uri.getPath());
    }

    private boolean security(Uri uri) {
        // For example, a client dashboard URL ending in #client/security counts as the Security
        // page.
        return dashboard(uri) && (BuildConfig.PORTAL.equals("staff") ? "user/security" : "client/security").equals(uri.getFragment());
    }

    void applyVisibility() {
        // Example: foreground true, enabled true and unlocked false give lock true, so the unlock
        // message shows, the WebView hides and FLAG_SECURE keeps the content out of screenshots
        // and the recents preview.
        boolean lock = !foreground || (enabled() && !unlocked);
        ((MainActivity) activity).showLoadingMessage(lock ? "Unlock to continue" : "Opening WMS…");
        // Even when unlocked, the WebView stays hidden while no URL is loaded, after a failed
        // load, or on a provider login page.
        web.setVisibility(lock || web.getUrl() == null || ((MainActivity) activity).pageFailed
            || MainActivity.providerLogin(current()) ? View.INVISIBLE : View.VISIBLE);
        if (lock) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private Set<String> trustedOrigins() {
        Set<String> values = new HashSet<>();
        // Only the registry's hosts over https may post to the listener.
        for (String host : ServerRegistry.hosts) values.add("https://" + host);
        return values;
    }

    private Uri current() { return Uri.parse(web.getUrl() == null ? "" : web.getUrl()); }
    private boolean login(Uri uri) { return MainActivity.centralLogin(uri); }

    private String savedHost(Uri current) {
        // Prefers this store's last host and falls back to the "servers" store. A value that is
        // not trusted or is the central login host becomes "", and signIn treats "" as having
        // nothing to unlock.
        String saved = prefs().getString("last_host", activity.getSharedPreferences("servers", Activity.MODE_PRIVATE).getString("last_host", ""));
        return MainActivity.trusted(Uri.parse("https://" + saved)) && !"login.wms-hub.example".equals(saved) ? saved : "";
    }

    /**
     * Returns null when biometric sign-in is off.
     */
    String rememberedHost() { return enabled() ? savedHost(current()) : null; }

    /**
     * Example: with PORTAL "client" and host a.example the alias is
     * wms.biometric.client.a.example, used both as the keystore alias and as the preference key
     * for the ciphertext.
     */
    private String alias(String host) { return "wms.biometric." + BuildConfig.PORTAL + "." + host; }
    private SharedPreferences prefs() { return activity.getSharedPreferences("biometric-login", Activity.MODE_PRIVATE); }

    private boolean available() {
        if (!supported) return false;
        // API 30 and up require strong biometrics, matching the prompt's allowed authenticators.
        // API 29 uses the plain check, and API 28 falls back to enrolled fingerprints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        @SuppressWarnings("deprecation")
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    void pageFinished() {
        Uri current = current();
        // Nothing runs in the background; refreshLogin sets foreground and calls back in.
        if (!foreground) return;
        applyVisibility();
        // While locked, the first load prompts and every load returns here, so nothing is
        // autofilled or injected behind the hidden view.
        if (enabled() && !unlocked) {
            if (!attempted) signIn(savedHost(current));
            return;
        }
        // Waits for a full load, because the form or dashboard script may not exist before that.
        if (!MainActivity.trusted(current) || web.getProgress() < 100) return;
        if (login(current)) {
            // Autofill happens once per unlock: submitted is set and the credentials are dropped
            // even if the form is missing.
            if (unlockedCredentials == null || submitted) return;
            submitted = true;
            // The JavaScript fills the lookup form with the decrypted credentials, records the
            // saved server, and submits. JSONObject output and quote() give valid JavaScript
            // literals.
            web.evaluateJavascript("(()=>{const f=document.getElementById('lookup');if(!f)return;f.dataset.savedServer="
                + JSONObject.quote("https://" + savedHost(current)) + ";const c=" + unlockedCredentials.toString()
                + ";f.elements.username.value=c.username;f.elements.password.value=c.password;f.requestSubmit();})();", null);
            unlockedCredentials = null;
            return;
        }
        if (!dashboard(current) || script.isEmpty()) return;
        // Calls the asset script with the portal, whether biometrics are available, and whether
        // sign-in is enabled for this page's host.
        web.evaluateJavascript(script + "(" + JSONObject.quote(BuildConfig.PORTAL) + "," + available() + "," + (enabled() && current.getHost().equals(savedHost(current))) + ");", null);
    }

    private void clearPending() { pending = null; pendingHost = null; pendingAt = 0; }
    void refreshLogin() {
        foreground = true;
        pageFinished();
    }
    private void refreshOptions() { pageFinished(); }

    private void forget(String host) {
        // Preferences are cleared before the keystore delete, so sign-in is disabled even if
        // deleting the key throws.
        prefs().edit().remove(alias(host)).putBoolean("enabled", false).apply();
        unlockedCredentials = null;
        unlocked = false;
        try {
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            keys.deleteEntry(alias(host));
        } catch (Exception ignored) {
        }
        clearPending();
    }

    private void notice(String message) {
        if (!activity.isFinishing()) new AlertDialog.Builder(activity)
            .setMessage(message).setPositiveButton("OK", null).show();
    }

    private void prompt(Cipher cipher, String title, Consumer<Cipher> success) {
        // Only one prompt may be open; a second request is ignored while cancellation is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || cancellation != null) return;
        CancellationSignal current = new CancellationSignal();
        cancellation = current;
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title)
            .setSubtitle("Use your device biometrics. Your password stays encrypted on this device.")
            .setNegativeButton("Cancel", activity.getMainExecutor(), (dialog, which) -> {
                // The tap is ignored if it belongs to an older prompt or the app has left the
                // foreground.
                if (cancellation != current || !foreground) return;
                cancellation = null;
                // Cancelling an unlock goes back to the locked dialog; cancelling a save just
                // refreshes the Security page options.
                if (unlocking) lockedChoice(); else refreshOptions();
            });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        BiometricPrompt prompt = builder.build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), current, activity.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (cancellation != current || !foreground) return;
                    cancellation = null;
                    // The cipher passed on is the one the prompt authenticated, since the
                    // user-auth key cannot be used otherwise.
                    success.accept(result.getCryptoObject().getCipher());
                }
                @Override public void onAuthenticationError(int code, CharSequence message) {
                    if (cancellation != current || !foreground) return;
                    cancellation = null;
                    // An unlock error shows the locked dialog while sign-in is still enabled; any
                    // other error just refreshes the options.
                    if (unlocking && enabled()) lockedChoice(); else refreshOptions();
                }
            });
    }

    private void save(String host, JSONObject credentials) {
        unlocking = false;
        if (!available()) {
            notice("Biometric saving is unavailable. You can continue using your password.");
            return;
        }
        try {
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            SecretKey key = (SecretKey) keys.getKey(alias(host), null);
            // The key is created on first save; it needs user authentication for each use and
            // becomes invalid when new biometrics are enrolled.
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias(host), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
                key = generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt init without parameters lets the keystore choose a fresh IV, which is stored
            // beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            prompt(cipher, "Save biometric login", auth -> {
                try {
                    Uri current = current();
                    // The result is discarded if the page has moved off this host's Security page
                    // during the prompt.
                    if (!MainActivity.trusted(current) || !host.equals(current.getHost()) || !security(current)) return;
                    // Stored as {"iv": base64, "data": base64 of ciphertext with tag}; signIn
                    // reads the same two fields.
                    JSONObject encrypted = new JSONObject()
                        .put("iv", Base64.encodeToString(auth.getIV(), Base64.NO_WRAP))
                        .put("data", Base64.encodeToString(auth.doFinal(credentials.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
                    prefs().edit().putString(alias(host), encrypted.toString()).putString("last_host", host)
                        .putBoolean("enabled", true).apply();
                    // The user has just authenticated, so this session counts as unlocked and is
                    // not locked straight after enabling.
                    unlocked = true;
                    unlockedCredentials = null;
                    submitted = false;
                    applyVisibility();
                    refreshOptions();
                    notice("Biometric sign-in is on. Reopening this app will require your biometrics.");
                } catch (Exception ignored) {
                    notice("Could not save this login. Please use your password.");
                }
            });
        } catch (Exception changed) {
            // Any keystore or cipher failure, such as a key invalidated by a new enrollment,
            // removes the saved sign-in for this host.
            forget(host);
            notice("Biometric settings changed. Open Security and enable biometric sign-in again.");
        }
    }

    private void signIn(String host) {
        if (cancellation != null) return;
        attempted = true;
        unlocking = true;
        // With no biometrics or no usable host, the only way forward is the locked dialog.
        if (!available() || host.isEmpty()) {
            lockedChoice();
            return;
        }
        try {
            // A missing entry, a missing key or a bad IV makes parsing or cipher init throw, which
            // leads to the locked dialog.
            JSONObject stored = new JSONObject(prefs().getString(alias(host), ""));
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getKey(alias(host), null),
                new GCMParameterSpec(128, Base64.decode(stored.getString("iv"), Base64.NO_WRAP)));
            prompt(cipher, "Unlock " + (BuildConfig.PORTAL.equals("staff") ? "Billing System" : "Internet Pays WMS"), auth -> {
                try {
                    unlockedCredentials = new JSONObject(new String(auth.doFinal(Base64.decode(stored.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
                    unlocking = false;
                    unlocked = true;
                    submitted = false;
                    // With unlocked now true, pageFinished goes on to autofill the login page.
                    pageFinished();
                } catch (Exception ignored) { lockedChoice(); }
            });
        } catch (Exception missing) {
            lockedChoice();
        }
    }

    private void lockedChoice() {
        // The dialog appears only in the foreground while sign-in is enabled and locked, and never
        // twice at once.
        if (!foreground || activity.isFinishing() || !enabled() || unlocked) return;
        if (lockedDialog != null && lockedDialog.isShowing()) return;
        lockedDialog = new AlertDialog.Builder(activity)
            .setTitle("App locked")
            .setMessage("Unlock with your biometrics, or remove the saved sign-in and enter your password.")
            .setCancelable(false)
            .setPositiveButton("Unlock", (dialog, which) -> {
                lockedDialog = null;
                signIn(savedHost(current()));
            })
            .setNegativeButton("Use password", (dialog, which) -> {
                lockedDialog = null;
                passwordFallback();
            })
            .create();
        lockedDialog.show();
    }

    private void passwordFallback() {
        // forget sets enabled false, so the view is no longer locked, and submitted stops any
        // autofill.
        forget(savedHost(current()));
        submitted = true;
        attempted = false;
        unlocking = false;
        activity.getSharedPreferences("servers", Activity.MODE_PRIVATE).edit().remove("last_host").apply();
        web.setVisibility(View.INVISIBLE);
        // The central login page loads only after cookie removal finishes, so the old session is
        // not reused.
        CookieManager.getInstance().removeAllCookies(removed -> {
            CookieManager.getInstance().flush();
            web.clearHistory();
            web.loadUrl("https://login.wms-hub.example/?portal=" + BuildConfig.PORTAL);
        });
    }

    void cancelAuthentication() {
        // An unlock prompt is left open; only a save prompt is cancelled here.
        if (unlocking) return;
        if (cancellation !=null) {
            cancellation.cancel();
            cancellation = null;
        }
    }

    void stop() {
        foreground = false;
        clearPending();
        unlocking = false;
        if (cancellation != null) { cancellation.cancel(); cancellation = null; }
        if (lockedDialog != null) { lockedDialog.dismiss(); lockedDialog = null; }
        // Resetting these makes the next foreground load prompt for biometrics again when sign-in
        // is enabled.
        unlocked = false;
        attempted = false;
        submitted = false;
        unlockedCredentials = null;
        if (enabled()) applyVisibility();
    }
}
