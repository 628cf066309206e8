// Stand-in for the SSHTools key file classes (not served): writes and reads private key files through Apache MINA SSHD.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

/**
 * Makes private key files. Every file is written in the OpenSSH format ("BEGIN OPENSSH PRIVATE
 * KEY"), encrypted with AES and bcrypt when a passphrase is given.
 */
public final class SshPrivateKeyFileFactory {

    private SshPrivateKeyFileFactory() {
    }

    /**
     * @param keyPair  the pair to write
     * @param passphrase  the passphrase; null or empty writes the key unencrypted
     * @param comment  the comment stored in the file
     * @param format  the file format asked for; the stand-in writes the OpenSSH format for every value
     * @return the file
     * @throws IOException if the key cannot be encoded
     */
    public static SshPrivateKeyFile create(final SshKeyPair keyPair, final String passphrase, final String comment,
            final int format) throws IOException {
        OpenSSHKeyEncryptionContext encryption = null;
        if (passphrase != null && !passphrase.isEmpty()) {
            encryption = new OpenSSHKeyEncryptionContext();
            encryption.setCipherName(OpenSSHKeyEncryptionContext.AES);
            encryption.setCipherType("256");
            encryption.setPassword(passphrase);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair.getKeyPair(), comment, encryption, out);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encode the private key: " + e.getMessage(), e);
        }
        return new SshPrivateKeyFile(out.toByteArray());
    }

    /**
     * @param formattedKey  the text of a private key file
     * @return the file; its key is read by {@link SshPrivateKeyFile#toKeyPair(String)}
     * @throws IOException if the text is not a private key file
     */
    public static SshPrivateKeyFile parse(final byte[] formattedKey) throws IOException {
        final String text = formattedKey == null ? "" : new String(formattedKey, StandardCharsets.US_ASCII);
        if (!text.contains("-----BEGIN ") || !text.contains("PRIVATE KEY-----")) {
            throw new IOException("Not a private key file");
        }
        return new SshPrivateKeyFile(formattedKey);
    }
}
