/*
 * Runs a user-supplied JavaScript task on the Nashorn engine and maps its result into the process.
 * The script text is compiled when it is set, on a new engine whose global object has its eval,
 * load, print, quit and exit entry points stripped by reflection. Execute later evaluates that
 * compiled script in a new context whose global bindings wrap the data funnel and the process
 * state. A result that is a script object or array goes through the JSON output mapping and JSON
 * handling options, and any other result goes through the non-JSON mapping. Whole-number doubles
 * that print in exponent form are turned into longs before they are stored.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.ScriptCompiler;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.objects.Global;
import org.openjdk.nashorn.internal.runtime.Property;
import org.openjdk.nashorn.internal.runtime.PropertyMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TaskLink(url = ExecuteJavaScript.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/json.png")
public class ExecuteJavaScript extends AbstractTask
{
   public static final String LINK_URL = "/showTaskExecuteJS.do?taskListReferenceName=%s&index=%s";
   /**
    * Shared factory used by getScriptEngine, both for the engine built in the static block and for
    * the engine built on every compile.
    */
   public static final NashornScriptEngineFactory SCRIPT_ENGINE_FACTORY = new NashornScriptEngineFactory();
   /**
    * Engine built once in the static block with only -doe. The two-argument executeScript compiles
    * against it, so those scripts share this one engine and its global.
    */
   private static final NashornScriptEngine SCRIPT_ENGINE;
   /**
    * Options for the engine that compile builds for every script set on a task, so each task's
    * script gets an engine and a global of its own.
    */
   public static final String[] DEFAULT_OPTIONS = { "-doe", "--global-per-engine" };

   private static final TypedLogger LOGGER;
   /**
    * Target attribute when a result that is not a script object is mapped with SINGLE_ATTRIBUTE.
    */
   private String _nonJsonAttributeName;
   private String _script;
   /**
    * Only used to name the script in fine logs and in the display map.
    */
   private String _fileName;
   /**
    * Filled by setScript from the same text as _script, and execute evaluates this instead of
    * recompiling. Being transient, it is not serialized with the task.
    */
   private transient CompiledScript _compiledScript;
   private OutputMappingOption _nonJsonOutputMapping = OutputMappingOption.SINGLE_ATTRIBUTE;
   private OutputMappingOption _jsonOutputMapping = OutputMappingOption.MULTI_ATTRIBUTES;
   /**
    * Applied by getJsonOutput. The default NONE leaves script objects as mirrors.
    */
   private JSONHandlingOption _jsonHandlingOption = JSONHandlingOption.NONE;
   /**
    * Target attribute when a script object result is mapped with SINGLE_ATTRIBUTE.
    */
   private String _jsonAttributeName;

   /**
    * A RuntimeException thrown from getScriptEngine here surfaces as an
    * ExceptionInInitializerError, so the class does not load without a configured engine.
    */
   static
   {
      //declare this before we create the script engine
      System.setProperty("nashorn.option.no.java", "true");

      //enable es6 support
      System.setProperty("nashorn.option.language", "es6");

      //get a script engine to use for compiling the scripts
      SCRIPT_ENGINE = getScriptEngine(new String[]{ "-doe" });
      LOGGER = LoggingManager.getInstance().getSystemLogger();
   }

   /**
    * Builds an engine from the shared factory with the given options, the application class loader
    * and the ScriptClassFilters.DEFAULT filter, then strips its global entry points before any
    * script is compiled on it.
    */
   private static NashornScriptEngine getScriptEngine(String[] options)
   {
      NashornScriptEngine scriptEngine = (NashornScriptEngine) SCRIPT_ENGINE_FACTORY.getScriptEngine(options, getAppClassLoader(), ScriptClassFilters.DEFAULT);
      configureScriptEngine(scriptEngine);
      return scriptEngine;

   }

   /**
    * Chooses where a result goes: one named attribute, one attribute per top-level key, or the
    * funnel's document. The resource key labels the choice in getDisplayParameterMap.
    */
   public enum OutputMappingOption
   {
      SINGLE_ATTRIBUTE("TASK_EXECUTE_JAVA_SCRIPT_SINGLE_ATTRIBUTE"),
      MULTI_ATTRIBUTES("TASK_EXECUTE_JAVA_SCRIPT_MULTIPLE_ATTRIBUTE"),
      FULL_DOCUMENT("TASK_EXECUTE_JAVA_SCRIPT_FULL_DOCUMENT");

      private final String _resourceKey;

      OutputMappingOption(String key)
      {
         _resourceKey = key;
      }

      public String getResourceKey()
      {
         return _resourceKey;
      }

      public boolean isSingleAttribute()
      {
         return SINGLE_ATTRIBUTE == this;
      }

      public boolean isMultipleAttributes()
      {
         return MULTI_ATTRIBUTES == this;
      }

      public boolean isFullDocument()
      {
         return FULL_DOCUMENT == this;
      }
   }

   /**
    * Chooses what a script object becomes before it is stored: JSON text, a JSONObject or
    * JSONArray, or the raw mirror.
    */
   public enum JSONHandlingOption
   {
      CONVERT_TO_STRING("TASK_EXECUTE_JAVA_SCRIPT_CONVERT_TO_STRING"),
      CONVERT_TO_JSON_OBJECT("TASK_EXECUTE_JAVA_SCRIPT_CONVERT_TO_JSON"),
      NONE("TASK_EXECUTE_JAVA_SCRIPT_NO_CONVERSION");

      private final String _resourceKey;

      JSONHandlingOption(String key)
      {
         _resourceKey = key;
      }

      public String getResourceKey()
      {
         return _resourceKey;
      }

      public boolean isNone()
      {
         return NONE == this;
      }

      public boolean isConvertToString()
      {
         return CONVERT_TO_STRING == this;
      }
   }

   /**
    * Compiles on the shared engine and evaluates without a data funnel, so the bindings get only
    * the process state.
    */
   static Object executeScript(String script, ProcessState processState) throws ProcessException
   {
      return executeScript(script, null, processState, SCRIPT_ENGINE::compile);
   }

   /**
    * The compiler is passed in: execute passes one that returns the precompiled script, and the
    * short overload passes one that compiles on SCRIPT_ENGINE. A failure in compiling or
    * evaluating becomes a ProcessException whose message carries the engine's message and the
    * offending source line from getLine.
    */
   static Object executeScript(String script, DataFunnel dataFunnel, ProcessState processState,
                               ScriptCompiler<String, CompiledScript, ScriptException> scriptCompiler) throws ProcessException
   {

      try
      {
         CompiledScript compiledScript = scriptCompiler.compile(script);
         SimpleScriptContext context = createScriptContext(processState, dataFunnel, compiledScript);

         Object result;
         // Evaluations of the same compiled script are serialized across threads, while each one
         // still runs in the separate context built above.
         synchronized (compiledScript)
         {
            result = compiledScript.eval(context);
         }
         return fixLongValue(result);

      }
      catch (ScriptException e)
      {
         String message = ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_JS_FAILED", new Object[] { e.getMessage(), getLine(e.getLineNumber(), script)});
         throw new ProcessException(message, e);
      }
   }

   /**
    * A new context per run keeps one run's global bindings apart from another's. ForumDocBindings
    * over the funnel and the state forms the global scope. The writer, reader and error writer are
    * borrowed from the engine's default context, so script I/O goes where the engine's own would.
    */
   @Nonnull
   private static SimpleScriptContext createScriptContext(ProcessState processState, DataFunnel dataFunnel, CompiledScript compiledScript)
   {
      ScriptEngine engine = compiledScript.getEngine();
      SimpleScriptContext context = new SimpleScriptContext();
      context.setBindings(new ForumDocBindings(dataFunnel, processState), ScriptContext.GLOBAL_SCOPE);
      ScriptContext scriptContext = engine.getContext();
      context.setWriter(scriptContext.getWriter());
      context.setReader(scriptContext.getReader());
      context.setErrorWriter(scriptContext.getErrorWriter());

      return context;
   }

   /**
    * Prefers the thread's context class loader and falls back to the loader of the Nashorn factory
    * when the thread has none.
    */
   private static ClassLoader getAppClassLoader()
   {
      ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
      return (contextCL == null) ? NashornScriptEngineFactory.class.getClassLoader() : contextCL;
   }

   /**
    * Reads the engine's private global field by reflection. getGlobal first removes the denied
    * names from the global's property map, and then the matching Java fields are nulled here. A
    * reflection failure becomes a RuntimeException, which in the static block stops class
    * initialization.
    */
   private static void configureScriptEngine(NashornScriptEngine scriptEngine)
   {
      final Field field;
      try
      {
         field = NashornScriptEngine.class.getDeclaredField("global");
         field.setAccessible(true);

         Global globalObj = getGlobal(scriptEngine, field);

         //hide all scripting engine entry points (to be on the safe side)
         globalObj.eval = null;
         globalObj.quit = null;
         globalObj.exit = null;
         globalObj.print = null;
         globalObj.load = null;
         globalObj.loadWithNewGlobal = null;

      }
      catch (NoSuchFieldException | IllegalAccessException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Each denied name that is found is deleted, and the map returned by that deletion is used for
    * the next lookup. After the loop the nasgen field holds a map without any of the seven names.
    */
   private static Global getGlobal(NashornScriptEngine scriptEngine, Field field) throws IllegalAccessException, NoSuchFieldException
   {
      Global globalObj = (Global) field.get(scriptEngine);

      Field nasgenField = Global.class.getDeclaredField("$nasgenmap$");
      nasgenField.setAccessible(true);
      PropertyMap map = (PropertyMap) nasgenField.get(globalObj);

      List<String> deniedEntryPoints = Arrays.asList("eval", "quit", "exit", "print", "load", "loadWithNewGlobal", "JSAdapter");

      //nasgen map is PropertyMap class and contains the properties of the global object
      for (String name : deniedEntryPoints)
      {
         Property property = map.findProperty(name);

         //not every name is necessarily present
         if (property != null)
         {
            //remove the property from the map
            map = map.deleteProperty(property);
         }
      }

      //store the reduced map back on the global object
      nasgenField.set(globalObj, map);
      return globalObj;
   }

   /**
    * Returns the line numbered from 1 that the ScriptException reports. For lineNumber 3 it skips
    * two lines and returns the third, while an unknown number such as -1 skips none and returns
    * the first line. When the number runs past the end, readLine gives null and the whole script
    * is used instead.
    */
   private static String getLine(int lineNumber, String content)
   {
      try (BufferedReader reader = new BufferedReader(new StringReader(content)))
      {
         for (int i = 0; i < lineNumber - 1; i++)
         {
            reader.readLine();
         }
         String line = reader.readLine();
         return StringUtils.abbreviate(120, (line == null) ? content : line, ""); // constrain long lines to 120 characters.
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void execute(final DataFunnel dataFunnel, final ProcessState processState) throws ProcessException, ConstraintException
   {
      // The licence check happens before any script runs. Without the JAVASCRIPT feature the task
      // fails with a localized message.
      if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.JAVASCRIPT))
      {
         throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_JAVA_SCRIPT_NOT_LICENSED"));
      }

      //using the compiled script here since we compiled it when the script was set.
      Object result = executeScript(_script, dataFunnel, processState, ts -> _compiledScript);

      // Script objects and arrays come back as ScriptObjectMirror and take the JSON path. Values
      // such as strings, numbers, booleans and null take the non-JSON path.
      if (result instanceof ScriptObjectMirror)
      {
         handleJsonOutput(dataFunnel, processState, ((ScriptObjectMirror) result));
      }
      else
      {
         handleNonJsonOutput(dataFunnel, processState, result);
      }
   }

   /**
    * Double.toString uses exponent form for magnitudes from 1.0E7 up, so only large whole values
    * are turned into longs, which print in full. 1.0E10 is whole and becomes 10000000000L, 12.0
    * prints without E and stays a Double, and 1.5E-4 is not whole and stays a Double. Values that
    * are not Doubles pass through unchanged.
    */
   private static Object fixLongValue(Object result)
   {
      if (result instanceof Double)
      {
         try
         {
            String valueStr = result.toString();
            double value = (Double) result;

            //if we got an exponent value of a whole number, then let's get the long of that, that way, we can format it as a long
            if (valueStr.contains("E") && value == Math.rint(value))
            {
               return ((Double) result).longValue();
            }
            else
            {
               //this is not a long, leave it as a double.
               return result;
            }
         }
         catch (NumberFormatException e)
         {
            return result;
         }
      }
      return result;
   }

   /**
    * Converts a raw mirror to a JSONObject or JSONArray so that toString yields JSON text. Other
    * values are returned unchanged.
    */
   private Object handleMirror(Object result)
   {
      if (result instanceof ScriptObjectMirror)
      {
         return wrapMirror((ScriptObjectMirror) result);
      }
      return result;
   }

   private void handleJsonOutput(DataFunnel dataFunnel, ProcessState processState, ScriptObjectMirror fullJsonResult)
   {
      switch (_jsonOutputMapping)
      {

         // The whole result, after the JSON handling option, goes to _jsonAttributeName.
         case SINGLE_ATTRIBUTE:
         {
            Object jsonOutput = getJsonOutput(fullJsonResult);
            processState.setAttribute(_jsonAttributeName, jsonOutput);

            if (LOGGER.isFineEnabled())
            {
               LOGGER.fine("TASK_JAVA_SCRIPT", new Object[] { _fileName, _jsonAttributeName, handleMirror(jsonOutput).toString()});
            }
         }
         break;
         // Each top-level key becomes an attribute of the same name. For {a: 1e10, b: {c: 1}}, a
         // Double 1.0E10 under a is stored as 10000000000L via fixLongValue, and b goes through
         // the JSON handling option. The log text is only built when fine logging is on.
         case MULTI_ATTRIBUTES:
         {
            fullJsonResult.keySet().forEach((attribute) ->
            {
               String json = null;
               Object objValue = fullJsonResult.get(attribute);
               if (objValue instanceof ScriptObjectMirror)
               {
                  Object wrapped = getJsonOutput(((ScriptObjectMirror) objValue));
                  processState.setAttribute(attribute, wrapped);
                  if (LOGGER.isFineEnabled())
                  {
                     json = handleMirror(wrapped).toString();
                  }
               }
               else
               {
                  Object result = fixLongValue(objValue);
                  processState.setAttribute(attribute, result);
                  if (LOGGER.isFineEnabled())
                  {
                     json = (result == null) ? null : result.toString();
                  }
               }

               if (LOGGER.isFineEnabled())
               {
                  LOGGER.fine("TASK_JAVA_SCRIPT", new Object[] { _fileName, attribute, json});
               }
            });
         }
         break;
         // A JSONObject becomes the funnel's JSON document directly. Any other output, such as a
         // JSONArray, JSON text or a raw mirror, is written as the UTF-8 bytes of its JSON text.
         case FULL_DOCUMENT:
         {
            Object jsonOutput = getJsonOutput(fullJsonResult);
            if (jsonOutput instanceof JSONObject)
            {
               //keep the json object as it is
               dataFunnel.setJson((JSONObject) jsonOutput);
            }
            else
            {
               Object handled = handleMirror(jsonOutput);
               dataFunnel.setBytes(StringUtils.getUtf8Bytes(handled.toString()));
            }

            if (LOGGER.isFineEnabled())
            {
               LOGGER.fine("TASK_JAVA_SCRIPT_FULL_DOCUMENT", new Object[] { _fileName, handleMirror(jsonOutput).toString()});
            }

         }
         break;
         default:
            throw new IllegalStateException("Unexpected value: " + _jsonOutputMapping);
      }
   }

   /**
    * With NONE the mirror itself is stored, so consumers see the script object rather than a
    * JSONObject. With CONVERT_TO_STRING an object such as {c: 1} is stored as the text {"c":1}.
    */
   private Object getJsonOutput(ScriptObjectMirror fullJsonResult)
   {
      switch (_jsonHandlingOption)
      {
         case CONVERT_TO_STRING:
            return wrapMirror(fullJsonResult).toString();
         case CONVERT_TO_JSON_OBJECT:
            return wrapMirror(fullJsonResult);
         case NONE:
            return fullJsonResult;
         default:
            throw new IllegalStateException("Unexpected value: " + _jsonHandlingOption);

      }
   }

   /**
    * The text form is computed once and used by both the log and FULL_DOCUMENT. SINGLE_ATTRIBUTE
    * stores the raw value, not its text. A null result stores null, or sets the funnel's bytes to
    * null. MULTI_ATTRIBUTES has no case here and throws IllegalStateException.
    */
   private void handleNonJsonOutput(DataFunnel dataFunnel, ProcessState processState, Object result)
   {
      String json = (result == null) ? null : handleMirror(result).toString();
      switch (_nonJsonOutputMapping)
      {
         case SINGLE_ATTRIBUTE:
            processState.setAttribute(_nonJsonAttributeName, result);
            if (LOGGER.isFineEnabled())
            {
               LOGGER.fine("TASK_JAVA_SCRIPT", new Object[] { _fileName, _nonJsonAttributeName, json});
            }
            break;
         case FULL_DOCUMENT:
            dataFunnel.setBytes((json == null) ? null : StringUtils.getUtf8Bytes(json));

            if (LOGGER.isFineEnabled())
            {
               LOGGER.fine("TASK_JAVA_SCRIPT_FULL_DOCUMENT", new Object[] { _fileName, json});
            }
            break;
         default:
            throw new IllegalStateException("Unexpected value: " + _nonJsonOutputMapping);
      }

   }

   /**
    * An array mirror becomes a JSONArray built from its values. Any other mirror is read as a Map
    * of its keys and becomes a JSONObject.
    */
   @Nonnull
   private Object wrapMirror(ScriptObjectMirror result)
   {
      Object wrapped;
      if (result.isArray())
      {
         try
         {
            wrapped = new JSONArray(result.values().toArray());
         }
         catch (JSONException e)
         {
            throw new RuntimeException(e);
         }
      }
      else
      {
         wrapped = new JSONObject(result);
      }
      return wrapped;
   }

   @Override
   public String getTaskName()
   {
      return ResourceBundleWrapper.LOGGING.getString("TL_TASK_EXECUTE_JAVASCRIPT");
   }

   @Override
   public boolean supportsStreaming()
   {
      return false;
   }

   public String getOutputAttributeName()
   {
      return _nonJsonAttributeName;
   }

   public void setOutputAttributeName(String attributeName)
   {
      _nonJsonAttributeName = attributeName;
   }

   /**
    * Returns the script as UTF-8 bytes, the same encoding that setScript decodes.
    */
   public byte[] getScript()
   {
      return (_script == null) ? null : StringUtils.getUtf8Bytes(_script);
   }

   /**
    * Compiling here makes a syntax error surface as a ScriptException from the setter, and leaves
    * execute with a ready CompiledScript.
    */
   public void setScript(final byte[] script) throws ScriptException
   {
      if (script == null)
      {
         _script = null;
      }
      else
      {
         _script = StringUtils.newStringUtf8(script);
         _compiledScript = compile(_script);
      }
   }

   /**
    * Each call builds a new engine with DEFAULT_OPTIONS, so each compiled script is bound to its
    * own engine.
    */
   static CompiledScript compile(String script) throws ScriptException
   {
      return getScriptEngine(DEFAULT_OPTIONS).compile(script);
   }

   public String getFileName()
   {
      return _fileName;
   }

   public void setFileName(String fileName)
   {
      _fileName = fileName;
   }

   public JSONHandlingOption getJsonHandlingOption()
   {
      return _jsonHandlingOption;
   }

   public void setJsonHandlingOption(JSONHandlingOption jsonHandlingOption)
   {
      _jsonHandlingOption = jsonHandlingOption;
   }

   /**
    * @return {@link #_jsonAttributeName}
    */
   public String getJsonAttributeName()
   {
      return _jsonAttributeName;
   }

   /**
    * @param jsonAttributeName new {@link #_jsonAttributeName}
    */
   public void setJsonAttributeName(String jsonAttributeName)
   {
      _jsonAttributeName = jsonAttributeName;
   }

   /**
    * @return {@link #_nonJsonOutputMapping}
    */
   public OutputMappingOption getNonJsonOutputMapping()
   {
      return _nonJsonOutputMapping;
   }

   /**
    * @param nonJsonOutputMapping new {@link #_nonJsonOutputMapping}
    */
   public void setNonJsonOutputMapping(OutputMappingOption nonJsonOutputMapping)
   {
      _nonJsonOutputMapping = nonJsonOutputMapping;
   }

   /**
    * @return {@link #_jsonOutputMapping}
    */
   public OutputMappingOption getJsonOutputMapping()
   {
      return _jsonOutputMapping;
   }

   /**
    * @param jsonOutputMapping new {@link #_jsonOutputMapping}
    */
   public void setJsonOutputMapping(OutputMappingOption jsonOutputMapping)
   {
      _jsonOutputMapping = jsonOutputMapping;
   }

   /**
    * Labels come from the logging bundle. Null attribute names are shown as empty strings, and the
    * script is described together with its file name.
    */
   @Override
   public Map<String, String> getDisplayParameterMap()
   {
      Map<String, String> rv = super.getDisplayParameterMap();

      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_EXECUTE_JAVA_SCRIPT_SCRIPT"), LogUtils.describeNamed(_fileName, (_script == null) ? null : StringUtils.getUtf8Bytes(_script)));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_EXECUTE_JAVA_SCRIPT_NON_JSON_MAPPING"), ResourceBundleWrapper.LOGGING.getString(_nonJsonOutputMapping.getResourceKey()));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_EXECUTE_JAVA_SCRIPT_SINGLE_ATTRIBUTE"), StringUtils.nullToEmpty(_nonJsonAttributeName));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_EXECUTE_JAVA_SCRIPT_JSON_MAPPING"), ResourceBundleWrapper.LOGGING.getString(_jsonOutputMapping.getResourceKey()));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_EXECUTE_JAVA_SCRIPT_JSON_ATTRIBUTE_NAME"), StringUtils.nullToEmpty(_jsonAttributeName));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_EXECUTE_JAVA_SCRIPT_JSON_HANDLING"), ResourceBundleWrapper.LOGGING.getString(_jsonHandlingOption.getResourceKey()));
      return rv;
   }

   /**
    * Narrows the return type of the superclass clone to this class.
    */
   @Override
   public ExecuteJavaScript clone()
   {
      return (ExecuteJavaScript) super.clone();
   }
}
