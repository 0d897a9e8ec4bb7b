package net.lanrolor.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Set;

import net.lanrolor.wms.stubs.Hub;
import net.lanrolor.wms.stubs.WebEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
    @Test public void cachedRegistryOpensTheCentralLogin() throws Exception {
        cache(registry(now() + 3600, null, SERVER, OTHER));
        start();
        assertEquals("https://portal.wms-hub.example/unified-login/index.php?portal=client", url());
        assertTrue(MainActivity.trusted(Uri.parse(SERVER + "/clientindex.php")));
    }

    @Test public void hubRegistryIsDownloadedCachedAndOpened() throws Exception {
        Process hub = Hub.start(SERVER, OTHER);
        try { start(); } finally { hub.destroy(); hub.waitFor(); }
        assertEquals("https://login.wms-hub.example/?portal=client", url());
        assertTrue(activity.getSharedPreferences("servers", 0).getString("registry", "").contains("beta.wms.example"));
        assertTrue(MainActivity.trusted(Uri.parse(OTHER + "/clientindex.php")));
    }

    @Test public void hubRegistryThatIsRejectedLeavesTheCacheInUse() throws Exception {
        String cached = registry(now() + 3600, null, SERVER);
        cache(cached);
        Process hub = Hub.start("http://plain.wms.example");
        try { start(); } finally { hub.destroy(); hub.waitFor(); }
        assertEquals(cached, activity.getSharedPreferences("servers", 0).getString("registry", ""));
        assertTrue(MainActivity.trusted(Uri.parse(SERVER + "/clientindex.php")));
        assertFalse(MainActivity.trusted(Uri.parse("https://plain.wms.example/")));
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

    @Test public void registryHostsOpenInTheAppAndOtherLinksOutside() throws Exception {
        cache(registry(now() + 3600, null, SERVER));
        start();
        shadowOf(activity).clearNextStartedActivities();
        WebEngine.follow(web(), SERVER + "/clientindex.php#client/tickets");
        settle();
        assertEquals(SERVER + "/clientindex.php#client/tickets", url());
        assertNull(shadowOf(activity).getNextStartedActivity());
        WebEngine.follow(web(), "https://elsewhere.example/help");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/help", outside.getDataString());
        assertEquals(SERVER + "/clientindex.php#client/tickets", url());
        // The server page that finished is where the next start opens.
        controller.pause().stop().destroy();
        start();
        assertEquals(SERVER + "/clientindex.php", url());
    }

    @Test public void aPageThatFailsStaysHiddenAndIsNotReopened() throws Exception {
        cache(registry(now() + 3600, null, SERVER));
        start();
        WebEngine.goOffline(web());
        WebEngine.follow(web(), SERVER + "/clientindex.php");
        settle();
        assertEquals(View.INVISIBLE, web().getVisibility());
        assertEquals("Unable to open WMS. Check your connection and try again.", message());
        assertEquals("", activity.getSharedPreferences("servers", 0).getString("last_host", ""));
        WebEngine.follow(web(), SERVER + "/clientindex.php");
        settle();
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    @Test public void trustedPagesAreHttpsRegistryHostsOnTheDefaultPort() throws Exception {
        ServerRegistry.apply(registry(now() + 3600, "https://login.wms-hub.example/", SERVER));
        assertTrue(MainActivity.trusted(Uri.parse("https://ALPHA.wms.example:443/x")));
        assertFalse(MainActivity.trusted(Uri.parse("http://alpha.wms.example/")));
        assertFalse(MainActivity.trusted(Uri.parse("https://alpha.wms.example:8443/")));
        assertFalse(MainActivity.trusted(Uri.parse("https://beta.wms.example/")));
        assertTrue(MainActivity.centralLogin(Uri.parse("https://login.wms-hub.example/?portal=client#top")));
        assertFalse(MainActivity.centralLogin(Uri.parse("https://login.wms-hub.example/other")));
        assertTrue(MainActivity.providerLogin(Uri.parse(SERVER + "/unified-login/callback.php?code=1")));
        assertFalse(MainActivity.providerLogin(Uri.parse(SERVER + "/clientindex.php")));
    }

    @Test public void registryRulesRejectWithoutChangingHostsOrLogin() throws Exception {
        ServerRegistry.apply(registry(now() + 3600, "https://login.wms-hub.example/", SERVER));
        String[] rejected = {
            registry(now() - 60, null, OTHER), registry(now() + 90060, null, OTHER), registry(now() + 3600, null),
            registry(now() + 3600, null, "http://beta.wms.example"), registry(now() + 3600, null, "https://beta.wms.example:8443"),
            registry(now() + 3600, null, "https://user@beta.wms.example"), registry(now() + 3600, null, "https://beta.wms.example/portal"),
            registry(now() + 3600, null, "https://beta.wms.example/?next"), registry(now() + 3600, null, "https://beta_wms.example"),
            registry(now() + 3600, null, "https://localhost"), registry(now() + 3600, "https://elsewhere.example/", OTHER),
            registry(now() + 3600, null, OTHER).replace("\"version\":1", "\"version\":2"), "",
        };
        for (String registry : rejected) assertThrows(registry, Exception.class, () -> ServerRegistry.apply(registry));
        assertEquals(Set.of("login.wms-hub.example", "alpha.wms.example"), ServerRegistry.hosts);
        assertEquals("https://login.wms-hub.example/", ServerRegistry.loginURL);
        // Within 25 hours, a bare origin with port 443 or a "/" path; login_url left out keeps the last one.
        assertTrue(ServerRegistry.apply(registry(now() + 89000, null, "https://Beta.WMS.example:443/")));
        assertEquals(Set.of("login.wms-hub.example", "beta.wms.example"), ServerRegistry.hosts);
        assertEquals("https://login.wms-hub.example/", ServerRegistry.loginURL);
        ServerRegistry.apply(registry(now() + 3600, "https://portal.wms-hub.example/unified-login/index.php", OTHER));
        assertEquals("https://portal.wms-hub.example/unified-login/index.php", ServerRegistry.loginURL);
    }
}
