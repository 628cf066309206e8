/*
 * Edits one global variable, chosen by the name carried in the page activation context, and saves
 * it back through GlobalVariablesService. onActivate stores the name. setupRender looks the
 * variable up in the service's list and fills the persisted globalVariable and variableType, plus
 * the name and value fields. getTypeBlock uses variableType to pick which input block renders. On
 * submit the name and form validators run first, then onSuccess removes the old entry if the name
 * changed and puts the value under the new name. onPassivate returns the saved name, so after a
 * rename the page URL points at the new name.
 */
package com.ralreza.web.tapestry.pages.resources;

import com.ralreza.server.GlobalVariables.VariableType;
import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.GlobalVariablesPolicy.Type;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.Page;
import com.ralreza.web.tapestry.components.fs.Password;
import com.ralreza.web.tapestry.data.GlobalVariable;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.services.GlobalVariablesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.Block;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.Field;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.TextField;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.FieldValidatorSource;

public class EditVariable extends Page {

  /**
   * Exposed read-only to the template, and its fully qualified name also feeds the exist
   * constraint of the key pair selector.
   */
  @Property(write = false)
  private final Class<FSTrustedKeyPair> keyPairClass = FSTrustedKeyPair.class;

  @Property(write = false)
  private final Class<FSTrustedCertificate> certificateClass = FSTrustedCertificate.class;

  @Property(write = false)
  private final Class<SshKey> sshKeyClass = SshKey.class;
  /**
   * Persisted so the variable found at render is still there when the form submits, since the
   * validators and onSuccess read its original name and type from it.
   */
  @Property
  @Persist
  private GlobalVariable globalVariable;
  /**
   * Persisted for the same reason: onValidateFromEditVariableForm, onSuccess and getTypeBlock all
   * switch on it after the render that set it.
   */
  @Persist
  private VariableType variableType;

  @Inject
  private Block variableBlock;

  @Inject
  private Block passwordBlock;

  @Inject
  private Block certificateBlock;

  @Inject
  private Block keyPairBlock;

  @Inject
  private Block sshKeyPairBlock;

  /**
   * Bound to the value input; for a password it starts empty, so the stored password is not
   * written into the page.
   */
  @Property
  private String value;

  @Property
  private String name;

  @InjectComponent("keyPairSelect")
  private Field keyPairSelect;

  @InjectComponent("sshKeyPairSelect")
  private Field sshKeyPairSelect;

  @InjectComponent("certificateSelect")
  private Field certificateSelect;

  @Component
  private Form editVariableForm;

  @Inject
  private FieldValidatorSource fieldValidatorSource;

  @Inject
  private GlobalVariablesService globalVariablesService;

  @Property
  private final List<ResourceMessage> errorList = new ArrayList<>();

  /**
   * Page activation context; a null or empty value makes setupRender find no variable.
   */
  private String variableName;

  @InjectComponent("name")
  private TextField nameField;

  @InjectComponent("password")
  private Password passwordField;


  public void onActivate(String variableName) {
    this.variableName = variableName;
  }


  @OnEvent(value = EventConstants.PASSIVATE)
  public String onPassivate() {
    return variableName;
  }


  @SetupRender
  public void setupRender() {

    // check selected variable exist
    globalVariable = getGlobalVariable(variableName);
    // An unknown name leaves variableType unset and adds a message, which afterRender clears once
    // it has been shown.
    if (globalVariable == null) {
      errorList.add(new ResourceMessage("common.policy.notExist"));
    } else {
      final Type type = this.globalVariable.getType();
      variableType = getVariableType(type);
      name = globalVariable.getName();
      value = getValue(type, globalVariable.getName());
    }
  }


  /**
   * Scans the full list from createGlobalVariables for the first entry whose name equals key
   * exactly; an empty key returns null without any lookup.
   */
  private GlobalVariable getGlobalVariable(String key) {
    if (StringUtils.isEmpty(key)) {
      return null;
    }
    return globalVariablesService.createGlobalVariables().stream().filter(variable -> key.equals(variable.getName()))
        .findFirst().orElse(null);
  }


  /**
   * Reads the current value from the map the service returns for this type: plain text for
   * VARIABLE, the reference name of the ManagedObjectDescriptor for REFERENCE, and always an empty
   * string for PASSWORD.
   */
  private String getValue(Type type, String key) {

    final Map<String, ?> variableMap = globalVariablesService
        .getVariableMap(type, globalVariablesService.getGlobalVariablesPolicy());

    switch (type) {
      case VARIABLE:
        return (String) variableMap.get(key);
      case PASSWORD:
        return "";
      case REFERENCE:
        return ((ManagedObjectDescriptor) variableMap.get(key)).getManagedObjectReferenceName();
      default:
        throw new IllegalStateException("Unexpected value: " + type);
    }
  }


  /**
   * Maps the policy type to a form type, and a REFERENCE is split further by checking which class
   * display type occurs in the variable's value string, key pair first, then certificate, then SSH
   * key, with the first match winning. It reads the globalVariable field, so setupRender must
   * assign that field before calling this.
   */
  private VariableType getVariableType(Type type) {

    switch (type) {
      case VARIABLE:
        return VariableType.VARIABLE;
      case PASSWORD:
        return VariableType.PASSWORD;
      case REFERENCE:
        final String value = globalVariable.getValue();
        if (value.contains(ManagedObjectUtil.getClassDisplayType(FSTrustedKeyPair.class))) {
          return VariableType.KEY_PAIR;
        } else if (value.contains(ManagedObjectUtil.getClassDisplayType(FSTrustedCertificate.class))) {
          return VariableType.CERTIFICATE;
        } else if (value.contains(ManagedObjectUtil.getClassDisplayType(SshKey.class))) {
          return VariableType.SSH_KEY_PAIR;
        } else {
          throw new IllegalStateException("Unexpected value: " + globalVariable.getType());
        }
      default:
        throw new IllegalStateException("Unexpected value: " + globalVariable.getType());
    }
  }


  /**
   * Rejects names containing a percent sign, then rejects a name already present in the map for
   * the variable's type unless it is the variable's own current name, so keeping the name passes.
   * Example: renaming host to port fails when a variable named port of the same type exists.
   */
  @OnEvent(value = EventConstants.VALIDATE, component = "name")
  public void onValidateFromName(String newName) {

    if (newName.contains("%")) {

      editVariableForm.recordError(
          nameField,
          ResourceBundleWrapper.WEBADMIN.getString("edit.variable.error.name"));

    } else {

      final Type type = this.globalVariable.getType();
      final Map<String, ?> variableMap = globalVariablesService
          .getVariableMap(type, globalVariablesService.getGlobalVariablesPolicy());

      if (variableMap.containsKey(newName) && !newName.equals(globalVariable.getName())) {
        editVariableForm.recordError(nameField,
            ResourceBundleWrapper.WEBADMIN.getString("new.variable.error.exists"));
      }
    }
  }


  @OnEvent(value = EventConstants.VALIDATE, component = "editVariableForm")
  void onValidateFromEditVariableForm() {
    // Only when the name is unchanged does an empty password fail; a renamed password variable
    // with an empty value passes here, and onSuccess then copies the stored password.
    if (this.variableType == VariableType.PASSWORD && name.equals(globalVariable.getName())) {
      if (StringUtils.isEmpty(value)) {
        editVariableForm.recordError(passwordField,
            ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
      }
    }
  }


  @OnEvent(value = EventConstants.SUCCESS)
  Object onSuccess() {

    if (editVariableForm.isValid()) {
      try {

        final GlobalVariablesPolicy globalVariablesPolicy = globalVariablesService.getGlobalVariablesPolicy();
        final String name = globalVariable.getName();

        // The old entry is removed before the put, so a rename does not leave both names behind.
        if (!this.name.equals(name)) {
          globalVariablesService.remove(name, globalVariable.getType());
        }

        // Empty password keep the same password
        if (variableType == VariableType.PASSWORD && StringUtils.isEmpty(value)) {
          // Looks up the stored password under the original name, in a policy fetched before the
          // remove above.
          final ProtectedString protectedPassword = (ProtectedString) globalVariablesPolicy.getPasswordMap().get(name);
          globalVariablesService.put(this.name, variableType, protectedPassword.getValue());
        } else {
          globalVariablesService.put(this.name, variableType, value);
        }
        // Updates the activation context so that passivation returns the saved name.
        variableName = this.name;
        addMessage("policy.saveSucceeded");

        // Any action other than SAVE stays on this page; SAVE goes back to the variable list.
        return getAction() != Action.SAVE ? this : GlobalVariables.class;
      } catch (ManagerException e) {
        // A manager failure becomes a form-level error, and the method falls through to redisplay
        // this page.
        editVariableForm.recordError(e.getMessage());
      }
    }
    return this;
  }


  @AfterRender
  void afterRender() {
    // Cleared after rendering, so a message appears only in the render that added it.
    errorList.clear();
  }


  /**
   * Chooses the template block for the persisted variableType; a type with no block here throws
   * IllegalStateException.
   */
  public Block getTypeBlock() {
    switch (variableType) {
      case VARIABLE:
        return variableBlock;
      case PASSWORD:
        return passwordBlock;
      case KEY_PAIR:
        return keyPairBlock;
      case CERTIFICATE:
        return certificateBlock;
      case SSH_KEY_PAIR:
        return sshKeyPairBlock;
      default:
        throw new IllegalStateException("Unexpected value: " + variableType);
    }
  }


  public FieldValidator<?> getKeyPairValidator() {
    // The exist constraint gets the fully qualified class name, for example
    // com.ralreza.server.security.pki.FSTrustedKeyPair.
    return fieldValidatorSource.createValidators(keyPairSelect, "required,exist=" + keyPairClass.getName());
  }


  public FieldValidator<?> getCertificateValidator() {
    // Same required-plus-exist rule as the key pair validator, bound here to the certificate
    // selector and class.
    return fieldValidatorSource.createValidators(certificateSelect, "required,exist=" + certificateClass.getName());
  }


  public FieldValidator<?> getSshKeyPairValidator() {
    return fieldValidatorSource.createValidators(sshKeyPairSelect, "required,exist=" + sshKeyClass.getName());
  }

}
