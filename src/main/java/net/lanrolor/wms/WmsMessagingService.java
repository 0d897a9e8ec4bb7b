/*
 * Saves each new Firebase push token to preferences. Turns every incoming message into a
 * notification that opens MainActivity with the ticket id and server origin taken from the message
 * data, falling back to fixed defaults when either key is missing.
 */
package net.lanrolor.wms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class WmsMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply(); }

    @Override public void onMessageReceived(RemoteMessage message) {
        String ticketID = message.getData().getOrDefault("ticket_id", "0");
        String server = message.getData().getOrDefault("server_origin", "https://portal.wms-hub.example");
        Intent intent = new Intent(this, MainActivity.class).putExtra("ticket_id", ticketID).putExtra("server_origin", server).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same hash of server plus ticket serves as request code and notification id. A repeat
        // message for one ticket therefore replaces its notification, and FLAG_UPDATE_CURRENT
        // refreshes the extras.
        PendingIntent pending = PendingIntent.getActivity(this, (server + ticketID).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android O on, notifications are posted to the "tickets" channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "tickets") : new Notification.Builder(this);
        // Data-only messages carry no notification payload, so fixed title and text are used
        // instead.
        RemoteMessage.Notification notification = message.getNotification();
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
               .setContentTitle(notification == null ? "Support ticket" : notification.getTitle())
               .setContentText(notification == null ? "Open the app to view your ticket." : notification.getBody())
               .setAutoCancel(true).setContentIntent(pending);
        // A SecurityException from notify drops the notification instead of crashing the service.
        try { getSystemService(NotificationManager.class).notify((server + ticketID).hashCode(), builder.build()); } catch (SecurityException ignored) {}
    }
}
