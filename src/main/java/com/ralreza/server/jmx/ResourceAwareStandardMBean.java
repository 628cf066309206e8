package com.ralreza.server.jmx;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/** Specific standard MBean that provides resource-related stuff. */
@ManagedOperation
public class ResourceAwareStandardMBean extends StandardMBean {

  /** Logger. */
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  /** Helper info object to store MBean description. */
  private MBeanInfo _info = null;

  /** Attribute mapping (from resource name to attribute name). */
  private final Map<String, String> _attrMap = new HashMap<String, String>();

  public <T> ResourceAwareStandardMBean(T implementation, Class<T> mgmtInterface)
      throws NotCompliantMBeanException {
    super(implementation, mgmtInterface);
  }

  /** {@inheritDoc} */
  @Override
  public Object getAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException {
    // The name passed in is the localized display name published by getMBeanInfo(). It is
    // translated back to the real attribute name, and the map is filled only once getMBeanInfo()
    // has run.
    return super.getAttribute(_attrMap.get(attribute));
  }

  /** {@inheritDoc} */
  @Override
  public MBeanInfo getMBeanInfo() {

    // The localized info is built once and cached. Resource changes after the first call are not
    // picked up.
    if (_info == null) {

      MBeanInfo info = super.getMBeanInfo();
      MBeanAttributeInfo[] attrs = info.getAttributes();
      MBeanAttributeInfo[] mgAttrs = new MBeanAttributeInfo[attrs.length];

      for (int i = 0; i < mgAttrs.length; i++) {
        String name = attrs[i].getName();

        mgAttrs[i] =
            new MBeanAttributeInfo(
                getNameRes(name),
                attrs[i].getType(),
                getDescRes(name),
                attrs[i].isReadable(),
                attrs[i].isWritable(),
                attrs[i].isIs());
        // Two attributes that resolve to the same display name overwrite each other here, and the
        // last one wins.
        _attrMap.put(mgAttrs[i].getName(), attrs[i].getName());
      }

      _info =
          new MBeanInfo(
              info.getClassName(),
              getClsRes(),
              mgAttrs,
              info.getConstructors(),
              info.getOperations(),
              info.getNotifications());
    }

    return _info;
  }

  /**
   * Get MBean's class resource.
   *
   * @return resource if exists
   */
  public String getClsRes() {
    // The class key has no attribute part, for example "com.ralreza.server.jmx.GeneralData.name".
    return getResource(super.getMBeanInfo().getClassName(), "", ".name");
  }

  /**
   * Get MBean's attribute name resource.
   *
   * @param attr attribute
   * @return resource if exists
   */
  public String getNameRes(String attr) {
    // Example: class com.ralreza.server.jmx.GeneralData with attribute ModelName looks up key
    // "com.ralreza.server.jmx.GeneralData.ModelName.name".
    return getResource(super.getMBeanInfo().getClassName() + ".", attr, ".name");
  }

  /**
   * Get MBean's attribute description resource.
   *
   * @param attr attribute
   * @return resource if exists
   */
  public String getDescRes(String attr) {
    return getResource(super.getMBeanInfo().getClassName() + ".", attr, ".desc");
  }

  /**
   * Get resource from {@link ResourceBundleWrapper#MANAGEMENT} bundle.
   *
   * @param member class name part of the key
   * @param prefix attribute part of the key, returned when the resource is missing
   * @param postfix resource suffix
   * @return resource string
   */
  private String getResource(String member, String prefix, String postfix) {
    String str = ResourceBundleWrapper.MANAGEMENT.getString(member + prefix + postfix);
    // A missing key is logged as severe, and the attribute part of the key is returned. A missing
    // name resource therefore leaves the attribute under its own name.
    if (str.contains("[MISSING RESOURCE]")) {
      logger.severe("JMX_RESOURCE_MISSING", new String(member + prefix + postfix));
      return prefix;
    } else {
      return str;
    }
  }
}
