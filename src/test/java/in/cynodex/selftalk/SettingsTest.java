/*
 * Checks SettingsActivity against the data it manages: archive and question counts with their
 * clear buttons, and the gifts switch that ArchiveActivity reads. It also covers the pause button
 * that cancels MainActivity's polling alarm and the archive backup to the downloads folder with
 * its storage permission request. Each test fills or reads the database through jdb and opens a
 * fresh settings screen with open.
 */
package in.cynodex.selftalk;

import android.Manifest;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static in.cynodex.selftalk.StandIn.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own handler on the Robolectric
     * application.
     */
    private final JournalDBHandler jdb = new JournalDBHandler(RuntimeEnvironment.getApplication());

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void countsAreShownAndClearsEmptyTheTables() {
        jdb.addData("2026/01/01 10:00", "First");
        jdb.addData("2026/01/02 10:00", "Second");
        jdb.addQue("12345678");
        SettingsActivity settings = open();
        assertEquals("Answers in the archive: 2.", text(settings, R.id.textViewDbReset));
        assertEquals("Questions waiting for answers: 1.", text(settings, R.id.textViewDbQue));
        // The reset button empties only the archive pages; the pending question stays until its
        // own button is clicked.
        settings.findViewById(R.id.buttonDbReset).performClick();
        assertEquals(0, jdb.getPageCount());
        assertEquals(1, jdb.getQueCount());
        settings.findViewById(R.id.buttonDbQueDel).performClick();
        assertEquals(0, jdb.getQueCount());
        assertEquals(settings.getString(R.string.txtSetCleared), text(settings, R.id.textViewDbQue));
    }

    @Test
    public void giftsToggleIsStoredAndReadByTheArchive() throws Exception {
        StandIn.up();
        // One page whose answer carries one gift, so the archive's first link button shows the
        // gift's label only when gifts are on.
        jdb.addData("2026/01/01 10:00", "Rest well.##https://example.org/sleep!!Sleep tips");
        SettingsActivity settings = open();
        assertEquals(settings.getString(R.string.giftsButtonTextDisabled), text(settings, R.id.buttonGifts));
        // The first click turns gifts off; a new archive then leaves the first link button empty.
        settings.findViewById(R.id.buttonGifts).performClick();
        assertEquals(settings.getString(R.string.giftsDisabled), text(settings, R.id.textViewGifts));
        assertEquals("", text(Robolectric.buildActivity(ArchiveActivity.class).setup().get(), R.id.buttonLink1));

        // A new settings screen reads the stored switch and shows the other label; clicking again
        // turns gifts back on for the next archive.
        settings = open();
        assertEquals(settings.getString(R.string.giftsButtonTextEnabled), text(settings, R.id.buttonGifts));
        settings.findViewById(R.id.buttonGifts).performClick();
        assertEquals("Sleep tips", text(Robolectric.buildActivity(ArchiveActivity.class).setup().get(), R.id.buttonLink1));
    }

    @Test
    public void pauseStopsThePollingAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) StandIn.startApp().getSystemService(AlarmManager.class);
        // startApp leaves exactly one scheduled alarm, and pause must remove it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        SettingsActivity settings = open();
        settings.findViewById(R.id.buttonSrvPause).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(settings.getString(R.string.txtSetPaused), text(settings, R.id.textViewSrv));
    }

    @Test
    public void backupAsksForStorageThenWritesEveryPageOnceInOrder() throws Exception {
        String[] entries = {"First answer", "Second answer", "Third answer"};
        for (int i = 0; i < entries.length; i++) {
            jdb.addData("2026/01/0" + (i + 1) + " 10:00", entries[i]);
        }
        // The expected backup file lies in the public downloads folder and is named with today's
        // date as yyyyMMdd.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "SelfTalk_Archive_Backup_" + day + ".txt");
        SettingsActivity settings = open();

        settings.findViewById(R.id.buttonDbBackup).performClick();
        // The first click only shows a confirmation dialog. Accepting it requests write and read
        // storage permissions and writes nothing yet.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, request.requestedPermissions);
        assertFalse(backup.exists());

        // The user allows both on the system dialog; the device's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(settings.getApplication()).grantPermissions(storage);
        // The result is delivered by hand with both grants, as the system dialog would pass it
        // back.
        settings.onRequestPermissionsResult(request.requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both permissions granted and storage mounted, the second click writes the file and
        // reports txtBackupSuccess.
        settings.findViewById(R.id.buttonDbBackup).performClick();
        assertEquals(settings.getString(R.string.txtBackupSuccess), text(settings, R.id.textViewDbBackup));
        String text = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Self Talk Archive Backup. Ver: 1.3.1\nSaved on: "));
        // The pages follow the header in order, each once, each as a ~~ n ~~ block with its text,
        // separated by blank lines.
        assertTrue(text, text.endsWith("\n\n~~ 1 ~~\n\nFirst answer\n\n~~ 2 ~~\n\nSecond answer\n\n~~ 3 ~~\n\nThird answer"));
    }
}
