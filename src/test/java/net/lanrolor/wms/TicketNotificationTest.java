package net.lanrolor.wms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TicketNotificationTest extends AppTest {
    @Test public void aTicketMessageNotifiesAndItsTapOpensTheTicket() throws Exception {
        cache(registry(now() + 3600, null, SERVER));
        start();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("tickets", notifications.getNotificationChannel("tickets").getId());
        WmsMessagingService service = Robolectric.setupService(WmsMessagingService.class);
        service.onNewToken("token-1");
        assertEquals("token-1", service.getSharedPreferences("push", 0).getString("token", ""));

        Bundle data = new Bundle();
        data.putString("ticket_id", "42");
        data.putString("server_origin", SERVER);
        service.onMessageReceived(new RemoteMessage(data));
        Notification plain = shadowOf(notifications).getNotification((SERVER + "42").hashCode());
        assertEquals("tickets", plain.getChannelId());
        assertEquals("Support ticket", shadowOf(plain).getContentTitle().toString());
        assertEquals("Open the app to view your ticket.", shadowOf(plain).getContentText().toString());
        start(shadowOf(plain.contentIntent).getSavedIntent());
        assertEquals(SERVER + "/clientindex.php#client/tickets/42", url());

        // The message's own text is shown; an origin outside the registry is not opened, the last server is.
        data.putString("server_origin", "https://elsewhere.example");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Ticket #43 answered");
        data.putString("gcm.n.body", "Support replied.");
        service.onMessageReceived(new RemoteMessage(data));
        Notification elsewhere = shadowOf(notifications).getNotification(("https://elsewhere.example42").hashCode());
        assertEquals("Ticket #43 answered", shadowOf(elsewhere).getContentTitle().toString());
        assertEquals("Support replied.", shadowOf(elsewhere).getContentText().toString());
        start(shadowOf(elsewhere.contentIntent).getSavedIntent());
        assertEquals(SERVER + "/clientindex.php", url());
    }
}
