/*
 * Flags words in user text that appear in a word list loaded from an app asset. The class serves
 * as the loader callbacks: when a LoaderManager starts it, onCreateLoader builds FetchData, which
 * reads the list off the main thread, and onLoadFinished stores the result in badWords. Check can
 * be called at any time; before the list arrives it compares against an empty list and reports
 * nothing.
 */
package in.cynodex.selftalk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ProfanityChecker  implements LoaderManager.LoaderCallbacks<ArrayList<String>>{

    public ArrayList<String> badWords = new ArrayList<>();
    private Context proContext;

    public ProfanityChecker (Context context) {
        this.proContext = context;
    }

    /**
     * Returns each matched entry followed by ", ", or an empty string when nothing matches. The
     * text is lowercased, padded, and every non-word character is turned into a space, so only
     * whole words match. With entry "foo", "Foo-bar!" becomes " foo bar  " and yields "foo, ",
     * while "food" yields nothing.
     */
    public String Check(String strQue) {
        boolean b;
        String bad = "";
        // badWords becomes null if the loader delivered null.
        if (badWords != null) {
            strQue = " " + strQue.toLowerCase() + " ";
            strQue = strQue.replace("\n", " ").replaceAll("\\W", " ");
            for (int i = 0; i < badWords.size(); i++) {
                b = strQue.contains(" " + badWords.get(i) + " ");
                if (b)
                    bad = bad + badWords.get(i) + ", ";
            }
        }
        return bad;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<String>> loader, ArrayList<String> data) {
        this.badWords = data;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<String>> loader) {
        // Clears the delivered list in place, which leaves Check with no entries until the next
        // load.
        this.badWords.clear();
    }

    @Override
    public Loader<ArrayList<String>> onCreateLoader(int id, Bundle args) {
        return new FetchData(this.proContext);
    }

    private static class FetchData extends AsyncTaskLoader<ArrayList<String>> {
        public FetchData(Context context) {
            super(context);
        }

        @Override
        public ArrayList<String> loadInBackground() {
            String str = "";
            BufferedReader reader = null;
            ArrayList<String> badStr = new ArrayList<>();
            try {
                // The asset is decoded as ASCII with one entry per line. Because Check lowercases
                // the text before comparing, entries containing uppercase letters never match.
                reader = new BufferedReader(new InputStreamReader(this.getContext().getAssets().open("profanity01.txt"), "ascii"));
                // read one word per line until end of file
                while (str != null) {
                    str = reader.readLine();
                    // Blank lines are skipped. A read error keeps the entries read so far and
                    // returns them.
                    if ((str != null) && !str.isEmpty())
                        badStr.add(str);
                }
            }
            catch (IOException ex){
                Log.e("File Error", "Could not open file.");
            }
            finally {
                try {
                    if (reader != null)
                        reader.close();
                }
                catch (IOException ex) {
                    Log.e("File Error", "Could not close file.");
                }
            }
            return badStr;
        }

        @Override
        public void deliverResult(ArrayList<String> data) {
            super.deliverResult(data);
        }
    }
}
