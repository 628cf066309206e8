/*
 * Runs the first-time appliance setup as a chain of static nodes: optional HSM world creation, a
 * choice of entry path, network settings, the enable password and a first user. The nodes that
 * finish a step call the shared step helpers to apply settings and record failures in static
 * flags. runCommand later reads those flags to roll back network settings, reset the enable
 * password or remove the new user. prepareContext must run before each pass because it fixes
 * hsmInstall, clears the flags and prepares the helpers; preExecute forwards to the same helpers.
 * All this state is static, so every instance of the command shares it.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.CommandPolicies;
import com.ralreza.server.cli.commands.params.AddUserPolicyParam;
import com.ralreza.server.cli.commands.params.ConfirmPasswordParam;
import com.ralreza.server.cli.commands.params.DeviceRouteParam;
import com.ralreza.server.cli.commands.params.DnsParam;
import com.ralreza.server.cli.commands.params.GatewayInterfaceParam;
import com.ralreza.server.cli.commands.params.GatewayParam;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.cli.commands.params.IpAddressParam;
import com.ralreza.server.cli.commands.params.LanIpParam;
import com.ralreza.server.cli.commands.params.LanNetmaskParam;
import com.ralreza.server.cli.commands.params.MgmtIpParam;
import com.ralreza.server.cli.commands.params.MgmtNetmaskParam;
import com.ralreza.server.cli.commands.params.NetmaskParam;
import com.ralreza.server.cli.commands.params.NewPasswordParam;
import com.ralreza.server.cli.commands.params.TopologyParam;
import com.ralreza.server.cli.commands.params.WanNetmaskParam;
import com.ralreza.server.gdm.bootstrap.BootstrapImportException;
import com.ralreza.server.gdm.bootstrap.BootstrapImporter;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.EnablePassword;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;

/**
 * Wizard for initial appliance configuration, covering the hsm, network, enable password
 * and user setup steps.
 *
 */
public class InstallWizardCommand extends CliCommand {

  /**
   * The name of this command.
   */
  public static final String INSTALL_WIZARD_NAME = "install-wizard";

  /**
   * Used as a wizard step only on HSM installs; prepareContext and preExecute call it only when
   * hsmInstall is set.
   */
  private static final NewWorldCommand hsmStep = new NewWorldCommand();
  private static final NetworkStep networkStep = new NetworkStep();
  private static final PasswordStep passwordStep = new PasswordStep();
  private static final DeviceStep deviceStep = new DeviceStep();
  /**
   * Set in prepareContext on HSM installs and cleared by HsmHeaderState after its first response,
   * so the HSM banner appears once per run.
   */
  private static boolean showHsmHeader = true;
  /**
   * Caches isHsmInstall() at prepareContext so preExecute, InstallEntryParam and needsHsmSetup all
   * see the value from the start of the run.
   */
  private static boolean hsmInstall = false;

  public InstallWizardCommand() {
    super((byte) 3, INSTALL_WIZARD_NAME, CliSession.COMMAND_MODE_END);
    setWizard(true);
    setInteractive(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CliCommandNode createInitialState(final CliSession session) {
    // There are three entry points. An HSM install starts with the HSM prompts and then the entry
    // choice. A virtualized system goes straight to the enable password prompt and skips the
    // network step. Anything else starts at the entry choice.
    if (isHsmInstall()) {
      return new HsmHeaderState(new InstallEntryParam());
    }
    if (LinuxUtils.isVirtualized()) {
      return new EnablePasswordHeaderParam();
    }
    return new InstallEntryParam();
  }

  @Override
  public void prepareContext(final CommandLineHandler handler) {
    if (isHsmInstall()) {
      hsmInstall = true;
      showHsmHeader = true;
      hsmStep.prepare(handler);
    }
    else {
      hsmInstall = false;
    }


    // runCommand relies on these being false unless a step sets them during this run.
    networkError = false;
    passwordError = false;
    deviceError = false;
    networkApplied = false;

    // The helpers are prepared on every path, even when the virtualized entry never reaches the
    // network nodes.
    networkStep.prepare(handler);
    passwordStep.prepare(handler);
    deviceStep.prepare(handler);
  }

  @Override
  public void preExecute(final CommandOutput output, final CommandLineHandler handler) {
    if (hsmInstall) {
      hsmStep.preExecute(output, handler);
    }
    networkStep.preExecute(output, handler);
    passwordStep.preExecute(output, handler);
    deviceStep.preExecute(output, handler);
  }

  /**
   * Finishes the wizard and undoes the settings of steps that failed.
   *
   * @param output  The command output.
   * @param handler The CommandLineHandler
   */
  @Override
  public void runCommand(final CommandOutput output, final CommandLineHandler handler) {

    // Reset the network settings to defaults if a step failed
    if (networkError || (passwordError && networkApplied)) {
      // A fresh NetworkInterfacePolicy replaces whatever the network step applied. A password
      // failure also triggers this when the network settings were applied earlier in this run. Any
      // failure here is ignored so that the remaining cleanup still runs.
      NetworkInterfacePolicy newPolicy;
      try {
        newPolicy = new NetworkInterfacePolicy();
        NetworkInterfacePolicy.setNetworkInterfacePolicy(newPolicy);
      }
      catch (Exception e) { }
    }

    // Reset the enable password if the password step failed
    if (passwordError) {
      // The enable password is reverted by writing a fixed literal through modifyEnablePassword; a
      // failure there is ignored like the network reset.
      final AccessManager instance = AccessManager.getInstance();
      final EnablePassword ep = instance.getEnablePassword();
      ep.setPassword("********");
      try {
        instance.modifyEnablePassword(ep);
      }
      catch(Exception e) { }
    }

    // Remove the user the wizard created if the device step failed
    if(deviceError) {
      final AccessManager instance = AccessManager.getInstance();
      // The name is read from the shared userPolicyParam node; a null policy leaves nothing to
      // remove.
      final UserPolicy policy = instance.getUserPolicy(userPolicyParam.getUserName());
      if(policy != null) {
        try{
          instance.removeUserPolicy(policy.getReferenceName());
        }
        catch(Exception e) { }
      }
    }

    // Display the final message
    if (!networkError && !passwordError && !deviceError) {
      // The error flags are cleared in prepareContext at the start of each run.
      output.writeLine(getText(".finalize"));
    }

    // Start the HSM setup if needed
    if (needsHsmSetup()) {
      // This runs even after a failed step, since it does not check the error flags.
      CommandNames.runHsmSetup(output, handler);
    }
  }

  private boolean needsHsmSetup() {
    // True for an HSM install in this run, or when the default keystore is protected and the
    // random number source is not hardware.
    return hsmInstall || (SecurityWorldManager.isDefaultKeyStoreProtected() && !CryptoManager.isHardwareRNG());
  }

  /**
   * Wraps the first HSM world prompt so it carries the product version and, once per run, the HSM
   * title block.
   */
  static class HsmHeaderState extends NewWorldCommand.NewWorldParamState {

    public HsmHeaderState(final CliCommandNode next) {
      super(next);
    }

    @Override
    public String getHeader() {
      return prefixProductVersion(super.getHeader());
    }

    @Override
    public void prepareResponse(final CliResponse response, final CliSession session) {
      super.prepareResponse(response, session);
      // When the response has no header, the block goes in front of the message; otherwise it
      // replaces the header the superclass set.
      if (showHsmHeader) {
        final String s = prefixProductVersion(StringUtils.formatBlock(
            ResourceBundleWrapper.CLI.getString("install-wizard.hsm.title.header.title"),
            ResourceBundleWrapper.CLI.getString("install-wizard.hsm.title.header.message")));
        if (response.getHeader() == null) {
          response.setMessage(s + NewWorldCommand.getSeparator() + response.getMessage());
        }
        else {
          response.setHeader(s + NewWorldCommand.getSeparator());
        }
      }
      // Cleared even when nothing was shown, so later responses from this node get only the normal
      // prompt.
      showHsmHeader = false;
    }
  }

  static class InstallEntryParam extends BaseParam {

    private static final String nextStateKey = "nextstate";
    /**
     * Chosen once when the class is initialized. A model with a management interface starts the
     * network step at the management IP prompt, and any other model starts at the topology prompt.
     * The choice then holds for the life of the JVM.
     */
    private static final CliCommandNode entryState =
      ApplianceDetector.getApplianceModel().hasMgmtInterface() ?
      mgmtIpParam :
      topologyParam;

    public InstallEntryParam() {
      super("install-wizard.install.entry.type.param", entryState);
    }

    @Override
    public String getHeader() {
      return prefixProductVersion(super.getHeader());
    }

    @Override
    public void prepareResponse(final CliResponse response, final CliSession session){
      super.prepareResponse(response, session);
      // On HSM installs the header is blank because the HSM prompts before this node already
      // showed the version banner.
      response.setHeader((!hsmInstall) ? getHeader() : "");

      boolean importBundle = false;
      // Option 3, importing a bundle, is offered only when this session attribute names an
      // existing regular file; any exception from the checks leaves importBundle false.
      final String bundlePath = (String)session.getAttribute("HsmNfastNewWorld.fsbPath");
      if(bundlePath != null) {
        try {
          final File bundle = new File(bundlePath);
          importBundle = bundle.exists() && bundle.isFile();
        }
        catch(Exception e) { }
      }
      if(importBundle) {
        // The node is shared, so the allowed values and default are reset on every response. With
        // a bundle the choices are 1, 2, 3 with default 3; without one they are 1, 2 with default
        // 1.
        setAllowedValues(CommandPolicies.fromCommaList("1,2,3"));
        response.setDefaultValue("3");
        response.addLine(CliCommand.getText(getKey(), ".helper1", true));
        response.addLine(CliCommand.getText(getKey(), ".helper2", true));
        response.addLine(CliCommand.getText(getKey(), ".helper3", true));
      }
      else {
        setAllowedValues(CommandPolicies.fromCommaList("1,2"));
        response.setDefaultValue("1");
        response.addLine(CliCommand.getText(getKey(), ".helper1", true));
        response.addLine(CliCommand.getText(getKey(), ".helper2", true));
      }
    }

    @Override
    public CliCommandNode handleInput(final String s, final CliSession session) throws CliException {
      // The superclass runs first, its returned node is dropped, and the switch decides the next
      // node.
      super.handleInput(s, session);
      CliCommandNode nextState;
      switch (s) {
        case "1":
          nextState = entryState;
          break;

        case "2":
          // Skips the network step and goes to the enable password and then the user policy nodes
          // through a ResultStateImpl.
          nextState = new ResultState.ResultStateImpl(enablePasswordParam, userPolicyParam);
          break;

        // Any other value imports the bundle from the session path.
        default: {
          final String bundlePath = (String)session.getAttribute("HsmNfastNewWorld.fsbPath");
          final BootstrapImporter importer = new BootstrapImporter();
          try {
            importer.importConfig(bundlePath);
          }
          catch(BootstrapImportException e) {
            // A failed import is reported with its message and a new entry node attached to the
            // exception.
            throw new CliException(e.getMessage(), new InstallEntryParam());
          }

          // After a successful import the wizard asks only for what the bundle left pending: the
          // enable password first, otherwise the default user, otherwise it ends.
          if(importer.isEnablePasswordPending()) {
            nextState = enablePasswordParam;
          }
          else if(importer.isDefaultUserPending()) {
            nextState = userPolicyParam;
          }
          else {
            nextState = CliSession.COMMAND_MODE_END;
          }
        }
        break;
      }
      // Saved so execute returns the same node that handleInput picked.
      session.setAttribute(nextStateKey, nextState);
      return nextState;
    }

    @Override
    public CliCommandNode execute(final CliSession session, final CommandOutput output) throws CliException {
      return (CliCommandNode)session.getAttribute(nextStateKey);
    }

  }

  private static class EnablePasswordHeaderParam extends NewPasswordParam {
    public EnablePasswordHeaderParam() {
      // Its confirm node is enableConfirmParam, so the virtualized path runs enable password,
      // confirmation and possibly the user step.
      super("install-wizard.enable.password.param", enableConfirmParam, true);
    }

    @Override
    public String getHeader() {
      // The header joins the entry title, the entry message and the enable password message with
      // blank lines between the two messages, then adds the version banner.
      final String title = ResourceBundleWrapper.CLI.getString("install-wizard.install.entry.type.param.header.title");
      final String message = ResourceBundleWrapper.CLI.getString("install-wizard.install.entry.type.param.header.message")
          + "\n\n" + ResourceBundleWrapper.CLI.getString("install-wizard.enable.password.param.header.message");
      return prefixProductVersion(StringUtils.formatBlock(title, message));
    }

  }

  public static class TopologyWizardParam extends TopologyParam {

    public TopologyWizardParam(final String key, final CliCommandNode next) {
      super(key, next);
    }

    @Override
    public CliCommandNode execute(final CliSession session, final CommandOutput output) throws CliException {
      super.execute(session, output);
      // Network settings are applied once the topology is entered; networkApplied is set before
      // the error check, so it is true even when applying failed.
      networkStep.applyNetworkSettings(output, session);
      networkApplied = true;
      if (output.getError() != null) {
        networkError = true;
        // The exception passes COMMAND_MODE_END as the next node, and the flag makes runCommand
        // install a new NetworkInterfacePolicy.
        throw new CliException(output.getError() + getErrorSuffix(), CliSession.COMMAND_MODE_END);
      }

      networkError = false;

      output.writeLine(getCompletionMessage());
      return getNextState();
    }
  }

  static class PasswordParam extends ConfirmPasswordParam {

    public static final String PASSWORD_KEY = "pass";

    public PasswordParam(final String prefix, final CliCommandNode next, final String verifyKey, final boolean skipPassed) {
      super(prefix, next, verifyKey, skipPassed);
    }

    @Override
    public CliCommandNode handleInput(final String s, final CliSession session) throws CliException {
      super.handleInput(s, session);
      // Stores the entered value under "pass" after the superclass check; applyEnablePassword
      // reads it by that key in execute.
      session.setAttribute(PASSWORD_KEY, s);
      return getNextState();
    }

    @Override
    public CliCommandNode execute(final CliSession session, CommandOutput output) throws CliException {
      super.execute(session, output);

      // Any error on the output after applying sets passwordError, which also rolls back network
      // settings if they were applied in this run.
      passwordStep.applyEnablePassword(output, session, PASSWORD_KEY);
      if (output.getError() != null) {
        passwordError = true;
        throw new CliException(output.getError() + getErrorSuffix(), CliSession.COMMAND_MODE_END);
      }
      else {
        passwordError = false;
      }

      output.writeLine(getCompletionMessage());
      return getNextState();
    }
  }

  /* Applies the device step and the user policy once the user password is confirmed. */
  static class DeviceConfirmParam extends ConfirmPasswordParam {

    DeviceConfirmParam(final String prefix, final CliCommandNode next, final String verifyKey, final boolean skipPassed) {
      super(prefix, next, verifyKey, skipPassed);
    }

    @Override
    public CliCommandNode execute(final CliSession session, CommandOutput output) throws CliException {
      super.execute(session, output);
      // Both the device and the user policy are applied before one shared error check, so a
      // failure in either sets deviceError and makes runCommand remove the user.
      deviceStep.applyDevice(output, session);
      deviceStep.applyUserPolicy(output, session);

      if (output.getError() != null) {
        deviceError = true;
        throw new CliException(output.getError() + getErrorSuffix(), CliSession.COMMAND_MODE_END);
      }
      else {
        deviceError = false;
      }

      output.writeLine(getCompletionMessage());
      return getNextState();
    }
  }

  /**
   * Ends the two-interface chain at the WAN netmask and applies network settings there, handling
   * errors as TopologyWizardParam does.
   */
  public static class NetworkDeviceParam extends WanNetmaskParam {

    public NetworkDeviceParam(final String key, final CliCommandNode next) {
      super(key, next);
    }

    @Override
    public CliCommandNode execute(final CliSession session, final CommandOutput output) throws CliException {
      super.execute(session, output);

      networkStep.applyNetworkSettings(output, session);
      networkApplied = true;
      if (output.getError() != null) {
        networkError = true;
        throw new CliException(output.getError() + getErrorSuffix(), CliSession.COMMAND_MODE_END);
      }

      networkError = false;

      output.writeLine(getCompletionMessage());
      return getNextState();
    }

  }

  private static boolean isHsmInstall() {
    // True only when the default keystore is protected, the hardware is not ready and the system
    // is not running on VMware.
    return SecurityWorldManager.isDefaultKeyStoreProtected()
          && !SecurityWorldManager.isHardwareReady() && !LinuxUtils.isVMware();
  }


  /**
   * Returns null for null input. Otherwise it returns the product version line, a blank line, then
   * the text; for example, "X" becomes the version line followed by "\n\nX".
   */
  static final String prefixProductVersion(final String s) {
    if (s == null) {
      return null;
    }
    final String version = Version.SYSTEM_VERSION.getVersion();
    final String header = ResourceBundleWrapper.CLI.getString("message.productVersion", version);

    return header + "\n\n" + s;
  }

  //
  // Define all of the parameters as static singletons
  //

  // User Policy
  private static final ConfirmPasswordParam confirmPasswordParam =
      new DeviceConfirmParam("install-wizard.user.confirm.password.param", CliSession.COMMAND_MODE_END,
                             "install-wizard.user.password.param", true);
  /**
   * Fields are built successor first, because each constructor takes its next node and a static
   * field read before its declaration would still be null.
   */
  private static final NewPasswordParam passwordParam =
      new NewPasswordParam("install-wizard.user.password.param", confirmPasswordParam, true);
  private static final AddUserPolicyParam userPolicyParam =
      new AddUserPolicyParam("install-wizard.policy.add.param", passwordParam);

  // Enable password
  private static final ConfirmPasswordParam enableConfirmParam =
      new PasswordParam("install-wizard.enable.confirm.password.param", userPolicyParam,
                        "install-wizard.enable.password.param", true) {
        @Override
        public CliCommandNode getNextState() {
          try {
            // The user step follows only when no superuser policy exists yet; any failure reading
            // them ends the command.
            if(AccessManager.getInstance().getSuperUserPolicies().length == 0)
              return userPolicyParam;
          }
          catch (final Exception e) { /* DEFAULT */ }
          return CliSession.COMMAND_MODE_END;
        }
      };
  private static final NewPasswordParam enablePasswordParam =
      new NewPasswordParam("install-wizard.enable.password.param", enableConfirmParam, true);

  // Network section
  private static final DnsParam secondaryDnsParam =
      new DnsParam("install-wizard.secondary.dns.param", enablePasswordParam, false);
  /**
   * The network chain runs in this order: management IP and netmask, topology, device IP, netmask,
   * gateway, gateway interface, primary and secondary DNS, then the enable password.
   */
  private static final DnsParam primaryDnsParam =
      new DnsParam("install-wizard.primary.dns.param", secondaryDnsParam, true);
  private static final GatewayInterfaceParam gatewayIfaceParam =
      new GatewayInterfaceParam("network.config.gateway.device.gateway.iface.param", primaryDnsParam);
  private static final GatewayParam deviceGatewayParam =
      new GatewayParam("install-wizard.device.gateway.param", gatewayIfaceParam);
  public static final DeviceRouteParam deviceRouteParam =
      new DeviceRouteParam("network.config.wizard.device-route.param", deviceGatewayParam);
  /**
   * The two-interface chain runs LAN IP, LAN netmask, WAN IP, WAN netmask and then joins the
   * device gateway prompt.
   */
  private static final NetworkDeviceParam wanNetmaskParam =
      new NetworkDeviceParam("network.config.two-device-iface.device.netmaskwan.param", deviceGatewayParam);
  private static final IpAddressParam wanIpParam =
      new IpAddressParam("network.config.two-device-iface.device.ipwan.param", wanNetmaskParam);
  private static final LanNetmaskParam lanNetmaskParam =
      new LanNetmaskParam("network.config.two-device-iface.device.netmasklan.param", wanIpParam);
  public static final LanIpParam lanIpParam =
      new LanIpParam("network.config.two-device-iface.device.iplan.param", lanNetmaskParam);
  private static final NetmaskParam deviceNetmaskParam =
      new NetmaskParam("install-wizard.device.netmask.param", deviceGatewayParam);
  public static final IpAddressParam deviceIpParam =
      new IpAddressParam("install-wizard.device.ip.param", deviceNetmaskParam);
  private static final TopologyWizardParam topologyParam =
      new TopologyWizardParam("install-wizard.topology.param", deviceIpParam);
  private static final MgmtNetmaskParam mgmtNetmaskParam =
      new MgmtNetmaskParam("install-wizard.mgmt.netmask.param", topologyParam);
  private static final MgmtIpParam mgmtIpParam =
      new MgmtIpParam("install-wizard.mgmt.ip.param", mgmtNetmaskParam);



  /*
   * Error flags set by the steps, used to undo their settings
   */
  private static boolean networkError = false;
  private static boolean passwordError = false;
  private static boolean deviceError = false;
  /**
   * Records that network settings were written in this run, so a later password failure also
   * resets them.
   */
  private static boolean networkApplied = false;

}
