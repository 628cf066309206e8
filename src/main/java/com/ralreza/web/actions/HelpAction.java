/*
 * Streams help files to the browser and builds the links that point at them. execute resolves the
 * "path" parameter against the product's help folder. Anything outside that folder, or anything
 * that is not a regular file, gets a 404; otherwise the file is copied to the response with a
 * content type guessed from its name. getHelpUrl builds the query those links carry, so both use
 * the same parameter name and default page.
 */
package com.ralreza.web.actions;

import com.ralreza.license.Product;
import com.ralreza.server.XmlServer;
import com.ralreza.util.UrlEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Serves the online help. The help files are unpacked per product below HELP_DIR_SEARCH_PATH;
 * the "path" parameter names a file inside the product's folder. A path leaving that folder or
 * naming no file answers 404.
 */
public class HelpAction extends Action {
	public static final String HELP_DIR_SEARCH_PATH = XmlServer.getBaseDirectory() + File.separator + "help";
	private static final String PATH_PARAMETER = "path";
	private static final String INDEX_PAGE = "index.html";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = request.getParameter(PATH_PARAMETER);
		if (path == null || path.trim().isEmpty()) {
			path = INDEX_PAGE;
		}
		// Both sides are made canonical so that ".." segments and symbolic links are resolved
		// before the prefix check. For example, "../other/x.html" resolves beside the product
		// folder and fails the check.
		File root = getHelpDirectory().getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		// Appending the separator stops a sibling folder whose name merely begins with the root's
		// name from passing. It also makes the root folder itself fail.
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		// A name without a known extension gives null, which falls back to a generic binary type.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		response.setContentType(contentType == null ? "application/octet-stream" : contentType);
		response.setContentLength((int) file.length());
		try (InputStream in = new FileInputStream(file)) {
			OutputStream out = response.getOutputStream();
			IOUtils.copy(in, out);
			out.flush();
		}
		// Returning null tells Struts the response is already written, so no forward follows.
		return null;
	}

	/**
	 * The link to the help page of the current screen, which SessionFilter leaves in the request
	 * attribute "helpPath". Without one the link opens the help's first page. The link is absolute
	 * because help.do belongs to the root web application, also when asked from /webadmin.
	 */
	public static String getHelpUrl(HttpServletRequest request) {
		Object helpPath = request.getAttribute("helpPath");
		String page = helpPath == null ? INDEX_PAGE : helpPath.toString();
		return "/help.do?" + PATH_PARAMETER + "=" + UrlEncoder.encodeUtf8(page);
	}

	private static File getHelpDirectory() {
		return new File(HELP_DIR_SEARCH_PATH, Product.SENTRY.getName().toLowerCase());
	}
}
