// Stand-in for the Apache James 2.x server (not served): the users the SMTP sessions authenticate.
package org.apache.james.services;

import java.util.Iterator;

/**
 * Users and their passwords.
 */
public interface UsersRepository {

    boolean addUser(User user);

    void addUser(String name, Object attributes);

    /**
     * @deprecated users are {@link User} objects
     */
    @Deprecated
    Object getAttributes(String name);

    User getUserByName(String name);

    User getUserByNameCaseInsensitive(String name);

    String getRealName(String name);

    boolean updateUser(User user);

    void removeUser(String name);

    boolean contains(String name);

    boolean containsCaseInsensitive(String name);

    /**
     * @deprecated use {@link #test(String, String)}
     */
    @Deprecated
    boolean test(String name, Object attributes);

    /**
     * @return whether the password is the user's
     */
    boolean test(String name, String password);

    int countUsers();

    Iterator list();
}
