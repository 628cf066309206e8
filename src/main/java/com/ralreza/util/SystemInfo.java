/*
 * Managed object that describes this system through a version string, appliance model, product
 * name and key store information. Each field is filled from its provider when an instance is
 * constructed and can later be replaced through setters; equality compares these four values. The
 * Version-typed accessors convert to and from the stored string.
 */
package com.ralreza.util;

import com.ralreza.annotation.ManagedProperty;
import com.ralreza.annotation.ObjectType;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.security.pki.KeyStoreInfo;
import com.ralreza.server.security.pki.KeyStoreInfoProvider;
import com.ralreza.system.ApplianceDetector;

import java.util.Objects;

@ObjectType(displayKey = "SYSTEM_INFO_TYPE")
public class SystemInfo extends AbstractManagedObject
{
  /**
   * These are the fixed names returned by getReferenceName and getDisplayName.
   */
  private static final String REFERENCE_NAME = "SystemInformation";
  private static final String DISPLAY_NAME = "System Information";

  /**
   * These initializers run on every construction, calling Version, ApplianceDetector, the license
   * manager and KeyStoreInfoProvider each time.
   */
  private String _version = Version.SYSTEM_VERSION.getVersion();
  private String _model = ApplianceDetector.getApplianceModel().getName();
  private String _product = LicenseManagerFactory.getLicenseManagerInstance().getProductName();
  @ManagedProperty
  private KeyStoreInfo _keyStoreInfo = KeyStoreInfoProvider.getKeyStoreInfo();

  public SystemInfo() throws ManagerException
  {
  }

  @Override
  public String getReferenceName()
  {
    return REFERENCE_NAME;
  }

  @Override
  public String getDisplayName()
  {
    return DISPLAY_NAME;
  }

  /**
   * Get the value from {@code _version}.
   *
   * @return the {@code _version} value
   */
  @Deprecated
  public final Version getVersion()
  {
    // Builds a new Version from the stored string on each call.
    return new Version(_version);
  }

  /**
   * Set the {@code _version} value.
   *
   * @param version the new version
   */
  @Deprecated
  public final void setVersion(final Version version)
  {
    // The older version form is preferred; if it comes out as 0.0.0, the full version string is
    // stored instead.
    final String v = version.generateOldVersion();
    if ("0.0.0".equals(v))
    {
      _version = version.getVersion();
    }
    else
    {
      _version = v;
    }
  }

  /**
   * @return The version string.
   */
  public final String getVersionString()
  {
    return _version;
  }

  /**
   * @param version the new version string
   */
  public final void setVersionString(final String version)
  {
    // The string is stored as given, with no conversion.
    _version = version;
  }

  /**
   * Get the value from {@code _model}.
   *
   * @return the {@code _model} value
   */
  public final String getModel()
  {
    return _model;
  }

  /**
   * Set the {@code _model} value.
   *
   * @param model the new model
   */
  public final void setModel(final String model)
  {
    _model = model;
  }

  /**
   * Get the value from {@code _product}.
   *
   * @return the {@code _product} value
   */
  public final String getProduct()
  {
    return _product;
  }

  /**
   * Set the {@code _product} value.
   *
   * @param product the new product
   */
  public final void setProduct(final String product)
  {
    _product = product;
  }

  /**
   * Get the value from {@code _keyStoreInfo}.
   *
   * @return the {@code _keyStoreInfo} value
   */
  public final KeyStoreInfo getKeyStoreInfo()
  {
    return _keyStoreInfo;
  }

  /**
   * Set the {@code _keyStoreInfo} value.
   *
   * @param keyStoreInfo the new key store information
   */
  public final void setKeyStoreInfo(final KeyStoreInfo keyStoreInfo)
  {
    _keyStoreInfo = keyStoreInfo;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    boolean result = false;
    if (obj instanceof SystemInfo)
    {
      final SystemInfo other = (SystemInfo) obj;
      // Version and key store info are compared with plain equals, while product and model go
      // through DeepObjects.deepEquals. Superclass state is not compared.
      result = _version.equals(other._version) && DeepObjects.deepEquals(_product, other._product) && DeepObjects.deepEquals(_model, other._model) &&
               _keyStoreInfo.equals(other._keyStoreInfo);
    }
    return result;
  }

  @Override
  public int hashCode()
  {
    // Combines the superclass hash with the four field values through Objects.hash.
    return Objects.hash(super.hashCode(), _version, _model, _product, _keyStoreInfo);
  }

  @Override
  public SystemInfo clone()
  {
    // The return type is narrowed so callers need no cast.
    return (SystemInfo) super.clone();
  }
}
