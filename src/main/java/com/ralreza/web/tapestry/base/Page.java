/*
 * Base for form pages that collects per-property errors and general messages and records which of
 * the apply, save or create buttons submitted the form. It also keeps a persisted new-object flag.
 * Errors and messages last for one render, and a page reset drops the persisted flag.
 */
package com.ralreza.web.tapestry.base;

import com.ralreza.web.Action;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.ioc.annotations.Inject;

public class Page
{

   /**
    * Keyed by property name, so each property holds at most one error; a second addError for the
    * same property replaces the first.
    */
   private final Map<String, ResourceMessage> errors = new HashMap<String, ResourceMessage>();

   private final List<ResourceMessage> messages = new ArrayList<ResourceMessage>();

   @Inject
   private ComponentResources componentResources;

   @Persist
   private boolean newPolicy;

   private Action action;

   @AfterRender
   void afterRender()
   {
      clear();
   }

   /**
    * Discarding the persisted field changes resets newPolicy for the next visit.
    */
   @PageReset
   protected void onPageReset()
   {
      componentResources.discardPersistentFieldChanges();
   }

   /**
    * Tapestry's naming convention makes this the handler for the "selected" event of the component
    * with id "apply"; the save and create handlers below follow the same pattern.
    */
   void onSelectedFromApply()
   {
      action = Action.APPLY;
   }

   void onSelectedFromSave()
   {
      action = Action.SAVE;
   }

   void onSelectedFromCreate()
   {
      action = Action.CREATE;
   }

   // --------------------------------------------------
   // Getters
   // --------------------------------------------------
   public Map<String, ResourceMessage> getErrors()
   {
      return errors;
   }

   public List<ResourceMessage> getMessages()
   {
      return messages;
   }

   // --------------------------------------------------
   // Public Methods [getters/setters]
   // --------------------------------------------------
   public void clear()
   {
      errors.clear();
      messages.clear();
   }

   public void setNewPolicy(boolean value)
   {
      this.newPolicy = value;
   }

   public boolean isNewPolicy()
   {
      return newPolicy;
   }

   public void addMessage(String s)
   {
      messages.add(new ResourceMessage(s));
   }

   public void addError(final String property, final String message)
   {
      errors.put(property, new ResourceMessage(message));
   }

   public void addError(final String property, final String message, final Object... params)
   {
      errors.put(property, new ResourceMessage(message, params));
   }

   public Action getAction()
   {
      return action;
   }

}
