/*
 * Picks the hardware model of the host by testing a fixed, ordered list of ApplianceModel
 * instances. Each instance is an anonymous subclass whose matchesHardwareConfiguration predicate
 * combines inputs from several sources: the OS and appliance flags from SystemUtil, HSM and
 * Broadcom presence from HardwareDetector, the baseboard product name, the cache server device
 * file, and regex counts over PCI text. getApplianceModel reads the PCI text only on appliances
 * and hands it to detectModel. detectModel returns the first model in ALL_MODELS whose predicate
 * holds, and getApplianceModel keeps that result in a static field for every later call. Because
 * the catch-all unknown model sits last, the array order decides which model wins when several
 * would match. Some interface names are fixed by static initializers when the class loads.
 */
package com.ralreza.system;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.ContainerDetector;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class ApplianceDetector {
	// logger
	public static final TypedLogger	LOGGER							= LoggingManager.getInstance().getSystemLogger();
	
	// PCI matching constants
	private static final String		GIGABIT_KEYWORD = "Gigabit";
	public static final String		PRO_100_DRIVER = "Ethernet Pro 100";
	public static final String		ATHLON_OPTERON_KEYWORD = "Athlon64/Opteron";
	public static final String		BCM5780_NIC = "BCM5780";
	public static final String		BCM5785_NIC = "BCM5785";
	public static final String		SERVERWORKS_CHIPSET = "ServerWorks";
	/**
	 * Matched as a regular expression, so the trailing ".*" extends each match past the "ATI"
	 * text; matchesServerWorksNic requires exactly one match.
	 */
	public static final String		ATI_DISPLAY = "ATI.*";
	
	/**
	 * Unlike BROADCOM_5704_PATTERN this pattern has no (?i) flag, so the vendor text must appear
	 * exactly as written here.
	 */
	public static final String		BROADCOM_166A_PATTERN = "Ethernet controller: (PCI device 14e4:|BROADCOM Corporation:).*166a";
	/**
	 * The (?i) prefix makes the whole pattern case-insensitive, so "Broadcom Corporation" and
	 * "BROADCOM CORPORATION" both count.
	 */
	public static final String		BROADCOM_5704_PATTERN = "(?i)Ethernet controller: (PCI device 14e4:|Broadcom Corporation).*(BCM5704|1648)";
	/**
	 * Lower bound on ServerWorks matches used by matchesServerWorksNic.
	 */
	public static final int			SERVERWORKS_MIN_COUNT = 15;
	public static final int			GIGABIT_MIN_COUNT = 8;
	public static final int			BCM5780_MIN_COUNT = 8;
	public static final int			BCM5785_MIN_COUNT = 9;	
	
	// system board name prefixes
	public static final String		S3992_PREFIX	= "S3992-";
	public static final String		X9SRW_PREFIX	= "X9SRW-";
	private static final String		X10DRW_PREFIX	= "X10DRW-";
	private static final String		X11DDW_PREFIX	= "X11DDW-";

	/**
	 * This class contains the instantiated appliance models
	 * 
	 * IMPORTANT: ALL_MODELS is searched in order, modifications can affect the order
	 * of how appliances hardware is detected.
	 */
	private ApplianceDetector()
	{
	}

	/**
	 * Matches every host, so it must stay the last entry of ALL_MODELS; any model placed after it
	 * could never be chosen.
	 */
	public static final ApplianceModel MODEL_UNKNOWN_DETECTOR = new ApplianceModelImpl(ApplianceModel.MODEL_UNKNOWN) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return true;
		}
	};
	
	/**
	 * Needs at least one "440BX" match in the PCI text and a host that is an appliance but not a
	 * virtual machine; it is the first entry of ALL_MODELS, so it is tested before every other
	 * model.
	 */
	public static final ApplianceModel MODEL_LEGACY_DETECTOR = new ApplianceModelImpl(
			ApplianceModel.MODEL_LEGACY, "eth2", "eth1",
			"eth0", true) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isAppliance() && !LinuxUtils.isVirtualMachine() && StringUtils.countRegexMatches("440BX", pciInfo) >= 1;
		}
	};

	/**
	 * Any appliance with no Gigabit match qualifies. Its place after the board-based and virtual
	 * models in ALL_MODELS keeps it from capturing those hosts.
	 */
	public static final ApplianceModel MODEL_1500_DETECTOR = new ApplianceModelImpl(ApplianceModel.MODEL_1500,
			"eth0", "eth1", "eth2",
			true) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isAppliance() && StringUtils.countRegexMatches(GIGABIT_KEYWORD, pciInfo) == 0;
		}
	};

	/**
	 * Differs from MODEL_1500_DETECTOR only in requiring exactly one Gigabit match.
	 */
	public static final ApplianceModel MODEL_1501_DETECTOR = new ApplianceModelImpl(ApplianceModel.MODEL_1501,
			"eth1", "eth2", "eth0",
			true) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isAppliance() && StringUtils.countRegexMatches(GIGABIT_KEYWORD, pciInfo) == 1;
		}
	};

	/**
	 * The 1503, 1503D and 1504 models share the same PCI test and are told apart by which of the
	 * HSM and Broadcom flags are set.
	 */
	public static final ApplianceModel MODEL_1503_DETECTOR = new ApplianceModelImpl(ApplianceModel.MODEL_1503,
			"eth2", "eth1", "eth0",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryDisk() && matchesGigabitWithoutBroadcom(pciInfo);
		}
	};

	public static final ApplianceModel MODEL_1503D_DETECTOR = new ApplianceModelImpl(ApplianceModel.MODEL_1503D,
			"eth2", "eth1", "eth0",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithoutDisk() && matchesGigabitWithoutBroadcom(pciInfo);
		}
	};

	/**
	 * Unlike the other models built on the disk helpers, this one checks only that an HSM is
	 * present and does not look at the Broadcom flag.
	 */
	public static final ApplianceModel MODEL_1504_DETECTOR = new ApplianceModelImpl(ApplianceModel.MODEL_1504,
			"eth2", "eth1", "eth0",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isAppliance() && HardwareDetector.isHsmPresent()
					&& matchesGigabitWithoutBroadcom(pciInfo);
		}
	};

	public static final ApplianceModel MODEL_1505;
	static {
		// A static block is used so that setThirdInterfacePresent can run on the instance before
		// it is assigned to the final field.
		ApplianceModelImpl model = new ApplianceModelImpl(ApplianceModel.MODEL_1505,
				"eth2", "eth0", "eth1",
				false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				return isApplianceWithSecondaryDisk() && matchesBroadcomWithoutPro100(pciInfo);
			}
		};
		model.setThirdInterfacePresent(false);
		MODEL_1505 = model;
	}

	public static final ApplianceModel MODEL_1505D;
	static {
		ApplianceModelImpl model = new ApplianceModelImpl(ApplianceModel.MODEL_1505D,
				"eth2", "eth0", "eth1",
				false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				return isApplianceWithoutDisk() && matchesBroadcomWithoutPro100(pciInfo);
			}
		};
		model.setThirdInterfacePresent(false);
		MODEL_1505D = model;
	}

	public static final ApplianceModel MODEL_1506;
	static {
		ApplianceModelImpl model = new ApplianceModelImpl(ApplianceModel.MODEL_1506,
				"eth2", "eth0", "eth1",
				false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				// Same PCI test as matchesBroadcomWithoutPro100, combined with the primary-disk
				// condition.
				return isApplianceWithPrimaryDisk()
						&& StringUtils.countRegexMatches(BROADCOM_5704_PATTERN, pciInfo) == 2
						&& StringUtils.countRegexMatches(PRO_100_DRIVER, pciInfo) == 0;
			}
		};
		model.setThirdInterfacePresent(false);
		MODEL_1506 = model;
	}

	/**
	 * The 2563 triple uses matchesBroadcom5704Nic (one Pro 100 present) and splits on the disk
	 * helpers: secondary disk, no disk, primary disk.
	 */
	public static final ApplianceModel MODEL_2563 = new ApplianceModelImpl(ApplianceModel.MODEL_2563,
			"eth0", "eth1", "eth2",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryDisk() && matchesBroadcom5704Nic(pciInfo);
		}
	};

	public static final ApplianceModel MODEL_2563D = new ApplianceModelImpl(ApplianceModel.MODEL_2563D,
			"eth0", "eth1", "eth2",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithoutDisk() && matchesBroadcom5704Nic(pciInfo);
		}
	};

	public static final ApplianceModel MODEL_2564 = new ApplianceModelImpl(ApplianceModel.MODEL_2564,
			"eth0", "eth1", "eth2",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithPrimaryDisk() && matchesBroadcom5704Nic(pciInfo);
		}
	};

	/**
	 * The 3563 triple follows the same disk split as 2563 but requires the ServerWorks PCI
	 * signature.
	 */
	public static final ApplianceModel MODEL_3563 = new ApplianceModelImpl(ApplianceModel.MODEL_3563,
			"eth0", "eth1", "eth2",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryDisk() && matchesServerWorksNic(pciInfo);
		}
	};

	public static final ApplianceModel MODEL_3563D = new ApplianceModelImpl(ApplianceModel.MODEL_3563D,
			"eth0", "eth1", "eth2",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithoutDisk() && matchesServerWorksNic(pciInfo);
		}
	};

	public static final ApplianceModel MODEL_3564 = new ApplianceModelImpl(ApplianceModel.MODEL_3564,
			"eth0", "eth1", "eth2",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithPrimaryDisk() && matchesServerWorksNic(pciInfo);
		}
	};

	// The following models are matched on the system board name rather than on the PCI information.

	public static final ApplianceModel MODEL_5563 = new ApplianceModelImpl(ApplianceModel.MODEL_5563,
			"eno1", "ens1f0", "ens1f1", "eno2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryLinux() && isX10DRW(readInterfaceList()) && !hasCacheServerDevice();
		}
	};

	public static final ApplianceModel MODEL_5563D = new ApplianceModelImpl(ApplianceModel.MODEL_5563D,
			"eno1", "ens1f0", "ens1f1", "eno2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceLinuxWithoutDisk() && isX10DRW(readInterfaceList()) && !hasCacheServerDevice();
		}
	};

	public static final ApplianceModel MODEL_5564 = new ApplianceModelImpl(ApplianceModel.MODEL_5564,
			"eno1", "ens1f0", "ens1f1", "eno2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isMacLikeAppliance() && isX10DRW(readInterfaceList()) && !hasCacheServerDevice();
		}
	};

	public static final ApplianceModel MODEL_5563_C = new ApplianceModelImpl(ApplianceModel.MODEL_5563_C,
			"eno1", "ens1f0", "ens1f1", "eno2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryLinux() && isX10DRW(readInterfaceList()) && hasCacheServerDevice();
		}
	};

	public static final ApplianceModel MODEL_5563D_C = new ApplianceModelImpl(ApplianceModel.MODEL_5563D_C,
			"eno1", "ens1f0", "ens1f1", "eno2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceLinuxWithoutDisk() && isX10DRW(readInterfaceList()) && hasCacheServerDevice();
		}
	};

	public static final ApplianceModel MODEL_5564_C = new ApplianceModelImpl(ApplianceModel.MODEL_5564_C,
			"eno1", "ens1f0", "ens1f1", "eno2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isMacLikeAppliance() && isX10DRW(readInterfaceList()) && hasCacheServerDevice();
		}
	};

	// The 6563/6564 interface names depend on whether the "ens1f0np0" interface exists.
	
	public static final boolean hasEns1f0np0Interface() {
		try {
			return NetworkUtils.getInterfaceNames(true).contains("ens1f0np0");
		} catch (IOException e) {
			return false;
		}
	}

	public static final ApplianceModel MODEL_6563;
	public static final ApplianceModel MODEL_6564;
	static {
		// Runs once, during class initialization, so both models keep these port names even if
		// interfaces change later. Example: if "ens1f0np0" exists, the ports are ens1f0np0 and
		// ens1f1np1.
		boolean hasNpInterfaces = hasEns1f0np0Interface();
		String firstPort = hasNpInterfaces ? "ens1f0np0" : "ens1f0";
		String secondPort = hasNpInterfaces ? "ens1f1np1" : "ens1f1";
		MODEL_6563 = new ApplianceModelImpl(ApplianceModel.MODEL_6563,
				"eno1", firstPort,
				secondPort, "eno2", false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				return isApplianceLinuxWithoutDisk() && isX11DDW(readInterfaceList());
			}
		};
		MODEL_6564 = new ApplianceModelImpl(ApplianceModel.MODEL_6564,
				"eno1", firstPort,
				secondPort, "eno2", false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				return isMacLikeAppliance() && isX11DDW(readInterfaceList());
			}
		};
	}

	/**
	 * The board name is passed as the systemInfo argument; matchesServerBoard accepts either an
	 * S3992 board prefix or the PCI-count signature.
	 */
	public static final ApplianceModel MODEL_4563 = new ApplianceModelImpl(ApplianceModel.MODEL_4563,
			"eth2", "eth1", "eth0",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryLinux() && matchesServerBoard(readInterfaceList(), pciInfo);
		}
	};

	public static final ApplianceModel MODEL_4563D = new ApplianceModelImpl(ApplianceModel.MODEL_4563D,
			"eth2", "eth1", "eth0",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceLinuxWithoutDisk() && matchesServerBoard(readInterfaceList(), pciInfo);
		}
	};

	public static final ApplianceModel MODEL_4564 = new ApplianceModelImpl(ApplianceModel.MODEL_4564,
			"eth2", "eth1", "eth0",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isMacLikeAppliance() && matchesServerBoard(readInterfaceList(), pciInfo);
		}
	};

	/**
	 * The _B variants need an X9SRW board without the cache server device, and the _C variants
	 * need one with it. Both swap the first two interface names compared with the 4563 triple.
	 */
	public static final ApplianceModel MODEL_4563_B = new ApplianceModelImpl(ApplianceModel.MODEL_4563_B,
			"eth2", "eth0", "eth1",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryLinux() && isX9SRWStandard(readInterfaceList());
		}
	};

	public static final ApplianceModel MODEL_4563D_B = new ApplianceModelImpl(ApplianceModel.MODEL_4563D_B,
			"eth2", "eth0", "eth1",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceLinuxWithoutDisk() && isX9SRWStandard(readInterfaceList());
		}
	};

	public static final ApplianceModel MODEL_4564_B = new ApplianceModelImpl(ApplianceModel.MODEL_4564_B,
			"eth2", "eth0", "eth1",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isMacLikeAppliance() && isX9SRWStandard(readInterfaceList());
		}
	};

	public static final ApplianceModel MODEL_4563_C = new ApplianceModelImpl(ApplianceModel.MODEL_4563_C,
			"eth2", "eth0", "eth1",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceWithSecondaryLinux() && isX9SRWCacheServer(readInterfaceList());
		}
	};

	public static final ApplianceModel MODEL_4563D_C = new ApplianceModelImpl(ApplianceModel.MODEL_4563D_C,
			"eth2", "eth0", "eth1",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isApplianceLinuxWithoutDisk() && isX9SRWCacheServer(readInterfaceList());
		}
	};

	public static final ApplianceModel MODEL_4564_C = new ApplianceModelImpl(ApplianceModel.MODEL_4564_C,
			"eth2", "eth0", "eth1",
			false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return isMacLikeAppliance() && isX9SRWCacheServer(readInterfaceList());
		}
	};

	/**
	 * Neither VMware model requires SystemUtil.isAppliance. The plain one needs neither HSM nor
	 * Broadcom, while the HSM variant needs an HSM and no Broadcom.
	 */
	public static final ApplianceModel MODEL_VMWARE = new ApplianceModelImpl(ApplianceModel.MODEL_VMWARE,
			"eth0", "eth1",
			"eth2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return LinuxUtils.isVMware() && isLinuxWithoutDisk();
		}
	};

	/**
	 * Comes before every PCI-based and board-based appliance model after the virtual ones in
	 * ALL_MODELS, so a Docker host that reaches this entry stops here.
	 */
	public static final ApplianceModel MODEL_DOCKER = new ApplianceModelImpl(ApplianceModel.MODEL_DOCKER,
			"eth0", "eth1",
			"eth2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return ContainerDetector.isDocker();
		}
	};

	public static final ApplianceModel MODEL_VMWARE_HSM = new ApplianceModelImpl(ApplianceModel.MODEL_VMWARE_HSM,
			"eth0", "eth1",
			"eth2", false) {
		@Override
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return LinuxUtils.isVMware()
					&& isBareDiskHost();
		}
	};
	
	public static final ApplianceModel MODEL_AMI;
	static {
		// Every role uses eth0, and the third interface is marked absent.
		ApplianceModelImpl model = new ApplianceModelImpl(ApplianceModel.MODEL_AMI,
				"eth0", "eth0",
				"eth0", false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				return LinuxUtils.isXenVirtual() && isLinuxWithoutDisk();
			}
		};
		model.setThirdInterfacePresent(false);
		MODEL_AMI = model;
	}
	
	public static final ApplianceModel MODEL_AZURE;
	static {
		ApplianceModelImpl model = new ApplianceModelImpl(ApplianceModel.MODEL_AZURE,
				"eth0", "eth0",
				"eth0", false) {
			@Override
			public boolean matchesHardwareConfiguration(String pciInfo) {
				return LinuxUtils.isHyperV() && isLinuxWithoutDisk();
			}
		};
		model.setThirdInterfacePresent(false);
		MODEL_AZURE = model;
	}

	// Generic models for hosts that are not appliances
	private static final ApplianceModel MODEL_MACOS = new ApplianceModelImpl(ApplianceModel.MODEL_MACOS) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			// All generic OS models require a non-appliance host, so on an appliance none of them
			// match and detection falls through to MODEL_UNKNOWN_DETECTOR.
			return SystemUtil.isMacOs() && !SystemUtil.isAppliance();
		}
	};

	public static final ApplianceModel MODEL_LINUX = new ApplianceModelImpl(ApplianceModel.MODEL_LINUX) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isLinux() && !SystemUtil.isAppliance();
		}
	};

	public static final ApplianceModel MODEL_WINDOWS = new ApplianceModelImpl(ApplianceModel.MODEL_WINDOWS) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isWindows() && !SystemUtil.isAppliance();
		}
	};		

	public static final ApplianceModel MODEL_SUN = new ApplianceModelImpl(ApplianceModel.MODEL_SUN) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isSunOs() && !SystemUtil.isAppliance();
		}
	};

	public static final ApplianceModel MODEL_AIX_32 = new ApplianceModelImpl(ApplianceModel.MODEL_AIX_32) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			// The AIX and HP-UX models split on the 64-bit check, so at most one of each pair
			// matches.
			return SystemUtil.isAix() && !SystemUtil.isAix64() && !SystemUtil.isAppliance();
		}
	};

	public static final ApplianceModel MODEL_AIX_64 = new ApplianceModelImpl(ApplianceModel.MODEL_AIX_64) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isAix() && SystemUtil.isAix64() && !SystemUtil.isAppliance();
		}
	};

	public static final ApplianceModel MODEL_HPUX_32 = new ApplianceModelImpl(ApplianceModel.MODEL_HPUX_32) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isHpUx() && !SystemUtil.isHpUx64() && !SystemUtil.isAppliance();
		}
	};

	public static final ApplianceModel MODEL_HPUX_64 = new ApplianceModelImpl(ApplianceModel.MODEL_HPUX_64) {
		@Override			
		public boolean matchesHardwareConfiguration(String pciInfo) {
			return SystemUtil.isHpUx() && SystemUtil.isHpUx64() && !SystemUtil.isAppliance();
		}
	};


	// searched in this order, the first matching model wins
	public static final ApplianceModel[] ALL_MODELS = {
		MODEL_LEGACY_DETECTOR,
		MODEL_6563,
		MODEL_6564,
		MODEL_5563,
		MODEL_5563D,
		MODEL_5564,
		MODEL_5563_C,
		MODEL_5564_C,
		MODEL_5563D_C,
		MODEL_VMWARE,
		MODEL_VMWARE_HSM,
		MODEL_AMI,
		MODEL_AZURE,						
		MODEL_DOCKER,
		MODEL_4563,
		MODEL_4563D,
		MODEL_4564,
		MODEL_4563_B,
		MODEL_4563D_B,
		MODEL_4564_B,
		MODEL_4563_C,
		MODEL_4563D_C,
		MODEL_4564_C,
		MODEL_3563,
		MODEL_3563D,
		MODEL_3564,
		MODEL_1500_DETECTOR,
		MODEL_1501_DETECTOR,
		MODEL_1503_DETECTOR,
		MODEL_1503D_DETECTOR,
		MODEL_1504_DETECTOR,
		MODEL_1505,
		MODEL_1505D,
		MODEL_1506,
		MODEL_2563,
		MODEL_2563D,
		MODEL_2564,
		MODEL_LINUX,
		MODEL_WINDOWS,
		MODEL_MACOS,
		MODEL_SUN,
		MODEL_AIX_32,
		MODEL_AIX_64,
		MODEL_HPUX_32,
		MODEL_HPUX_64,
		MODEL_UNKNOWN_DETECTOR,		// this is always last in order to properly detect the other models
	};

	/**
	 * Only the existence of this path is tested; the cache server variants depend on it.
	 */
	private static final String		CACHE_SERVER_DEVICE	= "/dev/cacheserver";

	/**
	 * detectModel iterates through the array of all known models and matches
	 * them against the specified hardware configuration (pciInfo). This is used
	 * to determine an appliance's model based on the actually installed
	 * hardware. MODEL_UNKNOWN matches any hardware and is returned in case no
	 * more specific model has been found.
	 * 
	 * @param pciInfo
	 *            provides the appliance's current/actual hardware configuration
	 * @return returns a ApplianceModel instance based on the detected hardware
	 *         configuration, MODEL_UNKNOWN in case no hardware configuration
	 *         could be detected
	 */
	static final synchronized ApplianceModel detectModel(String pciInfo) {

		// Stays null only if no entry matches. Because the last entry always returns true, the
		// loop in practice always assigns a model.
		ApplianceModel matchedModel = null;

		// First match wins. Example: a supported-Linux appliance with an X9SRW board, a Broadcom
		// controller, no HSM and no cache device matches MODEL_4563_B. It never reaches
		// MODEL_1500_DETECTOR, even when its PCI text has no Gigabit match.
		for (ApplianceModel model : ALL_MODELS) {
			// Predicates may do I/O: reading the board name, checking the device file or querying
			// HardwareDetector. The synchronized method serializes concurrent detections.
			boolean isMatch = model.matchesHardwareConfiguration(pciInfo);
			if (isMatch) {
				matchedModel = model;
				LOGGER.info("APP_MODEL_DETECTED_MODEL", matchedModel);
				break;
			}
		}
		return matchedModel;
	}

	/**
	 * @return the current PCI bus hardware information, or null if the
	 *         information could not be retrieved
	 */
	private static String readPciInfo() {

		String pciInfo = null;
		try {
			// Reads the PCI information directly when HardwareDetector reports it exists;
			// otherwise it falls back to lspci output.
			if (HardwareDetector.pciExists()) {
				pciInfo = HardwareDetector.readPciInfo();
			} else {
				pciInfo = HardwareDetector.runLspci();
			}
		} catch (FileNotFoundException e) {
			LOGGER.warning("APP_MODEL_PCI_PROC_NOT_FOUND", "/proc/pci");
		} catch (IOException e) {
			LOGGER.error("APP_MODEL_ERROR_READING_PCI_INFORMATION", "/proc/pci", e);
		}
		return pciInfo;
	}

	public static final boolean matchesAnyServerBoard(String systemInfo, String pciInfo) {
		// Because the standard and cache-server X9SRW tests are complements, any X9SRW board makes
		// this true whatever the device state.
		return matchesServerBoard(systemInfo, pciInfo) || isX9SRWStandard(systemInfo) || isX9SRWCacheServer(systemInfo);
	}

	public static final boolean matchesServerBoard(String systemInfo, String pciInfo) {
		// The S3992 prefix alone is enough. Otherwise all three PCI counts must reach their
		// limits: example, with 8 Athlon64/Opteron, 8 BCM5780 and 8 BCM5785 matches the result is
		// false, since 8 is below 9.
		return systemInfo.startsWith(S3992_PREFIX) 
				|| (StringUtils.countRegexMatches(ApplianceDetector.ATHLON_OPTERON_KEYWORD, pciInfo) >= 8
				&& StringUtils.countRegexMatches(ApplianceDetector.BCM5780_NIC, pciInfo) >= 8
				&& StringUtils.countRegexMatches(ApplianceDetector.BCM5785_NIC, pciInfo) >= 9);
	}

	public static final boolean isX9SRWStandard(String systemInfo) { // Non-cacheserver
		// The file check runs on each call, so the two X9SRW tests agree only while the device's
		// existence is unchanged.
		return systemInfo.startsWith(X9SRW_PREFIX) && !hasCacheServerDevice();
	}

	public static final boolean isX9SRWCacheServer(String systemInfo) { // CacheServer
		return systemInfo.startsWith(X9SRW_PREFIX) && hasCacheServerDevice();
	}

	public static final boolean hasCacheServerDevice() {
		return new File(CACHE_SERVER_DEVICE).exists();
	}

	public static final boolean isX10DRW(String systemInfo) {
		return systemInfo.startsWith(X10DRW_PREFIX);
	}

	public static final boolean isX11DDW(String systemInfo) {
		return systemInfo.startsWith(X11DDW_PREFIX);
	}

	public static final boolean matchesServerWorksNic(String pciInfo) {
		// All four conditions must hold: at least 15 ServerWorks matches, exactly one ATI match,
		// two 166a Broadcom matches and one Pro 100 match.
		return StringUtils.countRegexMatches(SERVERWORKS_CHIPSET, pciInfo) >= SERVERWORKS_MIN_COUNT 
				&& StringUtils.countRegexMatches(ATI_DISPLAY, pciInfo) == 1 
				&& StringUtils.countRegexMatches(BROADCOM_166A_PATTERN, pciInfo) == 2
				&& StringUtils.countRegexMatches(PRO_100_DRIVER, pciInfo) == 1; 
	}

	/**
	 * Differs from matchesBroadcomWithoutPro100 only in requiring one Pro 100 match instead of
	 * zero.
	 */
	public static final boolean matchesBroadcom5704Nic(String pciInfo) {
		// two (BCM5704|1648) Broadcom ethernet controllers and one Ethernet Pro 100
		return StringUtils.countRegexMatches(ApplianceDetector.BROADCOM_5704_PATTERN, pciInfo) == 2 
				&& StringUtils.countRegexMatches(ApplianceDetector.PRO_100_DRIVER, pciInfo) == 1;
	}

	public static final boolean matchesBroadcomWithoutPro100(String pciInfo) {
		// two (BCM5704|1648) Broadcom ethernet controllers and no Ethernet Pro 100
		return StringUtils.countRegexMatches(ApplianceDetector.BROADCOM_5704_PATTERN, pciInfo) == 2
				&& StringUtils.countRegexMatches(ApplianceDetector.PRO_100_DRIVER, pciInfo) == 0;
	}

	public static final boolean matchesGigabitWithoutBroadcom(String pciInfo) {
		// two Gigabit controllers and no (BCM5704|1648) Broadcom ethernet controller
		return StringUtils.countRegexMatches(ApplianceDetector.GIGABIT_KEYWORD, pciInfo) == 2
				&& StringUtils.countRegexMatches(ApplianceDetector.BROADCOM_5704_PATTERN, pciInfo) == 0;
	}

	//	Cached result of the model detection

	private static ApplianceModel	cachedModel;

	/**
	 * @return Returns the model of this appliance.
	 */
	public static ApplianceModel getApplianceModel() {
		// Non-appliances keep the empty string, which is enough because the generic OS models
		// ignore the PCI text.
		String pciInfo = "";

		// Detection runs on the first call only. Later calls return the cached model, so hardware
		// changes after that point are not seen.
		if (cachedModel == null) {
			if (SystemUtil.isAppliance()) {
				pciInfo = readPciInfo();
			}

			cachedModel = detectModel(pciInfo);
		}

		return cachedModel;
	}

	/**
	 * @return the system board information, or an empty string if it could
	 *         not be read
	 */
	private static String readInterfaceList() {
		// Falls back to the empty string on IOException, so every startsWith board test simply
		// returns false instead of failing.
		String linuxInfo = "";
		try {
			linuxInfo = LinuxUtils.getBaseboardProductName();
		} catch (IOException e) {
		}
		return linuxInfo;
	}

	/** Appliance with an HSM and no Broadcom controller. */
	private static boolean isApplianceWithPrimaryDisk() {
		return SystemUtil.isAppliance() && hasOnlyPrimaryDisk();
	}

	/** Appliance on a supported Linux platform with an HSM and no Broadcom controller. */
	private static boolean isMacLikeAppliance() {
		return SystemUtil.isSupportedLinux() && isApplianceWithPrimaryDisk();
	}

	/** Supported Linux platform with an HSM and no Broadcom controller, appliance or not. */
	private static boolean isBareDiskHost() {
		return SystemUtil.isSupportedLinux() && hasOnlyPrimaryDisk();
	}

	/** HSM present and no Broadcom controller. */
	private static boolean hasOnlyPrimaryDisk() {
		// hasOnlyPrimaryDisk, hasSecondaryDiskOnly and hasNoPciDisk cover three of the four
		// combinations of the HSM and Broadcom flags. With both present none of them holds, and
		// models built on these helpers cannot match.
		return HardwareDetector.isHsmPresent() && !HardwareDetector.isBroadcomPresent();
	}

	/** Appliance running on a supported Linux platform. */
	private static boolean isApplianceOnLinux() {
		return SystemUtil.isAppliance() && SystemUtil.isSupportedLinux();
	}

	/** Appliance with a Broadcom controller and no HSM. */
	private static boolean isApplianceWithSecondaryDisk() {
		return SystemUtil.isAppliance() && hasSecondaryDiskOnly();
	}

	/** Appliance on a supported Linux platform with a Broadcom controller and no HSM. */
	private static boolean isApplianceWithSecondaryLinux() {
		return isApplianceOnLinux() && hasSecondaryDiskOnly();
	}

	/** Broadcom controller present and no HSM. */
	private static boolean hasSecondaryDiskOnly() {
		return HardwareDetector.isBroadcomPresent() && !HardwareDetector.isHsmPresent();
	}

	/** Appliance with no HSM and no Broadcom controller. */
	private static boolean isApplianceWithoutDisk() {
		return SystemUtil.isAppliance() && hasNoPciDisk();
	}

	/** Appliance on a supported Linux platform with no HSM and no Broadcom controller. */
	private static boolean isApplianceLinuxWithoutDisk() {
		return isApplianceOnLinux() && hasNoPciDisk();
	}

	/** No HSM and no Broadcom controller detected. */
	private static boolean hasNoPciDisk() {
		return !HardwareDetector.isHsmPresent() && !HardwareDetector.isBroadcomPresent();
	}

	/** Supported Linux platform with no HSM and no Broadcom controller, appliance or not. */
	private static boolean isLinuxWithoutDisk() {
		return SystemUtil.isSupportedLinux() && hasNoPciDisk();
	}

}
