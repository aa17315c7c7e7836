/*
 * Sends a login or password-change request to the server's /api/login_check_json.php as a
 * URL-encoded form POST on a background thread, and hands the parsed JSON reply back on the main
 * thread. doInBackground picks one of two nearly identical request paths from the first PostData's
 * url, and both send the request over TLS. Each path fills the shared postAns field from the reply
 * and returns the "key" value. onPostExecute passes postAns, not the returned key, to the
 * Listener, so setListener must be called before execute. postAns stays null when no 200 reply was
 * parsed.
 */
package com.example.VnProject;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AsyncTask<PostData, String, String> {
    /**
     * Set only through setListener; while it is null, the reply is dropped silently.
     */
    private Listener listener;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute on the main thread;
     * AsyncTask orders the two.
     */
    private PostAns postAns;
    @Override
    protected String doInBackground(PostData... postData) {
        String key;
        // Only the first PostData is used. A url that contains "http:" anywhere goes to
        // HttpConnect. "https:" does not contain that text, so https and scheme-less urls go to
        // HttpsConnect.
        if(postData[0].url.indexOf("http:")>=0) {
            key = HttpConnect(postData);
        }else {
            key = HttpsConnect(postData);
        }
        return key;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The key string s is ignored here, and the listener gets the whole PostAns, which may be
        // null. A checked exception from the listener is rethrown unchecked on the main thread.
        if(listener != null){
            try {
                listener.onSuccess(postAns);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    //HTTP接続におけるメイン処理 (api/login_check_json.php にPOSTする)。http: のアドレスもHTTPSで送る
    private String HttpConnect(PostData... postData) {
        HttpURLConnection urlConnection = null;
        BufferedReader br;
        String line;
        StringBuilder res;
        // Stays empty unless a 200 reply with result > 0 and a "key" is parsed; every failure path
        // returns it empty.
        String key = "";
        try {
            //create a url object
            URL url = new URL(postData[0].url.replaceFirst("^http:", "https:")+"/api/login_check_json.php");
            //create the PostData string
            StringBuffer postDataString =new StringBuffer();
            if(postData[0].query.equals("registration_pass")){
                postDataString.append("fqdn=" + URLEncoder.encode(postData[0].fqdn, "UTF-8"));
                postDataString.append("&password=" + URLEncoder.encode(postData[0].password, "UTF-8"));
                postDataString.append("&new_password=" + URLEncoder.encode(postData[0].newpassword, "UTF-8"));
                postDataString.append("&query=" + URLEncoder.encode(postData[0].query, "UTF-8"));
            }else {
                postDataString.append("fqdn=" + URLEncoder.encode(postData[0].fqdn, "UTF-8"));
                postDataString.append("&password=" + URLEncoder.encode(postData[0].password, "UTF-8"));
                postDataString.append("&query=" + URLEncoder.encode(postData[0].query, "UTF-8"));
                postDataString.append("&retry=" + URLEncoder.encode(postData[0].retry, "UTF-8"));
            }
            //open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // A redirect is not followed, so a 3xx reply fails the HTTP_OK check below and nothing
            // is parsed.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only the connect phase is bounded, to 3000 ms; no read timeout is set here.
            urlConnection.setConnectTimeout(3000);
            //write postDataString
            OutputStream out = urlConnection.getOutputStream();
            // After URL encoding the body is pure ASCII, so the default charset used by getBytes
            // does not change the bytes.
            out.write(postDataString.toString().getBytes());
            //get the response
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                res = new StringBuilder();
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // Lines are joined without separators, which JSON parsing tolerates.
                    while ((line = br.readLine()) != null) {
                        res.append(line);
                    }
                    br.close();
                JSONObject jsonObject = new JSONObject(res.toString());
                //return values
                postAns = new PostAns();
                // postAns already exists at this point. A result of 0 or less therefore leaves a
                // PostAns whose fields are all null, including result. getInt throws JSONException
                // when result is missing or not numeric, and the catch below handles it.
                if(jsonObject.getInt("result")>0){
                    if (jsonObject.has("ad_address")) {
                        postAns.SetPostAddress(jsonObject.getString("ad_address"));
                    }
                    if(jsonObject.has("key")){
                        postAns.SetPostKey(jsonObject.getString("key"));
                    }
                    if(jsonObject.has("result")){
                        postAns.SetPostResult(jsonObject.getString("result"));
                    }
                    if (jsonObject.has("adat_running")) {
                        postAns.SetAdatRunning(jsonObject.getString("adat_running"));
                    }
                    if (jsonObject.has("isOTP")) {
                        postAns.SetIsOTP(jsonObject.getString("isOTP"));
                    }
                    // getString throws when "key" is missing. The catch then leaves key empty,
                    // while postAns keeps the fields already set.
                    key = jsonObject.getString("key");
                }
            }
        } catch (MalformedURLException e) {
            // Failures are only logged, and the method still returns an empty key.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return key;
    }
    //HTTPS接続におけるメイン処理
    String HttpsConnect(PostData... postData){
        String key = "";
        StringBuffer postDataString;
        //create a url object
        if(postData[0].url.indexOf("https:")<0){
            postData[0].url = "https://"+ postData[0].url;
        }
        HttpsURLConnection urlConnection = null;
        String line;
        StringBuilder res;
        BufferedReader br;
        try {
            // The request matches HttpConnect: the same form fields and headers, no redirects, and
            // a 3000 ms connect timeout.
            URL url = new URL(postData[0].url+"/api/login_check_json.php");
            //create the PostData string
            postDataString = new StringBuffer();
            if(postData[0].query.equals("registration_pass")){
                postDataString.append("fqdn=" + URLEncoder.encode(postData[0].fqdn, "UTF-8"));
                postDataString.append("&password=" + URLEncoder.encode(postData[0].password, "UTF-8"));
                postDataString.append("&new_password=" + URLEncoder.encode(postData[0].newpassword, "UTF-8"));
                postDataString.append("&query=" + URLEncoder.encode(postData[0].query, "UTF-8"));
            }else {
                postDataString.append("fqdn=" + URLEncoder.encode(postData[0].fqdn, "UTF-8"));
                postDataString.append("&password=" + URLEncoder.encode(postData[0].password, "UTF-8"));
                postDataString.append("&query=" + URLEncoder.encode(postData[0].query, "UTF-8"));
                postDataString.append("&retry=" + URLEncoder.encode(postData[0].retry, "UTF-8"));
            }
            //open the connection
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setConnectTimeout(3000);

                //write postDataString
            OutputStream out = urlConnection.getOutputStream();
            out.write(postDataString.toString().getBytes());
            //get the response
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                res = new StringBuilder();
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        res.append(line);
                    }
                    br.close();
                // An empty body is skipped, leaving postAns null and key empty instead of raising
                // JSONException.
                if(!res.toString().equals("")) {
                    JSONObject jsonObject = new JSONObject(res.toString());
                    //return values
                    postAns = new PostAns();
                    // Unlike HttpConnect, result is stored before the > 0 check, so the listener
                    // also sees a 0 or negative result.
                    if(jsonObject.has("result")){
                        postAns.SetPostResult(jsonObject.getString("result"));
                    }
                    if (jsonObject.getInt("result") > 0) {
                        if (jsonObject.has("ad_address")) {
                            postAns.SetPostAddress(jsonObject.getString("ad_address"));
                        }
                        if (jsonObject.has("key")) {
                            postAns.SetPostKey(jsonObject.getString("key"));
                            // key is taken only when present, so a reply without it returns an
                            // empty key and raises no exception.
                            key = jsonObject.getString("key");
                        }
                        if (jsonObject.has("result")) {
                            postAns.SetPostResult(jsonObject.getString("result"));
                        }
                        if (jsonObject.has("adat_running")) {
                            postAns.SetAdatRunning(jsonObject.getString("adat_running"));
                        }
                        if (jsonObject.has("isOTP")) {
                            postAns.SetIsOTP(jsonObject.getString("isOTP"));
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return key;
    }
    /**
     * Called on the main thread from onPostExecute; anything it throws is rethrown as a
     * RuntimeException.
     */
    interface Listener{
        void onSuccess(PostAns postAns) throws Exception;
    }
    /**
     * Must be called before execute, or the reply may reach no listener.
     */
    void setListener(Listener listener){
        this.listener = listener;
    }
}
