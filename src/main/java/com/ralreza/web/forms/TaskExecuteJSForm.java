/*
 * Holds the JavaScript task page's input: the uploaded script file, a file name, how a JSON result
 * is handled, and an attribute name and output mapping both for a JSON result and for a non-JSON
 * one.
 */
package com.ralreza.web.forms;

import org.apache.struts.upload.FormFile;

/**
 * The JavaScript task's page: the uploaded script and how its result is mapped.
 */
public class TaskExecuteJSForm extends TaskForm {
   private static final long serialVersionUID = 1L;

   /**
    * Struts binds the uploaded part of a multipart request here. With no such part the setter is
    * not called and the field keeps its previous value, which is null on a fresh form.
    */
   private FormFile _script;
   private String _fileName;
   private String _jsonHandling;
   private String _jsonAttributeName;
   /**
    * Both pairs, JSON and non-JSON, are kept whatever _jsonHandling holds, because the form does
    * not pick between them.
    */
   private String _jsonOutputMapping;
   private String _nonJsonAttributeName;
   private String _nonJsonOutputMapping;

   public FormFile getScript() {
      return _script;
   }

   public void setScript(FormFile script) {
      _script = script;
   }

   public String getFileName() {
      return _fileName;
   }

   public void setFileName(String fileName) {
      _fileName = fileName;
   }

   public String getJsonHandling() {
      return _jsonHandling;
   }

   public void setJsonHandling(String jsonHandling) {
      _jsonHandling = jsonHandling;
   }

   public String getJsonAttributeName() {
      return _jsonAttributeName;
   }

   public void setJsonAttributeName(String jsonAttributeName) {
      _jsonAttributeName = jsonAttributeName;
   }

   public String getJsonOutputMapping() {
      return _jsonOutputMapping;
   }

   public void setJsonOutputMapping(String jsonOutputMapping) {
      _jsonOutputMapping = jsonOutputMapping;
   }

   public String getNonJsonAttributeName() {
      return _nonJsonAttributeName;
   }

   public void setNonJsonAttributeName(String nonJsonAttributeName) {
      _nonJsonAttributeName = nonJsonAttributeName;
   }

   public String getNonJsonOutputMapping() {
      return _nonJsonOutputMapping;
   }

   public void setNonJsonOutputMapping(String nonJsonOutputMapping) {
      _nonJsonOutputMapping = nonJsonOutputMapping;
   }
}
