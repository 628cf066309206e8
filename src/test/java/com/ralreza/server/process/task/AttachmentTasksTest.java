package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.EnumUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The attachments task on a SOAP message with attachments, read as a listener reads it. */
public class AttachmentTasksTest {
  private static final String TYPE = "multipart/related; type=\"text/xml\"; boundary=\"b1\"; start=\"<root>\"";
  private static final String MESSAGE = "--b1\r\nContent-Type: text/xml\r\nContent-ID: <root>\r\n\r\n"
      + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><order/></s:Body></s:Envelope>\r\n"
      + "--b1\r\nContent-Type: text/plain\r\nContent-ID: <note>\r\n\r\nleave at the door\r\n"
      + "--b1\r\nContent-Type: application/x-msdownload\r\nContent-ID: <tool>\r\n\r\nMZ\r\n--b1--\r\n";

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  private static ProcessAttachments task(ProcessAttachments.Operation operation) {
    ProcessAttachments task = new ProcessAttachments();
    task.setOperation(operation);
    task.setFilterAttachments(true);
    task.setHeaderName("Content-Type");
    task.setComparator(IdentifyHeaderCondition.Comparator.EQUAL);
    task.setHeaderValue("application/x-msdownload");
    return task;
  }

  private static DataFunnel run(String list) throws Exception {
    DataFunnel funnel = new DataFunnel(null, null);
    ProcessState state = new ProcessState();
    state.setContentType(TYPE);
    new ContentTypeParser().parse(new ByteArrayInputStream(MESSAGE.getBytes(StandardCharsets.UTF_8)), "order", TYPE, "utf-8", funnel, state);
    return TaskLists.run(list, funnel, state);
  }

  @Test
  public void matchingAttachmentIsRemovedOrBlocked() throws Exception {
    DataFunnel funnel = run(TaskLists.add(task(ProcessAttachments.Operation.REMOVE)));
    assertEquals(1, funnel.getMimeContent().size());
    assertTrue(new String(funnel.getBytes(), StandardCharsets.UTF_8).contains("<s:Body><order/></s:Body>"));
    assertEquals("note", funnel.getMimeContent().getParts().get(0).getPartId());
    try {
      run(TaskLists.add(task(ProcessAttachments.Operation.BLOCK)));
      fail();
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("tool"));
    }
  }

  @Test
  public void operationIsFoundAgainByItsId() {
    for (ProcessAttachments.Operation operation : ProcessAttachments.Operation.values()) {
      assertSame(operation, EnumUtils.findById(ProcessAttachments.Operation.class, operation.getId()));
    }
  }
}
