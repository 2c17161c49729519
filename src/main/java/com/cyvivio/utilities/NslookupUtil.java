/*
 * Splits a Windows-style user name into user and domain parts and returns them as an FQDN. The
 * class has only static methods and a private constructor.
 */
package com.cyvivio.utilities;

import com.cyvivio.datamodel.FQDN;

public class NslookupUtil {

    private NslookupUtil() {
    }

    /**
     * Splits "DOMAIN\\user", "user@domain" or a plain "user" into user and domain; a plain user
     * gets the domain "".
     */
    public static FQDN parseUserName(String userName) {
        int backslash = userName.indexOf('\\');
        // The backslash is checked before '@', so "A\\b@c" gives user "b@c" and domain "A". A null
        // userName throws NullPointerException at indexOf.
        if (backslash >= 0) {
            return new FQDN(userName.substring(backslash + 1), userName.substring(0, backslash));
        }
        int at = userName.indexOf('@');
        if (at >= 0) {
            return new FQDN(userName.substring(0, at), userName.substring(at + 1));
        }
        return new FQDN(userName, "");
    }
}
