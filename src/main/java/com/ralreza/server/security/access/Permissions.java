/*
 * Holds rights as bits in one int. Checks and changes use bitwise AND and OR, so each right is
 * read or changed without touching the others. Values are not checked: any int is accepted, and
 * bits other than 1, 2 and 4 are kept.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.AbstractManagedObject;

/**
 * The rights a group has: read, write and execute, kept as bits (1, 2 and 4).
 */
public class Permissions extends AbstractManagedObject {

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int EXEC = 4;

    private int _permissions;

    /**
     * Creates permissions without any right.
     */
    public Permissions() {
        this(0);
    }

    /**
     * @param permissions the rights, as a combination of {@link #READ}, {@link #WRITE} and {@link #EXEC}
     */
    public Permissions(int permissions) {
        _permissions = permissions;
    }

    /**
     * Returns the rights, as a combination of {@link #READ}, {@link #WRITE} and {@link #EXEC}.
     */
    public int getPermissions() {
        return _permissions;
    }

    public void setPermissions(int permissions) {
        _permissions = permissions;
    }

    /**
     * Tells whether all the given rights are held.
     */
    public boolean hasAccess(int rights) {
        // True only when every bit asked for is set; e.g. held 3 (read and write), asked 5 (read
        // and execute): 3 & 5 = 1, not 5, so false; asking 0 is always true.
        return (_permissions & rights) == rights;
    }

    /**
     * Tells whether any right is held.
     */
    public boolean hasPermissions() {
        // True when any bit is set, including bits other than the three rights.
        return _permissions != 0;
    }

    public boolean isReadAccess() {
        return hasAccess(READ);
    }

    public void setReadAccess(boolean access) {
        setRight(READ, access);
    }

    public boolean isWriteAccess() {
        return hasAccess(WRITE);
    }

    public void setWriteAccess(boolean access) {
        setRight(WRITE, access);
    }

    public boolean isExecAccess() {
        return hasAccess(EXEC);
    }

    public void setExecAccess(boolean access) {
        setRight(EXEC, access);
    }

    private void setRight(int right, boolean access) {
        // Sets or clears the one bit and leaves the rest; e.g. 7 with WRITE cleared gives 7 & ~2 =
        // 5.
        _permissions = access ? (_permissions | right) : (_permissions & ~right);
    }

    @Override
    public Permissions clone() {
        // Narrows the return type of super.clone, so callers get Permissions without a cast.
        return (Permissions) super.clone();
    }

    /**
     * Lists the rights held, e.g. "read, write".
     */
    @Override
    public String toString() {
        // Gives an empty string when no right is held; bits other than the three rights are not
        // listed.
        final StringBuilder s = new StringBuilder();
        if (isReadAccess()) {
            s.append("read");
        }
        if (isWriteAccess()) {
            s.append(s.length() > 0 ? ", " : "").append("write");
        }
        if (isExecAccess()) {
            s.append(s.length() > 0 ? ", " : "").append("execute");
        }
        return s.toString();
    }
}
