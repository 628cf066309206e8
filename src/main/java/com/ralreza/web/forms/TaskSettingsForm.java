/*
 * Keeps the generic task editor's values in three insertion-ordered maps keyed by setting name,
 * which the page and the action fill and read directly through the getters.
 */
package com.ralreza.web.forms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form of the task types that have no editor of their own: the task's own settings by property
 * name, as text (request parameters "setting(name)"), and the choices of the enumerated ones.
 */
public class TaskSettingsForm extends TaskForm {
   private static final long serialVersionUID = 1L;

   private String _taskClass;
   /**
    * The final LinkedHashMaps keep entries in order of first insertion, and a later put for an
    * existing name replaces the value without moving it: putting a, then b, then a again leaves
    * the order a, b.
    */
   private final Map<String, String> _settings = new LinkedHashMap<>();
   private final Map<String, String> _kinds = new LinkedHashMap<>();
   private final Map<String, Object[]> _choices = new LinkedHashMap<>();

   public String getTaskClass() {
      return _taskClass;
   }

   public void setTaskClass(String taskClass) {
      _taskClass = taskClass;
   }

   public Map<String, String> getSettings() {
      return _settings;
   }

   /**
    * Returns null for a name that was never put, as well as for a name stored with a null value.
    */
   public String getSetting(String name) {
      return _settings.get(name);
   }

   /**
    * Struts binds each "setting(name)" parameter through this mapped setter, adding the name if it
    * is new or overwriting it in place.
    */
   public void setSetting(String name, String value) {
      _settings.put(name, value);
   }

   /** "text", "boolean", "textarea" or "choice", by setting name */
   public Map<String, String> getKinds() {
      return _kinds;
   }

   /**
    * Kinds and choices have no setters, so they are filled through the live maps these getters
    * return.
    */
   public Map<String, Object[]> getChoices() {
      return _choices;
   }
}
