/*
 * Lets the HSM library's card-set operations ask an interactive CLI user for cards, passphrases
 * and card names, by implementing HsmCallback on top of a dynamic parameter state. Each question
 * goes through promptWithError or promptInput, which build a CliResponse and block in
 * awaitUserResponse until the user replies. reqCardCallBack turns the requested scope and action
 * into a prompt, then repeats waitForCard, slot.update and a slot-state check, and uses
 * PromptState to carry the done flag and the error shown on the next prompt.
 * DynamicParamStateException from any prompt is rethrown as NFException with the original as
 * cause, so the library only sees its own exception type.
 */
package com.ralreza.server.cli;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.hsm.nfast.HsmCallback;
import com.ralreza.server.security.hsm.nfast.NfastException;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ncipher.km.marshall.NFKM_SlotState;
import com.ncipher.km.nfkm.CardSet;
import com.ncipher.km.nfkm.Slot;
import com.ncipher.nfast.NFException;
import com.ncipher.nfast.marshall.M_Word;

@SuppressWarnings("nls")
public abstract class HsmCallbackHandler extends AbstractDynamicParamState implements HsmCallback {
    protected final static int DEFAULT_KEY_LENGTH = 64;
    /**
     * Inclusive passphrase length bounds, checked only when creating: 6 characters are accepted, 5
     * are too short, and 129 are too long.
     */
    protected final static int MIN_PASSPHRASE_LENGTH = 6;
    protected final static int MAX_PASSPHRASE_LENGTH = 128;
    private final static TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    /**
     * Prefix for CliCommand.getText message keys; every key used with it starts with ".".
     */
    private static final String CALLBACK_PREFIX =  "hsm.nfast.callback";
    
    // Card scope requested by the callback ("admin", "any" or "oper")
    private static class CardScope {        
        private boolean admin;
        private boolean any;
        private boolean operator;
        /**
         * The value 1 stays for "any" and for an unrecognised or null scope; "admin" sets 0 and
         * "oper" sets 2.
         */
        private int level = 1;
        
        /**
         * Case-sensitive match. An unrecognised scope leaves all three flags false, so admin and
         * operator cards are then rejected for change-passphrase and load.
         */
        public CardScope(String scope) {
            if ("admin".equals(scope)) {
                level = 0;
                admin = true;
            } else if ("any".equals(scope)) {
                any = true;
            } else if ("oper".equals(scope)) {
                level = 2;
                operator = true;
            }
        }

        public boolean isAdmin() {
            return admin;
        }

        public boolean isAny() {
            return any;
        }

        public boolean isOperator() {
            return operator;
        }

        public int getLevel() {
            return level;
        }
    }

    // Card action requested by the callback ("changepp", "create", "erase" or "load")
    private static final class CardAction {
        private boolean changePassphrase;
        private boolean create;
        private boolean erase;
        /**
         * The value 4 stays for unrecognised actions. "load" sets 3 but no flag, so load and
         * unknown actions both take the final else branches in reqCardCallBack.
         */
        private int action = 4;
        
        public CardAction(String action) {
            if ("changepp".equals(action)) {
                this.action = 0;
                changePassphrase = true;
            } else if ("create".equals(action)) {
                this.action = 1;
                create = true;
            } else if ("erase".equals(action)) {
                this.action = 2;
                erase = true;
            } else if ("load".equals(action)) {
                this.action = 3;
            }
        }

        public boolean isChangePassphrase() {
            return changePassphrase;
        }

        public boolean isCreate() {
            return create;
        }

        public boolean isErase() {
            return erase;
        }

        public int getAction() {
            return action;
        }
    }

    // Tracks whether the card prompt loop is done and which message to show on the next prompt
    private static class PromptState {
        /**
         * Starts false, so the card loop always runs at least once. A null message means no error
         * is shown.
         */
        private boolean done;
        private String message;

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void finish() {
            setDone(true);
            setMessage(null);
        }

        /**
         * Keeps the loop going and shows the resolved text of the key before the next card prompt.
         */
        public void retryWith(String messageKey) {
            setDone(false);
            setMessage(CliCommand.getText(CALLBACK_PREFIX, messageKey, true));
        }

        /**
         * Used with promptOverwrite: if the user declines to overwrite, the loop asks for a card
         * again with no error message.
         */
        public void finishWith(boolean done) {
            setDone(done);
            setMessage(null);
        }
    }
    
    public HsmCallbackHandler(String name, CliCommandNode descriptor) {
        super(name, descriptor);
    }
    
    /**
     * Blocks until SecurityWorldManager reports that it is initialised. clearUnit runs before the
     * first check and after each prompt. The prompt's reply is discarded, so it only waits for the
     * user to answer.
     */
    protected void awaitModuleReady() throws NfastException, DynamicParamStateException {
        // Loop until we have some initialized modules ready to go!
        SecurityWorldManager.clearUnit();
        while(!SecurityWorldManager.isInitialised()) {
            promptWithError(null, CliCommand.getText(CALLBACK_PREFIX, ".moduleToI", true), true, "");
            SecurityWorldManager.clearUnit();
        }
    }
    
    /**
     * Repeats until the reply is Y/yes or N/no, ignoring case; any other reply asks again. The
     * key's text is passed as the message argument, so it appears with the error prefix above the
     * overwrite question.
     */
    private boolean promptOverwrite(String key) throws DynamicParamStateException {
        String prompt = CliCommand.getText(CALLBACK_PREFIX, key, true);
        boolean overwrite = false;
        boolean done = false;
        while (!done) {            
            String value = promptWithError(prompt, CliCommand.getText(CALLBACK_PREFIX, ".overwriteCard", true), false, "N");
            if ("Y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
                done = true;
                overwrite = true;
            } else if ("N".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
                done = true;
            }
        }
        
        return overwrite;
    }

    /**
     * Only logs the arguments and returns true for any input.
     */
    public boolean errorCallBack(String method, String call, String message) {
        boolean returnVal = true;
        
        LOGGER.finer("errorCallBack()");
        LOGGER.finer("reason: " + method);
        LOGGER.finer("code: " + call);
        LOGGER.finer("message: " + message);

        LOGGER.finer("errorCallBack() returning: " + (returnVal ? "TRUE" : "FALSE"));
        return returnVal;
    }
    
    @Override
    public Slot reqCardCallBack(String scope, String action, int i, Slot slot)
        throws NFException {
        
        // A quora of -1 makes the third prompt argument empty instead of "/", but "-1" is still
        // passed as the fourth.
        return reqCardCallBack(scope, action, i, -1, slot);
    }

    /**
     * Callback requesting a passphrase; length limits and confirmation are enforced
     * for create only.
     */
    public String reqPPCallBack(String action) throws NFException {
        String passphrase = null;
        String prompt;
        LOGGER.finer("reqPPCallBack()");

        LOGGER.finer("reqPPAction: "+action);

        boolean isCreate = false;

        // Any action other than "create" or "load" throws before the user is prompted.
        if ("create".equals(action))  {
            prompt = CliCommand.getText(CALLBACK_PREFIX, ".passwordDescription", 
                    new String[]{Integer.toString(MIN_PASSPHRASE_LENGTH),
                    Integer.toString(MAX_PASSPHRASE_LENGTH)});
            isCreate = true;
        } else if( "load".equals(action) ) {
            prompt = CliCommand.getText(CALLBACK_PREFIX, ".passphrase", true);
        } else {
            LOGGER.finer("Unrecognized reqPPAction: "+action);
            throw new NFException(ResourceBundleWrapper.LOGGING.getString("CLIHSMNW_PASSPHRASE_REQUEST_ERROR"));
        }

        String errorMessage = null;
        boolean done = false;
        while (!done) {
            passphrase = null;
            try {
                // errorMessage holds the previous attempt's error and is cleared only when the
                // confirmation matches.
                passphrase = promptWithError(errorMessage,
                                             CliCommand.getText(CALLBACK_PREFIX, ".enterPassphrase", new String[] { prompt }),
                                             true,
                                             "");
            } catch (DynamicParamStateException ex) {
                NFException nfe = new NFException(ex.getMessage());
                nfe.initCause(ex);
                throw nfe;
            }
            // Length checks and the comparison run on the trimmed value, so surrounding spaces
            // never count. Example: "  abc  " has length 3.
            passphrase = passphrase.trim();

            // The blank check applies to load as well as create.
            if (passphrase.length() == 0) {
                done = false;
                LOGGER.finer("Passphrase blank.");
                errorMessage = CliCommand.getText(CALLBACK_PREFIX, ".passphraseBlank", true);
                
                continue;
            }
            
            if (isCreate) {
                // Example: a 130-character passphrase gives the too-long error, 4 characters give
                // the too-short error, and 10 characters go on to confirmation.
                if (passphrase.length() > MAX_PASSPHRASE_LENGTH) {
                    done = false;
                    LOGGER.finer("Passphrase length (" + passphrase.length() + ") too long.");
                    errorMessage = CliCommand.getText(CALLBACK_PREFIX, ".passphraseTooLong", true);
                    continue;
                } else if (passphrase.length() < MIN_PASSPHRASE_LENGTH) {
                    done = false;
                    LOGGER.finer("Passphrase length (" + passphrase.length() + ") too short.");
                    errorMessage = CliCommand.getText(CALLBACK_PREFIX, ".passphraseTooShort", true);
                    continue;
                } else {
                    String verifyPassphrase;
                    try {
                        // The confirmation is masked and trimmed before comparison. On a mismatch
                        // the loop asks for the first passphrase again, not just the confirmation.
                        verifyPassphrase = promptInput(CliCommand.getText(CALLBACK_PREFIX, ".aPassphrase", true),
                                                       true,
                                                       CliCommand.getText(CALLBACK_PREFIX, ".confirmPassphrase", true));
                    } catch (DynamicParamStateException ex) {
                        NFException nfe = new NFException(ex.getMessage());
                        nfe.initCause(ex);
                        throw nfe;
                    }
                    if (passphrase.equals(verifyPassphrase.trim())) {
                        errorMessage = null;
                        done = true;
                        LOGGER.finer("Passphrase entered.");
                    } else {
                        done = false;
                        LOGGER.finer("User entered passphrases didn't match");
                        errorMessage = CliCommand.getText(CALLBACK_PREFIX, ".passphrasesDidNotMatch", true);
                    }
                }
            } else {
                // A load passphrase is accepted once it is non-blank, with no length check or
                // confirmation.
                done = true;
            }
        }

        return passphrase;
    }

    public Slot reqCardCallBack(String scope, String action, int i, int quora, Slot slot)
            throws NFException {

        try {
            CardScope cardScope = new CardScope(scope);
            CardAction cardAction = new CardAction(action);
            // The card number is shown one-based (i + 1). The scope level and action code are
            // passed as raw format arguments to the prompt text.
            String prompt = CliCommand.getText(CALLBACK_PREFIX, ".card.prompt", 
                    new Object[] { cardScope.getLevel(), Integer.toString(i + 1),  (quora < 0 ? "" : "/"), Integer.toString(quora), cardAction.getAction() });

            PromptState state = new PromptState();
            
            // A null slot fails before any prompt is shown.
            if (slot == null) {
                LOGGER.warning("CLIHSMNW_SLOT_NULL");
                throw new NFException(ResourceBundleWrapper.LOGGING.getString("CLIHSMNW_CARDREADER_NOT_FOUND"));
            }
            
            while (!state.isDone()) {
                // Block until we get a card
                waitForCard(slot, prompt, state.getMessage());
                
                // Update the slot object after waitForCard() returns
                slot.update();
                // Read after update() so the check sees the card that waitForCard detected.
                long slotState = slot.getSlotState();
                LOGGER.fine("CLIHSMNW_SLOTSTATE", NFKM_SlotState.toString(slotState));

                // Admin card
                if (slotState == 4L) {
                    // A change-passphrase or load request (the final else) needs admin or any
                    // scope. Erase also needs that scope and then asks to overwrite; create asks
                    // to overwrite whatever the scope.
                    if (cardAction.isChangePassphrase()) {
                        if (cardScope.isAdmin() || cardScope.isAny()) {
                            state.finish();
                        } else {
                            state.retryWith(".incorrectAdminCardType");
                        }
                    } else if (cardAction.isErase()) {
                        if (cardScope.isAdmin() || cardScope.isAny()) {
                            state.finishWith(promptOverwrite(".existingAdminCard"));
                        } else {
                            state.retryWith(".incorrectAdminCardType");
                        }
                    } else if (cardAction.isCreate()) {
                        state.finishWith(promptOverwrite(".existingAdminCard"));
                    } else {
                        if (cardScope.isAdmin() || cardScope.isAny()) {
                            state.finish();
                        } else {
                            state.retryWith(".incorrectAdminCardType");
                        }
                    }
                    
                // Blank card
                } else if (slotState == 3L) { 
                    // A blank card is usable only for erase and create.
                    if (cardAction.isChangePassphrase()) {
                        state.retryWith(".blankCard");
                    } else if (cardAction.isErase()) {
                        state.finish();
                    } else if (cardAction.isCreate()) {
                        state.finish();
                    } else {
                        state.retryWith(".blankCard");
                    }
                    
                // Empty slot - no card
                } else if (slotState  == 2L) {
                    state.retryWith(".emptySlot");

                // Error detecting state
                } else if (slotState == 7L) {
                    LOGGER.fine("CLIHSMNW_SLOTSTATE", NFKM_SlotState.toString(slotState));
                    state.retryWith(".errorDetectingCardState");

                // Operator card
                } else if (slotState == 5L) {
                    // Erase and create ask to overwrite an operator card without checking the
                    // scope. Change-passphrase and load need oper or any scope.
                    if (cardAction.isChangePassphrase()) {
                        if (cardScope.isOperator() || cardScope.isAny()) {
                            state.finish();
                        } else {
                            state.retryWith(".incorrectCardType");
                        }
                    } else if (cardAction.isErase()) {
                        state.finishWith(promptOverwrite(".existingOperatorCard"));
                    } else if (cardAction.isCreate()) {
                        state.finishWith(promptOverwrite(".existingOperatorCard"));
                    } else {
                        if (cardScope.isOperator() || cardScope.isAny()) {
                            state.finish();
                        } else {
                            state.retryWith(".incorrectCardType");
                        }
                    }

                // Card inserted twice
                } else if (slotState  == 8L) { 
                    state.retryWith(".sameCardTwice");

                // Unfomatted card
                } else if (slotState  == 9L) { 
                    // Like a blank card, an unformatted card is accepted only for erase and
                    // create.
                    if (cardAction.isChangePassphrase()) {
                        state.retryWith(".unformattedCard");
                    } else if (cardAction.isErase()) {
                        state.finish();
                    } else if (cardAction.isCreate()) {
                        state.finish();
                    } else {
                        state.retryWith(".unformattedCard");
                    }

                // Card that could not be identified
                } else if (slotState  == 6L) { 
                    // An unidentified card can never be used to change a passphrase or load; erase
                    // and create need overwrite confirmation.
                    if (cardAction.isChangePassphrase()) {
                        state.retryWith(".cardNotID");
                    } else if (cardAction.isErase()) {
                        state.finishWith(promptOverwrite(".cardInReaderNotID"));
                    } else if (cardAction.isCreate()) {
                        state.finishWith(promptOverwrite(".cardInReaderNotID"));
                    } else {
                        state.retryWith(".cardNotID");
                    }

                // Unspecified state
                } else if (slotState  == 1L) {
                    LOGGER.fine("CLIHSMNW_SLOTSTATE", NFKM_SlotState.toString(slotState));
                    // State 1 and any other unlisted state end the callback with an exception
                    // instead of prompting again.
                    throw new NFException(ResourceBundleWrapper.LOGGING.getString("CLIHSMNW_ERROR_DETECTING_SLOTSTATE"));

                // Unrecognized state
                } else {
                    LOGGER.fine("CLIHSMNW_SLOTSTATE", NFKM_SlotState.toString(slotState));
                    throw new NFException(ResourceBundleWrapper.LOGGING.getString("CLIHSMNW_ERROR_DETECTING_SLOTSTATE"));
                }
            }
            
            // Returns the same Slot object that was passed in, after its update() calls.
            return slot;
        } catch (DynamicParamStateException ex) {
            NFException nfe = new NFException(ex.getMessage());
            nfe.initCause(ex);
            throw nfe;
        }
    }
    
    /**
     * Waits for a card to be inserted.
     * @param slot is the slot of the card reader to wait for
     * @param prompt is the message to print
     * @param message is the error message shown before the prompt, or null
     * @throws DynamicParamStateException on error
     * @throws NFException on error
     */
    public void waitForCard(Slot slot, String prompt, String message) throws DynamicParamStateException, NFException  {
        // Repeats the masked prompt, with the same message each time, until the slot's IC value is
        // non-zero. The replies are discarded.
        long state = 0;
        while (state == 0) {
            promptWithError(message, prompt, true, "");                  
            state = slot.getIC().value;
            
            if (state == 0) {
                LOGGER.fine("CLIHSMNW_CARD_NOT_FOUND");
            }
        }
    }

    /**
     * Asks the user for a card name.
     */
    public String reqCardNameCallBack() throws NFException {
        LOGGER.finer("reqCardNameCallBack()");

        String cardName;
        try {
            cardName = promptInput(CliCommand.getText(CALLBACK_PREFIX, ".card.name", true),
                                   false,
                                   CliCommand.getText(CALLBACK_PREFIX, ".card.desc", true));
        } catch (DynamicParamStateException ex) {
            NFException nfe = new NFException(ex.getMessage());
            nfe.initCause(ex);
            throw nfe;
        }
        // A null reply throws. An all-space name is returned as the empty string after trimming.
        if (cardName == null) {
            throw new NFException(ResourceBundleWrapper.LOGGING.getString("CLIHSMNW_REPLY_IS_NULL"));
        }
        cardName = cardName.trim();

        LOGGER.finer("reqCardNameCallBack() returning: "+cardName);
        return cardName;
    }

    public void startCallBack(CardSet cname, M_Word wnum){
        // No-op method.
    }
    
    /**
     * A simple text response prompt for passing in parameters.
     * 
     * @param prompt the prompt to display to the user
     * @param secret whether the input is secret
     * @param helpPrompt the hint shown with the prompt
     * @return the user's input.
     * @throws DynamicParamStateException on error.
     */
    private String promptInput(String prompt, boolean secret, String helpPrompt) throws DynamicParamStateException {
        // Unlike promptWithError, the text goes in the prompt-text and hint fields, and no error
        // prefix is added.
        CliResponse response = new CliResponse();
        response.setPromptText(prompt);
        response.setMasked(secret);
        response.setHint(helpPrompt);
        response.setDefaultValue("");
        return awaitUserResponse(response);
    }
    
    /**
     * A message prompt that shows an error message, when there is one, before the prompt.
     * 
     * @param message the message to display to the user
     * @param prompt the prompt to display to the user
     * @param secret whether the input is secret
     * @param defaultValue the default value of the response
     * @return the user's input.
     * @throws DynamicParamStateException on error.
     */
    private String promptWithError(String message, String prompt, boolean secret, String defaultValue) throws DynamicParamStateException {
        CliResponse response = new CliResponse();
        
        // A null or whitespace-only message shows just the prompt. Otherwise the text is the error
        // prefix, a space, the message, a newline and the prompt (empty if null). Example: message
        // "Empty slot" with prompt "Insert card" gives "<prefix> Empty slot\nInsert card".
        if (message == null || "".equals(message.trim())) {
            response.setText(prompt);
        } else {
            response.setText(CliCommand.getText("mode.transit", ".error.prompt", true) + " " + message + "\n" + (prompt == null ? "" : prompt));
        }
        
        response.setMasked(secret);
        response.setDefaultValue(defaultValue);
        return awaitUserResponse(response);
    }
}
