/*
 * Posts a usage record to the stats endpoint on a background thread, retrying on failure. The
 * caller passes a ready form body such as "nreads=a<id>". HttpPostMsg appends the version given to
 * the constructor and returns the server's reply unchanged. doInBackground repeats the post up to
 * four times, three seconds apart, until the reply mentions Success or Error.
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

public class SelfTalkStats extends AsyncTask<String, Void, String> {

    private String verStr;
    private int reconnectCount = 1;

    public SelfTalkStats (String verStr) {
        this.verStr = verStr;
    }
    @Override
    protected String doInBackground(String... msgList) {
        String res = "Error";

        // Only the first argument is used. An empty body returns at once without posting.
        if (msgList[0].isEmpty())
            return "Empty Message";
        try {
            while (reconnectCount < 5) {
                res = HttpPostMsg(msgList[0]);
                // Connection failures produce a message containing neither word, so they are
                // retried.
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
        // The last result is returned once the attempts run out.
        return res;
    }

    private String HttpPostMsg(String data) throws UnsupportedEncodingException {

        String postData = null, resStr = null;
        BufferedReader reader = null;

        String destUrl = System.getProperty("selftalk.server", "https://server.example") + "/software/selftalkmsg/selftalkstat01.php";
        try {
            URL url = new URL(destUrl);
            // The caller's data is sent as given, without encoding, so it must already be valid
            // form data; "nreads=a123" becomes "nreads=a123&ver=<version>".
            postData = data + "&ver=" + verStr;

            Log.i("SelfTalkStat", postData);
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

            // The reply is returned as read, with no id appended.
            resStr = sb.toString();
        } catch (Exception ex) {
            /* If ex thrown, that means something bad happened. Typically,
            check internet connection.
             */
            resStr = "HttpPostMsg: Could not connect to the Internet.";
            Log.e("SelfTalk", "Error in HttpPostMsg.");
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                Log.e("SelfTalk" , "HttpPostMsg: Error in reader close.");
            }
        }
        Log.i("SelfTalk HttpPostMsg", resStr);
        return resStr;
    }
}
