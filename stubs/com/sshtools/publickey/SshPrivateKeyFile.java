// Stand-in for the SSHTools key file classes (not served): an OpenSSH private key file, read and written through Apache MINA SSHD.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * The text of a private key file (OpenSSH or PEM), possibly encrypted with a passphrase.
 */
public class SshPrivateKeyFile {

    private static final NamedResource RESOURCE = NamedResource.ofName("private key");

    private final byte[] formattedKey;

    SshPrivateKeyFile(final byte[] formattedKey) {
        this.formattedKey = formattedKey;
    }

    /**
     * @return the file text
     */
    public byte[] getFormattedKey() {
        return formattedKey.clone();
    }

    /**
     * Opens the file.
     *
     * @param passphrase  the passphrase; null or empty for a file that is not encrypted
     * @return the key pair the file holds
     * @throws InvalidPassphraseException if the passphrase does not decrypt the file
     * @throws IOException if the file holds no readable key pair
     */
    public SshKeyPair toKeyPair(final String passphrase) throws IOException, InvalidPassphraseException {
        final FilePasswordProvider password = passphrase == null || passphrase.isEmpty()
                ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passphrase);
        final Iterable<KeyPair> pairs;
        try {
            pairs = SecurityUtils.loadKeyPairIdentities(null, RESOURCE, new ByteArrayInputStream(formattedKey), password);
        } catch (GeneralSecurityException | StreamCorruptedException e) {
            throw new InvalidPassphraseException("The passphrase does not open the private key", e);
        }
        final Iterator<KeyPair> it = pairs == null ? null : pairs.iterator();
        if (it == null || !it.hasNext()) {
            throw new IOException("No private key found in " + new String(formattedKey, 0,
                    Math.min(formattedKey.length, 40), StandardCharsets.US_ASCII));
        }
        return new SshKeyPair(it.next());
    }
}
