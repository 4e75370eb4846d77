/*
 * Runs as a scheduled job that waits 15 seconds on a low-priority background thread, then sends
 * each pending question ID from the journal database to a remote endpoint. For each real answer it
 * stores a dated page, removes the question from the queue, posts a notification that opens
 * ArchiveActivity, and raises a persistent unread counter shown as a launcher badge. It also sends
 * a read statistic. Server status replies and the reply "Error" leave the question queued for a
 * later run. recCount is reset at the start of each run, so the notification counts the answers
 * received in that run. The thread always calls jobFinished, without asking for a reschedule.
 */
package in.cynodex.selftalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

public class StJobSchedulerService extends JobService {
    private static final String TAG = "StJobSchedulerService";
    private JournalDBHandler jdb = new JournalDBHandler(this);
    /**
     * The server base comes from the system property selftalk.server when set, otherwise the
     * default host, with the fixed script path appended.
     */
    private static final String destUrl = System.getProperty("selftalk.server", "https://app-server.example") + "/software/selftalkmsg/getans01.php";
    /**
     * Answers stored during the current run, shown in the notification text.
     */
    int recCount = 0;
    /**
     * Working copy of the persisted unread total, loaded and saved in sendNotification.
     */
    int unreadCount = 0;

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        Log.i(TAG, "StonStartJob:");
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(15000);
                try {
                    int qCount = jdb.getQueCount();
                    recCount = 0;
                    Log.i(TAG, "JS Pending ques..." + String.valueOf(qCount));
                    if (qCount > 0) {
                        // The loop below uses qCount, read before this call, as the number of
                        // entries to post from this array.
                        String[] messages = jdb.getQue();
                        for (int i = 0; i < qCount; i++) {
                            Log.i(TAG, "JS Checking..." + String.valueOf(i + 1) + " of " + String.valueOf(qCount));
                            // The return value is ignored. Network and I/O failures are caught
                            // inside HttpPostMsg, so the loop moves on to the next ID.
                            HttpPostMsg(messages[i], i);
                        }
                    }
                } catch (Exception e) {
                    // A database exception ends the loop early; jobFinished below still runs.
                    e.printStackTrace();
                }
                // false means the system is not asked to reschedule this run.
                jobFinished(jobParams, false);
            }
        });
        mThread.setPriority(Thread.MIN_PRIORITY);
        mThread.start();
        // True keeps the job running until the thread above calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log.i(TAG, "StonStopJob:");
        // Returning false asks the system not to reschedule a job that is stopped early.
        return false;
    }

    /**
     * Posts one question ID as a form body and reads the whole reply. It returns "Isalive" or
     * "Upd" bare for status replies; any other outcome comes back with a "StJobSchedulerService
     * HttpPostMsg: " prefix and is logged.
     */
    private String HttpPostMsg(String ID, int no) throws UnsupportedEncodingException {
        String returnValue;
        BufferedReader rd = null;
        URL url;
        try {
            url = new URL(destUrl);
            Log.i(TAG, ID);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            // The ID is URL-encoded as UTF-8 and given a literal "a" prefix, so ID 42 is sent as
            // id=a42.
            wr.write("id=a" + URLEncoder.encode(ID, "UTF-8"));
            wr.flush();
            wr.close();
            // Get the response
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so a reply of "ab" on one line and "cd" on the next is
            // stored as "abcd".
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            line = sb.toString();
            // Server status replies are returned as they are, without prefix or log
            if (line.contains("ISALIVE")) {
                returnValue = "Isalive";
                return returnValue;
            } else if (line.contains("UPDATEREQ")) {
                returnValue = "Upd";
                return returnValue;
            } else {
                // Only a body of exactly "Error" means no answer yet. Any other body, including an
                // empty one, is saved as an answer.
                if (line.equals("Error")) {
                    Log.i(TAG, "Answer not found.");
                } else {
                    String saveDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
                    jdb.addData(saveDate, line);
                    // The question is dequeued only after its page has been added.
                    jdb.deleteQue(ID);
                    recCount += 1;
                    sendNotification("Self Talk", "Received " + String.valueOf(recCount) + " new response(s)");
                    /**Update statistics*/
                    SelfTalkStats stats = new SelfTalkStats(getString(R.string.ver));
                    // The statistic uses the same "a" prefix but sends the raw ID without URL
                    // encoding.
                    stats.execute("nreads=a" + ID);
                }
                returnValue = "Success";
            }
        } catch (Exception e) {
            // Any failure before deleteQue leaves the question queued for a later run.
            Log.e(TAG, "Error in HttpPostMsg.");
            returnValue = "StJobSchedulerServiceHttpPostMsg: Could not connect to the Internet.";
        } finally {
            // rd is still null when the failure happens before the response stream is opened.
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                    Log.e(TAG, "HttpPostMsg: Error in reader close.");
                }
            }
        }
        returnValue = "StJobSchedulerService HttpPostMsg: " + returnValue;
        Log.i(TAG, returnValue);
        return returnValue;
    }

    /**
     * Every notification uses ID 0, so each new one replaces the previous one and shows the latest
     * running count. The pending intent opens ArchiveActivity on top of a cleared stack and can be
     * used once.
     */
    private void sendNotification(String notiTitle, String notiMsg) {
        Intent intent = new Intent(this, ArchiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Android O and later require a channel; creating one with an existing ID again on later
        // calls is accepted by the platform. The default sound is set only on the older path
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(notiTitle)
                    .setContentText(notiMsg).setSmallIcon(R.drawable.ic_notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            if (notificationManager != null) {
                notificationManager.notify(0, notification);
            }
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(notiTitle)
                    .setContentText(notiMsg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
        // The unread total persists across runs in the "unreadCount" preferences and grows by one
        // for each answer. The launcher badge is set only when it is positive.
        SharedPreferences sharedPreferences = getSharedPreferences("unreadCount", MODE_PRIVATE);
        unreadCount = sharedPreferences.getInt("unreadCount", 0);
        unreadCount = unreadCount + 1;
        sharedPreferences.edit().putInt("unreadCount", unreadCount).apply();
        if (unreadCount > 0) {
            ShortcutBadger.applyCount(getApplicationContext(), unreadCount);
        }
    }
}
