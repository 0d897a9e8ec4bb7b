/*
 * Keeps the set of allowed server hostnames and the login address, and replaces both from a JSON
 * registry only after every entry passes its checks. load first applies the registry cached in
 * preferences and, if that succeeds, runs the callback at once. A background thread then downloads
 * a fresh registry, applies and caches it, or reapplies the cache if the download fails. On the UI
 * thread the callback runs only if the cache had not already run it, and a retry dialog appears
 * when neither source applied.
 */
package net.lanrolor.wms;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerRegistry {

    static final String HUB = "https://login.wms-hub.example";
    static String loginURL = "https://portal.wms-hub.example/unified-login/index.php";
    /**
     * apply runs on both the UI thread and the download thread, so this set is a concurrent one.
     */
    static final Set<String> hosts = ConcurrentHashMap.newKeySet();
    static {
        // The hub host is allowed even before any registry loads.
        hosts.add("login.wms-hub.example");
    }

    // Accepts only a version 1 registry that expires within the next 25 hours.
    static boolean apply(String json) throws Exception {
        JSONObject registry = new JSONObject(json);
        long expiresAt = registry.getLong("expires_at");
        // Times are in seconds: with now at 1,000,000, expires_at must lie between 1,000,000 and
        // 1,090,000.
        if (registry.getInt("version") != 1 || expiresAt < System.currentTimeMillis() / 1000 || expiresAt > System.currentTimeMillis() / 1000 + 90000) throw new Exception();
        JSONArray servers = registry.getJSONArray("servers");
        if (servers.length() == 0 || servers.length() > 1000) throw new Exception();
        Set<String> next = new HashSet<>();
        next.add("login.wms-hub.example");
        for (int i = 0; i < servers.length(); i++) {
            Uri origin = Uri.parse(servers.getJSONObject(i).getString("origin"));
            if (!"https".equals(origin.getScheme()) || origin.getHost() == null || origin.getUserInfo() != null || origin.getQuery() != null || origin.getFragment() != null || origin.getPort() != -1 && origin.getPort() != 443 || !(origin.getPath().isEmpty() || origin.getPath().equals("/")) || !origin.getHost().matches("[A-Za-z0-9.-]+") || !origin.getHost().contains(".")) throw new Exception();
            next.add(origin.getHost().toLowerCase(Locale.ROOT));
        }
        // Without login_url the current value is kept, but it must still match one of the two
        // accepted addresses.
        String url = registry.optString("login_url", loginURL);
        if (!url.equals(HUB + "/") && !url.equals("https://portal.wms-hub.example/unified-login/index.php")) throw new Exception();
        // Shared state changes only here, after all checks, so a rejected registry leaves the
        // previous hosts and login address in place.
        loginURL = url; hosts.clear(); hosts.addAll(next); return true;
    }

    static void load(Activity activity, Runnable done) {
        boolean ready = false;
        // The empty default fails to parse, which counts as no usable cache.
        try { ready = apply(activity.getSharedPreferences("servers", Activity.MODE_PRIVATE).getString("registry", "")); } catch (Exception ignored) {}
        boolean cacheReady = ready;
        if (ready) done.run();
        new Thread(() -> {
            boolean live = false;
            HttpsURLConnection http = null;
            try {
                http = (HttpsURLConnection) new URL("https://portal.wms-hub.example/unified-login/api.php?action=registry").openConnection();
                // With redirects off, a redirect gives a non-200 code and falls back to the cache.
                http.setInstanceFollowRedirects(false); http.setConnectTimeout(10000); http.setReadTimeout(10000);
                if (http.getResponseCode() != 200) throw new Exception();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                try (InputStream input = http.getInputStream()) {
                    int read;
                    // A body over 256 KiB aborts the download and takes the cache path.
                    while ((read = input.read(buffer)) != -1) { body.write(buffer, 0, read); if (body.size() > 256 * 1024) throw new Exception(); }
                }
                live = apply(body.toString("UTF-8"));
                // Saved only after apply succeeded, since apply throws on any rejected registry.
                activity.getSharedPreferences("servers", Activity.MODE_PRIVATE).edit().putString("registry", body.toString("UTF-8")).apply();
            } catch (Exception ignored) {
                // Download failed: fall back to the cached registry.
                try { live = apply(activity.getSharedPreferences("servers", Activity.MODE_PRIVATE).getString("registry", "")); } catch (Exception ignored2) {}
            } finally { if (http != null) http.disconnect(); }
            boolean finalLive = live;
            activity.runOnUiThread(() -> {
                // If the cache already ran the callback, the fresh registry is still applied, but
                // the callback does not run again and no dialog appears.
                if (activity.isFinishing() || activity.isDestroyed() || cacheReady) return;
                // Retry restarts load from the cache step, while Close ends the activity.
                if (finalLive) done.run();
                else new AlertDialog.Builder(activity)
                        .setTitle("Unable to load WMS servers")
                        .setMessage("Check your connection and try again.")
                        .setPositiveButton("Retry", (d, w) -> load(activity, done))
                        .setNegativeButton("Close", (d, w) -> activity.finish())
                        .show();
            });
        }).start();
    }
}
