/*
 * Polls the server for answers to the questions stored in the journal database, handling one
 * background run per queued intent. An alarm set by setServiceAlarm starts the service about every
 * five minutes. onHandleIntent then walks the pending question ids and calls HttpPostMsg for each
 * one. Each answer found is saved to the journal and its question is removed from the queue. The
 * user is then told through a notification and an unread launcher badge, whose count is kept in
 * shared preferences. A server reply asking for an update raises a notification that opens the
 * app's store page instead.
 */
package in.cynodex.selftalk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PollIntentService extends IntentService {
    private static final String TAG = "PollIntentService";

    /**
     * Repeat interval for the alarm in milliseconds: 1000 * 60 * 5 = 300000, i.e. five minutes.
     * The alarm is inexact, so actual runs may drift.
     */
    private static final int POLL_INTERVAL = 1000 * 60 * 5; // 5 mins
    /**
     * Endpoint for answer lookups. The host comes from the selftalk.server system property when it
     * is set, otherwise from the default, and the fixed script path is appended.
     */
    private static final String destUrl = System.getProperty("selftalk.server", "https://server.example") + "/software/selftalkmsg/getans02.php";

    /**
     * Journal store used at both ends of a poll: it supplies the pending question ids and receives
     * each answer that arrives.
     */
    private JournalDBHandler jdb = new JournalDBHandler(this);

    /**
     * recCount counts answers stored during the current poll run and feeds the notification text.
     * The unread badge grows by one for each answer.
     */
    int recCount = 0;
    /**
     * Working copy of the persisted unread total. sendNotification reloads it from shared
     * preferences before each increment, so its value between calls carries no meaning.
     */
    int unreadCount = 0;

    public PollIntentService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, so the blocking network calls below are allowed
     * here. Intents are handled one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored and nothing is polled.
        if (intent == null)
            return;

        Log.i(TAG, "Polling...");

        try {
            int qcount = jdb.getQueCount();
            // Reset on each run so the notification text counts only answers from this run. For
            // example, two answers in one run read "Received 2 new response(s)".
            recCount = 0;
            Log.i(TAG, "Pending ques..." + String.valueOf(qcount));
            if (qcount > 0) {
                String[] allq = jdb.getQue();
                // Indexes allq up to qcount, so getQue must return at least as many ids as
                // getQueCount reports.
                for (int q = 0; q < qcount; q++) {
                    Log.i(TAG, "Checking..." + String.valueOf(q + 1) + " of " + String.valueOf(qcount));
                    // Only the bare "Upd" return of HttpPostMsg matches here. Every other result
                    // is ignored by this loop, so one failing question does not stop the rest.
                    if (HttpPostMsg(allq[q], q).equals("Upd"))
                        sendUpdateNotification();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
    /**
     * Posts one question id and classifies the reply. "Isalive" and "Upd" are returned bare. An
     * answer, a missing answer or a network failure falls through to a result prefixed with
     * "PollIntentService HttpPostMsg: ".
     */
    private String HttpPostMsg(String qid, int count) throws UnsupportedEncodingException {

        String srvRes, resStr = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(destUrl);

            Log.i(TAG, qid);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            // The id is sent as form data with an "a" prefix, e.g. qid 123 goes out as id=a123.
            // The same prefixed id is reused for the stats call.
            wr.write("id=a" + qid);
            wr.flush();
            wr.close();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line);
            }

            // readLine drops line breaks, so a multi-line reply is joined without separators;
            // lines "ab" and "cd" become "abcd".
            srvRes = sb.toString();
            // The marker checks use contains, so a marker anywhere inside a longer reply wins over
            // treating the reply as an answer.
            if (srvRes.contains("ISALIVE")) {
                resStr = "Isalive";
                return resStr;
            }
            else if (srvRes.contains("UPDATEREQ")) {
                resStr = "Upd";
                return resStr;
            }
            else {
                // Both the not-found case and the stored case report Success. The exact reply
                // "Error" leaves the question queued, so the next run asks again.
                resStr = "Success";
                    /*
                    Received response for this question.
                     */
                if (srvRes.equals("Error"))
                    Log.i(TAG, "Answer not found.");
                else {
                    /*
                    Store the response in the journal.
                    */
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    // The answer is stamped with local time to the minute, as year/month/day
                    // hour:minute.
                    String currentDate = sdf.format(new Date());
                    jdb.addData(currentDate, srvRes);
                    // The question is removed only after its answer is stored, so an exception in
                    // addData leaves it queued to be asked again.
                    jdb.deleteQue(qid);
                    recCount++;
                    // Each stored answer posts a notification with id 0, which replaces the
                    // previous one. The text therefore shows the running count for this run.
                    sendNotification("Self Talk", "Received " + String.valueOf(recCount) + " new response(s)");
                        /*
                        log data to stats
                         */
                    SelfTalkStats ss = new SelfTalkStats(getString(R.string.ver));
                    // Reports the read to the stats endpoint on an AsyncTask, so this thread does
                    // not wait for it.
                    ss.execute("nreads=a" + qid);
                }

            }

        } catch (Exception ex) {
            /* If ex thrown, that means something bad happened. Typically,
            check internet connection.
             */
            resStr = "PollIntentServiceHttpPostMsg: Could not connect to the Internet.";
            // Any failure lands here, including a malformed URL, a connection error or a journal
            // error. The question stays queued unless deleteQue had already run.
            Log.e(TAG, "Error in HttpPostMsg.");
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
                Log.e(TAG, "HttpPostMsg: Error in reader close.");
            }
        }
        // Prefixing means no result from this point ever equals "Upd"; a stored answer gives
        // "PollIntentService HttpPostMsg: Success".
        resStr = "PollIntentService HttpPostMsg: " + resStr;
        Log.i(TAG, resStr);
        return resStr;
    }

    /**
     * Builds the explicit intent that both starts the service and identifies its alarm.
     */
    public static Intent newIntent(Context context) {
        return new Intent (context, PollIntentService.class);
    }

    /**
     * Passing true schedules repeating polls and passing false stops them.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = PollIntentService.newIntent(context);
        // Request code 0 and flags 0 make an on call and an off call resolve to the same
        // PendingIntent. That match is what lets cancel find the scheduled alarm.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            if (alarmManager != null) {
                // ELAPSED_REALTIME counts from boot and does not wake the device. The first
                // trigger is immediate, and later ones come about every POLL_INTERVAL.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), POLL_INTERVAL, pi);
                Log.i(TAG, "Poll starting.");
            }
        }
        else {
            if (alarmManager != null)
                alarmManager.cancel(pi);
            // Cancelling the PendingIntent as well keeps it from being reused; the next true call
            // creates a fresh one.
            pi.cancel();
            Log.i(TAG, "Poll stopped.");
        }
    }

    /**
     * Shows a notification that opens the app's store page when tapped.
     */
    private void sendUpdateNotification() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.cynodex.selftalk"));
        // FLAG_ONE_SHOT lets the tap intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle("Self Talk")
                .setContentText("A new version is available.")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 is shared with sendNotification, so an update notice and an answer
        // notice replace each other.
        if (notificationManager != null)
            notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Posts the answer notification, which opens ArchiveActivity on tap, then raises the launcher
     * badge by one.
     */
    private void sendNotification(String notiTitle, String notiMsg) {
        Intent intent = new Intent(this, ArchiveActivity.class);
        // CLEAR_TOP brings an existing ArchiveActivity forward and clears activities above it,
        // rather than stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From API 26 a notification needs a channel. The platform builder is therefore given the
        // channel id, and the channel is registered before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);

            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(notiTitle)
                    .setContentText(notiMsg)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();

            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Registering the channel on every call causes no change: creating a channel that
            // already exists with its original values does nothing.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
            if (notificationManager != null)
                notificationManager.notify(0, notification);
        }
        else {
            // Older releases have no channels, so the compat builder sets the default notification
            // sound directly.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(notiTitle)
                    .setContentText(notiMsg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(0, notificationBuilder.build());
        }

        /*
        Set number on icon
         */
        SharedPreferences sp = this.getSharedPreferences("unreadCount", MODE_PRIVATE);
        // The unread total persists across runs. This is called once for each answer, so it grows
        // by one, e.g. stored 2 gives 3.
        unreadCount = sp.getInt("unreadCount", 0);
        unreadCount = unreadCount + 1;
        sp.edit().putInt("unreadCount", unreadCount).apply();
        if (unreadCount > 0)
            ShortcutBadger.applyCount(this.getApplicationContext(), unreadCount);
    }
}
