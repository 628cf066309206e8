/*
 * Adds each licensed task alone to a list and runs it on <order/>, expecting the exact licence
 * message that each task reports.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import org.junit.BeforeClass;
import org.junit.Test;

/** Without a licence the archive, zip, SQL and bank-line tasks refuse the run with their own message. */
public class UnlicensedTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  @Test
  public void licensedTasksRefuseTheRun() throws Exception {
    assertRefused(new Archive(), "FSP_ARCHIVING_FEATURE_NOT_LICENSED");
    // The SQL task is expected to report with the archiving feature's message key.
    assertRefused(new QueryDataSource(), "FSP_ARCHIVING_FEATURE_NOT_LICENSED");
    assertRefused(new Zip(), "TASK_ZIP_NOT_LICENSED");
    assertRefused(new ValidateBankline(), "TASK_VALIDATE_BANKLINE_NOT_LICENSED");
  }

  /**
   * fail names the key, so a task that ran instead of refusing is easy to identify.
   */
  private static void assertRefused(AbstractTask task, String key) throws Exception {
    try {
      TaskLists.run(TaskLists.add(task), "<order/>");
      fail(key);
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString(key), e.getMessage());
    }
  }
}
