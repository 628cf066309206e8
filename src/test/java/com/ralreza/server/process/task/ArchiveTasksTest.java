/*
 * Tests how the zip task handles entries by calling its private processZip through reflection,
 * which skips execute and its licence check. A task list group, built once in start, appends a
 * received element under the root of each entry. The test zips two XML entries and runs them
 * through that group. It then reads the rebuilt archive back from the same funnel and compares
 * each entry's name and content. A second run, with the entry limit set to one, must fail with the
 * too-many-entries message.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The zip task behind its licence check (execute checks the licence and the document, then hands
 * the document to processZip): each entry of an archive runs through a task list group and the
 * archive is rebuilt from the results.
 */
public class ArchiveTasksTest {
  /**
   * Reference name of the group registered in start; the zip task is given it as its process name
   * to run on each entry.
   */
  private static String group;

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
    NodeElement received = new NodeElement();
    received.setXpath(new XPath("/*", Collections.<String, String>emptyMap()));
    received.setName("received");
    received.setNodeType(NodeType.ELEMENT);
    AddXmlNode add = new AddXmlNode();
    add.setElements(Arrays.asList(received));
    TaskListManager manager = TaskListManager.getInstance();
    TaskListGroup entries = manager.createTaskListGroup("entries", new String[] { TaskLists.add(add) }, false);
    // The group is registered with the manager so the zip task can reach it by its reference name.
    manager.addTaskListGroup(entries);
    group = entries.getReferenceName();
  }

  private static byte[] zip(String... namesAndContents) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Arguments come in name, content pairs: zip("a.xml", "<order/>") makes one entry, and an
      // odd count would throw on namesAndContents[i + 1].
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndContents[i]));
        zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    // The bytes are taken only after try-with-resources has closed the ZipOutputStream, because
    // closing writes the central directory that ZipInputStream needs.
    return bytes.toByteArray();
  }

  private static DataFunnel processZip(Zip task, byte[] archive) throws Throwable {
    DataFunnel funnel = new DataFunnel(archive, null);
    ProcessState state = new ProcessState();
    state.setContentType("application/zip");
    // ZipSource and DataFunnelSource are nested types of Zip, so they are loaded by their binary
    // names joined with $.
    Class<?> sourceType = Class.forName(Zip.class.getName() + "$ZipSource");
    Constructor<?> source = Class.forName(Zip.class.getName() + "$DataFunnelSource").getDeclaredConstructor(DataFunnel.class, ProcessState.class);
    source.setAccessible(true);
    Method process = Zip.class.getDeclaredMethod("processZip", ProcessState.class, sourceType);
    process.setAccessible(true);
    try {
      // The funnel is wrapped in a DataFunnelSource with the same state; because replaceDocument
      // is set, the test reads the rebuilt archive back from this funnel.
      process.invoke(task, state, source.newInstance(funnel, state));
    } catch (InvocationTargetException e) {
      // Rethrows the task's own exception instead of the reflection wrapper, so callers can catch
      // ProcessException directly.
      throw e.getCause();
    }
    return funnel;
  }

  @Test
  public void eachEntryRunsThroughTheGroupAndTooManyEntriesFail() throws Throwable {
    Zip task = new Zip();
    task.setProcessName(group);
    task.setReplaceDocument(true);
    DataFunnel funnel = processZip(task, zip("a.xml", "<order/>", "b.xml", "<invoice/>"));
    StringBuilder entries = new StringBuilder();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(funnel.getBytes()))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        // Any XML declaration the group writes is stripped, so only element content is compared;
        // entries appear as name=content; in archive order.
        entries.append(entry.getName()).append('=').append(new String(zip.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<\\?xml[^>]*\\?>", "").trim()).append(';');
      }
    }
    assertEquals("a.xml=<order><received/></order>;b.xml=<invoice><received/></invoice>;", entries.toString());

    // The same task runs again on two entries with a limit of one, which must fail.
    task.setMaxEntries(1);
    try {
      processZip(task, zip("a.xml", "<order/>", "b.xml", "<invoice/>"));
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_TOO_MANY_ENTRIES"), e.getMessage());
    }
  }
}
