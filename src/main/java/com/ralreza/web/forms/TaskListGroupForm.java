/*
 * Backs a page that edits a task list group: its identifying text, labels and system flag, the
 * task lists it holds, and the choices for adding another list. Task lists are kept as a tree of
 * TaskList nodes, each carrying its own tasks and nested sub-lists, while the expand/collapse
 * state required by ExpandableForm is stored in showExpanded and expandedRowIds. A JSON string, a
 * label map and a list of TreeNode objects carry other views of the lists, all filled in by
 * callers rather than computed here. PseudoTaskListWithIds links a pseudo group to an id and a
 * parent id.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.Pair;
import com.ralreza.web.taglib.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskListGroupForm extends BaseListForm<TaskListGroupForm.TaskList> implements ExpandableForm
{
   private static final long serialVersionUID = 1L;

   private String _referenceName;
   private String _displayName;
   private String _description;
   private boolean _system;
   private String _labels;
   private String _taskListTreeJSON;
   /**
    * Values are declared as ArrayList rather than List, so callers must supply that concrete class
    * for each key.
    */
   private Map<String, ArrayList<Pair<String, String>>> _labelMap;
   private List<TreeNode> _pseudoList;

   private List<Pair<String, String>> _allowedItems;
   private List<TaskList> _taskLists;
   private String _itemToAdd;
   private boolean _showExpanded;
   /**
    * Starts as null, unlike TaskListsForm, which begins with an empty array, so readers of this
    * form must handle a null value until setExpandedRowIds runs.
    */
   private String[] _expandedRowIds;
   private boolean _processAll;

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

   public final List<TaskList> getTaskLists()
   {
      return _taskLists;
   }

   public final void setTaskLists(List<TaskList> taskLists)
   {
      _taskLists = taskLists;
   }

   public List<Pair<String, String>> getAllowedItems()
   {
      return _allowedItems;
   }

   public void setAllowedItems(List<Pair<String, String>> allowedItems)
   {
      _allowedItems = allowedItems;
   }

   public String getItemToAdd()
   {
      return _itemToAdd;
   }

   public void setItemToAdd(String itemToAdd)
   {
      _itemToAdd = itemToAdd;
   }

   public final boolean isProcessAll()
   {
      return _processAll;
   }

   public final void setProcessAll(boolean processAll)
   {
      _processAll = processAll;
   }

   /**
    * Sizes the list set through setTaskLists, not the superclass list, so setTaskLists must have
    * been called with a non-null list first.
    */
   public int getNumTaskLists()
   {
      return getTaskLists().size();
   }

   public final boolean isShowExpanded()
   {
      return _showExpanded;
   }

   public final String getLabels()
   {
      return _labels;
   }

   public final void setLabels(String labels)
   {
      _labels = labels;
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

   public Map<String, ArrayList<Pair<String, String>>> getLabelMap()
   {
      return _labelMap;
   }

   public void setLabelMap(Map<String, ArrayList<Pair<String, String>>> labelMap)
   {
      _labelMap = labelMap;
   }

   public final boolean isSystem()
   {
      return _system;
   }

   public final void setSystem(boolean system)
   {
      this._system = system;
   }

   public String getTaskListTreeJSON()
   {
      return _taskListTreeJSON;
   }

   public void setTaskListTreeJSON(String taskListTreeJSON)
   {
      _taskListTreeJSON = taskListTreeJSON;
   }

   /**
    * A node of the group's task-list tree; every field is final and set once in the constructor,
    * and getSubList returns the child nodes, each of which can hold its own sub-list.
    */
   public static class TaskList
   {
      private final String _referenceName;
      private final int _index;
      private final String _name;
      private final String _description;
      private final boolean _enabled;
      private final List<TaskListsForm.Task> _tasks;
      private final List<TaskList> _subList;

      public TaskList(String referenceName, int index, String name, String description, boolean enabled,
            List<TaskListsForm.Task> tasks, List<TaskList> subList)
      {
         _referenceName = referenceName;
         _index = index;
         _name = name;
         _description = description;
         _enabled = enabled;
         _tasks = tasks;
         _subList = subList;
      }

      public final String getReferenceName()
      {
         return _referenceName;
      }

      public List<TaskList> getSubList()
      {
         return _subList;
      }

      public final int getIndex()
      {
         return _index;
      }

      public final String getName()
      {
         return _name;
      }

      public final String getDescription()
      {
         return _description;
      }

      public final boolean isEnabled()
      {
         return _enabled;
      }

      public final List<TaskListsForm.Task> getTasks()
      {
         return _tasks;
      }

      /**
       * Requires a non-null tasks list; an empty list gives 0.
       */
      public int getTaskCount()
      {
         return getTasks().size();
      }

      /**
       * Equality rests on the reference name alone, so two nodes with different indexes, names or
       * tasks are equal when their reference names match; the reference name must be non-null,
       * since equals is called on it.
       */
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

      /**
       * Hashes the same single field that equals compares, keeping equal nodes in the same hash
       * bucket.
       */
      @Override
      public int hashCode()
      {
         return DeepObjects.hashObject(_referenceName);
      }
   }

   public void setPseudoList(List<TreeNode> pseudoList)
   {
      this._pseudoList = pseudoList;
   }

   public List<TreeNode> getPseudoList()
   {
      return _pseudoList;
   }

   /**
    * Pairs a PseudoTaskListGroup with an id and a parent id; unlike TaskList, all three can be
    * replaced after construction through setters.
    */
   public static class PseudoTaskListWithIds
   {
      private String _id;
      private String _parentId;
      private PseudoTaskListGroup _pseudoTaskListGroup;

      public PseudoTaskListWithIds(PseudoTaskListGroup pseudoTaskListGroup, String id, String parentId)
      {
         _pseudoTaskListGroup = pseudoTaskListGroup;
         _id = id;
         _parentId = parentId;
      }

      public String getId()
      {
         return _id;
      }

      public String getParentId()
      {
         return _parentId;
      }

      public PseudoTaskListGroup getPseudoTaskListGroup()
      {
         return _pseudoTaskListGroup;
      }

      public void setId(String id)
      {
         this._id = id;
      }

      public void setParentId(String parentId)
      {
         _parentId = parentId;
      }

      public void setPseudoTaskListGroup(PseudoTaskListGroup pseudoTaskListGroup)
      {
         _pseudoTaskListGroup = pseudoTaskListGroup;
      }
   }
}
