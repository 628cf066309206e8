/*
 * Runs an AS2 exchange on one As2Processor by calling process for the sending side and receive for
 * the receiving side. Both sides come from side with mirrored ids, so each signs and decrypts with
 * its own key and encrypts to, and verifies against, the other's certificate. The sender's request
 * headers and content type are handed to the receiver. In response mode, the receiver's response
 * headers and content type carrying the MDN are handed back to the sender. Key pairs for both ids
 * are created once before the test.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.as2.As2Processor;
import com.ralreza.util.MultiMap;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AS2 behind the task's licence check (execute checks the AS2 feature, then hands the message to the processor's
 * process (sender) or receive (receiver)): one side signs and encrypts, the other decrypts, verifies and answers with
 * a signed MDN, which the sender checks.
 */
public class As2TasksTest {

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    XmlSecurityTasksTest.keyPair("as2a");
    XmlSecurityTasksTest.keyPair("as2b");
  }

  /**
   * Key names come from the ids: side(true, "as2a", "as2b") signs with as2aKey, encrypts to
   * as2bCert, decrypts with as2aKey and verifies against as2bCert.
   */
  static As2 side(boolean sender, String local, String remote) {
    As2 as2 = new As2();
    as2.setSender(sender);
    as2.setLocalId(local);
    as2.setRemoteId(remote);
    as2.setSign(true);
    as2.setSignKeyPair(local + "Key");
    as2.setEncrypt(true);
    as2.setEncryptCert(remote + "Cert");
    as2.setDecrypt(true);
    as2.setDecryptKeyPair(local + "Key");
    as2.setVerify(true);
    as2.setVerifyCert(remote + "Cert");
    return as2;
  }

  /** The servlet request a listener would hand the receiving side: only its local address is read. */
  static HttpServletRequest request() {
    // getLocalPort returns a boxed 8080 that the proxy unboxes for the int return; every other
    // method returns null, which would throw NullPointerException for any other primitive return.
    return (HttpServletRequest) Proxy.newProxyInstance(As2TasksTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> method.getName().equals("getLocalAddr") ? "127.0.0.1"
            : method.getName().equals("getLocalPort") ? 8080 : null);
  }

  @Test
  public void signedEncryptedMessageIsReceivedAndAnsweredWithAnMdn() throws Exception {
    As2Processor as2 = As2Processor.getInstance();
    ProcessState sending = new ProcessState();
    sending.setContentType("text/plain");
    sending.setRequestHeaders(new MultiMap());
    DataFunnel message = new DataFunnel("order 1: pen".getBytes(StandardCharsets.UTF_8), null);
    as2.process(side(true, "as2a", "as2b"), message, sending);
    // The sender writes its AS2 headers into the state's request headers, which the receiver is
    // given as its own.
    assertEquals("as2a", sending.getRequestHeaders().get("AS2-From"));
    // ISO-8859-1 maps each byte to one char, so the encrypted binary can be searched as text
    // without loss.
    String wire = new String(message.getBytes(), StandardCharsets.ISO_8859_1);
    assertTrue(wire.indexOf("order 1") < 0);

    ProcessState receiving = new ProcessState();
    receiving.setRequest(request());
    receiving.setRequestHeaders(sending.getRequestHeaders());
    // The wire content type is kept here because it is reused for the refused message below.
    String wireType = sending.getContentType();
    receiving.setContentType(wireType);
    // A fresh funnel over a copy of the wire bytes, so receiving does not change message, which
    // the refused case reads again.
    DataFunnel received = new DataFunnel(message.getBytes(), null);
    as2.receive(side(false, "as2b", "as2a"), received, receiving);
    assertEquals("order 1: pen", new String(received.getBytes(), StandardCharsets.UTF_8));

    // the receiver answers with a signed MDN on the response, which the sender checks
    receiving.setProcessAs(ProcessState.ProcessAs.RESPONSE);
    // In RESPONSE mode, receive writes the MDN into the funnel, so it starts empty.
    DataFunnel mdn = new DataFunnel(new byte[0], null);
    as2.receive(side(false, "as2b", "as2a"), mdn, receiving);
    assertTrue(receiving.getContentType().startsWith("multipart/signed"));
    assertTrue(new String(mdn.getBytes(), StandardCharsets.ISO_8859_1).contains("Disposition: automatic-action/MDN-sent-automatically; processed"));
    sending.setProcessAs(ProcessState.ProcessAs.RESPONSE);
    sending.setResponseHeaders(receiving.getResponseHeaders());
    sending.setContentType(receiving.getContentType());
    // The sender checks the signed MDN; any failure throws and fails the test.
    as2.process(side(true, "as2a", "as2b"), mdn, sending);

    // a receiver that expects another signer refuses the message and answers with an error MDN at once
    As2 wrongSigner = side(false, "as2b", "as2a");
    // Verifying against the receiver's own certificate makes the signature check on the sender's
    // message fail.
    wrongSigner.setVerifyCert("as2bCert");
    ProcessState refused = new ProcessState();
    refused.setRequest(request());
    refused.setRequestHeaders(sending.getRequestHeaders());
    refused.setContentType(wireType);
    DataFunnel refusedMessage = new DataFunnel(message.getBytes(), null);
    as2.receive(wrongSigner, refusedMessage, refused);
    String errorMdn = new String(refusedMessage.getBytes(), StandardCharsets.ISO_8859_1);
    assertTrue(errorMdn.contains("integrity-check-failed"));
    // The error MDN replaces the document, so the decrypted payload must not appear in it.
    assertTrue(errorMdn.indexOf("order 1") < 0);
  }
}
