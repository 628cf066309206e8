/*
 * Runs a software upgrade from the CLI without blocking the prompt. After the protocol, server and
 * package prompts, UpgradeStatusParam starts an UpgradeThread on its first prepareResponse and
 * keeps it in the session under the thread key. Each later response drains the thread's buffered
 * output to the operator until the thread is done. In restore mode the thread waits until
 * handleInput has confirmed that the firmware file and its .fsf companion exist. The output buffer
 * is the lock and the wait monitor for all state the two threads share.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliArgument;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.management.Upgrade;
import com.ralreza.server.security.access.AccessManager;

import java.io.File;
import java.io.FileInputStream;

public class UpgradeSoftwareCommand extends CliCommand {
    public static final String PROTOCOL_NAME = "protocol";
    /**
     * Prompt order is protocol, server, package, status. Each field's successor is built first,
     * and the worker thread reads the three answers back through these fields' keys.
     */
    protected static final BaseParam PACKAGE_PARAM = new BaseParam("management.upgrade-software.package.param",
                                                                   new UpgradeStatusParam());
    protected static final BaseParam SERVER_PARAM = new BaseParam("management.upgrade-software.server.param",
                                                                  PACKAGE_PARAM);
    protected static final BaseParam PROTOCOL_PARAM = new BaseParam("management.upgrade-software.protocol.param",
                                                                    SERVER_PARAM);
    public static final String UPGRADE_COMMAND_NAME = "management.upgrade-software";

    public UpgradeSoftwareCommand() {
        super((byte) 1, "management.upgrade-software", PROTOCOL_PARAM);
        // unavailable in FIPS mode
        setEnabled(!FipsManager.getInstance().isFipsMode());
    }

    @Override
    public final boolean isInteractive() {
        return false;
    }

    /**
     * Intermediate parameter for executing CLI command in non-blocking mode,
     * displaying results as they come from the worker thread.
     * <p>
     * In restore mode it also checks that the firmware files are in place.
     */
    public static class UpgradeStatusParam extends BaseCliState {
        public static final String THREAD_KEY = "thread";
        /**
         * Path to the firmware image used in restore mode.
         */
        public static final String FIRMWARE_PATH = "/home/RestorationFirmware.bin";
        private static final String CHECK_ALREADY_KEY = "checkAlready";

        /**
         * Fixed at construction and passed to each UpgradeThread this state creates.
         */
        private final boolean restoreMode;

        public UpgradeStatusParam() {
            this(false);
        }

        /**
         * Creates upgrade status param.
         *
         * @param restoreMode - determines whether this parameter and thread
         * created by it will be operating in restore mode (true) or in upgrade mode (false)
         */
        public UpgradeStatusParam(boolean restoreMode) {
            super("management.upgrade-software.status.param", CliSession.COMMAND_MODE_END);
            this.restoreMode = restoreMode;
        }

        @Override
        public final CliCommandNode describe(CliArgument arg, CliSession session) {
            arg.setValue(null);
            arg.setDefaultValue(null);
            return CliSession.COMMAND_MODE_END;
        }

        @Override
        public final void prepareResponse(CliResponse response, CliSession session) {
            UpgradeThread thread = (UpgradeThread) session.getAttribute(THREAD_KEY);
            // The first call creates and starts the worker, passing it the current session id to
            // install on its own thread; later calls reuse the stored thread.
            if (thread == null) {
                String token = AccessManager.getInstance().getCurrentSessionId();
                thread = new UpgradeThread(restoreMode, session, token);
                session.setAttribute(THREAD_KEY, thread);
                thread.start();
            }
            thread.sendOutput(response);
            // isDone also requires an empty buffer, and sendOutput has just emptied it under the
            // same lock, so all output is written before the session leaves this node.
            if (thread.isDone()) {
                session.setCurrentNode(CliSession.COMMAND_MODE_END);
                response.setPromptEnabled(false);
            } else {
                response.setPromptEnabled(true);
            }
        }

        /**
         * Depends on prepareResponse having already stored the thread. In restore mode the file
         * check runs once per session, which the checkAlready attribute records.
         */
        @Override
        public final com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session) throws CliException {
            UpgradeThread thread = (UpgradeThread) session.getAttribute(THREAD_KEY);
            if (restoreMode && !session.hasAttribute(CHECK_ALREADY_KEY)) {
                File firmwareFile = new File(FIRMWARE_PATH);
                if (!firmwareFile.exists()) {
                    // finish releases the worker from its wait so it returns without restoring;
                    // only then does this command end with the error.
                    thread.finish();
                    throw new CliException(getText(".errorMissingFirmware"), CliSession.COMMAND_MODE_END);
                }
                File firmwareFirmFile = new File(FIRMWARE_PATH + ".fsf");
                if (!firmwareFirmFile.exists()) {
                    thread.finish();
                    throw new CliException(getText(".errorMissingFfs"), CliSession.COMMAND_MODE_END);
                }
                session.setAttribute(CHECK_ALREADY_KEY, Boolean.TRUE);
                // The worker leaves its wait and starts the restore only after both files are
                // confirmed.
                thread.wakeUp();
            }
            // Any input other than "cancel" keeps the session on this node while the worker is
            // still running.
            if (thread.isDone() || "cancel".equals(input)) {
                return CliSession.COMMAND_MODE_END;
            }
            return this;
        }

        @Override
        public final CliCommandNode cancel(CliSession session, CommandOutput output) {
            output.getResponse().setPromptEnabled(false);
            return CliSession.COMMAND_MODE_END;
        }

        @Override
        public final void onEnter(CliSession session) { }

        @Override
        public boolean acceptsParameters() {
            return true;
        }
    }

    /**
     * Independent thread for executing {@code Upgrade.execute()}, buffering its output
     * and sharing it with the primary {@code CliSession}.
     */
    public static class UpgradeThread extends Thread {
        private final CliSession session;
        private final String token;
        /**
         * The buffer is also the lock and the wait monitor. StringBuffer's own methods synchronize
         * on the same object, so appends made by Upgrade contend with sendOutput.
         */
        private final StringBuffer output;
        /**
         * finished and woken are only read or written while holding the output lock; restore is
         * fixed at construction.
         */
        private boolean finished;
        private boolean restore;
        private boolean woken;

        public UpgradeThread(boolean restore, CliSession session, String token) {
            super("CLIUpgradeThread");
            this.setDaemon(true);
            this.restore = restore;
            this.session = session;
            this.token = token;
            this.output = new StringBuffer();
        }

        /**
         * Installs the captured session id on this thread first. It then runs either the restore
         * from the two firmware files or the upgrade with the session's protocol, server and
         * package answers.
         */
        @Override
        public void run() {
            AccessManager.getInstance().setCurrentSessionId(this.token);
            try {
                int status = 1;
                if (restore) {
                    // The loop guards against spurious wakeups and exits once wakeUp or finish has
                    // been called.
                    synchronized (this.output) {
                        while (!this.woken && !this.finished) {
                            this.output.wait();
                        }
                        // finish was called before wakeUp, so the restore is skipped.
                        if (this.finished) {
                            return;
                        }
                    }
                    File firmwareFile = new File(UpgradeStatusParam.FIRMWARE_PATH);
                    File firmwareFirmFile = new File(UpgradeStatusParam.FIRMWARE_PATH + ".fsf");
                    Upgrade.executeRestore(new FileInputStream(firmwareFile), new FileInputStream(firmwareFirmFile), true, this.output);
                } else {
                    String protocol = (String) session.getAttribute(PROTOCOL_PARAM.getKey());
                    String server = (String) session.getAttribute(SERVER_PARAM.getKey());
                    String pkgName = (String) session.getAttribute(PACKAGE_PARAM.getKey());
                    Upgrade.execute(protocol, server, pkgName, true, this.output);
                }
            } catch (Exception e) {
                // Failure text goes into the same buffer, so the operator sees the error message,
                // followed by the cause's message when there is one, through sendOutput.
                Throwable cause = e.getCause();
                synchronized (this.output) {
                    this.output.append(getText(UPGRADE_COMMAND_NAME, ".error.problemUpgrading", true));
                    this.output.append(e.getMessage()).append(cause == null ? "" : (":" + cause.getMessage()));
                }
            }
            // Set under the lock so that isDone sees the flag and the buffer length together.
            synchronized (this.output) {
                this.finished = true;
            }
        }

        /**
         * Writing and clearing under one lock keeps an append from landing between the two steps
         * and being lost.
         */
        public void sendOutput(CliResponse response) {
            synchronized (this.output) {
                response.write(this.output.toString());
                this.output.delete(0, this.output.length());
            }
        }

        /**
         * True only when the worker has finished and every buffered character has been sent.
         */
        public boolean isDone() {
            synchronized (this.output) {
                return this.finished && this.output.length() == 0;
            }
        }

        /**
         * Marks the worker as done and wakes it if it is waiting; handleInput calls it when a
         * restore file is missing.
         */
        public void finish() {
            synchronized (this.output) {
                finished = true;
                this.output.notifyAll();
            }
        }

        /**
         * Lets a waiting restore go ahead. Calling it before the worker reaches its wait still
         * works, because the flag is checked before waiting.
         */
        public void wakeUp() {
            synchronized (this.output) {
                woken = true;
                this.output.notifyAll();
            }
        }
    }
}
