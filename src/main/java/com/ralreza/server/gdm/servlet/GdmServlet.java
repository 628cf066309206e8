/*
 * Serves configuration transfer over HTTP, and every request is gated in service before the normal
 * GET/POST dispatch. A request must come from a loopback address or one matching the system's GDM
 * IP ACL policy, and it must carry a UserPrincipal. For "/partial" the user also needs the admin
 * permission check; on any other path the user must be a superuser. An access session tied to the
 * servlet session ID lives only for the one dispatch. POST on "/partial" unpacks objects and
 * streams back the reply bytes, while POST on other paths imports the whole configuration.
 * Failures become a 500 reply whose body is the exception message.
 */
package com.ralreza.server.gdm.servlet;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ConfigImporter;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.http.UserPrincipal;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.AddressValidator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class GdmServlet extends HttpServlet
{

  private static final long serialVersionUID = 1L;

  /**
   * The type-specific logger for this class.
   */
  private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();


  /**
   * {@inheritDoc}
   */
  @Override
  public final void doPost(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException
  {
    String path = req.getServletPath();
    try
    {
      AUDIT_LOG.info("GD_SRV_TRANS_STARTED");
      if ("/partial".equals(path))
      {
        // The reply bytes are written only when present and non-empty; otherwise the POST ends
        // with no body.
        byte[] pkg = GdmManager.getInstance().unpackObjects(req.getInputStream()).getResponseBytes();
        if (pkg != null && pkg.length > 0)
        {
          // The length and type must be set before the stream is opened and written.
          resp.setContentLength(pkg.length);
          resp.setContentType("application/octet-stream");
          try (OutputStream os = resp.getOutputStream())
          {
            os.write(pkg);
            os.flush();
          }
        }
      }
      else
      {
        // Any path other than "/partial" treats the body as a full configuration import, using the
        // importer's secret characters.
        ConfigImporter.getInstance().importConfiguration(req.getInputStream(),
          ConfigImporter.getSecretChars());
      }
      // This is logged only when no exception was thrown; failures go to handleException instead.
      AUDIT_LOG.info("GD_SRV_TRANS_COMPLETE");
    }
    catch (ManagerException|ConfigurationManagerException|IOException|ValidationException e)
    {
      handleException(e, resp);
    }
  }

  /**
   * Handle An Exception.
   *
   * @param e The exception.
   * @param resp The response.
   */
  private final void handleException(final Exception e, final HttpServletResponse resp)
  {
    AUDIT_LOG.severe("GD_IMPORT_FAILED", e);
    try
    {
      // The body is the exception message in UTF-8, or empty when the message is null. A write
      // failure here is swallowed, so the status may be all the client gets.
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      OutputStream outStream = resp.getOutputStream();
      String msg = e.getMessage();
      outStream.write(msg == null ? new byte[0] : StringUtils.getUtf8Bytes(msg));
      outStream.flush();
      outStream.close();
    }
    catch (IOException e1)
    {
      // ignore.
    }

  }



  /**
   * {@inheritDoc}
   */
  @Override
  public final void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException
  {
    try
    {
      String path = req.getServletPath();
      if ("/partial".equals(path))
      {
        ManagedObject[] mo = new ManagedObject[0];
        // Packages an empty ManagedObject array with a null second argument and writes whatever
        // bytes come back.
        byte[] pkg = GdmManager.getInstance().packageObjects(mo, null);

        OutputStream out = resp.getOutputStream();
        out.write(pkg);
        out.flush();
        out.close();
      }
      else
      {
        // Other GET paths answer with the text "ack".
        PrintWriter writer = resp.getWriter();
        resp.setContentType("text/html");
        writer.println("ack");
        writer.flush();
        writer.close();
      }
    }
    catch (Exception e)
    {
      // Failures are logged at info level, then reported with a 500 like POST failures.
      AUDIT_LOG.info("GD_TEST_FAILED", e);
      handleException(e, resp);
    }
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public final void service(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException
  {
    String path = req.getServletPath();
    SystemManager sysMgr    = SystemManager.getInstance();
    AccessManager accessMgr = AccessManager.getInstance();
    AclManager    aclMgr    = AclManager.getInstance();

    try
    {
      String ipAclPolicy      = sysMgr.getSystemPolicy().getGdmIpAclPolicy();
      String sourceAddress    = HttpUtil.getClientIp(req);
      // Loopback clients skip the IP ACL lookup entirely.
      boolean isHostAllowed   = AddressValidator.isLoopback(sourceAddress)
                                || aclMgr.matchesIpAcl(ipAclPolicy, sourceAddress);


      if (!isHostAllowed)
      {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        // Returning here keeps rejected hosts from reaching authentication or session creation.
        return;
      }

      // A null user means either no principal or one that is not a UserPrincipal; both get 403.
      AccessUser user = getAuthenticatedUser(req);
      if(user == null)
      {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      }
      else if (!"/partial".equals(path) && !user.isSuperUser())
      {
        // Paths other than "/partial" are restricted to superusers.
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      }
      else if ("/partial".equals(path)
                  && !accessMgr.hasAdminPermission(user, 2))
      {
        // "/partial" does not require a superuser but does require this admin permission check.
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      }
      else
      {
        AUDIT_LOG.info("GD_ACCESS_GRANTED");
        HttpSession session = req.getSession();
        String sessionId = session.getId();


        // The servlet session ID is reused for the access session.
        try
        {
          accessMgr.createSession(user, sessionId, ConnectionInterface.GDM, sourceAddress,
            req.getRemotePort());
          // HttpServlet.service routes to doGet or doPost by HTTP method while the access session
          // exists.
          super.service(req, resp);
        }
        finally
        {
          // This runs even if the handler throws, so the access session and servlet session never
          // outlive the request.
          accessMgr.logout(sessionId);
          session.invalidate();
        }

      }
    }
    catch (Exception e)
    {
      // IOExceptions from sendError or session handling also end up here.
      handleException(e, resp);
    }
  }

  /**
   * Return the authenticated user of the request.
   *
   * @param req The request.
   * @return The user, or null if there is none.
   */
  private final AccessUser getAuthenticatedUser(final HttpServletRequest req)
  {
    // The user is taken only from a UserPrincipal; any other principal type yields null.
    Principal principal = req.getUserPrincipal();
    AccessUser user     = null;
    if (principal instanceof UserPrincipal)
    {
      user = ((UserPrincipal)principal).getUser();
    }
    return user;
  }


}
