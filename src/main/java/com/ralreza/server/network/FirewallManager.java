/*
 * Keeps firewall filtering rules, port-forwarding rules and firewall policies in three stored
 * directories, and on an appliance mirrors them into the host's iptables. Filtering rules go to
 * iptables as single insert or delete commands. Forwarding rules are applied by editing the
 * ruleset bytes saved on the "System" policy, writing them to the iptables config file and
 * restarting iptables. After a change, the live ruleset is saved and read back into that policy,
 * so the stored copy and the file match. Loading the settings directory restores this file, and
 * loading the filtering directory creates the hidden default blocking rules.
 */
package com.ralreza.server.network;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseEvent;
import com.ralreza.license.LicenseImportEvent;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.Network;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@ManagedBy({FilteringRule.class,FirewallPolicy.class,ForwardingRule.class})
@ManagedOperation(enabled=false)
public final class FirewallManager extends ManagerBase implements LicenseEvent  {
   // Config file read back by persistIptablesFromFile and written by restoreIptables and
   // rewriteIptablesForForwarding.
   private static final String IPTABLES_PATH="/etc/sysconfig/iptables";
   
   // Reference names of hidden system-default filtering rules made by ensureBlockRule; they are
   // created disabled, so no iptables command runs for them when they are added.
   public static final String BLOCK_LAN_FROM_MGMT_RULE = "BlockLanFromMgmt";
   public static final String BLOCK_WAN_FROM_MGMT_RULE = "BlockWanFromMgmt";
   public static final String BLOCK_MGMT_FROM_LAN_RULE = "BlockMgmtFromLan";
   public static final String BLOCK_MGMT_FROM_WAN_RULE = "BlockMgmtFromWan";
   
   // Created enabled as DROP rules that block ICMP, on the INPUT chain for the request name and
   // the OUTPUT chain for the reply name.
   public static final String BLOCK_ICMP_TS_REQUEST_RULE = "BlockIcmpTsRequest";
   public static final String BLOCK_ICMP_TS_REPLY_RULE = "BlockIcmpTsReply";
   
   
   // Directory keys: RULES_KEY holds forwarding rules, FILTERING_KEY filtering rules and
   // SETTINGS_KEY firewall policies.
   private static final String RULES_KEY = "rules";
   private static final String FILTERING_KEY = "filtering";
   private static final String SETTINGS_KEY = "settings";
   
   
   // The only policy whose iptables bytes are saved, restored and rewritten; forwarding changes
   // depend on it existing.
   public static final String SYSTEM_POLICY_NAME = "System";
   
   private static final String[] STORE_KEYS=new String[]{RULES_KEY,FILTERING_KEY,SETTINGS_KEY};
   private static FirewallManager instance;
   
	private FirewallManager() {
	  super("PSC_FIREWALL_MANAGER_NAME", 4);
	}
	
	@ManagedOperation
	public static synchronized FirewallManager getInstance() {
		if(instance==null) {
			instance = new FirewallManager();
			LicenseManagerFactory.getLicenseManagerInstance().addLicenseListener(instance);
		}
		return instance;
	}
	
	@Override
	public final String[] getDirectoryNames() {
		// Returns a copy, so a caller cannot alter the shared key array.
		return STORE_KEYS.clone();
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies() {
		Set<ConfigurationParameter<?>> dependencies=
			new LinkedHashSet<ConfigurationParameter<?>>();
		dependencies.add(
				new ConfigurationParameter<FirewallPolicy>(
				FirewallPolicy.class,
				new FirewallPolicyStore()
				)
		);
		dependencies.add(
				new ConfigurationParameter<ForwardingRule>(
				ForwardingRule.class,
				new ForwardingRuleStore()
				)
		);
		dependencies.add(
				new ConfigurationParameter<FilteringRule>(
				FilteringRule.class,
				new FilteringRuleStore()
				)
		);
		return dependencies;
	}

   @Override
   public final synchronized void onReset() {
      if(SystemUtil.isAppliance()) {
         try {
            flushAllRules();
         } catch (IOException e) {
            systemLog.error("Error flushing iptables", e);
         }
      }
   }

   @Override
	public final void onDirectoryLoading(String directory) {
	}

	@Override
	public final void onObjectsLoaded(String key, ManagedObject[] objs) {
	   if(SETTINGS_KEY.equals(key)) {
	      // A new System policy gets IP forwarding applied inside addFirewallPolicy, so
	      // applyIpForwarding is called here only for an existing one.
	      FirewallPolicy p=getFirewallPolicy(SYSTEM_POLICY_NAME);
	      if(p==null)
	         createDefaultPolicy();
	      else
	         applyIpForwarding(p);
	      // Runs after the System policy is ensured, because restoreIptables reads that policy's
	      // saved bytes.
	      restoreIptables();
	   } else if(FILTERING_KEY.equals(key)) {
	      // Each default rule is created only when missing; an existing one keeps whatever
	      // settings were saved for it.
	      ensureBlockRule(BLOCK_WAN_FROM_MGMT_RULE);
	      ensureBlockRule(BLOCK_LAN_FROM_MGMT_RULE);
	      ensureBlockRule(BLOCK_MGMT_FROM_LAN_RULE);
	      ensureBlockRule(BLOCK_MGMT_FROM_WAN_RULE);
	      ensureBlockIcmpRule(BLOCK_ICMP_TS_REQUEST_RULE,Rule.Chain.INPUT);
	      ensureBlockIcmpRule(BLOCK_ICMP_TS_REPLY_RULE,Rule.Chain.OUTPUT);
	   }
	}
	
	// Forwarding is on only when the firewall is licensed and the policy asks for it. When on, the
	// FORWARD chain's default becomes DROP, so only the explicit ACCEPT rules from
	// buildForwardAcceptRule pass; when off, it becomes ACCEPT. Example: an unlicensed system
	// always gets ACCEPT and forwarding off.
	private void applyIpForwarding(FirewallPolicy p) {
	   if(SystemUtil.isAppliance()) {
	      boolean enabled=isFirewallLicensed() && p.isIpForwardingEnabled();
	      try {
	         Rule.Target target = enabled ? Rule.Target.DROP : Rule.Target.ACCEPT;
            Rule r=new Rule();
            r.setTarget(target);
            r.setCommand(Rule.Command.POLICY);
            r.setChain(Rule.Chain.FORWARD);
            // If this iptables command fails, the IOException skips the kernel switch below,
            // leaving forwarding as it was.
            ProcessExecutor.runForOutput(r.toCommandArray());
            NetworkUtils.setIpForwarding(enabled);
         } catch (IOException e) {
            systemLog.warning("FW_FAILED_TO_SET_IP_FORWARDING", e);
         }
      }
   }

   // Builds the hidden, system-default System policy; failures are logged and leave no policy.
   private void createDefaultPolicy() {
      FirewallPolicy p=new FirewallPolicy();
      try {
         p.setReferenceName(SYSTEM_POLICY_NAME);
         p.setDisplayName(SYSTEM_POLICY_NAME);
         p.setSystemDefault(true);
         p.setHidden(true);
         this.addFirewallPolicy(p);
      } catch (ValidationException e) {
         systemLog.warning("FW_MGR_FAILED_TO_CREATE_DEFAULT_FW_POLICY", e);
      } catch (ManagerException e) {
         systemLog.warning("FW_MGR_FAILED_TO_CREATE_DEFAULT_FW_POLICY", e);
      }
   }

   // Marked system default, so addFilteringRule accepts it without a firewall license.
   private FilteringRule createDefaultFilteringRule(String ruleName) throws ValidationException {
      FilteringRule r=new FilteringRule();
      r.setEnabled(false);
      r.setSystemDefault(true);
      r.setHidden(true);
      r.setReferenceName(ruleName);
      r.setDisplayName(ruleName);
      return r;
   }

   // Adds an enabled ICMP-blocking DROP rule only if none exists under the name; because it is
   // enabled, addFilteringRule also inserts it into live iptables.
   private void ensureBlockIcmpRule(String ruleName, Rule.Chain chain) {
      FilteringRule r=getFilteringRule(ruleName);
      try {
         if(r==null) {
            r=createDefaultFilteringRule(ruleName);
            r.setAccept(false);
            r.setBlockIcmp(true);
            r.setEnabled(true);
            r.setChain(chain);
            this.addFilteringRule(r);
         }
      } catch (ValidationException e) {
         systemLog.warning("FW_MGR_FAILED_TO_CREATE_DEFAULT_FILTER_RULE",e);
      } catch (ManagerException e) {
         systemLog.warning("FW_MGR_FAILED_TO_CREATE_DEFAULT_FILTER_RULE",e);
      }
   }

   // Adds a disabled default rule only if missing, so it is stored but not applied.
   private void ensureBlockRule(String ruleName) {
      FilteringRule r=getFilteringRule(ruleName);
      try {
         if(r==null) {
            r=createDefaultFilteringRule(ruleName);
            this.addFilteringRule(r);
         }
      } catch (ValidationException e) {
         systemLog.warning("FW_MGR_FAILED_TO_CREATE_DEFAULT_FILTER_RULE",e);
      } catch (ManagerException e) {
         systemLog.warning("FW_MGR_FAILED_TO_CREATE_DEFAULT_FILTER_RULE",e);
      }
   }

   private boolean isFirewallLicensed() {
      return LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.FIREWALL);
   }

   @ManagedOperation
	public final synchronized FilteringRule getFilteringRule(String refName) {
		return (FilteringRule)getObject(FILTERING_KEY,refName);
	}

	@ManagedOperation
	public final synchronized void addFilteringRule(FilteringRule rule) throws ManagerException {
      if(!(isFirewallLicensed() || rule.isSystemDefault()))
         throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("FW_NOT_LICENSED"));
	   addObject(FILTERING_KEY,rule);
      insertFilteringRuleIptables(rule);
      backupIptables();
	}

	@ManagedOperation
   public final synchronized void modifyFilteringRule(FilteringRule rule) throws ManagerException {
      if(!(isFirewallLicensed() || rule.isSystemDefault()))
         throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("FW_NOT_LICENSED"));
      updateFilteringRule(rule,false);
   }

	@ManagedOperation
	public final synchronized void removeFilteringRule(String refName) throws ManagerException, DependencyException {
	   FilteringRule r=getFilteringRule(refName);
		removeObject(FILTERING_KEY,refName);
      deleteFilteringRuleIptables(r);
      backupIptables();
	}

	@ManagedOperation
	public final synchronized FilteringRule[] getFilteringRules() {
		return listObjects(FILTERING_KEY,false,new FilteringRule[]{});
	}

   public final synchronized String[] getFilteringRuleNames() {
      return listNames(FILTERING_KEY,false);
   }

	@ManagedOperation
	public final synchronized ForwardingRule getForwardingRule(String refName) {
		return (ForwardingRule) getObject(RULES_KEY,refName);
	}

   @ManagedOperation
   public final synchronized void addForwardingRule(ForwardingRule rule) throws ManagerException {
      validateForwardingRule(rule);
      addObject(RULES_KEY, rule);
      rewriteIptablesForForwarding(null, rule);
   }

   // Duplicates are found by equals while skipping the rule with the same reference name, so
   // modifying a rule never collides with its own stored copy. The message gets the duplicate's
   // rule number plus one, e.g. number 2 is shown as 3.
   public void validateForwardingRule(ForwardingRule rule) throws ManagerException {
      if(!(isFirewallLicensed() || rule.isSystemDefault()))
         throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("FW_NOT_LICENSED"));

      ForwardingRule r=findDuplicateForwardingRule(rule);
      if(r!=null)
         throw new ManagerException(
            ResourceBundleWrapper.LOGGING.getString(
                  "FW_DUPLICATE_RULE", 
                  r.getRuleNumber()+1
            )
         );
   }

   // Returns the first stored rule that equals the given one under another reference name, or
   // null.
   private ForwardingRule findDuplicateForwardingRule(ForwardingRule rule) {
      ForwardingRule []rules=getForwardingRules();
      for(int i=0;i<rules.length;i++) {
         ForwardingRule r=rules[i];
         if(r.getReferenceName().equals(rule.getReferenceName()))
            continue;
         if(r.equals(rule))
            return r;
      }
      return null;
   }

   @ManagedOperation
   public final synchronized void modifyForwardingRule(ForwardingRule rule) throws ManagerException {
      validateForwardingRule(rule);
      updateForwardingRule(rule, false);
   }

   // Reads the stored version before overwriting it, so its exact lines can be deleted from the
   // ruleset. Passing true skips the iptables rewrite, which disableAllRules uses after flushing.
   // The modify event is fired in finally, so listeners hear of the stored change even if the
   // rewrite throws.
   private synchronized final void updateForwardingRule(ForwardingRule rule, boolean iptablesFileUpdated) throws ManagerException {
      ForwardingRule oldRule=getForwardingRule(rule.getReferenceName());
      modifyObjectQuietly(RULES_KEY, rule);
      try {
         if(!iptablesFileUpdated) {
            rewriteIptablesForForwarding(oldRule, rule);
         }
      } finally {
         DependencyManager dm=DependencyManager.getInstance();
         dm.fireEvent(rule,ManagedObjectEventType.MODIFY);
      }
   }

	@ManagedOperation
	public final synchronized void removeForwardingRule(String refName) throws ManagerException, DependencyException{
	   if(!isFirewallLicensed())
	      throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("FW_NOT_LICENSED"));
	   ForwardingRule old=getForwardingRule(refName);
		removeObject(RULES_KEY,refName);
		// A null new rule makes the rewrite only delete the old rule's lines.
		rewriteIptablesForForwarding(old,(ForwardingRule)null);
	}

	@ManagedOperation
	public final synchronized ForwardingRule[] getForwardingRules() {
		return listObjects(RULES_KEY,false,new ForwardingRule[]{});
	}

   public final synchronized String[] getForwardingRuleNames() {
      return listNames(RULES_KEY,false);
   }

	@ManagedOperation
	public final synchronized FirewallPolicy getFirewallPolicy(String refName) {
		return (FirewallPolicy) getObject(SETTINGS_KEY,refName);
	}

	@ManagedOperation
	public final synchronized void addFirewallPolicy(FirewallPolicy rule) throws ManagerException {
		addObject(SETTINGS_KEY,rule);
		applyIpForwarding(rule);
	   backupIptables();
	}

   @ManagedOperation
   public final synchronized void modifyFirewallPolicy(FirewallPolicy rule) throws ManagerException {
      updateFirewallPolicy(rule,false);
   }

   // Passing true is required from persistIptablesFromFile: with false, backupIptables would call
   // persistIptablesFromFile again, which calls this method, looping without end.
   public final synchronized void updateFirewallPolicy(FirewallPolicy policy, boolean iptablesFileUpdated) throws ManagerException {
      modifyObjectQuietly(SETTINGS_KEY, policy);
      try {
         if(!iptablesFileUpdated) {
            applyIpForwarding(policy);
            backupIptables();
         }
      } finally {
         DependencyManager dm=DependencyManager.getInstance();
         dm.fireEvent(policy,ManagedObjectEventType.MODIFY);
      }
   }

   @ManagedOperation
	public final synchronized void removeFirewallPolicy(String refName) throws ManagerException, DependencyException {
	   FirewallPolicy p=getFirewallPolicy(refName);
		removeObject(SETTINGS_KEY,refName);
		if(p!=null) {
		   p.setIpForwardingEnabled(false);
		   applyIpForwarding(p);
		   backupIptables();
		}
	}

	@ManagedOperation
	public final synchronized FirewallPolicy[] getFirewallPolicies() {
		return listObjects(SETTINGS_KEY,false,new FirewallPolicy[]{});
	}

   public final synchronized String[] getFirewallPolicyNames() {
      return listNames(SETTINGS_KEY,false);
   }
   

   @Override
   public void onLicenseImported(LicenseImportEvent event) {
      if(isFirewallLicensed()) {
         FirewallPolicy p=this.getFirewallPolicy(SYSTEM_POLICY_NAME);
         if(p==null)
            createDefaultPolicy();
      }
   }
   
   private void insertFilteringRuleIptables(FilteringRule rule) {
      applyFilteringRuleIptables(rule, Rule.Command.INSERT);
   }

   private void deleteFilteringRuleIptables(FilteringRule rule) {
      applyFilteringRuleIptables(rule, Rule.Command.DELETE);
   }
   
   // Runs only on an appliance and only for enabled rules; a disabled rule was never inserted, so
   // there is nothing to delete. Example: changing a rule from disabled to enabled skips the
   // delete and runs only the insert. Failures are logged with the joined command text.
   private void applyFilteringRuleIptables(FilteringRule rule, Rule.Command command) {
      if(SystemUtil.isAppliance() && rule.isEnabled()) {
         Rule r = getFilteringRule(rule, command);
         String[] commandArray = r.toCommandArray();
         try {
            ProcessExecutor.runForOutput(commandArray);
         } catch (IOException e) {
            systemLog.warning("FW_FAILED_TO_MODIFY_RULE", StringUtils.joinSpaced(commandArray), e);
         }         
      }
   }

   // Deletes the old definition's live rule before inserting the new one, so iptables never holds
   // both; true skips both steps and the backup.
   private synchronized final void updateFilteringRule(FilteringRule rule, boolean iptablesFileUpdated) throws ManagerException {
      FilteringRule old=getFilteringRule(rule.getReferenceName());
      modifyObjectQuietly(FILTERING_KEY, rule);
      try {
         if(!iptablesFileUpdated) {
            deleteFilteringRuleIptables(old);
            insertFilteringRuleIptables(rule);
            backupIptables();
         }
      } finally {
         DependencyManager dm=DependencyManager.getInstance();
         dm.fireEvent(rule, ManagedObjectEventType.MODIFY);
      }
   }
   
   @ManagedOperation
	public static Rule getFilteringRule(FilteringRule def, Rule.Command cmd) {
		Rule rule=new Rule();
		rule.setCommand(cmd);
		Rule.Chain chain=def.getChain();
		rule.setChain(chain);
		rule.setTarget(def.isAccept()?Rule.Target.ACCEPT:Rule.Target.DROP);
		
		Match match=new Match();
		rule.addMatch(match);
		
		String s=def.getSourceIp();
		if(!StringUtils.isEmpty(s)) {
			String mask=def.getSourceNetmask();
			if(!StringUtils.isEmpty(mask))
				s+="/"+mask;
			match.setSource(s);
		}
		
		s=def.getDestinationIp();
		if(!StringUtils.isEmpty(s)) {
			String mask=def.getDestinationNetmask();
			if(!StringUtils.isEmpty(mask))
				s+="/"+mask;
			match.setDestination(s);
		}
		
		s=def.getIface();
		if(!StringUtils.isEmpty(s))
			match.setInterface(s);
		

		if(def.isBlockIcmp()) {
		   match.setProtocol(Match.Protocol.ICMP);
		   String icmpType="--icmp-type ";
		   if(Rule.Chain.INPUT==chain)
		      icmpType += "timestamp-request";
		   else if(Rule.Chain.OUTPUT==chain)
		      icmpType += "timestamp-reply";
		   rule.appendOption(icmpType);
		}
		
		return rule;
	}

   // First saves the current live rules into the System policy, so the edit starts from what is
   // actually loaded. The writer deletes the old rule's lines, adds the new rule's, writes the
   // config file, and reloadIptables restarts iptables and persists the result again.
   private void rewriteIptablesForForwarding(ForwardingRule oldRule, ForwardingRule newRule) {
      if(SystemUtil.isAppliance()) {
         // get current iptables
         backupIptables();

         FirewallPolicy p=getFirewallPolicy(SYSTEM_POLICY_NAME);
         byte[] bytes=p.getIptables();
         ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
         try {
            IptablesWriter writer=new IptablesWriter(bais);
            if(oldRule!=null && oldRule.isEnabled()) {
               addForwardingRules(oldRule, Rule.Command.DELETE,writer);
            }
            if(newRule!=null && newRule.isEnabled()) {
               addForwardingRules(newRule, Rule.Command.APPEND, writer);
            }

            File outFile=new File(IPTABLES_PATH);
            // The stream is closed in finally even if writing fails.
            BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(outFile));
            try {
               writer.write(out);
            } finally {
               out.close();
            }
            
            reloadIptables();
         } catch (IOException e) {
            systemLog.warning("FW_FAILED_TO_MODIFY_RULE","" , e);
         }
      }
   }

   // Without a netmask, one DNAT rule is built, or a TCP and a UDP pair when a port is set. With a
   // netmask, one DNAT rule (or pair) is built per host, mapping the i-th target address to the
   // i-th destination address. SNAT and the two FORWARD ACCEPT rules follow in both cases.
   private static void addForwardingRules(ForwardingRule rule, Rule.Command command, IptablesWriter writer) {
      String netmask=rule.getTargetNetmask();
      if(StringUtils.isEmpty(netmask)) {
         String targetPort=rule.getTargetPort();
         if(StringUtils.isEmpty(targetPort)) {
             Rule r=buildDnatRule(rule, command,Match.Protocol.ALL);
             writer.addRule(r);
          } else {
             Rule r=buildDnatRule(rule, command,Match.Protocol.TCP);
             writer.addRule(r);
             r=buildDnatRule(rule, command,Match.Protocol.UDP);
             writer.addRule(r);
          }
      }  else {
         String targetBaseAddress=rule.getTargetIp();
         String destBaseAddress=rule.getDestinationIp();
         Network targetNetwork=new Network(targetBaseAddress,netmask);
         Network destNetwork=new Network(destBaseAddress,netmask);
         // Addresses are turned into ints so the loop can step through both networks by adding
         // one.
         int targetAddr=AddressValidator.ipToInt(targetNetwork.getFirstAddress());
         int destAddr=AddressValidator.ipToInt(destNetwork.getFirstAddress());
         String targetPort=rule.getTargetPort();
         int hosts=targetNetwork.getHosts();
         for(int i=0;i<hosts;i++) {
            Rule r;
            if(StringUtils.isEmpty(targetPort)) {
               r=buildDnatRuleForAddress(AddressValidator.intToIp(targetAddr), targetPort, AddressValidator.intToIp(destAddr), command, Match.Protocol.ALL);
               writer.addRule(r);
            } else {
               r=buildDnatRuleForAddress(AddressValidator.intToIp(targetAddr), targetPort, AddressValidator.intToIp(destAddr), command, Match.Protocol.TCP);
               writer.addRule(r);
               r=buildDnatRuleForAddress(AddressValidator.intToIp(targetAddr), targetPort, AddressValidator.intToIp(destAddr), command, Match.Protocol.UDP);
               writer.addRule(r);
            }
            // Both addresses advance together; e.g. the second pass maps the target network's
            // second address to the destination's second address.
            targetAddr++;
            destAddr++;
         }
      }
      if(StringUtils.isEmpty(rule.getTargetPort())) {
         writer.addRule(buildSnatRule(rule, command,Match.Protocol.ALL));
      } else {
         writer.addRule(buildSnatRule(rule, command,Match.Protocol.TCP));
         writer.addRule(buildSnatRule(rule, command,Match.Protocol.UDP));
      }
      
      // add ACCEPT FORWARD rules
      writer.addRule(buildForwardAcceptRule(command, false, rule)); // dest
      writer.addRule(buildForwardAcceptRule(command, true, rule)); // source
   }
   
   // Matches the destination network, in CIDR form when the netmask covers a range, as the packet
   // destination or, when source is true, as the packet source.
   public static Rule buildForwardAcceptRule(Rule.Command command, boolean source, ForwardingRule r) {
      Rule rule=new Rule();
      rule.setCommand(command);
      rule.setChain(Rule.Chain.FORWARD);
      
      String destinationNetwork=toNetworkCidr(r.getDestinationIp(),r.getTargetNetmask());
      
      Match m=new Match();
      if(source)
         m.setSource(destinationNetwork);
      else
         m.setDestination(destinationNetwork);
      
      rule.addMatch(m);
      rule.setTarget(Rule.Target.ACCEPT);      
      return rule;
   }

   public static Rule buildDnatRule(ForwardingRule r, Rule.Command command,Match.Protocol protocol) {
      return buildDnatRuleForAddress(r.getTargetIp(), r.getTargetPort(), r.getDestinationIp(), command, protocol);
   }

   // Packets addressed to targetIp are redirected to destIp. When a port is set, APPEND is
   // switched to INSERT and the match narrows to that protocol and port; DELETE is left unchanged.
   public static Rule buildDnatRuleForAddress(String targetIp, String targetPort, String destIp, Rule.Command command, Match.Protocol protocol) {
      Rule.Command cmd=command;
      Match m=new Match();
      m.setDestination(targetIp);
      if(!StringUtils.isEmpty(targetPort)) {
         if(Rule.Command.APPEND==command)
            cmd=Rule.Command.INSERT;
         m.setProtocol(protocol);
         m.setPort(targetPort);
      }
      Rule rule=createRule(
            Rule.Table.NAT, cmd,
            Rule.Chain.PREROUTING,
            Rule.Target.DNAT);
      rule.addMatch(m);
      
      rule.appendOption("--to-destination "+destIp);
      
      return rule;
   }
   
   // Matches packets sent to the destination network and rewrites their source to the address of
   // the interface chosen by getInterfaceAddress; the APPEND-to-INSERT switch mirrors
   // buildDnatRuleForAddress.
   public static Rule buildSnatRule(ForwardingRule r, Rule.Command command, Match.Protocol protocol) {
      Rule.Command cmd=command;
      Match m=new Match();
      String netmask=r.getTargetNetmask();
      String destinationNetwork=toNetworkCidr(r.getDestinationIp(),netmask);
      m.setDestination(destinationNetwork);
      
      String targetPort=r.getTargetPort();
      if(!StringUtils.isEmpty(targetPort)) {
         if(Rule.Command.APPEND==command)
            cmd=Rule.Command.INSERT;
         m.setProtocol(protocol);
         m.setPort(targetPort);
      }
      Rule rule=createRule(
            Rule.Table.NAT, 
            cmd,
            Rule.Chain.POSTROUTING,
            Rule.Target.SNAT);
      rule.addMatch(m);
      
      NetworkInterfacePolicy nip=NetworkInterfacePolicy.getNetworkInterfacePolicy();
      String sourceAddress=getInterfaceAddress(r,nip);
      
      rule.appendOption("--to-source "+sourceAddress);
      
      return rule;
   }

   // Interface code 2 selects the management address, 1 the LAN address, and any other value the
   // WAN address.
   public static String getInterfaceAddress(ForwardingRule r, NetworkInterfacePolicy nip) {
      String sourceAddress;
      switch(r.getIface()) {
         case 2:
            sourceAddress=nip.getMgmtIpAddress();
            break;
         case 1:
            sourceAddress=nip.getDeviceIpLan();
            break;
         default:
            sourceAddress=nip.getDeviceIpWan();
      }
      return sourceAddress;
   }
   
   private static Rule createRule(Rule.Table table,Rule.Command command, Rule.Chain chain, Rule.Target target) {
      Rule rule=new Rule();
      rule.setTable(table);
      rule.setCommand(command);
      rule.setChain(chain);
      rule.setTarget(target);
      return rule;
   }

   // Dumps the live rules to the config file, then copies that file into the System policy; any
   // exception is logged and not thrown.
   public void backupIptables() {
      if(SystemUtil.isAppliance()) {
         try {
            LinuxUtils.saveIptables();
            persistIptablesFromFile();
         } catch(Exception e) { 
            systemLog.warning("FW_IPTABLES_BACKUP_FAILED", e);
         }
      }
   }
   
   // Leaves the stored bytes unchanged when the file or the System policy is missing; passes true
   // so no further backup is triggered.
   private void persistIptablesFromFile() throws IOException, ManagerException {
      File inFile=new File(IPTABLES_PATH);
      if(inFile.exists()) {
         byte[] bytes=FileUtils2.readBytes(inFile);
         FirewallPolicy p=getFirewallPolicy(SYSTEM_POLICY_NAME);
         if(p!=null) {
            p.setIptables(bytes);
            updateFirewallPolicy(p,true);
         }
      }
   }

   // Empty or null saved bytes delete the config file; otherwise the file is rewritten only when
   // its content differs. iptables is restarted in both cases so it loads what the policy holds.
   private void restoreIptables() {
      if(SystemUtil.isAppliance()) {
         try {
            FirewallPolicy p=getFirewallPolicy(SYSTEM_POLICY_NAME);
            byte[] bytes=p.getIptables();
            File destFile=new File(IPTABLES_PATH);
            if(bytes==null || bytes.length==0) {
               if(destFile.exists()) {
                  destFile.delete();
               }
            } else {
               byte[] destBytes=destFile.exists() ? FileUtils2.readBytes(destFile) : null;
               
               if(!Arrays.equals(destBytes,bytes)) {
                  int confirmed=0;
                  FileUtils2.writeBytes(destFile,bytes,false);
               }
            }
            LinuxUtils.restartIptables();
         } catch(Exception e) { 
            systemLog.warning("FW_IPTABLES_RESTORE_FAILED",e);
         } 
      }
   }

   // After restarting, reads the file back into the System policy so the stored copy matches what
   // was loaded; errors are logged, not thrown.
   private void reloadIptables() throws IOException {
      if(SystemUtil.isAppliance()) {
         try {
            LinuxUtils.restartIptables();
            persistIptablesFromFile();
         } catch (Exception e) {
            systemLog.warning("FW_IPTABLES_RESTORE_FAILED",e);
         } 
      }
   }

   // The same Rule is reused: first flushed on the default table, then with the table set to NAT.
   private void flushAllRules() throws IOException {
      Rule flush=new Rule();
      flush.setCommand(Rule.Command.FLUSH);
      String[] flushCommand = flush.toCommandArray();
      ProcessExecutor.runForOutput(flushCommand);

      flush.setTable(Rule.Table.NAT);
      ProcessExecutor.runForOutput(flush.toCommandArray());
   }   

   // Rules are flushed first, so each rule is stored as disabled with iptablesFileUpdated true and
   // no per-rule iptables commands run. The final backup saves the flushed ruleset into the System
   // policy.
   public void disableAllRules() throws IOException  {
      if(SystemUtil.isAppliance()) {
         flushAllRules();
         
         ForwardingRule[] frl = getForwardingRules();
         int index=1;
         for(ForwardingRule r : frl) {
            r.setEnabled(false);
            try {
               updateForwardingRule(r, true);
            } catch (ManagerException e) {
               systemLog.warning("FW_DISABLE_FW_RULE_FAILED",e);
            }
         }         
         
         FilteringRule[] filteringRules = getFilteringRules();
         for(FilteringRule r : filteringRules) {
            r.setEnabled(false);
            try {
               updateFilteringRule(r, true);
            } catch (ManagerException e) {
               systemLog.warning("FW_DISABLE_FILTER_RULE_FAILED",e);
            }
         }
         
         backupIptables();
      }
   }
   
   private static String toNetworkCidr(String ip, String netmask) {
      String result=ip;
      if(!StringUtils.isEmpty(netmask)) {
         Network n=new Network(ip,netmask);
         if(n.getHosts()>1) // only calc cidr for range
            result=n.getNetworkAddress()+"/"+netmask;
      }
      return result;
   }   
}
