/*
 * Calls ConvertCsv.execute directly on a funnel, without task lists. Converting CSV to XML and
 * then back to CSV must return the original text, with the comma-holding cell quoted again. A row
 * with more cells than header names keeps the extra cell under the generated name column2.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConvertCsvTest {

  @Test
  public void csvBecomesXmlAndBackWithQuotedCells() throws Exception {
    ConvertCsv toXml = csvToOrdersXml();
    DataFunnel funnel = new DataFunnel("id,item\r\n1,\"pen, blue\"\r\n".getBytes(StandardCharsets.UTF_8), null);
    ProcessState state = new ProcessState();

    toXml.execute(funnel, state);
    String xml = new String(funnel.getBytes(), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<orders>") && xml.contains("<order>") && xml.contains("<item>pen, blue</item>"));

    ConvertCsv toCsv = new ConvertCsv();
    toCsv.setMode(ConvertCsv.Mode.XML_TO_CSV);
    // Runs on the same funnel and state, so its input is the XML just produced; no root or row
    // names are set for this direction.
    toCsv.execute(funnel, state);
    assertEquals("id,item\r\n1,\"pen, blue\"\r\n", new String(funnel.getBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void rowWithMoreCellsThanHeaderNamesKeepsExtraCellAsColumn() throws Exception {
    ConvertCsv toXml = csvToOrdersXml();
    DataFunnel funnel = new DataFunnel("id,item\r\n1,pen,2\r\n".getBytes(StandardCharsets.UTF_8), null);

    toXml.execute(funnel, new ProcessState());
    String xml = new String(funnel.getBytes(), StandardCharsets.UTF_8);
    // The third cell has no header name and comes out as column2.
    assertTrue(xml, xml.contains("<id>1</id>") && xml.contains("<item>pen</item>") && xml.contains("<column2>2</column2>"));
  }

  /** A task converting CSV to XML, each row an order element under orders. */
  private static ConvertCsv csvToOrdersXml() {
    ConvertCsv toXml = new ConvertCsv();
    toXml.setMode(ConvertCsv.Mode.CSV_TO_XML);
    toXml.setRootElementName("orders");
    toXml.setRowElementName("order");
    return toXml;
  }
}
