/*
 * Builds a settings screen that shows the archived page count and the pending question count from
 * the journal database. Its buttons pause the polling alarm, export every archived page to a text
 * file in the public Downloads folder, delete all pages, delete all pending questions, and switch
 * the gift display on or off. The gift flag is kept in the "Gifts" preferences file and mirrored
 * in the giftsEnabled field, which SetGiftStatus updates together with the labels. A backup goes
 * through SaveFile, which writes only when getPermissions finds both storage permissions already
 * held and storage is mounted. Otherwise the permission dialog appears, and the user must press
 * backup again after granting.
 */
package in.cynodex.selftalk;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Links the request made from the getPermissions dialog to its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 122;
    /**
     * Serves both as the name of the preferences file and as the boolean key inside it.
     */
    private static String prefStr = "Gifts";
    /**
     * Order matters: getPermissions and onRequestPermissionsResult read write access at index 0
     * and read access at index 1.
     */
    private static String[] PERMISSIONS_LIST = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private JournalDBHandler jdb = new JournalDBHandler(this);
    /**
     * Holds the gift state shown on screen; the toggle listener reads it to choose the next value,
     * so it must stay in step with the stored preference.
     */
    boolean giftsEnabled = true;
    private String LOG_TAG = "ST_Settings_Log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Set current gift display/button status
        final TextView tReset = findViewById(R.id.textViewDbReset);
        final TextView tDelq = findViewById(R.id.textViewDbQue);
        final TextView tGifts = findViewById(R.id.textViewGifts);
        final Button bGifts = findViewById(R.id.buttonGifts);
        final SharedPreferences sharedPreferences = getSharedPreferences(prefStr, MODE_PRIVATE);
        // Defaults to enabled when no value has been stored yet.
        giftsEnabled = sharedPreferences.getBoolean(prefStr, true);
        SetGiftStatus(giftsEnabled, bGifts, tGifts);

        // Set current counts
        tReset.setText(getString(R.string.txtAnsCountP1) + String.valueOf(jdb.getPageCount()) + getString(R.string.txtAnsCountP2));
        tDelq.setText(getString(R.string.txtQueCountP1) + String.valueOf(jdb.getQueCount()) + getString(R.string.txtQueCountP2));

        //Inhibit the service
        final TextView tPause = findViewById(R.id.textViewSrv);
        Button bPause = findViewById(R.id.buttonSrvPause);
        bPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false to setServiceAlarm. Nothing on this screen turns polling back on,
                // and the label shows paused only until the screen is recreated.
                PollIntentService.setServiceAlarm(getApplicationContext(), false);
                tPause.setText(R.string.txtSetPaused);
            }
        });

        //Backup the Self Talk archive database
        Button bBackup = findViewById(R.id.buttonDbBackup);
        bBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = jdb.getPageCount();
                // The header stamp includes hours and minutes, while the file name below uses only
                // the day, so a second backup on the same day writes to the same file name.
                String saveDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
                String data = "Self Talk Archive Backup. Ver: " + getString(R.string.ver) + "\nSaved on: " + saveDate + "\n";
                // Pages are numbered from 1, as getPage reads them. An empty archive gives a file
                // with the header only.
                for (int i = 0; i < count; i++) {
                    data = data + "\n\n~~ " + String.valueOf(i + 1) + " ~~\n\n" + jdb.getPage(i + 1);
                }
                // An eight-digit day stamp, so the name takes the form SelfTalk_Archive_Backup_
                // followed by that stamp and .txt.
                saveDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                String backupFileName = "SelfTalk_Archive_Backup_" + saveDate + ".txt";
                SaveFile(backupFileName, data);
            }
        });

        //Reset the database
        Button bReset = findViewById(R.id.buttonDbReset);
        bReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every archived page; the label shows cleared text instead of a new
                // count.
                jdb.deleteAllPages();
                tReset.setText(R.string.txtSetCleared);
            }
        });

        //Delete pending questions
        Button bDelq = findViewById(R.id.buttonDbQueDel);
        bDelq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jdb.deleteAllQue();
                tDelq.setText(R.string.txtSetCleared);
            }
        });

        //Enable/disable gifts
        bGifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean giftStatus;
                // Inverts the current state: an enabled setting becomes disabled and a disabled
                // one becomes enabled.
                if (!giftsEnabled) giftStatus = true;
                else giftStatus = false;
                // apply saves in the background; SetGiftStatus then updates the field, so the next
                // tap flips from the new value.
                sharedPreferences.edit().putBoolean(prefStr, giftStatus).apply();
                SetGiftStatus(giftStatus, bGifts, tGifts);
            }
        });
    }

    /**
     * Writes data under the given name in the public Downloads folder. If the permissions are
     * missing or storage is not mounted, nothing is written and no error toast appears; the
     * permission dialog is the only feedback. On success it shows a toast and updates the backup
     * label.
     */
    private void SaveFile(String name, String data) {
        if (getPermissions() && isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
            try {
                // If this fails, the error toast shows but the write below still runs, and it may
                // add its own toast.
                file.createNewFile();
            } catch (IOException IOe1) {
                IOe1.printStackTrace();
                Toast.makeText(this, R.string.txtBackupError, Toast.LENGTH_LONG).show();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Encodes with the platform default charset; the FileOutputStream replaces any
                // existing file of the same name.
                fos.write(data.getBytes());
                fos.flush();
                fos.close();
                Toast.makeText(this, R.string.txtBackupSuccess, Toast.LENGTH_LONG).show();
                TextView textView = findViewById(R.id.textViewDbBackup);
                textView.setText(R.string.txtBackupSuccess);
            } catch (Exception IOe2) {
                IOe2.printStackTrace();
                Toast.makeText(this, R.string.txtBackupError, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // An empty result array is skipped. This only reports the outcome; it does not
                // restart the backup.
                if (grantResults.length > 0) {
                    boolean writeAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (writeAccepted && readAccepted) {
                        Toast.makeText(this, R.string.txtPermissionGranted, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.txtPermissionDenied, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when both permissions are already granted. Otherwise it shows a dialog
     * that cannot be dismissed without its button, which starts the system request. It then
     * returns false right away without waiting, so SaveFile writes nothing on that tap.
     */
    public boolean getPermissions() {
        int res1 = ActivityCompat.checkSelfPermission(getApplicationContext(), PERMISSIONS_LIST[0]);
        int res2 = ActivityCompat.checkSelfPermission(getApplicationContext(), PERMISSIONS_LIST[1]);
        boolean permission = (res1 == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED);
        if (permission) {
            Toast.makeText(this, R.string.txtPermissionsOk, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setCancelable(false);
            dlgAlert.setMessage(getString(R.string.txtPermissionRequest));
            dlgAlert.setTitle(R.string.txtPermissionsDialogTitle);
            dlgAlert.setPositiveButton(R.string.txtPermissionsDialogButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SettingsActivity.this, PERMISSIONS_LIST, REQUEST_CODE);
                        }
                    }
            );
            dlgAlert.create().show();
        }
        return permission;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a full read-write mount counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, this also accepts a read-only mount.
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Sets the status label and button text from the pair of string resources for the given state.
     * It also stores giftStatus in giftsEnabled, which the toggle listener depends on.
     */
    private void SetGiftStatus(boolean giftStatus, Button button, TextView textView) {
        if (giftStatus) {
            textView.setText(R.string.giftsEnabled);
            button.setText(R.string.giftsButtonTextDisabled);
        } else {
            textView.setText(R.string.giftsDisabled);
            button.setText(R.string.giftsButtonTextEnabled);
        }
        giftsEnabled = giftStatus;
    }
}
