/*
 * Exercises the JavaScript task in two ways. Through a task list, execute refuses an unlicensed
 * run. Calling ExecuteJavaScript.executeScript directly with a Nashorn compiler skips that check,
 * and the direct calls show that the script sees the message as forumDocAsJson and the state
 * attributes as variables.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;

import javax.script.Compilable;

import org.junit.BeforeClass;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.junit.Test;

/** The JavaScript task: refused unlicensed, and behind the check its script reads the message and the attributes. */
public class ScriptTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  /**
   * One shared Nashorn engine; its compile method is handed to executeScript as the compiler.
   */
  private static final Compilable ENGINE = (Compilable) new NashornScriptEngineFactory().getScriptEngine();

  @Test
  public void unlicensedRunRefusesTheScript() throws Exception {
    ExecuteJavaScript js = new ExecuteJavaScript();
    // A trivial script, since the licence check refuses before the script would matter.
    js.setScript("1".getBytes(StandardCharsets.UTF_8));
    try {
      TaskLists.run(TaskLists.add(js), "{}");
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_JAVA_SCRIPT_NOT_LICENSED"), e.getMessage());
    }
  }

  @Test
  public void scriptReadsTheDocumentAndAnAttribute() throws Exception {
    ProcessState state = new ProcessState();
    state.setContentType("application/json");
    state.setAttribute("rate", "2");
    DataFunnel funnel = new DataFunnel("{\"qty\":21}".getBytes(StandardCharsets.UTF_8), null);
    // qty is 21 from the JSON body and rate is the attribute string "2"; JavaScript multiplication
    // coerces the string, giving 42. The result is compared through Number because the engine may
    // return an Integer, a Long or a Double.
    Object result = ExecuteJavaScript.executeScript("forumDocAsJson.qty * rate", funnel, state, ENGINE::compile);
    assertEquals(42L, ((Number) result).longValue());
    try {
      // An unclosed call is a syntax error, and the ProcessException message quotes the script
      // text.
      ExecuteJavaScript.executeScript("qty(", funnel, state, ENGINE::compile);
      fail();
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("qty("));
    }
  }

  @Test
  public void repeatedXmlElementsBecomeOneArrayInOrder() throws Exception {
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    DataFunnel funnel = new DataFunnel("<order><item>a</item><item>b</item><item>c</item></order>".getBytes(StandardCharsets.UTF_8), null);
    // The three item elements become one array of three strings, so index 3 is undefined and the
    // concatenation gives 3:abc:undefined.
    Object result = ExecuteJavaScript.executeScript(
        "var items = forumDocAsJson.order.item; items.length + ':' + items[0] + items[1] + items[2] + ':' + items[3]",
        funnel, state, ENGINE::compile);
    assertEquals("3:abc:undefined", result);
  }
}
