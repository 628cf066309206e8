package com.ralreza.util;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.XmlServer;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.network.HostEntry;
import com.ralreza.system.HardwareDetector;
import com.ralreza.util.function.ThrowingSupplier;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Class that contains various utility methods for Linux.
 *
 * @see SystemUtil
 */
@ManagedOperation(enabled=false)
public final class LinuxUtils
{
    public static final String RPM_PATH = "/bin/rpm";
    /**
     * The doubled percent sign is a String.format escape, so formatting this with a package path
     * gives "/bin/rpm -qp --qf %{ARCH} <path>". queryRpmArch builds the same command as separate
     * arguments instead.
     */
    public static final String RPM_ARCH_QUERY_FORMAT = RPM_PATH + " -qp --qf %%{ARCH} %s";
    public static final String RPM_INFO_FORMAT = RPM_PATH + " -qp --info %s";
    /**
     * The location is chosen once, at class load: "/bin/traceroute" when SystemUtil.isAmd64() is
     * true, otherwise "/usr/sbin/traceroute".
     */
    private static final String TRACEROUTE_PATH = SystemUtil.isAmd64() ? "/bin/traceroute" : "/usr/sbin/traceroute";
    public static final String VIRTUAL_MACHINE_PRODUCT = "Virtual Machine";
    public static final String STOP_ACTION = "stop";
    public static final String START_ACTION = "start";
    public static final String RESTART_ACTION = "restart";
    public static final String SAVE_ACTION = "save";

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    // Fields used in service-related methods
    private static final int SHUTDOWN_RUNLEVEL = 0;
    /**
     * Runlevels handed straight to telinit by runTelinit: 6 reboots, and SHUTDOWN_RUNLEVEL (0)
     * powers off.
     */
    private static final int REBOOT_RUNLEVEL = 6;
    /**
     * getNtpServiceName picks between these two names. It uses chronyd when chrony is in use and
     * ntpd otherwise.
     */
    private static final String NTPD_SERVICE = "ntpd";
    private static final String CHRONYD_SERVICE = "chronyd";
    private static final String IPTABLES_SERVICE = "iptables";

    // Fields used in DNS-related methods
    private static final String RESOLV_CONF_PATH = "/etc/resolv.conf";

    // Fields used in NTP-related methods
    private static final String NTP_CONF_PATH = "/etc/ntp.conf";
    private static final String CHRONY_CONF_PATH = "/etc/chrony.conf";

    // Used for VMWare detection
    public static final String VMWARE_VENDOR = "VMware, Inc.";

    // Fields used in HOSTS file related methods
    private static final String HOSTS_PATH = "/etc/hosts";

    // Filesystem path to the system uptime information.
    private static final String UPTIME_PATH = "/proc/uptime";

    // FS constants
    private static final String GATHER_INFO_SCRIPT = "/forum/bin/GatherInfo.sh";

    // Mount utilities used by the appliance
    private static final String MOUNT_PATH = "/bin/mount";

    // Configuration files used for the IPv6 settings
    private static final String MODPROBE_CONF_PATH = "/etc/modprobe.conf";
    private static final String SYSCTL_CONF_PATH = "/etc/sysctl.conf";

    // The modprobe.conf aliases that disable ipv6 support
    private static final String IPV6_DISABLE_ALIAS = "alias ipv6 off\n";
    /**
     * Unlike IPV6_DISABLE_ALIAS, this has no trailing newline, so removing it leaves its line
     * break in modprobe.conf.
     */
    private static final String NET_PF10_DISABLE_ALIAS = "alias net-pf-10 off";

    // Used for Xen, Hyper-V and EC2 detection
    public static final String XEN_VENDOR = "Xen";
    public static final String MICROSOFT_VENDOR = "Microsoft Corporation";
    public static final String AMAZON_VENDOR = "amazon";

    // File system type of the RAM disk
    public static final String TMPFS_TYPE = "tmpfs";

    // sysctl keys for the IPv6 settings
    public static final String IPV6_ALL_DISABLE_KEY = "net.ipv6.conf.all.disable_ipv6";
    /**
     * setIpv6Disabled always writes both keys together with the same value. The ALL key also marks
     * where existing sysctl.conf content is cut off.
     */
    public static final String IPV6_DEFAULT_DISABLE_KEY = "net.ipv6.conf.default.disable_ipv6";

    public static final String TIMEDATECTL_PATH = "/usr/bin/timedatectl";

    // Host name used in the hosts file when the system name is not valid
    public static final String DEFAULT_HOST_NAME = "ForumSentry";

    /**
     * Matched case-insensitively as a prefix of the DMI system UUID to recognise an EC2 instance.
     */
    public static final String EC2_VENDOR = "EC2";

    static
    {
        // Runs once at class load. Any Throwable, including UnsatisfiedLinkError for a missing
        // library, is logged and swallowed so the class still loads. The native methods below then
        // fail only when they are called.
        try {
            // Load native library only on the appliance
            if (SystemUtil.isAppliance()) {
                System.loadLibrary("aml"); //$NON-NLS-1$
            }
        }
        catch (Throwable e) {
            // Continue if the lib wasn't found.
            LOG.severe("LINUX_UTILS_LOAD_FAILED", e);
        }
    }

    /**
     * Default private constructor.
     */
    private LinuxUtils()
    {
    }

    /**
     * Return an integer representing the hardware crypto accelerator status.
     *
     * @return  The state of the hardware crypto accelerator.
     */
    @ManagedOperation
    public static final native int getCryptoHwStatus();

    /**
     * Activates the hardware crypto accelerator.
     *
     * @return  Integer representing success or failure.
     */
    @ManagedOperation
    public static final native int enableCryptoHw();

    /**
     * De-activates the hardware crypto accelerator.
     *
     * @return  Integer representing success or failure.
     */
    @ManagedOperation
    public static final native int disableCryptoHw();

    /**
     * Gets the current state of the crypto accelerator.
     *
     * @return  The state of the crypto accelerator.
     */
    @ManagedOperation
    public static final native String getCryptoHwStats();

    /**
     * Starts the NTP service.
     *
     * @throws IOException  If use of the service command fails.
     * @throws InterruptedException  If the thread is interrupted while waiting on the Process.
     */
    public static final void startNtpService() throws IOException, InterruptedException
    {
        startService(getNtpServiceName());
    }

    /**
     * Falls back to ntpd when isChronyInUse throws NumberFormatException, so service commands
     * still get a name to act on.
     */
    private static String getNtpServiceName() {
        try {
            return isChronyInUse() ? CHRONYD_SERVICE : NTPD_SERVICE;
        } catch(NumberFormatException e) {
            return NTPD_SERVICE;
        }
    }

    /**
     * Checks if chrony is in use by the operating system version
     * @return true if chrony is in use or false if ntpd is in use
     */
    public static boolean isChronyInUse() {
        // OS version 5.0 and above means chrony, so 4.9 maps to ntpd and 5.0 to chronyd. A
        // NumberFormatException from the version lookup reaches callers of this method directly;
        // only getNtpServiceName catches it.
        return SystemUtil.getOsVersionNumber() >= 5.0;
    }

    /**
     * Restarts the NTP service.
     *
     * @throws IOException  If use of the service command fails.
     * @throws InterruptedException  If the thread is interrupted while waiting for the execution of the script.
     */
    public static final void restartNtpService() throws IOException, InterruptedException
    {
        restartService(getNtpServiceName());
    }

   /**
     * Stops the NTP service.
     *
     * @throws IOException  If use of the service command fails.
     * @throws InterruptedException  If the thread is interrupted while waiting for the service command execution.
     */
    public static final void stopNtpService() throws IOException, InterruptedException
    {
        stopService(getNtpServiceName());
    }

    /**
     * Restarts the NTP service.
     *
     * @throws IOException  If use of the service command fails.
     * @throws InterruptedException  If the thread is interrupted wile waiting for the NTP service restart
     */
    public static final void restartNtpAfterConfig()
        throws IOException, InterruptedException
    {
        restartNtpService();
    }

    /**
     * Restarts the iptables service.
     *
     * @throws IOException  If use of the service command fails.
     * @throws InterruptedException  If the thread is interrupted wile waiting for the iptables service restart
     */
    public static final void restartIptables() throws IOException, InterruptedException
    {
        runServiceCommand(IPTABLES_SERVICE, RESTART_ACTION);
    }

    /**
     * Saves the iptables configuration.
     *
     * @throws IOException  If use of the service command fails.
     * @throws InterruptedException  If the thread is interrupted wile waiting for the iptables service command
     */
    public static final void saveIptables() throws IOException, InterruptedException
    {
        runServiceCommand(IPTABLES_SERVICE, SAVE_ACTION);
    }

    /**
     * Restarts the given service.
     *
     * @param   serviceName  The name of the service to be restarted.
     *
     * @throws  IOException          If the service restart fails to run.
     * @throws  InterruptedException If the thread got interrupted while waiting for the service restart execution.
     */
    public static final void restartService(String serviceName) throws IOException, InterruptedException
    {
        runServiceCommand(serviceName, RESTART_ACTION);
    }

   /**
     * Stops the given service.
     *
     * @param   serviceName  The name of the service to be stopped.
     *
     * @throws  IOException          If the service stop fails to run.
     * @throws  InterruptedException If the thread got interrupted while waiting for the service stop execution.
     */
    public static final void stopService(String serviceName) throws IOException, InterruptedException
    {
        runServiceCommand(serviceName, STOP_ACTION);
    }

    /**
     * Starts the given service.
     *
     * @param   serviceName  The name of the service to be started.
     *
     * @throws  IOException          If the service start fails to run.
     * @throws  InterruptedException If the thread got interrupted while waiting for the service start execution.
     */
    public static final void startService(String serviceName) throws IOException, InterruptedException
    {
        runServiceCommand(serviceName, START_ACTION);
    }

    /**
     * Runs a service command to perform an action on a service. This assumes that {@code service service action} will not fail.
     *
     * @param serviceName  The name of the service about which to perform the action.
     * @param action       The action to perform on the service.
     *
     * @throws IOException           If the service command fails to run.
     * @throws InterruptedException  If this thread was interrupted while waiting for the service command to complete.
     */
    public static final void runServiceCommand(String serviceName, String action) throws IOException, InterruptedException
    {
        // The exit code of the service command is discarded. A failed action raises nothing; only
        // a failure to launch the process throws.
        runForExitCode("/sbin/service", serviceName, action);
    }

    /**
     * Runs the given command with its arguments passed separately and waits for it to complete.
     *
     * @param command  The executable followed by its arguments.
     *
     * @return  The exit code of the process.
     *
     * @throws IOException           If the command fails to run.
     * @throws InterruptedException  If this thread was interrupted while waiting for the command to complete.
     */
    private static int runForExitCode(String... command) throws IOException, InterruptedException
    {
        // stderr is merged into stdout so a single stream has to be drained. The output is read to
        // the end and thrown away before waitFor. Without this, a command that fills the pipe
        // buffer would block and waitFor would not return.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            StreamUtils.copy(in, new ByteArrayOutputStream());
        }
        return process.waitFor();
    }

    /**
     * Halts the operating system immediately and powers off the system.
     *
     * @throws  IOException  If the command to shutdown the system fails.
     */
    public static final void halt() throws IOException
    {
        runTelinit(SHUTDOWN_RUNLEVEL);
    }

    /**
     * Reboot the operating system immediately.
     *
     * @throws  IOException  If the command to reboot the system fails.
     */
    public static final void reboot() throws IOException
    {
        runTelinit(REBOOT_RUNLEVEL);
    }

    /**
     * Runs the telinit command at the specified runlevel.
     *
     * @param   runlevel  The runlevel to switch the system to.
     *
     * @throws  IOException  If changing the system runlevel fails.
     */
    private static final void runTelinit(int runlevel) throws IOException
    {
        // The process is started but not waited on, so a nonzero exit from telinit is not
        // reported. The runlevel is an int, so the single-string exec needs no quoting.
        Runtime.getRuntime().exec("/sbin/telinit " + runlevel);
    }

    /**
     * Updates the system time to match the given {@code date}. When chrony is in use, NTP is stopped before {@code date} is set and started again after.
     *
     * @param  date  The value to set the system time to.
     *
     * @throws  IOException           If the date command fails.
     * @throws  InterruptedException  If the thread is interrupted while waiting for the NTP services.
     */
    public static final void setSystemTime(Date date) throws IOException, InterruptedException
    {
        Date startTime = new Date();
        // timedatectl is used only when it exists and the process is not in a container; otherwise
        // /bin/date is used. TimeCommand formats the date for whichever tool is chosen.
        boolean useTimedatectl = new File(TIMEDATECTL_PATH).exists() && !ContainerDetector.isContainer();
        final TimeCommand timeCommand = useTimedatectl ? TimeCommand.TIME_DATE_CTL :  TimeCommand.DATE;
        String dateTime = timeCommand.formatDateTime(date);
        
        // Evaluated once, so the stop below and the start in the finally block are always decided
        // by the same answer.
        boolean isCryptoChrony = isChronyInUse();

        try
        {
            if (isCryptoChrony)
            {
                stopNtpService();
            }

            if (useTimedatectl) {
                ProcessExecutor.runForOutputChecked(new String[]{TIMEDATECTL_PATH, "set-time", dateTime}, true);
            } else {
                ProcessExecutor.runForOutputChecked(new String[]{"/bin/date", dateTime}, true);
            }
        }
        finally
        {
            // Restarts NTP even when setting the time throws, so this method does not leave the
            // service stopped after a failed date command.
            if (isCryptoChrony)
            {
                startNtpService();
            }
        }

        // startTime was taken before the clock change. The log pairs the old time with the new
        // one, and timer listeners receive the pre-change reference.
        LOG.info("LINUX_UTILS_SYSTEM_TIME_UPDATE", new Object[]{startTime, new Date()});

        TimerEventManager.getInstance().notifyTimeChanged(startTime);
    }

    /**
     * Runs the NTP command to synchronize system time.
     *
     * @param  servers  A comma-delimited list of servers to use
     *
     * @return  The output of the command.
     *
     * @throws  IOException           If the ntpdate fails.
     * @throws  InterruptedException  If this thread is interrupted while waiting for the ntpdate to finish.
     */
    public static final ProcessExecutor.ProcessResult runNtpdate(String servers) throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<String>();

        boolean isChronyInUse = isChronyInUse();

        if (isChronyInUse) {
            command.add("/usr/sbin/chronyd");
            command.add("-q");
        }
        else {
            command.add("/usr/sbin/ntpdate");
            command.add("-u");
        }

        // A null or empty list runs the command with no servers. Entries are not trimmed, so "a,
        // b" passes " b" with its leading space.
        if(!StringUtils.isEmpty(servers)) {
            for(String server : servers.split(","))
            {
                if(isChronyInUse) {
                    command.add("server " + server + " iburst");
                }
                else {
                    command.add(server);
                }
            }
        }

        return ProcessExecutor.runProcessResult(command.toArray(new String[0]), null, false);
    }

    /**
     * Configures the DNS addresses used by the system.
     *
     * @param  nameservers  The list of comma-delimited IP addresses of the new nameservers
     * @param  searchDomain  The search domain to use for hostname lookups
     *
     * @throws  IOException  if the configuration file could not be updated
     */
    public static final void configureDns(String nameservers, String searchDomain) throws IOException
    {
        try {
            LOG.fine("LINUX_UTILS_CONFIGURING_DNS"); //$NON-NLS-1$
            writeFile(RESOLV_CONF_PATH, buildDnsConfig(nameservers, searchDomain));
        }
        catch (IOException e) {
            LOG.warning("LINUX_UTILS_FAILURE_CONFIGURING_DNS", e); //$NON-NLS-1$
            throw e;
        }
    }

    /**
     * Builds the contents of the network config file.
     *
     * @param  nameservers  The comma-delimited list of nameservers to include.
     * @param  searchDomain  The search domain to use for dns lookups
     * @return  The contents of the network configuration file.
     */
    public static final String buildDnsConfig(String nameservers, String searchDomain)
    {
        return ResourceBundleWrapper.LOGGING.getString("LINUX_UTILS_DNS_CONFIG_TEMPLATE",
                                                       new Object[]{
                                                       StringUtils.isEmpty(nameservers) ? new Integer(0) : new Integer(1),
                                                       nameservers,
                                                       StringUtils.isEmpty(searchDomain) ? new Integer(0) : new Integer(1),
                                                       searchDomain});
    }

    /**
     * Modifies the ntp configuration file.
     *
     * @param  servers  The comma-delimited list of servers to add to the NTP configuration file.
     */
    public static final void configureNtp(String servers)
    {
        try {
            // Write the new configuration file
            if (LOG.isFineEnabled()) {
                LOG.fine("LINUX_UTILS_CONFIGURING_NTP"); //$NON-NLS-1$
            }

            // Each comma-separated server becomes its own line, so "a,b" gives "server a\nserver
            // b\n". A null or empty list gives "", which formatNtpConfig turns into flag 0.
            StringBuilder serverList = new StringBuilder();
            if(!StringUtils.isEmpty(servers)) {
                for(String server : servers.split(","))
                {
                    serverList.append("server ").append(server).append("\n");
                }
            }
            String newConfig = buildNtpConfig(serverList.toString());
            // The path is picked by the same isChronyInUse check that formatNtpConfig uses to pick
            // the template.
            String ntpConfPath = isChronyInUse() ? CHRONY_CONF_PATH : NTP_CONF_PATH;
            writeFile(ntpConfPath, newConfig);

            // The service is restarted only once ApplianceManager reports finished. Before that,
            // the new file is written but not applied.
            if (isApplianceManagerEnabled()) {
                restartNtpAfterConfig();
            }
        }
        catch (InterruptedException | IOException e) {
            // Failures are logged and not rethrown, unlike in configureDns and configureHosts.
            LOG.warning("LINUX_UTILS_FAILURE_CONFIGURING_NTP", e); //$NON-NLS-1$
        }
    }

    /**
     * Any exception while creating or querying the manager counts as not finished.
     */
    private static boolean isApplianceManagerEnabled() {
        try {
            return SystemUtil.instantiateManager("com.ralreza.system.ApplianceManager").isFinished();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks what version of ntp is running (classic vs chrony) and returns the corresponding configuration file.
     *
     * @param  servers  Comma-delimited list of NTP servers.
     * @return  The contents of the ntp configuration file.
     * @throws  IOException  if a configuration file couldn't be read
     */
    public static final String buildNtpConfig(String servers)
        throws IOException
    {
        return formatNtpConfig(isChronyInUse(), servers);
    }

    /**
     * Loads the correct NTP configuration file and populates it with the given servers.
     *
     * @param  chronyInUse  to control loading a configuration file based on chrony or ntp use
     * @param  servers  Comma-delimited list of NTP servers.
     * @return  The contents of the ntp configuration file.
     * @throws  IOException  if a configuration file couldn't be read
     */
    static final String formatNtpConfig(boolean chronyInUse, String servers)
        throws IOException
    {
        // Templates are class-path resources beside this class. {0} is 0 when servers is empty and
        // 1 otherwise; {1} is the server text itself.
        String configFile = chronyInUse? "chrony.conf" : "ntp.conf";
        return MessageFormat.format(FileUtils2.readString(LinuxUtils.class.getResourceAsStream(configFile)),
                                    StringUtils.isEmpty(servers) ? 0 : 1,
                                    servers);
    }

    /**
     * Deletes the resolv.conf file.
     */
    public static final void deleteResolvConf()
    {
        // The result of delete is ignored, so a missing file is not an error.
        new File(RESOLV_CONF_PATH).delete();
    }

    /**
     * Updates the Host entries in the hosts file to the given mapping value.
     *
     * @param  domain  The domain to use in the /etc/hosts configuration as well as the hostname in all entries.
     * @param  hostMappings  The map of hostname to ip address mappings.
     *
     * @throws  IOException  If the configuration file fails to be updated.
     */
    public static final void configureHosts(String domain, Map<String, HostEntry> hostMappings)
        throws IOException
    {
        try {
            LOG.fine("LINUX_UTILS_CONFIGURING_HOSTS");
            writeFile(HOSTS_PATH,
                      buildHostsConfig(domain, hostMappings));
        }
        catch (IOException e) {
            LOG.severe("LINUX_UTILS_FAILURE_CONFIGURING_HOSTS", e);
            throw e;
        }
    }

    /**
     * Builds a template for the /etc/hosts file.
     *
     * @param  domain  The domain to use in the /etc/hosts configuration as well as the hostname in all entries.
     * @param  hostMappings  The map of hostname to ip address mappings.
     *
     * @return  A String representing the /etc/hosts configuration.
     */
    public static final String buildHostsConfig(String domain, Map<String, HostEntry> hostMappings)
    {
        final String hostName;
        String systemName = SystemUtil.resolveSystemName(false);
        // DEFAULT_HOST_NAME is used only when the system name is neither a valid single label nor
        // a valid host name.
        if (!AddressValidator.isValidLabel(systemName) &&
            !AddressValidator.isHostname(systemName)) {
            hostName = DEFAULT_HOST_NAME;
        }
        else {
            hostName = systemName;
        }
        // The domain flag tells the template whether a domain is present. The joined value is
        // built either way, for example domain "example.com" and host "gw1" give
        // "example.com\tgw1".
        return ResourceBundleWrapper.LOGGING.getString("LINUX_UTILS_HOSTS_CONFIG_TEMPLATE",
                                                       new Object[]{
                                                       StringUtils.isEmpty(domain) ? new Integer(0) : new Integer(1),
                                                       domain + "\t" + hostName,
                                                       formatHostEntries(hostMappings)});
    }

    /**
     * Formats the provided HostEntry objects into lines to be placed in the /etc/hosts file.
     *
     * @param  hostMappings  The map of hostname to ip address mappings.
     *
     * @return  The formatted ip-to-hostname mappings, one per line.
     */
    private static final String formatHostEntries(Map<String, HostEntry> hostMappings)
    {
        StringBuilder entries = new StringBuilder();
        // Writes one "ip<TAB>hostname" line per map value, in the map's iteration order. The map
        // keys are not used.
        for(HostEntry entry : hostMappings.values())
        {
            entries.append(entry.getIpAddress()).append("\t").append(entry.getHostname()).append("\n");
        }
        return entries.toString();
    }

    /**
     * Writes the given file with the given contents.
     *
     * @param  path  The path of the file to write.
     * @param  contents  The contents to write to the file.
     *
     * @throws  IOException  If a failure in writing or closing the file occurs.
     */
    private static final void writeFile(String path, String contents) throws IOException
    {
        // Every configuration file written by this class goes through here, so contents are always
        // UTF-8 encoded.
        FileUtils2.writeBytes(new File(path), StringUtils.getUtf8Bytes(contents), false);
    }

    /**
     * Gets the disk usage for the given path.
     *
     * @param path A path to check.
     *
     * @return a string of disk usage (the output of "df -P path") or an empty string if not a Linux system.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static String getDiskUsage(String path) throws IOException
    {
        String du = "";

        if (SystemUtil.isLinux()) {
            // "-P" asks df for POSIX output, which keeps each filesystem on a single line.
            du = ProcessExecutor.runForOutput(new String[]{"/bin/df", "-P", path});
        }
        return du;
    }

    /**
     * Mounts a tmpfs based on the requested size in gigabytes
     *
     * @param sizeInGb  The size of the tmpfs volume in gigabytes
     * @throws IOException  If it fails to mount the volume
     */
    public static final void mountTmpfs(int sizeInGb) throws IOException
    {
        if (SystemUtil.isAppliance()) {
            // For example, sizeInGb 4 gives the mount option "size=4g". The tmpfs is mounted on
            // SystemUtil.ramDiskDir.
            String size = "size=" + sizeInGb + "g";
            ProcessExecutor.runForOutput(new String[] {MOUNT_PATH, "-t", TMPFS_TYPE, "-o", size, TMPFS_TYPE, SystemUtil.ramDiskDir.getAbsolutePath()});
        }
    }

    /**
     * Un-mounts a file system.
     *
     * @param directory the root directory of the mount to be unmounted.
     * @throws IOException  If it fails to un-mount the volume
     */
    public static final void unmount(String directory) throws IOException
    {
        if (SystemUtil.isAppliance()) {
            ProcessExecutor.runForOutput(new String[] {"/bin/umount", directory});
        }
    }

    /**
     * Looks up the mount of the given directory.
     *
     * @param directory The directory to look up.
     * @return the output of findmnt, or an empty string if not on the appliance.
     * @throws IOException  If the findmnt command fails.
     */
    public static String findMount(String directory) throws IOException
    {
        if (SystemUtil.isAppliance()) {
            // "-n" suppresses the findmnt column heading, so the output holds only mount rows.
            return ProcessExecutor.runForOutput(new String[] {"/bin/findmnt", "-n", directory});
        }
        return "";
    }

    /**
     * Clears the Java inet cache for DNS lookups.
     *
     * @throws  Exception  If reading/writing the values into the cache data structures fails.
     */
    public static final void clearDnsCache()
        throws Exception
    {
        // Clears three private static InetAddress fields by reflection: the cached local host, the
        // name cache and its expiry set. The field names depend on JDK internals, so
        // NoSuchFieldException reaches the caller where they differ. An exception on any step
        // leaves the remaining caches uncleared.
        getCachedLocalHostField().set(null,
                                      null);

        getInetAddressCache().clear();
        getInetExpirySet().clear();

        LOG.info("LINUX_UTILS_DNS_CACHE_FLUSH");
    }

    /**
     * Gets the Set containing expiration information for the DNS cache.
     *
     * @return  the expiration Set.
     *
     * @throws  NoSuchFieldException  If the expiry field could not be found.
     * @throws  IllegalAccessException  If the expiry field could not be read.
     */
    @SuppressWarnings("unchecked")
    public static Set<?> getInetExpirySet()
        throws NoSuchFieldException, IllegalAccessException
    {
        // These are static fields, hence get(null).
        final Field expiredSet = InetAddress.class.getDeclaredField("expirySet");
        expiredSet.setAccessible(true);
        return (Set<Object>) expiredSet.get(null);
    }

    /**
     * Gets the Map containing the DNS cache in Java.
     *
     * @return  the cache Map.
     *
     * @throws  NoSuchFieldException  If the cache field could not be found.
     * @throws  IllegalAccessException  If the cache field could not be read.
     */
    @SuppressWarnings("unchecked")
    public static Map<?, ?> getInetAddressCache()
        throws NoSuchFieldException, IllegalAccessException
    {
        final Field cache = InetAddress.class.getDeclaredField("cache");
        cache.setAccessible(true);
        return (Map<Object, Object>) cache.get(null);
    }

    /**
     * Gets the {@link Field} for the cachedLocalHost field.
     *
     * @return  The field.
     *
     * @throws  NoSuchFieldException  If the field for the local cache could not be found.
     */
    @Nonnull
    static Field getCachedLocalHostField()
        throws NoSuchFieldException
    {
        Field cahcedLocalHost = InetAddress.class.getDeclaredField("cachedLocalHost");
        cahcedLocalHost.setAccessible(true);
        return cahcedLocalHost;
    }

    /**
     * Reads /proc/uptime for the system uptime.
     *
     * @return A long representing the number of milliseconds the system has been up since the last reboot.
     */
    public static final long getUptimeMillis()
    {
        // Initialize the uptime to be a running time of 0 milliseconds.
        long uptimeMillis = 0;

        // /proc/uptime holds two numbers in seconds, uptime then idle time, and only the first is
        // used. For example, "3600.25 7100.50" gives 3600250 ms. Only IOException is caught, so
        // malformed content throws NumberFormatException to the caller.
        try {
            // Read the raw bytes from the uptime file.
            byte[] rawUptimeBytes = HardwareDetector.readFile(new File(UPTIME_PATH));
            // Parse the raw bytes as a double and convert to milliseconds.
            uptimeMillis = (long) (Double.parseDouble(new String(rawUptimeBytes).split(" ")[0]) *
                                   TimeUnit.SECONDS.toMillis(1)); // Convert seconds to milliseconds.
        }
        catch (IOException e) {
            // Failure to read /proc/uptime should just result in a run time of 0 milliseconds.
        }
        return uptimeMillis;
    }

    /**
     * Checks if the diagnostic collection script is installed or not.
     *
     * @return  true if the gather-info script exists, otherwise false.
     */
    public static final boolean hasGatherInfoScript()
    {
        return new File(GATHER_INFO_SCRIPT).exists();
    }

    /**
     * Collects the Java diagnostic information for inclusion in the appliance diagnostics report. The information collected includes:
     * <ul>
     *   <li>Java System Properties</li>
     *   <li>Thread Stack Traces</li>
     *   <li>Java/System environment variables</li>
     *   <li>Java memory stats</li>
     *   <li>Server Memory Usage</li>
     * </ul>
     */
    public static final void collectDiagnostics()
    {
        // Gets the java tmp directory.
        File outputDir = new File(FileUtils2.TEMP_DIR, "java");
        // The java directory is recreated empty on each call, so dumps from an earlier collection
        // are not mixed into the report.
        if (outputDir.exists()) {
            FileUtils2.deleteRecursively(outputDir);
        }
        outputDir.mkdir();
        File propertiesFile = new File(outputDir, "properties.txt");
        File stackDumpFile = new File(outputDir, "threads.txt");
        File environmentFile = new File(outputDir, "env.txt");
        File memoryFile = new File(outputDir, "memory.txt");
        File memoryStartupFile = new File(outputDir, "memoryStartup.txt");

        // The steps run in order, and the first exception skips every step after it, including the
        // gather-info script. Files already written are kept.
        try {
            // Get system properties
            Properties props = System.getProperties();
            SystemUtil.dumpMap(props, new FileOutputStream(propertiesFile));

            // Get system environment variables
            Map<String, String> environment = System.getenv();
            SystemUtil.dumpMap(environment, new FileOutputStream(environmentFile));

            // get current memory info
            Map<String, String> memStats = SystemUtil.getMemoryStats();
            SystemUtil.dumpMap(memStats, new FileOutputStream(memoryFile));

            // get server memory usage
            Map<String, Long> dsMemUsage = XmlServer.getInstance().getMemoryUsage();
            SystemUtil.dumpMap(dsMemUsage, new FileOutputStream(memoryStartupFile));

            // Get thread dump
            SystemUtil.dumpThreads(new FileOutputStream(stackDumpFile));

            // Runs last, after every Java dump file exists in outputDir.
            ProcessExecutor.execute("/bin/sh " + GATHER_INFO_SCRIPT);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Checks if the diagnostics archive (diagnostics.tar.gz) exists.
     *
     * @return  true if the diagnostics archive file exists, otherwise false.
     */
    public static final boolean hasDiagnosticsArchive()
    {
        return getDiagnosticsArchive().exists();
    }

    /**
     * Gets the diagnostics.tar.gz file as a {@link File} object.
     *
     * @return  The diagnostics.tar.gz file.
     */
    public static final File getDiagnosticsArchive()
    {
        return new File("/tmp/diagnostics.tar.gz");
    }

    /**
     * Enables/disables ipv6 support in the system configuration files.
     *
     * @param enabled true if IPv6 should be enabled or false if it should be disabled.
     *
     * @throws IOException  If reading or writing the configuration files fails.
     * @throws InterruptedException  If this thread is interrupted while waiting for the command applying the settings to finish.
     */
    public static final void setIpv6Disabled(boolean enabled)
        throws IOException, InterruptedException
    {
        // Does nothing unless on the appliance with /proc/net/if_inet6 present. It also does
        // nothing on Xen, Hyper-V or container hosts; VMware is not excluded here.
        if (!(SystemUtil.isAppliance() &&
              new File("/proc/net/if_inet6").exists()) || isVirtualized()) {
            return;
        }
        // We need to remove any preexisting aliases for ipv6 as well as any disable/enable aliases
        removeIpv6ModprobeAlias();

        // Sets the IPv6 support in the sysctl.conf file
        File configFile = new File(SYSCTL_CONF_PATH);
        // A null read is treated as an empty file, so the two keys are still written.
        byte[] configBytes = FileUtils2.readBytes(configFile);
        StringBuilder fileContents = new StringBuilder(configBytes == null? "" : StringUtils.newStringUtf8(configBytes));

        // Truncating the string at IPV6_ALL_DISABLE_KEY - this ensures that if the file data is out of order,
        // we write at the end of the file to put them in the correct order
        int ipv6Index = fileContents.indexOf(IPV6_ALL_DISABLE_KEY);
        // Everything from the first ALL key to the end of the file is dropped, including unrelated
        // lines after it. For example, "a=1\nnet.ipv6.conf.all.disable_ipv6 = 1\nb=2" keeps only
        // "a=1\n" before the append.
        if (ipv6Index != -1) {
            fileContents.delete(ipv6Index,
                                fileContents.length());
        }

        // true writes 0 to both keys and false writes 1. The second key gets no trailing newline.
        String disabledValue = enabled? "0" : "1";
        fileContents.append(IPV6_ALL_DISABLE_KEY)
                    .append(" = ")
                    .append(disabledValue)
                    .append("\n")
                    .append(IPV6_DEFAULT_DISABLE_KEY)
                    .append(" = ")
                    .append(disabledValue);

        // Write the ipv6 config to sysctl.conf
        FileUtils2.writeBytes(configFile,
                                StringUtils.getUtf8Bytes(fileContents.toString()),
                                false);

        // Apply the configuration changes
        ProcessExecutor.execute("/sbin/sysctl -p");
    }

    /**
     * Removes the aliases that disable ipv6 from modprobe.conf, if present.
     *
     * @throws IOException  If reading or writing modprobe.conf fails.
     */
    public static void removeIpv6ModprobeAlias()
        throws IOException
    {
        File modprobeFile = new File(MODPROBE_CONF_PATH);
        if (!modprobeFile.exists()) {
            return;
        }
        byte[] modprobeBytes = FileUtils2.readBytes(modprobeFile);
        String modprobeFileContents = modprobeBytes == null? "" : StringUtils.newStringUtf8(modprobeBytes);
        // The file is rewritten only when the ipv6 alias, together with its newline, is present. A
        // file holding only the net-pf-10 alias is left untouched. replaceAll treats both
        // constants as regular expressions.
        if (modprobeFileContents.indexOf(IPV6_DISABLE_ALIAS) >= 0) {
            modprobeFileContents = modprobeFileContents.replaceAll(IPV6_DISABLE_ALIAS, "").replaceAll(NET_PF10_DISABLE_ALIAS, "");
            FileUtils2.writeBytes(modprobeFile, StringUtils.getUtf8Bytes(modprobeFileContents), false);
        }
    }

    /**
     * Gets the system product name (if it exists) from dmi
     * @return the system product name or an empty string if it isn't available.
     * @throws IOException if there's an error getting the product name.
     */
    public static final String getSystemProductName()
        throws IOException
    {
        return readDmiField("system-product-name");
    }

    public static final String getSystemManufacturer()
        throws IOException
    {
        return readDmiField("system-manufacturer");
    }

    public static final String getSystemSerialNumber()
        throws IOException
    {
        return readDmiField("system-serial-number");
    }

    public static final String getSystemUuid()
        throws IOException
    {
        return readDmiField("system-uuid");
    }

    public static final String getSystemVersion()
        throws IOException
    {
        return readDmiField("system-version");
    }

    /**
     * The value is cached after the first call, including an empty result. synchronized means
     * concurrent first callers run dmidecode only once.
     */
    public static final synchronized String getBaseboardProductName()
        throws IOException
    {
        if (baseboardProductName == null) {
            baseboardProductName = firstNonCommentLine(readDmiField("baseboard-product-name"));
        }
        return baseboardProductName;
    }

    private static String baseboardProductName;

    /**
     * Reads the DMI value of the requested field, {@code propertyName}
     *
     * @param  propertyName  The name of the partial property to retrieve, complete with '-' separators.
     *
     * @return  The DMI value of the requested property or an empty String if the property is not set
     *
     * @throws  IOException  If the `dmidecode` command fails to run.
     */
    public static String readDmiField(String propertyName)
        throws IOException
    {
        String dmiValue = "";
        // dmidecode runs only on Linux or macOS and only when the binary exists; otherwise "" is
        // returned. The output is trimmed.
        if (SystemUtil.isLinux() || SystemUtil.isMacOs()) {
            final String dmidecode = "/usr/sbin/dmidecode";
            if (new File(dmidecode).exists()) {
                dmiValue = ProcessExecutor.runForOutput(new String[]{dmidecode, "-s", propertyName})
                                          .trim();
            }
        }
        return dmiValue;
    }

    /**
     * Returns the first line that does not start with '#' in multi-line output. For example, "#
     * note\nX10" gives "X10". If every line is a comment, or the value has no newline, it is
     * returned unchanged.
     */
    static String firstNonCommentLine(String value) {
        if (value.contains("\n")) {
            for (String line : value.split("\n")) {
                if (!line.startsWith("#")) {
                    return line;
                }
            }
        }
        return value;
    }

    public static boolean isVirtualMachine()
    {
        // isVirtualized leaves out VMware; this adds it.
        return isVMware() || isVirtualized();
    }

    public static boolean isVirtualized() {
        return isXenVirtual() || isHyperV() || ContainerDetector.isContainer();
    }

    /**
     * Checks if the system is running on VMware.
     *
     * @return  {@code true} if VMware is detected, or {@code false} if VMware is not detected
     */
    public static boolean isVMware()
    {
        return SystemUtil.isAppliance() && hasManufacturerPrefix(VMWARE_VENDOR);
    }

    public static boolean isXenVirtual() {
        // Xen counts only when the manufacturer prefix, an "amazon" system version and an EC2 UUID
        // prefix all match. Each check runs dmidecode again.
        return SystemUtil.isAppliance() && hasManufacturerPrefix(XEN_VENDOR) && hasAmazonVersion() && isEc2Instance();
    }

    public static boolean isHyperV() {
        return SystemUtil.isAppliance() && hasManufacturerPrefix(MICROSOFT_VENDOR) && isHyperVMachine();
    }

    private static boolean isHyperVMachine() {
        return matchesProductName(LinuxUtils::getSystemProductName, VIRTUAL_MACHINE_PRODUCT);
    }

    static boolean matchesProductName(ThrowingSupplier<String, IOException> productName, String expectedProduct) {
        return testField(productName, expectedProduct::startsWith);
    }

    private static boolean isEc2Instance() {
        return matchesFieldValue(LinuxUtils::getSystemUuid, EC2_VENDOR);
    }

    static boolean matchesFieldValue(ThrowingSupplier<String, IOException> uuid, String value) {
        // Case-insensitive prefix test of the field against value. A null field gives false, and
        // "ec2a..." matches "EC2".
        return testField(uuid, s -> s != null && StringUtils.startsWithIgnoreCase(s, value));
    }

    private static boolean hasAmazonVersion() {
        return containsFieldValue(LinuxUtils::getSystemVersion, AMAZON_VENDOR);
    }

    static boolean containsFieldValue(ThrowingSupplier<String, IOException> e, String value) {
        return testField(e, s -> s.contains(value));
    }

    private static boolean hasManufacturerPrefix(String prefix) {
        return startsWithFieldValue(LinuxUtils::getSystemManufacturer, prefix);
    }

    public static boolean startsWithFieldValue(ThrowingSupplier<String, IOException> valueFactory, String testValue) {
        return testField(valueFactory, testValue::startsWith);
    }

    /**
     * Only IOException is absorbed here; it yields false, so an unreadable DMI field never counts
     * as a match.
     */
    private static boolean testField(ThrowingSupplier<String, IOException> fieldGetter, Predicate<String> tester) {
        boolean result = false;
        try {
            result = tester.test(fieldGetter.get());
        } catch (IOException e) {
            // The DMI field information is not available
        }
        return result;
    }

    public static void setTimezone(String timezone) throws IOException {
        // Without timedatectl the call silently does nothing, and no other tool is tried.
        if(new File(TIMEDATECTL_PATH).exists()) {
            ProcessExecutor.runForOutputChecked(new String[]{TIMEDATECTL_PATH, "set-timezone", timezone}, true);
        }
    }

    public static String runTraceroute(String max_hops, String id_addr, String wait_time)
        throws IOException
    {
        // "-n" prints hop addresses numerically without reverse lookups. Each value is its own
        // argument, so no shell parsing is involved.
        return ProcessExecutor.runForOutputStrict( new String[]{ TRACEROUTE_PATH, "-n",
                                                                "-w", wait_time,
                                                                "-m", max_hops,
                                                                 id_addr }, true, false  );
    }

    public static String queryRpmInfo(final String rpmPath) throws IOException, InterruptedException
    {
        return ProcessExecutor.runForOutput(new String[]{RPM_PATH, "-qp", "--info", rpmPath});
    }

    public static String queryRpmArch(final String rpmPath) throws IOException, InterruptedException
    {
        // "%{ARCH}" goes through as one argument, so neither shell nor String.format escaping
        // applies, unlike RPM_ARCH_QUERY_FORMAT.
        return ProcessExecutor.runForOutput(new String[]{RPM_PATH, "-qp", "--qf", "%{ARCH}", rpmPath});
    }

    public static boolean isRpmInstalled(final String packageName)
    {
        try {
            if (!new File(RPM_PATH).exists()) {
                return false;
            }

            // Any output that lacks rpm's "is not installed" message counts as installed. A
            // missing rpm binary or an IOException gives false.
            final String output = ProcessExecutor.runForOutput(new String[]{RPM_PATH, "-q", packageName});
            return !output.contains("is not installed");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String runCommandOutput(final String command) throws IOException, InterruptedException
    {
        String text;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ProcessExecutor.executeWithStreams(command, os, null);
            // toString() decodes the captured output with the platform default charset.
            text = os.toString();
        }
        return text;
    }

    /**
     * Only exit code 0 counts as a mount point; every other code gives false.
     */
    public static boolean isMountPoint(final String directory) throws IOException, InterruptedException
    {
        // mountpoint exits 0 if it is a mount point
        return 0 == runForExitCode("/bin/mountpoint", "-q", directory);
    }

    /**
     * The tools that set the system clock, each with the date-time form it takes.
     */
    private enum TimeCommand
    {
        /** timedatectl set-time "2024-01-31 13:45:00" */
        TIME_DATE_CTL("yyyy-MM-dd HH:mm:ss"),
        /** /bin/date 013113452024.00 (MMDDhhmmCCYY.ss) */
        DATE("MMddHHmmyyyy.ss");

        private final String pattern;

        TimeCommand(String pattern)
        {
            this.pattern = pattern;
        }

        String formatDateTime(Date date)
        {
            return new java.text.SimpleDateFormat(pattern).format(date);
        }
    }
}
