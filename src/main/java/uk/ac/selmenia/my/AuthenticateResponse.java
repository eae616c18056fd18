/*
 * Holds a sign-in result: the page HTML, a cookie string rebuilt from the raw cookie text, and a
 * success flag. The constructor strips brackets, splits on commas, removes duplicates, parses each
 * piece with HttpCookie and joins them with trailing commas. Any exception, including null cookie
 * text, leaves Success false and HTML unset.
 */
package uk.ac.selmenia.my;

import java.net.HttpCookie;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthenticateResponse {
    private String HTML;
    private String AuthCookie;
    private String CookiesString;
    private boolean Success;

    public AuthenticateResponse(String html, String cookies, boolean success) {
        try {
            // Clean received cookies
            CookiesString = cookies.replace("[", "");
            CookiesString = CookiesString.replace("]", "");

            // Separate multiple cookies into separate labelled cookies. List each cookie's cookie content
            if (!CookiesString.isEmpty()) {
                // AuthCookie stays null when the cookie text is empty.
                AuthCookie = "";
                String[] received_cookies = CookiesString.split(",");
                // Trimmed pieces go into a HashSet, so duplicates are dropped and the original
                // order is lost.
                Set<String> cookies_no_duplicates = new HashSet<String>();
                for (String a_cookie : received_cookies) {
                    cookies_no_duplicates.add(a_cookie.trim());
                }
                for (String a_cookie : cookies_no_duplicates) {
                    List<HttpCookie> parsedCookies = HttpCookie.parse(a_cookie);
                    // Only the first parsed cookie of each piece is kept, e.g. "a=1" adds "a=1,"
                    // and an unparsable piece throws.
                    HttpCookie c = parsedCookies.get(0);
                    AuthCookie += c.toString() + ",";
                }
            }

            //Assign values
            HTML = html;
            Success = success;
        } catch (Exception ex) {
            Success = false;
        }
    }

    public String getHTML() {
        return HTML;
    }

    public String getAuthCookiesString() {
        return AuthCookie;
    }

    public boolean getSuccess() {
        return Success;
    }
}
