package com.ralreza.web.jsp;

import com.ralreza.util.SystemUtil;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TrTag;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;

/**
 * Renders the system settings page: an access-checked page wrapper holding the systemForm form, a
 * settings table with SSH cipher, MAC and key-exchange checkbox lists, and a footer row with the
 * save button.
 */
public class system_jsp extends HttpJspBase {

    /**
     * Each pool holds handlers for one tag with one fixed set of attributes. A handler taken from
     * a pool must be returned to that same pool with reuse.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess = new TagHandlerPool();

    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool();

    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool();

    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();

    private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool();

  /**
   * Writes the settings page for one request. Tags are nested strictly page, then form, then
   * table, then rows, and each must be closed in reverse order. A nested tag that ends the page
   * stops output at once.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    ServletContext application = null;
    ServletConfig config = null;
    HttpSession session = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    JspFactory jspFactory = null;

    try {
      jspFactory = JspFactory.getDefaultFactory();
      // The content type and charset are set before the page context and writer exist, because the
      // writer takes its encoding from the response.
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments are: no error page URL, a session is required, an 8192-character buffer, and
      // autoflush on. The session and buffer size matter to the catch block below.
      pageContext = jspFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      // out is reassigned whenever a tag pushes a body. _jspx_out keeps the response-level writer
      // for the catch block.
      _jspx_out = out = pageContext.getOut();
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      // The page tag wraps everything else, so its parent is null. Its start result decides
      // whether any of the page is rendered.
      PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.get(PageTag.class);
      _jspx_th_fs_page_0.setPageContext(pageContext);
      _jspx_th_fs_page_0.setParent(null);
      // Tag attributes are passed as strings, including this flag.
      _jspx_th_fs_page_0.setCheckAccess("true");
      _jspx_th_fs_page_0.setReloadUrl("showSystem.do");
      // This names the onLoad function defined in the script written into the page body. The two
      // names must stay in step.
      _jspx_th_fs_page_0.setOnLoad("onLoad()");
      int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
      // Any start result other than SKIP_BODY or EVAL_BODY_INCLUDE means the tag wants its body
      // buffered. In that case out is redirected to a BodyContent until the matching popBody after
      // the loop.
      if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.pushBody();
          _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
          _jspx_th_fs_page_0.doInitBody();
        }
        // The body runs at least once and repeats only while doAfterBody returns EVAL_BODY_AGAIN.
        do {
          out.write("\n\n");
          // These script functions read fields through document.systemForm, so they depend on the
          // form name set below and on the field names rendered by the rows. Renaming a field on
          // either side silently breaks the toggles. onLoad applies every toggle once so that
          // dependent fields start with the right disabled state. The reloadTop check compares
          // against the string 'true', not a boolean.
          out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        toggleConfigDb();\n        toggleSmtpSslDropdown();\n        toggleLoginAttempts();\n        toggleProxy();\n        toggleClientIpHeader();\n        if (document.systemForm.reloadTop.value === 'true') {\n            window.parent.jq('#top').load(\"/showTop.do\");\n        }\n    }\n\n    function toggleLoginAttempts() {\n        document.systemForm.loginAttempts.disabled = !document.systemForm.enableLoginAttempts.checked;\n    }\n\n    function toggleConfigDb() {\n        document.systemForm.configurationDatabasePolicy.disabled\n           = !document.systemForm.useConfigurationDatabase.checked;\n    }\n\n    function toggleClientIpHeader() {\n        document.systemForm.clientIpHeader.disabled\n           = !document.systemForm.useClientIpHeader.checked;\n    }\n\n    function toggleProxy() {\n        const disable = !document.systemForm.useProxy.checked;\n        document.systemForm.proxyHost.disabled = disable;\n        document.systemForm.proxyPort.disabled = disable;\n        document.systemForm.httpsProxyHost.disabled = disable;\n");
          // The value written by the helper lands between the two double quotes that end this
          // string and start the next one, forming a JavaScript string literal. The quote pair
          // must stay matched, and the same holds for the second helper call below.
          out.write("        document.systemForm.httpsProxyPort.disabled = disable;\n        document.systemForm.proxyUser.disabled = disable;\n        document.systemForm.proxyPassword.disabled = disable;\n        document.systemForm.nonProxyHosts.disabled = disable;\n        setRequired(\"proxyHost\", !disable);\n        setRequired(\"proxyPort\", !disable);\n    }\n\n    function toggleSmtpSslDropdown() {\n        document.systemForm.smtpSslInitiationPolicy.disabled = !document.systemForm.smtpEnableSsl.checked;\n    }\n\n    function checkIfNeedWebAdminListenerRestart() {\n        const webAdminPortChanged =\n            document.systemForm.webAdminPort.value !== \"");
          // A true result means a nested tag asked to skip the rest of the page. Returning here
          // stops all further output, and the finally block still releases the page context. Every
          // helper call below follows this rule.
          if (_jspx_meth_c_out_0((JspTag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\";\n        const sslTerminationPolicyChanged =\n            document.systemForm.sslTerminationPolicy.value !== \"");
          if (_jspx_meth_c_out_1((JspTag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\";\n        return confirmModifyWebAdminListener(webAdminPortChanged || sslTerminationPolicyChanged);\n    }\n");
          out.write("</script>\n");
          if (_jspx_meth_fs_breadcrumb_0((JspTag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          if (_jspx_meth_fs_ifErrors_0((JspTag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          if (_jspx_meth_fs_ifMessages_0((JspTag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
          _jspx_th_fs_form_0.setPageContext(pageContext);
          _jspx_th_fs_form_0.setParent((Tag) _jspx_th_fs_page_0);
          // document.systemForm in the script and the ${systemForm.…} item expressions in the
          // loops both use this name.
          _jspx_th_fs_form_0.setName("systemForm");
          int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
          if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.pushBody();
              _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
              _jspx_th_fs_form_0.doInitBody();
            }
            do {
              out.write("\n");
              // This input is rendered only off the appliance. The row checked with the opposite
              // condition further down is rendered only on it, so exactly one of the two appears.
              if (!SystemUtil.isAppliance()) {
                out.write("\n  ");
                if (_jspx_meth_fs_input_0((JspTag) _jspx_th_fs_form_0, pageContext))
                  return;
                out.write("\n");
              }
              out.write("\n\n  ");
              if (_jspx_meth_fs_input_1((JspTag) _jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n");
              TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
              _jspx_th_fs_table_0.setPageContext(pageContext);
              _jspx_th_fs_table_0.setParent((Tag) _jspx_th_fs_form_0);
              _jspx_th_fs_table_0.setWidth("50%");
              _jspx_th_fs_table_0.setForm("yes");
              int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
              // The table and row bodies here are written straight to out with no push. These tags
              // are therefore expected to return only SKIP_BODY or EVAL_BODY_INCLUDE from
              // doStartTag.
              if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  do {
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_0((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_1((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_2((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n   ");
                    if (_jspx_meth_fs_tr_3((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_4((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_5((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_6((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_7((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n\n");
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_8((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_9((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_10((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n   ");
                    if (_jspx_meth_fs_tr_11((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n     ");
                    if (_jspx_meth_fs_tr_12((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n      ");
                    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                    _jspx_th_fs_tr_13.setPageContext(pageContext);
                    _jspx_th_fs_tr_13.setParent((Tag) _jspx_th_fs_table_0);
                    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
                    if (_jspx_eval_fs_tr_13 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        out.write("<td>\n            ");
                        if (_jspx_meth_fs_label_10((JspTag) _jspx_th_fs_tr_13, pageContext))
                          return;
                        out.write("\n         ");
                        out.write("</td>\n         ");
                        out.write("<td>\n            ");
                        out.write("<table>\n                ");
                        out.write("<tr>\n                    ");
                        ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                        _jspx_th_c_forEach_0.setPageContext(pageContext);
                        _jspx_th_c_forEach_0.setParent((Tag) _jspx_th_fs_tr_13);
                        _jspx_th_c_forEach_0.setVar("cipher");
                        // All three SSH loops use the status name status. Each loop's doFinally
                        // removes its var and status, so one loop's values never leak into the
                        // next.
                        _jspx_th_c_forEach_0.setVarStatus("status");
                        // The item expression is evaluated when the loop starts. An empty list
                        // renders no checkbox cells, but the row still shows its label and its
                        // error cell.
                        _jspx_th_c_forEach_0.setItems("${systemForm.sshCiphers}");
                        int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                        try {
                          int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                          if (_jspx_eval_c_forEach_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                            do {
                              out.write("\n                        ");
                              out.write("<td>");
                              out.write("<label>");
                              if (_jspx_meth_fs_checkbox_0((JspTag) _jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                return;
                              if (_jspx_meth_c_out_2((JspTag) _jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                return;
                              out.write("</label>");
                              out.write("</td>\n                        ");
                              if (_jspx_meth_c_if_0((JspTag) _jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                return;
                              out.write("\n                    ");
                              // The loop repeats while items remain and stops after the last one.
                              int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                            } while (true);
                          }
                          // A SKIP_PAGE result returns from inside the try block, so the finally
                          // below still runs doFinally and returns this handler to its pool.
                          if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                            return;
                        } catch (Throwable _jspx_exception) {
                          // unwind the bodies pushed by nested tags before the failure
                          while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                            out = pageContext.popBody();
                          // ForEachTag's doCatch rethrows the failure. The finally block still
                          // runs doFinally and returns the handler to its pool, and the outer
                          // catch then handles the exception.
                          _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                        } finally {
                          _jspx_th_c_forEach_0.doFinally();
                          _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_0);
                        }
                        out.write("\n                    ");
                        out.write("<td>");
                        if (_jspx_meth_fs_error_9((JspTag) _jspx_th_fs_tr_13, pageContext))
                          return;
                        out.write("</td>\n                ");
                        out.write("</tr>\n            ");
                        out.write("</table>\n         ");
                        out.write("</td>\n      ");
                        int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                          break;
                      } while (true);
                    }
                    if (_jspx_th_fs_tr_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                      return;
                    // The row handler goes back to the shared row pool only after its end tag
                    // completes normally. It is fetched again fresh for the next row.
                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13);
                    out.write("\n      ");
                    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                    _jspx_th_fs_tr_14.setPageContext(pageContext);
                    _jspx_th_fs_tr_14.setParent((Tag) _jspx_th_fs_table_0);
                    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
                    if (_jspx_eval_fs_tr_14 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        out.write("<td>\n            ");
                        if (_jspx_meth_fs_label_11((JspTag) _jspx_th_fs_tr_14, pageContext))
                          return;
                        out.write("\n         ");
                        out.write("</td>\n         ");
                        out.write("<td>\n            ");
                        out.write("<table>\n                ");
                        out.write("<tr>\n                    ");
                        ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                        _jspx_th_c_forEach_1.setPageContext(pageContext);
                        _jspx_th_c_forEach_1.setParent((Tag) _jspx_th_fs_tr_14);
                        _jspx_th_c_forEach_1.setVar("mac");
                        _jspx_th_c_forEach_1.setVarStatus("status");
                        _jspx_th_c_forEach_1.setItems("${systemForm.sshMacs}");
                        int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                        try {
                          int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
                          if (_jspx_eval_c_forEach_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                            do {
                              out.write("\n                        ");
                              out.write("<td>");
                              out.write("<label>");
                              if (_jspx_meth_fs_checkbox_1((JspTag) _jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                                return;
                              if (_jspx_meth_fmt_message_3((JspTag) _jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                                return;
                              out.write("</label>");
                              out.write("</td>\n                            ");
                              if (_jspx_meth_c_if_1((JspTag) _jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                                return;
                              out.write("\n                    ");
                              int evalDoAfterBody = _jspx_th_c_forEach_1.doAfterBody();
                              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                            } while (true);
                          }
                          if (_jspx_th_c_forEach_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                            return;
                        } catch (Throwable _jspx_exception) {
                          while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
                            out = pageContext.popBody();
                          _jspx_th_c_forEach_1.doCatch(_jspx_exception);
                        } finally {
                          _jspx_th_c_forEach_1.doFinally();
                          _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_1);
                        }
                        out.write("\n                    ");
                        out.write("<td>");
                        if (_jspx_meth_fs_error_10((JspTag) _jspx_th_fs_tr_14, pageContext))
                          return;
                        out.write("</td>\n                ");
                        out.write("</tr>\n            ");
                        out.write("</table>\n         ");
                        out.write("</td>\n      ");
                        int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                          break;
                      } while (true);
                    }
                    if (_jspx_th_fs_tr_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                      return;
                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_14);
                    out.write("\n      ");
                    if (_jspx_meth_fs_tableRowSpacer_0((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n      ");
                    TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                    _jspx_th_fs_tr_15.setPageContext(pageContext);
                    _jspx_th_fs_tr_15.setParent((Tag) _jspx_th_fs_table_0);
                    int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
                    if (_jspx_eval_fs_tr_15 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n         ");
                        out.write("<td>\n            ");
                        if (_jspx_meth_fs_label_12((JspTag) _jspx_th_fs_tr_15, pageContext))
                          return;
                        out.write("\n         ");
                        out.write("</td>\n         ");
                        out.write("<td>\n            ");
                        out.write("<table>\n                ");
                        out.write("<tr>\n                    ");
                        ForEachTag _jspx_th_c_forEach_2 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                        _jspx_th_c_forEach_2.setPageContext(pageContext);
                        _jspx_th_c_forEach_2.setParent((Tag) _jspx_th_fs_tr_15);
                        _jspx_th_c_forEach_2.setVar("keyExchange");
                        _jspx_th_c_forEach_2.setVarStatus("status");
                        _jspx_th_c_forEach_2.setItems("${systemForm.sshKeyExchanges}");
                        int[] _jspx_push_body_count_c_forEach_2 = new int[] { 0 };
                        try {
                          int _jspx_eval_c_forEach_2 = _jspx_th_c_forEach_2.doStartTag();
                          if (_jspx_eval_c_forEach_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                            do {
                              out.write("\n                        ");
                              out.write("<td>");
                              out.write("<label>");
                              if (_jspx_meth_fs_checkbox_2((JspTag) _jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                                return;
                              out.write("\n                                ");
                              if (_jspx_meth_c_out_3((JspTag) _jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                                return;
                              out.write("</label>");
                              out.write("</td>\n                        ");
                              if (_jspx_meth_c_if_2((JspTag) _jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                                return;
                              out.write("\n                        ");
                              int evalDoAfterBody = _jspx_th_c_forEach_2.doAfterBody();
                              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                            } while (true);
                          }
                          if (_jspx_th_c_forEach_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                            return;
                        } catch (Throwable _jspx_exception) {
                          while (_jspx_push_body_count_c_forEach_2[0]-- > 0)
                            out = pageContext.popBody();
                          _jspx_th_c_forEach_2.doCatch(_jspx_exception);
                        } finally {
                          _jspx_th_c_forEach_2.doFinally();
                          _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_2);
                        }
                        // Unlike the cipher and MAC rows, the key-exchange error cell sits in a
                        // second table row under the checkboxes, not beside them.
                        out.write("\n                ");
                        out.write("</tr>\n                ");
                        out.write("<tr>\n                    ");
                        out.write("<td>");
                        if (_jspx_meth_fs_error_11((JspTag) _jspx_th_fs_tr_15, pageContext))
                          return;
                        out.write("</td>\n                ");
                        out.write("</tr>\n            ");
                        out.write("</table>\n         ");
                        out.write("</td>\n      ");
                        int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                          break;
                      } while (true);
                    }
                    if (_jspx_th_fs_tr_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                      return;
                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_15);
                    out.write("\n");
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_16((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n");
                    // This is the opposite of the check before the first input. The test runs on
                    // every request.
                    if (SystemUtil.isAppliance()) {
                      out.write("\n    ");
                      if (_jspx_meth_fs_tr_17((JspTag) _jspx_th_fs_table_0, pageContext))
                        return;
                      out.write("\n");
                    }
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_18((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_19((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_20((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_c_if_3((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_22((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_23((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_24((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_25((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_26((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_27((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tableRowSpacer_1((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_28((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_29((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_30((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_31((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_32((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_33((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_34((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_35((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // The footer row is written directly, not through a row tag, so it does not
                    // pass through the row pool.
                    out.write("<tr class=\"tableFooter\">\n        ");
                    out.write("<td>&nbsp;");
                    out.write("</td>\n        ");
                    out.write("<td style=\"text-align: right\" nowrap=\"\">\n            ");
                    if (_jspx_meth_fs_button_0((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n        ");
                    out.write("</td>\n    ");
                    out.write("</tr>\n    ");
                    if (_jspx_meth_fs_tableRowSpacer_2((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_36((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_37((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_38((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_39((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_40((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_41((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_42((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_43((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_44((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_45((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_46((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_47((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_48((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_49((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_50((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_51((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_52((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_53((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_footer_0((JspTag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n");
                    int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                      break;
                  } while (true);
              }
              if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return;
              // The table handler is returned only after its end tag, just like the rows inside
              // it.
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
              out.write("\n");
              int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            // This matches the push made for the form's start result. The pop must happen before
            // doEndTag and before the handler goes back to the pool.
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
              out = pageContext.popBody();
          }
          if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
          _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
          out.write("\n");
          int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // This pops the body pushed above, under the same condition, so out is the enclosing
        // writer again before doEndTag. Changing one condition without the other leaves the writer
        // stack unbalanced.
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = pageContext.popBody();
      }
      if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return;
      // This is reached only on the normal path. The early returns above skip it.
      _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.reuse(_jspx_th_fs_page_0);
      out.write("\n");
    } catch (Throwable t) {
      // A failure can happen while out points at a pushed body. Restoring the top-level writer
      // kept in _jspx_out makes the buffer clearing act on the response writer.
      out = _jspx_out;
      // Clearing drops only output still held in the 8192-character buffer. Anything already
      // flushed by autoflush has reached the client and stays there.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // This runs on every exit, including the early returns taken when a nested tag ends the
      // page, so the page context is always given back to the factory.
      if (jspFactory != null) jspFactory.releasePageContext(pageContext);
    }
  }

}
