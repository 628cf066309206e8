/*
 * Lists the global variables, lets the user search, select, delete and export them, and links to
 * pages for adding and importing. The list is persisted and rebuilt from GlobalVariablesService on
 * each render or search. Row checkboxes record positions in that list into the selected set
 * through isChecked and setChecked, using the current index. Deletes remove entries from the
 * service's per-type maps of a fetched policy and then save that policy through SystemManager.
 * Exports copy the policy, keep only the selected entries, and hand the copy to ExportVariables.
 */
package com.ralreza.web.tapestry.pages.resources;

import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.data.GlobalVariable;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.services.GlobalVariablesService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.RequestParameter;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class GlobalVariables {

  /**
   * Persisted so that row indices from the render still resolve to the same entries when a delete
   * or export event arrives.
   */
  @Property
  @Persist
  private List<GlobalVariable> globalVariables;

  @Property
  private GlobalVariable globalVariable;

  /**
   * Holds row indices into globalVariables, not names, filled as the submitted form replays
   * setChecked for each row.
   */
  @Property
  private final Set<Integer> selected = new HashSet<>();

  /**
   * Current row position set by the loop; isChecked and setChecked read it.
   */
  @Property
  private int index;

  @Property
  private final List<ResourceMessage> errors = new ArrayList<>();

  @Environmental
  private JavaScriptSupport javaScriptSupport;

  @Inject
  private GlobalVariablesService globalVariablesService;

  @Inject
  private ComponentResources componentResources;

  @Component
  private Form globalVariablesForm;

  @Property
  private String search;

  @InjectComponent
  private Zone searchedZone;

  @Inject
  private AjaxResponseRenderer ajaxResponseRenderer;

  @Inject
  private Request request;

  @InjectPage
  private ExportVariables exportVariablesPage;


  @SetupRender
  protected void setupRender() {
    globalVariables = globalVariablesService.createGlobalVariables();
  }



  /**
   * Deletes a single row by position and saves immediately, with any failure shown as a message in
   * errors.
   */
  @OnEvent(component = "deleteVariable")
  public void onActionFromDelete(int rowIndex) {

    final GlobalVariablesPolicy globalVariablesPolicy = globalVariablesService.
        getGlobalVariablesPolicy();

    deleteVariable(rowIndex, globalVariablesPolicy);

    modifyGlobalVariables(globalVariablesPolicy);
  }


  /**
   * Saves the whole policy, turning a ManagerException into a message instead of throwing it.
   */
  private void modifyGlobalVariables(GlobalVariablesPolicy gvp) {
    try {
      SystemManager.getInstance().modifyGlobalVariablesPolicy(gvp);
    } catch (ManagerException e) {
      errors.add(new ResourceMessage("common.msg", e.getMessage()));
    }
  }


  @OnEvent(value = EventConstants.SELECTED, component = "add")
  Object onActionFromAdd() {
    return NewVariable.class;
  }


  @OnEvent(value = EventConstants.SELECTED, component = "export")
  Object onSubmitFromExport() {

    final GlobalVariablesPolicy globalVariablesPolicy = globalVariablesService.getGlobalVariablesPolicy();
    // Works on a clone, so trimming it to the selection leaves the fetched policy as it was; with
    // nothing selected the clone keeps every variable.
    final GlobalVariablesPolicy policy = globalVariablesPolicy.clone();

    if (!selected.isEmpty()) {
      policy.clearMaps();
      // Each selected index is resolved against the persisted list, and its value is read from the
      // original policy's map and added back to the cleared clone with the method for its type.
      // Example: selecting rows 0 and 2 exports just those two variables.
      selected.forEach(i -> {
        final GlobalVariable variable = globalVariables.get(i);

        final Map<String, ?> variableMap = globalVariablesService
            .getVariableMap(variable.getType(), globalVariablesPolicy);

        final String name = variable.getName();
        final Object mapValue = variableMap.get(name);

        switch (variable.getType()) {

          case VARIABLE:
            policy.addVariable(name, (String) mapValue);
            break;
          case PASSWORD:
            // Passwords are re-added from the ProtectedString's value.
            policy.addPassword(name, ((ProtectedString) mapValue).getValue());
            break;
          case REFERENCE:
            policy.addReference(name, (ManagedObjectDescriptor) mapValue);
            break;
          default:
            throw new IllegalStateException("Unexpected value: " + variable.getType());
        }
      });
    }

    exportVariablesPage.setGlobalVariablesPolicy(policy);

    return exportVariablesPage;
  }

  
  private void deleteVariable(int rowIndex, GlobalVariablesPolicy gvp) {

    // Indices outside the list are ignored without any message.
    if (rowIndex >= 0 && rowIndex < globalVariables.size()) {
      final GlobalVariable variable = globalVariables.get(rowIndex);

      final Map<String, ?> variableMap = globalVariablesService.getVariableMap(
          variable.getType(),
          gvp
      );

      variableMap.remove(variable.getName());
    }

  }

  @OnEvent(value = EventConstants.SELECTED, component = "delete")
  public void onSubmitFromDelete() {

    if (selected.isEmpty()) {
      errors.add(new ResourceMessage("common.error.nothingSelected"));
    } else {
      final GlobalVariablesPolicy globalVariablesPolicy = globalVariablesService
          .getGlobalVariablesPolicy();

      for (Integer index : selected) {
        deleteVariable(index, globalVariablesPolicy);
      }

      modifyGlobalVariables(globalVariablesPolicy);

      // The selection is kept when the form has errors.
      if (!globalVariablesForm.getHasErrors()) {
        selected.clear();
      }
    }

  }

  @OnEvent(value = EventConstants.SELECTED, component = "import")
  public Object onSelectFromImport() {
    return ImportVariables.class;
  }


  @AfterRender
  void addJavaScript() {
    // Errors are cleared after rendering, so each message shows only once.
    errors.clear();
    javaScriptSupport.require("fs/master").with("master", "selected");
    // Javascript required for GDM exportation, file will be send to corresponding file endpoint
    final ManagedObjectDescriptor descriptor = ManagedObjectDescriptor
        .create(GlobalVariablesPolicy.class, "GlobalVariables");
    javaScriptSupport.require("fs/gdmExport").invoke("submitIfSelected").with(
        "transfer",
        globalVariablesForm.getClientId(),
        "/gdmPublishGlobalVariables.do",
        UrlEncoder.encodeUtf8(descriptor.toSerializedString()));
  }


  /**
   * On page reset, drops the selection and any persisted field values, including the list.
   */
  @PageReset
  void resetPage() {
    selected.clear();
    componentResources.discardPersistentFieldChanges();
  }


  /**
   * Treats a missing parameter as empty, which reloads the full list; otherwise it keeps the
   * variables whose contains check matches the lower-cased text. For an Ajax request only the
   * result zone is re-rendered.
   */
  @OnEvent(value = "search")
  void onSearch(@RequestParameter(value = "param", allowBlank = true) String searchText) {
    search = searchText == null ? "" : searchText;

    final String lowerCaseSearch = search.toLowerCase();
    // search in the list
    globalVariables = StringUtils.isEmpty(search) ? globalVariablesService.createGlobalVariables()
        : globalVariablesService.createGlobalVariables().stream()
        .filter(variable -> variable.contains(lowerCaseSearch))
        .collect(Collectors.toList());

    if (request.isXHR()) {
      ajaxResponseRenderer.addRender(searchedZone);
    }
  }


  public boolean isChecked() {
    return selected.contains(index);
  }


  public void setChecked(boolean selected) {
    if (selected) {
      this.selected.add(index);
    } else {
      this.selected.remove(index);
    }
  }


  /**
   * Wraps the name in percent signs, so a variable named host gives %host%.
   */
  public String getContent() {
    return "%" + globalVariable.getName() + "%";
  }

}
