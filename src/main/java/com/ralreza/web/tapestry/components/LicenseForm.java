/*
 * Lets an administrator import a license, either by uploading a permanent license file or by
 * leasing a floating license from a license server. setupRender loads the current server config,
 * the license and any error text into persisted fields. On a successful submit, the form releases
 * the lease of a currently valid license, imports the new license with the edited config, and
 * saves that config. If the import fails, the error is recorded on the form, and under a previous
 * floating config the old license is imported again. A radio event switches the licensing model
 * and re-renders the zone over Ajax.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.license.License;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseLease;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.LicenseParser;
import com.ralreza.license.LicenseType;
import com.ralreza.license.LicensingModel;
import com.ralreza.server.ManagerException;
import com.ralreza.server.license.LicenseConfigManager;
import com.ralreza.server.license.LicenseServerClient;
import com.ralreza.server.license.LicenseServerConfig;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.Localizable;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.Block;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.RequestParameter;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.TextField;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.FieldValidatorSource;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.upload.services.UploadedFile;
import org.json.JSONException;

public class LicenseForm {

  @InjectComponent
  private Zone licenseZone;

  @Inject
  private AjaxResponseRenderer _ajaxResponseRenderer;

  @Environmental
  private JavaScriptSupport javaScriptSupport;

  @Inject
  private Request _request;

  @Property
  private UploadedFile licenseFile;

  @Component
  private Form licenseForm;

  @Parameter
  private String messageKey;

  /**
   * Persisted across requests, so setupRender computes it only while it is still null.
   */
  @Persist
  @Property
  private String errorMessage;

  @Environmental
  private ValidationTracker _tracker;

  @InjectComponent("leaseTime")
  private TextField leaseTimeField;

  @Property
  @Persist
  private License license;

  @Property
  private OptionModel optionModel;

  @Inject
  private Block permanentBlock, floatingBlock;

  @Inject
  private FieldValidatorSource _fieldValidatorSource;

  /**
   * Persisted, so edits made to the config, including the model switch from the radio event, carry
   * over between requests until a successful import discards them.
   */
  @Property
  @Persist
  private LicenseServerConfig licenseServerConfig;

  @Inject
  private ComponentResources _componentResources;

  @Property
  private final List<ResourceMessage> messages;

  {
    // Filled during event handling and cleared in afterRender, so a message shows only in the
    // render that follows the request that added it.
    messages = new ArrayList<>();
  }

  @SetupRender
  void setupRender() {
    // Each field is loaded only when its persisted value is null, so values kept from earlier
    // requests are not overwritten.
    if (licenseServerConfig == null) {
      licenseServerConfig = LicenseConfigManager.getInstance().getLicenseServerConfig();
    }

    if (license == null) {
      license = LicenseManagerFactory.getLicenseManagerInstance().getLicense();
    }

    if (errorMessage == null) {
      errorMessage = getErrorMessage(messageKey);
    }
  }

  public SelectModel getLicenseModels() {
    return new LocalizableSelectModel<>(
            new Localizable("components.licenseForm.floating.label", LicensingModel.FLOATING),
            new Localizable("components.licenseForm.permanent.label", LicensingModel.PERMANENT));
  }

  public SelectModel getLicenseTypes() {
    return new LocalizableSelectModel<>(new Localizable("components.licenseForm.type.uat.label", LicenseType.UAT),
            new Localizable("components.licenseForm.type.production.label", LicenseType.PRODUCTION),
            new Localizable("components.licenseForm.type.devel.label", LicenseType.DEVEL));
  }

  @OnEvent(value = "success", component = "licenseForm")
  void onSuccessFromLicenseForm() {
    if (licenseForm.isValid()) {
      LicenseConfigManager licenseConfigManager = LicenseConfigManager.getInstance();
      LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();

      // This stays null unless the current license validates, so a rollback can only happen for a
      // license that was valid before the import.
      LicenseServerConfig licenseServerConfig = null;
      if (isLicenseValid(licenseManager)) {
        licenseServerConfig = licenseConfigManager.getLicenseServerConfig();
        try {
          // The old lease is released before the new license is acquired; an IOException or
          // JSONException here is swallowed and the import still runs.
          this.releaseLicense(licenseServerConfig, licenseManager.getLicense().useDrServer());
        } catch (IOException | JSONException e) {
          //do nth
        }
      }

      importNewLicense(licenseConfigManager, licenseManager, licenseServerConfig);
    }
  }

  private void importNewLicense(LicenseConfigManager licenseConfigManager, LicenseManager licenseManager,
                                LicenseServerConfig previousLicenseServerConfig) {

    try {
      // Uses the persisted form field licenseServerConfig, not the config read in
      // onSuccessFromLicenseForm.
      importNewLicense(licenseManager, licenseServerConfig);
      // The config is saved only after the new license loaded without an exception.
      licenseConfigManager.modifyLicenseServerConfig(licenseServerConfig);
      // Clears the persisted fields, so the next render reloads the config, the license and the
      // error text through setupRender.
      _componentResources.discardPersistentFieldChanges();

      messages.add(getResource());
    } catch (IOException | JSONException | LicenseException | ManagerException e) {
      String msg = e.getMessage();
      // UnknownHostException is a subclass of IOException, so it reaches this catch and gets its
      // own host message.
      if (e instanceof UnknownHostException) {
        _tracker.recordError(ResourceBundleWrapper.LOGGING.getString("CM_UNKNOWN_HOST", msg));
      } else {
        _tracker.recordError(ResourceBundleWrapper.WEBADMIN.getString("common.msg", msg));
      }

      // Imports again under the previous floating config; any failure in this attempt is dropped,
      // so the error already recorded stays the one shown.
      if (previousLicenseServerConfig != null && previousLicenseServerConfig.isFloatingLicense()) {
        try {
          importNewLicense(licenseManager, previousLicenseServerConfig);
        } catch (IOException | JSONException | LicenseException ex) {
          //do nth
        }
      }
    }
  }

  private void importNewLicense(LicenseManager licenseManager, LicenseServerConfig licenseServerConfig)
          throws IOException, JSONException, LicenseException {
    // Reads the uploaded bytes or acquires a lease, depending on the config's licensing model.
    LicenseLease licenseLease = getLicense(licenseServerConfig);

    try {
      licenseManager.loadLicense(licenseLease.getBytes());
    } catch (LicenseException e) {
      // release the floating lease that was already acquired
      if (licenseLease.getLicensingModel() == LicensingModel.FLOATING) {
        // The release uses the persisted form config, not the parameter, and takes the DR flag
        // from the lease.
        releaseLicense(this.licenseServerConfig, licenseLease.isDRLicense());
      }

      // Rethrown so the caller records the error and decides on a rollback.
      throw e;
    }
  }

  private boolean isLicenseValid(LicenseManager licenseManager) {
    boolean isValid;
    try {
      // validate reports an invalid license by throwing LicenseException, which becomes false
      // here.
      licenseManager.validate();
      isValid = true;
    } catch (LicenseException e) {
      isValid = false;
    }
    return isValid;
  }

  @AfterRender
  public void afterRender() {
    messages.clear();
  }

  private ResourceMessage getResource() {
    // PERMANENT gives the import message; FLOATING and every other model give the lease message
    // with its expiry time.
    switch (licenseServerConfig.getLicensingModel()) {
      case PERMANENT:
        return new ResourceMessage("components.licenseForm.import");
      case FLOATING:
        return new ResourceMessage("components.licenseForm.leased", getExpiration());
      default:
        return new ResourceMessage("components.licenseForm.leased", getExpiration());
    }
  }

  private String getExpiration() {
    int leaseTime = licenseServerConfig.getLeaseTime(); // in minutes
    // Adds the lease time to the current time: a 30-minute lease adds 1,800,000 ms. Date.toString
    // prints the result in the JVM default time zone.
    return new Date(TimeUnit.MINUTES.toMillis(leaseTime) + System.currentTimeMillis()).toString();
  }

  private void releaseLicense(LicenseServerConfig licenseServerConfig, boolean useDrServer) throws IOException, JSONException {
    // A PERMANENT license has no lease, so nothing is released; FLOATING and any other model
    // release through the license server.
    switch (licenseServerConfig.getLicensingModel()) {
      case PERMANENT:
        break;
      case FLOATING:
      default:
        LicenseServerClient.releaseLease(licenseServerConfig, useDrServer);
        break;
    }
  }

  private LicenseLease getLicense(LicenseServerConfig licenseServerConfig) throws IOException, JSONException {
    LicenseLease licenseLease;

    switch (licenseServerConfig.getLicensingModel()) {
      case PERMANENT:
        byte[] bytes;
        // Reads the whole uploaded file into memory; try-with-resources closes the stream even if
        // the read fails.
        try (InputStream is = licenseFile.getStream()) {
          bytes = StreamUtils.readAll(is);
        }
        licenseLease = new LicenseLease();
        licenseLease.setBytes(bytes);
        licenseLease.setLicensingModel(LicensingModel.PERMANENT);

        try {
          LicenseParser licenseParser = new LicenseParser();
          License license = licenseParser.parseLicense(new ByteArrayInputStream(bytes));
          LicenseType type = license.getLicenseType();

          if (type != null) {
            throw new IOException(ResourceBundleWrapper.WEBADMIN.getString("components.licenseForm.invalidType", type.name()));
          }
        } catch (LicenseException e) {
            // A parse failure is only printed, and the lease built above is still returned.
            e.printStackTrace();
        }

        break;
      case FLOATING:
      default:
        // The DR flag is always passed as false here.
        licenseLease = LicenseServerClient.acquireFloatingLease(licenseServerConfig, false);
        break;
    }

    return licenseLease;
  }

  @OnEvent("licenseModelSelected")
  boolean onRadioGroupSelectedFromRadioGroup(@RequestParameter("licensingModel") String value) {
    try {
      // An unknown or null value makes valueOf throw; that exception is swallowed and the model
      // stays unchanged.
      licenseServerConfig.setLicensingModel(LicensingModel.valueOf(value));
    } catch (Exception e) {
      // do nth
    }

    // Only XHR requests re-render the zone; returning true marks the event as handled so it goes
    // no further.
    if (_request.isXHR()) {
      _ajaxResponseRenderer.addRender(licenseZone);
    }

    return true;
  }

  public String getErrorMessage(String msgKey) {
    // A null key means no error text. Keys not listed below fall back to the not-found message,
    // the same as "license.notFound".
    if (msgKey == null) {
      return null;
    }

    switch (msgKey) {
      case "license.invalid":
        return WebUtils.lookupMessage("components.licenseForm.invalid");
      case "license.notFound":
        return WebUtils.lookupMessage("components.licenseForm.notFound");
      case "license.expired":
        return WebUtils.lookupMessage("components.licenseForm.expired");
      default:
        return WebUtils.lookupMessage("components.licenseForm.notFound");
    }
  }

  public String getEmailLink() {
    // The body is built from getParams (server id, product, version, OS and core count), then
    // placed with the server UUID into the link message.
    String body = WebUtils.lookupMessage("components.licenseForm.emailBody", getParams());
    return WebUtils.lookupMessage("components.licenseForm.email.link", new Object[]{SystemUtil.getUuid(), body});
  }

  public String getServerId() {
    return SystemUtil.getUuid();
  }

  public String getProduct() {
    // Relies on setupRender having loaded license.
    return license.getProduct().getName();
  }

  public String getSystemVersion() {
    return Version.SYSTEM_VERSION.getVersion();
  }

  public String getSystemOs() {
    return SystemUtil.getOsName();
  }

  public int getNumberOfCores() {
    return Runtime.getRuntime().availableProcessors();
  }

  private Object[] getParams() {
    return new Object[]{getServerId(), getProduct(), getSystemVersion(), getSystemOs(), getNumberOfCores()};
  }

  public String getContent() {
    return ResourceBundleWrapper.WEBADMIN.getString("components.licenseForm.copyContent", getParams());
  }

  public Block getBlock() {
    // Shows permanentBlock for PERMANENT and floatingBlock for any other model.
    return (licenseServerConfig.getLicensingModel() == LicensingModel.PERMANENT) ? permanentBlock : floatingBlock;
  }

  public FieldValidator<?> getLeaseTimeValidator() {
    // The lease time is required and must lie from 1 to 1440; since getExpiration reads it as
    // minutes, that is at most 24 hours.
    return _fieldValidatorSource.createValidators(leaseTimeField, "required,range=1-1440");
  }

}
