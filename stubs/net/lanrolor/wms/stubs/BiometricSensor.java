// Stand-in for the device's biometric sensor. Robolectric's own BiometricPrompt shadow drops the
// CryptoObject, so a success there unlocks no cipher; this one keeps the prompt's CryptoObject and
// hands it back when a test plays a recognised finger, or reports an error the sensor gave.
package net.lanrolor.wms.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class BiometricSensor {
    private record Session(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {}
    private static Session session;

    @Implementation protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                                BiometricPrompt.AuthenticationCallback callback) {
        Session started = new Session(crypto, executor, callback);
        session = started;
        cancel.setOnCancelListener(() -> { if (session == started) session = null; });
    }

    /** Whether a prompt is waiting for the user. */
    public static boolean prompting() { return session != null; }

    /** The user's biometrics are recognised: the prompt's own CryptoObject comes back. */
    public static void succeed() {
        Session current = end();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(current.crypto(), 2);
        current.executor().execute(() -> current.callback().onAuthenticationSucceeded(result));
    }

    /** The prompt ends with an error, such as too many tries or no enrolled biometrics. */
    public static void fail(int code, String message) {
        Session current = end();
        current.executor().execute(() -> current.callback().onAuthenticationError(code, message));
    }

    private static Session end() {
        Session current = session;
        if (current == null) throw new IllegalStateException("no biometric prompt is showing");
        session = null;
        return current;
    }

    @Resetter public static void reset() { session = null; }
}
