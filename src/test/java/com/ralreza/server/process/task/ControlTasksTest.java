package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.junit.BeforeClass;
import org.junit.Test;

/** For-loop, abort, QR code and TOTP tasks. */
public class ControlTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  private static String run(String list, String document, ProcessState state) throws Exception {
    return new String(TaskLists.run(list, document.getBytes(StandardCharsets.UTF_8), state).getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void loopRunsItsListOncePerItem() throws Exception {
    NodeElement line = new NodeElement();
    line.setXpath(new XPath("/order", Collections.<String, String>emptyMap()));
    line.setName("line");
    line.setNodeType(NodeType.ELEMENT);
    AddXmlNode add = new AddXmlNode();
    add.setElements(Arrays.asList(line));
    MapToDocElement item = new MapToDocElement();
    item.setHeader("item");
    item.setXPath(new XPath("/order/line[last()]", Collections.<String, String>emptyMap()));
    MapToDoc map = new MapToDoc();
    map.setValueType(IdentifyHeaderCondition.ValueType.ATTRIBUTE);
    map.setMapToDocElements(Arrays.asList(item));

    ForLoop loop = new ForLoop();
    loop.setItemsAttribute("items");
    loop.setItemAttribute("item");
    loop.setProcess(TaskLists.add(add, map));
    loop.setProcessType(ProcessType.TASK_LIST);
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    state.setAttribute("items", "pen,ink");
    String xml = run(TaskLists.add(loop), "<order/>", state);
    assertEquals("<order><line>pen</line><line>ink</line></order>", xml.replaceAll("<\\?xml[^>]*\\?>", "").trim());
  }

  @Test
  public void abortEndsTheRunWithItsMessage() throws Exception {
    Abort abort = new Abort();
    abort.setMessage("closed");
    try {
      TaskLists.run(TaskLists.add(abort), "<order/>");
      fail();
    } catch (ProcessException e) {
      assertEquals("closed", e.getMessage());
    }
  }

  @Test
  public void qrCodeOfAnAttributeBecomesThePng() throws Exception {
    GenerateQRCode qr = new GenerateQRCode();
    qr.setAttributeName("url");
    qr.setSize(120);
    ProcessState state = new ProcessState();
    state.setAttribute("url", "https://127.0.0.1/pay/7");
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(TaskLists.run(TaskLists.add(qr), new byte[0], state).getBytes()));
    assertEquals(120, image.getWidth());
  }

  @Test
  public void totpCodeOfTheCurrentStepPassesAndAnotherFails() throws Exception {
    ValidateTOTP totp = new ValidateTOTP();
    totp.setSecretAttribute("secret");
    totp.setCodeAttribute("code");
    String list = TaskLists.add(totp);
    String secret = "JBSWY3DPEHPK3PXP";
    ProcessState state = new ProcessState();
    state.setAttribute("secret", secret);
    state.setAttribute("code", code(new Base32().decode(secret), System.currentTimeMillis() / 30000L));
    assertEquals("<login/>", run(list, "<login/>", state));

    state.setAttribute("code", code(new Base32().decode(secret), System.currentTimeMillis() / 30000L + 10));
    try {
      run(list, "<login/>", state);
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_TOTP_FAILED"), e.getMessage());
    }
  }

  /** The RFC 4226 value of a counter, six digits. */
  private static String code(byte[] key, long counter) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
    int offset = hash[hash.length - 1] & 0x0F;
    return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
  }
}
