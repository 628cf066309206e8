// Stand-in for the Apache Kerberos classes (not served): the keys of a keytab, read by the JDK's Kerberos (javax.security.auth.kerberos.KeyTab).
package org.apache.kerberos.keytab;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerberos.exceptions.KerberosException;

/**
 * The contents of a keytab file.
 */
public class KeytabStore {

    private final byte[] keytab;

    /**
     * @param keytab  the contents of the keytab file
     * @throws KerberosException if there is no keytab (a keytab starts with version bytes 5 1 or 5 2)
     */
    public KeytabStore(final byte[] keytab) throws KerberosException {
        if (keytab == null || keytab.length < 2 || keytab[0] != 5 || (keytab[1] != 1 && keytab[1] != 2)) {
            throw new KerberosException("Not a keytab");
        }
        this.keytab = keytab.clone();
    }

    /**
     * @return the keys of the principal in the keytab (the newest version of each encryption
     *         type); empty if there are none
     * @throws KerberosException if the keytab cannot be read
     */
    public List<KerberosKey> getEntry(final KerberosPrincipal principal) throws KerberosException {
        File file = null;
        try {
            file = File.createTempFile("keytab", ".tmp");
            Files.write(file.toPath(), keytab);
            return Arrays.asList(KeyTab.getInstance(file).getKeys(principal));
        } catch (IOException | SecurityException e) {
            throw new KerberosException("Cannot read the keytab: " + e.getMessage(), e);
        } finally {
            if (file != null && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }
}
