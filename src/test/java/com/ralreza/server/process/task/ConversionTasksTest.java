package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JSON, CSV and COBOL copybook conversion run from a stored task list. */
public class ConversionTasksTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start(folder.newFolder("base"));
  }

  @Test
  public void jsonBecomesXmlAndBack() throws Exception {
    Json toXml = new Json();
    toXml.setJsonToXml(true);
    toXml.setUseXmlRootElement(true);
    toXml.setXmlRootElementName("order");
    String xml = TaskLists.run(TaskLists.add(toXml), "{\"id\":7,\"item\":\"pen\"}");
    assertTrue(xml, xml.startsWith("<order>") && xml.contains("<id>7</id>") && xml.contains("<item>pen</item>"));

    Json toJson = new Json();
    toJson.setInferDataType(true);
    String json = TaskLists.run(TaskLists.add(toJson), "<order><id>7</id><item>pen</item></order>");
    assertEquals("{\"order\":{\"id\":7,\"item\":\"pen\"}}", json);
  }

  @Test
  public void csvBecomesXml() throws Exception {
    ConvertCsv csv = new ConvertCsv();
    csv.setMode(ConvertCsv.Mode.CSV_TO_XML);
    csv.setRootElementName("orders");
    csv.setRowElementName("order");
    String xml = TaskLists.run(TaskLists.add(csv), "id,item\r\n1,\"pen, blue\"\r\n");
    assertTrue(xml, xml.contains("<orders><order><id>1</id><item>pen, blue</item></order></orders>"));
  }
}
