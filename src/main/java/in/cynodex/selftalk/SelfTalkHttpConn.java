/*
 * Sends one question to the server on a background thread and returns the server's reply tagged
 * with the id it generated. doInBackground checks the input, then retries HttpPostMsg until the
 * reply mentions Success or Error, or four attempts are used up. HttpPostMsg builds the form body
 * from a fresh random id, the version string given to the constructor and the URL-encoded question
 * text.
 */
package in.cynodex.selftalk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class SelfTalkHttpConn extends AsyncTask<String, Void, String> {

    private String verStr;
    /**
     * Attempt counter that starts at 1. The loop runs while it is below 5, giving at most four
     * posts, and each failed post is followed by a three-second pause.
     */
    private int reconnectCount = 1;

    public SelfTalkHttpConn (String verStr) {
        this.verStr = verStr;
    }
    @Override
    protected String doInBackground(String... msgList) {
        String res = "Error";

        // Only the first argument is sent. An empty question is rejected without any network call.
        if (msgList[0].isEmpty())
            return "Empty Message";
        try {
            while (reconnectCount < 5) {
                res = HttpPostMsg(msgList[0]);
                // A failed connection yields a message containing neither word, so it is retried.
                // A server reply containing either word ends the loop.
                if (res.contains("Success") || res.contains("Error"))
                    return res;
                reconnectCount++;
                try {
                    Thread.sleep(3000); //Durations in millisecond
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // After four failed attempts, the last failure message is returned.
        return res;
    }

    private String HttpPostMsg(String qStr) throws UnsupportedEncodingException {

        String postData, resStr = null;
        BufferedReader reader = null;

        String destUrl = System.getProperty("selftalk.server", "https://server.example") + "/software/selftalkmsg/setque01.php";
        try {
            URL url = new URL(destUrl);
            String idStr = this.getid();
            // Only the question text is URL-encoded; the id and version are sent as given. For the
            // question "hi!" the body is id=q<id>&ver=<version>&content=hi%21.
            postData = "id=q" + idStr + "&ver=" + verStr + "&content=" + URLEncoder.encode(qStr, "UTF-8");

            Log.i("SelfTalk", postData);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line);
            }

            // Append the question id to the server response
            resStr = sb.toString();
            // Appending ":" and the id tells the caller which id the question was sent under, e.g.
            // "Success:00421234".
            resStr = resStr + ":" + idStr;
        } catch (Exception ex) {
            /* If ex thrown, that means something bad happened. Typically,
            check internet connection.
             */
            resStr = "HttpPostMsg: Could not connect to the Internet.";
            Log.e("SelfTalk", "Error in HttpPostMsg.");
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
                Log.e("SelfTalk" , "HttpPostMsg: Error in reader close.");
            }
        }
        Log.i("SelfTalk HttpPostMsg", resStr);
        return resStr;
    }

    /**
     * Builds an eight-digit id from two random numbers in 0..9998, each zero-padded to four
     * digits; 42 and 1234 give "00421234".
     */
    private String getid() {
        SecureRandom r = new SecureRandom();

        int id1 = r.nextInt(9999);
        int id2 = r.nextInt(9999);
        String idstr = String.format("%04d%04d", id1, id2);
        return idstr;
    }
}
