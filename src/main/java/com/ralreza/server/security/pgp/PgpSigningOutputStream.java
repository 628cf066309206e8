/*
 * Wraps a caller's stream so that the bytes written to it come out as a signed PGP message. The
 * constructor picks the signing key alias from the policy, rejects an expired public key, loads
 * the private key with its passphrase, and then opens the layers: a compressed message holding a
 * one-pass signature header and a named literal data packet. Each write sends the same bytes to
 * the literal packet and to the signature generator. close() finishes the literal packet, appends
 * the signature built from those bytes and closes the compressed stream, so callers must
 * construct, write, then close.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.MessageException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.provider.SignedMessageGenerator;

import java.io.IOException;
import java.io.OutputStream;

public class PgpSigningOutputStream extends OutputStream {
	
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	private PgpManager pgpManager = PgpManager.getInstance();

	/* PGP Policy values */
	private String keyAlias;					// pgp alias
	private String keyId;
	private boolean compatibleFormat;			// generate the compatible message format
	private boolean asciiArmor;					// enable ascii-armor

	/**
	 * Counts the plaintext bytes accepted by write, not the compressed or encoded bytes that reach
	 * the caller's stream.
	 */
	private long bytesWritten;
	
	private OutputStream outputStream;
	/**
	 * Innermost layer, the literal data packet; every payload byte goes here.
	 */
	private OutputStream dataStream;
	private SignedMessageGenerator messageGenerator;

	public PgpSigningOutputStream(PgpPolicy pgpPolicy, OutputStream outputStream) throws PgpException, PgpKeyRingException, MessageException, IOException, ValidationException {
		this(pgpPolicy, outputStream, null);
	}

	public PgpSigningOutputStream(PgpPolicy pgpPolicy, OutputStream outputStream,
			String fileName) throws PgpException, PgpKeyRingException, MessageException, IOException, ValidationException {
		if (outputStream == null) {
			throw new NullPointerException("OutputStream");
		}
		if (pgpPolicy == null) {
			throw new NullPointerException("PgpPolicy");
		}

		/*
		 * Determine the type of policy, checking the appropriate attribute
		 * to get the alias of the signing key.
		 */
		int policyType = pgpPolicy.getPolicyType();
		// Type 4 policies name a dedicated signing key, type 3 policies use their first key alias,
		// and any other type is rejected with its type string as the message.
		if (policyType == 4) {
			keyAlias = pgpPolicy.getSignKeyAlias();
		} else if (policyType == 3) {
			keyAlias = pgpPolicy.getFirstKeyAlias();
		} else {
			throw new IllegalArgumentException(pgpPolicy.getPolicyTypeString());
		}

		// The keyring id found for the alias is used for both the public and the private bundle
		// lookups below.
		keyId = pgpManager.getKeyRingIdByAlias(keyAlias);
		asciiArmor = pgpPolicy.isUseAsciiArmor();
		compatibleFormat = pgpPolicy.getGenerateCompatibleFormat();

		// Record the usage of the key
		pgpManager.updateKeyUsage(keyAlias);

		// Check that the public key is not expired
		PGPKeyBundle bundle = pgpManager.getKeyRingStore().getPublicKeyBundle(keyId);
		PgpKeyExpiry keyExpiry = new PgpKeyExpiry(bundle);
		if (keyExpiry.isExpired()) {
			throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_EXPIRED_KEY_EXCEPTION"));
		}

		PGPKeyBundle privateKeyBundle = pgpManager.getKeyRingStore().getPrivateKeyBundle(keyId);

		String pgpPassphrase = pgpManager.getPgpKeyPolicyMap(keyAlias).getPgpPassphrase();

		// The compression layer wraps the caller's stream, and everything else (signature header,
		// literal data, trailing signature) is written inside it.
		this.outputStream = PgpMessages.createCompressedMessage(outputStream,
				1, compatibleFormat).setupOutputStream();
		messageGenerator = new SignedMessageGenerator(outputStream, privateKeyBundle, pgpPassphrase.toCharArray());
		// The one-pass signature header must precede the literal packet so that a reader can
		// verify while it streams the data.
		this.outputStream.write(messageGenerator.getEncodedOnePassSignature());
		// fileName names the literal packet; the two-argument constructor passes null here.
		dataStream = PgpMessages.createNamedLiteralMessage(this.outputStream, compatibleFormat,
				fileName).setupOutputStream();
	}

	@Override
	public void write(int b) throws IOException {
		// Routing single bytes through the array form keeps the byte count and the signature input
		// in step with the data written.
		write(new byte[] { (byte) b }, 0, 1);
	}
	
	@Override
	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}
	
	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		if (buf == null) {
			throw new NullPointerException("input buffer");
		}
		// The off + len < 0 test catches int overflow: off = 1 and len = Integer.MAX_VALUE wrap to
		// a negative sum that the other checks would miss.
		if (off < 0 || off > buf.length || len < 0 ||
		    off + len > buf.length || off + len < 0) {
			throw new IndexOutOfBoundsException("buf.length = " + buf.length + ", off = " + off + ", len = " + len);
		}
		if (len == 0) {
			return;
		}

		// Both calls get the same slice in the same order, so the signature covers exactly the
		// literal data.
		dataStream.write(buf, off, len);
		messageGenerator.update(buf, off, len);
		bytesWritten += len;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}
	
	/**
	 * Nothing is pushed early; data reaches the caller's stream only as the wrapped layers write
	 * it, and on close.
	 */
	@Override
	public void flush() throws IOException {
		// No-op
	}
	
	/**
	 * The order is fixed: the literal packet is closed first, then the signature is built from all
	 * updates and written after it, and the compressed stream is closed last. Any failure is
	 * logged and rethrown as an IOException that carries only the message text.
	 */
	@Override
	public void close() throws IOException {
		// Close the data stream
		try {
			if (dataStream != null) {
				dataStream.close();
			}
			
			SignedMessage message = (SignedMessage) messageGenerator.build();
			outputStream.write(message.getEncoded());
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
			logger.severe("OPGP_ERR_SIGN_EXCEPTION", e);
			throw new IOException(e.getMessage());
		}
	}
}
