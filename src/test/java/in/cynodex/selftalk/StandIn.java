/*
 * Manages the local server process the tests talk to and the folder it reads and writes. It also
 * gives tests helpers to start the app, read and write that folder, read view text and wait for
 * background work. The process is shared by all tests in the JVM: up starts it only when none is
 * alive, down stops it, and startApp clears the folder so each test begins with no files.
 */
package in.cynodex.selftalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host helpers. Runs the server stand-in (stubs/SelfTalkServer.java) as its own process for
 * the test JVM and points the app's server URLs at it through the selftalk.server property.
 */
final class StandIn {

    /**
     * The server reads answer files from this folder and writes question files and stats.log into
     * it.
     */
    static final File folder = new File("target/selftalk-server");
    /**
     * 0 until the first start; afterwards the port the server reported, reused when it is started
     * again.
     */
    private static int port;
    private static Process process;

    static synchronized void up() throws IOException {
        // Returns at once while the process is alive, so tests can call up freely.
        if (process != null && process.isAlive()) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // The first start passes port 0. A restart after down passes the earlier port, so the
        // selftalk.server property set earlier still points at the server.
        process = new ProcessBuilder(java, "stubs/SelfTalkServer.java", folder.getPath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // The first output line ends in :<port>; everything after the last colon is parsed.
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
        System.setProperty("selftalk.server", "http://127.0.0.1:" + port);
        // Kills the process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    static void down() throws InterruptedException {
        // Waits for the exit so the server is gone before the test goes on; up must have run
        // first.
        process.destroy();
        process.waitFor();
    }

    /** Launches MainActivity as Android does, online, and waits for its word list and install stat. */
    static MainActivity startApp() throws IOException, InterruptedException {
        up();
        // Removes every file, so answers and stats from an earlier test cannot leak in.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Android delivers this broadcast as sticky when the receiver registers; Robolectric does not.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The word list must be loaded before profanity checks run, and the install stat shows the
        // first server call is done.
        waitFor(() -> !main.profanityChecker.badWords.isEmpty() && read("stats.log").contains("appinstall"));
        return main;
    }

    static String read(String name) {
        File file = new File(folder, name);
        try {
            // A missing file reads as empty, so wait conditions can poll before the server creates
            // it.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void put(String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the main looper run while background work (AsyncTasks, loaders, threads) finishes. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds with an AssertionError. The looper is idled before each check
        // so results posted to the main thread are seen.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }
}
