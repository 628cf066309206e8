/*
 * Runs a configured task list or process once per item taken from a process attribute, storing
 * each item under the item attribute before each run. The items attribute is read once and turned
 * into an array, and if it cannot be turned into one, the process runs a single time with the raw
 * value. In synchronous mode every run shares the caller's state. In asynchronous mode each item
 * gets a copied state, and when a result attribute is named, the loop waits for each copy and
 * gathers its result values into a string array on the original state.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONArray;

@TaskLink(url = ForLoop.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public class ForLoop extends AbstractTask
{
   /**
    * Default name under which each item is exposed to the called process.
    */
   private String _itemAttribute = "item";
   private String _itemsAttribute;
   private String _process;
   private ProcessType _processType = ProcessType.TASK_LIST;
   private boolean _asynchronous;
   /**
    * Only read in asynchronous mode, where it names the attribute collected from each copied
    * state.
    */
   private String _resultAttribute;

   public static final String LINK_URL = "/showTaskForLoop.do?taskListReferenceName=%s&index=%s";


   @Override
   public void execute(final DataFunnel dataFunnel, final ProcessState processState) throws ProcessException, ConstraintException
   {
      //only read the attribute once at the beginning of the loop
      Object attributeValue = processState.getAttributeValue(_itemsAttribute);
      Object[] items = getItems(attributeValue);

      if (items != null)
      {
         if (SYSTEM_LOG.isFineEnabled())
         {
            SYSTEM_LOG.fine("TASK_FOR_LOOP_ITEMS", StringUtils.join(items));
         }
         List<ProcessState> states = new ArrayList<>();

         for (Object item : items)
         {
            // Copies keep asynchronous runs apart from each other. Synchronous runs all use one
            // state, so each iteration overwrites the item attribute and sees changes made by the
            // one before it.
            ProcessState stateToUse = (_asynchronous) ? processState.copyState() : processState;
            if (_asynchronous)
            {
               states.add(stateToUse);
            }
            runIteration(dataFunnel, stateToUse, item);
         }

         if (_asynchronous && _resultAttribute != null)
         {
            //if asynch, wait for all processes to come back before setting the result attribute. (but only if it has been set)
            List<Object> objects = new ArrayList<>();
            for (ProcessState state : states)
            {
               DocIdentificationManager.awaitAsyncTasks(state);
               Object it = Identify.getUserAttribute(_resultAttribute, state);
               objects.add(it);
            }

            // Each collected value is converted to a string under the result attribute's rules.
            // States were added in loop order, so the array holds one entry per item in item
            // order.
            String[] strings = objects.stream()
                                      .map(it -> Identify.convertAttributeToString(_resultAttribute, it))
                                      .toArray(String[]::new);

            processState.setAttribute(_resultAttribute, strings);
         }
      }
      else
      {
         // With no usable list, the single run receives the attribute value itself, including
         // null.
         runIteration(dataFunnel, processState, attributeValue);
      }
   }

   /**
    * A String array is used as is, and a plain string is split on commas, so "a,b,c" gives three
    * items and an empty string gives one empty item. JSONArray elements are read by index with
    * opt. Any other type, including null, yields null, so execute falls back to one run.
    */
   private Object[] getItems(Object attributeValue)
   {
      if (attributeValue instanceof String[])
      {
         return (String[]) attributeValue;
      }

      if (attributeValue instanceof String)
      {
         String attr = (String) attributeValue;
         return attr.split(",");
      }

      if (attributeValue instanceof JSONArray)
      {
         JSONArray arr = (JSONArray) attributeValue;

         return IntStream.range(0, arr.length())
                         .mapToObj(arr::opt)
                         .toArray();
      }

      return null;
   }

   /**
    * Sets the item on the given state before the run, so the called process reads it under
    * _itemAttribute.
    */
   private void runIteration(DataFunnel dataFunnel, ProcessState processState, Object item) throws ConstraintException, ProcessException
   {
      if (SYSTEM_LOG.isFineEnabled())
      {
         SYSTEM_LOG.fine("TASK_FOR_LOOP_SETTING_ITEM", new Object[] { _itemAttribute, item});
      }
      processState.setAttribute(_itemAttribute, item);
      DocIdentificationManager.runTaskList(_process, _processType, dataFunnel, processState, DebugProcessContext.FOR_LOOP);
   }


   @Override
   public String getTaskName()
   {
      return ResourceBundleWrapper.LOGGING.getString("TL_TASK_FOR_LOOP");
   }

   @Override
   public boolean supportsStreaming()
   {
      return true;
   }

   public String getItemsAttribute()
   {
      return _itemsAttribute;
   }

   public void setItemsAttribute(String itemsAttribute)
   {
      _itemsAttribute = itemsAttribute;
   }

   public String getItemAttribute()
   {
      return _itemAttribute;
   }

   public void setItemAttribute(String itemAttribute)
   {
      _itemAttribute = itemAttribute;
   }

   @DependsOn(accessor = "getProcessTypeClass")
   public String getProcess()
   {
      return _process;
   }

   /**
    * Supplies the managed type for the DependsOn annotation on getProcess, taken from the selected
    * process type.
    */
   public Class<? extends ManagedObject> getProcessTypeClass()
   {
      return  _processType.getProcessTypeClass();
   }

   public void setProcess(String process)
   {
      _process = process;
   }

   /**
    * @return {@link #_processType}
    */
   public ProcessType getProcessType()
   {
      return _processType;
   }

   /**
    * @param processType new {@link #_processType}
    */
   public void setProcessType(ProcessType processType)
   {
      _processType = processType;
   }

   public boolean isAsynchronous()
   {
      return _asynchronous;
   }

   public void setAsynchronous(boolean asynchronous)
   {
      _asynchronous = asynchronous;
   }

   /**
    * @return {@link #_resultAttribute}
    */
   public String getResultAttribute()
   {
      return _resultAttribute;
   }

   /**
    * @param resultAttribute new {@link #_resultAttribute}
    */
   public void setResultAttribute(String resultAttribute)
   {
      _resultAttribute = resultAttribute;
   }

   @Override
   public Map<String, String> getDisplayParameterMap()
   {
      Map<String, String> rv = super.getDisplayParameterMap();

      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_FOR_LOOP_ITEM_USER_ATTRIBUTE"), _itemAttribute);
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_FOR_LOOP_ITEMS_USER_ATTRIBUTE"), _itemsAttribute);
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_FOR_LOOP_ASYNCHRONOUS_MODE"), LogUtils.yesNo(_asynchronous));
      rv.put(ResourceBundleWrapper.LOGGING.getString("TASK_FOR_LOOP_RESULT_ATTRIBUTE"), _resultAttribute);
      ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("TASK_FOR_LOOP_PROCESSING"), _process, _processType, rv);
      return rv;
   }

   @Override
   public ForLoop clone()
   {
      return (ForLoop) super.clone();
   }
}
