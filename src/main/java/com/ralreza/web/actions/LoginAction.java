/*
 * Drives the web admin login page as a Struts action: execute picks a branch from the mapping
 * parameter, either checking the submitted user and password, finishing an RSA SecurID new PIN or
 * next token step, or just showing the page, and then calls populateForm to add system, banner,
 * license and HSM details before forwarding. authenticate builds credentials and calls the static
 * login, which replaces the HTTP session and hands the check to the access manager; a SecurID
 * session returned in the process state leads to a PIN form or a next token prompt. Between
 * requests the AuthSession and the credentials are kept in the HTTP session, and newPin and
 * nextToken only run while the "rsaSecureIdSession" attribute is present.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.rsa.RsaPolicyHelper;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.server.security.hsm.nfast.NfastException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.LoginForm;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.PinData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action class to perform a login if the specified username and password
 * credentials are valid.
 *
 */
public class LoginAction extends Action {

    /**
     * Session attribute key for the credentials saved by authenticate when a next token code is
     * needed; nextToken reads them back to finish the login once the token is accepted.
     */
    private static final String CREDENTIALS = "credentials";

    /**
     * Constructor
     */
    public LoginAction() {
        super();
    }

    /**
     * Dispatches on the mapping parameter to authenticate, handle an RSA
     * SecurID new PIN or next token step, or prepare the login page.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        LoginForm loginForm = (LoginForm) form;
        // Every branch below writes into these same two collections, and both are handed to
        // findForward at the end.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        // "authenticate" and "ccAuthenticate" take the same path; any other value, or
        // newPin/nextToken without a SecurID session, falls into the page-display branch.
        String action = mapping.getParameter();

        HttpSession session = request.getSession();
        // A stored SecurID session is required for newPin and nextToken; without it those requests
        // only show the login page again.
        Object rsaSecureIdSession = session.getAttribute("rsaSecureIdSession");
        // Error text left in the session by an earlier request, shown once by the display branch
        // below.
        String thisError = (String) session.getAttribute("error");

        if ("authenticate".equals(action) || "ccAuthenticate".equals(action))
        {
            authenticate(loginForm, request, errors, messages);
        }
        else if ("newPin".equals(action) && rsaSecureIdSession!=null)
        {
            newPin(loginForm, request, messages, errors);
        }
        else if ("nextToken".equals(action) && rsaSecureIdSession!=null)
        {
            nextToken(loginForm, request, errors);
        }
        else
        {
            // The error is removed before it is shown, so a reload shows a clean page; without an
            // error, the Referer header (null when the browser sends none) is recorded instead.
            if (!StringUtils.isEmpty(thisError))
            {
                session.removeAttribute("error");
                loginForm.setOktaFailure(true);
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", thisError));
            }
            else
            {
                loginForm.setReferer(request.getHeader("Referer"));
            }
        }
        // populateForm runs after every branch, so banner, license and HSM details and errors
        // appear even after a failed login.
        populateForm(loginForm, errors);
        return WebUtils.findForward(request, mapping, "success", messages, errors);
    }


    /**
     * Retrieve all the system information for the login page.
     *
     * @param loginForm - Form for storing session information.
     * @param errors - ActionErrors to record any errors.
     */
    private void populateForm(LoginForm loginForm, ActionErrors errors) {
        loginForm.setSystemName(SystemUtil.getSystemName());
        SystemManager sysManRef = SystemManager.getInstance();
        SystemPolicy systemPolicy = sysManRef.getSystemPolicy();
        String loginBanner = systemPolicy.getLoginBanner();
        // The form gets the SHA-1 digest of the banner, not the banner text itself.
        String loginBannerHashed = StringUtils.sha1(loginBanner);
        try {
            LicenseManager licMan = LicenseManagerFactory.getLicenseManagerInstance();
            // isValidOn is asked about the license's own expiration date, and the answer becomes
            // the expires-soon flag; if anything here throws, the flag is left unset.
            boolean expSoon = licMan.isValidOn(licMan.getLicense().getExpirationDate());
            loginForm.setLicenseExpiresSoon(expSoon);
        } catch (Throwable ea) {
            // license problems must not block the login page
        }
        loginForm.setLoginBanner(loginBannerHashed);

        loginForm.setColorCode(UserPreferencesManager.getInstance().getUserPreferences("UserPreferences").getColorCode());
        

        try
        {
            // Returns early unless all three hold: the default key store is protected, the
            // hardware is ready and the module is not operational. Example: protected and ready
            // but operational gives no HSM error; all three true sets hsmError and reports the
            // state code.
            if (!(SecurityWorldManager.isDefaultKeyStoreProtected() && SecurityWorldManager.isHardwareReady()
                    && SecurityWorldManager.isModuleNotOperational()))
                return;
            loginForm.setHsmError(true);
            String stateCode = SecurityWorldManager.getStateCode();

            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.invalidHsmSwitch",stateCode));
        }
        catch (NfastException e)
        {
            // An NfastException from any of the checks above also marks the HSM error, with the
            // exception text as the message.
            loginForm.setHsmError(true);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }


    private void authenticate(LoginForm loginForm, HttpServletRequest request, ActionErrors errors,
            ActionMessages messages)
    {
        try
        {
            String username = loginForm.getUser();
            String password = loginForm.getPassword();
            String ipAddress = HttpUtil.getClientIp(request);

            // The first argument is a fixed literal; the client IP comes from HttpUtil rather than
            // the raw remote address.
            Credential credentials = new LoginCredentials("forum", username, password, ipAddress);
            
            ProcessState processState = new ProcessState();
            // On failure login throws LoginException and control jumps to the catch; on success
            // processState may hold SecurID follow-up data.
            login(request, credentials, processState);
            
            HttpSession session = request.getSession();
            // Null means the login finished without any further SecurID step.
            Object sessionData = processState.getStateValue(ProcessStateKey.RSA_SECURE_ID_SESSION);

            if (sessionData != null)
            {
                // Cast and unboxed to int, so whenever a SecurID session is present the process
                // state must also hold its auth code.
                int username_status = (Integer)processState.getStateValue(ProcessStateKey.RSA_SECURE_AUTH_CODE);

                AuthSession aSession = (AuthSession)sessionData;

                // 5: a new PIN is needed, 2: the next token code is needed
                if (5 ==  username_status)
                {
                    // populatePinForm stores the AuthSession itself; any status other than 5 or 2
                    // stores nothing and adds no message.
                    populatePinForm(loginForm, aSession, request, session, errors, messages);
                }
                else if (2 == username_status)
                {
                    // Both values are kept so a later nextToken request can complete the login for
                    // the same user.
                    session.setAttribute(CREDENTIALS, credentials);
                    session.setAttribute("rsaSecureIdSession", sessionData);
                    messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.enterNextToken"));
                    loginForm.setNextTokenRequired(true);
                }
            }
        }
        catch (LoginException ex)
        {
            // Any LoginException, including one thrown by login, ends up as one generic global
            // message with an empty text argument.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", ""));
        }
        finally
        {
            // Runs on success and failure alike, so the page never gets the password back in the
            // form.
            loginForm.setPassword(null);
        }
    }


    /**
     * Login using the specified credentials.  If the specified credentials
     * do not permit a valid login, an exception will be thrown.  If an
     * HttpSession already exists as well, it's invalidated.
     *
     * @param request HTTP servlet request
     * @param credentials User login credentials
     * @param processState ProcessState to store any additional data about the login
     * @throws LoginException for any authentication issues.
     */
    public static final void login(HttpServletRequest request, Credential credentials,
            ProcessState processState) throws LoginException
    {
        // create the session context
        boolean validSession = request.isRequestedSessionIdValid();
        // isRequestedSessionIdValid is read before getSession; when the browser presented a valid
        // session it is invalidated and a new one created, so the login is tied to a new session
        // id. With no prior session, the newly created one is kept.
        HttpSession session = request.getSession();
        if (validSession)
        {
            // replace an existing session with a fresh one
            session.invalidate();
            session = request.getSession();
        }
        try
        {
            AccessManager accessManager = AccessManager.getInstance();
            // The access manager receives the session id, the WEB_ADMIN interface, client IP and
            // port, and may fill processState with SecurID data.
            accessManager.login(credentials, session.getId(),
                                ConnectionInterface.WEB_ADMIN,
                                HttpUtil.getClientIp(request),
                                request.getRemotePort(), processState);
        }
        catch (LoginException e)
        {
            //if throwing, then we need to clean up first.
            session.invalidate();
            // The session was invalidated just before this, so a failed attempt leaves no usable
            // session behind.
            throw e;
        }
    }

    /**
     * Handles the new PIN step: it stores the AuthSession, then by PIN mode either submits the
     * system PIN at once through newPin or adds a prompt; newPinNeeded decides in the finally
     * block whether the session attribute stays and whether the form shows the PIN fields.
     */
    private void populatePinForm(LoginForm loginForm, AuthSession aSession,
            HttpServletRequest request, HttpSession session, ActionErrors errors, ActionMessages messages) {

        boolean newPinNeeded = true;
        try
        {
            PinData pinData = aSession.getPinData();
            int pinMode = pinData.getUserSelectable();
            // Stored before the switch because case 0 calls newPin, which reads the AuthSession
            // back from the HTTP session and would otherwise return at once.
            session.setAttribute("rsaSecureIdSession", aSession);

            String newPin = null;

            switch (pinMode)
            {
                 // Pin options are determined by options set on the
                 // authentication service.

                // system assigned PIN
                case 0:
                    // If Pin is system assigned, there is no need to ask
                    // the user for a new PIN.
                    // Instead, immediately grab the PIN from the PinData and
                    // set the newPin
                    // value as if user has inserted it.  The new Pin and
                    // PinConfirmation
                    // values will be be compared in newPin() further down.
                    newPinNeeded = false;
                    newPin = pinData.getSystemPin();
                    loginForm.setPin(newPin);
                    loginForm.setPinConfirmation(newPin);
                    // Since newPinNeeded is false here, the finally block removes the session
                    // attribute and hides the PIN fields whatever newPin returned, a rejection
                    // included.
                    newPin(loginForm,request, messages, errors);
                    break;
                // user selectable PIN
                case 1:
                    getNewPinMessage(pinData, "login.userSelectablePin", messages);
                    break;
                // user chooses the PIN
                case 2:
                    getNewPinMessage(pinData, "login.choosePin", messages);
                    break;
                default:
                    newPinNeeded = false;
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.unexpectedPin"));
                    // An unknown PIN mode ends the SecurID exchange; the finally block then
                    // removes the attribute.
                    aSession.close();
            }
        }
        catch (AuthAgentException e)
        {
            try
            {
                // Close failures are ignored so the original agent message is the one reported.
                aSession.close();
            }
            catch (Exception e1)
            {}
            newPinNeeded = false;
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
        finally
        {
            if (!newPinNeeded)
            {
                session.removeAttribute("rsaSecureIdSession");
            }
            loginForm.setNewPinRequired(newPinNeeded);
        }
    }

    /**
     * Message arguments are the minimum length, the maximum length and 0 when letters are allowed
     * or 1 when not. Example: lengths 4 to 8, digits only, gives (4, 8, 1).
     */
    private void getNewPinMessage(PinData pinData, String messageKey, ActionMessages messages)
    {
        messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(messageKey, pinData.getMinPinLength(),
                pinData.getMaxPinLength(), pinData.isAlphanumeric() ? 0 : 1));
    }

    private void nextToken(LoginForm loginForm, HttpServletRequest request, ActionErrors errors)
    {
        HttpSession session = request.getSession();
        AuthSession aSession = (AuthSession)session.getAttribute("rsaSecureIdSession");

        // With no stored SecurID session the request ends with no message.
        if (aSession == null)
        {
            return;
        }
        String nextCode = loginForm.getNextToken();

        try
        {
            // Results 0, 1 and 4 are handled below; any other result matches no case, adds no
            // message and leaves the session state as it was.
            int result = aSession.next(nextCode);

            switch (result)
            {
                // access granted
                case 0:
                    // retrieve the credentials
                    Credential credentials = (Credential)session.getAttribute(CREDENTIALS);
                    // Missing credentials or user end the request silently, and the SecurID
                    // session stays in the HTTP session.
                    if (credentials == null)
                    {
                        return;
                    }
                    AccessUser accessUser = credentials.getUser();
                    if (accessUser == null)
                    {
                        return;
                    }
                    String username = accessUser.getUsername();
                    AccessManager accessManager = AccessManager.getInstance();
                    try
                    {
                        // The final true argument goes with the stored user and current session
                        // id; only after this succeeds are both attributes removed and the
                        // AuthSession closed, while on LoginException they stay.
                        accessManager.validateLogin(accessUser, username,
                                ConnectionInterface.WEB_ADMIN, session.getId(),
                                HttpUtil.getClientIp(request),
                                request.getRemotePort(), true);
                        loginForm.setNextTokenRequired(false);
                        session.removeAttribute("rsaSecureIdSession");
                        session.removeAttribute(CREDENTIALS);
                        aSession.close();
                    }
                    catch (LoginException e)
                    {
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", ""));
                    }
                    break;
                // access denied
                case 1:
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.accessDenied"));
                    session.removeAttribute("rsaSecureIdSession");
                    session.removeAttribute(CREDENTIALS);
                    aSession.close();
                    break;
                // bad next token code
                case 4:
                    // Both attributes stay in place so the user can enter another token code.
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.badNextCode"));
                    // ask for the token again
                    loginForm.setNextTokenRequired(true);
                    break;
            }
        }
        catch (AuthAgentException e)
        {
            try
            {
                aSession.close();
            }
            catch (AuthAgentException e1)
            {}
            // The SecurID session is dropped after the agent error; its message is shown to the
            // user.
            session.removeAttribute("rsaSecureIdSession");
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }


    /**
     * Takes the PIN fields from the form, checks them and sends the PIN to the agent; also called
     * directly by populatePinForm for a system-assigned PIN.
     */
    private void newPin(LoginForm loginForm, HttpServletRequest request, ActionMessages messages,
            ActionErrors errors)
    {
        HttpSession session = request.getSession();
        AuthSession aSession = (AuthSession)session.getAttribute("rsaSecureIdSession");
        if (aSession == null)
        {
            return;
        }

        try
        {
            PinData pinData = aSession.getPinData();
            String newPin = loginForm.getPin();
            String pinConfirmation = loginForm.getPinConfirmation();

            boolean isSystemGen = false;
            int pinMode = pinData.getUserSelectable();
            // True when nothing is in messages yet, so the PIN rule prompt is added at most once
            // per request.
            boolean firstRun = messages.isEmpty();

            switch (pinMode)
            {
                // system assigned PIN
                case 0:
                    isSystemGen = true;
                    break;
                // user selectable PIN
                case 1:
                    // show the min/max PIN lengths
                    if (firstRun)
                    {
                        getNewPinMessage(pinData, "login.userSelectablePin", messages);
                    }
                    // In mode 1, leaving both fields empty accepts the system PIN, and isSystemGen
                    // makes the success message show it.
                    if (StringUtils.isEmpty(newPin) && StringUtils.isEmpty(pinConfirmation))
                    {
                        newPin = pinData.getSystemPin();
                        pinConfirmation = newPin;
                        isSystemGen = true;
                    }
                    break;
                // user chooses the PIN
                case 2:
                    if (firstRun)
                    {
                        getNewPinMessage(pinData, "login.choosePin", messages);
                    }
                    break;
            }
            //Next we will handle error cases for passed PIN
            boolean valid = true;
            // Checks run in order and only the first failure is reported: empty PIN, empty
            // confirmation, mismatch, then the RSA policy. Example: "1234" with confirmation
            // "1243" gives login.pinDifferent on the confirmation field and nothing is sent.
            if (StringUtils.isEmpty(newPin))
            {
                errors.add("newPin", new ActionMessage("common.error.required"));
                valid = false;
            }
            else if (StringUtils.isEmpty(pinConfirmation))
            {
                errors.add("pinConfirmation", new ActionMessage("common.error.required"));
                valid = false;
            }
            else if (!newPin.equals(pinConfirmation))
            {
                errors.add("pinConfirmation", new ActionMessage("login.pinDifferent"));
                valid = false;
            }
            else if (!RsaPolicyHelper.isPinValid(newPin, aSession))
            {
                errors.add("newPin", new ActionMessage("login.pinInvalid"));
                valid = false;
            }
            // If all checks passed, set the new PIN.
            if (valid)
            {
                int result = aSession.pin(newPin);
                switch (result)
                {
                    // new PIN accepted
                    case 6:
                        loginForm.setPin("");
                        loginForm.setPinConfirmation("");
                        // Clearing drops the PIN rule prompt so only the success notes remain; a
                        // system PIN is shown first so the user can memorize it.
                        messages.clear();
                        if (isSystemGen)
                        {
                            messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.memorizeNewPin", newPin));
                        }
                        messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.waitForNextTokenCode"));
                        loginForm.setNewPinRequired(false);
                        session.removeAttribute("rsaSecureIdSession");
                        aSession.close();
                        break;
                    // new PIN rejected
                    case 7:
                        // The SecurID session stays stored so another PIN can be submitted.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.pinRejected"));
                        break;
                    default:
                        // Any other result is treated as denied and ends the SecurID exchange.
                        messages.clear();
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.accessDenied"));
                        loginForm.setNewPinRequired(false);
                        session.removeAttribute("rsaSecureIdSession");
                        aSession.close();
                }
            }
        }
        catch (AuthAgentException e)
        {
            try
            {
                // Close errors are ignored; the session attribute is removed and the first agent
                // message is reported.
                aSession.close();
            }
            catch (AuthAgentException e1)
            {}
            session.removeAttribute("rsaSecureIdSession");
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }
}
