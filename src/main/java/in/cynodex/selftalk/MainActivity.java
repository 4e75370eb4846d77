/*
 * Drives the app's main screen, where the user types a question, sends it over HTTP and stores
 * each accepted reply in a local journal. onCreate starts periodic polling and a background job,
 * sends usage statistics, loads a profanity list through a loader, and wires the buttons and idle
 * animations. Each Ask tap runs sanitizeQue, which may show warning dialogs whose buttons set
 * sendAnyway; the send happens only when sendAnyway is true afterwards. A connectivity receiver,
 * registered in onResume and removed in onPause, keeps isConnected and the status text current.
 * The fields isSending, lastQue, queCount and sendAnyway gate the sending.
 */
package in.cynodex.selftalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    static String TAG = "STLog";
    JobScheduler mJobScheduler;
    /**
     * Assigned in onCreateOptionsMenu; it stays null until the menu is built, so setShareIntent
     * checks it first.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Serves as the loader callbacks that load the word list and as the checker called by
     * sanitizeQue.
     */
    ProfanityChecker profanityChecker;
    /**
     * Set by sanitizeQue when every check passes, or by the "send anyway" dialog button. It is
     * cleared after each send and on any edit of the question, so approval covers only the
     * unchanged text.
     */
    private boolean sendAnyway;
    // The last question that was sent successfully; the same text is not sent twice in a row.
    private String lastQue = "";

    private static final String TAGJS = "JS MainActivity";

    @Override
    @SuppressLint("ApplySharedPref")
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        //Schedule regular polling
        PollIntentService.setServiceAlarm(getApplicationContext(), true);

        mJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Job id 1 is fixed, and scheduling again with an existing id replaces that job, so
        // running onCreate more than once leaves a single periodic job.
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName( getPackageName(), StJobSchedulerService.class.getName() ));
        // 900900 ms is 15 minutes and 0.9 seconds.
        builder.setPeriodic(900900);//about 15 minutes
        builder.setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY );
        if (mJobScheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
            Log.e(TAGJS, "onCreate: Some error while scheduling the job");
        } else {
            Log.i(TAGJS, "onCreate: Scheduling the job..");
        }

        //Stats collector
        final SelfTalkStats conn = new SelfTalkStats(getString(R.string.ver));

        //Shared preferences
        prefs = this.getSharedPreferences("in.cynodex.selftalk", Context.MODE_PRIVATE);

        //Intro screen for first time
        if (prefs.getBoolean("firstrun", true)) { //Runs for the first time
            // This install statistic is sent only while the "firstrun" flag is still unset.
            conn.execute("appinstall=install");
            // commit writes synchronously, so the flag is on disk before the intro screen opens;
            // this is why the ApplySharedPref lint warning is suppressed.
            prefs.edit().putBoolean("firstrun", false).commit();

            Intent introIntent = new Intent(MainActivity.this, IntroActivity.class);
            MainActivity.this.startActivity(introIntent);

        }

        //Profanity Loader
        profanityChecker = new ProfanityChecker(getApplicationContext());
        // forceLoad starts loading the list at once. A check made before the load finishes depends
        // on what ProfanityChecker holds at that moment.
        getSupportLoaderManager().initLoader(1, null, profanityChecker).forceLoad();


        final TextView txtRes = findViewById(R.id.textViewRes);
        final EditText txtQue = findViewById(R.id.editTextQue);

        //Change font to Georgia
        Typeface type = null;
        // If the font asset cannot be loaded, the field keeps its default typeface and only a log
        // line is written.
        try {
            type = Typeface.createFromAsset(getAssets(), "georgia.ttf");

            txtQue.setTypeface(type);
        } catch (Exception e) {
            Log.e(TAG, "Font load failed");
        }

        // On a new instance isSending is false, so this shows connectionMsg, which starts as
        // "Ready" until networkStateReceiver overwrites it.
        if (isSending) {
            txtRes.setText(R.string.connSelf);
        }
        else txtRes.setText(connectionMsg);
        txtQue.setHint(R.string.txtQueHint);
        // The limit of 20 questions counts per activity instance and starts again whenever
        // onCreate runs.
        queCount = 0;

        final Button btnArch = findViewById(R.id.buttonArch);
        btnArch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent arIntent = new Intent(MainActivity.this, ArchiveActivity.class);
                MainActivity.this.startActivity(arIntent);

            }
        }
        );

        SetIdleAnimations();
        ImageButton btnAsk = findViewById(R.id.buttonAsk);
        // A fresh screen always starts with the full checks in sanitizeQue.
        sendAnyway = false;
        btnAsk.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            public void onClick(final View view) {
                // Taps do nothing while offline or while a question is being sent. isConnected is
                // set only by networkStateReceiver, which gets the sticky connectivity broadcast
                // as soon as it is registered in onResume.
                if (isConnected && !isSending) {
                    //Limit questions
                    if (queCount < 20) {

                        //Check for text
                        final String strQue = txtQue.getText().toString();
                        //Check for profanity and length
                        if (sanitizeQue(strQue)) {

                            // sanitizeQue has already run at this point and may have set
                            // sendAnyway. If every check passes, the question goes out on the same
                            // tap. If a warning dialog was shown, nothing is sent until the user
                            // picks "send anyway" and taps Ask again.
                            if (sendAnyway) {
                                if (strQue.isEmpty()) {
                                    txtRes.setText(R.string.txtTypeIt);
                                } else if (lastQue.equals(strQue) && sendAnyway) {
                                    txtRes.setText(R.string.txtNewQue);
                                } else {
                                    //call connect
                                    SetSendAnimation();
                                    txtRes.setText(R.string.connSelf);
                                    connectionMsg = getString(R.string.connSelf);
                                    // isSending blocks further taps, and onNetworkChange keeps the
                                    // "connecting" message, until onPostExecute clears it.
                                    isSending = true;
                                    SelfTalkHttpConn sendReq = new SelfTalkHttpConn(getString(R.string.ver)) {
                                        @Override
                                        public void onPostExecute(String result) {
                                            String res = "";
                                            // A reply counts as accepted when it contains
                                            // "Success"; any other reply is shown as a send error.
                                            if (result.contains("Success")) {
                                                //Add result to database
                                                updateQueDb(result);
                                                lastQue = strQue;
                                                res = getString(R.string.msgNotice);
                                            } else {
                                                //Show failed notice
                                                lastQue = "";
                                                // lastQue was cleared just above so that the failed
                                                // text is not treated as a repeat.
                                                res = getString(R.string.errSend);
                                            }
                                            connectionMsg = res;
                                            txtRes.setText(res);
                                            isSending = false;
                                            // Both accepted and failed sends count toward the
                                            // limit of 20.
                                            queCount++;
                                            // Resetting this makes the next question go through
                                            // all the checks again.
                                            sendAnyway = false;
                                        }
                                    };
                                    sendReq.execute(strQue);
                                }
                            }
                        }
                    } else
                        txtRes.setText(R.string.txtLimitEx);
                }
            }
        });

        ImageButton imageButtonForum = findViewById(R.id.imageButtonForum);
        imageButtonForum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://forum.example"));
                startActivity(i);
            }
        });

        ImageButton imageButtonInfo = findViewById(R.id.imageButtonInfo);
        imageButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentInfo = new Intent(MainActivity.this, ResourceShow.class);
                MainActivity.this.startActivity(intentInfo);
            }
        });

        ImageButton imageButtonFaq = findViewById(R.id.imageButtonFaq);
        imageButtonFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFaq = new Intent(MainActivity.this, IntroActivity.class);
                MainActivity.this.startActivity(intentFaq);
            }
        });

        ImageButton imageButtonSet = findViewById(R.id.imageButtonSet);
        imageButtonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentSetting = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intentSetting);
            }
        });

        // The unread count is kept in its own preferences file, separate from "in.cynodex.selftalk".
        // A positive count is appended to the archive label.
        SharedPreferences sharedPreferences = this.getSharedPreferences("unreadCount", Context.MODE_PRIVATE);
        int unreadCount = sharedPreferences.getInt("unreadCount", 0);
        // A positive count is appended to the archive label, e.g. a count of 3 gives the
        // btnArchive text followed by "3".
        if(unreadCount > 0){
            String s = getString(R.string.btnArchive) + String.valueOf(unreadCount);
            btnArch.setText(s);
        } else {
            btnArch.setText(getString(R.string.archive));
        }

        txtQue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Any edit replaces the last result or warning text with the ready message and
                // withdraws a previous "send anyway" approval.
                txtRes.setText(R.string.txtReady);
                sendAnyway = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
    /**
     * Advanced modulo 2 by the look runnable; the image it shows is picked by Random, not by this
     * index.
     */
    int lookIndex = 0;

    SharedPreferences prefs = null;


    /**
     * Plays the fade-in and bar animations once per send, starting 100 ms after the call so the
     * status text is updated first.
     */
    private void SetSendAnimation() {

        // load the animation

        final ImageView imageViewSelfOn = findViewById(R.id.imageViewSelfOn);
        final ImageView imageViewBar = findViewById(R.id.imageViewBar);

        Runnable runn = new Runnable() {
            public void run() {
                Animation fadeAnim = AnimationUtils.loadAnimation(MainActivity.this,
                        R.anim.fadein);
                imageViewSelfOn.startAnimation(fadeAnim);

                Animation barAnim = AnimationUtils.loadAnimation(MainActivity.this,
                        R.anim.bar);
                imageViewBar.startAnimation(barAnim);

            }
        };

        imageViewSelfOn.postDelayed(runn, 100);
    }

    /**
     * Posts three runnables on the same view, and each reposts itself, so they run for as long as
     * the view exists. They take turns setting its image: a random left or right look, a blink,
     * and a look straight ahead.
     */
    private void SetIdleAnimations() {

        // load the animation

        final ImageView imageViewBlink = findViewById(R.id.imageViewBlink);

        final int[] img = {R.drawable.selfv2lookleft01, R.drawable.selfv2lookrt01};

        Runnable runn = new Runnable() {
            public void run() {
                Random r1 = new Random();
                int i = r1.nextInt(img.length);
                imageViewBlink.setImageResource(img[i]);
                lookIndex++;
                lookIndex = lookIndex % img.length;

                Random r2 = new Random();
                int maxDelay = 6000;
                int minDelay = 3000;
                // nextInt(6000) gives 0 to 5999, so the next look comes 3000 to 8999 ms later.
                int d = minDelay + r2.nextInt(maxDelay);
                imageViewBlink.postDelayed(this, d);
            }
        };

        // The first look comes after 1000 ms, the first blink after 2000 ms and the first straight
        // look after 200 ms.
        imageViewBlink.postDelayed(runn, 1000);

        Runnable runn2 = new Runnable() {
            public void run() {
                imageViewBlink.setImageResource(R.drawable.selfv2blink01);

                Random r2 = new Random();
                int maxDelay = 7000;
                int minDelay = 4000;
                // A blink repeats every 4000 to 10999 ms.
                int d = minDelay + r2.nextInt(maxDelay);
                imageViewBlink.postDelayed(this, d);
            }
        };

        imageViewBlink.postDelayed(runn2, 2000);

        Runnable runn3 = new Runnable() {
            public void run() {
                imageViewBlink.setImageResource(R.drawable.selfv2lookstraight01);

                Random r2 = new Random();
                int maxDelay = 700;
                int minDelay = 300;
                // The straight image comes back every 300 to 999 ms, so looks and blinks stay on
                // screen only briefly.
                int d = minDelay + r2.nextInt(maxDelay);
                imageViewBlink.postDelayed(this, d);
            }
        };

        imageViewBlink.postDelayed(runn3, 200);
    }

    /**
     * Created while the activity object is constructed, before onCreate, and used both for storing
     * replies and for the count check in sanitizeQue.
     */
    private JournalDBHandler jdb = new JournalDBHandler(this);
    /**
     * Stores an accepted reply in the journal and reports it as a statistic.
     */
    private void updateQueDb(String result) {
        //Add que to database

        result = result.replace("Success:", "");
        // Every "Success:" in the reply is removed before storing, so only the reply text is kept.
        jdb.addQue(result);

        //Statistics
        SelfTalkStats conn2 = new SelfTalkStats(getString(R.string.ver));
        // The same stripped text is sent with the "nques=q" prefix.
        conn2.execute("nques=q" + result);
    }

    /**
     * Returns false to block a send: for empty text, text that is too short, or text containing a
     * word from the profanity list. The other checks only show dialogs and decide sendAnyway. When
     * sendAnyway is already true, every check after the profanity check is skipped.
     */
    private boolean sanitizeQue(String strQue) {

        if (strQue.isEmpty())
            return false;
        else {

            //Question length and structure check
            String[] words = strQue.split(" ");
            String res = "";
            boolean perOutcome = false;
            boolean spirOutcome = false;

            if ((strQue.length() < 6) || (words.length < 3)) {
                showNotice(getString(R.string.msgChkQue), getString(R.string.msgEnsure));
                return false;
            } else {
                //Profanity check

                res = profanityChecker.Check(strQue);
                // A non-empty result is the offending text, which is shown inside the message.
                if (!res.isEmpty()) {
                    showNotice(getString(R.string.msgChkQue), getString(R.string.profMsg1) + res +
                            getString(R.string.progMsg2));

                    return false;
                } else {

                    //Question structure
                    if (!sendAnyway) {
                        String[] interro = {"what", "where", "how", "when", "why", "who", "which"};
                        String[] firstWord = {"is", "do", "has", "am"};
                        String[] personal = {"love", "sexual", "partner", "boyfriend", "girlfriend", "marriage", "marry", "gf", "bf",
                                "married", "money", "cash", "earn", "job", "finance", "wealth", "business",
                                "religion", "god", "satan", "islam", "hindu", "christ", "pope", "president", "politic",
                                "husband", "wife", "fianc", "soulmate", "mate", "drug", "addiction",
                                "women", "girls", "girl", "boy", "gay", "lesbian", "homosexual", "cheat", "crush", "pregnant"
                        };
                        String strQueLC = strQue.toLowerCase();
                        boolean outcome = false;
                        perOutcome = false;
                        spirOutcome = false;
                        // Once outcome is true it stays true, so the loop checks whether any
                        // question word appears. contains matches substrings, so "somewhat" counts
                        // through "what".
                        for (int i = 0; i < interro.length; i++) {
                            if (outcome || strQueLC.contains(interro[i]))
                                outcome = true;
                            else
                                outcome = false;
                        }
                        for (int i = 0; i < firstWord.length; i++) {
                            if (outcome || strQueLC.startsWith(firstWord[i]))
                                outcome = true;
                            else
                                outcome = false;
                        }
                        if (!outcome) {
                            showNoticeWithSend(getString(R.string.msgChkQue), getString(R.string.msgEnsureQue));
                        }

                        //Type of question check
                        for (int i = 0; i < personal.length; i++) {
                            // Like the loop above, this sets perOutcome if any listed word appears
                            // as a substring. For example, "what about my job" is flagged through
                            // "job".
                            if (perOutcome || strQueLC.contains(personal[i]))
                                perOutcome = true;
                            else
                                perOutcome = false;
                        }
                        if (perOutcome) {
                            showNoticeWithSend(getString(R.string.msgChkQue), getString(R.string.msgNoPers));
                        }

                        //Questions regarding spiritual words
                        String[] spiritual = {"soul", "spirit", "higher self", "higherself", "enlighten", "chakra", "meditation",
                        "true self", "awaken", "awareness", "consciousness", "mind", "ego", "vibration"};
                        spirOutcome = false;
                        res = "";
                        // Every spiritual word found is collected for the message, in list order,
                        // each followed by "/".
                        for (int i = 0; i < spiritual.length; i++) {
                            if  (strQueLC.contains(spiritual[i])) {
                                res = res + spiritual[i] + "/";
                                spirOutcome = true;
                            }
                        }
                        // A trailing "/" is removed by adding "!" and replacing "/!". For example,
                        // "mind/ego/" becomes "mind/ego/!", which becomes "mind/ego".
                        res = (res + "!").replace("/!", "");
                        if (spirOutcome) {
                            showNoticeWithSend(getString(R.string.msgChkSpiritual),
                                    getString(R.string.msgSpiritual).replace("####",res));
                        }

                        //Decide whether to send out
                        sendAnyway = !(perOutcome || outcome == false || spirOutcome);
                        // The dialogs above do not block, so sendAnyway was just set to true only
                        // if none of the three warnings applied. When more than nine questions are
                        // stored, a notice is shown and the method goes on to the final return
                        // true.
                        if (jdb.getQueCount() > 9)
                            showNotice(getString(R.string.tooMany), getString(R.string.tooManyQues));
                        else
                            return true;
                    }
                }
            }
            // Reached when sendAnyway was already true or the stored count is above nine. The
            // caller then sends only if sendAnyway is true.
            return true;
        }
    }

    /**
     * Shows a dialog whose only button is OK; its listener does nothing, so the button only closes
     * the dialog.
     */
    private void showNotice(String title, String msg) {
        // Skips the dialog while the activity is closing, so no dialog is attached to a window
        // that is going away.
        if (!this.isFinishing()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:

                            break;

                        case DialogInterface.BUTTON_POSITIVE:


                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(title);

            builder.setMessage(msg).setNegativeButton(R.string.msgOk, dialogClickListener).show();

        }
    }

    /**
     * Shows a warning whose buttons set sendAnyway. When several warnings open for one question,
     * the last button pressed decides sendAnyway.
     */
    private void showNoticeWithSend(String title, String msg) {
        if (!this.isFinishing()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The question is not sent here; the user must tap Ask again, and that
                            // tap now skips the warning checks.
                            sendAnyway = true;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            sendAnyway = false;
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(title);

            builder.setMessage(msg).setPositiveButton(R.string.sendAnyway, dialogClickListener)
                    .setNegativeButton(R.string.editque, dialogClickListener).show();
        }
    }

    //Network Related

    private void onNetworkChange(NetworkInfo ni) {

        final TextView txtRes = findViewById(R.id.textViewRes);

        // Connectivity is read again through isNetworkAvailable rather than from the NetworkInfo
        // passed in.
        if (isNetworkAvailable()) {
            connectionMsg = getString(R.string.txtReady);
            // While a send is running, the "connecting" message is kept so that a network event
            // does not hide it.
            if (isSending) connectionMsg = getString(R.string.connSelf);
            isConnected = true;
        } else {
            connectionMsg = getString(R.string.txtOffline);
            isConnected = false;
        }
        txtRes.setText(connectionMsg);
    }

    /**
     * The status text that is shown again after network changes; it is updated by onNetworkChange
     * and by each finished send.
     */
    String connectionMsg = "Ready";
    /**
     * Stays false until the first connectivity broadcast arrives, so Ask taps before that do
     * nothing.
     */
    boolean isConnected = false;
    boolean isSending = false;

    private int queCount = 0;

    /**
     * Each connectivity broadcast updates isConnected and the status text. When no
     * ConnectivityManager is available, ni stays null.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = null;

            if (manager != null) {
                ni = manager.getActiveNetworkInfo();
            }
            onNetworkChange(ni);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume and is paired with the unregister in onPause.
        // Registering the receiver twice without unregistering would leave an extra registration
        // active.
        registerReceiver(networkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        // The receiver is removed before the activity pauses, so no status updates arrive while
        // the activity is paused.
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Counts as connected only when an active network exists and reports itself connected; a
        // null manager counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    //Menu handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.infomenu, menu);
        MenuItem item = menu.findItem(R.id.menuShare);
        // The share provider comes from the inflated menu item and gets a plain-text app
        // invitation below.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txtShareApp));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.txtShareAppSubject));
        setShareIntent(shareIntent);
        return true;
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true. The share item only records a statistic here, because the
        // provider handles the sharing itself.
        switch (item.getItemId()) {

            case R.id.menuFaq:
                Intent intentFaq = new Intent(MainActivity.this, IntroActivity.class);
                MainActivity.this.startActivity(intentFaq);

                break;

            case R.id.menuInfo:
                Intent intentInfo = new Intent(MainActivity.this, ResourceShow.class);
                MainActivity.this.startActivity(intentInfo);

                break;

            case R.id.menuJoin:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://forum.example"));
                startActivity(i);
                break;

            case R.id.menuSettings:
                Intent intentSetting = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intentSetting);

                break;

            case R.id.menuShare:
                //Share stats
                SelfTalkStats conn = new SelfTalkStats(getString(R.string.ver));
                conn.execute("appopen=appshare");
                break;

            default:
                break;
        }
        return true;
    }


}
