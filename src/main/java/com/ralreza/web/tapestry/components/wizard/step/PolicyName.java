/*
 * Fills and validates the display name, labels and date fields for a bound managed object.
 * setupRender copies values from the object into display properties and generates a display name
 * when none is set. The validate handlers check the submitted values and then write them back into
 * the same object. The bound State decides whether a validated display name also becomes the
 * reference name.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.commons.wizard.core.State;
import com.ralreza.web.tapestry.components.FsTextField;
import com.ralreza.web.tapestry.components.TagIt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class PolicyName {

  @Parameter(required = true)
  private ManagedObject _managedObject;

  @Parameter(required = true)
  private State _state;

  @InjectComponent
  private TagIt _labels;

  @InjectComponent
  private FsTextField _displayName;

  @Property
  private String[] labelsValue;

  @Property
  private String displayNameValue;

  @Property
  private String dateModifiedValue;

  @Property
  private String dateCreatedValue;

  @Environmental
  private ValidationTracker _tracker;

  @SetupRender
  void setupRender() {
    String displayName = _managedObject.getDisplayName();
    // A blank name is replaced by one generated from the object's class and prefix. If generation
    // fails, the error is recorded and the blank name is shown.
    if (StringUtils.isBlank(displayName)) {
      try {
        // generate a name
        Class clazz = _managedObject.getClass();

        String prefix;
        // Only network policies supply a prefix; every other object uses an empty one.
        if (_managedObject instanceof AbstractNetworkPolicy) {
          prefix = ((AbstractNetworkPolicy) _managedObject).getDefaultNamePrefix();
        } else {
          prefix = "";
        }

        displayName = ManagedObjectSupport.generateNameFrom(clazz, prefix);
      } catch (ManagerException e) {
        _tracker.recordError(_displayName, e.getMessage());
      }
    }

    displayNameValue = displayName;

    List<String> labels = _managedObject.getLabels();
    // Null labels become an empty array, so labelsValue is never null.
    labelsValue = labels == null ? new String[0] : labels.toArray(new String[0]);

    dateModifiedValue = ManagedObjectUtil.getModifiedDate(_managedObject);
    dateCreatedValue = ManagedObjectUtil.getCreationDate(_managedObject);
  }

  @SuppressWarnings({"SuspiciousMethodCalls", "unchecked"})
  void onValidateFromDisplayName(String displayName) {
    try {
      // The store is chosen by the object's runtime class, so names are compared only with objects
      // in that store.
      ManagedObjectStore store = ManagedObjectRegistry.getInstance().getStore(_managedObject.getClass());

      // The conflict check runs before any setter, so a rejected name never reaches the object.
      switch (_state) {
        case MODIFY:
        case MODIFY_CONTINUATION:
          // when editing, the object's own current name is not a conflict
          checkForDisplayNameConflicts(store, displayName, _managedObject.getDisplayName());
          _managedObject.setDisplayName(displayName);
          break;
        default:
          // a new object takes the display name as its reference name too
          checkForDisplayNameConflicts(store, displayName, "");
          _managedObject.setDisplayName(displayName);
          _managedObject.setReferenceName(displayName);
          break;
      }
    } catch (ValidationException e) {
      _tracker.recordError(_displayName, e.getMessage());
    }
  }

  private void checkForDisplayNameConflicts(ManagedObjectStore<? extends ManagedObject> store, String displayName,
                                            String currentDisplayName) throws ValidationException {
    // iterate through all managed objects
    ManagedObject[] allManagedObjects = store.getAll();
    // Comparison is by display name alone: any object whose name equals currentDisplayName is
    // skipped, and the first match with displayName throws. For example, renaming A to B while
    // another object is named B fails. Submitting A again for A passes because A's own entry is
    // skipped.
    for (ManagedObject mo : allManagedObjects) {
      String otherDisplayName = mo.getDisplayName();
      if (!currentDisplayName.equals(otherDisplayName)) {
        if (displayName.equals(otherDisplayName)) {
          String error = ResourceBundleWrapper.WEBADMIN.getString(
              "wizard.step.policyName.displayNameExists");

          throw new ValidationException(error);
        }
      }
    }
  }

  void onValidateFromLabels(String[] labels) {
    try {
      List<String> labelsValue = new ArrayList<>();
      // A null or empty array becomes an empty list. Otherwise the list is a fixed-size view
      // backed by the submitted array.
      if (!ArrayUtils.isEmpty(labels)) {
        labelsValue = Arrays.asList(labels);
      }
      _managedObject.setLabels(labelsValue);
    } catch (ValidationException e) {
      // A rejection from setLabels is reported against the tag field.
      _tracker.recordError(_labels, e.getMessage());
    }
  }

}
