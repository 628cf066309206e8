/*
 * Carries the state of a page that edits one task list: its names, description, labels, group,
 * enable and asynchronous flags, plus the chosen sample document, policy and certificate alongside
 * the option lists to pick them from. The rows themselves are Task entries held by the
 * BaseListForm superclass, and getNumTasks reads their count from there. The policy, document and
 * certificate option lists are only stored, not computed, so whoever fills the form must set them
 * before they are read. Credential and source reference fields travel with the form as plain
 * values; no method here checks or combines them.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The type parameter binds the superclass list to TaskListForm.Task rows, which is why getNumTasks
 * can size getList() directly.
 */
public class TaskListForm extends BaseListForm<TaskListForm.Task>
{
   /**
    * Fixes the serialization version explicitly instead of letting the JVM derive one from the
    * class shape.
    */
   private static final long serialVersionUID = 1L;

   private boolean _asynchronous;
   private String _taskListGroup;
   private String _source;
   private String _description;
   private String _sampleDocument;
   private String _samplePolicy;
   /**
    * Policy options are a List of pairs while document options use any Collection, so callers
    * should not rely on index access for documents.
    */
   private List<Pair<String, String>> _policyDropdown;
   private Collection<Pair<String, String>> _documentsDropdown;
   private boolean _enabled;
   private String _nextAction;
   private String _displayName;
   private String _referenceName;
   private boolean _new;
   private boolean _runTaskList;
   private String _user;
   private String _password;
   private String _resource;
   private String _certificate;
   private List<String> _certificateDropdown;
   /**
    * Held as an int rather than a boolean; the form only stores and returns it.
    */
   private int _needsCredentials;
   private String _sourcePolicyType;
   private String _sourceReferenceName;
   private boolean _disableValidation;
   private String _labels;

   public final String getDescription()
   {
      return _description;
   }

   public final void setDescription(String description)
   {
      _description = description;
   }

   public final String getSampleDocument()
   {
      return _sampleDocument;
   }

   public final void setSampleDocument(String sampleDocument)
   {
      _sampleDocument = sampleDocument;
   }

   public final Collection<Pair<String, String>> getDocumentsDropdown()
   {
      return _documentsDropdown;
   }

   public final void setDocumentsDropdown(Collection<Pair<String, String>> documentsDropdown)
   {
      _documentsDropdown = documentsDropdown;
   }

   public final boolean isEnabled()
   {
      return _enabled;
   }

   public final void setEnabled(boolean enabled)
   {
      _enabled = enabled;
   }

   public final String getNextAction()
   {
      return _nextAction;
   }

   public final void setNextAction(String nextAction)
   {
      _nextAction = nextAction;
   }

   public final String getDisplayName()
   {
      return _displayName;
   }

   public final void setDisplayName(String displayName)
   {
      _displayName = displayName;
   }

   public final String getReferenceName()
   {
      return _referenceName;
   }

   public final void setReferenceName(String referenceName)
   {
      _referenceName = referenceName;
   }

   /**
    * Counts the rows in the superclass list, so it depends on getList() returning a list; no
    * separate count is stored.
    */
   public int getNumTasks()
   {
      return getList().size();
   }

   public final boolean isNew()
   {
      return _new;
   }

   public final void setNew(boolean isNew)
   {
      _new = isNew;
   }

   public final boolean isRunTaskList()
   {
      return _runTaskList;
   }

   public final void setRunTaskList(boolean runTaskList)
   {
      _runTaskList = runTaskList;
   }

   public final String getUser()
   {
      return _user;
   }

   public final void setUser(String user)
   {
      _user = user;
   }

   public final String getPassword()
   {
      return _password;
   }

   public final void setPassword(String password)
   {
      _password = password;
   }

   public final String getResource()
   {
      return _resource;
   }

   public final void setResource(String resource)
   {
      _resource = resource;
   }

   public final int getNeedsCredentials()
   {
      return _needsCredentials;
   }

   public final void setNeedsCredentials(int needsCredentials)
   {
      _needsCredentials = needsCredentials;
   }

   public final String getSourcePolicyType()
   {
      return _sourcePolicyType;
   }

   public final void setSourcePolicyType(String sourcePolicyType)
   {
      _sourcePolicyType = sourcePolicyType;
   }

   public final String getSourceReferenceName()
   {
      return _sourceReferenceName;
   }

   public final void setSourceReferenceName(String sourceReferenceName)
   {
      _sourceReferenceName = sourceReferenceName;
   }

   public final boolean isDisableValidation()
   {
      return _disableValidation;
   }

   public final void setDisableValidation(boolean disableValidation)
   {
      _disableValidation = disableValidation;
   }

   public final String getCertificate()
   {
      return _certificate;
   }

   public final void setCertificate(String certificate)
   {
      _certificate = certificate;
   }

   public final List<String> getCertificateDropdown()
   {
      return _certificateDropdown;
   }

   public final void setCertificateDropdown(List<String> certificateDropdown)
   {
      _certificateDropdown = certificateDropdown;
   }

   public String getLabels()
   {
      return _labels;
   }

   public void setLabels(String labels)
   {
      this._labels = labels;
   }

   public String getSamplePolicy()
   {
      return _samplePolicy;
   }

   public void setSamplePolicy(String samplePolicy)
   {
      _samplePolicy = samplePolicy;
   }

   public final List<Pair<String, String>> getPolicyDropdown()
   {
      return _policyDropdown;
   }

   public final void setPolicyDropdown(List<Pair<String, String>> policyDropdown)
   {
      _policyDropdown = policyDropdown;
   }

   public boolean isAsynchronous()
   {
      return _asynchronous;
   }

   public void setAsynchronous(boolean asynchronous)
   {
      _asynchronous = asynchronous;
   }

   public String getTaskListGroup()
   {
      return _taskListGroup;
   }

   public void setTaskListGroup(String taskListGroup)
   {
      _taskListGroup = taskListGroup;
   }

   public String getSource()
   {
      return _source;
   }

   public void setSource(String source)
   {
      _source = source;
   }

   /**
    * Extends the shared row type of TaskListsForm with an action string and a map of extra string
    * details, both null until their setters run.
    */
   public static class Task extends TaskListsForm.Task
   {
      private String _action;
      private Map<String, String> _infoMap;

      /**
       * Passes all six values unchanged to the parent, which keeps them in final fields, so only
       * the action and info map can change later.
       */
      public Task(int index, String type, String name, String referenceName, boolean enabled, boolean locked)
      {
         super(index, type, name, referenceName, enabled, locked);
      }

      public String getAction()
      {
         return _action;
      }

      public Map<String, String> getInfoMap()
      {
         return _infoMap;
      }

      public void setInfoMap(Map<String, String> infoMap)
      {
         this._infoMap = infoMap;
      }

      public void setAction(String action)
      {
         _action = action;
      }
   }
}
