/*
 * Downloads the whitelist text over HTTPS on a background thread. Back on the main thread, it
 * stores the text under the whitelist key in the app's preferences, and keeps the old value when
 * the download fails or is empty.
 */
package uk.ac.selmenia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class TaskUpdateWhitelist extends AsyncTask<String, Integer, String> {

    private static final String TAG = "JMULOG_" + TaskUpdateWhitelist.class.getSimpleName();
    /**
     * Kept for onPostExecute, which needs it to open the preferences and resolve the key strings.
     */
    private Context mContext;

    public TaskUpdateWhitelist(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected String doInBackground(String... params) {

        String result = "";
        try {
            URL url = new URL(params[0]);
            // The cast requires an https URL. An http URL throws ClassCastException, which the
            // catch turns into an empty result.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                while ( (line = reader.readLine()) != null ) {
                    // readLine drops line endings, so "a\nb" is stored as "ab".
                    result += line;
                }
            } finally {
                // Runs whether or not reading succeeds.
                urlConnection.disconnect();
            }
        } catch(Exception e) {
            result = "";
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Nothing
    }

    @Override
    protected void onPostExecute(String result) {
        // An empty result means failure or an empty file, and it leaves the saved whitelist
        // untouched.
        if(!result.isEmpty()) {
            SharedPreferences myPrefs = mContext.getSharedPreferences(mContext.getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);
            SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
            myPrefsEditor.putString(mContext.getString(R.string.SPrefsKey_Whitelist),result);
            // commit writes synchronously on the main thread.
            myPrefsEditor.commit();
        }
    }
}
