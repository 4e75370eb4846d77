/*
 * Checks the answer polling path. A question id is added to JournalDBHandler and the matching
 * a<id>.txt answer is put in the server folder. Then either the alarm's PollIntentService or the
 * scheduled StJobSchedulerService fetches it. Tests check what the poll left behind: archive
 * pages, the pending question list, the posted notification and where it leads, the unread count
 * in SharedPreferences, the launcher badge broadcast and the stats the server logged. The last
 * test follows the notification into ArchiveActivity to check how an answer's gift links are shown
 * and used.
 */
package in.cynodex.selftalk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static in.cynodex.selftalk.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollTest {

    /**
     * Action of the broadcast that carries the unread count to the launcher in its badge_count
     * extra.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private MainActivity main;

    /** Runs PollIntentService with the intent of the alarm that MainActivity set. */
    private void fireAlarm() {
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Uses the alarm MainActivity scheduled at start, so the test fails if that alarm does not
        // target PollIntentService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PollIntentService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the poll has finished when
        // fireAlarm returns; only the stats sent afterwards need waitFor.
        Robolectric.buildIntentService(PollIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The device's launcher, which takes the badge count. */
    private void addLauncher() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badge";
        // Makes the BADGE intent resolve to a launcher activity, as on a device whose launcher
        // takes the count.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    private int badge() {
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so it must be the badge update; -1 means the count
        // extra was missing.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals(BADGE, badge.getAction());
        return badge.getIntExtra("badge_count", -1);
    }

    private int unread() {
        // The preferences file and the key are both named unreadCount; 0 when nothing was stored.
        return main.getSharedPreferences("unreadCount", Context.MODE_PRIVATE).getInt("unreadCount", 0);
    }

    @Test
    public void alarmPollStoresTheAnswerAndNotifies() throws Exception {
        main = StandIn.startApp();
        JournalDBHandler jdb = new JournalDBHandler(main);
        jdb.addQue("12345678");
        StandIn.put("a12345678.txt", "Rest well.");
        fireAlarm();
        // One answer becomes page 1 of the archive and its id leaves the pending list.
        assertEquals(1, jdb.getPageCount());
        assertEquals("Rest well.", jdb.getPage(1));
        assertEquals(0, jdb.getQueCount());
        Notification notification = notifications().get(0);
        assertEquals("Received 1 new response(s)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ArchiveActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, unread());
        // The read stat carries the answer file's name.
        StandIn.waitFor(() -> StandIn.read("stats.log").contains("nreads=a12345678&ver=1.3.1"));

        // A fresh MainActivity shows the unread count after the archive button label, here
        // btnArchive followed by 1.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.btnArchive) + "1", text(again, R.id.buttonArch));
    }

    @Test
    public void scheduledJobStoresTheAnswerAndNotifies() throws Exception {
        main = StandIn.startApp();
        // Job id 1 must be pending after start, periodic and allowed on any network.
        JobInfo job = ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(StJobSchedulerService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        JournalDBHandler jdb = new JournalDBHandler(main);
        jdb.addQue("12345678");
        jdb.addQue("87654321");
        StandIn.put("a12345678.txt", "Rest well.");
        StandIn.put("a87654321.txt", "Wake early.");
        StJobSchedulerService service = Robolectric.buildService(StJobSchedulerService.class).create().get();
        // onStartJob returns true because the work goes on in the background; the wait needs the
        // queue empty, one notification and jobFinished called.
        assertTrue(service.onStartJob(null));
        StandIn.waitFor(() -> jdb.getQueCount() == 0 && notifications().size() == 1 && shadowOf(service).getIsJobFinished());
        assertEquals("Rest well.", jdb.getPage(1));
        // Both answers arrive in one run, so the unread count is 2 while only page 1 is checked.
        assertEquals(2, unread());
        StandIn.waitFor(() -> StandIn.read("stats.log").contains("nreads=a12345678&ver=1.3.1"));
    }

    @Test
    public void unansweredOrUnreachableQuestionStaysPending() throws Exception {
        main = StandIn.startApp();
        JournalDBHandler jdb = new JournalDBHandler(main);
        jdb.addQue("12345678");
        // The first poll finds no answer file; the second finds one but the server is down.
        // Neither run may store a page, notify or count unread.
        fireAlarm();
        StandIn.put("a12345678.txt", "Rest well.");
        StandIn.down();
        try {
            fireAlarm();
        } finally {
            StandIn.up();
        }
        assertEquals(1, jdb.getQueCount());
        assertEquals(0, jdb.getPageCount());
        assertTrue(notifications().isEmpty());
        assertEquals(0, unread());
    }

    @Test
    public void updateMarkerPostsTheUpdateNoticeAndKeepsTheQuestion() throws Exception {
        main = StandIn.startApp();
        JournalDBHandler jdb = new JournalDBHandler(main);
        jdb.addQue("12345678");
        // The UPDATEREQ answer body makes the poll post an update notice that opens the app's
        // store page; the body is not stored as a page and the question stays pending.
        StandIn.put("a12345678.txt", "UPDATEREQ");
        fireAlarm();
        Notification notification = notifications().get(0);
        assertEquals("A new version is available.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent store = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=in.cynodex.selftalk", store.getDataString());
        assertEquals(0, jdb.getPageCount());
        assertEquals(1, jdb.getQueCount());
    }

    @Test
    public void twoAnswersInOneRunCountTwoUnread() throws Exception {
        main = StandIn.startApp();
        JournalDBHandler jdb = new JournalDBHandler(main);
        for (String id : new String[]{"11111111", "22222222"}) {
            jdb.addQue(id);
            StandIn.put("a" + id + ".txt", "Answer " + id);
        }
        addLauncher();
        fireAlarm();
        assertEquals(2, unread());
        assertEquals(2, badge());
        // Two answers in one poll share a single notification whose text gives the count.
        assertEquals("Received 2 new response(s)", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void archiveShowsTheAnswerWithItsGiftsAndResetsUnread() throws Exception {
        main = StandIn.startApp();
        new JournalDBHandler(main).addQue("12345678");
        String gift = "https://example.org/sleep";
        // Answer format as used here: text with <br /> as a line break, then gifts after each ##,
        // each written as target!!label. The second gift's target is not a link, and the checks
        // below show only slot 1 enabled.
        StandIn.put("a12345678.txt", "Rest well, and what you seek will come to you in its own time.<br />Sleep early."
                + "##" + gift + "!!Sleep tips##not a link!!Broken");
        addLauncher();
        fireAlarm();
        assertEquals(1, badge());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, open).setup().get();
        assertEquals("Page 1 of 1", text(archive, R.id.textViewArMsg));
        // <br /> is shown as CRLF and the gift part is cut from the shown text.
        assertEquals("Rest well, and what you seek will come to you in its own time.\r\nSleep early.",
                text(archive, R.id.textViewArQue));
        // Opening the archive resets the unread count and sends a badge of 0.
        assertEquals(0, unread());
        assertEquals(0, badge());
        int[] gifts = {R.id.imageButtonGift1, R.id.imageButtonGift2, R.id.imageButtonGift3};
        int[] links = {R.id.buttonLink1, R.id.buttonLink2, R.id.buttonLink3};
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 0, archive.findViewById(gifts[i]).isEnabled());
            assertEquals(i == 0, archive.findViewById(links[i]).isEnabled());
        }
        assertEquals("Sleep tips", text(archive, R.id.buttonLink1));

        archive.findViewById(R.id.imageButtonGift1).performClick();
        Intent view = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(gift, view.getDataString());
        archive.findViewById(R.id.buttonLink1).performClick();
        assertEquals(gift, shadowOf(archive).getNextStartedActivity().getDataString());
        // Share goes through a chooser whose inner intent's text includes the gift target.
        archive.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(archive.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(gift));
        StandIn.waitFor(() -> {
            String stats = StandIn.read("stats.log");
            // Each action logs an appopen stat. The share stat carries only the tail of the answer
            // text, from "me to you" onward, so the check matches that tail.
            return stats.contains("appopen=icon: " + gift + "&") && stats.contains("appopen=btn: " + gift + "&")
                    && stats.contains("appopen=share: me to you in its own time.\r\nSleep early.&");
        });
    }
}
