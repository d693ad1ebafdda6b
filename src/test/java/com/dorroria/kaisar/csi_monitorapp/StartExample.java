package com.dorroria.kaisar.csi_monitorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app with Robolectric as its host, against the server at -Daddress, for -Dseconds, and prints
 * the cards each time they change and each notification posted. Not part of mvn test; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        MainActivity main = Host.startApp(System.getProperty("address", "127.0.0.1"));
        NotificationManager notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> cards = new ArrayList<>();
        List<Notification> posted = new ArrayList<>();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            Host.idle();
            List<String> shown = Host.cards(main);
            if (!shown.equals(cards)) {
                cards = shown;
                System.out.println("cards: " + cards);
            }
            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                if (!posted.contains(notification)) {
                    posted.add(notification);
                    System.out.println("notification: " + shadowOf(notification).getContentText());
                }
            }
        }
        main.mService.onDestroy();
    }
}
