package com.ralreza.server.gateway;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Used to mount/unmount NFS cache configurations.
 */
public final class NfsMounter
{

    /**
     * Mac support is only enabled when this system property is true.
     */
    private static final boolean MAC_OS = Boolean.getBoolean("com.ralreza.nfs.macOS");

    /**
     * Root directory where nfs mounts are stored
     */
    public static final String NFS_ROOT = MAC_OS && SystemUtil.isMacOs() ? "/private/nfs" : "/mnt/nfs/";

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    /**
     * The timeout option
     */
    public static final String TIMEO_OPTION = "timeo";
    /**
     * The retransmission option.
     */
    public static final String RETRANS_OPTION = "retrans";

    private NfsMounter()
    {
        // do nothing
    }

    /**
     * Determines if NFS mounting is available
     *
     * @return <code>true</code> if NFS mounting is available
     */
    public static boolean isNfsAvailable()
    {
        // Linux needs the nfs-utils RPM. macOS needs the property above plus /sbin/mount.
        return (SystemUtil.isLinux() && LinuxUtils.isRpmInstalled("nfs-utils"))
            || (MAC_OS && SystemUtil.isMacOs() && new File("/sbin/mount").exists());
    }

    /**
     * <p>Mounts the policy.</p>
     *
     * @param policy the policy
     * @throws IOException          if an error occurs while executing the process
     * @throws InterruptedException if the process is interrupted
     */
    public static void mount(CachePolicy policy)
        throws IOException, InterruptedException
    {
        // Builds "mount -t nfs -o <options> <server>:<path> <mount point>", with server and path
        // resolved.
        List<String> list = new ArrayList<>();
        list.add("mount");
        list.add("-t");
        list.add("nfs");
        String mountOptions = buildMountOptions(policy);
        if (!StringUtils.isEmpty(mountOptions))
        {
            list.add("-o");
            list.add(mountOptions);
        }
        File mountPoint = getMountPoint(policy);
        // The result of mkdirs is ignored. If the directory cannot be made, the mount command
        // fails instead.
        if (!mountPoint.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            mountPoint.mkdirs();
        }
        String remoteMount = GlobalVariables.resolveVariables(policy.getNfsServer() + ":" + policy.getNfsPath());
        list.add(remoteMount);
        String mountOn = mountPoint.getAbsolutePath();
        list.add(mountOn);
        LOGGER.info("NFS_UTIL_MOUNT", new String[]{remoteMount, mountOn, ManagedObjectUtil.describeWithName(policy), mountOptions});

        ResponseCache cache = ResponseCache.getInstance();
        // The command is run on Linux, and on macOS when the property above is set.
        if (SystemUtil.isLinux() || (MAC_OS && SystemUtil.isMacOs()))
        {
            ProcessExecutor.ProcessResult result = ProcessExecutor.runProcessResult(list.toArray(new String[0]), null, false);
            if (result.getExitCode() != 0)
            {
                // A non-zero exit throws with the command output as the message, so onMounted is
                // not called.
                throw new IOException(result.getOutput());
            }
        }
        cache.markNfsUp(policy);
    }

    /**
     * Defaults are appended after the user's options, in order. For example, "hard,timeo=50" gives
     * "hard,timeo=50,retrans=1,retry=0", and no options give "soft,timeo=100,retrans=1,retry=0".
     * The result is never empty.
     */
    private static String buildMountOptions(CachePolicy policy)
    {
        Map<String, String> map = parseMountOptions(policy);
        // use a soft mount unless a hard mount was requested;
        // a soft mount won't lock up a computer if an NFS server goes down
        if (!map.containsKey("hard"))
        {
            map.put("soft", "");
        }
        if (!map.containsKey(TIMEO_OPTION))
        {
            map.put(TIMEO_OPTION, "100");
        }
        // the number of retransmission attempts to make when the file server does not respond within the timeout period.
        if (!map.containsKey(RETRANS_OPTION))
        {
            map.put(RETRANS_OPTION, "1");
        }
        if (!map.containsKey("retry"))
        {
            map.put("retry", "0");
        }

        return map.entrySet().stream().map(NfsMounter::formatOption).collect(Collectors.joining(","));
    }

    private static String formatOption(Map.Entry<String, String> entry)
    {
        // A null or empty value produces a bare flag such as "soft".
        return entry.getKey() + (StringUtils.isEmpty(entry.getValue()) ? "" : "=" + entry.getValue());
    }

    /**
     * Splits on the first '=', lowercases keys and keeps values as given. A repeated key keeps its
     * first position but takes the last value.
     */
    private static Map<String, String> parseMountOptions(CachePolicy policy)
    {
        Map<String, String> map = new LinkedHashMap<>();
        String nfsOptions = policy.getNfsOptions();
        if (!StringUtils.isEmpty(nfsOptions))
        {
            for (String option : nfsOptions.split(","))
            {
                String key;
                String value;
                if (option.contains("="))
                {
                    int pos = option.indexOf("=");
                    key = option.substring(0, pos);
                    value = option.substring(pos + 1);
                }
                else
                {
                    key = option;
                    value = null;
                }
                map.put(key.toLowerCase(), value);
            }
        }
        return map;
    }

    /**
     * Unmounts the given cache policy
     *
     * @param policy the policy
     * @param lazy   whether the unmount is lazy
     * @throws IOException          if an error occurs while executing the processes
     * @throws InterruptedException if the process is interrupted
     */
    public static void unmount(CachePolicy policy, boolean lazy)
        throws IOException, InterruptedException
    {
        // Unmounting runs where mounting does. On Linux "-l" detaches lazily when the lazy flag is set.
        String unmountPoint = getMountPoint(policy).getAbsolutePath();
        LOGGER.info("NFS_UTIL_UMOUNT", new String[]{unmountPoint, ManagedObjectUtil.describeWithName(policy)});
        if (SystemUtil.isLinux() || (MAC_OS && SystemUtil.isMacOs()))
        {
            String options = lazy && SystemUtil.isLinux() ? "-l" : "";
            // force the unmount
            LinuxUtils.runCommandOutput(String.format("umount %s -f %s", options, unmountPoint));
        }
    }

    /**
     * Gets the path that describes the mount point of this policy
     *
     * @param policy the policy
     * @return the directory where the Nfs mount will be located
     */
    public static File getMountPoint(CachePolicy policy)
    {
        // The resolved NFS path goes under NFS_ROOT, so "/exports/cache" becomes
        // "/mnt/nfs/exports/cache" on Linux.
        return new File(NFS_ROOT, GlobalVariables.resolveVariables(policy.getNfsPath()));
    }
}
