package com.ralreza.util;

import com.ralreza.license.OperatingSystem;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.ClamAVTempDir;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.annotation.ManagedOperation;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Various utility methods.
 */
@ManagedOperation(enabled=false)
public final class SystemUtil {

    /**
     * Fall back value for disk size in Gigabytes
     */
    private static final int DEFAULT_DISK_SIZE_GB = 16;

    private static final double MIN_SUPPORTED_OS_VERSION = 3.2;
    private static final String FORUMOS_NAME = "ForumOS";

    private static final int MAX_NAME_WIDTH = 30;
    private static final int STATE_WIDTH = 14;
    private static final int ID_WIDTH = 3;
    private static final int BLOCKED_TIME_WIDTH = 3;
    private static final int LOCK_ID_WIDTH = 6;

    private static final DecimalFormat sizeFormat = new DecimalFormat("#.#");
    private static final String DEVEL_PROPERTY = "com.ralreza.devel";
    private static final String REDUCED_MODE_PROPERTY = "com.ralreza.reducedMode";
    private static final DecimalFormat percentFormat;

    static {
        sizeFormat.setMaximumFractionDigits(1);
        percentFormat = new DecimalFormat("##.#%");
        percentFormat.setMinimumFractionDigits(1);
    }
    public static final File ramDiskDir = new File(ClamAVTempDir.RAM_DISK.getDirectory());


    /**
     * Initialize reference to system logger
     */
    protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    private static final double DISK_USABLE_RATIO = 0.8;

    private static final String osName = System.getProperty("os.name");
    private static final String jvmVendor = System.getProperty("java.vm.vendor");
    private static final boolean isAmd64Arch = "amd64".equals(System.getProperty("os.arch"));
    private static final boolean isLinuxOs = osName.matches("Linux");
    /**
     * matches() compares the whole string, so only exactly /forum/jre counts; the "Linux" and
     * "SunOS" checks are whole-string matches too.
     */
    private static final boolean isApplianceHome = System.getProperty("java.home").matches("/forum/jre");
    private static final boolean isWindowsOs = osName.matches("Windows.*");
    private static final boolean isSunOs = osName.matches("SunOS");
    private static final boolean isAixOs = "AIX".equals(osName);
    private static final boolean isHpUxOs = "HP-UX".equals(osName);
    private static final boolean isMacOsX = "Mac OS X".equals(osName);
    private static final boolean isIbmVendor = jvmVendor.matches("IBM.*");
    private static final String userName = System.getProperty("user.name");
    private static final boolean isRootUser = "root".equals(userName);
    private static final String GET_INSTANCE_METHOD = "getInstance";
    private static final Class<?>[] NO_PARAM_TYPES = new Class[0];
    private static final MemoryHandler systemMemoryInfo;
    private static String osDisplayName;
    private static String uuid;
    private static MemoryHandler tempFileSystemInfo;
    private static final MemoryHandler fileSystemInfo;
    private static final String LSMOD_IPMI_COMMAND = "lsmod|grep 'ipmi_si'";
    
    static {
        // This block relies on the OS, user and JVM flags declared above it and on
        // DISK_USABLE_RATIO. Those flags are not compile-time constants, so moving this block
        // above them would make isAppliance() and isLinux() see false here.
        systemMemoryInfo = new MemoryHandler("System Memory",
                                             SystemUtil.getAvailableMemory(BinaryDataUnit.KILOBYTES),
                                             BinaryDataUnit.KILOBYTES, 
                                             FileUtils2.TEMP_DIR);
        // Virtual machines report the ForumOS name instead of the host's os.name.
        if (LinuxUtils.isVirtualMachine()) { 
            osDisplayName = OperatingSystem.FORUMOS.getName(); 
        } else { 
            osDisplayName = System.getProperty("os.name"); 
        }
        updateTempFileSystem();

        // Non-Linux hosts use the 16 GiB default, 17179869184 bytes.
        long diskSize = isLinux() ? getTmpDirSpace() : getDefaultDiskSize();
        fileSystemInfo = 
            new MemoryHandler("File System",
                              diskSize,
                              BinaryDataUnit.BYTES,
                              FileUtils2.TEMP_DIR);
    }
    
    public static synchronized void updateTempFileSystem() {
        long fsSize = 0;
        if (SystemUtil.isAppliance() && ramDiskDir.exists()) {
            try {
                // Only 80% of the ram disk is counted, so a 1 GiB disk gives 858993459 bytes. The
                // size stays 0 off the appliance, when the directory is missing, or when reading
                // its size fails.
                fsSize = (long)(DISK_USABLE_RATIO * FileUtils2.getSize(ramDiskDir));
            } catch (IOException e) {
                // Ignore
            }
        }
        tempFileSystemInfo= new MemoryHandler("Temp File System",
                                              fsSize,
                                              BinaryDataUnit.BYTES,
                                              ramDiskDir);
    }

    /**
     * Finds the largest mount whose required memory is below the given value
     * 
     * @param fileSize value compared against the required memory of each mount
     * @return best matching mount entry, or null if none matches
     */
    public static Mount findMountFor(long fileSize) {
        Mount result = null;
        for (Mount m : Mount.values()) {
            // The comparison is strict, so a fileSize equal to a mount's required memory does not
            // select it. On equal sizes the earlier enum constant wins, and null is returned when
            // no mount qualifies.
            if (fileSize > m.getRequiredMemory()) {
                if (result == null || m.getSize() > result.getSize()) {
                    result = m;
                }
            }
        }

        return result;
    }

    public static LicenseInfo readLicense() throws IOException {
        if (isAppliance()) {
            // Null is returned off the appliance or when no mount is found for the ram disk path.
            String lic = LinuxUtils.findMount(ramDiskDir.getAbsolutePath());
            if (!StringUtils.isEmpty(lic)) {
                return new LicenseInfo(lic);
            }
        }
        return null;
    }

    /**
     * Reset (unload) the ramdisk
     */
    public static void resetRamDisk() {
        try {
            // Any failure, including unmount errors, is swallowed.
            if (isAppliance()) {
                LinuxUtils.unmount(ramDiskDir.getAbsolutePath());
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    private SystemUtil() {
        // Prevents instantiation
    }

    /**
     * Return true if we are running on a Linux OS
     * 
     * @return true if Linux OS
     */
    public static boolean isLinux() {
        return isLinuxOs;
    }

    /**
     * Return true if we are running on windows.
     * 
     * @return true if Windows OS
     */
    public static boolean isWindows() {
        return isWindowsOs;
    }

    /**
     * Return true if we are running on a Solaris or Open Solaris OS
     * 
     * @return true if startup on any Sun OS
     */
    public static boolean isSunOs() {
        return isSunOs;
    }
    
    public static boolean isAix() {
        return isAixOs;        
    }
    
    public static boolean isAix64() {
        // The bitmode property is read only on AIX, thanks to the short-circuit.
        return isAixOs &&
                System.getProperty("com.ibm.vm.bitmode").equals("64"); 
    }
    
    public static boolean isHpUx() {
        return isHpUxOs;
    }
    
    public static boolean isHpUx64() {
        return isHpUxOs && 
                System.getProperty("sun.arch.data.model").equals("64"); 
    }    

    /**
     * Return true if we are running on a Mac OS X OS
     * 
     * @return true if startup on Mac OS
     */    
    public static boolean isMacOs() {
        return isMacOsX;        
    }

    /**
     * Returns true if this JVM is running on an appliance
     * @return true if running appliance
     */
    @ManagedOperation
    public static boolean isAppliance() {
        return isRootUser && isLinuxOs && isApplianceHome;
    }

    public static boolean isRoot() {
        return isRootUser;
    }    


    public static boolean isIbmVm() {
        return isIbmVendor;
    }

    private static String osVersionCache;
    public static String getOsRelease() {
        // Computed once and kept for the JVM's lifetime. On the appliance, /etc/issue is used only
        // when /etc/forumos-release is missing.
        if (osVersionCache == null) {
            if (SystemUtil.isAppliance()) {
                File f = new File("/etc/forumos-release");
                if (!f.exists()) {
                    f = new File("/etc/issue");
                }
                osVersionCache = parseOsRelease(null,f);
            } else {
                String name = System.getProperty("os.name");
                String ver = System.getProperty("os.version");
                osVersionCache = name + " " + ver;
            }
        }
        return osVersionCache;
    }


    static String parseOsRelease(ApplianceModel model, File f) {
        String lastLine = "";
        if (f.exists() && f.isFile() && f.canRead()) {
            try {
                lastLine = FileUtils2.readText(f);
                if (!StringUtils.isEmpty(lastLine)) {
                    // Newlines are removed, not replaced, so a multi-line file joins its lines:
                    // "ForumOS 3.1\nX" becomes "ForumOS 3.1X", which then fails to parse as a
                    // version.
                    lastLine = lastLine.trim()
                                       .replace("\n", "");
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        String result;
        // The file content is kept only if it starts with ForumOS and carries more than the bare
        // name; otherwise the version comes from the appliance model. A model matching no branch
        // yields "ForumOS " with a trailing space, which getOsVersionNumber reads as 2.2.
        if (StringUtils.isEmpty(lastLine) || !lastLine.startsWith(FORUMOS_NAME) || lastLine.equals(FORUMOS_NAME)) {
            result = FORUMOS_NAME + " ";
            ApplianceModel thisModel = model == null ? ApplianceDetector.getApplianceModel() : model;
            if (!thisModel.is15xxModel() && !thisModel.isLegacy()) {
                if (thisModel.is25xModel()) {
                    result += "2.2";
                } else if (thisModel.is3xModel()) {
                    result += "2.5";
                } else if (thisModel.is45xRevAModel()) {
                    result += "3.0";
                } else if (thisModel.is45xRevBModel()) {
                    result += "3.1";
                }
            } else { //Hardcoding version for 15xx and legacy models
                result += "1.0";
            }
        } else {
            result = lastLine;
        }
        return result;
    }

    /**
     * Gets the Appliance Manager via reflection.
     *
     * @return instance of ApplianceManager, or null if the class is not found or cannot be instantiated
     */
    public static Object getApplianceManager() {
        Stage result = null;
        // An absent class is expected and quietly yields null. Any other failure, including a
        // class that is not a Stage, is logged and also yields null.
        try {
            // The ApplianceManager class may not be on the class path
            result = instantiateManager("com.ralreza.system.ApplianceManager");
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (Exception x) {
            // Unable to instantiate appliance manager.
            logger.severe("SYSTEM_UTIL_FAILED_TO_RETRIEVE_AM", x);
        }
        return result;
    }


    /**
     * Invokes a method of the Appliance Manager by name via reflection.
     * Does nothing if the Appliance Manager is not available.
     *
     * @param methodName name of the method to invoke
     * @param paramClasses parameter types of the method
     * @param parameters arguments passed to the method
     * @throws IOException when underlying exceptions occur
     */
    public static void invokeApplianceMethod(String methodName,
                                                Class<?>[] paramClasses,
                                                Object[] parameters) throws IOException {
        Object applMgr = getApplianceManager();
        // Does nothing when the manager class is absent or could not be created.
        if (applMgr != null) {
            try {
                Method method = applMgr.getClass()
                                       .getMethod(methodName, paramClasses);
                method.invoke(applMgr,parameters);
            } catch (InvocationTargetException e) {
                // IOExceptions thrown by the target are rethrown unchanged; other causes are
                // wrapped with the cause kept.
                Throwable cause = e.getTargetException();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IOException(e.getMessage(), cause);
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException e) {
                // Reflection failures keep only the message, not the original exception.
                throw new IOException(e.getMessage());
            }
        }
    }

     /**
     * Utility method to instantiate PSC via reflection.
     *
     * @param  className PSC class name
     * @throws ClassNotFoundException on invalid class name
     * @throws NoSuchMethodException  when underlying reflection fails
     * @throws IllegalAccessException when underlying reflection fails
     * @throws InvocationTargetException when underlying reflection fails
     * @return psc instance
     */
    public static final Stage instantiateManager(String className)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Stage result;
        Class<?> pscClass = Class.forName(className);
        // Checked before the cast so that a wrong class fails with a message naming it.
        if (!Stage.class.isAssignableFrom(pscClass))
            throw new IllegalArgumentException("Invalid PSC: " +  className);
        result = invokeGetInstance(pscClass.asSubclass(Stage.class));
        return result;           
    }

    /**
     * Utility method to instantiate a PSC by invoking getInstance via refection
     *
     * @param  pscClass Stage class
     * @param  <T> Type of the Stage Subclass to instantiate
     * @throws NoSuchMethodException  when underlying reflection fails
     * @throws IllegalAccessException when underlying reflection fails
     * @throws InvocationTargetException when underlying reflection fails
     * @return psc instance
     */
    @SuppressWarnings("unchecked")
    public static final <T extends Stage> T invokeGetInstance(Class<T> pscClass)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        T result = null;
        // getInstance must be public, static and take no arguments, since it is looked up with
        // getMethod and invoked with a null target.
        Method getInstance = pscClass.getMethod(GET_INSTANCE_METHOD, NO_PARAM_TYPES);
        result = (T) getInstance.invoke(null, (Object[])null);
        return result;
    }

    public static boolean hasMgmtAddress() {
        NetworkInterfacePolicy pol = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        // False when no policy is available.
        return pol != null && !pol.getMgmtIpAddress()
                                  .isEmpty();
    }

    public static MemoryHandler getSystemMemoryInfo() {
        return systemMemoryInfo;
    }

    public static MemoryHandler getTempFileSystem() {
        return tempFileSystemInfo;
    }

    public static MemoryHandler getFileSystem() {
        return fileSystemInfo;
    }

    /**
     * Returns system name or ip address if system name is not set
     *
     * @return system name or ip address
     */
    public static final String getSystemName() {
        return SystemUtil.resolveSystemName(true);
    }

    /**
     * Returns system name
     *
     * @param fallback set to false to get the real value of the defined system name, otherwise fall back to the ip address
     * @return system name if fallback is set to false,
     * otherwise returns system name or ip address if system name is not set
     */
    public static final String resolveSystemName(boolean fallback) {
        NetworkInterfacePolicy pol = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        String result = pol == null ? "" : pol.getSystemName();
        // With fallback false an empty name is returned as is.
        if (StringUtils.isEmpty(result) && fallback) {
            result = getMgmtAddress();
        }
        return result;
    }

    public static final String getLocalHostName() {
        String result = null;
        try {
            result = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.finer("SYSTEM_UTIL_GET_HOSTNAME_FAIL", e);
        }
        return result;
    }

    /**
     * Returns ip address from network properties, or from local host if not defined.
     *
     * @return ip address
     */
    public static final String getMgmtAddress() {
        NetworkInterfacePolicy pol = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        String result = pol == null ? "" : pol.getIpForMgmtListeners();
        if ((StringUtils.isEmpty(result) || "0.0.0.0".equals(result)) && pol != null) {
            result = pol.getDeviceIpWan();
        }
        if (StringUtils.isEmpty(result) || "0.0.0.0".equals(result)){
            result = getLocalIp();
        }
        return result;
    }

    public static final String getLocalCanonicalHostName() {
        String result = "";
        try {
            result = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.finer("SYSTEM_UTIL_GET_CANONICAL_HOSTNAME_FAIL", e);
        }
        return result;
    }

    private static String getLocalIp() {
        String result = "";
        try {
            result = NetworkUtils.getHostAddress();
        } catch (UnknownHostException e) {
            logger.finer("SYSTEM_UTIL_GET_LOCAL_IP_FAIL", e);
        }
        return result;
    }

    public static final long getAvailableMemory(BinaryDataUnit inUnit) {
        Runtime rt = Runtime.getRuntime();
        // Collects first so freeMemory is closer to live data than to uncollected garbage.
        rt.gc();
        long usedMem = rt.totalMemory() - rt.freeMemory();
        // The heap still obtainable is max minus used, scaled by 0.8 and truncated. Example: max
        // 1000 MB, total 600, free 200 gives used 400 and 600 MB left, reported as 480 MB in
        // inUnit.
        return (long)(DISK_USABLE_RATIO * inUnit.convert(rt.maxMemory() - usedMem, BinaryDataUnit.BYTES));
    }

    public static void dumpThreads(OutputStream out) {
        PrintWriter w = null;
        try
        {
            final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            long [] allThreadIds = bean.getAllThreadIds();
            // Sorted so both sections list threads in id order.
            Arrays.sort(allThreadIds);
            // A depth of Integer.MAX_VALUE requests each thread's full stack.
            final ThreadInfo [] threadInfos = bean.getThreadInfo(allThreadIds, Integer.MAX_VALUE);
            w = new PrintWriter(out);

            w.println("[Summary]");
            w.print(StringUtils.rightPad("Id", ID_WIDTH));
            w.print(StringUtils.rightPad("State", STATE_WIDTH));    
            w.print(StringUtils.rightPad("BT", BLOCKED_TIME_WIDTH));
            w.print(StringUtils.rightPad("LckId", LOCK_ID_WIDTH));
            w.print("Name");
            w.println();

            for (ThreadInfo ti : threadInfos) {
                // Threads that ended after the ids were taken have no info
                if (ti == null) {
                    continue;
                }
                w.print(StringUtils.rightPad(Long.toString(ti.getThreadId()), ID_WIDTH));
                w.print(StringUtils.rightPad(ti.getThreadState().name(), STATE_WIDTH));
                w.print(StringUtils.rightPad(Long.toString(ti.getBlockedTime()) , BLOCKED_TIME_WIDTH));
                w.print(StringUtils.rightPad(Long.toString(ti.getLockOwnerId()) , LOCK_ID_WIDTH));
                w.print(StringUtils.rightPad(ti.getThreadName(), MAX_NAME_WIDTH));
                w.println();
            }
            w.println();
            
            long deadlockedIds[] = bean.findMonitorDeadlockedThreads();
            ThreadInfo [] deadlocks = null;
            // findMonitorDeadlockedThreads returns null when no thread is deadlocked, so the
            // section is then left out entirely.
            if (deadlockedIds != null) {
                w.println("[Deadlocks]");
                Arrays.sort(deadlockedIds);
                deadlocks = bean.getThreadInfo(deadlockedIds, Integer.MAX_VALUE);
            }
            if (deadlocks != null) {
                w.println("Deadlock threads");
                for (ThreadInfo ti : deadlocks) {
                    w.println(ti);
                }
                w.println();
            }
            w.println("[StackTraces]");
            for (ThreadInfo ti : threadInfos) {
                if (ti == null) {
                    continue;
                }
                w.println(ti);
                for (StackTraceElement ste : ti.getStackTrace()) {
                    w.println("    " + ste);
                }
                w.println();
            }
        } finally {
            // Closing the PrintWriter also closes the caller's stream, so out cannot be written to
            // after this call.
            if (w != null) {
                w.flush();
                w.close();
            }
        }
    }

    public static void dumpMap(Map<?,?> map, OutputStream out) {
        PrintWriter w = null;
        try
        {
            w = new PrintWriter(out);
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                w.println(key + " = " + value);
            }
        } finally {
            // As in dumpThreads, closing the writer closes out as well.
            if (w != null) {
                w.flush();
                w.close();
            }
        }
    }

    public static Map<String,String> getMemoryStats() {
        Runtime rt = Runtime.getRuntime();
        // Insertion order is kept so the stats print in this order.
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("freeMemory", formatDecimalSize(rt.freeMemory())); 
        result.put("totalMemory", formatDecimalSize(rt.totalMemory()));
        result.put("maxMemory", formatDecimalSize(rt.maxMemory()));
        
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        MemoryUsage usage = mem.getHeapMemoryUsage();
        result.put("heap init", formatDecimalSize(usage.getInit()));
        result.put("heap used", formatDecimalSize(usage.getUsed()));
        result.put("heap committed", formatDecimalSize(usage.getCommitted()));
        // getMax may be -1 when undefined, which formats as "-1B"; the same applies to the
        // non-heap max.
        result.put("heap max", formatDecimalSize(usage.getMax()));
        
        usage = mem.getNonHeapMemoryUsage();
        result.put("nonHeap init", formatDecimalSize(usage.getInit()));
        result.put("nonHeap used", formatDecimalSize(usage.getUsed()));
        result.put("nonHeap committed", formatDecimalSize(usage.getCommitted()));
        result.put("nonHeap max", formatDecimalSize(usage.getMax()));
        
        return result;
    }

    public static boolean isAmd64() {
        return isAmd64Arch;
    }

      /**
     * Use decimal units
     * 1kb = 1000bytes
     * 
     * @param freeMemory size in bytes
     * @return formatted size
     */    
    public static String formatDecimalSize(long freeMemory) {
        // Thresholds use powers of 1000. Example: 999 gives "999B" and 1500 gives "1.5KB". Values
        // just under a boundary round up, so 999999 prints "1000KB".
        if (freeMemory < DecimalDataUnit.KILOBYTES.toBytes(1)) {
            return freeMemory + "B";
        } else if (freeMemory < DecimalDataUnit.MEGABYTES.toBytes(1)) {
            // DecimalFormat is not thread-safe, so every use of the shared instance locks it.
            synchronized (sizeFormat) {
                return sizeFormat.format(1.0 * freeMemory/DecimalDataUnit.KILOBYTES.toBytes(1)) + "KB";
            }
        } else if (freeMemory < DecimalDataUnit.GIGABYTES.toBytes(1)) {
            synchronized (sizeFormat) {
                return sizeFormat.format(1.0 * freeMemory/DecimalDataUnit.MEGABYTES.toBytes(1)) + "MB";
            }
        } else {
            synchronized (sizeFormat) {
            return sizeFormat.format(1.0 * freeMemory/DecimalDataUnit.GIGABYTES.toBytes(1)) + "GB";
            }
        }
    }

    /**
     * Use binary units
     * 1kB = 1024B
     * 
     * @param freeMemory size in bytes
     * @return formatted size
     */
    public static String formatBinarySize(long freeMemory) {
        // Same as formatDecimalSize but with powers of 1024: 1536 gives "1.5KB".
        if (freeMemory < BinaryDataUnit.KILOBYTES.toBytes(1)) {
            return freeMemory + "B";
        } else if (freeMemory < BinaryDataUnit.MEGABYTES.toBytes(1)) {
            synchronized (sizeFormat) {
                return sizeFormat.format(1.0 * freeMemory/BinaryDataUnit.KILOBYTES.toBytes(1)) + "KB";
            }
        } else if (freeMemory < BinaryDataUnit.GIGABYTES.toBytes(1)) {
            synchronized (sizeFormat) {
                return sizeFormat.format(1.0 * freeMemory/BinaryDataUnit.MEGABYTES.toBytes(1)) + "MB";
            }
        } else {
            synchronized (sizeFormat) {
                return sizeFormat.format(1.0 * freeMemory/BinaryDataUnit.GIGABYTES.toBytes(1)) + "GB";
            }
        }
    }

    public static boolean isDevelEnabled() {
        return Boolean.getBoolean(DEVEL_PROPERTY);
    }

    protected static long getTmpDirSpace() {
        long total = 0;
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        try {
            total = FileUtils2.getSize(tempDir);
        } catch (IOException e) {
            // Ignore
        }
        // A failed or zero size read falls back to the 16 GiB default.
        if (total == 0) {
            total = getDefaultDiskSize();
        }
        return total;
    }

    /**
     * Get the floating point representation of the version information of the OS from the
     * OS release string.
     * @return version number, 2.2 if it cannot be parsed
     */
    public static double getOsVersionNumber() {
        double result;
        String issue = getOsRelease();
        // Exactly two space-separated parts are needed. "ForumOS 3.2" gives 3.2, while "ForumOS "
        // yields one part and "Windows 10 10.0" three, both falling back to 2.2. Non-appliance
        // strings such as "Linux 5.15.0" split in two but fail parseDouble, which also gives 2.2.
        String[] parts = issue.split(" ");
        if (parts.length != 2) {
            result = 2.2;
        } else {
            try {
                result = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                result = 2.2;
            }
        }
        return result;
    }

    protected static long getDefaultDiskSize() {
        return BinaryDataUnit.GIGABYTES.toBytes(DEFAULT_DISK_SIZE_GB);
    }


    /**
     * Check if running as root or on windows
     * @return true if running as root or on windows
     */
    public static boolean isApplianceOrWindows() {
        // Any root user counts, on any OS, not only on the appliance.
        return SystemUtil.isRoot() || SystemUtil.isWindows();
    }

    /**
     * Format CPU load with one fraction digit
     * @return CPU load
     */
    public static String getCpuLoadText() {
        return formatPercent(getCpuLoad());
    }

    public static double getCpuLoad() {
        if (isLinux()) {
            return ServerLoad.cpuUsage();
        } else if (isWindows()) {
            return WindowsLoadReader.readLoad();
        } else if (isMacOs()) {
            return CpuMonitor.getCpuUsage();
        } else {
            // Other operating systems report a load of 0.
            return 0.;
        }
    }

    /**
     * Formats the double value as a percent string
     * @param load   the fraction value
     * @return the formatted string
     */
    public static String formatPercent(double load) {
        String res;
        // Locked because DecimalFormat is not thread-safe. Example: 0.1234 formats as "12.3%" and
        // 0 as "0.0%".
        synchronized(percentFormat) {
           res = percentFormat.format(load);
        }
        return res;
    }

    /**
     * Returns the ForumOS name on a virtual machine, otherwise the os.name system property.
     *
     * @return os display name
     */
    public static String getOsName() {
        return osDisplayName;
    }

    public static String getUuid() {
        // Cached only once non-null. A container is checked before a virtual machine, and an
        // IOException falls back to the first MAC address.
        if (uuid == null) {
            try {
                if (ContainerDetector.isContainer()) {
                    uuid = ContainerDetector.getContainerUuid();
                } else if (LinuxUtils.isVirtualMachine()){
                    uuid = LinuxUtils.getSystemUuid();
                } else {
                    uuid = NetworkUtils.getFirstMacAddress();
                }
            } catch (IOException e) {
                logger.warning("SESSFILT_UNABLE_TO_GET_UUID", e);
                uuid = NetworkUtils.getFirstMacAddress();
            }
        }
        return uuid;
    }

    /**
     * Loads the IPMI kernel modules and drives the chassis identify LED through ipmitool.
     */
    private static final class IpmiBlinker {

        /**
         * Created on first access to INSTANCE. Class initialisation runs the modprobe calls once
         * per JVM, even with concurrent callers. A failed modprobe is only logged and not retried,
         * because the instance still exists.
         */
        public static final IpmiBlinker INSTANCE = new IpmiBlinker();
        private static final String MODPROBE_PATH = "/sbin/modprobe";

        private IpmiBlinker() {
            try {
                ProcessExecutor.runForOutputChecked(new String[] { MODPROBE_PATH, "ipmi_si" }, true);
                ProcessExecutor.runForOutputChecked(new String[] { MODPROBE_PATH, "ipmi_devintf" }, true);
            } catch (Exception e) {
                logger.warning("SYSTEM_UTIL_BLINK_MODPROBE_FAIL", e);
            }
        }

        public final void reset() {
            // Intentionally empty; the first access to INSTANCE loads the IPMI modules
        }

        public final void blink(int aDelay) {
            // A negative delay is passed to ipmitool as "force"; otherwise the value is the
            // identify interval.
            String delay = (aDelay >= 0) ? Integer.toString(aDelay) : "force";
            try {
                ProcessExecutor.runForOutputChecked(new String[] { "/forum/bin/ipmitool", "chassis", "identify", delay }, true);
            } catch (Exception e) {
                logger.warning("SYSTEM_UTIL_BLINK_IPMITOOL_FAIL", e);
            }
        }
    }

    public static final void blinkOff() {
        if (isIpmiSupported()) {
            // This only loads the IPMI modules on first use; no ipmitool command is sent here.
            IpmiBlinker.INSTANCE.reset();
        }
    }

    public static final boolean isIpmiLoaded() throws IOException {
        String out = ProcessExecutor.runForOutputChecked(new String[] { "/bin/sh", "-c", LSMOD_IPMI_COMMAND }, true);
        return (!StringUtils.isEmpty(out) && out.contains("ipmi_si"));

    }

    public static final void blinkLed(int aDelay) {
        if (isIpmiSupported()) {
            IpmiBlinker.INSTANCE.blink(aDelay);
        }
    }

    /**
     * Reduced mode runs the server with the failover manager among the mandatory level-2
     * providers; it is switched on with the system property com.ralreza.reducedMode=true.
     *
     * @return true in reduced mode
     */
    public static boolean isReducedMode() {
        return Boolean.getBoolean(REDUCED_MODE_PROPERTY);
    }

    /**
     * Checks if the host runs a Linux release of at least the minimum supported version.
     *
     * @return true on a supported Linux platform
     */
    public static boolean isSupportedLinux() {
        return isLinux() && getOsVersionNumber() >= MIN_SUPPORTED_OS_VERSION;
    }

    /**
     * Checks if IPMI is supported.
     *
     * @return can run ipmitool
     */
    public static final boolean isIpmiSupported() {
        // The 2.2 fallback from getOsVersionNumber is below the 3.2 threshold, so an unreadable
        // release string disables IPMI.
        return isAppliance() && !LinuxUtils.isVirtualMachine() && getOsVersionNumber() >= MIN_SUPPORTED_OS_VERSION ;
    }
    
    protected static final OperatingSystemMXBean getOperatingSystemBean() {
        java.lang.management.OperatingSystemMXBean osMxBean = ManagementFactory.getOperatingSystemMXBean();
        // Only JVMs exposing the com.sun extension of the bean pass; others get an
        // IllegalStateException.
        if (!(osMxBean instanceof OperatingSystemMXBean))
            throw new IllegalStateException("operatingSystemMXBean is an instance of "
                    + osMxBean.getClass().getName() 
                    + ", but not an instance of "
                    + OperatingSystemMXBean.class.getName());
        return (OperatingSystemMXBean)osMxBean;              
    }
    
    public static final long getFreePhysicalMemory() {
        System.gc();
        return getOperatingSystemBean().getFreePhysicalMemorySize();        
    }
    
    public static final long getTotalPhysicalMemory() {
        return getOperatingSystemBean().getTotalPhysicalMemorySize();
    }
}
