// Shows the Okta sign-in widget (the OktaSignIn class of the okta-sign-in module) in the login
// page's container; the widget sends the browser to the configured redirect URI.
define(["okta-sign-in"], function (OktaSignIn) {
    return function (config) {
        var widget = new OktaSignIn(config);
        widget.showSignInAndRedirect({el: "#okta-login-container"});
    };
});
