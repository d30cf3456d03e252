/*
 * A started, unbound service that polls an HTTP server for two kinds of text messages for the user
 * stored in the "app" preferences, and shows each new one as a status-bar notification that opens
 * MainActivity. onCreate builds a shared notification template, the tap intent and two JSON GET
 * requests, sends both once, then starts MessageThread to re-send the same two request objects
 * every hour. The listeners record what was already shown ("remind_date", "broadcast_id") in the
 * preferences so repeats are suppressed. onDestroy stops the thread and the request queue.
 */
package com.ralnozo.quickpass.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ralnozo.quickpass.R;
import com.ralnozo.quickpass.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageService extends Service
{
    private static String SERVER_DOMIN = "http://www.app-server.example/"; //服务端地址
    /**
     * Both paths are appended to SERVER_DOMIN and end with the user id, so the user id is the last
     * URL segment.
     */
    private static String GetRemindDate_URL = "index.php/mobileservice/getreminddate/user_id/";
    private static String GetBroadcast_URL = "index.php/mobileservice/getbroadcast/user_id/";

    private MessageThread messageThread = null;
    private String strUserID = "1";

    private Intent messageIntent = null;
    private PendingIntent messagePendingIntent = null;
    /**
     * Incremented after every notify, so each message gets its own notification slot instead of
     * replacing the previous one.
     */
    private int     messageNotificationID = 1000;
    private Notification messageNotification = null;
    private NotificationManager messageNotificatioManager = null;

    private RequestQueue requestQueue = null;
    private JsonObjectRequest getRemindDateRequest = null;
    private JsonObjectRequest getBroadcastRequest = null;

    /**
     * Returning null means clients cannot bind; the service only runs when started.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Reused as a template for every message; only its event info changes per notify.
        messageNotification = new Notification();
        messageNotification.icon = R.drawable.icon;
        messageNotification.tickerText = "新消息";
        messageNotification.defaults = Notification.DEFAULT_SOUND;

        messageNotificatioManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        messageIntent = new Intent(Intent.ACTION_MAIN);
        messageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        messageIntent.setClass(this, MainActivity.class);
        // These flags bring up or reuse the app's launcher task when the notification is tapped
        // instead of stacking a new copy of MainActivity.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        messagePendingIntent = PendingIntent.getActivity(this,
                0, messageIntent, 0);

        requestQueue = Volley.newRequestQueue(PushMessageService.this);
        SharedPreferences sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Read once here, so both request URLs keep this id for the life of the service; if no id
        // is stored, the URL ends right after "user_id/".
        strUserID = sharedPreferences.getString("user_id", "");

        String getUrl = SERVER_DOMIN + GetRemindDate_URL + strUserID;
        getRemindDateRequest = new JsonObjectRequest(Method.GET, getUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String strRminddateMessage = response.getString("message");
                            SharedPreferences sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
                            String strRemindDate = sharedPreferences.getString("remind_date", "");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                            String dateNow = dateFormat.format(new Date());

                            // The reminder is shown at most once per day; "yyyy/MM/dd" is
                            // zero-padded, so comparing the strings orders them like the calendar
                            // dates they hold.
                            if (strRminddateMessage != null && !"".equals(strRminddateMessage) && (strRemindDate == "" || dateNow.compareTo(strRemindDate) > 0))
                            {
                                messageNotification.setLatestEventInfo(PushMessageService.this.getApplicationContext(), "新消息", strRminddateMessage,
                                        messagePendingIntent);
                                // A clone is posted because the shared template is changed again
                                // for later messages.
                                messageNotificatioManager.notify(messageNotificationID, messageNotification.clone());
                                messageNotificationID += 1;

                                // Stamping today's date here stops the hourly polls from repeating
                                // the reminder until the date changes.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("remind_date", dateNow);
                                editor.commit();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(getRemindDateRequest);

        getUrl = SERVER_DOMIN + GetBroadcast_URL + strUserID;
        getBroadcastRequest = new JsonObjectRequest(Method.GET, getUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try
                        {
                            int intMaxBroadcastId = 0;
                            int intbakBroadcastId = 0;
                            SharedPreferences sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
                            // Highest broadcast id already shown; an empty value counts as 0, so
                            // every broadcast with a positive id is new.
                            String strbakBroadcastId = sharedPreferences.getString("broadcast_id", "");
                            if (strbakBroadcastId != "")
                                intbakBroadcastId = Integer.parseInt(strbakBroadcastId);
                            intMaxBroadcastId = intbakBroadcastId;

                            JSONArray broadcastListArray = response.getJSONArray("array");
                            for(int i=0; i<broadcastListArray.length(); i++)
                            {
                                int intBroadcastId = Integer.parseInt(broadcastListArray.getJSONObject(i).getString("broadcast_id"));
                                String strBroadcastContent = broadcastListArray.getJSONObject(i).getString("broadcast_content");
                                if (strBroadcastContent != null && !"".equals(strBroadcastContent))
                                {
                                    // Only broadcasts newer than the stored id are shown. Example:
                                    // stored 5, array ids 4, 7, 6 all with content gives
                                    // notifications for 7 and 6 and stores 7; entries with empty
                                    // content are skipped and never raise the maximum.
                                    if (intBroadcastId > intbakBroadcastId)
                                    {
                                        messageNotification.setLatestEventInfo(PushMessageService.this.getApplicationContext(), "新消息", strBroadcastContent,
                                                messagePendingIntent);
                                        messageNotificatioManager.notify(messageNotificationID, messageNotification.clone());
                                        messageNotificationID += 1;
                                        if (intBroadcastId > intMaxBroadcastId)
                                            intMaxBroadcastId = intBroadcastId;
                                    }
                                }
                            }

                            // Written even when nothing new arrived, in which case the old value
                            // is stored again.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("broadcast_id", String.valueOf(intMaxBroadcastId));
                            editor.commit();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(getBroadcastRequest);

        // Started after both first requests are queued; it only re-queues them, and the listeners
        // do the notifying.
        messageThread = new MessageThread();
        messageThread.isRunning = true;
        messageThread.start();

        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        messageThread.isRunning = false;
        // The interrupt wakes the thread from its hour-long sleep; isRunning must already be false
        // so the loop exits instead of sleeping again.
        messageThread.interrupt();
        requestQueue.stop();

        super.onDestroy();
    }

    // Re-sends both requests once an hour while the service runs
    class MessageThread extends Thread
    {
        /**
         * Volatile so the change made by onDestroy on another thread is seen by the loop.
         */
        public volatile boolean isRunning = true;

        MessageThread()
        {

        }

        @Override
        public void run()
        {
            while (isRunning)
            {
                try
                {
                    // Sleeps before sending, so the first repeat comes one hour after onCreate's
                    // initial requests.
                    sleep(1000 * 60 * 60);
                    requestQueue.add(getRemindDateRequest);
                    requestQueue.add(getBroadcastRequest);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
