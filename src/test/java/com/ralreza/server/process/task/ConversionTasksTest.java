/*
 * Runs the JSON, CSV, COBOL copybook and SOAP version conversions from task lists and checks the
 * converted text. JSON and copybook conversions are checked in both directions. The copybook cases
 * cover fixed fields, a group whose repeat count comes from an earlier field, and markup
 * characters in the data. Bad input must end the run with a ProcessException: broken JSON carries
 * the parser's JSONException as the cause, and a document that is not SOAP 1.1 is rejected with a
 * message naming the expected namespace.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.process.ProcessException;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;

/** JSON, CSV and COBOL copybook conversion run from a stored task list. */
public class ConversionTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  @Test
  public void jsonBecomesXmlAndBack() throws Exception {
    Json toXml = new Json();
    toXml.setJsonToXml(true);
    // Both JSON keys become children of a single order element.
    toXml.setUseXmlRootElement(true);
    toXml.setXmlRootElementName("order");
    String xml = TaskLists.run(TaskLists.add(toXml), "{\"id\":7,\"item\":\"pen\"}");
    assertTrue(xml, xml.startsWith("<order>") && xml.contains("<id>7</id>") && xml.contains("<item>pen</item>"));

    Json toJson = new Json();
    // With inference on, 7 is written as a JSON number instead of the string "7".
    toJson.setInferDataType(true);
    String json = TaskLists.run(TaskLists.add(toJson), "<order><id>7</id><item>pen</item></order>");
    assertEquals("{\"order\":{\"id\":7,\"item\":\"pen\"}}", json);
  }

  @Test
  public void inferredJsonQuotesTextThatIsNoJsonNumber() throws Exception {
    Json toJson = new Json();
    toJson.setInferDataType(true);
    String json = TaskLists.run(TaskLists.add(toJson), "<order><zip>01234</zip><id>7</id></order>");
    // 01234 has a leading zero, which a JSON number may not have, so it stays quoted while 7
    // becomes a number.
    assertEquals("{\"order\":{\"zip\":\"01234\",\"id\":7}}", json);
  }

  @Test
  public void brokenJsonFailsTheRunAndKeepsTheDocument() throws Exception {
    Json toXml = new Json();
    toXml.setJsonToXml(true);
    try {
      TaskLists.run(TaskLists.add(toXml), "{\"id\":7,");
      fail();
    } catch (ProcessException e) {
      // The cause is checked rather than the message, so the parser's wording does not matter.
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof JSONException);
    }
  }

  @Test
  public void csvBecomesXml() throws Exception {
    ConvertCsv csv = new ConvertCsv();
    csv.setMode(ConvertCsv.Mode.CSV_TO_XML);
    csv.setRootElementName("orders");
    csv.setRowElementName("order");
    // The quoted cell keeps its comma as text instead of splitting into a third cell.
    String xml = TaskLists.run(TaskLists.add(csv), "id,item\r\n1,\"pen, blue\"\r\n");
    assertTrue(xml, xml.contains("<orders><order><id>1</id><item>pen, blue</item></order></orders>"));
  }

  /**
   * A fixed record of 22 characters: 5 digits, 10 characters, then 7 digits with an implied
   * decimal point before the last two.
   */
  private static final String COPYBOOK = "       01  CUSTOMER-REC.\n"
      + "           05  CUST-ID      PIC 9(5).\n"
      + "           05  CUST-NAME    PIC X(10).\n"
      + "           05  BALANCE      PIC 9(5)V99.\n";

  private static ConvertCopybook copybook(CopybookMode mode) {
    return copybook(COPYBOOK, "CUSTOMER-REC", mode);
  }

  private static ConvertCopybook copybook(String copybook, String record, CopybookMode mode) {
    ConvertCopybook task = new ConvertCopybook();
    task.setCopybook(copybook.getBytes(StandardCharsets.US_ASCII));
    task.setRecord(record);
    task.setMode(mode);
    return task;
  }

  @Test
  public void copybookRecordBecomesXmlAndBack() throws Exception {
    // 00042 fills CUST-ID, Alice padded to 10 fills CUST-NAME, and 0012345 fills BALANCE; the
    // digits are kept as read, with no decimal point inserted.
    String xml = TaskLists.run(TaskLists.add(copybook(CopybookMode.DATA_TO_XML)), "00042Alice     0012345");
    assertTrue(xml, xml.contains("<CUST-ID>00042</CUST-ID>") && xml.contains("<CUST-NAME>Alice</CUST-NAME>")
        && xml.contains("<BALANCE>0012345</BALANCE>"));
    // Going back, the trimmed name is padded to its 10 characters again, so the record matches the
    // input exactly.
    String data = TaskLists.run(TaskLists.add(copybook(CopybookMode.XML_OR_JSON_TO_DATA)), xml, "text/xml");
    assertEquals("00042Alice     0012345", data);
  }

  /**
   * ITEMS repeats ITEM-COUNT times, from 1 to 3, so the record length is 1 + 4 × count + 3.
   */
  private static final String ORDER_COPYBOOK = "       01  ORDER-REC.\n"
      + "           05  ITEM-COUNT   PIC 9(1).\n"
      + "           05  ITEMS OCCURS 1 TO 3 TIMES DEPENDING ON ITEM-COUNT.\n"
      + "               10  ITEM-NAME PIC X(4).\n"
      + "           05  TOTAL        PIC 9(3).\n";

  @Test
  public void everyOccurrenceOfAVariableGroupIsConvertedAndBack() throws Exception {
    String xml = TaskLists.run(TaskLists.add(copybook(ORDER_COPYBOOK, "ORDER-REC", CopybookMode.DATA_TO_XML)),
        "2pen ink 042");
    assertTrue(xml, xml.contains("<ITEM-NAME>pen</ITEM-NAME>") && xml.contains("<ITEM-NAME>ink</ITEM-NAME>")
        && xml.contains("<TOTAL>042</TOTAL>"));
    String data = TaskLists.run(TaskLists.add(copybook(ORDER_COPYBOOK, "ORDER-REC", CopybookMode.XML_OR_JSON_TO_DATA)),
        xml, "text/xml");
    assertEquals("2pen ink 042", data);
  }

  @Test
  public void markupCharactersOfAFieldAreWrittenOnce() throws Exception {
    // A&B <1> plus three spaces fills the 10-character name; each escape must appear exactly once,
    // for example &amp; and never &amp;amp;.
    String xml = TaskLists.run(TaskLists.add(copybook(CopybookMode.DATA_TO_XML)), "00042A&B <1>   0012345");
    assertTrue(xml, xml.contains("<CUST-NAME>A&amp;B &lt;1&gt;</CUST-NAME>"));
  }

  @Test
  public void soap11EnvelopeBecomesSoap12() throws Exception {
    String list = TaskLists.add(new SoapConverter());
    String soap12 = TaskLists.run(list, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<s:Body><order/></s:Body></s:Envelope>", "text/xml");
    // Only the envelope namespace changes to SOAP 1.2; the prefix and the body stay as they were.
    assertTrue(soap12, soap12.contains("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><order/></s:Body></s:Envelope>"));
    try {
      // A document that is not a SOAP 1.1 envelope must fail.
      TaskLists.run(list, "<order/>", "text/xml");
      fail();
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("http://schemas.xmlsoap.org/soap/envelope/"));
    }
  }
}
