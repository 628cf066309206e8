package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.StringUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskSettingsForm;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Editor of the task types that have no action of their own. The mapping names the task class
 * (set-property taskClass); the task's own settings of plain type (text, number, flag, choice,
 * text bytes, text list) are shown and saved.
 */
public class TaskSettingsAction extends AbstractTaskAction {

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      ((TaskSettingsForm) form).setTaskClass(mapping.getProperty("taskClass"));
      return super.execute(mapping, form, request, response);
   }

   @Override
   protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
      return (AbstractTask) Class.forName(((TaskSettingsForm) form).getTaskClass()).getDeclaredConstructor()
            .newInstance();
   }

   @Override
   protected void populateTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, AbstractTask task)
         throws Exception {
      TaskSettingsForm form = (TaskSettingsForm) taskForm;
      form.getSettings().clear();
      for (PropertyDescriptor p : settings(task)) {
         Class<?> type = p.getPropertyType();
         Object value = p.getReadMethod().invoke(task);
         String text;
         if (value == null) {
            text = "";
         } else if (type == byte[].class) {
            text = new String((byte[]) value, StandardCharsets.UTF_8);
         } else if (type == String[].class) {
            text = String.join(",", (String[]) value);
         } else if (type.isEnum()) {
            text = ((Enum<?>) value).name();
         } else {
            text = value.toString();
         }
         form.setSetting(p.getName(), text);
         form.getKinds().put(p.getName(), type == boolean.class || type == Boolean.class ? "boolean"
               : type == byte[].class ? "textarea" : type.isEnum() ? "choice" : "text");
         if (type.isEnum()) {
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
            continue;
         } else if (type == String.class) {
            value = text;
         } else if (type == byte[].class) {
            value = StringUtils.isEmpty4(text) ? null : text.getBytes(StandardCharsets.UTF_8);
         } else if (type == String[].class) {
            value = StringUtils.isEmpty4(text) ? new String[0] : text.trim().split("\\s*,\\s*");
         } else if (StringUtils.isEmpty4(text)) {
            continue;
         } else if (type.isEnum()) {
            value = enumValue(type, text.trim());
         } else if (type == int.class || type == Integer.class) {
            value = Integer.valueOf(text.trim());
         } else if (type == long.class || type == Long.class) {
            value = Long.valueOf(text.trim());
         } else {
            value = Double.valueOf(text.trim());
         }
         p.getWriteMethod().invoke(task, value);
      }
      super.saveTask(taskForm, errors, request, taskList, task);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Object enumValue(Class type, String name) {
      return Enum.valueOf(type, name);
   }

   /** The task's own read/write settings of plain type, not those every task has */
   static List<PropertyDescriptor> settings(AbstractTask task) throws Exception {
      List<String> common = new ArrayList<>();
      for (PropertyDescriptor p : Introspector.getBeanInfo(AbstractTask.class).getPropertyDescriptors()) {
         common.add(p.getName());
      }
      List<PropertyDescriptor> list = new ArrayList<>();
      for (PropertyDescriptor p : Introspector.getBeanInfo(task.getClass()).getPropertyDescriptors()) {
         Method read = p.getReadMethod();
         Method write = p.getWriteMethod();
         Class<?> type = p.getPropertyType();
         if (read != null && write != null && !common.contains(p.getName()) && type != null
               && (type.isPrimitive() || type.isEnum() || type == String.class || type == byte[].class
                  || type == String[].class || Number.class.isAssignableFrom(type) || type == Boolean.class)) {
            list.add(p);
         }
      }
      return list;
   }
}
