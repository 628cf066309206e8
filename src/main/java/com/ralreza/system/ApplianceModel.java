package com.ralreza.system;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Appliance model definitions
 */
@ManagedOperation
public interface ApplianceModel {
    
  /*
   * Fields
   */
  TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
  
  /**
   * Interface fields are implicitly public static final. These string literals are compile-time
   * constants, so reading one does not initialize the interface.
   */
  String ETH0 = "eth0";
  String ETH1 = "eth1";
  String ETH2 = "eth2";
  String ETH3 = "eth3";
  /**
   * In Linux predictable naming, "eno" names are onboard ports, in contrast to the classic ethN
   * names above.
   */
  String ENO1 = "eno1";
  /**
   * "ens" names are tied to a PCI slot and function. A card in slot 1 yields ens1f0 and ens1f1.
   */
  String INTEL_ENS1F0 = "ens1f0"; // Intel interface name
  String INTEL_ENS1F1 = "ens1f1"; // Intel interface name
  /**
   * A Broadcom driver appends the physical port name, so the same slot port ends in np0 or np1.
   * Code looking for a slot port must allow for both spellings.
   */
  String BROADCOM_ENS1F0 = "ens1f0np0"; // Broadcom interface name
  String BROADCOM_ENS1F1 = "ens1f1np1"; // Broadcom interface name
  String ENO2 = "eno2";
  
  /*
   * Methods
   */
  
  /**
   * Return the model name
   * 
   * @return the model
   */
  public String getName();

  /**
   * Return whether the model matches the hardware configuration reported by the system
   *
   * @return true if the model matches the system, otherwise, false
   */
  public boolean matchesHardwareConfiguration(String lspci);

  /**
   * Return whether the model has a dedicated management interface.
   * 
   * @return true if management interface exists otherwise, false
   */
  public boolean hasMgmtInterface();

  /**
   * Return the LAN interface
   * 
   * @return LAN
   */
  public String getLan();

  /**
   * Return the WAN interface
   * 
   * @return WAN
   */
  public String getWan();

  /**
   * Return the MGMT interface
   * 
   * @return the MGMT
   */
  public String getMgmt();

  /**
   * Return the failover interface
   * 
   * @return the failover
   */
  public String getFailover();

  /**
   * Return whether this is a legacy appliance
   * 
   * @return true if legacy, otherwise, returns false
   */
  public boolean isLegacy();

  /**
   * Returns whether this appliance model is from the 15xx series
   */
  public boolean is15xxModel();

  /**
   * Returns whether this appliance model is from the 25xx series
   */
  public boolean is25xModel();

  /**
   * Returns whether this appliance model is from the 3xxx series
   */
  public boolean is3xModel();

  /**
   * Returns whether this appliance model is from the 4xxx series
   */
  public boolean is4xModel();

  /**
   * Returns whether this appliance model is from the 45xx series and rev a
   */
  public boolean is45xRevAModel();

  /**
   * Returns whether this appliance model is from the 45xx series and rev b
   */
  public boolean is45xRevBModel();
  
  /**
   * Returns whether this appliance model is from the 5xxx series
   */
  public boolean is5xModel();

  /**
   * Returns whether this appliance model is a virtual image
   */
  public boolean isVirtualImage();

  /**
   * Return whether this appliance model is a Rev C model
   */
  public boolean isRevCModel();
  
  /**
   * Declared beside the series checks, and the 6xxx constants below exist.
   */
  public boolean is6xModel();

  /*
   * Constants
   */

  /*
   * Legacy
   */
  String MODEL_LEGACY         = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_LEGACY");
  /*
   * 15xx Series
   */
  String MODEL_1500           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1500");
  /**
   * The model names below are not compile-time constants. They are read from the LOGGING bundle
   * once, when the interface is first initialized, so a missing key surfaces at that point.
   */
  String MODEL_1501           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1501");
  String MODEL_1502           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1502");
  String MODEL_1503           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1503");
  String MODEL_1503D           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1503D");
  String MODEL_1504           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1504");
  String MODEL_1505           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1505");
  String MODEL_1505D           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1505D");
  String MODEL_1506           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_1506");
  /*
   * 25xx Series
   */
  String MODEL_2563           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_2563");
  String MODEL_2563D           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_2563D");
  String MODEL_2564           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_2564");
  /*
   * 3xxx Series
   */
  String MODEL_3563           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_3563");
  String MODEL_3563D           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_3563D");
  String MODEL_3564           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_3564");
  /*
   * 4xxx Series
   */
  String MODEL_4563           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4563");
  String MODEL_4563D           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4563D");
  String MODEL_4564           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4564");
  /*
   * 4xxx Series rev B
   */
  String MODEL_4563_B           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4563_B");
  String MODEL_4563D_B           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4563D_B");
  String MODEL_4564_B           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4564_B");
  /*
   * 4xxx Series rev C
   */

  String MODEL_4563_C           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4563_C");
  String MODEL_4563D_C           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4563D_C");
  String MODEL_4564_C           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_4564_C");
  /*
   * 5xxx Series
   */
  String MODEL_5563           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_5563");
  String MODEL_5563D           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_5563D");
  String MODEL_5564           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_5564");
  String MODEL_5564_C           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_5564_C");
  /*
   * 5xxx Series rev C
   */
  String MODEL_5563_C           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_5563_C");
  String MODEL_5563D_C           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_5563D_C");
  /*
   * 6xxx Series
   */
  String MODEL_6563           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_6563");
  String MODEL_6564           = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_6564");

  /*
   * Virtual OS
   */
  String MODEL_VMWARE    	  = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_VIRTUAL_FORUM_OS");
  /**
   * VMWARE, DOCKER, AMI and AZURE all read the same key and hold equal strings. A name comparison
   * cannot tell these platforms apart.
   */
  String MODEL_DOCKER         = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_VIRTUAL_FORUM_OS");
  String MODEL_AMI         = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_VIRTUAL_FORUM_OS");
  /**
   * Has its own key, so it differs from the shared virtual name above.
   */
  String MODEL_VMWARE_HSM	  = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_VMWARE_HSM");

  /**
   * The only name here with no matching series or is-check method.
   */
  String MODEL_UNKNOWN     = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_UNKNOWN");
  
  /*
   * Client OS
   */
  String MODEL_WINDOWS   = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_WINDOWS");
  /**
   * Client platforms share this interface with the appliance models. AIX and HP-UX each have
   * separate 32-bit and 64-bit names.
   */
  String MODEL_LINUX    = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_LINUX");
  String MODEL_MACOS     = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_MACOS");
  String MODEL_SUN        = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_SUN");
  String MODEL_AIX_32     = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_AIX_32");
  String MODEL_AIX_64     = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_AIX_64");
  String MODEL_HPUX_32    = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_HPUX_32");
  String MODEL_HPUX_64    = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_HPUX_64");
  String MODEL_AZURE      = ResourceBundleWrapper.LOGGING.getString("APP_MODEL_VIRTUAL_FORUM_OS");

}
