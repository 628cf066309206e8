/*
 * Covers XML schema validation and JSON schema validation. Run through a task list, XML schema
 * validation meets the licence check; otherwise it is exercised by calling
 * ValidationProcessor.runValidation directly. JSON schema validation runs through a task list in
 * both schema-version modes.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ValidationProcessor;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;

import org.apache.xerces.xni.parser.XMLParseException;
import org.junit.BeforeClass;
import org.junit.Test;

/** XML schema and JSON schema validation. */
public class ValidationTasksTest {

  /**
   * An order must hold an int id followed by a string item.
   */
  private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
      + "<xs:element name=\"order\"><xs:complexType><xs:sequence>"
      + "<xs:element name=\"id\" type=\"xs:int\"/><xs:element name=\"item\" type=\"xs:string\"/>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  private static Validation xsdValidation() {
    Validation task = new Validation();
    // The schema's bytes and its name are set on the task.
    task.setSchemaOrDtd(XSD.getBytes(StandardCharsets.UTF_8));
    task.setSchemaName("order.xsd");
    return task;
  }

  @Test
  public void unlicensedRunRefusesTheValidation() throws Exception {
    try {
      TaskLists.run(TaskLists.add(xsdValidation()), "<order><id>1</id><item>pen</item></order>");
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("FSP_VALIDATION_FEATURE_NOT_LICENSED"), e.getMessage());
    }
  }

  @Test
  public void schemaPassesAValidOrderAndFailsAnInvalidOne() throws Exception {
    Validation task = xsdValidation();
    DataFunnel valid = new DataFunnel("<order><id>1</id><item>pen</item></order>".getBytes(StandardCharsets.UTF_8), null);
    // A direct call that skips the licence check; a valid order returns without throwing.
    ValidationProcessor.runValidation(valid, new ProcessState(), task);

    DataFunnel invalid = new DataFunnel("<order><id>one</id><item>pen</item></order>".getBytes(StandardCharsets.UTF_8), null);
    try {
      // The id one is not an int, so Xerces throws an XMLParseException whose message carries the
      // cvc-datatype-valid code and the rejected value.
      ValidationProcessor.runValidation(invalid, new ProcessState(), task);
      fail();
    } catch (XMLParseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("cvc-datatype-valid") && e.getMessage().contains("'one'"));
    }
  }

  /**
   * An object with a required integer id and an optional string item.
   */
  private static final String JSON_SCHEMA = "{\"type\":\"object\",\"required\":[\"id\"],"
      + "\"properties\":{\"id\":{\"type\":\"integer\"},\"item\":{\"type\":\"string\"}}}";

  private static String validateJson(boolean useSchemaVersion, String document) throws Exception {
    ValidateJson task = new ValidateJson();
    task.setUseSchemaVersion(useSchemaVersion);
    task.setSchemas(new JsonSchema[] { new JsonSchema("order.json", JSON_SCHEMA.getBytes(StandardCharsets.UTF_8)) });
    // Runs the task alone through a list and returns the document as it leaves the list.
    return TaskLists.run(TaskLists.add(task), document);
  }

  @Test
  public void jsonSchemaPassesAValidOrderAndFailsAnInvalidOne() throws Exception {
    for (boolean useSchemaVersion : new boolean[] { false, true }) {
      // A valid order passes through unchanged.
      assertEquals("{\"id\":1,\"item\":\"pen\"}", validateJson(useSchemaVersion, "{\"id\":1,\"item\":\"pen\"}"));
      try {
        validateJson(useSchemaVersion, "{\"id\":\"one\"}");
        fail();
      } catch (ProcessException e) {
        // The message is formatted with an empty argument to get its fixed opening wording, since
        // the detail that follows varies.
        assertTrue(e.getMessage(), e.getMessage().startsWith(
            ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_JSON_FAILED_TO_VALIDATE", "")));
      }
    }
  }
}
