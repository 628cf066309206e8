/*
 * Lets the logged-in user change their password through a two-field form. Validation checks that
 * both fields are filled, that they match, that the new password differs from the stored one, and
 * that setting it on a copy of the user throws no ValidationException, recording messages in
 * _errors keyed by field name. If no form error is recorded, onSuccess saves a fresh copy of the
 * session's user with the new password and its reset and expiry flags cleared, then redirects to
 * the root path.
 */
package com.ralreza.web.tapestry.pages;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Response;

public class ChangePassword {

    @Property
    private final Map<String, ResourceMessage> _errors = new HashMap<String, ResourceMessage>();
    @Property
    private String _password;
    @Property
    private String _confirmPassword;
    @Inject
    private Response _response;
    @Component
    private Form _changePasswordForm;

    void onValidateFromChangePasswordForm() {
        if (StringUtils.isEmpty((CharSequence) _password)) {
            _errors.put("password", new ResourceMessage("common.error.required"));
        }
        if (StringUtils.isEmpty((CharSequence) _confirmPassword)) {
            _errors.put("confirmPassword", new ResourceMessage("common.error.required"));
        }
        // Mismatch and same-password checks run only once both fields are filled and the form has
        // no other errors.
        if (_errors.isEmpty() && _changePasswordForm.isValid()) {
            if (!_password.equals(_confirmPassword)) {
                _errors.put("confirmPassword", new ResourceMessage("user.error.confirmPasswordWrong"));
            } else {
                try {
                    UserPolicy userPolicy = getUserPolicy();
                    if (userPolicy != null) {
                        if (_password.equals(userPolicy.getPassword())) {
                            _errors.put("password", new ResourceMessage("user.error.samePassword"));
                        } else {
                            // Applied to a clone only, so a ValidationException surfaces during
                            // validation without touching the session's user.
                            userPolicy.setPassword(_password);
                        }
                    }
                } catch (ValidationException ex) {
                    _errors.put("global", new ResourceMessage("common.msg", ex.getMessage()));
                }
            }
        }
        if (!_errors.isEmpty()) {
            // Recording a form error marks the form invalid, so Tapestry skips onSuccess and
            // re-renders with the messages.
            _changePasswordForm.recordError("error");
        }
    }

    private UserPolicy getUserPolicy() {
        UserPolicy userPolicy = null;
        AccessManager accessManager = AccessManager.getInstance();
        AccessUser currentUser = accessManager.getCurrentSession().getUser();
        if (currentUser instanceof UserPolicy) {
            // Clones the session user so changes stay off the live object until modifyUserPolicy
            // succeeds; null when the current user is not a UserPolicy.
            userPolicy = ((UserPolicy) currentUser).clone();
        }
        return userPolicy;
    }

    void onSuccess() throws IOException {
        UserPolicy userPolicy = getUserPolicy();
        if (userPolicy != null) {
            AccessManager accessManager = AccessManager.getInstance();
            userPolicy.setResetPassword(false); // reset password false
            if (userPolicy.isPasswordExpired()) { // remove expire policy if this user has an expired password
                userPolicy.setPasswordExpires(false);
            }
            try {
                userPolicy.setPassword(_password); // change it!!!
                accessManager.modifyUserPolicy(userPolicy);
                // The session user is replaced only after the store accepts the change, so a
                // failure leaves the session as it was.
                accessManager.getCurrentSession().setUser(userPolicy);
            } catch (ManagerException e) {
                _changePasswordForm.recordError("error");
                _errors.put("global", new ResourceMessage("common.msg", e.getMessage()));
            } catch (ValidationException e) {
                _changePasswordForm.recordError("error");
                _errors.put("global", new ResourceMessage("common.msg", e.getMessage()));
            }
        }
        // A ManagerException or ValidationException above marks the form invalid, so the page
        // re-renders instead of redirecting.
        if (_changePasswordForm.isValid()) {
            _response.sendRedirect("/");
        }
    }

    void afterRender() {
        _errors.clear();
    }
}
