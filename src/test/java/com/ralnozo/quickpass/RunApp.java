package com.ralnozo.quickpass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.ralnozo.quickpass.activity.MainActivity;
import com.ralnozo.quickpass.service.PushMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: Robolectric plays Android, the app's host. Run with
// mvn -q test -Dtest=RunApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -Duser_id=<id>
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        String userId = System.getProperty("user_id");
        if (userId != null)
            sharedPreferences.edit().putString("user_id", userId).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(PushMessageService.class, serviceIntent).create();

        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notificationManager.getActiveNotifications())
        {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName() + ")");
        }
        System.out.println("remind_date=" + sharedPreferences.getString("remind_date", "")
                + " broadcast_id=" + sharedPreferences.getString("broadcast_id", ""));
    }
}
