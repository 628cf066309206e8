package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The bank-line task behind its licence check (the check is the first line of execute, the SWIFT
 * MT198 validation the next).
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

  private static void validateMt198(String message) throws Throwable {
    ValidateBankline task = new ValidateBankline();
    task.setMessageType(ValidateBankline.MessageType.MT198);
    task.setHeaderLength(0);
    Method validate = ValidateBankline.class.getDeclaredMethod("validateMt198", DataFunnel.class);
    validate.setAccessible(true);
    try {
      validate.invoke(task, new DataFunnel(message.getBytes(StandardCharsets.UTF_8), null));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  @Test
  public void mt198StatusMessagePassesAndABadReferenceFails() throws Throwable {
    validateMt198(MT198);
    try {
      validateMt198(MT198.replace("FPO1234567890123", "FPO12"));
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_BANKLINE_REGEX_FAILED",
          new Object[] { "PSN Reference Number", "FPO12", "FPO[0-9]{13}" }), e.getMessage());
    }
  }
}
