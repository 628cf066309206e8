/*
 * Lists task lists for management, grouping them under Label entries and remembering which rows
 * are expanded. The superclass is given the server-side task list class in the constructor and the
 * nested Label as its second type; the nested TaskList, Task and Label classes are plain holders
 * for what each row shows. Task here is also the parent of TaskListForm.Task, and lists of it sit
 * inside TaskListGroupForm's tree nodes. Expanded row ids begin as an empty array, so a fresh form
 * reports no expanded rows rather than null.
 */
package com.ralreza.web.forms;

import com.ralreza.util.DeepObjects;

import java.util.List;

/**
 * The server task list type is written fully qualified because the nested class TaskList shadows
 * that simple name inside this file.
 */
public class TaskListsForm
      extends BaseManagedObjectListForm<com.ralreza.server.process.task.TaskList, TaskListsForm.Label>
      implements ExpandableForm
{
   private static final long serialVersionUID = 1L;
   /**
    * One shared zero-length array is enough, since an empty array has no elements to change.
    */
   private static final String[] EMPTY_STRING_ARRAY = new String[0];
   private boolean _showExpanded;
   private String[] _expandedRowIds = EMPTY_STRING_ARRAY;

   public TaskListsForm()
   {
      super(com.ralreza.server.process.task.TaskList.class);
   }

   public final boolean isShowExpanded()
   {
      return _showExpanded;
   }

   @Override
   public final void setShowExpanded(boolean showExpanded)
   {
      this._showExpanded = showExpanded;
   }

   @Override
   public final String[] getExpandedRowIds()
   {
      return _expandedRowIds;
   }

   @Override
   public final void setExpandedRowIds(String[] expandedRowIds)
   {
      _expandedRowIds = expandedRowIds;
   }

   /**
    * Mutable, unlike TaskListGroupForm.TaskList, yet also compared by a non-null reference name
    * only; changing the reference name while an instance sits in a hash set or as a map key leaves
    * it filed under the old hash.
    */
   public static class TaskList
   {
      private String _referenceName;
      private String _displayName;
      private String _description;
      private boolean _enabled;
      private String _serializedDescriptor;
      private List<Task> _tasks;

      public TaskList(String referenceName, String displayName, String description, boolean enabled, List<Task> tasks)
      {
         _referenceName = referenceName;
         _displayName = displayName;
         _description = description;
         _enabled = enabled;
         _tasks = tasks;
      }

      public final String getReferenceName()
      {
         return _referenceName;
      }

      public final void setReferenceName(String referenceName)
      {
         _referenceName = referenceName;
      }

      public final String getDisplayName()
      {
         return _displayName;
      }

      public final void setDisplayName(String displayName)
      {
         _displayName = displayName;
      }

      public final String getDescription()
      {
         return _description;
      }

      public final void setDescription(String description)
      {
         _description = description;
      }

      public final boolean isEnabled()
      {
         return _enabled;
      }

      public final void setEnabled(boolean enabled)
      {
         _enabled = enabled;
      }

      public final List<Task> getTasks()
      {
         return _tasks;
      }

      public final void setTasks(List<Task> tasks)
      {
         _tasks = tasks;
      }

      /**
       * Needs a non-null tasks list, such as the one passed to the constructor; an empty list
       * gives 0.
       */
      public int getTaskCount()
      {
         return getTasks().size();
      }

      @Override
      public boolean equals(Object o)
      {
         if (o == null)
            return false;
         if (o == this)
            return true;
         if (o instanceof TaskList)
         {
            TaskList list = (TaskList) o;
            return _referenceName.equals(list._referenceName);
         }
         return false;
      }

      @Override
      public int hashCode()
      {
         return DeepObjects.hashObject(_referenceName);
      }

      public String getSerializedDescriptor()
      {
         return _serializedDescriptor;
      }

      public void setSerializedDescriptor(String serializedDescriptor)
      {
         _serializedDescriptor = serializedDescriptor;
      }
   }

   /**
    * Each field is final and set only by the constructor, so a row's index, type, name, reference
    * name and flags cannot change after it is built.
    */
   public static class Task
   {
      private final int _index;
      private final String _type;
      private final String _name;
      private final boolean _enabled;
      private final String _referenceName;
      private final boolean _locked;

      public Task(int index, String type, String name, String referenceName, boolean enabled, boolean locked)
      {
         _index = index;
         _type = type;
         _name = name;
         _enabled = enabled;
         _referenceName = referenceName;
         _locked = locked;
      }

      public int getIndex()
      {
         return _index;
      }

      public String getType()
      {
         return _type;
      }

      public String getName()
      {
         return _name;
      }

      public boolean isEnabled()
      {
         return _enabled;
      }

      public String getReferenceName()
      {
         return _referenceName;
      }

      public boolean isLocked()
      {
         return _locked;
      }
   }

   /**
    * Starts with a null name and null task lists until its setters run, since it has only the
    * default constructor.
    */
   public static class Label
   {
      private String _name;
      private List<TaskList> _taskLists;

      public String getName()
      {
         return _name;
      }

      public void setName(String name)
      {
         _name = name;
      }

      public void setTaskLists(List<TaskList> taskLists)
      {
         _taskLists = taskLists;
      }

      public List<TaskList> getTaskLists()
      {
         return _taskLists;
      }
   }
}
