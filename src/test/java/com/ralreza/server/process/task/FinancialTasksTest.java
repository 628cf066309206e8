/*
 * Tests bank-line validation by calling ValidateBankline's private validateMt198 and
 * validateIso8583 through reflection, so execute is never entered. validate unwraps
 * InvocationTargetException so that the ProcessException from a failed check reaches the tests.
 * The tests compare its message with the bundle text built from the field, the value and the
 * pattern. payment encodes an ISO 8583 message using a layout file next to this class; MT198 is a
 * fixed status message whose reference the second test shortens.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bank-line task behind its licence check (the check is the first line of execute, the SWIFT
 * MT198 or ISO 8583 validation the next).
 */
public class FinancialTasksTest {
  private static final String MT198 = "{1:F01RBOSGB2LAGPL0000000000}{2:I198ABCDGB2LXXXXN}{4:\r\n"
      + ":20:FPO1234567890123\r\n"
      + ":12:198\r\n"
      + ":77E:\r\n"
      + ":P02:12345\r\n:P05:FPSIN\r\n:P06:ACCEP\r\n"
      + ":P07:2026-12-14-10.30.00.000000\r\n:P08:2026-12-14-10.31.00.000000\r\n"
      + ":P10:14122026\r\n:P11:14122026\r\n:P12:GBP\r\n:P13:000000000000012345\r\n:P24:CR\r\n"
      + "-}";

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  /**
   * A fresh task is made for each call, so no state carries over between validations.
   */
  private static void validate(String method, byte[] message) throws Throwable {
    ValidateBankline task = new ValidateBankline();
    task.setHeaderLength(0);
    Method validate = ValidateBankline.class.getDeclaredMethod(method, DataFunnel.class);
    validate.setAccessible(true);
    try {
      validate.invoke(task, new DataFunnel(message, null));
    } catch (InvocationTargetException e) {
      // The cause is rethrown so that callers catch the task's own exception rather than the
      // reflection wrapper.
      throw e.getCause();
    }
  }

  private static void validateMt198(String message) throws Throwable {
    validate("validateMt198", message.getBytes(StandardCharsets.UTF_8));
  }

  /** A payment (message type 9200) built with a client's layout of the fields it sets; the task parses it with the shipped one. */
  private static byte[] payment(String debitAccount) throws Exception {
    MessageFactory<IsoMessage> factory;
    // getResourceAsStream resolves a relative name against this class's package, so iso8583.xml
    // must sit beside the test class; the reader is closed once the factory is built.
    try (Reader layout = new InputStreamReader(FinancialTasksTest.class.getResourceAsStream("iso8583.xml"), StandardCharsets.UTF_8)) {
      factory = ConfigParser.createFromReader(layout);
    }
    IsoMessage payment = factory.newMessage(0x9200);
    payment.setValue(3, 100000L, IsoType.NUMERIC, 6);
    payment.setValue(6, "12345", IsoType.LLVAR, 0);
    payment.setValue(12, "20261214", IsoType.NUMERIC, 8);
    payment.setValue(35, "GB29NWBK60161331926819", IsoType.LLVAR, 0);
    payment.setValue(47, "601613", IsoType.LLVAR, 0);
    // This is the only field the tests vary. The check requires [0-9]{8}, so 31926819 passes and
    // 3192681X fails on its last character.
    payment.setValue(48, debitAccount, IsoType.LLVAR, 0);
    payment.setValue(51, 826L, IsoType.NUMERIC, 3);
    payment.setValue(95, "NWBKGB2L", IsoType.LLVAR, 0);
    payment.setValue(118, "A Customer", IsoType.LLLVAR, 0);
    // writeData encodes the message to the bytes the validator parses with its own layout.
    return payment.writeData();
  }

  @Test
  public void iso8583PaymentPassesAndABadDebitAccountFails() throws Throwable {
    validate("validateIso8583", payment("31926819"));
    try {
      validate("validateIso8583", payment("3192681X"));
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_BANKLINE_REGEX_FAILED",
          new Object[] { "Debit Account (48)", "3192681X", "[0-9]{8}" }), e.getMessage());
    }
  }

  @Test
  public void mt198StatusMessagePassesAndABadReferenceFails() throws Throwable {
    validateMt198(MT198);
    try {
      // FPO12 has 2 digits where FPO[0-9]{13} needs 13, so the reference check fails on this value
      // alone.
      validateMt198(MT198.replace("FPO1234567890123", "FPO12"));
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_BANKLINE_REGEX_FAILED",
          new Object[] { "PSN Reference Number", "FPO12", "FPO[0-9]{13}" }), e.getMessage());
    }
  }
}
