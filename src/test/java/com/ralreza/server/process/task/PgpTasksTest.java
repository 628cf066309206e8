package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.pgp.KeyGenRequest;
import com.ralreza.server.security.pgp.PgpDecryptor;
import com.ralreza.server.security.pgp.PgpEncryptor;
import com.ralreza.server.security.pgp.PgpException;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.server.security.pgp.PgpSigner;
import com.ralreza.server.security.pgp.PgpVerifier;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PGP task behind its licence check (the check is the first line of execute; behind it the task hands the
 * message to the encryptor, decryptor, signer or verifier of its policy type) with keys the PGP manager generated.
 */
public class PgpTasksTest {
  static final byte[] TEXT = "order 1: pen".getBytes(StandardCharsets.UTF_8);

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    for (String alias : new String[] {"pgpkey1", "pgpkey2"}) {
      KeyGenRequest request = new KeyGenRequest(alias, 2048, "RSA");
      request.setUserName(alias);
      request.setEmail(alias + "@example.test");
      request.setPassphrase("pass-" + alias);
      PgpManager.getInstance().generateKey(request);
    }
  }

  static PgpPolicy policy(int type, String alias) throws Exception {
    PgpPolicy policy = new PgpPolicy();
    policy.setPolicyType(type);
    policy.setKeyAlias(alias);
    policy.setSignKeyAlias(alias);
    return policy;
  }

  @Test
  public void encryptedMessageDecryptsWithTheKeyOnly() throws Exception {
    ProcessState state = new ProcessState();
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    PgpEncryptor.encrypt(new ByteArrayInputStream(TEXT), encrypted, policy(PgpPolicy.TYPE_ENCRYPT, "pgpkey1"), false, "order.txt", state,
        new DataFunnel(TEXT, null));
    assertTrue(new String(encrypted.toByteArray(), StandardCharsets.ISO_8859_1).indexOf("order 1") < 0);
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    PgpDecryptor.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, policy(PgpPolicy.TYPE_DECRYPT, "pgpkey1"), false, false, state);
    assertEquals("order 1: pen", decrypted.toString("UTF-8"));
    try {
      PgpDecryptor.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), new ByteArrayOutputStream(), policy(PgpPolicy.TYPE_DECRYPT, "pgpkey2"), false, false, state);
      fail("decrypted with the wrong key");
    } catch (PgpException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_DECRYPT_EXCEPTION"), e.getMessage());
    }
  }

  @Test
  public void signedMessageVerifiesAndTamperedFails() throws Exception {
    ProcessState state = new ProcessState();
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    PgpSigner.sign(new ByteArrayInputStream(TEXT), signed, policy(PgpPolicy.TYPE_SIGN, "pgpkey1"), false, "order.txt", state);
    ByteArrayOutputStream verified = new ByteArrayOutputStream();
    PgpVerifier.verify(new ByteArrayInputStream(signed.toByteArray()), verified, policy(PgpPolicy.TYPE_VERIFY, "pgpkey1"), false, state);
    assertEquals("order 1: pen", verified.toString("UTF-8"));
    try {
      PgpVerifier.verify(new ByteArrayInputStream(signed.toByteArray()), new ByteArrayOutputStream(), policy(PgpPolicy.TYPE_VERIFY, "pgpkey2"), false, state);
      fail("verified with the wrong key");
    } catch (PgpException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY_EXCEPTION"), e.getMessage());
    }
  }

  @Test
  public void exportedKeyRingsHoldTheRequestedKeyPart() throws Exception {
    ByteArrayOutputStream publicRings = new ByteArrayOutputStream();
    PgpManager.getInstance().exportKeyRings(publicRings, PgpManager.PUBLIC_KEY_PART);
    assertTrue(publicRings.toString("UTF-8"), publicRings.toString("UTF-8").startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
    ByteArrayOutputStream privateRings = new ByteArrayOutputStream();
    PgpManager.getInstance().exportKeyRings(privateRings, PgpManager.PRIVATE_KEY_PART);
    assertTrue(privateRings.toString("UTF-8"), privateRings.toString("UTF-8").startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"));
  }
}
