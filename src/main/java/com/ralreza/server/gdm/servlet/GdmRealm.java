/*
 * Checks GDM listener sign-ins against the access manager and turns each successful one into a
 * UserPrincipal. authenticate builds a login credential from the request, points it at the domain
 * policy of the system policy's GDM admin domain, and asks AccessManager to check it. The other
 * methods only test whether a principal is a UserPrincipal or hand it back unchanged.
 */
package com.ralreza.server.gdm.servlet;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.http.UserPrincipal;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;

import java.security.Principal;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.UserRealm;

/**
 * The realm of the GDM listener: a request signs in with the user name and password of an
 * administrator, checked against the GDM admin domain of the system policy. The principal of a
 * signed-in request is a {@link UserPrincipal}; the realm keeps no users of its own.
 */
public class GdmRealm implements UserRealm
{
    private final String name;

    /**
     * @param name
     *            the realm name shown to clients.
     */
    public GdmRealm(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @return null: users are only known once they have signed in.
     */
    @Override
    public Principal getPrincipal(String username)
    {
        return null;
    }

    @Override
    public Principal authenticate(String username, Object credentials, HttpRequest request)
    {
        // A missing user name or password fails the sign-in at once, before the access manager is
        // asked.
        if (username == null || credentials == null)
        {
            return null;
        }
        // The password is taken from credentials via toString, and the client address of the
        // request goes into the credential.
        Credential credential = new LoginCredentials("forum", username, credentials.toString(), request.getRemoteAddr());
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        AccessManager accessManager = AccessManager.getInstance();
        // Without a system policy the credential gets no domain policy, and the outcome is left to
        // AccessManager.authenticate.
        credential.setDomainPolicy(policy != null ? accessManager.getDomainPolicy(policy.getGdmAdminDomain()) : null);
        AccessUser user = AccessManager.authenticate(credential);
        return user == null ? null : new UserPrincipal(user);
    }

    @Override
    public boolean reauthenticate(Principal principal)
    {
        // Any UserPrincipal is accepted again without rechecking the password.
        return principal instanceof UserPrincipal;
    }

    /**
     * @return true for a signed-in user: the GDM servlet asks for no particular role.
     */
    @Override
    public boolean isUserInRole(Principal principal, String role)
    {
        return principal instanceof UserPrincipal;
    }

    @Override
    public void disassociate(Principal principal)
    {
        // No per-thread state is kept for a principal.
    }

    @Override
    public Principal pushRole(Principal principal, String role)
    {
        // Roles are not tracked, so pushing or popping one leaves the principal as it is.
        return principal;
    }

    @Override
    public Principal popRole(Principal principal)
    {
        return principal;
    }

    @Override
    public void logout(Principal principal)
    {
        // Sign-ins are checked per request; there is no session to end.
    }
}
