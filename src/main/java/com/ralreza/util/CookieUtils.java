/*
 * Finds a cookie by name, ignoring case, in the cookie array of a servlet request; the class only
 * holds static helpers and cannot be instantiated.
 */
package com.ralreza.util;

import javax.servlet.http.Cookie;

public final class CookieUtils {

    /** Prevent instantiation */
    private CookieUtils() {
    }

    /**
     * Searches through an array of <tt>Cookie</tt> objects from a request for a
     * cookie with a specific name.
     *
     * @param cookies an array of <tt>Cookie</tt> objects.
     * @param cookieName the name of the cookie to find, compared ignoring case.
     * @return the first <tt>Cookie</tt> whose name matches if one is found,
     * <tt>null</tt> otherwise.
     */
    public static Cookie findCookie(Cookie[] cookies, String cookieName) {
        Cookie foundCookie = null;
        // A request without cookies can supply null, which yields null here; cookieName must not
        // be null, because it is the receiver of equalsIgnoreCase.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equalsIgnoreCase(cookie.getName())) {
                    foundCookie = cookie;
                    break;
                }
            }
        }
        return foundCookie;
    }

}
