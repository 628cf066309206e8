/*
 * Reads an uploaded variables file into the stored global variables policy. The form first checks
 * that a file and a format are present. On success, the format picks the loader, and the password,
 * when given, becomes the key for the file's passwords. The policy is stored only if loading
 * succeeds, and the user is then sent to the variables list. Any failure is shown on the form
 * instead.
 */
package com.ralreza.web.tapestry.pages.resources;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.SystemManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.data.ExportType;
import com.ralreza.web.tapestry.services.GlobalVariablesService;

import java.io.InputStream;

import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.upload.services.UploadedFile;

/**
 * Imports global variables from a file written by the export (properties or YAML) into the stored
 * policy. The password decrypts the passwords of the file; it is needed only when the file holds
 * passwords.
 */
public class ImportVariables {

  @Property
  private ExportType importType;

  @Property
  private UploadedFile file;

  @Property
  private String password;

  @Component
  private Form importVariablesForm;

  @Inject
  private GlobalVariablesService globalVariablesService;

  /**
   * Lets the template use the properties format as a radio value.
   */
  public ExportType getProperties() {
    return ExportType.PROPERTIES;
  }

  /**
   * Lets the template use the YAML format as a radio value.
   */
  public ExportType getYaml() {
    return ExportType.YAML;
  }

  void setupRender() {
    // The first render selects the properties format; a value already chosen is kept.
    if (importType == null) {
      importType = ExportType.PROPERTIES;
    }
  }

  @OnEvent(value = EventConstants.VALIDATE, component = "importVariablesForm")
  void validateForm() {
    // A missing file or format records one error, which stops the success event from firing.
    if (file == null || importType == null) {
      importVariablesForm.recordError(ResourceBundleWrapper.WEBADMIN.getString("common.error.noFileSelected"));
    }
  }

  @OnEvent(value = EventConstants.SUCCESS, component = "importVariablesForm")
  Object onSuccess() {
    // The loaders write into this policy, which is then stored.
    final GlobalVariablesPolicy policy = globalVariablesService.getGlobalVariablesPolicy();
    // An empty password gives a null key.
    final char[] key = StringUtils.isEmpty(password) ? null : password.toCharArray();
    // The upload stream is closed however loading ends.
    try (InputStream in = file.getStream()) {
      if (importType == ExportType.YAML) {
        // YAML files are read by loadFromPod; every other choice goes to the properties loader.
        GlobalVariables.loadFromPod(in, policy, key);
      } else {
        GlobalVariables.loadFromProperties(in, policy, key);
      }
      // Stored only after the load finished without an exception.
      SystemManager.getInstance().modifyGlobalVariablesPolicy(policy);
      return com.ralreza.web.tapestry.pages.resources.GlobalVariables.class;
    } catch (Exception e) {
      importVariablesForm.recordError(e.getMessage());
      return null;
    }
  }
}
