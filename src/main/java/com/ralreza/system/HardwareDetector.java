package com.ralreza.system;

import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ProcessExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utility to consolidate the detection of various hardware e.g. co-processors, HSM's etc available on the appliance.
 */
public final class HardwareDetector {

	/**
	 * Read-chunk size for readFile, 8 kilobytes as BinaryDataUnit counts them.
	 */
	public static final int BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(8L);
	public static final String PCI_PROC_PATH = "/proc/pci";
	/**
	 * Appended as decimal text to the chosen pattern, one regex per id.
	 */
	private static final int[] BROADCOM_DEVICE_IDS = new int[] {5820, 5821, 5825, 5862};

	/**
	 * Used for /proc/pci text. The lspci pattern below is case-insensitive and expects the
	 * "Co-processor:" label.
	 */
	public static final String PATTERN11 = "(?s).*BCM";
	public static final String BROADCOM_COPROCESSOR_PATTERN = "(?si).*Co-processor: BROADCOM Corporation:? .*";
	private static final String PATTERN12 ="(?s).*Co-processor: PCI device 14e4:5862 \\(Broadcom Corporation\\).*";
	private static final String PATTERN21 ="(?s).*Co-processor: Intel Corp.* 21555 Non transparent PCI-to-PCI Bridge.*";
	private static final String PATTERN22 ="(?s).*Co-processor: Intel Corporation: .* b555.*";

	private static final boolean hsmPresent;
	private static final boolean broadcomPresent;
	private static final boolean broadcomDetected;

	public static final String INSTALL_PATH = SecurityWorldManager.NFAST_SBIN_DIR + File.separator + "forum-install";
	
    static {
    	// Runs once per class load, so the results are fixed for the JVM's lifetime. Starting the
    	// service is a side effect of first use.
    	String output = "";
    	String pattern = BROADCOM_COPROCESSOR_PATTERN;
    	try{
    		// When /proc/pci is absent, lspci output is used with a different pattern.
    		if (pciExists()){
    			output = readPciInfo();
    			// set the pattern for /proc/pci
    			pattern = PATTERN11;
    		} else {
    			output = runLspci();
    			//set the pattern for lspci
    			pattern = BROADCOM_COPROCESSOR_PATTERN;
    		}
    	} catch(IOException ignore){};
    	// If reading failed, output stays "", nothing matches, and no service is started.
    	broadcomPresent = matchesBroadcom(output, pattern);
		// Always equal to broadcomPresent as assigned here.
		broadcomDetected = broadcomPresent;
		if (broadcomPresent){
    		// start the bcm582x service
    		startService(serviceStartCommand("bcm582x"));
    	}
    	// an HSM is present if the hardware or the HSM-Appliance marker file says so, or an HSM device is found
    	hsmPresent = isHsmAppliance(output)  || hasHsmDevice() ;	
    }

	private HardwareDetector() {}

	/**
	 * @return true if a Broadcom board is present
	 */
	public static boolean isBroadcomPresent() {
		return broadcomPresent;
	}

	/**
	 * @return true if an HSM is present
	 */
	public static boolean isHsmPresent() {
		return hsmPresent;
	}

	/**
	 * @return true if a Broadcom board was detected
	 */
	public static boolean isBroadcomDetected() {
		return broadcomDetected;
	}

	static boolean pciExists() {
		File f = new File(PCI_PROC_PATH);
		return f.exists();
	}

	static String readPciInfo() throws IOException{
		String output = "";
		File pciProcFile = new File(PCI_PROC_PATH);
		if (pciProcFile.exists() && pciProcFile.canRead()){
			byte[] bytes = readFile(pciProcFile);
			output = new String(bytes);
			return output;
		} else {
			return output;
		}
	}

	static String runLspci() throws IOException{
		String cmd = "/sbin/lspci";
		return ProcessExecutor.runForOutput(new String[] {cmd});

	}

	/** Method to read a file.
	 * @param file a non-directory File object
	 * @return the byte array of read data, or null if the file does not exist
	 * @throws IOException thrown if there is an I/O problem while reading
	 */
	public static byte[] readFile(File file) throws IOException
	{
		// Returns null when the file is missing. readPciInfo checks existence before calling this.
		byte bytes[] = null;
		if (file.exists())
		{
			try (FileInputStream fis = new FileInputStream(file); ByteArrayOutputStream baos = new ByteArrayOutputStream())
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while((read = fis.read(buffer)) != -1)
				{
					baos.write(buffer, 0, read);
				}

				bytes = baos.toByteArray();
			}
		}

		return bytes;
	}

	private static String serviceStartCommand(String executable){
		// For example, "bcm582x" gives "/sbin/service bcm582x start".
		return "/sbin/service "+ executable + " start";
	}

	private static void startService(String command){
		try{
				// Failures are swallowed, so a failed start cannot break class initialization.
				ProcessExecutor.execute(command);
		} catch(Exception e){
			// failures to start the service are ignored
		}
	}

	/**
	 * @param s the string to check
	 * @return true if the string identifies a Broadcom board
	 */
	static boolean matchesBroadcom(String s, String pattern) {
		// String.matches must cover the whole input, hence the leading and trailing .*. (?s) lets
		// . span the lines of multi-line output. PATTERN12 is tried first whatever the source was.
		boolean	rtn = s.matches(PATTERN12);
		if (!rtn){
			for (int key : BROADCOM_DEVICE_IDS)
			{
				// For example, PATTERN11 + 5820 gives "(?s).*BCM5820.*".
				rtn = s.matches(pattern + key + ".*");
				if (rtn)
					break;
			}
		}

		return rtn;
	}

	/**
	 * @param s hardware information
	 * @return true if an HSM is deemed to be present
	 */
	static boolean isHsmAppliance(String s) {
		//Or check if the HSM device exists - the Intel PCI bridge
		return (new File("/root/HSM-Appliance").exists()) ||
				(s.matches(PATTERN21)) ||
				(s.matches(PATTERN22));
	}

	/**
	 * @return true if running on VMware and the security world directory exists
	 */
	private static boolean hasHsmDevice() {
		// Only on VMware does the security world directory count as an HSM.
		return LinuxUtils.isVMware() &&
			new File( SecurityWorldManager.WORLD_DIR).exists();
	}

}
