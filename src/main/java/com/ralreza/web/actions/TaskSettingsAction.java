/*
 * Edits, by reflection, any task type the mapping names. settings picks the concrete class's
 * read/write bean properties that AbstractTask does not have and whose type can be shown as text.
 * populateTask turns each into text, a kind and, for enums, the list of choices. saveTask parses
 * the text back by the same type rules and calls the setter. List settings go out through lines
 * and come back through parse. That makes a round trip, and parse reuses each existing entry whose
 * line is unchanged.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.MapToDocElement;
import com.ralreza.server.process.task.MapXmlElement;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.StringUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskSettingsForm;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Editor of the task types that have no action of their own. The mapping names the task class
 * (set-property taskClass); the task's own settings of plain type (text, number, flag, choice,
 * text bytes, text list) are shown and saved, and its list settings one entry a line: a lookup table
 * as key=value, XPaths as the path, map-to-document elements as header=XPath, map XML elements as
 * target=XPath.
 */
public class TaskSettingsAction extends AbstractTaskAction {

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      ((TaskSettingsForm) form).setTaskClass(mapping.getProperty("taskClass"));
      // The task class is put on the form first, because createTask reads it from there.
      return super.execute(mapping, form, request, response);
   }

   @Override
   protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
      // Needs a no-argument constructor; a missing class or constructor makes this throw.
      return (AbstractTask) Class.forName(((TaskSettingsForm) form).getTaskClass()).getDeclaredConstructor()
            .newInstance();
   }

   @Override
   protected void populateTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, AbstractTask task)
         throws Exception {
      TaskSettingsForm form = (TaskSettingsForm) taskForm;
      // Cleared so that no entry from an earlier fill remains.
      form.getSettings().clear();
      for (PropertyDescriptor p : settings(task)) {
         Class<?> type = p.getPropertyType();
         Object value = p.getReadMethod().invoke(task);
         String text;
         if (value == null) {
            text = "";
         } else if (type == byte[].class) {
            // Bytes are decoded as UTF-8, the encoding saveTask uses to store them.
            text = new String((byte[]) value, StandardCharsets.UTF_8);
         } else if (type == String[].class) {
            // Joined with commas; saveTask splits at commas and drops the spaces around them, so
            // "a, b ,c" returns as a, b and c.
            text = String.join(",", (String[]) value);
         } else if (type.isEnum()) {
            text = ((Enum<?>) value).name();
         } else if (value instanceof Map) {
            text = lines(((Map<?, ?>) value).entrySet());
         } else if (value instanceof List) {
            text = lines((List<?>) value);
         } else if (value instanceof XPath[]) {
            // An XPath array is not a Collection, so it is wrapped first.
            text = lines(Arrays.asList((XPath[]) value));
         } else {
            text = value.toString();
         }
         form.setSetting(p.getName(), text);
         // Kinds: booleans are "boolean", byte arrays and list settings are "textarea", enums are
         // "choice", and everything else is "text".
         form.getKinds().put(p.getName(), type == boolean.class || type == Boolean.class ? "boolean"
               : type == byte[].class || isList(p) ? "textarea" : type.isEnum() ? "choice" : "text");
         if (type.isEnum()) {
            // The enum constants give the choice list; populateTask shows a value by name().
            form.getChoices().put(p.getName(), type.getEnumConstants());
         }
      }
   }

   @Override
   protected void saveTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, TaskList taskList,
         AbstractTask task) throws Exception {
      TaskSettingsForm form = (TaskSettingsForm) taskForm;
      for (PropertyDescriptor p : settings(task)) {
         Class<?> type = p.getPropertyType();
         String text = form.getSetting(p.getName());
         Object value;
         if (type == boolean.class || type == Boolean.class) {
            // an unchecked box is not posted
            value = text != null && !"false".equals(text);
         } else if (text == null) {
            // A setting missing from the post keeps its current value.
            continue;
         } else if (type == String.class) {
            value = text;
         } else if (type == byte[].class) {
            // Empty text clears the bytes to null.
            value = StringUtils.isEmpty(text) ? null : text.getBytes(StandardCharsets.UTF_8);
         } else if (type == String[].class) {
            // Empty text gives an empty array instead of one empty element.
            value = StringUtils.isEmpty(text) ? new String[0] : text.trim().split("\\s*,\\s*");
         } else if (isList(p)) {
            // Checked before the empty-text rule, so empty text clears a list setting instead of
            // keeping it.
            value = parse(p, text, p.getReadMethod().invoke(task));
         } else if (StringUtils.isEmpty(text)) {
            // Empty enum and number fields keep their current value.
            continue;
         } else if (type.isEnum()) {
            // An unknown name throws IllegalArgumentException, which leaves saveTask.
            value = enumValue(type, text.trim());
         } else if (type == int.class || type == Integer.class) {
            // Text that is not a number throws NumberFormatException.
            value = Integer.valueOf(text.trim());
         } else if (type == long.class || type == Long.class) {
            value = Long.valueOf(text.trim());
         } else {
            // Every other accepted type is parsed as a Double.
            value = Double.valueOf(text.trim());
         }
         p.getWriteMethod().invoke(task, value);
      }
      // The inherited save runs only after every setting has been written.
      super.saveTask(taskForm, errors, request, taskList, task);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Object enumValue(Class type, String name) {
      // Raw types let a Class<?> known only at run time reach Enum.valueOf.
      return Enum.valueOf(type, name);
   }

   /** A setting held one entry a line */
   private static boolean isList(PropertyDescriptor p) {
      Class<?> type = p.getPropertyType();
      java.lang.reflect.Type generic = p.getReadMethod().getGenericReturnType();
      java.lang.reflect.Type[] args = generic instanceof ParameterizedType
            ? ((ParameterizedType) generic).getActualTypeArguments() : new java.lang.reflect.Type[0];
      // Three shapes count as lists: an XPath array, a Map of String to String, and a List of
      // MapToDocElement or MapXmlElement; a Map with other type arguments does not qualify.
      return type == XPath[].class
            || type == Map.class && Arrays.equals(args, new Class<?>[] { String.class, String.class })
            || type == List.class && args.length == 1 && (args[0] == MapToDocElement.class || args[0] == MapXmlElement.class);
   }

   private static String lines(Collection<?> entries) {
      StringBuilder text = new StringBuilder();
      for (Object e : entries) {
         // Lines are joined with "\n" and have no trailing newline, so {a=1, b=2} becomes
         // "a=1\nb=2". Only these four kinds reach here, which makes the last cast hold.
         text.append(text.length() == 0 ? "" : "\n").append(e instanceof Map.Entry
               ? ((Map.Entry<?, ?>) e).getKey() + "=" + ((Map.Entry<?, ?>) e).getValue()
               : e instanceof XPath ? ((XPath) e).getXPath()
               : e instanceof MapToDocElement ? ((MapToDocElement) e).getHeader() + "=" + ((MapToDocElement) e).getXPath().getXPath()
               : ((MapXmlElement) e).getTarget() + "=" + ((MapXmlElement) e).getXPath().getXPath());
      }
      return text.toString();
   }

   /**
    * The lines of a list setting in the task's own types; name=value lines split at the first '='.
    * A line kept as it was keeps its entry (with its namespaces and flags).
    */
   private static Object parse(PropertyDescriptor p, String text, Object current) {
      // table collects Map settings; list collects XPath and element settings.
      Map<String, String> table = new LinkedHashMap<>();
      List<Object> list = new ArrayList<>();
      Map<String, Object> kept = new HashMap<>();
      for (Object e : current instanceof XPath[] ? Arrays.asList((XPath[]) current)
            : current instanceof List ? (List<?>) current : new ArrayList<>()) {
         // The key is exactly the line populateTask showed for the entry. A Map value matches
         // neither branch, so table entries are always rebuilt.
         kept.put(lines(Arrays.asList(e)), e);
      }
      // The element class is set only for List settings; it is null for XPath arrays and maps.
      Class<?> element = p.getPropertyType() == List.class
            ? (Class<?>) ((ParameterizedType) p.getReadMethod().getGenericReturnType()).getActualTypeArguments()[0] : null;
      // Splits on both LF and CRLF line ends.
      for (String line : text.split("\\r?\\n")) {
         line = line.trim();
         if (line.isEmpty()) {
            continue;
         }
         // Splits only at the first '=' and drops the spaces around it: "a = b=c" gives "a" and
         // "b=c".
         String[] pair = line.split("\\s*=\\s*", 2);
         // A line with no '=' gets an empty right side.
         String right = pair.length > 1 ? pair[1] : "";
         // The match uses the trimmed line, so "a=1" reuses the old entry while "a = 1" builds a
         // new one.
         if (kept.containsKey(line)) {
            list.add(kept.get(line));
         } else if (p.getPropertyType() == XPath[].class) {
            list.add(new XPath(line, null));
         } else if (element == MapToDocElement.class) {
            list.add(new MapToDocElement(pair[0], new XPath(right, null)));
         } else if (element == MapXmlElement.class) {
            list.add(new MapXmlElement(pair[0], new XPath(right, null), false, true));
         } else {
            // A repeated key keeps the position of its first line and the value of its last.
            table.put(pair[0], right);
         }
      }
      // The result has the property's own shape: an XPath array, a List, or a String map.
      return p.getPropertyType() == XPath[].class ? list.toArray(new XPath[0]) : element != null ? list : table;
   }

   /** The task's own read/write settings of plain type, not those every task has */
   static List<PropertyDescriptor> settings(AbstractTask task) throws Exception {
      // Properties every task shares are listed once, so they can be left out below.
      List<String> common = new ArrayList<>();
      for (PropertyDescriptor p : Introspector.getBeanInfo(AbstractTask.class).getPropertyDescriptors()) {
         common.add(p.getName());
      }
      List<PropertyDescriptor> list = new ArrayList<>();
      for (PropertyDescriptor p : Introspector.getBeanInfo(task.getClass()).getPropertyDescriptors()) {
         Method read = p.getReadMethod();
         Method write = p.getWriteMethod();
         Class<?> type = p.getPropertyType();
         // A property needs both a getter and a setter, and a type that populateTask can show and
         // saveTask can parse.
         if (read != null && write != null && !common.contains(p.getName()) && type != null
               && (type.isPrimitive() || type.isEnum() || type == String.class || type == byte[].class
                  || type == String[].class || Number.class.isAssignableFrom(type) || type == Boolean.class
                  || isList(p))) {
            list.add(p);
         }
      }
      return list;
   }
}
