/*
 * Fetches the latest version string from the primary server's version endpoint on a background
 * thread. It then passes the result to the listener on the main thread. A non-200 status, an
 * exception or a connect timeout all deliver an empty string instead of an error. The listener
 * must be set before the task finishes, or the result is dropped.
 */
package com.example.VnProject;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//最新バージョンの確認 (api/version.php をGETする)
public class VerCheck extends AsyncTask<Void, String, String> {
    private Listener listener;
    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder res = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(MainActivity.PRIMARYSERVER + "/api/version.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only connecting is bounded to 3 s. Reading keeps the default timeout.
            urlConnection.setConnectTimeout(3000);
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                res.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Lines are joined without separators, then trimmed.
        return res.toString().trim();
    }

    @Override
    protected void onPostExecute(String ver) {
        super.onPostExecute(ver);
        if (listener != null) {
            listener.onSuccess(ver);
        }
    }

    interface Listener {
        void onSuccess(String ver);
    }
    void setListener(Listener listener) {
        this.listener = listener;
    }
}
