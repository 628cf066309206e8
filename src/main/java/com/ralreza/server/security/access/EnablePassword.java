/*
 * Managed object with a fixed reference and display name, NAME, set by both constructors. With
 * XmlAccessType.NONE, only the annotated getter is bound. So the XML carries just the SHA1Password
 * element.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The password that enables the privileged commands of the command line. It is kept as the SHA-1
 * digest of the password; "********" stands for a password that was never set.
 */
@XmlRootElement(name = "enablePassword")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class EnablePassword extends AbstractManagedObject {

    /**
     * The reference name of the only enable password.
     */
    public static final String NAME = "EnablePassword";

    /**
     * Stored exactly as given; neither the constructor nor the setter computes a digest.
     */
    private String _password;

    /**
     * Creates an enable password, to be filled in when it is loaded.
     */
    public EnablePassword() {
        // The name is set here too, so an object made without arguments, as when loaded, is still
        // named.
        applyName();
    }

    /**
     * @param password the SHA-1 digest of the password
     */
    public EnablePassword(String password) {
        applyName();
        _password = password;
    }

    /**
     * Turns the checked ValidationException into IllegalArgumentException, so the constructors
     * need not declare it.
     */
    private void applyName() {
        try {
            setReferenceName(NAME);
            setDisplayName(NAME);
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the SHA-1 digest of the password.
     */
    @XmlElement(name = "SHA1Password")
    public String getPassword() {
        return _password;
    }

    /**
     * @param password the SHA-1 digest of the password
     */
    public void setPassword(String password) {
        _password = password;
    }
}
