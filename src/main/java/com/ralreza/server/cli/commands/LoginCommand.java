/*
 * Handles CLI login. Connection details arrive in a space-separated line that loadLoginArgs stores
 * in the session. A password prompt then authenticates through AccessManager, preceded by a
 * user-name prompt for serial connections in FIPS mode. The session holds the user, host,
 * connection type, a banner-shown flag and an attempt counter, all shared between the prompts. The
 * login banner appears once per session. Reaching the attempt limit locks the output when no
 * session has been established.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.SystemManager;
import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.StringUtils;

/**
 * Implements the CLI login command and is hidden from most command lists.
 *
 */
public class LoginCommand extends CliCommand {

    /**
     * Positions of the fields in the login line; position 0 is never read.
     */
    private static final int TYPE_PARAM_INDEX = 3;

    private static final int HOST_PARAM_INDEX = 2;

    private static final int USER_PARAM_INDEX = 1;

    /** Number of space separated fields in a login argument line. */
    private static final int ARG_COUNT = 4;

    public static final String LOGIN_KEY = "login";

    /**
     * These keys name the session attributes set by loadLoginArgs and read by the login prompts.
     */
    public static final String USER_KEY = "user";

    public static final String REMOTE_HOST_KEY = "remote host";

    public static final String TYPE_KEY = "type";

    public static final String BANNER_KEY = "banner";

    public static final String ATTEMPTS_KEY = "attempts";

    public static final String SSH_TYPE = "ssh";

    public static final String SERIAL_TYPE = "serial";

    /**
     * PASSWORD_PARAM must be created before USER_PARAM, because the user prompt takes it as its
     * next node.
     */
    protected static final LoginPasswordParam PASSWORD_PARAM = new LoginPasswordParam();

    protected static final LoginUserParam USER_PARAM = new LoginUserParam(PASSWORD_PARAM);

    /** Maximum number of login attempts. */
    private static final int MAX_LOGIN_ATTEMPTS = 3;

    public LoginCommand() {
        // The password prompt is the command's default start node; createInitialState may swap it
        // for each session.
        super((byte) 2, LOGIN_KEY, PASSWORD_PARAM);
        setHidden(true);
        setRequiresLogin(true);
    }

    /** @{inheritDoc} */
    @Override
    public final void runCommand(final CommandOutput out, final CommandLineHandler command) {
        // The greeting is printed only once AccessManager reports a current session, that is,
        // after a successful login.
        if (isSessionActive()) {
            out.getWriter().print(command.buildGreeting());
        }
    }

    public static final void loadLoginArgs(final String line, final CliSession session) {
        // Needs exactly four fields separated by single spaces. For example, "x user1 host1 ssh"
        // stores user1, host1 and ssh. Any other field count leaves the session attributes
        // untouched.
        String[] sa = line.split(" ");
        if (sa.length == ARG_COUNT) {
            session.setAttribute(USER_KEY, sa[USER_PARAM_INDEX]);
            session.setAttribute(REMOTE_HOST_KEY, sa[HOST_PARAM_INDEX]);
            session.setAttribute(TYPE_KEY, sa[TYPE_PARAM_INDEX]);
        }
    }

    /**
     * Overridden to select the next command node.
     *
     * @{inheritDoc}
     */
    @Override
    protected CliCommandNode createInitialState(CliSession session) {
        FipsManager fipsManager = FipsManager.getInstance();
        // Only a serial connection in FIPS mode asks for the user name. Other connections take it
        // from the login line.
        if (SERIAL_TYPE.equals((String) session.getAttribute(TYPE_KEY)) && fipsManager.isFipsMode()) {
            return USER_PARAM;
        } else {
            return PASSWORD_PARAM;
        }
    }

    /**
     * Cli command node used to capture the login user input parameter.
     *
     */
    public static class LoginUserParam extends BaseParam {

        /**
         * Returns a new login user parameter.
         *
         * @param next default next node.
         */
        public LoginUserParam(final CliCommandNode next) {
            super("login.user.param", next);
        }

        /** @{inheritDoc} */
        @Override
        public void prepareResponse(final CliResponse response, final CliSession session) {
            response.setRequired(true);
            super.prepareResponse(response, session);
            // Shows the banner above the first prompt. The password prompt that follows then finds
            // the flag set and does not repeat it.
            addLoginBanner(response, session);
        }

    }

    private static void addLoginBanner(CliResponse response, CliSession session) {
        final Boolean isAdded = (Boolean) session.getAttribute(BANNER_KEY);
        // A null flag means this session has not shown a banner yet. The flag is set even when the
        // banner is empty, so an empty banner is never looked up again.
        if (isAdded == null || !isAdded.booleanValue()) {
            session.setAttribute(BANNER_KEY, Boolean.TRUE);
            String loginBanner = SystemManager.getInstance().getSystemPolicy().getLoginBanner();
            if (!StringUtils.isEmpty((CharSequence) loginBanner)) {
                response.addLine(loginBanner);
            }
        }
    }

    public static class LoginPasswordParam extends BaseCliState {

        public LoginPasswordParam() {
            super("login.password.param", CliSession.COMMAND_MODE_END);
        }

        /** @{inheritDoc} */
        @Override
        public void prepareResponse(final CliResponse response, final CliSession session) {
            super.prepareResponse(response, session);
            response.setMasked(true);
            response.setRequired(true);
            addLoginBanner(response, session);
        }

        /** @{inheritDoc} */
        @Override
        public CliCommandNode handleInput(final String password, final CliSession session)
                throws CliException {
            int numAttempts = 0;
            try {
                AccessManager am = AccessManager.getInstance();
                try {
                    String host = (String) session.getAttribute(REMOTE_HOST_KEY);
                    FipsManager fipsManager = FipsManager.getInstance();
                    String type = (String) session.getAttribute(TYPE_KEY);
                    String userKey;
                    // This choice must match createInitialState. In the serial FIPS flow the name
                    // was stored under the user prompt's key; otherwise it is under USER_KEY from
                    // the login line.
                    if (SERIAL_TYPE.equals(type) && fipsManager.isFipsMode()) {
                        userKey = USER_PARAM.getKey();
                    } else {
                        userKey = USER_KEY;
                    }
                    String user = (String) session.getAttribute(userKey);
                    // The counter is kept as a string and incremented before the login call, so
                    // the attempt being handled is already counted. The first try stores "1".
                    String a = (String) session.getAttribute(ATTEMPTS_KEY);
                    if (a == null) {
                        a = "0";
                    }
                    numAttempts = Integer.parseInt(a);
                    numAttempts++;
                    session.setAttribute(ATTEMPTS_KEY, Integer.toString(numAttempts));
                    String sessionId = null;
                    am.login(
                            new LoginCredentials("forum", user, password, host),
                            sessionId,
                            SSH_TYPE.equals(type)
                                    ? ConnectionInterface.CLI_SSH
                                    : ConnectionInterface.CLI_SERIAL,
                            host,
                            0);
                } catch (LoginException e) {
                    if (numAttempts < MAX_LOGIN_ATTEMPTS) {
                        // The first two failures ask for the password again. On the third, nothing
                        // is thrown and the next state is returned, which leaves execute to lock
                        // the output.
                        throw new CliException(getText(".error"), this);
                    }
                }
            } catch (CliException e) {
                // Rethrown unchanged so the broad catch below does not replace it. Any other
                // failure, such as a non-numeric counter, becomes the same generic error.
                throw e;
            } catch (Exception e) {
                throw new CliException(getText(".error"), this);
            }
            return getNextState();
        }

        /** @{inheritDoc} */
        @Override
        public final CliCommandNode execute(
                final CliSession session, final CommandOutput out) throws CliException {
            // Locks only when no session exists and the counter equals MAX_LOGIN_ATTEMPTS exactly.
            if (!isSessionActive() && hasReachedAttemptLimit(session)) {
                out.setLocked(true);
            }
            return super.execute(session, out);
        }

        /**
         * Determines whether the maximum number of login attempts has been reached per session.
         *
         * @param session the current cmd session
         *
         * @return <code>true</code> if the number of login attempts equals the maximum
         */
        private boolean hasReachedAttemptLimit(final CliSession session) {
            final String attempts = (String) session.getAttribute(ATTEMPTS_KEY);
            if (attempts != null) {
                // A missing counter means no attempt has been made yet. The test is for equality,
                // not a range, so a counter above 3 returns false.
                return Integer.parseInt(attempts) == MAX_LOGIN_ATTEMPTS;
            }
            return false;
        }
    }

    private static final boolean isSessionActive() {
        return AccessManager.getInstance().getCurrentSession() != null;
    }
}
