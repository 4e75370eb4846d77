/*
 * Drives MainActivity's ask flow end to end. Each test starts the app against the local server
 * process, types into the question field and clicks Ask. It then reads the status text, the latest
 * alert dialog, the pending question ids kept by JournalDBHandler and the files the server writes
 * into StandIn.folder. The helpers only read state; tests that need a background send to finish go
 * through reply, which pumps the main looper until the status moves on.
 */
package in.cynodex.selftalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static in.cynodex.selftalk.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AskTest {

    private MainActivity main;

    /**
     * Sets the question text before clicking, so the returned status is whatever the click handler
     * set synchronously, before any send finishes.
     */
    private String tap(String question) {
        ((EditText) main.findViewById(R.id.editTextQue)).setText(question);
        return tapAgain();
    }

    /**
     * Clicks Ask with the field unchanged; used to send the same text again or to ask after a
     * warning dialog was accepted.
     */
    private String tapAgain() {
        main.findViewById(R.id.buttonAsk).performClick();
        return text(main, R.id.textViewRes);
    }

    private String reply() throws InterruptedException {
        // connSelf is the status shown while a send is under way, so any other text means the
        // background work has posted its result.
        StandIn.waitFor(() -> !text(main, R.id.textViewRes).equals(main.getString(R.string.connSelf)));
        return text(main, R.id.textViewRes);
    }

    private int pending() {
        // A new handler on each call reads the current count from the database.
        return new JournalDBHandler(main).getQueCount();
    }

    private CharSequence notice() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was ever shown, which lets tests assert that nothing was
        // raised.
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    @Test
    public void askedQuestionReachesTheServerAndItsIdIsPending() throws Exception {
        main = StandIn.startApp();
        // The text contains &, % and =, so comparing it with the stored q file shows these
        // characters reach the server unchanged.
        String question = "How can I sleep 8 hours & wake at 100% = rested?";
        assertEquals(main.getString(R.string.connSelf), tap(question));
        tapAgain();
        assertEquals(main.getString(R.string.msgNotice), reply());
        // The server assigns an eight-digit id; the app keeps it as pending and the server stores
        // the text as q<id>.txt.
        String id = new JournalDBHandler(main).getQue()[0];
        assertTrue(id, id.matches("\\d{8}"));
        assertEquals(question, StandIn.read("q" + id + ".txt"));
        StandIn.waitFor(() -> StandIn.read("stats.log").contains("nques=q" + id + "&ver=1.3.1"));
        // The second tap came while the first was sending; tasks run in order, so it is done by now.
        assertEquals(1, StandIn.folder.list((dir, name) -> name.startsWith("q")).length);
        assertNull(notice());
    }

    @Test
    public void failedSendShowsTheErrorAndStoresNothing() throws Exception {
        main = StandIn.startApp();
        // With the server stopped the send fails; the finally block restarts it so later tests in
        // the same JVM find it running.
        StandIn.down();
        try {
            tap("How can I sleep better at night?");
            assertEquals(main.getString(R.string.errSend), reply());
            assertEquals(0, pending());
        } finally {
            StandIn.up();
        }
    }

    @Test
    public void emptyShortAndProfaneTextIsNotSent() throws Exception {
        main = StandIn.startApp();
        String ready = main.getString(R.string.txtReady);
        // Empty text leaves the status at txtReady and raises no dialog; the next two cases also
        // stay unsent but each shows a dialog.
        assertEquals(ready, tap(""));
        assertNull(notice());
        assertEquals(ready, tap("Why me"));
        assertEquals(main.getString(R.string.msgEnsure), notice());
        assertEquals(ready, tap("Why is this damn thing broken?"));
        // The profanity notice is the two message parts with each matched word and a comma in
        // between.
        assertEquals(main.getString(R.string.profMsg1) + "damn, " + main.getString(R.string.progMsg2), notice());
        // Whole words only: "hell" is on the list, "hello" is not it.
        assertEquals("hell, ", main.profanityChecker.Check("Hello, go to hell!"));
    }

    @Test
    public void warnedQuestionsGoOutOnlyAfterSendAnyway() throws Exception {
        main = StandIn.startApp();
        String[][] warned = {
                {"I like the sea a lot", main.getString(R.string.msgEnsureQue)},
                {"What about my job next year?", main.getString(R.string.msgNoPers)},
                {"How do I calm my mind and soul?", main.getString(R.string.msgSpiritual).replace("####", "soul/mind")}};
        // Each pass shows the warning without sending, accepts it and idles the looper so the
        // click handler runs, then asks again; the pending count grows by one per pass, reaching
        // 3.
        for (int i = 0; i < warned.length; i++) {
            assertEquals(main.getString(R.string.txtReady), tap(warned[i][0]));
            assertEquals(warned[i][1], notice());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            tapAgain();
            assertEquals(main.getString(R.string.msgNotice), reply());
            assertEquals(i + 1, pending());
        }
    }

    @Test
    public void sameQuestionTwiceAndMoreThanTwentyAreRefused() throws Exception {
        main = StandIn.startApp();
        // The same question sent twice is refused with txtNewQue; questions 2 to 20 then bring the
        // pending total to twenty.
        tap("How can I sleep better at night?");
        reply();
        assertEquals(main.getString(R.string.txtNewQue), tapAgain());
        for (int i = 2; i <= 20; i++) {
            tap("How do I finish task " + i + "?");
            assertEquals(main.getString(R.string.msgNotice), reply());
        }
        // With twenty questions pending the latest dialog is tooManyQues, and a twenty-first is
        // refused with txtLimitEx.
        assertEquals(main.getString(R.string.tooManyQues), notice());
        assertEquals(main.getString(R.string.txtLimitEx), tap("How do I finish task 21?"));
    }

    @Test
    public void tapsDoNothingOffline() throws Exception {
        main = StandIn.startApp();
        Context context = main.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network and sending the connectivity broadcast is how the app learns
        // it is offline; the status must show txtOffline before the tap.
        shadowOf(manager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.waitFor(() -> text(main, R.id.textViewRes).equals(main.getString(R.string.txtOffline)));
        assertEquals(main.getString(R.string.txtReady), tap("How can I sleep better at night?"));
        assertNull(notice());
    }
}
