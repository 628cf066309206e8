// Stand-in for the SSHTools key file classes (not served): an OpenSSH public key line, read through Apache MINA SSHD.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;

/**
 * A public key file: one line "type base64-key comment".
 */
public class SshPublicKeyFile {

    private final byte[] formattedKey;

    SshPublicKeyFile(final byte[] formattedKey) {
        this.formattedKey = formattedKey;
    }

    /**
     * @return the file text
     */
    public byte[] getFormattedKey() {
        return formattedKey.clone();
    }

    /**
     * @return the key of the line
     * @throws IOException if the line holds no key of a known type
     */
    public SshPublicKey toPublicKey() throws IOException {
        try {
            final AuthorizedKeyEntry entry = AuthorizedKeyEntry.parseAuthorizedKeyEntry(
                    new String(formattedKey, StandardCharsets.US_ASCII).trim());
            if (entry == null) {
                throw new IOException("Empty public key file");
            }
            return new SshPublicKey(entry.resolvePublicKey(null, PublicKeyEntryResolver.FAILING));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Not an SSH public key: " + e.getMessage(), e);
        }
    }
}
