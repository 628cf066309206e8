/*
 * Lists every managed object of type T from the store, grouped into one section per label. A text
 * search and a label scope are kept across sessions in cookies, and bulk actions run over the
 * checked rows. setupRender loads and sorts the objects, restores the search from cookies and
 * builds the label sections through populateLabelsList and getLabelMap. While rendering, the
 * template sets index and selectRow, which getChecked and setChecked use to tie each checkbox to
 * an object in selected. On submit, the delete, enable or disable handler stores the action, then
 * onSubmit applies it to each selected object through the subclass hooks and the store.
 */
package com.ralreza.web.tapestry.base;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.web.Action;
import com.ralreza.web.Label;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Cookies;
import org.apache.tapestry5.services.Request;

public abstract class AbstractPoliciesPage<T extends ManagedObject>
{
   @Inject
   private Cookies cookies;

   @Inject
   private Request request;

   private final static String COOKIE_SEARCH_NAME = "CacheListSearch";
   private final static String COOKIE_SCOPE_NAME = "CacheListScope";

   /**
    * Sorted array of all objects read in setupRender; it is persisted so getLabelMap can regroup
    * it on the following request.
    */
   @Persist
   private T[] policies;

   private T policy;

   /**
    * Position of the current label section in list, set by the template loop; setChecked uses it
    * to find the section.
    */
   private int index;

   /**
    * Row within the current section's items; together with index it locates the object behind a
    * checkbox.
    */
   private int selectRow;

   /**
    * Label scope restored from a cookie; when empty every label is shown, otherwise a label is
    * shown when its name occurs anywhere in this string.
    */
   @Property
   @Persist
   private String searchScope;

   @Property
   @Persist
   private String search;

   @Property
   @Persist
   private List<Label<T>> list;

   /**
    * Comma-separated names of every label that the search found, including labels the scope left
    * out.
    */
   @Property
   @Persist
   private String labels;

   @Property
   private Label<T> label;

   /**
    * Serialized descriptors of the objects selected for an action.
    */
   @Property
   private final List<String> selected = new ArrayList<String>();

   @Property
   private final List<ResourceMessage> errors = new ArrayList<ResourceMessage>();

   @Property
   private final List<ResourceMessage> messages = new ArrayList<ResourceMessage>();

   /**
    * Action chosen by the button that submitted the form; it stays null when no action button was
    * used.
    */
   private Action _action;

   @Inject
   private ComponentResources _componentResources;

   /**
    * Compares the current row's serialized descriptor against the exact strings held in selected.
    */
   public boolean getChecked()
   {
      ManagedObjectDescriptor desc = ManagedObjectDescriptor.create(policy);
      return selected.contains(desc.toSerializedString());
   }

   public boolean getAddSpacer()
   {
      return index > 0;
   }

   /**
    * Checking appends the descriptor followed by "&label=" and the URL-encoded label name, unless
    * the bare descriptor is already present; unchecking removes the entry equal to the bare
    * descriptor.
    */
   public void setChecked(boolean value)
   {
      // The object is found through index and selectRow, so both must point inside list when the
      // checkbox value is posted.
      final Label<T> label = list.get(index);
      List<T> list = label.getItems();
      final T managedObject = list.get(selectRow);
      final String hash = ManagedObjectDescriptor.create(managedObject)
         .toSerializedString();

      if (value)
      {
         if (!selected.contains(hash))
            selected.add(hash + "&label=" + UrlEncoder.encodeUtf8(label.getName()));
      }
      else
      {
         selected.remove(hash);
      }
   }

   /**
    * Discarding the persisted fields drops the stored objects, search, scope and sections, so the
    * next render starts again from the store and the cookies.
    */
   @PageReset
   void resetPage()
   {
      _componentResources.discardPersistentFieldChanges();
   }

   @SetupRender
   protected void setupRender()
   {
      // The objects are reloaded from the store on every render, so the page shows changes made by
      // earlier actions.
      policies = getAdapter().getAll();

      WebUtils.sortByProperty(policies, ManagedObject.class, "displayName", true);


      search = cookies.readCookieValue(COOKIE_SEARCH_NAME);
      searchScope = cookies.readCookieValue(COOKIE_SCOPE_NAME);

      // Absent or empty cookies become empty strings, so populateLabelsList can call isEmpty on
      // searchScope without a null check.
      searchScope = StringUtils.isEmpty(searchScope) ? "" : searchScope;
      search = StringUtils.isEmpty(search) ? "" : search;

      populateLabelsList();
   }

   void populateLabelsList()
   {
      Map<String, ArrayList<T>> ll = getLabelMap();

      List<Label<T>> list = new ArrayList<Label<T>>();
      StringBuilder sb = new StringBuilder();

      // Entries come from a HashMap in no fixed order; the section list is sorted by name
      // afterwards, but the labels string is not.
      for (Map.Entry<String, ArrayList<T>> entry : ll.entrySet())
      {
         // Example: with scope "Prod,Test" the labels Prod and Test are kept and Dev is dropped;
         // with an empty scope all three are kept.
         if (searchScope.isEmpty() || searchScope.contains(entry.getKey()))
         {
            Label<T> newLabel = new Label<T>();

            newLabel.setName(entry.getKey());
            newLabel.setItems(entry.getValue());

            list.add(newLabel);
         }

         // Every label key is added to the labels string, whether or not the scope kept its
         // section.
         if (sb.length() > 0)
         sb.append(",");
         sb.append(entry.getKey());
      }

      WebUtils.sortByProperty(list, Label.class, "name", true);

      this.list = list;

      labels = sb.toString();
   }

   @OnEvent(value = "selected", component = "new")
   protected Object onSelectedFromNew()
   {
      // Clears the edit page's persisted state so it opens on a blank new object instead of the
      // last one edited.
      final AbstractPolicyPage<T> page = getPolicyPage();
      page.reset();
      return page;
   }

   public T getPolicy()
   {
      return policy;
   }

   public void setPolicy(T policy)
   {
      this.policy = policy;
   }

   @OnEvent(value = "selected", component = "delete")
   void onSelectedFromDelete()
   {
      _action = Action.DELETE;
   }

   @OnEvent(value = "selected", component = "enable")
   void onSelectedFromEnable()
   {
      _action = Action.ENABLE;
   }

   @OnEvent(value = "selected", component = "disable")
   void onSelectedFromDisable()
   {
      _action = Action.DISABLE;
   }

   /**
    * Tapestry fires the button handlers first, so _action already holds the chosen action here;
    * returning this renders the list page again.
    */
   Object onSubmit()
   {
      errors.clear();
      messages.clear();

		// Save the search value and scope in cookies.
		if (request.getParameter("searchScope") != null)
      cookies.getBuilder(COOKIE_SCOPE_NAME, searchScope).write();

		// Each cookie is rewritten only when the form actually posted that field, so a submit
		// without the search inputs keeps the stored values.
		if (request.getParameter("search") != null)
      cookies.getBuilder(COOKIE_SEARCH_NAME, search).write();

      if (selected.isEmpty())
      {
         // An empty selection is only an error when an action button was pressed.
         if (_action != null)
            addError("common.error.nothingSelected");
      }
      else
      {
         // Collects every descriptor that parsed, so the processed entries can be taken out of
         // selected afterwards.
         List<String> removable = new ArrayList<String>(selected.size());
         final ManagedObjectStore<T> adapter = getAdapter();

         for (String managedObjectReference : selected)
         {
            try
            {
               ManagedObjectDescriptor desc = ManagedObjectDescriptor.fromSerializedString(managedObjectReference);
               String mor = desc.getManagedObjectReferenceName();
               // The entry is recorded before its action runs, so it leaves selected even when the
               // action fails or the object is gone; only an entry that cannot be parsed stays.
               removable.add(managedObjectReference);

               if (Action.DELETE == _action)
               {
                  adapter.remove(mor);
               }
               else if (Action.CLEAR == _action)
               {
                  clear(mor);
               }
               else
               {
                  // Enable, disable and other actions reload the object, let the subclass change
                  // it through updateManagedObject, then write it back.
                  T p = adapter.get(mor);

                  if (p == null)
                  {
                     errors.add(new ResourceMessage("common.named.policy.notExist", mor));
                     continue;
                  }

                  updateManagedObject(p, _action);
                  adapter.save(p);
               }
            }
            catch (Exception e)
            {
               // A failure on one entry is logged and reported, and the loop goes on with the
               // remaining entries.
               WebUtils.log(e);
               addError(e.getMessage());
            }
         }

         // After a delete, the processed entries simply leave the selection.
         if (_action == Action.DELETE)
         {
            selected.removeAll(removable);
         }
         else
         {
            // For other actions, the processed entries are put back as re-serialized descriptors,
            // the form getChecked compares against; an entry already present is not added twice.
            selected.removeAll(removable);

            for (String managedObjectReference : removable)
            {
               ManagedObjectDescriptor desc = ManagedObjectDescriptor.fromSerializedString(managedObjectReference);
               managedObjectReference = desc.toSerializedString();

               if (!selected.contains(managedObjectReference))
                  selected.add(managedObjectReference);
            }
         }
      }

      return this;
   }

   /**
    * Errors and messages are cleared after each render, so each is shown only once.
    */
   @AfterRender
   void afterRender()
   {
      errors.clear();
      messages.clear();
   }

   public abstract void updateManagedObject(T p, Action action);

   public abstract ManagedObjectStore<T> getAdapter();

   public abstract Class<T> getClassType();

   public abstract AbstractPolicyPage<T> getPolicyPage();

   public abstract void clear(String name);

   public void addError(String error)
   {
      addError(new ResourceMessage(error));
   }

   public void addError(ResourceMessage error)
   {
      errors.add(error);
   }

   public void addMessage(String error)
   {
      addMessage(new ResourceMessage(error));
   }

   public void addMessage(ResourceMessage error)
   {
      messages.add(error);
   }

   public final T[] getPolicies()
   {
      return policies;
   }

   public final void setPolicies(T[] policies)
   {
      this.policies = policies;
   }

   public final int getIndex()
   {
      return index;
   }

   public final void setIndex(int index)
   {
      this.index = index;
   }

   public int getSelectRow()
   {
      return selectRow;
   }

   public void setSelectRow(int selectRow)
   {
      this.selectRow = selectRow;
   }

   /**
    * Groups the objects that match the search by label name. An object without labels goes under
    * the localized "noLabels" text, and an object with several labels appears under each. Example:
    * labels [a, b] put the object into both the a list and the b list.
    */
   public Map<String, ArrayList<T>> getLabelMap()
   {
      final String unlabeled = WebUtils.lookupMessage("noLabels");
      Map<String, ArrayList<T>> list = new HashMap<String, ArrayList<T>>();

      for (T mo : policies)
      {
         if (!ManagedObjectUtil.matchesFilter(search, mo))
         continue;

         if (mo.getLabels() == null || mo.getLabels().size() < 1)
         {
            addLabel(unlabeled, mo, list);
         }
         else
         {
            for (String labelName : mo.getLabels())
            {
               addLabel(labelName, mo, list);
            }
         }
      }

      return list;
   }


   /**
    * Appends the object to the label's list, creating that list the first time the label is seen.
    */
   public void addLabel(String labelName, T mo, Map<String, ArrayList<T>> list)
   {
      if (list.get(labelName) != null)
      {
         list.get(labelName).add(mo);
      }
      else
      {
         ArrayList<T> temp = new ArrayList<T>();
         temp.add(mo);
         list.put(labelName, temp);
      }
   }

   public void setSelectedAction(Action action)
   {
      _action = action;
   }

   /**
    * Reads the persisted list, so it depends on setupRender having run at least once in the
    * session.
    */
   public List<String> getLabelIds()
   {
      ArrayList<String> l = new ArrayList<String>(list.size());
      list.forEach(label -> l.add(label.getId()));
      return l;
   }

   /**
    * Builds a throwaway instance of T through its public no-argument constructor only to ask it
    * for the list link. If that fails, the stack trace is printed and an empty string is returned.
    */
   public String getReloadUrl()
   {
      try
      {
         return getClassType().newInstance().getListLink();
      }
      catch (InstantiationException | IllegalAccessException e)
      {
         e.printStackTrace();
      }
      return "";
   }

   public void setAction(Action action)
   {
      _action = action;
   }
}
