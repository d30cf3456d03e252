package com.ralnozo.quickpass.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.ralnozo.quickpass.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Plays the app's server on 127.0.0.1; the service's fixed server name reaches it through the JVM's proxy settings.
@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest
{
    private HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private String remindAnswer = "{\"message\":\"\"}";
    private String broadcastAnswer = "{\"array\":[]}";
    private volatile CountDownLatch answersHeld = new CountDownLatch(0);
    private SharedPreferences preferences;
    private NotificationManager notificationManager;

    @Before
    public void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            try
            {
                answersHeld.await();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            byte[] body = (path.contains("/getreminddate/") ? remindAnswer : broadcastAnswer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        Context context = RuntimeEnvironment.getApplication();
        preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopServer()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    // Creates the service as Android does and idles the main looper until both of its answers are handled.
    // create() idles the main looper, so the server holds its answers until the listener is in place.
    private void runService() throws Exception
    {
        answersHeld = new CountDownLatch(1);
        PushMessageService service = Robolectric.buildService(PushMessageService.class).create().get();
        Field field = PushMessageService.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        AtomicInteger finished = new AtomicInteger();
        ((RequestQueue) field.get(service)).addRequestFinishedListener(request -> finished.incrementAndGet());
        answersHeld.countDown();
        long deadline = System.currentTimeMillis() + 10000;
        while (finished.get() < 2 && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, finished.get());
        service.onDestroy();

        // The hourly thread must end with the service, not sleep on for up to an hour.
        Field threadField = PushMessageService.class.getDeclaredField("messageThread");
        threadField.setAccessible(true);
        Thread thread = (Thread) threadField.get(service);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private List<String> notificationTexts()
    {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications())
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        texts.sort(null);
        return texts;
    }

    @Test
    public void reminderIsPostedOnceADayAndOnlyWhenNotEmpty() throws Exception
    {
        preferences.edit().putString("user_id", "7").commit();
        remindAnswer = "{\"message\":\"A\"}";
        runService();

        assertTrue(paths.contains("/index.php/mobileservice/getreminddate/user_id/7"));
        assertEquals(List.of("A"), notificationTexts());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), preferences.getString("remind_date", ""));

        runService();
        assertEquals(1, notificationTexts().size());

        preferences.edit().remove("remind_date").commit();
        remindAnswer = "{\"message\":\"\"}";
        runService();
        assertEquals(1, notificationTexts().size());
    }

    @Test
    public void newBroadcastsArePostedEachWithItsOwnText() throws Exception
    {
        preferences.edit().putString("broadcast_id", "3").commit();
        broadcastAnswer = "{\"array\":["
                + "{\"broadcast_id\":\"3\",\"broadcast_content\":\"old\"},"
                + "{\"broadcast_id\":\"5\",\"broadcast_content\":\"five\"},"
                + "{\"broadcast_id\":\"7\",\"broadcast_content\":\"seven\"},"
                + "{\"broadcast_id\":\"9\",\"broadcast_content\":\"\"}]}";
        runService();

        assertEquals(List.of("five", "seven"), notificationTexts());
        assertEquals("7", preferences.getString("broadcast_id", ""));
    }
}
