/*
 * Signs in on a background thread in two steps: fetch the start page, find its first form, then
 * post the credentials to that form's action. Redirects are followed by hand so every hop goes
 * through the same cookie handling. A static java.net CookieManager, installed as the default
 * handler and emptied at the start of each run, gathers cookies over both steps. Its contents are
 * returned as a string in an AuthenticateResponse along with the final page's HTML. params are the
 * start URL, user name and password, and any exception yields empty strings with success false.
 */
package uk.ac.selmenia.my;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.jsoup.Jsoup;

public class TaskAuthenticate extends AsyncTask<String, Integer, AuthenticateResponse> {

    private static final String TAG = "JMULOG_" + TaskAuthenticate.class.getSimpleName();
    /**
     * Shared by every task instance and emptied at the start of each doInBackground.
     */
    static CookieManager cookieManager = new CookieManager();
    private static String COOKIES_HEADER = "Set-Cookie";
    /**
     * Form body for the credential post, built in doInBackground.
     */
    private static String PostData;

    /**
     * Copies the stream byte by byte and decodes it with the platform default charset. An
     * IOException returns an empty string, and any bytes already read are lost.
     */
    private String readStream(InputStream in) {
        String output;
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int i = in.read();
            while (i != -1) {
                result.write(i);
                i = in.read();
            }
            output = result.toString();
        }
        catch (IOException e) {
         output = "";
        }
        return output;
    }
    /**
     * At most five requests are made, the first plus up to four redirects. If the fifth response
     * is still a redirect, the loop ends without reading a body and returns empty HTML with
     * success true.
     */
    private AuthenticateResponse RequestWithManualRedirect (String url, String postData)
    {
        Boolean redirect;
        String ResponseHTML = "";
        InputStream responseStream;
        int redirectCount = 0;
        try {
            HttpURLConnection connection;
            do {
                // new attempt
                redirectCount++;
                redirect = false;

                // open the url connection.
                connection = (HttpURLConnection) new URL(url).openConnection();

                // set up some things on the connection
                connection.setInstanceFollowRedirects(false);       // make sure automatic redirects are disabled
                // Apply any cookies to request
                if (cookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setRequestProperty("Cookie", cookieManager.getCookieStore().getCookies().toString());

                }
                // An empty postData leaves the request as a GET. This is always the case after the
                // first redirect.
                if (postData.length() > 0) {
                        connection.setDoOutput(true);       // indicates POST method for caching purposes
                    connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod("POST");                 // make it a POST request
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("charset", "utf-8");
                        connection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
                        connection.setUseCaches(false);                      // because we don't wanna cache
                        // try-with-resources closes the body stream once the bytes are written,
                        // before the response code is read.
                        try (DataOutputStream wr = new DataOutputStream((connection.getOutputStream()))) {   // post the data
                            wr.write(postData.getBytes()); } }
                        connection.connect();          // open connection

                // identify the response.
                int responseCode = connection.getResponseCode();
                // Only 301, 302 and 303 count as redirects. For 4xx and 5xx, getInputStream
                // throws, and the catch below turns that into a failed response.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                    // This is a redirect so raise a redirect flag and grab the new URL, which may be
                    // relative. It is followed with a GET, so the form data isn't posted again.
                    redirect = true;
                    url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                    postData = "";
                    connection.disconnect();
                }
                else {
                    // read the response body.
                    responseStream = new BufferedInputStream(connection.getInputStream());
                    ResponseHTML = readStream(responseStream);
                }

                } while (redirect && redirectCount < 5);

            // close out our connection.
            connection.disconnect();
            // The store holds cookies from every hop of both requests, not just the last response.
            String ResponseCookie = cookieManager.getCookieStore().getCookies().toString();
                return new AuthenticateResponse(ResponseHTML, ResponseCookie, true);

        }
        catch (Exception e) {
            return new AuthenticateResponse("","",false);
        }
    }

    @Override
    protected AuthenticateResponse doInBackground(String... params) {

        // Start from an empty cookie store.
        CookieHandler.setDefault(cookieManager);
        cookieManager.getCookieStore().removeAll();



        AuthenticateResponse SamlResponse;
        // Step one: a plain GET of the start URL.
        SamlResponse = RequestWithManualRedirect(params[0],"");
        if (!SamlResponse.getSuccess())
            return SamlResponse;
        // A first page with no sign-in form, such as an error page, is a failed sign-in.
        if (Jsoup.parse(SamlResponse.getHTML()).select("form").isEmpty())
            return new AuthenticateResponse("","",false);

        // Authenticate post data
        String username = "";
        // A missing or unencodable argument leaves the field empty instead of ending the task.
        try { username = URLEncoder.encode(params[1], "utf-8"); } catch(Exception ignored) { }
        String password = "";
        try { password = URLEncoder.encode(params[2], "utf-8"); } catch(Exception ignored) { }
        // For example, user "a b" and password "x&y" produce
        // "UserName=a+b&Password=x%26y&AuthMethod=FormsAuthentication".
        PostData = String.format("UserName=%s&Password=%s&AuthMethod=FormsAuthentication",username, password);
        // The form's action is taken as a path and is appended to the fixed host prefix on the
        // next line.
        String ADFS_URI = Jsoup.parse(SamlResponse.getHTML()).select("form").first().attr("action");
        ADFS_URI = String.format("https://fs.campus.example%s",ADFS_URI);

        // Response.
        return RequestWithManualRedirect(ADFS_URI,PostData);
        }

}
