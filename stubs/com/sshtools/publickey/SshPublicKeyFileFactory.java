// Stand-in for the SSHTools key file classes (not served): writes and reads OpenSSH public key lines through Apache MINA SSHD.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.common.config.keys.PublicKeyEntry;

/**
 * Makes public key files. Every file is written in the OpenSSH form.
 */
public final class SshPublicKeyFileFactory {

    private SshPublicKeyFileFactory() {
    }

    /**
     * @param key  the key
     * @param comment  the comment put after the key
     * @param format  the file format asked for; the stand-in writes the OpenSSH form for every value
     * @return the file
     * @throws IOException if the key cannot be encoded
     */
    public static SshPublicKeyFile create(final SshPublicKey key, final String comment, final int format)
            throws IOException {
        try {
            String line = PublicKeyEntry.toString(key.getPublicKey());
            if (comment != null && !comment.isEmpty()) {
                line = line + " " + comment;
            }
            return new SshPublicKeyFile((line + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot encode the public key: " + e.getMessage(), e);
        }
    }

    /**
     * @param formattedKey  the text of a public key file
     * @return the file
     * @throws IOException if the text is not a public key line
     */
    public static SshPublicKeyFile parse(final byte[] formattedKey) throws IOException {
        final SshPublicKeyFile file = new SshPublicKeyFile(formattedKey == null ? new byte[0] : formattedKey);
        file.toPublicKey();
        return file;
    }
}
