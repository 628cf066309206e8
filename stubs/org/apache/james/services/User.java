// Stand-in for the Apache James 2.x server (not served): a user of the mail server.
package org.apache.james.services;

/**
 * A mail user.
 */
public interface User {

    String getUserName();

    boolean verifyPassword(String password);
}
