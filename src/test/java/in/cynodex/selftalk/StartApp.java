/*
 * Runs as a single Robolectric test on a 360 by 640 dp screen with native graphics, so the app can
 * be seen working without a device; its output is the console lines and the PNG.
 */
package in.cynodex.selftalk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): Android's part played by Robolectric. Brings up the server stand-in,
 * launches MainActivity from its launcher intent, delivers the connectivity broadcast, optionally
 * asks the question given as -Dask=..., then writes target/main-screen.png and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = StandIn.startApp();
        // The activity MainActivity started on launch, or null when it started none.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Started on first run: " + (next == null ? "nothing" : next.getComponent().getClassName()));

        TextView status = main.findViewById(R.id.textViewRes);
        String question = System.getProperty("ask");
        // Without the ask property the screen is captured as launched.
        if (question != null) {
            ((EditText) main.findViewById(R.id.editTextQue)).setText(question);
            main.findViewById(R.id.buttonAsk).performClick();
            // Leaves the wait once the status moves past connSelf, so the printed ids include the
            // new one when the send succeeded.
            StandIn.waitFor(() -> !status.getText().toString().equals(main.getString(R.string.connSelf)));
            System.out.println("Pending question ids: " + java.util.Arrays.toString(new JournalDBHandler(main).getQue()));
        }

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the configured
        // screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Status: " + status.getText());
        System.out.println("Server stand-in folder: " + StandIn.folder.getAbsolutePath());
        System.out.println("Screen written to target/main-screen.png");
    }
}
