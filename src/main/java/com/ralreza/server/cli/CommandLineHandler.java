/*
 * Accepts command text from a client channel, routes it through authentication checks, any active
 * interactive session and the current command mode, and assembles the outcome into a
 * CommandParseResult that is marshalled back as the reply. A call runs handleCommand, then
 * submitCommand and routeInput, which reach the mode router through dispatch or handle, and
 * writeResponse renders the prompt and text. The mode, greeting and setup flags persist between
 * calls, so the same input can be routed differently depending on earlier commands. Boot and
 * shutdown messages are queued in two lock-guarded vectors and drained by marshalling them behind
 * a completion flag.
 */
package com.ralreza.server.cli;

import com.ralreza.license.License;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.Statistics;
import com.ralreza.server.XmlServer;
import com.ralreza.server.cli.commands.CommandNames;
import com.ralreza.server.cli.commands.ExitCommand;
import com.ralreza.server.cli.commands.HelpCommand;
import com.ralreza.server.cli.modes.EnableMode;
import com.ralreza.server.cli.modes.TransitMode;
import com.ralreza.server.events.ShutdownListener;
import com.ralreza.server.events.ShutdownNotificationEvent;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.protocol.ichi.ChannelListener;
import com.ralreza.server.protocol.ichi.FrameEvent;
import com.ralreza.server.protocol.ichi.IchiMessage;
import com.ralreza.server.protocol.ichi.RequestHandler;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.EnablePassword;
import com.ralreza.server.security.hsm.nfast.NfastException;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds at most one reply channel, and that channel must be set before any frame handler runs
 * because every reply goes through it.
 */
public class CommandLineHandler implements ShutdownListener, CommandProcessor, ChannelListener, MessageSink {
    /**
     * Used both as the split delimiter and to find the pipe among the split segments, so the
     * lookup works only if splitWithEscape returns each unescaped pipe as its own element.
     */
    private final static String PIPE_SEPARATOR = new String(new char[]{'|'});
    private final static String MORE_KEYWORD = "more";
    private final static String LESS_KEYWORD = "less";
    /**
     * Resolved once at class load; the constructor starts every instance in this router.
     */
    private static final CommandRouter DEFAULT_MODE = TransitMode.getDefaultMode();
    private static final String MODE_TRANSIT_KEY = "mode.transit";
    /**
     * These prompt texts are resolved once when the class loads, because they are static final
     * values built by modeMessage.
     */
    private static final String COMMAND_MODE_END = modeMessage(".command.mode.end");
    private static final String ENABLE_MODE_END = modeMessage(".enable.mode.end");
    private static final String FORUM_PROMPT = modeMessage(".forum.prompt");
    private final static String FORUM_COMMAND_PROMPT = FORUM_PROMPT + COMMAND_MODE_END;
    private final static String FORUM_ENABLE_PROMPT = FORUM_PROMPT + ENABLE_MODE_END;
    /**
     * The trailing space keeps the error label apart from the error text that follows it.
     */
    private static final String ERROR_PROMPT = modeMessage(".error.prompt") + " ";
    private static final String ENTER_PROMPT = modeMessage(".enter.prompt");
    protected static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    /**
     * Static, so every instance shares it; it is attached to a response only on the
     * unhandled-exception path in submitCommand.
     */
    private static final ArrayList<String> history = new ArrayList<String>();
    /**
     * Tracks the current interactive session; a non-null current session diverts routeInput to
     * pass raw input to that session instead of normal command matching.
     */
    private final CommandHandler sessions;
    private final BootMessageHandler nipHandler;
    /**
     * Each queue also serves as its own lock: addMessage, the drained checks and marshalMessages
     * all synchronize on the vector they touch.
     */
    private final BootMsgVector bootMessages = new BootMsgVector();
    private final BootMsgVector shutdownMessages = new BootMsgVector();
    /**
     * Router that executes or describes commands; it also selects the prompt in writeResponse,
     * where transit mode gets the command prompt and any other router gets the enable prompt.
     */
    private CommandRouter currentMode;
    /**
     * True means no shutdown is being collected: addMessage queues shutdown text only while this
     * is false, and onShutdown sets it back to true on completion.
     */
    private boolean shutdownFlag = true;
    /**
     * Starts true when there is no management address; routeInput recomputes it after bootup and,
     * while it stays true, sends input to the install wizard.
     */
    private boolean setupPending;
    private RequestHandler channel;
    /**
     * Set at construction and after a successful login; cleared by writeServerStatus,
     * buildGreeting and the wizard rewrite, so the status greeting is shown for at most one empty
     * line each time.
     */
    private boolean showGreeting;

    public CommandLineHandler() {
        currentMode = DEFAULT_MODE;
        sessions = new CommandHandler(this);
        nipHandler = new BootMessageHandler(this);
        // Registers for shutdown events; close removes the registration, so close must be called
        // to drop this instance from the listener list.
        XmlServer.addShutdownListener(this);
        setupPending = !SystemUtil.hasMgmtAddress();
        showGreeting = true;
    }

    /**
     * Delegates to the current mode, so the same text can be a leaf in one mode and not in
     * another.
     */
    public boolean isLeafCommand(final String command) {
        return currentMode.isLeafCommand(command);
    }

    /**
     * The entry point for users to submit commands to forum
     */
    public void submitCommand(final String input, final CommandParseResult result) {
        // Any exception from routing is logged and turned into an error with a help message; the
        // prompt is cleared and the session dropped, and writeResponse runs on both paths.
        final CliResponse response;
        final CommandOutput output = new CommandOutput();
        try {
            routeInput(input, output);
        } catch (Exception e) {
            log.warning("CLI_UNHANDLE_EXCEPTION", e);

            // For an exception with message "bad arg" the suffix is " : bad arg"; a null message
            // leaves only the resource text.
            String message = e.getMessage() == null ? "" : " : " + e.getMessage();
            output.setError(ResourceBundleWrapper.LOGGING.getString("CLI_UNHANDLE_EXCEPTION") + message);
            response = output.getResponse();
            response.setMessage(modeMessage(".help.prompt"));
            response.setPromptText(null);
            response.setHistory(history);
            // Dropping the session keeps the next input from reaching a session that just failed,
            // and makes writeResponse choose a mode prompt instead of the session prompt.
            getSessions().setCurrentSession(null);
        }
        // now write response
        writeResponse(output, result);
    }

    /**
     * Copies the response flags into the result, picks the prompt, then builds the display text;
     * the text set at the end replaces the output set earlier in this method.
     */
    public void writeResponse(final CommandOutput output, final CommandParseResult result) {
        // get the parts
        final CliResponse response = output.getResponse();
        final CliSession session = getSessions().getCurrentSession();
        result.setPromptText(response.getPromptText());
        result.setStatusText(response.getStatusText());
        result.setPaged(output.isPaged());
        result.setAborted(output.isAborted());
        result.setInSession(session != null);
        result.setHeader(response.getHeader());
        result.setMessage(response.getMessage());
        result.setOutput(output.getText());
        result.setStopped(output.isStopped());
        result.setTerminal(response.isTerminal());
        result.setHidden(response.isMasked());
        // choose the prompt for the current session or mode
        if (session != null) {
            result.setPrompt(COMMAND_MODE_END);
        } else if (currentMode instanceof TransitMode) {
            result.setPrompt(FORUM_COMMAND_PROMPT);
        } else {
            result.setPrompt(FORUM_ENABLE_PROMPT);
        }

        final StringBuilder sb = new StringBuilder();
        // put together response
        if (response.isTerminal()) {
            sb.append(response.getBody());
        } else if (response.isPromptOnly()) {
            if (response.getTitle() != null) {
                sb.append("\n");
                sb.append(response.getTitle());
                sb.append("\n");
            }
            sb.append(response.getPromptText());
            sb.append("\n");
        } else if (output.getError() != null) {
            sb.append("\n");
            sb.append(ERROR_PROMPT);
            sb.append(output.getError());
            sb.append("\n");
            sb.append("\n");
            if (response.getBody() != null) {
                sb.append(response.getBody());
                sb.append("\n");
            }
            appendPrompt(response, sb);
        } else {
            sb.append("\n");
            if (response.getBody() != null) {
                sb.append(response.getBody());
                sb.append("\n");
            }
            if (response.getTitle() != null) {
                sb.append("\n");
                sb.append(response.getTitle());
                sb.append("\n");
            }
            appendPrompt(response, sb);
        }

        // Extra lines are appended after every layout, each indented by two spaces.
        for (String item : response.getExtraLines()) {
            sb.append("  ");
            sb.append(item);
            sb.append("\n");
        }

        result.setOutput(sb.toString());
    }

    /**
     * Writes nothing when there is no prompt text; the enable text is shown only together with the
     * prompt text.
     */
    public void appendPrompt(CliResponse response, StringBuilder sb) {
        if (response.getPromptText() != null) {
            sb.append(ENTER_PROMPT);
            sb.append(response.getPromptText());
            sb.append("\n");

            if (response.getEnableText() != null) {
                sb.append(ENABLE_MODE_END);
                sb.append(response.getEnableText());
                sb.append("\n");
            }
        }
    }

    /**
     * Both branches clear showGreeting, so the next empty line reaches the help prompt instead of
     * repeating the status.
     */
    private void writeServerStatus(final CommandOutput output, final boolean booted) {
        final CliResponse response = output.getResponse();
        if (booted) {
            response.setMessage(buildGreeting());
        } else {
            response.setMessage(modeMessage(".error.serverNotUp"));
        }
        showGreeting = false;
    }

    /**
     * The whole buffer must equal the exit, help or default command label exactly; any other
     * input, for example "show version", is replaced by "install-wizard".
     */
    private void applyInstallWizard(final CommandLine commandLine, final StringBuilder buffer) {
        if (!ExitCommand.getExitLabel().equals(buffer.toString())
                && !HelpCommand.getHelpLabel().equals(buffer.toString())
                && !CommandNames.getDefaultCommandName().equals(buffer.toString())) {
            commandLine.setLine("install-wizard");
            showGreeting = false;
        } else {
            commandLine.setLine(buffer.toString());
        }
    }

    private boolean isHelpRequest(final String input) {
        // "show ?" and "show ?  " count as help requests; "?show" and null do not.
        return input != null && input.trim().endsWith("?");
    }

    /**
     * The checks run in a fixed order: session and authentication state, pipe stripping, setup
     * wizard, status greeting, admin commands, active session, empty line, leaf commands, then
     * prefix help; moving one changes which branch wins.
     */
    private void routeInput(final String input, final CommandOutput output) {
        final AccessManager accessManager = AccessManager.getInstance();
        final CommandLine commandLine = new CommandLine();
        String sessionId = accessManager.getCurrentSessionId();
        StringBuilder buffer = new StringBuilder(input == null ? "" : input);
        // check login request while not authenticated
        if (sessionId == null) {
            final CliSession session = getSession();
            // Matched by prefix, so any input starting with "login" is dispatched as a login.
            if (buffer.toString().startsWith("login")) {
                commandLine.setLine(buffer.toString());
                dispatch(commandLine, output);
                if (accessManager.getCurrentSessionId() == null) {
                    // when login failed, return the login response right away
                    return;
                }
                // login succeeded: go on with an empty line and a fresh response
                buffer = new StringBuilder();
                commandLine.setLine(buffer.toString());
                // After a login, the login arguments, session and response are discarded and the
                // greeting is re-enabled, so the empty buffer then reaches writeServerStatus
                // unless setup is still pending.
                commandLine.getArguments().clear();
                getSessions().setCurrentSession(null);
                output.setResponse(new CliResponse());
                showGreeting = true;
            } else if (session != null) {
                // Interactive session input is passed whole as one argument, without parsing or
                // pipe handling.
                commandLine.addArgument(buffer.toString());
                dispatch(commandLine, output);
                return;
            } else {
                // Routing stops here with the stopped flag and this message set.
                output.setStopped(true);
                output.getResponse().setMessage(modeMessage(".error.noSession"));
                return;
            }

            // in case the user's session hasn't been terminated but the session ID has been reset
        } else if (!accessManager.hasSession(sessionId) && getCurrentMode() instanceof TransitMode) {
            // Routing stops here after the session ID is cleared.
            accessManager.setCurrentSessionId(null);
            // Fetched fresh here because routing uses the id itself; this path stops without
            // touching the current mode.
            output.setStopped(true);
            output.getResponse().setMessage(modeMessage(".error.logout"));
            return;
        } else if (!accessManager.isSessionValid(sessionId) && getCurrentMode() instanceof EnableMode) {
            // An expired session in enable mode drops back to transit mode, except when the input
            // is exactly the exit label, which falls through to normal routing.
            if (!ExitCommand.getExitLabel().equals(buffer.toString())) {
                setCurrentMode(TransitMode.getDefaultMode());
                output.setAborted(true);
                output.getResponse().setMessage(modeMessage(".error.expiredSession"));
                return;
            }
        } else {
            accessManager.setCurrentSessionId(sessionId);
        }

        // Splits on pipes that are not escaped with a backslash.
        String[] segments = StringUtils.splitWithEscape(buffer.toString(),
                PIPE_SEPARATOR, true, '\\', Marshallable.USER_INPUT_SEQUENCE_ESCAPE_CHARS, false, false, true);

        int pipeIndex = Arrays.asList(segments).lastIndexOf(PIPE_SEPARATOR);
        // a trailing "| less" or "| more" pages the output of the command before the pipe
        if (pipeIndex > 0 && pipeIndex == segments.length - 2) {
            StringBuilder prevBuffer = new StringBuilder();
            for (int i = 0; i < pipeIndex; i++) {
                prevBuffer.append(segments[i]);
            }
            // Everything from the last pipe on is dropped even when the trailing word is neither
            // less nor more; only paging depends on that word.
            buffer = new StringBuilder(StringUtils.trimToNull(prevBuffer.toString()));
            String command = segments[segments.length - 1];
            command = CommandParser.parse(command);
            // Paging also needs a non-empty command before the pipe.
            output.setPaged(
                    (LESS_KEYWORD.equals(command) || MORE_KEYWORD.equals(command)) &&
                            buffer.length() > 0);
        }

        final EnablePassword enablePassword = accessManager.getEnablePassword();

        // The setup check runs only after bootup, and only while setup is pending or the enable
        // password equals the eight-asterisk literal.
        boolean bootupCompleted = XmlServer.isBootupCompleted();
        // while setup is incomplete, input is routed to the install wizard in enable mode
        if (bootupCompleted && (setupPending || "********".equals(enablePassword.getPassword()))) {
            // Recomputed on each such input: once there is a management address and the password
            // differs from that literal, the flag turns false and normal routing continues.
            setupPending = !SystemUtil.hasMgmtAddress()
                    || "********".equals(enablePassword.getPassword());
            if (setupPending) {
                // Without a session, input is rewritten for the wizard; with a session, the parsed
                // input is passed as an argument. Both go to the enable-mode router, whatever the
                // current mode is.
                if (getSessions().getCurrentSession() == null) {
                    applyInstallWizard(commandLine, buffer);
                } else {
                    commandLine.addArgument(CommandParser.parse(buffer.toString()));
                }
                EnableMode.getInstance().dispatch(commandLine, output, this);
                return;
            }
        }

        // an empty line while the greeting is due shows the server status
        if (showGreeting && "".equals(buffer.toString())) {
            // Only an empty line reaches this, and only while the greeting is still due.
            writeServerStatus(output, bootupCompleted);
            return;
        }

        // Is it some other admin command in another mode?
        if (currentMode.isAdminCommand(buffer.toString())) {
            // Only admin commands that are not read-only are dispatched here with the full line;
            // read-only ones continue down the normal path.
            Command c = currentMode.createCommand(buffer.toString());
            if (c != null && !c.isReadOnly()) {
                commandLine.setLine(buffer.toString());
                currentMode.dispatch(commandLine, output, this);
                return;
            }
        }

        // if we get command let's send to session handler server.
        if (getSessions().getCurrentSession() != null) {
            String command = CommandParser.parse(buffer.toString());
            // With an active session, help requests are described and other input is dispatched;
            // in both cases the parsed text is the single argument.
            if (isHelpRequest(buffer.toString())) {
                commandLine.addArgument(command);
                handle(commandLine, output);
            } else {
                commandLine.addArgument(command);
                dispatch(commandLine, output);
            }
            return;
        }

        if ("".equals(buffer.toString())) {
            // An empty line that is not a greeting request only shows the help prompt.
            output.getResponse().setMessage(modeMessage(".help.prompt"));
            return;
        }

        // if we get those commands, let's send to command prompt.
        if (!isHelpRequest(buffer.toString()) && isLeafCommand(buffer.toString())) {
            // A leaf command must split into a known command plus arguments; otherwise an
            // unknown-command error is set.
            if (matchCommand(buffer.toString(), commandLine)) {
                dispatch(commandLine, output);
            } else {
                output.setError(modeMessage(".error.unknownCommand"));
            }
            return;
        }

        /*
         * evaluate string up to the question mark for prefix search
         */
        int lastIndexOf = buffer.lastIndexOf("?");
        // Only text before the last question mark is searched, so "show log ?" looks up "show log
        // ".
        if (lastIndexOf >= 0) {
            commandLine.setLine(buffer.substring(0, lastIndexOf));
        } else {
            commandLine.setLine(buffer.toString());
        }
        // Its result is ignored: when no leaf matches, the line stays the prefix, and handle
        // describes the parameters available after it.
        matchCommand(commandLine.getLine(), commandLine);
        handle(commandLine, output);
    }

    /**
     * Grows a prefix one word at a time and stops at the first leaf, so the shortest matching
     * command wins and the remaining words become arguments. For "show log tail" where "show log"
     * is a leaf, the line is "show log" with argument "tail"; with no match cl is untouched and
     * false is returned.
     */
    private boolean matchCommand(final String commandLine, final CommandLine cl) {
        String string = "";
        final String[] words = CommandParser.tokenize(commandLine, false);
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // Adds a space only between words, never before the first.
            if (!"".equals(string)) {
                string += " ";
            }
            string = string + word;
            if (isLeafCommand(string)) {
                if(log.isFinestEnabled()){
                    log.finest("setting command: " + string);
                }
                cl.setLine(string);
                // Reuses the outer index to append the remaining words; the method returns right
                // after, so the outer loop does not resume.
                for (i = i + 1; i < words.length; i++) {
                    cl.addArgument(words[i]);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispatch(final CommandLine commandLine, final CommandOutput output) {
        currentMode.dispatch(commandLine, output, this);
    }

    @Override
    public void handle(final CommandLine commandLine, final CommandOutput output) {
        currentMode.describeParameters(commandLine, output, this);
    }

    public CommandRouter getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(final CommandRouter currentMode) {
        // Takes effect for the next input's routing and for the prompt chosen in writeResponse.
        this.currentMode = currentMode;
    }

    public CommandHandler getSessions() {
        return sessions;
    }

    public CliSession getSession() {
        return sessions.getCurrentSession();
    }

    /**
     * Reflects the mode at call time, so sendCommandParameters sends the tree of whichever mode is
     * current.
     */
    public CommandParameters getRootParameters() {
        return currentMode.getRoot();
    }

    public boolean isBootMessagesDrained() {
        // True only once bootup has completed and every queued boot message has been marshalled.
        synchronized (bootMessages) {
            return XmlServer.isBootupCompleted() && bootMessages.isEmpty();
        }
    }

    public BootMsgVector getBootMessages() {
        return bootMessages;
    }


    public BootMsgVector getShutdownMessages() {
        return shutdownMessages;
    }

    public boolean isShutdownMessagesDrained() {
        synchronized (shutdownMessages) {
            // True only when no shutdown is being collected and the shutdown queue is empty.
            return shutdownFlag && shutdownMessages.isEmpty();
        }
    }

    public void setShutdownFlag(final boolean flag) {
        // Passing false starts collecting shutdown messages and discards leftovers; passing true
        // stops collecting.
        synchronized (shutdownMessages) {
            this.shutdownFlag = flag;
            if (!flag) {
                shutdownMessages.clear();
            }
        }
    }

    /**
     * @return a byte stream to be passed to client
     */
    public byte[] marshalBootMessages() {
        return marshalMessages(bootMessages, XmlServer.isBootupCompleted());
    }

    public byte[] marshalShutdownMessages() {
        return marshalMessages(shutdownMessages, shutdownFlag);
    }

    /**
     * In FIPS mode an empty array is returned and the queue is left as is. Otherwise the stream
     * starts with "true\0" or "false\0" in UTF-8, then the marshalled messages, and the queue is
     * emptied under the same lock so no message added in between is lost.
     */
    private byte[] marshalMessages(BootMsgVector messages, boolean finished) {
        if (FipsManager.getInstance().isFipsMode()) {
            return new byte[0];
        }
        synchronized (messages) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final String hasCompletedState;
                // Completion is reported only when the source has finished and nothing was queued:
                // with bootup done and two messages queued, this call sends "false\0" plus both,
                // and the next call sends "true\0".
                if (finished && messages.isEmpty()) {
                    hasCompletedState = "true\0";
                } else {
                    hasCompletedState = "false\0";
                }
                bos.write(hasCompletedState.getBytes(StandardCharsets.UTF_8));
                bos.write((messages.getMarshalledData()));
                messages.removeAllElements();
                return bos.toByteArray();
            } catch (IOException ioe) {
                log.warning("CLI_GET_MESSAGES_FAILED", ioe);
                // Returns null on a write failure; the queue is then not cleared, because the
                // removal comes after the writes.
                return null;
            }
        }
    }

    public void setChannel(final RequestHandler channel) {
        this.channel = channel;
    }

    public RequestHandler getChannel() {
        return channel;
    }

    /**
     * @return the new greeting message
     */
    public String buildGreeting() {
        try {
            XmlServer.getInstance();
            Statistics defaultTp = Statistics.getInstance();
            final License license = LicenseManagerFactory.getLicenseManagerInstance().getLicense();

            Version version = Version.SYSTEM_VERSION;
            String forumName = SystemUtil.getSystemName();

            showGreeting = false;
            // The security world id is shown only when the default keystore is protected and the
            // hardware is ready; otherwise an empty string fills that slot.
            boolean isRequired = SecurityWorldManager.isDefaultKeyStoreProtected() && SecurityWorldManager.isHardwareReady();
            ApplianceModel model = ApplianceDetector.getApplianceModel();

            // Arguments are positional, so their order must match the placeholders in the greeting
            // pattern.
            String greeting = MessageFormat.format(modeMessage(".greeting"),
                    /* firmware model */
                    model.getName(),
                    /* serial number */
                    license.getSerialNumber(),
                    /* customer name */
                    license.getLicensee(),
                    /* expiration date */
                    license.getExpirationDate(),
                    /* firmware version */
                    version.getFirmware(),
                    /* system version */
                    version.getVersion(),
                    /* os version */
                    SystemUtil.getOsRelease(),
                    /* system name */
                    forumName,
                    /*  start time*/
                    defaultTp.getStartDateTimeFormatted(),
                    /*  up time*/
                    defaultTp.getUpTimeFormatted(),
                    /*  module security ID*/
                    isRequired ? SecurityWorldManager.getSecurityWorldId() : ""
            );
            //Check for required module
            try {
                // A module description failure appends the hardware-failure text; otherwise, when
                // required and not operational, the invalid-module text with the state code is
                // appended. An NfastException is logged and the greeting is returned without a
                // suffix.
                if (SecurityWorldManager.isDefaultKeyStoreProtected()) {
                    if (hasHardwareFailure()) {
                        greeting += modeMessage(".hardwareFailure");
                    } else {
                        if (isRequired && SecurityWorldManager.isModuleNotOperational()) {
                            greeting += MessageFormat.format(modeMessage(".invalidHsm"),
                                    SecurityWorldManager.getStateCode()); // invalid module
                        }
                    }
                }
            } catch (NfastException ne) {
                log.warning("CLI_UNHANDLE_EXCEPTION", ne);
            }
            return greeting;
        } catch (ServerNotInitializedException snie) {
            // Any ServerNotInitializedException raised by the lookups above yields this message
            // instead of a greeting.
            return modeMessage(".error.notBooted"); // server has not been initialized yet
        }

    }

    /**
     * Queues a message while bootup or shutdown is still in progress.
     */
    @Override
    public void addMessage(final String message) {
        // One message can land in both queues when bootup is incomplete while shutdown messages
        // are being collected; each queue is locked separately.
        synchronized (bootMessages) {
            if (!XmlServer.isBootupCompleted()) {
                bootMessages.add(message);
            }
        }

        synchronized (shutdownMessages) {
            if (!shutdownFlag) {
                shutdownMessages.add(message);
            }
        }
    }

    @Override
    public boolean isDrained() {
        // True exactly in the conditions under which addMessage would queue a message: bootup not
        // completed, or a shutdown being collected.
        return !XmlServer.isBootupCompleted() || !shutdownFlag;
    }

    @Override
    public IchiMessage handleCommand(final FrameEvent fe) {
        final CommandParseResult result = new CommandParseResult();
        try {
            // A blank payload becomes null, which routeInput treats as an empty line.
            submitCommand(StringUtils.trimToNull(fe.getPayload().toString()), result);
        } catch (Throwable e) {
            // Any throwable is logged only at the finer level, and whatever the result holds is
            // still sent unless it is suppressed.
            log.finer("Error submitting command");
        }
        IchiMessage reply = null;
        try {
            if (!result.isSuppressed()) {
                reply = channel.reply(result.getMarshalledData());
            }
        } catch (IOException ioe) {
            //nothing to do about this
            log.warning("CLI_FAILED_TO_RESPOND", ioe);
        }
        // Null when the result is suppressed or the reply could not be written.
        return reply;
    }

    @Override
    public IchiMessage sendCommandParameters(final FrameEvent fe) {
        IchiMessage reply = null;
        try {
            reply = channel.replyParameters(getRootParameters().getMarshalledData());
        } catch (IOException ioe) {
            //nothing to do about this
            log.warning("CLI_FAILED_TO_RESPOND", ioe);
        }

        return reply;
    }

    @Override
    public IchiMessage sendBootMessages(final FrameEvent fe) {
        IchiMessage reply = null;
        try {
            // marshalBootMessages can return null after a write failure; that value is passed to
            // the channel as is.
            reply = channel.replyBootMessages(marshalBootMessages());
        } catch (IOException ioe) {
            //nothing to do about this
            log.warning("CLI_FAILED_TO_SEND_BOOT_MSGS", ioe);
        }
        return reply;
    }

    @Override
    public IchiMessage sendShutdownMessages(final FrameEvent fe) {
        IchiMessage reply = null;
        try {
            reply = channel.replyShutdownMessages(marshalShutdownMessages());
        } catch (IOException ioe) {
            //nothing to do about this
            log.warning("CLI_FAILED_TO_SEND_SHUTDOWN_MSGS", ioe);
        }
        return reply;
    }

    @Override
    public void close() {
        // Stops the boot message handler created in the constructor and removes the shutdown
        // registration made there.
        nipHandler.stop();
        XmlServer.removeShutdownListener(this);
    }

    @Override
    public void onShutdown(final ShutdownNotificationEvent event) {
        // Only the completion event ends shutdown collection; other event types leave the flag
        // unchanged.
        if (event.getType() == ShutdownNotificationEvent.EventType.SHUTDOWN_COMPLETED) {
            shutdownFlag = true;
        }
    }

    @Override
    public long getTimeout() {
        return 10;
    }

    /**
     * Looks up a message under the transit mode key.
     */
    private static String modeMessage(String key) {
        // Every key is looked up relative to the transit mode prefix, including those used for
        // enable-mode prompts.
        return CliCommand.getText(MODE_TRANSIT_KEY, key, true);
    }

    /**
     * Any exception while fetching the module description counts as a hardware failure; the
     * description itself is discarded.
     */
    public boolean hasHardwareFailure() {
        try {
            SecurityWorldManager.getModuleDescription();
            return false;
        } catch (Exception exception) {
            return true;
        }
    }
}
