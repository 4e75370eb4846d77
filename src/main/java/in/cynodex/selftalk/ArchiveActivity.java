/*
 * Shows saved journal pages one at a time, newest first on open, with buttons to page back and
 * forth, delete the current page, share its question text and open up to three links attached to
 * it. Each stored page is split on '#' characters: the first token is the question text, and up to
 * three following tokens are link entries of the form url!!title. ShowGifts turns those entries
 * into image and text buttons. The fields nPage and totalPages are shared by all handlers, and
 * showPage clamps nPage into range after every change. The isSharing and giftclicked flags tell
 * onPause whether the share chooser or a link caused the screen to be left; otherwise onPause
 * sends the user to MainActivity.
 */
package in.cynodex.selftalk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ArchiveActivity extends AppCompatActivity {

    /**
     * Database helper used for page counts, reads and deletes; pages are numbered from 1 in
     * ascending date order.
     */
    public JournalDBHandler jdb = new JournalDBHandler(this);
    /**
     * nPage is the 1-based page on screen; handlers may push it out of range, and showPage pulls
     * it back into 1..totalPages.
     */
    int totalPages;
    int nPage;
    TextView txtQue = null;
    TextView txtMsg = null;
    /**
     * Set when a link button opens a viewer, so onPause does not redirect home; onPause clears it
     * again.
     */
    boolean giftclicked = false;
    private boolean isSharing=false;
    /**
     * URLs of the current page's links, filled by ShowGifts and added to the share text; an empty
     * string means no link in that slot.
     */
    String[] giftUrls = {"", "", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_archive);

        // Hiding the action bar is best effort; a failure is only logged.
        try {
            ActionBar abar = getSupportActionBar();
            if (abar != null) {
                abar.hide();
            }
        } catch (Exception e) {
            Log.e("ST Archive activity","Error in actionbar hide.");
        }

        txtQue = findViewById(R.id.textViewArQue);
        txtMsg = findViewById(R.id.textViewArMsg);

        try {
            // A missing or unreadable font asset just leaves the default typeface.
            Typeface type = Typeface.createFromAsset(getAssets(), "georgia.ttf");
            txtQue.setTypeface(type);
        } catch (Exception e) {
            Log.e("ST Archive activity","Error in loading font.");
        }

        // Lets long question text scroll inside the TextView; showPage resets the scroll to the
        // top for each page.
        txtQue.setMovementMethod(new ScrollingMovementMethod());
        txtQue.setText(R.string.txtNoData);
        txtMsg.setText(R.string.txtNoData);
        giftclicked = false;
        isSharing = false;

        // Starting at the last page in ascending date order shows the newest entry first.
        totalPages = jdb.getPageCount();
        nPage = totalPages;

        showPage();

        // Reset badge
        SharedPreferences sharedPreferences = getSharedPreferences("unreadCount", MODE_PRIVATE);
        int unreadCount = sharedPreferences.getInt("unreadCount", 0);
        if (unreadCount > 0) {
            sharedPreferences.edit().putInt("unreadCount", 0).apply();
            ShortcutBadger.removeCount(getApplicationContext());
        }

        // Buttons
        Button btnNext = findViewById(R.id.buttonIntroNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper bound is checked here; showPage clamps, so pressing Next on the last
                // page redraws the same page.
                nPage = nPage + 1;
                showPage();
            }
        });

        Button btnPrev = findViewById(R.id.buttonPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nPage = nPage - 1;
                showPage();
            }
        });

        Button btnDel = findViewById(R.id.buttonDelete);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by position, then steps back one page. Example: with 3 pages and page 1
                // shown, page 1 is deleted and nPage becomes 0, which showPage clamps to 1,
                // showing what was page 2.
                jdb.deletePage(nPage);
                nPage = nPage - 1;
                showPage();
            }
        });


        Button btnShare = findViewById(R.id.buttonShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message carries the question text on screen plus the three link slots, each
                // on its own line even when empty.
                String shareMsg = "Question:\r\n" + txtQue.getText().toString() +"\n\n" + giftUrls[0] + "\n" + giftUrls[1] + "\n" + giftUrls[2] +"\n\nI got this amazing answer via Self Talk, a free app for Android phones : \nhttps://play.google.com/store/apps/details?id=in.cynodex.selftalk";
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.jentrysharetitle));
                // The chooser is started from the application context, which is not an Activity,
                // so FLAG_ACTIVITY_NEW_TASK is required.
                Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.txtShareAns));
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Set before starting the chooser, so the onPause it triggers does not send the
                // user to MainActivity.
                isSharing = true;
                getApplicationContext().startActivity(chooserIntent);

                // Stats
                SelfTalkStats conn = new SelfTalkStats(getString(R.string.ver));
                String header = "Self Talk 1.3.1 2018-08-06 15:58:42 ";
                // Text before this offset is dropped from the stats label; when the question is
                // shorter than the header, both substring bounds clamp to its length and the label
                // is empty.
                int len = header.length();
                String tmp = txtQue.getText().toString();
                // Up to 40 characters following the header, clamped to the text length
                tmp = tmp.substring(Math.min(len, tmp.length()), Math.min(len + 40, tmp.length())).replace("'","").replace("\"","");
                // Single and double quotes have been stripped from the label before it is handed
                // to SelfTalkStats.
                conn.execute("appopen=share: " + tmp);
            }
        });

    }

    /**
     * Rereads the page count on each call, since deletes change it, then clamps nPage and draws
     * that page. With no pages it shows the about text and the empty-archive message instead, and
     * leaves the link buttons as they were.
     */
    private void showPage() {

        String restOfText;
        StringTokenizer stringTokenizer;

        totalPages = jdb.getPageCount();
        if (totalPages < 1) {
            txtQue.setText(R.string.txtAbout);
            txtMsg.setText(R.string.txtArEmpty);
        } else {

            if (nPage < 1) {
                nPage = 1;
            }

            if (nPage > totalPages) {
                nPage = totalPages;
            }

            restOfText = jdb.getPage(nPage);
            // Stored line breaks are HTML break tags; they become CRLF for the TextView.
            restOfText = restOfText.replace("<br />", "\r\n");
            // StringTokenizer treats each '#' as a delimiter rather than the pair, and skips empty
            // tokens, so both '##' and a single '#' split and the first non-empty token is the
            // question.
            stringTokenizer = new StringTokenizer(restOfText, "##");
            txtQue.scrollTo(0, 0);
            txtQue.setText(stringTokenizer.nextToken());
            // The page indicator is formatted with the 1-based page and the total, for example 2
            // and 5.
            txtMsg.setText(String.format(Locale.getDefault(), getString(R.string.pageTextFormat), nPage, totalPages));

            // The remaining tokens of the same tokenizer are the link entries.
            ShowGifts(stringTokenizer);

        }
    }

    /**
     * Parses up to three link tokens into giftUrls and titles, then enables each image and text
     * button whose URL passes isValid. Runs only when the Gifts preference is true, which is its
     * default.
     */
    private void ShowGifts(StringTokenizer stringTokenizer) {

        boolean valid;
        String prefStr = "Gifts";
        SharedPreferences prefs = getSharedPreferences(prefStr, MODE_PRIVATE);
        final boolean giftsEnabled = prefs.getBoolean(prefStr, true);

        if (giftsEnabled) {
            String[] splitUrl;
            int validTokens = 0;
            // Slots are cleared first so links from the previously shown page cannot remain when
            // this page has fewer.
            giftUrls[0] = giftUrls[1] = giftUrls[2] = "";
            String[] titleUrls = {"", "", ""};
            int giftCount = stringTokenizer.countTokens();
            // Tokens beyond the third are ignored, since there are only three button pairs.
            if (giftCount > 3) {
                giftCount = 3;
            }

            for (int i = 0; i < giftCount; i++) {

                // Each entry is url!!title; without a title the URL itself becomes the button
                // text.
                splitUrl = stringTokenizer.nextToken().split("!!");

                if (splitUrl.length > 0) {
                    giftUrls[i] = splitUrl[0];
                    // Line breaks left over from the stored text are removed so the URL can parse.
                    giftUrls[i] = giftUrls[i].replace("\r\n", "");
                }

                if (splitUrl.length > 1) {
                    titleUrls[i] = splitUrl[1];
                    titleUrls[i] = titleUrls[i].replace("\r\n", "");
                }else{
                    titleUrls[i] = giftUrls[i];
                }
            }

            int[] giftButtonIds = {R.id.imageButtonGift1, R.id.imageButtonGift2, R.id.imageButtonGift3};
            int[] urlButtonsIds = {R.id.buttonLink1, R.id.buttonLink2, R.id.buttonLink3};

            // Gift image buttons
            for (int i = 0; i < giftButtonIds.length; i++) {

                ImageButton btnG = findViewById(giftButtonIds[i]);
                // Each listener captures the URL as it is now and keeps it until the next showPage
                // replaces the listener.
                final String strG = giftUrls[i];

                btnG.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        giftclicked = true;
                        Intent intentGifts = new Intent(Intent.ACTION_VIEW);
                        intentGifts.setData(Uri.parse(strG));
                        startActivity(intentGifts);

                        // Stats
                        SelfTalkStats conn = new SelfTalkStats(getString(R.string.ver));
                        conn.execute("appopen=icon: " + strG );

                    }
                });

                // A disabled button shows the off image at quarter opacity; a valid URL switches
                // it to the on image at full opacity.
                valid = !giftUrls[i].isEmpty() && isValid(giftUrls[i]);
                btnG.setEnabled(valid);
                btnG.setImageResource(R.drawable.giftoff01);
                btnG.setAlpha(.25f);

                if (valid) {
                    btnG.setImageResource(R.drawable.gifton01);
                    btnG.setAlpha(1f);
                    validTokens++;
                }
            }

            // Gift text buttons
            for (int i = 0; i < urlButtonsIds.length; i++) {

                Button btnG = findViewById(urlButtonsIds[i]);
                final String strG = giftUrls[i];

                btnG.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        giftclicked = true;
                        Intent intentGifts = new Intent(Intent.ACTION_VIEW);
                        intentGifts.setData(Uri.parse(strG));
                        startActivity(intentGifts);

                        // Stats
                        SelfTalkStats conn = new SelfTalkStats(getString(R.string.ver));
                        conn.execute("appopen=btn: " + strG);

                    }
                });

                // A text button shows its title only for a valid URL; otherwise it is blank and
                // disabled.
                valid = !giftUrls[i].isEmpty() && isValid(giftUrls[i]);
                btnG.setEnabled(valid);
                btnG.setText("");

                if (valid) {
                    btnG.setText(titleUrls[i]);
                    validTokens++;
                }
            }

            // validTokens counts image and text buttons together, so one valid link makes it 2;
            // the count is used only for this log.
            if (validTokens < 1) {
                Log.e("ST Archive activity","No tokens.");
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when the running activity receives a new intent; it jumps back to the newest
        // page.
        super.onNewIntent(intent);
        totalPages = jdb.getPageCount();
        nPage = totalPages;
        showPage();
    }

    /**
     * A URL counts as valid only if java.net.URL accepts it and it passes both URLUtil.isValidUrl
     * and a full Patterns.WEB_URL match; any parse failure yields false.
     */
    private boolean isValid(String urlString) {
        boolean result = false;
        try {
            URL url = new URL(urlString);
            Log.d("ST Archive activity",url.toString());
            if (URLUtil.isValidUrl(urlString) && Patterns.WEB_URL.matcher(urlString).matches()) {
                result = true;
            }
        } catch (MalformedURLException e) {
            Log.e("ST Archive activity","Error in url.");
        }
        return result;
    }

    @Override
    public void onPause() {
        // Leaving for any reason other than the share chooser or a link starts MainActivity, and
        // the flags are reset so the next pause is judged afresh.
        super.onPause();
        if (!isSharing) {
            if (!giftclicked) {
                Intent homeIntent = new Intent(this, MainActivity.class);
                startActivity(homeIntent);
            }
            giftclicked = false;
        }
        isSharing = false;
    }
}
