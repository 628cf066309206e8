/*
 * Edits a single managed object of type T. onActivate takes the object's name from the page
 * context, setupRender loads that object or a blank new one, and the apply, save and create
 * buttons record an action that onSuccess carries out. save() checks the name of a new object,
 * applies the labels, runs the subclass hook saveInternal, and writes to the store only if no
 * error was recorded. Errors are kept per field, and both errors and messages are cleared after
 * each render.
 */
package com.ralreza.web.tapestry.base;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.RolePolicy;
import com.ralreza.util.ErrorDescriber;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public abstract class AbstractPolicyPage<T extends ManagedObject>
{
   private final static TypedLogger log = LoggingManager.getInstance().getSystemLogger();

   /**
    * Keyed by field name, such as "global", "name", "labels", "port" or "host"; a later error for
    * the same field replaces the earlier one.
    */
   @Property
   private final Map<String, ResourceMessage> errors = new HashMap<String, ResourceMessage>();

   @Property
   private final List<ResourceMessage> messages = new ArrayList<ResourceMessage>();

   /**
    * Persisted between the render and the submit, so the form binds to the same instance.
    */
   @Persist
   private T managedObject;

   @Property
   @Persist
   private boolean newPolicy;

   /**
    * Reference name of the object being edited; for a new object it holds the name the user typed.
    */
   @Persist
   private String name;

   @Property
   private String labels;


   @Property
   @Persist
   private Map<String, String> selected;

   @Property
   private SelectModel rolePolicies;

   /**
    * True when the access manager returns no role policies, leaving nothing to choose.
    */
   @Property
   private boolean restrictMenusDisabled;

   private Action action;


   public boolean isNewPolicy()
   {
      return newPolicy;
   }


   /**
    * Called by the list page before it navigates here, so the editor starts with no name, no
    * object and newPolicy set to true.
    */
   public void reset()
   {
      name = null;
      managedObject = null;
      newPolicy = true;
      errors.clear();
      messages.clear();
   }


   @OnEvent("activate")
   void onActivate(final String name)
   {
      // The name is stored even when the lookup fails, so setupRender and save still see it.
      this.name = name;
      errors.clear();
      messages.clear();

      try
      {
         final T managedObject = getAdapter().get(name);

         if (managedObject == null)
         addError("global", "common.policy.notExist");
         else
         newPolicy = false;
      }
      catch (ManagerException e)
      {
         addCommonError("global", e.getMessage());
      }
   }

   @SetupRender
   protected void setupRender()
   {
      newPolicy = isNewPolicy();

      // An existing object is reloaded from the store on each render, unless activation already
      // recorded an error.
      if (!newPolicy && !StringUtils.isEmpty(name) && errors.isEmpty())
      {
         try
         {
            managedObject = getAdapter().get(name);
         }
         catch (ManagerException e)
         {
            log.finer("Failed to obtain managed object", e);
         }
      }

      // Falls back to a blank object when none is held, for example after the New button or a
      // failed lookup, and marks it as new.
      if (managedObject == null)
      {
         managedObject = createNewManagedObject();
         newPolicy = true;
      }
      else if (!newPolicy && !StringUtils.isEmpty(managedObject.getReferenceName()))
      {
         name = managedObject.getReferenceName();
         newPolicy = false;
      }

      if (errors.isEmpty())
      {
         // The labels are joined into one text for the form; save reads them back through
         // WebUtils.getLabelList.
         List<String> labelsList = managedObject.getLabels();

         if (labelsList != null)
         labels = StringUtils.join(labelsList);
      }

      RolePolicy[] roles = AccessManager.getInstance().getRolePolicies();
      rolePolicies = new ManagedObjectSelectModel(roles);
      restrictMenusDisabled = roles.length == 0;
   }


   @OnEvent(value = "selected", component = "apply")
   public void onSelectedFromApply()
   {
      setSelectedAction(Action.APPLY);
   }

   @OnEvent(value = "selected", component = "save")
   public void onSelectedFromSave()
   {
      setSelectedAction(Action.SAVE);
   }

   @OnEvent(value = "selected", component = "create")
   public void onSelectedFromCreate()
   {
      setSelectedAction(Action.CREATE);
   }

   public void setSelectedAction(Action action)
   {
      this.action = action;
   }

   /**
    * Only create and save leave the page, and only after a save with no errors; apply saves and
    * stays, while test and clear hand over to the subclass. Returning null renders this page
    * again.
    */
   @OnEvent("success")
   Object onSuccess()
   {
      Object r = null;

      if (Action.CREATE == action || Action.SAVE == action)
      {
         save();

         if (errors.isEmpty())
         r = getSaveForward();
      }
      else if (Action.APPLY == action)
      {
         save();
      }
      else if (Action.TEST == action)
      {
         test();
      }
      else if (Action.CLEAR == action)
      {
         clear();
      }

      return r;
   }

   public abstract void test();

   public abstract void clear();

   protected void save()
   {
      ManagedObjectStore<T> adapter = getAdapter();

      // When no object is held, the object with the current name is fetched from the store.
      if (managedObject == null)
      {
         managedObject = getManagedObject(adapter);
         newPolicy = managedObject == null;
      }

      newPolicy = isNewPolicy();

      setDisplayName();

      // A new object needs a name the store does not already hold; only then does that name become
      // both its display name and its reference name.
      if (newPolicy)
      {
         if (StringUtils.isEmpty(name))
         {
            addError("name", "common.policy.notExist");
         }
         else
         {
            T obj = getManagedObject(adapter);

            if (obj != null)
            {
               addCommonError("name", ResourceBundleWrapper.LOGGING.getString("ABSMGR_NAME_CONFLICT", name));
            }
            else
            {
               try
               {
                  managedObject.setDisplayName(name);
                  managedObject.setReferenceName(name);
               }
               catch (Exception e)
               {
                  addCommonError("name", e.getMessage());
               }
            }
         }
      }

      String _labels = labels;


      try
      {
         managedObject.setLabels(WebUtils.getLabelList(_labels));
      }
      catch (ValidationException e)
      {
         addCommonError("labels", e.getMessage());
      }

      // The subclass copies its own fields here and may add errors, which stop the store write
      // below.
      saveInternal(managedObject);

      // Any error recorded so far, whether from the name, the labels or the subclass, skips the
      // write.
      if (errors.isEmpty())
      {
         try
         {
            adapter.save(managedObject);
            // After the first successful save the object counts as existing, so a later apply
            // updates it instead of checking the name again.
            if (newPolicy) newPolicy = false;
            addMessage("policy.saveSucceeded");
         }
         catch (Exception e)
         {
            WebUtils.log(e);
            addError("global", new ResourceMessage("common.msg", ErrorDescriber.describe(e)));
         }
      }
   }

   /**
    * A lookup failure is logged at finer level and yields null, the same result as a missing
    * object, so callers treat both as not found.
    */
   private T getManagedObject(ManagedObjectStore<T> adapter)
   {
      ManagedObject mo = null;

      try
      {
         mo = adapter.get(name);
      }
      catch (ManagerException e)
      {
         log.finer("Failed to obtain managed object", e);
      }

      return (T) mo;
   }

   protected void addCommonError(String field, String msg)
   {
      addError(field, new ResourceMessage("common.msg", msg));
   }

   protected void addError(String field, String msg)
   {
      addError(field, new ResourceMessage(msg));
   }

   protected void addError(String field, String msg, Object... parameters)
   {
      addError(field, new ResourceMessage(msg, parameters));
   }

   protected void addError(String field, ResourceMessage msg)
   {
      errors.put(field, msg);
   }

   protected final boolean errorsIsEmpty()
   {
      return errors.isEmpty();
   }

   protected void addMessage(final String key)
   {
      messages.add(new ResourceMessage(key));
   }

   /**
    * Returns whether the value was present, so subclasses can skip further checks on an empty
    * field.
    */
   public boolean validateRequired(final String field, final String string)
   {
      if (StringUtils.isEmpty(string))
      {
         addError(field, "common.error.required");
         return false;
      }

      return true;
   }

   protected void validatePort(final String port)
   {
      if (!AddressValidator.isValidPortString(port))
      addError("port", "common.error.invalidPort");
   }

   protected void validateHost(final String host)
   {
      if (!AddressValidator.isHostOrAddress(host))
      addError("host", "common.error.invalidHost");
   }

   @AfterRender
   void afterRender()
   {
      errors.clear();
      messages.clear();
   }

   public abstract T createNewManagedObject();

   public abstract ManagedObjectStore<T> getAdapter();

   public abstract Object getSaveForward();

   public abstract void saveInternal(T managedObject);

   public T getManagedObject()
   {
      return managedObject;
   }

   public void setManagedObject(T managedObject)
   {
      this.managedObject = managedObject;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Hook that runs before the name checks in save; it is empty here and subclasses may override
    * it.
    */
   protected void setDisplayName()
   {
   }

   /**
    * Creates a blank object only to ask it for the link to its list page.
    */
   public String getReloadUrl()
   {
      return createNewManagedObject().getListLink();
   }
}
