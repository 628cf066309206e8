/*
 * Walks the user through initialising the HSM security world from the CLI, driven by the dynamic
 * param state's performCallback. promptSetup asks whether to create a new world, import one from a
 * bootstrap file, or copy a locally present import file; a new world also needs an administrator
 * card count from promptAdminCardCount. After SecurityWorldManager is called, waitForInitComplete
 * prompts until the module is operational. The world is then marked initialised and audited, and
 * the import file is deleted. Every prompt builds a CliResponse, hands it to awaitUserResponse and
 * returns the answer.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.AbstractDynamicParamState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.HsmCallbackHandler;
import com.ralreza.server.gdm.bootstrap.BootstrapImporter;
import com.ralreza.server.security.hsm.nfast.NfastException;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Implements a workflow to get multiple pieces of data in order to initialise the HSM
 * environment.
 */
public class NewWorldCommand
    extends CliCommand
{
    /**
     * MODE_ONE is the mode given to initialiseSecurityWorld when a new world is created.
     */
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    /**
     * Context key under which the resolved bootstrap file path is kept after a successful import.
     */
    public static final String FSB_PATH_KEY = "HsmNfastNewWorld.fsbPath";
    private static final String CONFIG_PREFIX = "hsm.new-world";
    
    public NewWorldCommand()
    {
        super((byte) 1, CONFIG_PREFIX, new NewWorldParamState(CliSession.COMMAND_MODE_END));
        setEnabled(false);
    }

    /**
     * Dynamic parameter state that asks how the security world is to be set up and, when a new
     * one is created, how many administrator cards to use.
     */
    static class NewWorldParamState
        extends HsmCallbackHandler
    {
        /**
         * Lower bound of the card count; the upper bound, 64, is a literal in
         * promptAdminCardCount.
         */
        private static final int MIN_ADMIN_CARDS = 4;

        public NewWorldParamState(CliCommandNode parent)
        {
            super("hsm.new-world.dynamic.param", parent);
        }

        /** The new-world header of the command. */
        @Override
        public String getHeader()
        {
            return NewWorldCommand.getHeader();
        }

        @Override
        protected void performCallback()
            throws AbstractDynamicParamState.DynamicParamStateException
        {
            try {
                // True means a world file is now in place, from a bootstrap import or a local
                // copy, so the module is initialised from it. False means option 1, a new world,
                // which first needs the card count.
                if (promptSetup()) {
                    // restoring existing or importing a new keyset
                    awaitModuleReady();
                    SecurityWorldManager.initialiseModule(this);
                }
                else {
                    // creating a new keyset, so we need the # of admin cards
                    int numAdminCards = promptAdminCardCount();
                    awaitModuleReady();
                    SecurityWorldManager.initialiseSecurityWorld(MODE_ONE, numAdminCards, this);
                }
                
                // The method waits for initialisation before marking the world initialised, so a
                // module that never becomes operational is never marked.
                waitForInitComplete();
                
                NewWorldCommand.logger.info("CLIHSMNW_SETTINGHSMISINITED");
                SecurityWorldManager.markInitialised(true);
                
                NewWorldCommand.auditLogger.info("CLIHSMNW_HSM_INITED",
                        SecurityWorldManager.getSecurityWorldId());
                
                // The import file is removed only after success; a failure above leaves it, so the
                // next run still offers option 3 as the default.
                File importDir = new File(SecurityWorldManager.IMPORT_WORLD_DIR);
                if (importDir.exists()) {
                    importDir.delete();
                }
            }
            catch (Exception e) {
                NewWorldCommand.logger.warning("Exception during init", e);
                // Every failure, including one raised by a prompt, is logged and rethrown wrapped
                // with its message and cause.
                throw new AbstractDynamicParamState.DynamicParamStateException(e.getMessage(), e, true);
            }
        }

        /**
         * Loops until a choice succeeds and returns whether an existing world was put in place.
         * The default offered is "3" when the import file exists and "1" otherwise, and the prompt
         * text changes to match. An error from the last pass is shown above the next prompt and
         * cleared on success.
         */
        private boolean promptSetup()
            throws AbstractDynamicParamState.DynamicParamStateException
        {
            boolean resume = false;
            boolean doneSetup = false;
            String error = null;
            while (!doneSetup) {
                String choice;
                String msg;
                if (hasExistingWorldFile()) {
                    msg = ".initializeWithExistingKey";
                    choice = "3";
                }
                else {
                    msg = ".initialize";
                    choice = "1";
                }
                String response = promptWithOptions(error,
                    CliCommand.getText(CONFIG_PREFIX, msg, true), false, choice, 0);
                
                // Option 1 creates a new world, so resume stays false.
                if ("1".equalsIgnoreCase(response)) {
                    doneSetup = true;
                    error = null;
                }
                else if ("2".equalsIgnoreCase(response)) {
                    String rzFile;
                    // On an appliance, the file name comes from a bare prompt of type 1 with no
                    // message; elsewhere the user types a path.
                    if (SystemUtil.isAppliance()) {
                        rzFile = promptWithOptions(null, null, false, null, 1);
                    }
                    else {
                        rzFile = promptText(
                                CliCommand.getText(CONFIG_PREFIX, ".bootstrap.name", true),
                                CliCommand.getText(CONFIG_PREFIX, ".bootstrap.desc", true));
                    }
                    try {
                        // Resolving, parsing and writing share one catch: any failure keeps the
                        // loop running with the exception text as the next error. FSB_PATH_KEY is
                        // set only when all three succeed.
                        rzFile = resolveBootstrapPath(rzFile);
                        Document doc = BootstrapImporter.parseFile(rzFile);
                        writeBootstrapDocument(doc);
                        getContext().setAttribute(NewWorldCommand.FSB_PATH_KEY, rzFile);
                        
                        resume = true;
                        doneSetup = true;
                        error = null;
                    }
                    catch (Exception e) {
                        NewWorldCommand.logger.warning("Encountered error while retrieving fsb", e);
                        error = e.getMessage();
                    }
                }
                else if ("3".equalsIgnoreCase(response)) { // from local file
                    // If no existing world file is present, the user choice wasn't valid
                    if (!hasExistingWorldFile()) {
                        error = CliCommand.getText(CONFIG_PREFIX, ".invalidEntry", true);
                        continue;
                    }
                    // A failed copy keeps the loop going and shows its message.
                    try {
                        // LOCAL_DIR is created before the copy, as it is in
                        // writeBootstrapDocument.
                        new File(SecurityWorldManager.LOCAL_DIR).mkdirs();
                        FileUtils2.copyFile(new File(SecurityWorldManager.IMPORT_WORLD_DIR), 
                            new File(SecurityWorldManager.WORLD_DIR));
                    }
                    catch (Exception e) {
                        NewWorldCommand.logger.warning("Encountered error while retrieving import world file", e);
                        error = e.getMessage();
                        continue;
                    }
                    resume = true;
                    doneSetup = true;
                    error = null;
                }
                else {
                    error = CliCommand.getText(CONFIG_PREFIX, ".invalidEntry", true);
                }
            }
            
            return resume;
        }

        /**
         * Empty input fails at once. On an appliance, the text after the first dot must be an
         * integer: 1 to 4 each raise their own transfer error, and any other value maps to a file
         * under /tmp, so "x.17" becomes "/tmp/rzfile.17". A missing dot fails, and a non-numeric
         * suffix such as "x.a" fails through NumberFormatException. Off an appliance, the input is
         * used as the path unchanged.
         */
        private String resolveBootstrapPath(String rzFile)
            throws IOException
        {
            String path = rzFile;
            if (path.length() == 0) {
                throw new IOException(getText(".bootstrap.transfer"));
            }
            if (SystemUtil.isAppliance()) {
                // The part after the first dot is either an error code or the file suffix
                int offset = path.indexOf(".");
                if (offset == -1) {
                    throw new IOException(getText(".bootstrap.transfer"));
                }
                String rand = path.substring(offset + 1);
                switch (Integer.parseInt(rand)) {
                case 1:
                    throw new IOException(getText(".bootstrap.gen.err"));
                case 2:
                    throw new IOException(getText(".bootstrap.timeout"));
                case 3:
                    throw new IOException(getText(".bootstrap.abort"));
                case 4:
                    throw new IOException(getText(".bootstrap.open"));
                default:
                    path = "/tmp/rzfile." + rand;
                }
            }
            return path;
        }

        private void writeBootstrapDocument(Document doc)
            throws IOException
        {
            // The world bytes are taken from the parsed document and written to the WORLD_DIR path
            // after LOCAL_DIR is created.
            byte[] worldBytes = BootstrapImporter.getWorld(doc);
            new File(SecurityWorldManager.LOCAL_DIR).mkdirs();
            FileUtils2.writeBytes(new File(SecurityWorldManager.WORLD_DIR), worldBytes, false);
        }

        private static boolean hasExistingWorldFile()
        {
            // Whether this import file exists decides both the default choice and whether option 3
            // is accepted.
            return new File(SecurityWorldManager.IMPORT_WORLD_DIR).exists();
        }

        /**
         * Loops until the answer is an integer from MIN_ADMIN_CARDS to 64. A non-number or a value
         * of zero or less gives .invalidEntry, 1 to 3 give .minimumAdminCards naming 4, and
         * anything above 64 gives .valueMustBeFewerOrEqual. For example, "3" reprompts with the
         * minimum text and "5" is returned; each rejection resets value to -1 so the loop
         * continues.
         */
        private int promptAdminCardCount()
            throws AbstractDynamicParamState.DynamicParamStateException
        {
            int value = -1;
            String error = null;
            NewWorldCommand.logger.debug("getNumberOfAdminCards()");
            while (value < 0) {
                String response =
                    promptWithOptions(error, CliCommand
                        .getText(CONFIG_PREFIX, ".numberOfAdminCards", true), false, "", 0);
                try {
                    value = Integer.parseInt(response);
                }
                catch (NumberFormatException e) {
                    // value stays -1, so the user is prompted again
                    NewWorldCommand.logger.warning("CLIHSMNW_ILLEGAL_VALUE_FOR_NUMCARDS", e);
                }
                if (value <= 0) {
                    NewWorldCommand.logger.error("CLIHSMNW_INVALID_CARD_NUM_ENTRY", new Object[] { value });
                    error = CliCommand.getText(CONFIG_PREFIX, ".invalidEntry", true);
                    value = -1;
                }
                else if (value < MIN_ADMIN_CARDS) {
                    error = CliCommand.getText(CONFIG_PREFIX, ".minimumAdminCards",
                        new String[] { Integer.toString(MIN_ADMIN_CARDS) });
                    value = -1;
                }
                else if (value > 64) {
                    NewWorldCommand.logger.error("CLIHSMNW_INVALID_CARD_NUM_ENTRY", new Object[] { value });
                    error = CliCommand.getText(CONFIG_PREFIX, ".valueMustBeFewerOrEqual",
                        new String[] { Integer.toString(64) });
                    value = -1;
                }
            }
            return value;
        }

        /**
         * Returns only once isModuleNotOperational() is false. Each pass asks the user with a required
         * prompt and then clears the unit again.
         */
        private void waitForInitComplete()
            throws NfastException, AbstractDynamicParamState.DynamicParamStateException
        {
            SecurityWorldManager.clearUnit();
            while (SecurityWorldManager.isModuleNotOperational()) {
                promptWithOptions(null, CliCommand.getText(CONFIG_PREFIX, ".initComplete", true),
                    true, "", 0);
                SecurityWorldManager.clearUnit();
            }
        }

        /**
         * Builds a non-required type 3 response with no default, with the name in the error field
         * and the description as prompt text. It is used only for the bootstrap path off an
         * appliance.
         */
        private String promptText(String name, String desc)
            throws AbstractDynamicParamState.DynamicParamStateException
        {
            CliResponse response = new CliResponse();
            response.setError(name);
            response.setRequired(false);
            response.setPromptText(desc);
            response.setDefaultValue(null);
            response.setType(3);
            return awaitUserResponse(response);
        }

        private String promptWithOptions(String error, String message, boolean required,
            String defaultValue, int type)
            throws AbstractDynamicParamState.DynamicParamStateException
        {
            CliResponse response = new CliResponse();
            // A null or blank error shows the message alone. Otherwise the transit-mode error
            // prefix and the error come first, then the message on the next line; a null message
            // is left out, as in the appliance file prompt after a failed import.
            if (error == null || "".equals(error.trim())) {
                response.setMessage(message);
            }
            else {
                response.setMessage(CliCommand.getText("mode.transit", ".error.prompt", true) + " "
                    + error + '\n' + (message == null ? "" : message));
            }
            response.setRequired(required);

            response.setDefaultValue(defaultValue);
            response.setType(type);

            return awaitUserResponse(response);
        }
    }

    /**
     * Returns the header content for this command, built from the new-world header title and
     * message.
     * 
     * @return header content
     */
    /**
     * @return the text put between a header block and the text that follows it: a blank line
     */
    public static String getSeparator()
    {
        return "\n\n";
    }

    protected static String getHeader()
    {
        // Joins the new-world title and message into one block, which NewWorldParamState.getHeader
        // returns.
        return StringUtils.formatBlock(CliCommand
                .getText(CONFIG_PREFIX, ".newWorldHeader.title", true), CliCommand.getText(
                CONFIG_PREFIX, ".newWorldHeader.message", true));
    }

}
