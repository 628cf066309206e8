/*
 * Builds an export of a global variables policy as a downloadable file in properties or YAML form,
 * while the FSG choice is handed to client-side script that submits to an export endpoint. The
 * caller sets the policy through setGlobalVariablesPolicy before showing the page, and the policy
 * is persisted so it survives until the form submit. setup decides from that policy whether a
 * password is needed, and validateForm enforces the password pair only in that case. onSuccess
 * streams the chosen format, passing the password characters or null to the service.
 */
package com.ralreza.web.tapestry.pages.resources;

import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.data.ExportType;
import com.ralreza.web.tapestry.internal.BinaryStreamResponse;
import com.ralreza.web.tapestry.services.GlobalVariablesService;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.PasswordField;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class ExportVariables {

  /**
   * Reset to FSG on every render by setup, so the form always opens with FSG chosen.
   */
  @Property
  @Persist
  private ExportType exportType;

  @Component
  private Form exportVariablesForm;

  @Environmental
  private JavaScriptSupport javaScriptSupport;

  @Inject
  private GlobalVariablesService globalVariablesService;

  @Property
  @Persist
  private String password;

  @Property
  @Persist
  private String confirmPassword;

  /**
   * True only when the policy holds at least one password entry; it keeps its last persisted value
   * when no policy is set.
   */
  @Property
  @Persist
  private boolean needsPassword;

  @Component(id = "password")
  private PasswordField passwordField;

  @Component(id = "confirmPassword")
  private PasswordField confirmPasswordField;

  @Inject
  private ComponentResources componentResources;

  /**
   * The list page passes a clone holding either all variables or only the selected ones; when this
   * is null, setup leaves needsPassword unchanged.
   */
  @Persist
  private GlobalVariablesPolicy globalVariablesPolicy;


  @SetupRender
  private void setup() {
    exportType = ExportType.FSG;
    if (globalVariablesPolicy != null) {
      needsPassword = !globalVariablesPolicy.getPasswordMap().isEmpty();
    }

  }


  public ExportType getFsg() {
    return ExportType.FSG;
  }


  public ExportType getProperties() {
    return ExportType.PROPERTIES;
  }


  public ExportType getYaml() {
    return ExportType.YAML;
  }


  /**
   * A missing type is a form-wide error. When passwords are present, each empty field gets its own
   * required error, and the mismatch error is added only when both fields are filled, so two empty
   * fields give two required errors and no mismatch.
   */
  @OnEvent(value = EventConstants.VALIDATE, component = "exportVariablesForm")
  void validateForm() {
    if (exportType == null) {
      exportVariablesForm.recordError(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
    }
    if (needsPassword) {
      if (StringUtils.isEmpty(password)) {
        exportVariablesForm.recordError(passwordField,
            ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
      }
      if (StringUtils.isEmpty(confirmPassword)) {
        exportVariablesForm.recordError(confirmPasswordField,
            ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
      }

      if (!StringUtils.isEmpty(password) &&
          !StringUtils.isEmpty(confirmPassword) &&
          !password.equals(confirmPassword)) {
        exportVariablesForm.recordError(confirmPasswordField,
            ResourceBundleWrapper.WEBADMIN.getString("common.error.confirmPasswordWrong"));
      }
    }

  }

  @OnEvent(value = EventConstants.SUCCESS)
  StreamResponse onSuccess() throws IOException {
    // Only PROPERTIES and YAML are streamed here; any other type, FSG included, throws
    // IllegalArgumentException with the type name.
    switch (exportType) {
      case PROPERTIES:
        return new BinaryStreamResponse(toProperties(), "text/plain", "globalVariables.properties");
      case YAML:
        return new BinaryStreamResponse(toYaml(), "application/x-yaml", "globalVariables.yaml");
      default:
        throw new IllegalArgumentException(exportType.name());
    }
  }


  public InputStream toProperties() throws IOException {
    // The password is passed to the service as a char array when one is needed; otherwise null is
    // passed.
    final char[] cs = needsPassword ? password.toCharArray() : null;
    return globalVariablesService.toProperties(globalVariablesPolicy, cs);
  }


  public InputStream toYaml() throws IOException {
    final char[] cs = needsPassword ? password.toCharArray() : null;
    return globalVariablesService.toYaml(globalVariablesPolicy, cs);
  }


  /**
   * When FSG is selected, the export button submits to the export endpoint with the URL-encoded
   * serialized GlobalVariables descriptor; selecting properties or yaml makes it refresh instead.
   */
  @AfterRender
  void addJavaScript() {
    // Javascript required for GDM exportation, file will be send to corresponding file endpoint
    final ManagedObjectDescriptor descriptor = ManagedObjectDescriptor
        .create(GlobalVariablesPolicy.class, "GlobalVariables");
    javaScriptSupport.require("fs/gdmExport").invoke("submitIfSelected").with(
        "export",
        exportVariablesForm.getClientId(),
        "/gdmExportGlobalVariables.do",
        UrlEncoder.encodeUtf8(descriptor.toSerializedString()),
        "fsg");
    javaScriptSupport.require("fs/gdmExport").invoke("refreshIfSelected").with(
        "export",
        "properties");
    javaScriptSupport.require("fs/gdmExport").invoke("refreshIfSelected").with(
        "export",
        "yaml");
    // Password fields are disabled while FSG is selected
    javaScriptSupport.require("fs/toggleDisabled").invoke("disableWhenSelected").with(
        "exportType",
        "fsg",
        "password");
    javaScriptSupport.require("fs/toggleDisabled").invoke("disableWhenSelected").with(
        "exportType",
        "fsg",
        "confirmPassword");
  }


  public void setGlobalVariablesPolicy(GlobalVariablesPolicy globalVariablesPolicy) {
    this.globalVariablesPolicy = globalVariablesPolicy;
  }

}
