/*
 * Covers screen navigation with Robolectric: IntroActivity's question and answer pages,
 * ArchiveActivity's paging and delete, the screens and view intents that MainActivity's buttons
 * and menu start, and ResourceShow's content. Tests read state back only through view text and the
 * activities each screen starts.
 */
package in.cynodex.selftalk;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static in.cynodex.selftalk.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void introNextWalksTheFaqPairsAndSkipFinishes() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        String[] questions = intro.getResources().getStringArray(R.array.introArrayQue);
        String[] answers = intro.getResources().getStringArray(R.array.introArrayAns);
        // Next moves through the question and answer arrays in step; the screen finishes only
        // after Next on the last pair.
        for (int i = 0; i < questions.length; i++) {
            assertEquals(questions[i], text(intro, R.id.textViewFaq1));
            assertEquals(answers[i], text(intro, R.id.textViewFaq2));
            assertFalse(intro.isFinishing());
            intro.findViewById(R.id.buttonIntroNext).performClick();
        }
        assertTrue(intro.isFinishing());

        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class).setup().get();
        skipped.findViewById(R.id.buttonIntroSkip).performClick();
        assertTrue(skipped.isFinishing());
        // Skip finishes at once and shows the introTip toast.
        assertEquals(skipped.getString(R.string.introTip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archivePagesMoveAndDeleteRemovesTheShownEntry() throws Exception {
        // This test does not go through startApp, so it starts the server process itself.
        StandIn.up();
        JournalDBHandler jdb = new JournalDBHandler(RuntimeEnvironment.getApplication());
        jdb.addData("2026/01/01 10:00", "First");
        jdb.addData("2026/01/02 10:00", "Second");
        jdb.addData("2026/01/03 10:00", "Third");
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        // The archive opens on the newest page, the last of three.
        assertPage(archive, "Page 3 of 3", "Third");
        archive.findViewById(R.id.buttonPrev).performClick();
        assertPage(archive, "Page 2 of 3", "Second");
        // In ArchiveActivity the next button has the id buttonIntroNext. From page 2, two clicks
        // stop at page 3, so Next does not go past the last page.
        archive.findViewById(R.id.buttonIntroNext).performClick();
        archive.findViewById(R.id.buttonIntroNext).performClick();
        assertPage(archive, "Page 3 of 3", "Third");
        archive.findViewById(R.id.buttonPrev).performClick();
        // Deleting on page 2 removes Second; the screen then shows page 1 of the two left, and
        // Next reaches Third.
        archive.findViewById(R.id.buttonDelete).performClick();
        assertPage(archive, "Page 1 of 2", "First");
        archive.findViewById(R.id.buttonIntroNext).performClick();
        assertPage(archive, "Page 2 of 2", "Third");
    }

    private static void assertPage(ArchiveActivity archive, String page, String entry) {
        assertEquals(page, text(archive, R.id.textViewArMsg));
        assertEquals(entry, text(archive, R.id.textViewArQue));
    }

    @Test
    public void mainButtonsAndMenuOpenTheirScreens() throws Exception {
        MainActivity main = StandIn.startApp();
        // On the first run MainActivity starts IntroActivity. Taking it off here means later
        // checks see only the activities the clicks start.
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Object[][] opens = {
                {R.id.imageButtonInfo, ResourceShow.class}, {R.id.imageButtonFaq, IntroActivity.class},
                {R.id.imageButtonSet, SettingsActivity.class}, {R.id.buttonArch, ArchiveActivity.class}};
        for (Object[] open : opens) {
            main.findViewById((Integer) open[0]).performClick();
            assertEquals(((Class<?>) open[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        int[] menu = {R.id.menuInfo, R.id.menuFaq, R.id.menuSettings};
        // The three menu items open the same screens as the first three rows of opens, in that
        // order.
        for (int i = 0; i < menu.length; i++) {
            shadowOf(main).clickMenuItem(menu[i]);
            assertEquals(((Class<?>) opens[i][1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.imageButtonForum).performClick();
        assertForum(shadowOf(main).getNextStartedActivity());
        // The forum button and the join menu item start the same view intent.
        shadowOf(main).clickMenuItem(R.id.menuJoin);
        assertForum(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.menuShare);
        StandIn.waitFor(() -> StandIn.read("stats.log").contains("appopen=appshare&ver=1.3.1"));
    }

    private static void assertForum(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://forum.example"), intent.getData());
    }

    @Test
    public void infoScreenShowsTheAppInformation() {
        ResourceShow info = Robolectric.buildActivity(ResourceShow.class).setup().get();
        ViewGroup content = info.findViewById(android.R.id.content);
        // The layout's first child holds the info TextView as its first child.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(info.getString(R.string.txtInfo), text.getText().toString());
    }
}
