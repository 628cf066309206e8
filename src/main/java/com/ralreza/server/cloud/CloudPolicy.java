/*
 * Holds one cloud policy's settings: whether it is enabled, which provider type it targets,
 * credentials, the image, the server count bounds and provider placement options. Besides plain
 * accessors it supplies value equality over these settings, a localized display map for listing
 * pages with the password masked, and a typed clone. The TaskLink and ListLink URLs point the
 * management UI at a single policy by reference name and at the policy list. CloudManager reads
 * getType to choose the provider handler for each operation.
 */
package com.ralreza.server.cloud;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = CloudPolicy.LINK_URL)
@ListLink(url = CloudPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "CLOUD_POLICY_TYPE")
public class CloudPolicy extends AbstractManagedObject
{
  /**
   * Provider type codes stored in _type; CloudManager.getHandler switches on these values, so a
   * new code needs a case there as well.
   */
  public static final int AMAZON_EC2 = 0;
  public static final int GO_GRID = 1;
  public static final int RACK_SPACE = 2;
  public static final int OP_SOURCE = 3;
  public static final int AZURE = 4;
  /**
   * Format pattern whose %s is filled with the policy's reference name.
   */
  public static final String LINK_URL =
       "/showCloudPolicy.do?referenceName=%s";
  public static final String LIST_LINK_URL = "/showCloudList.do";
  private boolean _enabled;
  /**
   * New policies default to type 0, the Amazon EC2 code.
   */
  private short _type = AMAZON_EC2;
  private String _userName;
  /**
   * Stored as given; getDisplayParameterMap never shows it, but equals compares it.
   */
  private String _password;
  private String _imageId;
  /**
   * Both server bounds start at 1.
   */
  private int _minServers = 1;
  private int _maxServers = 1;
  private String _region;
  private String _keyName;
  private String _securityGroup;
  private String _availabilityZone;
  private String _instanceType;
  private String _kernelId;
  private String _ramDiskId;
  private String _userData;

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public short getType()
  {
    return _type;
  }

  /**
   * Accepts any short; a value without a case in CloudManager.getHandler only fails when an
   * operation is run for this policy.
   */
  public void setType(short type)
  {
    _type = type;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getPassword()
  {
    return _password;
  }

  public void setPassword(String password)
  {
    _password = password;
  }

  public String getImageId()
  {
    return _imageId;
  }

  public void setImageId(String imageId)
  {
    _imageId = imageId;
  }

  public int getMinServers()
  {
    return _minServers;
  }

  public void setMinServers(int minServers)
  {
    _minServers = minServers;
  }

  public int getMaxServers()
  {
    return _maxServers;
  }

  public void setMaxServers(int maxServers)
  {
    _maxServers = maxServers;
  }

  public String getRegion()
  {
    return _region;
  }

  public void setRegion(String region)
  {
    _region = region;
  }

  public String getKeyName()
  {
    return _keyName;
  }

  public void setKeyName(String keyName)
  {
    _keyName = keyName;
  }

  public String getSecurityGroup()
  {
    return _securityGroup;
  }

  public void setSecurityGroup(String securityGroup)
  {
    _securityGroup = securityGroup;
  }

  public String getAvailabilityZone()
  {
    return _availabilityZone;
  }

  public void setAvailabilityZone(String availabilityZone)
  {
    _availabilityZone = availabilityZone;
  }

  public String getInstanceType()
  {
    return _instanceType;
  }

  public void setInstanceType(String instanceType)
  {
    _instanceType = instanceType;
  }

  public String getKernelId()
  {
    return _kernelId;
  }

  public void setKernelId(String kernelId)
  {
    _kernelId = kernelId;
  }

  public String getRamDiskId()
  {
    return _ramDiskId;
  }

  public void setRamDiskId(String ramDiskId)
  {
    _ramDiskId = ramDiskId;
  }

  public String getUserData()
  {
    return _userData;
  }

  public void setUserData(String userData)
  {
    _userData = userData;
  }

  /**
   * XmlTransient keeps the reference name out of JAXB XML binding; final stops subclasses from
   * changing how it is reported.
   */
  @XmlTransient
  @Override
  public final String getReferenceName()
  {
    return super.getReferenceName();
  }

  /**
   * Also excluded from JAXB XML binding, but left overridable.
   */
  @XmlTransient
  @Override
  public String getDisplayName()
  {
    return super.getDisplayName();
  }

  /**
   * Delegates hashing to the base class; final keeps subclasses from replacing it.
   */
  @Override
  public final int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Starts false so a null argument or any object that is not a CloudPolicy compares unequal.
    boolean value = false;
    if (obj instanceof CloudPolicy)
    {
      CloudPolicy o = (CloudPolicy) obj;
      // Compares every setting field, including password and the enabled flag, through DeepObjects
      // helpers; the && chain stops at the first mismatch. The reference name is not compared
      // here.
      value = DeepObjects.areEqual(o._type, _type) && DeepObjects.deepEquals(
           o._userName, _userName) && DeepObjects.deepEquals(o._password,
                                                             _password) &&
              DeepObjects.deepEquals(o._imageId, _imageId) && DeepObjects
                   .areEqual(
                        o._minServers, _minServers) && DeepObjects.areEqual(
           o._maxServers, _maxServers) && DeepObjects.deepEquals(o._region,
                                                                 _region) &&
              DeepObjects.deepEquals(o._keyName, _keyName) && DeepObjects
                   .deepEquals(
                        o._securityGroup, _securityGroup) && DeepObjects
                                                            .deepEquals(o
                                                                 ._availabilityZone,
                                                                _availabilityZone) &&
              DeepObjects.deepEquals(o._instanceType, _instanceType) &&
              DeepObjects.deepEquals(o._kernelId, _kernelId) && DeepObjects
                   .deepEquals(
                        o._ramDiskId, _ramDiskId) && DeepObjects.deepEquals(
           o._userData, _userData) &&
              DeepObjects.areEqual(o._enabled, _enabled);
    }
    return value;
  }

  @Override
  public Map<String, String> getDisplayParameterMap()
  {
    // Extends the base class's map with one entry per setting, each keyed by a localized label.
    Map<String, String> map = super.getDisplayParameterMap();
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_ENABLED"), LogUtils.yesNo(_enabled));
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_TYPE"), getTypeString(_type));
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_USER_NAME"), _userName);
    // The password is replaced by a fixed mask, so neither its value nor its length reaches the
    // display.
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_PASSWORD"), "********");
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_IMAGE_ID"), _imageId);
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_MIN_SERVERS"), Integer.toString(_minServers));
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_MAX_SERVERS"), Integer.toString(_maxServers));
    // Optional fields go through nonNull so a missing value is shown as an empty string.
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_REGION"), nonNull(_region));
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_KEY_NAME"), nonNull(_keyName));
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_SECURITY_GROUP"), nonNull(_securityGroup));
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_AVAILABILITY_ZONE"), nonNull(_availabilityZone));
    map.put(ResourceBundleWrapper.LOGGING.getString(
         "CLOUD_INSTANCE_TYPE"), nonNull(_instanceType));
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_KERNEL_ID"), nonNull(_kernelId));
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_RAM_DISK_ID"), nonNull(_ramDiskId));
    map.put(ResourceBundleWrapper.LOGGING
                 .getString("CLOUD_USER_DATA"), nonNull(_userData));
    return map;
  }

  public static String getTypeString(short type)
  {
    // Widens the type to int and passes it as the argument of the localized CLOUD_TYPE_CHOICE
    // message.
    return ResourceBundleWrapper.LOGGING
         .getString("CLOUD_TYPE_CHOICE", ((int) type));
  }

  private static String nonNull(String value)
  {
    // null becomes "", while any other value, empty or not, is returned as it is.
    return value == null ? "" : value;
  }

  @Override
  public CloudPolicy clone()
  {
    // Narrows the base clone's return type to CloudPolicy.
    return (CloudPolicy) super.clone();
  }
}
