/*
 * Runs the transformation and XML editing tasks through TaskLists on small order documents and
 * compares the serialised result. start loads the task list managers and then SystemManager, whose
 * global variables policy the template test changes. Results pass through body so that an XML
 * declaration does not affect the comparison. xpath builds expressions with no namespace bindings,
 * so only unprefixed paths are used.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.SystemManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** XSLT transformation and the XML node tasks. */
public class TransformTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
    SystemManager.getInstance().advance();
  }

  private static XPath xpath(String expression) {
    return new XPath(expression, Collections.<String, String>emptyMap());
  }

  private static String body(String xml) {
    // Removes any <?xml ...?> declaration along with surrounding whitespace.
    return xml.replaceAll("<\\?xml[^>]*\\?>", "").trim();
  }

  @Test
  public void stylesheetTransformsTheOrder() throws Exception {
    Transformation xslt = new Transformation();
    xslt.setFilename("invoice.xsl");
    // Matches the order root, writes its id into the ref attribute and its item text as content,
    // and outputs no declaration.
    xslt.setStyleSheet(("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output omit-xml-declaration=\"yes\"/>"
        + "<xsl:template match=\"/order\"><invoice ref=\"{id}\"><xsl:value-of select=\"item\"/></invoice></xsl:template>"
        + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    String list = TaskLists.add(xslt);
    assertEquals("<invoice ref=\"7\">pen</invoice>", body(TaskLists.run(list, "<order><id>7</id><item>pen</item></order>")));
    try {
      // Plain text cannot be parsed as XML; the test only requires the ProcessException to carry a
      // cause.
      TaskLists.run(list, "order 7: pen");
      fail();
    } catch (ProcessException e) {
      assertTrue(String.valueOf(e.getCause()), e.getCause() != null);
    }
  }

  @Test
  public void nodesAreAddedRemovedAndConverted() throws Exception {
    NodeElement added = new NodeElement();
    added.setXpath(xpath("/order"));
    added.setName("status");
    added.setNodeType(NodeType.ELEMENT);
    AddXmlNode add = new AddXmlNode();
    add.setElements(Arrays.asList(added));

    RemoveXmlNode remove = new RemoveXmlNode();
    remove.setXPaths(new XPath[] { xpath("/order/secret") });

    ConvertXmlNode convert = new ConvertXmlNode();
    convert.setOperation(ConvertXmlNode.Operation.BASE64_ENCODE);
    convert.setXPaths(new XPath[] { xpath("/order/item/text()") });

    // Tasks run in the order given: status is appended under /order, secret is removed, and then
    // the item text pen is Base64-encoded to cGVu.
    String xml = TaskLists.run(TaskLists.add(add, remove, convert), "<order><item>pen</item><secret>x</secret></order>");
    assertEquals("<order><item>cGVu</item><status/></order>", body(xml));
  }

  @Test
  public void namespacedAttributeTakesThePrefixBoundInScope() throws Exception {
    NodeElement status = new NodeElement();
    status.setXpath(xpath("/*"));
    status.setName("status");
    status.setPrefix("s");
    status.setNamespace("urn:orders");
    // Adds the attribute to the root element; the prefix it ends up with depends on the bindings
    // already in scope.
    status.setNodeType(NodeType.ATTRIBUTE);
    AddXmlNode add = new AddXmlNode();
    add.setElements(Arrays.asList(status));
    String list = TaskLists.add(add);
    // The root already binds o to urn:orders, so the attribute takes o and no new declaration
    // appears.
    assertEquals("<o:order o:status=\"\" xmlns:o=\"urn:orders\"/>", body(TaskLists.run(list, "<o:order xmlns:o=\"urn:orders\"/>")));
    // With nothing bound, the requested prefix s is declared on the element.
    assertEquals("<order s:status=\"\" xmlns:s=\"urn:orders\"/>", body(TaskLists.run(list, "<order/>")));
  }

  @Test
  public void storedTemplateIsFilledWithAGlobalVariable() throws Exception {
    GlobalVariablesPolicy variables = SystemManager.getInstance().getGlobalVariablesPolicy();
    // issuer becomes a global variable, which %issuer% in a constant header resolves to.
    variables.setVariables(Collections.singletonMap("issuer", "ACME"));
    SystemManager.getInstance().modifyGlobalVariablesPolicy(variables);
    Document template = new Document();
    template.setReferenceName("invoice.xml");
    template.setDisplayName("invoice.xml");
    template.setDocument("<invoice><issuer/></invoice>".getBytes(StandardCharsets.UTF_8));
    // Stored under invoice.xml, the name that ReplaceDocument looks up.
    TaskListManager.getInstance().addDocument(template);

    ReplaceDocument replace = new ReplaceDocument();
    replace.setDocument("invoice.xml");
    MapToDocElement issuer = new MapToDocElement();
    issuer.setHeader("%issuer%");
    issuer.setXPath(xpath("/invoice/issuer"));
    MapToDoc map = new MapToDoc();
    map.setValueType(IdentifyHeaderCondition.ValueType.CONSTANT);
    map.setMapToDocElements(Arrays.asList(issuer));
    // ReplaceDocument first swaps <order/> for the stored template, then MapToDoc writes ACME into
    // /invoice/issuer.
    assertEquals("<invoice><issuer>ACME</issuer></invoice>", body(TaskLists.run(TaskLists.add(replace, map), "<order/>", "text/xml")));

    // The same task object is reused; add stores it again under a fresh name, now pointing at a
    // document that was never stored.
    replace.setDocument("missing.xml");
    try {
      TaskLists.run(TaskLists.add(replace), "<order/>");
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_REPLACE_DOCUMENT_NOT_FOUND", "missing.xml"), e.getMessage());
    }
  }

  @Test
  public void documentValueIsMappedThroughATableIntoTheDocument() throws Exception {
    MapXml country = new MapXml();
    // MapXml reads the country element GB into the attribute country, the table turns it into the
    // currency attribute GBP, and MapToDoc writes that attribute into /order/currency.
    country.setMapXmlElements(Arrays.asList(new MapXmlElement("country", xpath("/order/country"), false, true)));
    MappingTable currencies = new MappingTable();
    currencies.setKeyAttributeName("country");
    currencies.setValueAttributeName("currency");
    currencies.setLookupTable(Collections.singletonMap("GB", "GBP"));
    // Required makes a key that is missing from the table an error, as the XX case shows.
    currencies.setRequired(true);
    MapToDocElement currency = new MapToDocElement();
    currency.setHeader("currency");
    currency.setXPath(xpath("/order/currency"));
    MapToDoc map = new MapToDoc();
    map.setValueType(IdentifyHeaderCondition.ValueType.ATTRIBUTE);
    map.setMapToDocElements(Arrays.asList(currency));
    String list = TaskLists.add(country, currencies, map);
    assertEquals("<order><country>GB</country><currency>GBP</currency></order>",
        body(TaskLists.run(list, "<order><country>GB</country><currency/></order>", "text/xml")));
    try {
      TaskLists.run(list, "<order><country>XX</country><currency/></order>", "text/xml");
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_MAPPING_TABLE_REQUIRED_KEY_NULL", "XX"), e.getMessage());
    }
  }
}
