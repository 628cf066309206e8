/*
 * Reads and changes host network state by running OS commands such as ifconfig, netstat, ping,
 * sysctl, mii-tool and ethtool, and by calling the JDK networking classes. Most methods first
 * check the platform through SystemUtil; on other platforms they return "" or do nothing, and the
 * setters act only on an appliance. MAC lookup runs a command, pulls the first regex group of each
 * match and removes separators; getInterfaceMac then puts colons back. Firewall changes go through
 * FirewallManager by cloning a named rule and writing it only if it changed. Address and hostname
 * lookups fall back through several sources and return "" when all of them fail.
 */
package com.ralreza.util;

import com.ralreza.server.ManagerException;
import com.ralreza.server.listener.RpFilter;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.network.FilteringRule;
import com.ralreza.server.network.FirewallManager;
import com.ralreza.server.network.Rule;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkUtils {
   private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
   private static final int MAX_ATTEMPTS = 3;
   public static final String IFCONFIG_PATH = "/sbin/ifconfig";
   private static final String SYSCTL_PATH = "/sbin/sysctl";
   private static final String COLON = ":";
   private static final String COLON_DELIMITER = ":";
   private static final String COLON_SEPARATOR = ":";
   private static final String DASH = "-";
   private static final String DOT = ".";
   private static final String HEX_PAIR_PATTERN = "\\p{XDigit}{2}";
   private static final String HEX_BYTE_PATTERN = "\\p{XDigit}{1,2}";
   private static final String MAC_DASH_COLON_PATTERN = ".*((?:\\p{XDigit}{2}(?::|-)){5}\\p{XDigit}{2})(?:.|\\b|\\s)*";
   private static final String MAC_DOT_PATTERN = ".*((?:\\p{XDigit}{1,2}.){5}\\p{XDigit}{1,2})(?:.|\\b|\\s)*";
   private static final String MAC_COLON_PATTERN = ".*((\\p{XDigit}{1,2}:){5}\\p{XDigit}{1,2})(?:.|\\b|\\s)*";
   public static final int DNS_TIMEOUT_SECONDS = 10;

   private NetworkUtils() {
   }

   /**
    * Returns null off Linux or when ifconfig shows no address. Colons are stripped, leaving for
    * example "001A2B3C4D5E", and formatMacAddress turns that back into "00:1A:2B:3C:4D:5E".
    */
   public static final String getInterfaceMac(String interfaceName) throws IOException {
      String mac = null;
      if (SystemUtil.isLinux()) {
         List<String> matches = runCommandMatches(new String[]{"/sbin/ifconfig", interfaceName},
                 ".*((?:\\p{XDigit}{2}(?::|-)){5}\\p{XDigit}{2})(?:.|\\b|\\s)*", ":");
         if (matches.size() > 0) {
            mac = formatMacAddress(matches.get(0));
         }
      }

      return mac;
   }

   /** Inserts a colon after every pair of hex digits. */
   private static final String formatMacAddress(String mac) {
      // A 12-digit input gives 12 + 6 - 1 = 17 slots. Indices 2, 5, 8, 11 and 14 get colons, and
      // offset counts the colons written so far, so index i - offset points at the next digit.
      // Input needs at least two characters, because an empty string gives a size of -1.
      char[] formattedMac = new char[mac.length() + mac.length() / 2 - 1];
      int offset = 0;

      for (int i = 0; i < formattedMac.length; i++) {
         if (i % 3 == 2) {
            formattedMac[i] = ':';
            offset++;
         } else {
            formattedMac[i] = mac.charAt(i - offset);
         }
      }

      return new String(formattedMac);
   }

   public static final void setMacAddress(String interfaceName, String mac) throws IOException {
      if (SystemUtil.isAppliance()) {
         // The command output is discarded; a failure shows only as an IOException from
         // ProcessExecutor.
         ProcessExecutor.runForOutput(new String[]{"/sbin/ifconfig", interfaceName, "hw", "ether", mac});
      }

   }

   public static final String getNetstatOutput() throws IOException {
      String output = "";
      if (SystemUtil.isLinux()) {
         // The -antu flags list all TCP and UDP sockets with numeric addresses. The macOS branch
         // asks for IPv4 TCP only.
         output = ProcessExecutor.runForOutput(new String[]{"/bin/netstat", "-antu"});
      } else if (SystemUtil.isMacOs()) {
         output = ProcessExecutor.runForOutput(new String[]{"/usr/sbin/netstat", "-n", "-f", "inet", "-p", "tcp"});
      }

      return output;
   }

   public static final String getIfconfigOutput(boolean all) throws IOException {
      String output = "";
      if (SystemUtil.isLinux() || SystemUtil.isMacOs()) {
         String[] command;
         if (all) {
            command = new String[]{"/sbin/ifconfig", "-a"};
         } else {
            command = new String[]{"/sbin/ifconfig"};
         }

         output = ProcessExecutor.runForOutput(command);
      }

      return output;
   }

   public static final String pingHost(String host) throws IOException {
      String output = "";
      if (SystemUtil.isLinux()) {
         // Sends four echo requests; -b lets the target be a broadcast address.
         output = ProcessExecutor.runForOutput(new String[]{"/bin/ping", "-b", "-c", "4", host});
      } else if (SystemUtil.isMacOs()) {
         output = ProcessExecutor.runForOutput(new String[]{"/sbin/ping", "-c", "4", host});
      }

      return output;
   }

   public static final String pingIpv6Host(String host) throws IOException {
      String output = "";
      if (SystemUtil.isLinux()) {
         output = ProcessExecutor.runForOutput(new String[]{"/usr/sbin/ping6", "-c", "4", host});
      }

      return output;
   }

   public static final String pingHostQuiet(String host) throws IOException {
      String output = "";
      if (SystemUtil.isLinux()) {
         // Sends one request; -q prints only the summary lines.
         output = ProcessExecutor.runForOutput(new String[]{"/bin/ping", "-b", "-q", "-c", "1", host});
      }

      return output;
   }

   public static final String listFirewallRules(Rule.Table table) throws IOException {
      String output = "";
      if (SystemUtil.isLinux()) {
         // The rule object is used only to build a numeric, verbose list command for the given
         // table; no rule is added.
         Rule rule = new Rule();
         rule.setCommand(Rule.Command.LIST);
         rule.setNumeric(true);
         rule.setVerbose(true);
         rule.setTable(table);
         output = ProcessExecutor.runForOutput(rule.toCommandArray());
      }

      return output;
   }

   public static final void flushFirewallRules() throws IOException {
      if (SystemUtil.isAppliance()) {
         FirewallManager.getInstance().disableAllRules();
         LOGGER.info("CNR_FLUSH_IPTABLES");
      }

   }

   public static final void setIpForwarding(boolean enabled) throws IOException {
      if (SystemUtil.isAppliance()) {
         // Writes 1 to enable forwarding and 0 to disable it.
         setSysctl("net.ipv4.ip_forward", enabled ? 1 : 0);
      }

   }

   public static final void setReversePathFilter(RpFilter filter) throws IOException {
      if (SystemUtil.isAppliance()) {
         int value = filter.getId();
         // Both keys are written: "default" covers interfaces created later and "all" covers those
         // already present.
         setSysctl("net.ipv4.conf.default.rp_filter", value);
         setSysctl("net.ipv4.conf.all.rp_filter", value);
      }

   }

   private static void setSysctl(String parameter, int value) throws IOException {
      // Builds one argument such as "net.ipv4.ip_forward=1".
      ProcessExecutor.runForOutput(new String[]{"/sbin/sysctl", "-w", parameter + "=" + value});
   }

   public static final void applyManagementBlockRules(String mgmtInterfaceName, String mgmtIp, String wanInterfaceName,
                                                      String wanIp, String lanInterfaceName, String lanIp) throws ManagerException {
      // The two WAN rules are always enabled. The LAN rules are enabled only when a LAN interface
      // name is given, but they are still rewritten with the given addresses.
      updateFilteringRule("BlockMgmtFromWan", mgmtIp, wanInterfaceName, true);
      boolean lanEnabled = !StringUtils.isEmpty(lanInterfaceName);
      updateFilteringRule("BlockMgmtFromLan", mgmtIp, lanInterfaceName, lanEnabled);
      updateFilteringRule("BlockLanFromMgmt", lanIp, mgmtInterfaceName, lanEnabled);
      updateFilteringRule("BlockWanFromMgmt", wanIp, mgmtInterfaceName, true);
   }

   /**
    * Clones the named rule so the comparison at the end can tell whether anything changed. Each
    * rule becomes a non-accepting INPUT rule for packets to destinationIp that arrive on
    * targetName. It is sent to FirewallManager only when it differs, so repeated calls with the
    * same values write nothing.
    */
   private static final void updateFilteringRule(String ruleName, String destinationIp, String targetName, boolean enabled) throws ManagerException {
      if (SystemUtil.isAppliance()) {
         FirewallManager firewallManager = FirewallManager.getInstance();
         FilteringRule orig = firewallManager.getFilteringRule(ruleName);
         FilteringRule modified = orig.clone();
         modified.setEnabled(enabled);
         modified.setDestinationIp(destinationIp);
         modified.setIface(targetName);
         modified.setAccept(false);
         modified.setChain(Rule.Chain.INPUT);
         if (!modified.equals(orig)) {
            firewallManager.modifyFilteringRule(modified);
         }
      }

   }

   /**
    * Returns "" when no address is found or the command fails. The IllegalArgumentException for an
    * unsupported platform is not caught.
    */
   public static final String getFirstMacAddress() {
      String mac = "";

      try {
         List<String> macs = getMacAddresses();
         if (macs != null && !macs.isEmpty()) {
            mac = macs.get(0);
         }
      } catch (IOException e) {
      }

      return mac;
   }

   /**
    * Each platform uses its own command, regex and separator. HP-UX skips the regex: lanscan -a
    * lines lose their "0x" prefixes and are returned one per line. Platforms with no branch throw
    * IllegalArgumentException.
    */
   public static final List<String> getMacAddresses() throws IOException {
      List<String> macs;
      if (SystemUtil.isLinux()) {
         macs = runCommandMatches(new String[]{"/sbin/ifconfig", "-a"},
                 ".*((?:\\p{XDigit}{2}(?::|-)){5}\\p{XDigit}{2})(?:.|\\b|\\s)*", ":");
      } else if (SystemUtil.isMacOs()) {
         macs = runCommandMatches(new String[]{"/sbin/ifconfig"},
                 ".*((?:\\p{XDigit}{2}(?::|-)){5}\\p{XDigit}{2})(?:.|\\b|\\s)*", ":");
      } else if (SystemUtil.isWindows()) {
         macs = runCommandMatches(new String[]{"ipconfig", "/all"},
                 ".*((?:\\p{XDigit}{2}(?::|-)){5}\\p{XDigit}{2})(?:.|\\b|\\s)*", "-");
      } else if (SystemUtil.isAix()) {
         macs = runCommandMatches(new String[]{"/bin/netstat", "-i"},
                 ".*((?:\\p{XDigit}{1,2}.){5}\\p{XDigit}{1,2})(?:.|\\b|\\s)*", ".");
      } else if (SystemUtil.isSunOs()) {
         // SunOS looks up its own node name with arp to find its address.
         String hostname = ProcessExecutor.runForOutput(new String[]{"uname", "-n"}).trim();
         macs = runCommandMatches(new String[]{"/usr/sbin/arp", hostname},
                 ".*((\\p{XDigit}{1,2}:){5}\\p{XDigit}{1,2})(?:.|\\b|\\s)*", ":");
      } else {
         if (!SystemUtil.isHpUx()) {
            throw new IllegalArgumentException("Unsupported platform");
         }

         macs = Arrays.asList(ProcessExecutor.runForOutput(new String[]{"/usr/sbin/lanscan", "-a"}).replaceAll("0x", "").trim().split("\n"));
      }

      return macs;
   }

   /** Runs the command and collects the first group of every match, with the separators removed. */
   private static final List<String> runCommandMatches(String[] command, String regex, String separatorRegex) throws IOException {
      String output = ProcessExecutor.runForOutput(command);
      Pattern p = Pattern.compile(regex);
      Matcher m = p.matcher(output);
      List<String> results = new ArrayList<String>();

      // Each search starts where the previous match ended, so matches never overlap. The loop
      // stops when find finds nothing more.
      for (int index = 0; m.find(index); index = m.end()) {
         String group = m.group(1);
         results.add(group.replaceAll(separatorRegex, "").trim());
      }

      return results;
   }

   public static final String getHostName() throws UnknownHostException {
      // The local host lookup can block on name resolution; resolveLocalHost runs the same lookup
      // with a time limit.
      return InetAddress.getLocalHost().getHostName();
   }

   public static final String getHostAddress() throws UnknownHostException {
      return InetAddress.getLocalHost().getHostAddress();
   }

   /** Resolves the local host, giving up after ten seconds. */
   public static InetAddress resolveLocalHost() throws InterruptedException, ExecutionException {
      // The lookup runs on a single worker thread while this thread waits up to 10 seconds. On
      // timeout it logs a warning and returns null. A failed lookup arrives wrapped in
      // ExecutionException, and an interrupt propagates. shutdown in finally stops new tasks but
      // does not interrupt a lookup still running.
      ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

      InetAddress result;
      try {
         Future<InetAddress> future = executor.submit(InetAddress::getLocalHost);
         result = future.get(10L, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
         LoggingManager.getInstance().getSystemLogger().warning("NET_UTILS_DNS_ERROR");
         return null;
      } finally {
         executor.shutdown();
      }

      return result;
   }

   public static String getLinkStatus() throws IOException {
      String output = "";
      if (SystemUtil.isLinux()) {
         double version = SystemUtil.getOsVersionNumber();
         ApplianceModel model = ApplianceDetector.getApplianceModel();
         // Below OS version 5.0, one mii-tool call reports all three interfaces. Otherwise ethtool
         // runs once per interface, and the outputs are joined in mgmt, WAN, LAN order.
         if (version < 5.0D) {
            output = ProcessExecutor.runForOutput(new String[]{"/sbin/mii-tool", model.getMgmt(), model.getWan(), model.getLan()});
         } else {
            StringBuilder sb = new StringBuilder();
            List<String> interfaces = Arrays.asList(model.getMgmt(), model.getWan(), model.getLan());

            for (String _interface : interfaces) {
               sb.append(ProcessExecutor.runForOutput(new String[]{"/sbin/ethtool", _interface}));
            }

            output = sb.toString();
         }
      }

      return output;
   }

   private static String getHostnameCommand() throws IOException {
      if (SystemUtil.isLinux() || SystemUtil.isMacOs()) {
         return ProcessExecutor.runForOutput(new String[]{"/bin/hostname"});
      } else {
         // Returns "" on platforms other than Linux, macOS and Windows, so getLocalHostname falls
         // through to the JDK lookup.
         return SystemUtil.isWindows() ? ProcessExecutor.runForOutput(new String[]{"hostname.exe"}) : "";
      }
   }

   /**
    * @param includeDown <code>true</code> to list every network interface, <code>false</code> for
    *                    the interfaces that are up only.
    * @return the names of the host's network interfaces
    * @throws IOException if the interfaces cannot be listed
    */
   public static final List<String> getInterfaceNames(boolean includeDown) throws IOException {
      final List<String> names = new ArrayList<>();
      // isUp can throw SocketException, which reaches the caller as the declared IOException.
      for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
         if (includeDown || ni.isUp()) {
            names.add(ni.getName());
         }
      }
      return names;
   }

   public static final String getInterfaceAddress(String interfaceName, boolean isIpv6) throws IOException {
      if (!SystemUtil.isLinux() && !SystemUtil.isMacOs()) {
         // Windows always parses for IPv4, whatever isIpv6 says. Platforms other than Linux, macOS
         // and Windows get "".
         return SystemUtil.isWindows() ? parseInetAddress(false, ProcessExecutor.runForOutputChecked(new String[]{"ipconfig", interfaceName}, true)) : "";
      } else {
         return parseInetAddress(isIpv6, ProcessExecutor.runForOutputChecked(new String[]{"/sbin/ifconfig", interfaceName}, true));
      }
   }

   public static String parseInetAddress(boolean isIpv6, String output) {
      // Markers are tried in this order: "inet addr:" up to a space, then the Windows "IPv4
      // Address" line up to a newline, then a plain "inet " (or "inet6 " for IPv6) up to a space.
      // Returns "" when none is found.
      String beforeString = isIpv6 ? "inet6 addr: " : "inet addr:";
      int beforeIndex = output.indexOf(beforeString);
      String afterString = " ";
      if (beforeIndex == -1) {
         beforeString = "IPv4 Address. . . . . . . . . . . : ";
         beforeIndex = output.indexOf(beforeString);
         if (beforeIndex >= 0) {
            // The Windows value runs to the end of the line; trim in substringBetween removes any
            // trailing carriage return.
            afterString = "\n";
         }
      }

      String result = "";
      if (beforeIndex >= 0) {
         result = substringBetween(output, beforeString, beforeIndex, afterString);
      } else {
         beforeString = isIpv6 ? "inet6 " : "inet ";
         // "inet6 " does not contain "inet " (a space), so IPv6 lines are never taken for an IPv4
         // request.
         if (output.contains(beforeString)) {
            beforeIndex = output.indexOf(beforeString);
            result = substringBetween(output, beforeString, beforeIndex, afterString);
         }
      }

      if (isIpv6) {
         // Drops the prefix length, so "fe80::1/64" becomes "fe80::1". The check is > 0 so that an
         // empty result or one starting with "/" is left alone.
         beforeIndex = result.indexOf("/");
         if (beforeIndex > 0) {
            result = result.substring(0, beforeIndex);
         }
      }

      return result;
   }

   public static String substringBetween(String str, String before, int beforeIndex, String after) {
      int afterIndex = str.indexOf(after, beforeIndex + before.length());
      return afterIndex >= 0 ? str.substring(beforeIndex + before.length(), afterIndex).trim() : "";
   }

   public static String getPrimaryIpAddress() {
      // Tries the fixed default interface first, then falls back to resolving the local host. It
      // never returns null: "" means both ways failed, and their exceptions are swallowed.
      String interfaceName = getDefaultInterface();
      String ip;
      try {
         ip = getInterfaceAddress(interfaceName, false);
      } catch (IOException e) {
         ip = "";
      }

      if (StringUtils.isEmpty(ip)) {
         try {
            InetAddress address = resolveLocalHost();
            if (address != null) {
               ip = address.getHostAddress();
            }
         } catch (InterruptedException | ExecutionException e) {
         }
      }

      return ip;
   }

   private static String getDefaultInterface() {
      if (SystemUtil.isLinux()) {
         // Fixed names are used, not looked up: eth0 on Linux, "" on Windows and en0 elsewhere.
         return "eth0";
      } else if (SystemUtil.isWindows()) {
         return "";
      } else {
         return "en0";
      }
   }

   public static String getLocalHostname() {
      // Tries the COMPUTERNAME or HOSTNAME environment variable first, then the hostname command,
      // then the JDK lookup. It returns "" only when all three give nothing.
      String variableName = SystemUtil.isWindows() ? "COMPUTERNAME" : "HOSTNAME";
      String hostname = System.getenv(variableName);
      if (StringUtils.isEmpty(hostname)) {
         try {
            hostname = getHostnameCommand().trim();
         } catch (IOException e) {
         }
      }

      if (StringUtils.isEmpty(hostname)) {
         try {
            hostname = getHostName();
         } catch (UnknownHostException e) {
            hostname = "";
         }
      }

      return hostname;
   }

   public static List<String> getDnsServers() {
      File resolvConf = new File("/etc/resolv.conf");
      // Returns an empty list when the file is missing, the platform is neither Linux nor macOS,
      // or reading fails.
      if (resolvConf.exists() && (SystemUtil.isLinux() || SystemUtil.isMacOs())) {
         try {
            return parseNameservers(FileUtils2.readText(resolvConf));
         } catch (IOException e) {
         }
      }

      return Collections.emptyList();
   }

   static List<String> parseNameservers(String text) throws IOException {
      StringReader sr = new StringReader(text);
      BufferedReader br = new BufferedReader(sr);
      List<String> dnsIps = new ArrayList<>();

      while (true) {
         String line = br.readLine();
         if (line != null && line.startsWith("nameserver")) {
            int whiteSpaceIndex = line.indexOf(" ");
            if (whiteSpaceIndex >= 0) {
               String ipAddress = line.substring(whiteSpaceIndex + 1);
               if (AddressValidator.isValidHost(ipAddress)) {
                  dnsIps.add(ipAddress);
               }
            }
         }

         // The null test comes after the parsing block because readLine returns null at end of
         // input; the && above keeps startsWith from running on that null.
         if (line == null) {
            return dnsIps;
         }
      }
   }
}
