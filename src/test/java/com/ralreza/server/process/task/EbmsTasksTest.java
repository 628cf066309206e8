package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;

import com.sun.net.httpserver.HttpServer;

import com.ralreza.server.listener.http.filter.RequestFilterFactory;
import com.ralreza.server.listener.http.filter.RequestFilterFactory.RequestFilterType;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.nio.charset.StandardCharsets;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ebMS: the sending task wraps a payload in an ebXML message, the receiving task reads it back out. */
public class EbmsTasksTest {

  private static HttpServer backend;
  private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    backend = GatewayTestServer.backend(seen);
    XmlSecurityTasksTest.keyPair("ebms");
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    SignaturePolicy sign = spm.createSignaturePolicy();
    sign.setReferenceName("ebmsSign");
    sign.setDisplayName("ebmsSign");
    sign.setKeyPairAlias("ebmsKey");
    sign.setAlgorithm(SecurityPolicyManager.SIG_RSA_SHA256);
    sign.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addSignaturePolicy(sign);
    VerificationPolicy verify = spm.createVerificationPolicy();
    verify.setReferenceName("ebmsVerify");
    verify.setDisplayName("ebmsVerify");
    verify.setCertificateSource(CertificateSource.PRESTORED);
    verify.setCertificateAlias("ebmsCert");
    verify.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addVerificationPolicy(verify);
  }

  @AfterClass
  public static void stop() {
    backend.stop(0);
  }

  /** A listener taking SOAP messages with attachments, whose requests and responses run the given ebMS task. */
  private static FSVirtualDirectoryNode msh(String name, HttpListenerPolicy listener, Ebms ebms) throws Exception {
    String list = TaskLists.add(ebms);
    RequestManager requests = RequestManager.getInstance();
    RequestFilterPolicy swa = requests.createPolicy(name + "Swa");
    swa.setRequestFilters(RequestFilterFactory.createRequestFilters(Arrays.asList(RequestFilterType.XML_DEFAULT, RequestFilterType.MULTIPART)));
    requests.addRequestFilterPolicy(swa);
    listener.setEnabled(true);
    FSVirtualDirectoryNode vd = GatewayTestServer.proxy(name, listener, backend);
    vd.setRequestProcessName(list);
    vd.setRequestProcessType(ProcessType.TASK_LIST);
    vd.setResponseProcessName(list);
    vd.setResponseProcessType(ProcessType.TASK_LIST);
    vd.setRequestFilterPolicy(swa.getReferenceName());
    NamespaceManager.getInstance().persistNode(vd);
    return vd;
  }

  static Ebms side(boolean sender, String local, String remote) {
    Ebms ebms = new Ebms();
    ebms.setSender(sender);
    ebms.setLocalId(local);
    ebms.setRemoteId(remote);
    ebms.setCpaId("cpa-1");
    ebms.setService("urn:orders");
    ebms.setAction("Submit");
    return ebms;
  }

  @Test
  public void payloadTravelsInAnEbxmlMessage() throws Exception {
    ProcessState sending = new ProcessState();
    sending.setContentType("text/xml");
    DataFunnel funnel = TaskLists.run(TaskLists.add(side(true, "mshA", "mshB")), "<order>1</order>".getBytes(StandardCharsets.UTF_8), sending);
    String wire = new String(funnel.getBytes(), StandardCharsets.UTF_8);
    assertTrue(sending.getContentType().startsWith("multipart/related"));
    assertTrue(wire.contains("<eb:CPAId>cpa-1</eb:CPAId>") && wire.contains("<eb:Reference xlink:href=\"cid:payload\""));
    // the start parameter names the root part by its Content-ID in the message as it is written out
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    funnel.getMimeContent().writeTo(message);
    MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(message.toByteArray(), sending.getContentType()));
    assertNotNull(parts.getBodyPart(new ContentType(sending.getContentType()).getParameter("start")));
    ProcessState receiving = new ProcessState();
    receiving.setContentType(sending.getContentType());
    // the message as it reaches the other side: the SOAP part with the payload part attached
    DataFunnel received = TaskLists.run(TaskLists.add(side(false, "mshB", "mshA")), funnel, receiving);
    assertEquals("<order>1</order>", new String(received.getBytes(), StandardCharsets.UTF_8));
  }

  /**
   * Two message handlers on loopback: A signs and sends our payload as an ebXML message to B, which verifies it, hands the
   * payload to the backend and acknowledges it to A; the same message unsigned is answered by B with an ebXML MessageError
   * and goes no further.
   */
  @Test
  public void signedMessageCrossesTheWireAndUnsignedIsRefused() throws Exception {
    Ebms receiver = side(false, "mshB", "mshA");
    receiver.setVerify(true);
    receiver.setVerifyPolicy("ebmsVerify");
    receiver.setSyncReply(true);
    receiver.setAcknowledgment(true);
    HttpListenerPolicy b = new HttpListenerPolicy();
    msh("ebmsB", b, receiver);
    Ebms sender = side(true, "mshA", "mshB");
    sender.setSign(true);
    sender.setSignPolicy("ebmsSign");
    sender.setSyncReply(true);
    sender.setAcknowledgment(true);
    HttpListenerPolicy a = new HttpListenerPolicy();
    FSVirtualDirectoryNode vdA = msh("ebmsA", a, sender);
    vdA.setRemotePath("/ebmsB");
    NamespaceManager.getInstance().persistNode(vdA);
    CommunicationManager cm = CommunicationManager.getInstance();
    HttpRemotePolicy toB = cm.getHttpRemotePolicy("ebmsARemote");
    toB.setRemoteServerPort(b.getListenerPort());
    cm.modifyHttpRemotePolicy(toB);
    seen.clear();

    HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + a.getListenerPort() + "/ebmsA", "<order>2</order>");
    assertEquals(200, con.getResponseCode());
    assertEquals(1, seen.size());
    assertEquals("<order>2</order>", seen.get(0).body);

    // the same exchange from a handler that does not sign and passes B's answer back as it comes
    Ebms unsigned = side(true, "mshA", "mshB");
    unsigned.setSyncReply(true);
    unsigned.setAcknowledgment(true);
    HttpListenerPolicy c = new HttpListenerPolicy();
    FSVirtualDirectoryNode vdC = msh("ebmsC", c, unsigned);
    vdC.setRemotePath("/ebmsB");
    NamespaceManager.getInstance().persistNode(vdC);
    HttpRemotePolicy cToB = cm.getHttpRemotePolicy("ebmsCRemote");
    cToB.setRemoteServerPort(b.getListenerPort());
    cToB.setProcessResponse(false);
    cm.modifyHttpRemotePolicy(cToB);
    HttpURLConnection refused = GatewayTestServer.post("http://127.0.0.1:" + c.getListenerPort() + "/ebmsC", "<order>3</order>");
    String error = new String(GatewayTestServer.readAll(refused.getResponseCode() < 400 ? refused.getInputStream() : refused.getErrorStream()), StandardCharsets.UTF_8);
    // B answers it with an ebXML MessageError itself and forwards nothing
    assertTrue(refused.getResponseCode() + error, error.contains("<eb:Action>MessageError</eb:Action>") && error.contains("SecurityFailure"));
    assertEquals(1, seen.size());
  }
}
