/*
 * Renders the system settings page as HTML. _jspService opens a page tag and writes a client-side
 * script. It then writes a form holding one table whose rows cover the web admin, GDM, SSH,
 * general system, email, proxy and header settings, and the table ends in a footer with a save
 * button. Each tag is drawn by a private _jspx_meth_* helper that borrows a handler from one of
 * the TagHandlerPool fields, sets its page context, parent and attributes, runs doStartTag and
 * doEndTag, and returns the handler. A helper returns true when a doEndTag yields SKIP_PAGE, and
 * every caller then returns at once, so that signal climbs to _jspService, which stops writing.
 */
package com.ralreza.web.jsp;

import com.ralreza.util.SystemUtil;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.CheckboxTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TextareaTag;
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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * HttpJspBase routes each request to _jspService and calls _jspDestroy when the page is taken out
 * of service. The pool fields below belong to this instance and are shared by every concurrent
 * request, so handlers are borrowed and returned per tag rather than kept between calls.
 */
public class system_jsp extends HttpJspBase {
    /**
     * Static, so a single list is seen by every instance of the page; getIncludes hands it out as
     * it is, without copying.
     */
    private static java.util.Vector _jspx_includes;

    /**
     * Each pool keeps idle handlers of one tag class for one exact attribute set, spelled out in
     * the field name, and the 5 given to the constructor caps how many idle handlers it keeps. A
     * borrowed handler may still hold attribute values from its previous use, so every caller must
     * call the same setters again before doStartTag. It must also return the handler to the pool
     * it came from.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
    /**
     * Used only for the single form named systemForm. The inline script reaches every field
     * through document.systemForm, so renaming the form breaks onLoad, all toggle functions and
     * the restart check.
     */
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    /**
     * Serves every text, hidden and password input that sets only type and name, for example
     * ntpServer, reloadTop, smtpServer, proxyHost and clientIpHeader.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    /**
     * Header rows set header to yes and come from this pool. Plain rows use _jspx_tagPool_fs_tr,
     * so a plain row never receives a handler left with the header flag set.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    /**
     * One pool for every fmt:message with a fixed key. This includes the MAC label, whose key is
     * an EL expression built per item.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    /**
     * The busiest pool. Every plain row takes its handler here, including the three checkbox-grid
     * rows that _jspService draws inline.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
    /**
     * Shared by every fs:error on the page. The only attribute is inputName, which each call sets
     * before use, so a reused handler always reports on the right field.
     */
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    /**
     * Used by selects that offer a null option through nullMessageKey: the web admin, GDM and SSH
     * domain selects and the authorized keys select.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody = new TagHandlerPool(5);
    /**
     * Used by selects that name which item properties supply option value and label: the IP ACL,
     * SSL, database and SMTP SSL selects.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool(5);
    /**
     * Shared by the cipher, MAC and key-exchange loops. Each loop returns its handler in a finally
     * block, so the handler comes back even when the loop fails.
     */
    private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool(5);
    /**
     * Shared by the row-break conditions inside the checkbox loops and by the softwarePort
     * condition around the system name row.
     */
    private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_autocomplete_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    /**
     * Returns the static _jspx_includes as it stands; this class never fills or copies it.
     */
    public java.util.List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Releases all 34 pools, one call per field, in the order they are declared; a pool added
     * above needs its own release here. TagHandlerPool.release calls release on each idle handler
     * it still holds. This runs only when the container retires the page, so no request should
     * still be using a pool.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_ifMessages_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_label_messageKey_nobody.release();
        _jspx_tagPool_c_forEach_varStatus_var_items.release();
        _jspx_tagPool_fs_checkbox_value_name_nobody.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fs_tableRowSpacer_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_nobody.release();
        _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.release();
        _jspx_tagPool_fs_input_type_name_id_nobody.release();
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
        _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_name_autocomplete_nobody.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_id_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.release();
    }

  /**
   * Writes the whole page for one request. The local out is swapped for a BodyContent whenever a
   * buffering tag pushes a body and is swapped back when that body is popped, while _jspx_out
   * always keeps the page's own writer for the error path. Any helper that returns true ends the
   * method with a plain return, which skips the remaining markup and the reuse of the enclosing
   * handlers but still runs the finally block.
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
      // The container's default JspFactory supplies the page context and takes it back in the
      // finally block, so it is kept in a local that stays null if this call fails.
      jspFactory = JspFactory.getDefaultFactory();
      // Set before the page context is created, so the writer it opens encodes in ISO-8859-1. A
      // content type set after the writer exists would no longer change the charset.
      response.setContentType("text/html;charset=ISO-8859-1");
      // Arguments are this servlet, the request and response, no error page URL, a session is
      // required, an 8192-character buffer and autoflush on. Buffering is what lets the error path
      // below discard a partly written page, as long as nothing has been flushed yet.
      pageContext = jspFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      // _jspx_out is pinned to the page-level writer here and never reassigned. out itself changes
      // with every pushBody and popBody.
      _jspx_out = out = pageContext.getOut();
      // Blank lines that stand between directives in the page source; they go out before the page
      // tag starts.
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      // The page tag wraps the whole document. onLoad must name the script function written below,
      // and reloadUrl points at showSystem.do; checkAccess is passed as the string "true".
      PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.get(PageTag.class);
      _jspx_th_fs_page_0.setPageContext(pageContext);
      // A null parent marks this as the outermost tag; every nested handler below is given its
      // enclosing handler as parent.
      _jspx_th_fs_page_0.setParent(null);
      _jspx_th_fs_page_0.setCheckAccess("true");
      _jspx_th_fs_page_0.setReloadUrl("showSystem.do");
      _jspx_th_fs_page_0.setOnLoad("onLoad()");
      // SKIP_BODY (0) omits everything up to doEndTag. EVAL_BODY_INCLUDE (1) writes the body
      // straight into out, and any other value is treated as a buffered body.
      int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
      if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          // From here until the matching popBody, out is the page tag's BodyContent, and all
          // markup and helpers write into that buffer. Helpers reach it through
          // pageContext.getOut(), which is why none of them take a writer argument.
          out = pageContext.pushBody();
          _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
          // Called once, before the first pass of a buffered body and only in the buffered case.
          _jspx_th_fs_page_0.doInitBody();
        }
        // The body runs at least once and runs again while doAfterBody returns EVAL_BODY_AGAIN; a
        // second pass would write the script and the whole form again.
        do {
          out.write("\n\n");
          // onLoad first calls each toggle function so that the dependent inputs start enabled or
          // disabled to match their checkboxes. When the hidden reloadTop field holds 'true', it
          // reloads the #top element of the parent window from /showTop.do. Each toggle disables a
          // control while its checkbox is clear, and a browser does not submit disabled controls.
          out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        toggleConfigDb();\n        toggleSmtpSslDropdown();\n        toggleLoginAttempts();\n        toggleProxy();\n        toggleClientIpHeader();\n        if (document.systemForm.reloadTop.value === 'true') {\n            window.parent.jq('#top').load(\"/showTop.do\");\n        }\n    }\n\n    function toggleLoginAttempts() {\n        document.systemForm.loginAttempts.disabled = !document.systemForm.enableLoginAttempts.checked;\n    }\n\n    function toggleConfigDb() {\n        document.systemForm.configurationDatabasePolicy.disabled\n           = !document.systemForm.useConfigurationDatabase.checked;\n    }\n\n    function toggleClientIpHeader() {\n        document.systemForm.clientIpHeader.disabled\n           = !document.systemForm.useClientIpHeader.checked;\n    }\n\n    function toggleProxy() {\n        const disable = !document.systemForm.useProxy.checked;\n        document.systemForm.proxyHost.disabled = disable;\n        document.systemForm.proxyPort.disabled = disable;\n        document.systemForm.httpsProxyHost.disabled = disable;\n");
          // The script is cut inside an open string literal. The c:out that follows writes the
          // server's web admin port between the quotes, so that text must stay inside double
          // quotes.
          out.write("        document.systemForm.httpsProxyPort.disabled = disable;\n        document.systemForm.proxyUser.disabled = disable;\n        document.systemForm.proxyPassword.disabled = disable;\n        document.systemForm.nonProxyHosts.disabled = disable;\n        setRequired(\"proxyHost\", !disable);\n        setRequired(\"proxyPort\", !disable);\n    }\n\n    function toggleSmtpSslDropdown() {\n        document.systemForm.smtpSslInitiationPolicy.disabled = !document.systemForm.smtpEnableSsl.checked;\n    }\n\n    function checkIfNeedWebAdminListenerRestart() {\n        const webAdminPortChanged =\n            document.systemForm.webAdminPort.value !== \"");
          // Writes ${systemForm.webAdminPort} into the literal. If the form holds 8080, the script
          // compares the live field against "8080" and treats any edit as a change. c:out escapes
          // XML characters by default.
          if (_jspx_meth_c_out_0((Tag) _jspx_th_fs_page_0, pageContext))
            return;
          // Closes the port literal and opens one for the SSL termination policy. The next c:out
          // fills it with the value the server sent.
          out.write("\";\n        const sslTerminationPolicyChanged =\n            document.systemForm.sslTerminationPolicy.value !== \"");
          if (_jspx_meth_c_out_1((Tag) _jspx_th_fs_page_0, pageContext))
            return;
          // The two flags are OR-ed and passed to confirmModifyWebAdminListener. Its result is
          // what the save button's onSubmit returns, so it decides whether the form is sent.
          out.write("\";\n        return confirmModifyWebAdminListener(webAdminPortChanged || sslTerminationPolicyChanged);\n    }\n");
          out.write("</script>\n");
          // Breadcrumb, error and message tags come before the form, so their output sits above it
          // in the page tag's body.
          if (_jspx_meth_fs_breadcrumb_0((Tag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          if (_jspx_meth_fs_ifErrors_0((Tag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          if (_jspx_meth_fs_ifMessages_0((Tag) _jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          // The form is a child of the page tag, and every field below depends on its name
          // systemForm.
          FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
          _jspx_th_fs_form_0.setPageContext(pageContext);
          _jspx_th_fs_form_0.setParent((Tag) _jspx_th_fs_page_0);
          _jspx_th_fs_form_0.setName("systemForm");
          int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
          // Same three-way body handling as the page tag. In the buffered case the form gets its
          // own BodyContent, nested inside the page tag's buffer.
          if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.pushBody();
              _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
              _jspx_th_fs_form_0.doInitBody();
            }
            do {
              out.write("\n");
              // Off an appliance, ntpServer goes out only as a hidden input. On an appliance the
              // visible ntpServer row further down is written instead, so the form posts one
              // ntpServer field either way.
              if (!SystemUtil.isAppliance()) {
                out.write("\n  ");
                if (_jspx_meth_fs_input_0((Tag) _jspx_th_fs_form_0, pageContext))
                  return;
                out.write("\n");
              }
              out.write("\n\n  ");
              // The hidden reloadTop field is always written. onLoad reads its value, and the
              // script would stop at that point if the field were missing.
              if (_jspx_meth_fs_input_1((Tag) _jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n");
              // The single settings table, 50% wide with form set to "yes". All rows below are its
              // children.
              TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
              _jspx_th_fs_table_0.setPageContext(pageContext);
              _jspx_th_fs_table_0.setParent((Tag) _jspx_th_fs_form_0);
              _jspx_th_fs_table_0.setWidth("50%");
              _jspx_th_fs_table_0.setForm("yes");
              int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
              // No body is pushed for the table. Its body goes into whatever out currently is, the
              // form or page buffer.
              if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  do {
                    out.write("\n    ");
                    // The first four rows are the web admin section: header, port, domain policy
                    // and IP ACL policy.
                    if (_jspx_meth_fs_tr_0((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_1((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_2((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n   ");
                    // The GDM section: header, port, domain policy and IP ACL policy.
                    if (_jspx_meth_fs_tr_3((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_4((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_5((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_6((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_7((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n\n");
                    out.write("\n    ");
                    // The SSH section starts here: header, port, domain policy, IP ACL policy and
                    // authorized keys. The three checkbox-grid rows that follow are built inline.
                    if (_jspx_meth_fs_tr_8((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_9((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_10((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n   ");
                    if (_jspx_meth_fs_tr_11((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n     ");
                    if (_jspx_meth_fs_tr_12((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n      ");
                    // The cipher grid row. It is drawn inline because its forEach needs the try,
                    // catch and finally frame kept here.
                    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                    _jspx_th_fs_tr_13.setPageContext(pageContext);
                    _jspx_th_fs_tr_13.setParent((Tag) _jspx_th_fs_table_0);
                    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
                    if (_jspx_eval_fs_tr_13 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        out.write("<td>\n            ");
                        // Labels the grid as a whole; each checkbox gets its own label inside the
                        // loop.
                        if (_jspx_meth_fs_label_10((Tag) _jspx_th_fs_tr_13, pageContext))
                          return;
                        out.write("\n         ");
                        out.write("</td>\n         ");
                        out.write("<td>\n            ");
                        // A nested table lays out the checkboxes. The c:if inside the loop closes
                        // and reopens its rows.
                        out.write("<table>\n                ");
                        out.write("<tr>\n                    ");
                        // Iterates ${systemForm.sshCiphers}, exposing each item as cipher and the
                        // loop status as status. A null or empty collection writes no checkboxes,
                        // only the error cell.
                        ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                        _jspx_th_c_forEach_0.setPageContext(pageContext);
                        _jspx_th_c_forEach_0.setParent((Tag) _jspx_th_fs_tr_13);
                        _jspx_th_c_forEach_0.setVar("cipher");
                        _jspx_th_c_forEach_0.setVarStatus("status");
                        _jspx_th_c_forEach_0.setItems("${systemForm.sshCiphers}");
                        // A one-element array so called helpers could add to the count by
                        // reference. The catch block pops as many bodies as it records.
                        int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                        try {
                          int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                          if (_jspx_eval_c_forEach_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                            do {
                              out.write("\n                        ");
                              out.write("<td>");
                              out.write("<label>");
                              // The checkbox and its text share one label element, so clicking the
                              // cipher name toggles the box.
                              if (_jspx_meth_fs_checkbox_0((Tag) _jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                return;
                              if (_jspx_meth_c_out_2((Tag) _jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                return;
                              out.write("</label>");
                              out.write("</td>\n                        ");
                              // Breaks the row after every fourth cipher. status.count is 1-based,
                              // so ten ciphers give rows of 4, 4 and 2.
                              if (_jspx_meth_c_if_0((Tag) _jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                return;
                              out.write("\n                    ");
                              // Moves the loop to the next item; any value other than
                              // EVAL_BODY_AGAIN ends the loop.
                              int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                            } while (true);
                          }
                          // Returning here still runs the finally block below, so this loop
                          // handler goes back to its pool even when the page stops.
                          if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                            return;
                        } catch (Throwable _jspx_exception) {
                          // unwind the bodies pushed by nested tags before the failure
                          while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                            out = pageContext.popBody();
                          // JSTL loop tags rethrow from doCatch, so the failure still reaches the
                          // outer catch in _jspService after the bodies have been popped.
                          _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                        } finally {
                          // doFinally and reuse run on every exit: normal end, early return and
                          // exception. The plain tags only return their handler on the normal
                          // path.
                          _jspx_th_c_forEach_0.doFinally();
                          _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_0);
                        }
                        out.write("\n                    ");
                        out.write("<td>");
                        // Validation errors for this grid must be reported under
                        // sshEnabledCiphers, not under the checkbox name enabledCiphers, for them
                        // to show in this cell.
                        if (_jspx_meth_fs_error_9((Tag) _jspx_th_fs_tr_13, pageContext))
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
                    // Only after a normal end tag does the row handler go back to the plain-row
                    // pool. On SKIP_PAGE the method returns before the reuse.
                    if (_jspx_th_fs_tr_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                      return;
                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13);
                    out.write("\n      ");
                    // The MAC grid row has the same structure as the cipher row. Each checkbox is
                    // labeled through a message key built from the MAC's name instead of a raw
                    // property.
                    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                    _jspx_th_fs_tr_14.setPageContext(pageContext);
                    _jspx_th_fs_tr_14.setParent((Tag) _jspx_th_fs_table_0);
                    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
                    if (_jspx_eval_fs_tr_14 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        out.write("<td>\n            ");
                        if (_jspx_meth_fs_label_11((Tag) _jspx_th_fs_tr_14, pageContext))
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
                        // Iterates ${systemForm.sshMacs} as mac. The same status name is reused,
                        // since each loop publishes its own status while it runs.
                        _jspx_th_c_forEach_1.setItems("${systemForm.sshMacs}");
                        int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                        try {
                          int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
                          if (_jspx_eval_c_forEach_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                            do {
                              out.write("\n                        ");
                              out.write("<td>");
                              out.write("<label>");
                              if (_jspx_meth_fs_checkbox_1((Tag) _jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                                return;
                              // The label text comes from the resource key system.hmac. followed
                              // by ${mac.name}. A name with no matching resource shows as the key
                              // between ??? marks, which is JSTL's usual output for a missing key.
                              if (_jspx_meth_fmt_message_3((Tag) _jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                                return;
                              out.write("</label>");
                              out.write("</td>\n                            ");
                              // Same every-fourth-item break as the cipher grid: seven MACs give
                              // rows of 4 and 3.
                              if (_jspx_meth_c_if_1((Tag) _jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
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
                        // MAC errors are read under sshEnabledMacs, while the checkboxes post as
                        // enabledMacs.
                        if (_jspx_meth_fs_error_10((Tag) _jspx_th_fs_tr_14, pageContext))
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
                    // A spacer row ends the SSH grids before the key-exchange grid.
                    if (_jspx_meth_fs_tableRowSpacer_0((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n      ");
                    // Key exchanges go two per row, and their error sits in its own row under the
                    // checkboxes, unlike the cipher and MAC grids.
                    TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                    _jspx_th_fs_tr_15.setPageContext(pageContext);
                    _jspx_th_fs_tr_15.setParent((Tag) _jspx_th_fs_table_0);
                    int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
                    if (_jspx_eval_fs_tr_15 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n         ");
                        out.write("<td>\n            ");
                        if (_jspx_meth_fs_label_12((Tag) _jspx_th_fs_tr_15, pageContext))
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
                        // Iterates ${systemForm.sshKeyExchanges} as keyExchange. Each checkbox
                        // posts as enabledKeyExchanges.
                        _jspx_th_c_forEach_2.setItems("${systemForm.sshKeyExchanges}");
                        int[] _jspx_push_body_count_c_forEach_2 = new int[] { 0 };
                        try {
                          int _jspx_eval_c_forEach_2 = _jspx_th_c_forEach_2.doStartTag();
                          if (_jspx_eval_c_forEach_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                            do {
                              out.write("\n                        ");
                              out.write("<td>");
                              out.write("<label>");
                              if (_jspx_meth_fs_checkbox_2((Tag) _jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                                return;
                              out.write("\n                                ");
                              if (_jspx_meth_c_out_3((Tag) _jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                                return;
                              out.write("</label>");
                              out.write("</td>\n                        ");
                              // Breaks after every second item, so five key exchanges give rows of
                              // 2, 2 and 1.
                              if (_jspx_meth_c_if_2((Tag) _jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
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
                        out.write("\n                ");
                        // Closes the checkbox row and opens a separate row for the error cell.
                        out.write("</tr>\n                ");
                        out.write("<tr>\n                    ");
                        out.write("<td>");
                        // Here the error key enabledKeyExchanges matches the checkbox name, unlike
                        // the two grids above.
                        if (_jspx_meth_fs_error_11((Tag) _jspx_th_fs_tr_15, pageContext))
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
                    // Header row for the general system section.
                    if (_jspx_meth_fs_tr_16((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n");
                    // The visible ntpServer row is written only on an appliance. It pairs with the
                    // hidden input written off an appliance near the top of the form.
                    if (SystemUtil.isAppliance()) {
                      out.write("\n    ");
                      if (_jspx_meth_fs_tr_17((Tag) _jspx_th_fs_table_0, pageContext))
                        return;
                      out.write("\n");
                    }
                    out.write("\n    ");
                    // Clock skew, session timeout and the login-attempts row follow in that order.
                    if (_jspx_meth_fs_tr_18((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_19((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_20((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // The system name row appears only when ${systemForm.softwarePort} is true.
                    if (_jspx_meth_c_if_3((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // The SSL termination, SSL initiation, configuration database, required
                    // authentication, share sessions and login banner rows.
                    if (_jspx_meth_fs_tr_22((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_23((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_24((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_25((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_26((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_27((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // A spacer, then the email section: header, server, port, from address, alerts
                    // address, SSL, user and password.
                    if (_jspx_meth_fs_tableRowSpacer_1((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_28((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_29((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_30((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_31((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_32((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_33((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_34((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_35((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // The test-email row is written as literal markup with the tableFooter class
                    // instead of an fs:tr row. Its button sits right-aligned in the second cell.
                    out.write("<tr class=\"tableFooter\">\n        ");
                    out.write("<td>&nbsp;");
                    out.write("</td>\n        ");
                    out.write("<td style=\"text-align: right\" nowrap=\"\">\n            ");
                    // The button handler's parent is the table, since no row tag encloses it.
                    if (_jspx_meth_fs_button_0((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n        ");
                    out.write("</td>\n    ");
                    out.write("</tr>\n    ");
                    // A spacer closes the email section. The proxy rows and the header-forwarding
                    // rows follow.
                    if (_jspx_meth_fs_tableRowSpacer_2((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // Proxy section: header, use-proxy checkbox, then host, port, HTTPS host,
                    // HTTPS port, user, password, non-proxy hosts and an example line.
                    if (_jspx_meth_fs_tr_36((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_37((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_38((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_39((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_40((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_41((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_42((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_43((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_44((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_45((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // Checkbox rows for the forwarded-for, client IP header, added header, request
                    // via and response via options, the via host alias, and the two client
                    // forwarding options.
                    if (_jspx_meth_fs_tr_46((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_47((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_48((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_49((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_50((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_51((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_52((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    if (_jspx_meth_fs_tr_53((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n    ");
                    // The footer holding the save button is the last child of the table.
                    if (_jspx_meth_fs_footer_0((Tag) _jspx_th_fs_table_0, pageContext))
                      return;
                    out.write("\n");
                    // Any value other than EVAL_BODY_AGAIN ends the table body after a single
                    // pass.
                    int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                      break;
                  } while (true);
              }
              // On SKIP_PAGE the table handler is not returned and the method stops here.
              if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
              out.write("\n");
              // The form body repeats only if the form tag asks for it.
              int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            // Popping restores out to the page tag's buffer, or to the page writer. It must pair
            // with the pushBody above, or the rest of the page lands in the form's buffer.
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
        // Pops the page tag's body, so out is again the page-level writer that _jspx_out holds.
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = pageContext.popBody();
      }
      if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return;
      _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.reuse(_jspx_th_fs_page_0);
      out.write("\n");
    } catch (Throwable t) {
      // out may still be a pushed BodyContent when the failure hits. Resetting it to _jspx_out
      // makes the clear below act on the page writer.
      out = _jspx_out;
      // A buffer size of zero means nothing is buffered and there is nothing to clear. Otherwise
      // the unflushed partial page is dropped before the failure is handled.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // pageContext stays null if getPageContext itself failed, and then nothing is handed over.
      // The page context was created with no error page URL.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs after normal completion, after any early SKIP_PAGE return and after a failure, so the
      // page context always goes back to the factory that made it.
      if (jspFactory != null) jspFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Writes the server-side web admin port into the open string literal of
   * checkIfNeedWebAdminListenerRestart. The parent passed in is the page tag, since the script
   * sits directly in the page body.
   */
  private boolean _jspx_meth_c_out_0(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    // The writer returned here is not kept. The c:out handler writes through the page context it
    // is given, which points at the innermost pushed body.
    _jspx_page_context.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_0 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent(_jspx_parent);
    // The value is an EL string that the handler evaluates at doStartTag; a null port writes
    // nothing, leaving an empty literal in the script.
    _jspx_th_c_out_0.setValue("${systemForm.webAdminPort}");
    _jspx_th_c_out_0.doStartTag();
    // A true return makes _jspService stop before writing anything more. The handler is then not
    // returned to its pool.
    if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // The handler goes back to the shared c:out pool only on the normal path. That same pool also
    // serves the cipher and key-exchange labels.
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Writes ${systemForm.sslTerminationPolicy} into the second literal. The script compares it with
   * the select's current option value, which the SSL termination select takes from each item's
   * referenceId. The form property must therefore render as that same referenceId for the change
   * check to work.
   */
  private boolean _jspx_meth_c_out_1(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_1 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_1.setPageContext(_jspx_page_context);
    _jspx_th_c_out_1.setParent(_jspx_parent);
    _jspx_th_c_out_1.setValue("${systemForm.sslTerminationPolicy}");
    _jspx_th_c_out_1.doStartTag();
    if (_jspx_th_c_out_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
    return false;
  }

  /**
   * Breadcrumb for the page, labeled by the resource key system.title. Only the key is set; the
   * text comes from the resource bundle.
   */
  private boolean _jspx_meth_fs_breadcrumb_0(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_0.setParent(_jspx_parent);
    _jspx_th_fs_breadcrumb_0.setMessageKey("system.title");
    _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * Sets no attributes, so its pool has no attribute values to keep between uses.
   */
  private boolean _jspx_meth_fs_ifErrors_0(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_fs_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_parent);
    _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Like the errors tag, it takes only page context and parent.
   */
  private boolean _jspx_meth_fs_ifMessages_0(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:ifMessages
    com.ralreza.web.taglib.IfMessagesTag _jspx_th_fs_ifMessages_0 = (com.ralreza.web.taglib.IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(com.ralreza.web.taglib.IfMessagesTag.class);
    _jspx_th_fs_ifMessages_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifMessages_0.setParent(_jspx_parent);
    _jspx_th_fs_ifMessages_0.doStartTag();
    if (_jspx_th_fs_ifMessages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
    return false;
  }

  /**
   * Hidden ntpServer input, written only off an appliance, so the posted form keeps an ntpServer
   * field even without the visible row.
   */
  private boolean _jspx_meth_fs_input_0(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_0.setParent(_jspx_parent);
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("ntpServer");
    _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * Hidden reloadTop input. onLoad compares its value with 'true' to decide whether the parent's
   * #top part is reloaded.
   */
  private boolean _jspx_meth_fs_input_1(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_1.setParent(_jspx_parent);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("reloadTop");
    _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * Header row of the web admin section. The handler comes from the header pool and gets header
   * set to yes, and the body is a single th spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_0(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_0.setParent(_jspx_parent);
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    // Same body protocol as the plain rows: skip on SKIP_BODY, otherwise repeat while doAfterBody
    // returns EVAL_BODY_AGAIN.
    if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        // A true result from the nested message is passed up unchanged, and this row's handler is
        // then not returned to its pool.
        if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, _jspx_page_context))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
    return false;
  }

  /**
   * Resource key system.webAdmin.settings supplies the header text. The parameter is named for the
   * row that encloses it.
   */
  private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
    _jspx_th_fmt_message_0.setKey("system.webAdmin.settings");
    _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * The web admin port row: required label, five-character text input, then the field's error
   * message in the same cell.
   */
  private boolean _jspx_meth_fs_tr_1(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_1 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_1.setParent(_jspx_parent);
    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
    if (_jspx_eval_fs_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_2(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
    return false;
  }

  /**
   * Label for webAdminPort, marked required. inputName ties it to the input of that name in the
   * next cell.
   */
  private boolean _jspx_meth_fs_label_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_0 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fs_label_0.setMessageKey("system.webAdminPort");
    _jspx_th_fs_label_0.setInputName("webAdminPort");
    _jspx_th_fs_label_0.setRequired("yes");
    _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
    return false;
  }

  /**
   * The name webAdminPort must match document.systemForm.webAdminPort in the restart check, which
   * compares this field with the port the server wrote into the script.
   */
  private boolean _jspx_meth_fs_input_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fs_input_2.setType("text");
    _jspx_th_fs_input_2.setName("webAdminPort");
    _jspx_th_fs_input_2.setSize("5");
    _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2);
    return false;
  }

  /**
   * Shows the validation error stored for webAdminPort, if any, under the input.
   */
  private boolean _jspx_meth_fs_error_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_0 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fs_error_0.setInputName("webAdminPort");
    _jspx_th_fs_error_0.doStartTag();
    if (_jspx_th_fs_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
    return false;
  }

  /**
   * Web admin domain policy row: label, select and error.
   */
  private boolean _jspx_meth_fs_tr_2(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_2 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_2.setParent(_jspx_parent);
    int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
    if (_jspx_eval_fs_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_2, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
    return false;
  }

  /**
   * Required label for webAdminDomain with key system.webAdminDomainPolicy; the setters run in a
   * different order than in the port label.
   */
  private boolean _jspx_meth_fs_label_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_1 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_label_1.setRequired("yes");
    _jspx_th_fs_label_1.setInputName("webAdminDomain");
    _jspx_th_fs_label_1.setMessageKey("system.webAdminDomainPolicy");
    _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
    return false;
  }

  /**
   * Options come from ${systemForm.domainPolicyDropdown}, with a null option labeled by
   * common.option.domain.allowAll. The editHref prefix ends in an empty name parameter.
   */
  private boolean _jspx_meth_fs_select_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_0 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_select_0.setName("webAdminDomain");
    _jspx_th_fs_select_0.setCollection("${systemForm.domainPolicyDropdown}");
    _jspx_th_fs_select_0.setNullMessageKey("common.option.domain.allowAll");
    _jspx_th_fs_select_0.setEditHref("/showDomain.do?name=");
    _jspx_th_fs_select_0.doStartTag();
    if (_jspx_th_fs_select_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_0);
    return false;
  }

  /**
   * Error slot for webAdminDomain.
   */
  private boolean _jspx_meth_fs_error_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_1 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_error_1.setInputName("webAdminDomain");
    _jspx_th_fs_error_1.doStartTag();
    if (_jspx_th_fs_error_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
    return false;
  }

  /**
   * Web admin IP ACL policy row, same three-part layout.
   */
  private boolean _jspx_meth_fs_tr_3(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_3 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_3.setParent(_jspx_parent);
    int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
    if (_jspx_eval_fs_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_3, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_3, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_2(_jspx_th_fs_tr_3, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
    return false;
  }

  /**
   * Required label for webAdminIpAclPolicy.
   */
  private boolean _jspx_meth_fs_label_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_2 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_label_2.setRequired("yes");
    _jspx_th_fs_label_2.setInputName("webAdminIpAclPolicy");
    _jspx_th_fs_label_2.setMessageKey("system.webAdminIpAclPolicy");
    _jspx_th_fs_label_2.doStartTag();
    if (_jspx_th_fs_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
    return false;
  }

  /**
   * Options from ${systemForm.ipAclPolicyDropdown}: each item's referenceId becomes the option
   * value and its displayName the text. There is no null option here.
   */
  private boolean _jspx_meth_fs_select_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_1 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_select_1.setName("webAdminIpAclPolicy");
    _jspx_th_fs_select_1.setCollection("${systemForm.ipAclPolicyDropdown}");
    _jspx_th_fs_select_1.setValueProperty("referenceId");
    _jspx_th_fs_select_1.setLabelProperty("displayName");
    _jspx_th_fs_select_1.setEditHref("/showIpAcl.do?name=");
    _jspx_th_fs_select_1.doStartTag();
    if (_jspx_th_fs_select_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
    return false;
  }

  /**
   * Error slot for webAdminIpAclPolicy.
   */
  private boolean _jspx_meth_fs_error_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_2 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_error_2.setInputName("webAdminIpAclPolicy");
    _jspx_th_fs_error_2.doStartTag();
    if (_jspx_th_fs_error_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
    return false;
  }

  /**
   * GDM section header; same header-pool pattern as the web admin header.
   */
  private boolean _jspx_meth_fs_tr_4(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_4 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_4.setParent(_jspx_parent);
    _jspx_th_fs_tr_4.setHeader("yes");
    int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
    if (_jspx_eval_fs_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_4, _jspx_page_context))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_4);
    return false;
  }

  /**
   * Key system.gdm.settings.
   */
  private boolean _jspx_meth_fmt_message_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_4, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fmt_message_1.setKey("system.gdm.settings");
    _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * GDM port row: label, input and error.
   */
  private boolean _jspx_meth_fs_tr_5(javax.servlet.jsp.tagext.Tag _jspx_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_5 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_5.setParent(_jspx_parent);
    int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
    if (_jspx_eval_fs_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_3(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
    return false;
  }

  /**
   * Uses the wrap-plus-required label pool because wrap is set to yes here. Sending it to the
   * plain required pool would leave a later label with wrap still set.
   */
  private boolean _jspx_meth_fs_label_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_3 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_label_3.setMessageKey("system.gdmPort");
    _jspx_th_fs_label_3.setInputName("gdmPort");
    _jspx_th_fs_label_3.setRequired("yes");
    _jspx_th_fs_label_3.setWrap("yes");
    _jspx_th_fs_label_3.doStartTag();
    if (_jspx_th_fs_label_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
    return false;
  }

  /**
   * GDM port text input, five characters wide like the web admin and SSH ports.
   */
  private boolean _jspx_meth_fs_input_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_input_3.setType("text");
    _jspx_th_fs_input_3.setName("gdmPort");
    _jspx_th_fs_input_3.setSize("5");
    _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_3);
    return false;
  }

  /**
   * Error slot for gdmPort.
   */
  private boolean _jspx_meth_fs_error_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_3 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_3.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_error_3.setInputName("gdmPort");
    _jspx_th_fs_error_3.doStartTag();
    if (_jspx_th_fs_error_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3);
    return false;
  }

    // This class implements compiled system view
    private boolean _jspx_meth_fs_tr_6(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        // GDM domain policy row. The loop below ends when doAfterBody returns anything but
        // EVAL_BODY_AGAIN, the same rule as the break-based loops.
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        _jspx_th_fs_tr_6.setParent(_jspx_parent);

        // 0 is SKIP_BODY, so the row body is written unless the row tag skips it.
        if (_jspx_th_fs_tr_6.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_2(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_4(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_6.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        // 5 is SKIP_PAGE; see the existing note further down.
        if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
    }

    /**
     * Required label for gdmDomain with key system.gdmDomainPolicy.
     */
    private boolean _jspx_meth_fs_label_4(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_4.setPageContext(pageContext);
        _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_label_4.setRequired("yes");
        _jspx_th_fs_label_4.setInputName("gdmDomain");
        _jspx_th_fs_label_4.setMessageKey("system.gdmDomainPolicy");
        _jspx_th_fs_label_4.doStartTag();
        if (_jspx_th_fs_label_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
        return false;
    }

    /**
     * Same domain policy collection and null option as the web admin select, but posted as
     * gdmDomain.
     */
    private boolean _jspx_meth_fs_select_2(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_2.setPageContext(pageContext);
        _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_select_2.setName("gdmDomain");
        _jspx_th_fs_select_2.setCollection("${systemForm.domainPolicyDropdown}");
        _jspx_th_fs_select_2.setEditHref("/showDomain.do?name=");
        _jspx_th_fs_select_2.setNullMessageKey("common.option.domain.allowAll");
        _jspx_th_fs_select_2.doStartTag();
        if (_jspx_th_fs_select_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_2);
        return false;
    }

    /**
     * Error slot for gdmDomain.
     */
    private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_4.setPageContext(pageContext);
        _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_error_4.setInputName("gdmDomain");
        _jspx_th_fs_error_4.doStartTag();
        if (_jspx_th_fs_error_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
        return false;
    }

    /**
     * GDM IP ACL policy row.
     */
    private boolean _jspx_meth_fs_tr_7(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(pageContext);
        _jspx_th_fs_tr_7.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_7.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_3(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_5(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_7.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_7.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
        return false;
    }

    /**
     * Required label for gdmIpAclPolicy.
     */
    private boolean _jspx_meth_fs_label_5(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_5 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_5.setPageContext(pageContext);
        _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_label_5.setRequired("yes");
        _jspx_th_fs_label_5.setInputName("gdmIpAclPolicy");
        _jspx_th_fs_label_5.setMessageKey("system.gdmIpAclPolicy");
        _jspx_th_fs_label_5.doStartTag();
        if (_jspx_th_fs_label_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
        return false;
    }

    /**
     * IP ACL select for GDM; same collection and value and label properties as the web admin one.
     */
    private boolean _jspx_meth_fs_select_3(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(pageContext);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_select_3.setName("gdmIpAclPolicy");
        _jspx_th_fs_select_3.setCollection("${systemForm.ipAclPolicyDropdown}");
        _jspx_th_fs_select_3.setEditHref("/showIpAcl.do?name=");
        _jspx_th_fs_select_3.setValueProperty("referenceId");
        _jspx_th_fs_select_3.setLabelProperty("displayName");
        _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3);
        return false;
    }

    /**
     * Error slot for gdmIpAclPolicy.
     */
    private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(pageContext);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_error_5.setInputName("gdmIpAclPolicy");
        _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
        return false;
    }

    /**
     * SSH section header, from the header pool.
     */
    private boolean _jspx_meth_fs_tr_8(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(pageContext);
        _jspx_th_fs_tr_8.setParent(_jspx_parent);
        _jspx_th_fs_tr_8.setHeader("yes");

        if (_jspx_th_fs_tr_8.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_8, pageContext)) {
                    return true;
                }
                out.write("</th>\n    ");
            } while (_jspx_th_fs_tr_8.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_8.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_8);
        return false;
    }

    /**
     * Key system.ssh.settings.
     */
    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_8, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(pageContext);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fmt_message_2.setKey("system.ssh.settings");
        _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
        return false;
    }

    /**
     * SSH port row.
     */
    private boolean _jspx_meth_fs_tr_9(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(pageContext);
        _jspx_th_fs_tr_9.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_9.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_6(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_6(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_9.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_9.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
        return false;
    }

    /**
     * Wrap-plus-required label for sshPort, with key system.sshAdminPort.
     */
    private boolean _jspx_meth_fs_label_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_6 = (LabelTag) _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_6.setPageContext(pageContext);
        _jspx_th_fs_label_6.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_label_6.setRequired("yes");
        _jspx_th_fs_label_6.setWrap("yes");
        _jspx_th_fs_label_6.setInputName("sshPort");
        _jspx_th_fs_label_6.setMessageKey("system.sshAdminPort");
        _jspx_th_fs_label_6.doStartTag();
        if (_jspx_th_fs_label_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_6);
        return false;
    }

    /**
     * SSH port text input, five characters wide; the setters run in a different order from the
     * other port inputs, which changes nothing.
     */
    private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_4.setPageContext(pageContext);
        _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_input_4.setName("sshPort");
        _jspx_th_fs_input_4.setSize("5");
        _jspx_th_fs_input_4.setType("text");
        _jspx_th_fs_input_4.doStartTag();
        if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_4);
        return false;
    }

    /**
     * Error slot for sshPort.
     */
    private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_6.setPageContext(pageContext);
        _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_error_6.setInputName("sshPort");
        _jspx_th_fs_error_6.doStartTag();
        if (_jspx_th_fs_error_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
        return false;
    }

    /**
     * SSH domain policy row.
     */
    private boolean _jspx_meth_fs_tr_10(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(pageContext);
        _jspx_th_fs_tr_10.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_10.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_7(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_4(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_7(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_10.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_10.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
        return false;
    }

    /**
     * Required label for sshDomain.
     */
    private boolean _jspx_meth_fs_label_7(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_7.setPageContext(pageContext);
        _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_label_7.setRequired("yes");
        _jspx_th_fs_label_7.setInputName("sshDomain");
        _jspx_th_fs_label_7.setMessageKey("system.sshAdminDomainPolicy");
        _jspx_th_fs_label_7.doStartTag();
        if (_jspx_th_fs_label_7.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
        return false;
    }

    /**
     * Domain policy select posted as sshDomain, with the allow-all null option.
     */
    private boolean _jspx_meth_fs_select_4(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_4.setPageContext(pageContext);
        _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_select_4.setName("sshDomain");
        _jspx_th_fs_select_4.setCollection("${systemForm.domainPolicyDropdown}");
        _jspx_th_fs_select_4.setEditHref("/showDomain.do?name=");
        _jspx_th_fs_select_4.setNullMessageKey("common.option.domain.allowAll");
        _jspx_th_fs_select_4.doStartTag();
        if (_jspx_th_fs_select_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_4);
        return false;
    }

    /**
     * Error slot for sshDomain.
     */
    private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_7.setPageContext(pageContext);
        _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_error_7.setInputName("sshDomain");
        _jspx_th_fs_error_7.doStartTag();
        if (_jspx_th_fs_error_7.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
        return false;
    }

    /**
     * SSH IP ACL policy row.
     */
    private boolean _jspx_meth_fs_tr_11(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_11.setPageContext(pageContext);
        _jspx_th_fs_tr_11.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_11.doStartTag() != 0) {
            do {
                out.write("\n     ");
                out.write("<td>");
                if (_jspx_meth_fs_label_8(_jspx_th_fs_tr_11, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_5(_jspx_th_fs_tr_11, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_8(_jspx_th_fs_tr_11, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_11.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_11.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
        return false;
    }

    /**
     * Required label for sshIpAclPolicy.
     */
    private boolean _jspx_meth_fs_label_8(Tag _jspx_th_fs_tr_11, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_8.setPageContext(pageContext);
        _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_label_8.setRequired("yes");
        _jspx_th_fs_label_8.setInputName("sshIpAclPolicy");
        _jspx_th_fs_label_8.setMessageKey("system.sshAdminIpAclPolicy");
        _jspx_th_fs_label_8.doStartTag();
        if (_jspx_th_fs_label_8.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
        return false;
    }

    /**
     * IP ACL select posted as sshIpAclPolicy.
     */
    private boolean _jspx_meth_fs_select_5(Tag _jspx_th_fs_tr_11, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_5 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_5.setPageContext(pageContext);
        _jspx_th_fs_select_5.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_select_5.setName("sshIpAclPolicy");
        _jspx_th_fs_select_5.setCollection("${systemForm.ipAclPolicyDropdown}");
        _jspx_th_fs_select_5.setEditHref("/showIpAcl.do?name=");
        _jspx_th_fs_select_5.setValueProperty("referenceId");
        _jspx_th_fs_select_5.setLabelProperty("displayName");
        _jspx_th_fs_select_5.doStartTag();
        if (_jspx_th_fs_select_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_5);
        return false;
    }

    /**
     * Error slot for sshIpAclPolicy.
     */
    private boolean _jspx_meth_fs_error_8(Tag _jspx_th_fs_tr_11, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_8 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_8.setPageContext(pageContext);
        _jspx_th_fs_error_8.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_error_8.setInputName("sshIpAclPolicy");
        _jspx_th_fs_error_8.doStartTag();
        if (_jspx_th_fs_error_8.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_8);
        return false;
    }

    /**
     * Authorized keys row. It has only a label and a select, with no error cell.
     */
    private boolean _jspx_meth_fs_tr_12(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_12.setPageContext(pageContext);
        _jspx_th_fs_tr_12.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_12.doStartTag() != 0) {
            do {
                out.write("\n    ");
                out.write("<td>");
                if (_jspx_meth_fs_label_9(_jspx_th_fs_tr_12, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_6(_jspx_th_fs_tr_12, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
            } while (_jspx_th_fs_tr_12.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_12.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
        return false;
    }

    /**
     * The label sets only messageKey, so it comes from the messageKey-only pool and is not tied to
     * an input name.
     */
    private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_12, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
        _jspx_th_fs_label_9.setPageContext(pageContext);
        _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_label_9.setMessageKey("system.sshAuthorizedKeys");
        _jspx_th_fs_label_9.doStartTag();
        if (_jspx_th_fs_label_9.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_9);
        return false;
    }

    /**
     * Options from ${systemForm.sshAuthKeysDropdown}, with a null option labeled
     * common.option.none. The editHref prefix has no leading slash, unlike the other selects.
     */
    private boolean _jspx_meth_fs_select_6(Tag _jspx_th_fs_tr_12, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_6 = (SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_6.setPageContext(pageContext);
        _jspx_th_fs_select_6.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_select_6.setName("sshAuthorizedKeys");
        _jspx_th_fs_select_6.setCollection("${systemForm.sshAuthKeysDropdown}");
        _jspx_th_fs_select_6.setEditHref("showAuthSshKeys.do?name=");
        _jspx_th_fs_select_6.setNullMessageKey("common.option.none");
        _jspx_th_fs_select_6.doStartTag();
        if (_jspx_th_fs_select_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_6);
        return false;
    }

  /**
   * Title cell of the cipher grid, labeled system.sshEnabledCiphers. It is called from inside the
   * inline cipher row, and the handler local's suffix does not match the method's.
   */
  private boolean _jspx_meth_fs_label_10(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_11.setPageContext(pageContext);
    _jspx_th_fs_label_11.setParent(_jspx_parent);
      _jspx_th_fs_label_11.setMessageKey("system.sshEnabledCiphers");
    _jspx_th_fs_label_11.doStartTag();
    if (_jspx_th_fs_label_11.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_11);
    return false;
  }

  /**
   * One checkbox per cipher, posted as enabledCiphers with the current loop item as its value
   * expression. The int[] parameter carries the loop's pushed-body count.
   */
  private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_0.setPageContext(pageContext);
    _jspx_th_fs_checkbox_0.setParent(_jspx_parent);
      _jspx_th_fs_checkbox_0.setName("enabledCiphers");
    _jspx_th_fs_checkbox_0.setValue("${cipher}");
    _jspx_th_fs_checkbox_0.doStartTag();
    if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_0);
    return false;
  }

  /**
   * Writes the cipher property of the current item as the visible text next to its checkbox.
   */
  private boolean _jspx_meth_c_out_2(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    OutTag _jspx_th_c_out_20 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_20.setPageContext(pageContext);
    _jspx_th_c_out_20.setParent(_jspx_parent);
      _jspx_th_c_out_20.setValue("${cipher.cipher}");
    _jspx_th_c_out_20.doStartTag();
    if (_jspx_th_c_out_20.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_20);
    return false;
  }

  /**
   * Writes a row break only when ${status.count % 4 == 0}. The if tag runs its body once when true
   * and skips it otherwise, so 4 and 8 break while 5 does not. With 8 ciphers, the last break
   * opens a row that holds only the error cell.
   */
  private boolean _jspx_meth_c_if_0(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_21 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_21.setPageContext(pageContext);
    _jspx_th_c_if_21.setParent(_jspx_parent);
      _jspx_th_c_if_21.setTest("${status.count % 4 == 0}");
    if (_jspx_th_c_if_21.doStartTag() != Tag.SKIP_BODY) {
      do {
          out.write("</tr>");
          out.write("<tr>");
      } while (_jspx_th_c_if_21.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_c_if_21.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_21);
    return false;
  }

  /**
   * Error slot for the cipher grid under the name sshEnabledCiphers.
   */
  private boolean _jspx_meth_fs_error_9(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_11 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_11.setPageContext(pageContext);
    _jspx_th_fs_error_11.setParent(_jspx_parent);
      _jspx_th_fs_error_11.setInputName("sshEnabledCiphers");
    _jspx_th_fs_error_11.doStartTag();
    if (_jspx_th_fs_error_11.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_11);
    return false;
  }

  /**
   * Title cell of the MAC grid, labeled system.sshEnabledMacs.
   */
  private boolean _jspx_meth_fs_label_11(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_12.setPageContext(pageContext);
    _jspx_th_fs_label_12.setParent(_jspx_parent);
      _jspx_th_fs_label_12.setMessageKey("system.sshEnabledMacs");
    _jspx_th_fs_label_12.doStartTag();
    if (_jspx_th_fs_label_12.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_12);
    return false;
  }

  /**
   * One checkbox per MAC, posted as enabledMacs with the current item as value expression.
   */
  private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    CheckboxTag _jspx_th_fs_checkbox_1 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_1.setPageContext(pageContext);
    _jspx_th_fs_checkbox_1.setParent(_jspx_parent);
      _jspx_th_fs_checkbox_1.setName("enabledMacs");
    _jspx_th_fs_checkbox_1.setValue("${mac}");
    _jspx_th_fs_checkbox_1.doStartTag();
    if (_jspx_th_fs_checkbox_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_1);
    return false;
  }

  /**
   * The key is an EL template. For a MAC whose name is n it becomes system.hmac.n, so each
   * supported name needs a matching resource entry.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    MessageTag _jspx_th_fmt_message_31 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_31.setPageContext(pageContext);
    _jspx_th_fmt_message_31.setParent(_jspx_parent);
      _jspx_th_fmt_message_31.setKey("system.hmac.${mac.name}");
    _jspx_th_fmt_message_31.doStartTag();
    if (_jspx_th_fmt_message_31.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_31);
    return false;
  }

  /**
   * Same modulo-4 row break as the cipher grid, evaluated against the MAC loop's own status.
   */
  private boolean _jspx_meth_c_if_1(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_32 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_32.setPageContext(pageContext);
    _jspx_th_c_if_32.setParent(_jspx_parent);
      _jspx_th_c_if_32.setTest("${status.count % 4 == 0}");
    if (_jspx_th_c_if_32.doStartTag() != Tag.SKIP_BODY) {
      do {
          out.write("</tr>");
          out.write("<tr>");
      } while (_jspx_th_c_if_32.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_c_if_32.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_32);
    return false;
  }

  /**
   * Error slot for the MAC grid under sshEnabledMacs.
   */
  private boolean _jspx_meth_fs_error_10(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_12 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_12.setPageContext(pageContext);
    _jspx_th_fs_error_12.setParent(_jspx_parent);
      _jspx_th_fs_error_12.setInputName("sshEnabledMacs");
    _jspx_th_fs_error_12.doStartTag();
    if (_jspx_th_fs_error_12.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_12);
    return false;
  }

  /**
   * Spacer row between the MAC grid and the key-exchange grid. Its parent is the table, not a row.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_0.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_parent);
    _jspx_th_fs_tableRowSpacer_0.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
    return false;
  }

  /**
   * Title cell of the key-exchange grid, labeled system.sshEnabledKeyExchanges.
   */
  private boolean _jspx_meth_fs_label_12(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_13 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_13.setPageContext(pageContext);
    _jspx_th_fs_label_13.setParent(_jspx_parent);
      _jspx_th_fs_label_13.setMessageKey("system.sshEnabledKeyExchanges");
    _jspx_th_fs_label_13.doStartTag();
    if (_jspx_th_fs_label_13.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_13);
    return false;
  }

  /**
   * One checkbox per key exchange, posted as enabledKeyExchanges.
   */
  private boolean _jspx_meth_fs_checkbox_2(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    CheckboxTag _jspx_th_fs_checkbox_2 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_2.setPageContext(pageContext);
    _jspx_th_fs_checkbox_2.setParent(_jspx_parent);
      _jspx_th_fs_checkbox_2.setName("enabledKeyExchanges");
    _jspx_th_fs_checkbox_2.setValue("${keyExchange}");
    _jspx_th_fs_checkbox_2.doStartTag();
    if (_jspx_th_fs_checkbox_2.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_2);
    return false;
  }

  /**
   * Writes the keyExchange property of the current item as the checkbox text; the leading newline
   * and indent sit inside the label element.
   */
  private boolean _jspx_meth_c_out_3(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    OutTag _jspx_th_c_out_33 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_33.setPageContext(pageContext);
    _jspx_th_c_out_33.setParent(_jspx_parent);
      _jspx_th_c_out_33.setValue("${keyExchange.keyExchange}");
    _jspx_th_c_out_33.doStartTag();
    if (_jspx_th_c_out_33.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_33);
    return false;
  }

  /**
   * Breaks after every second key exchange (count % 2), giving a two-column grid.
   */
  private boolean _jspx_meth_c_if_2(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_34 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_34.setPageContext(pageContext);
    _jspx_th_c_if_34.setParent(_jspx_parent);
      _jspx_th_c_if_34.setTest("${status.count % 2 == 0}");
    if (_jspx_th_c_if_34.doStartTag() != Tag.SKIP_BODY) {
      do {
          out.write("</tr>");
          out.write("<tr>");
      } while (_jspx_th_c_if_34.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_c_if_34.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_34);
    return false;
  }

  /**
   * Error slot for enabledKeyExchanges, written in the row under the grid.
   */
  private boolean _jspx_meth_fs_error_11(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_13 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_13.setPageContext(pageContext);
    _jspx_th_fs_error_13.setParent(_jspx_parent);
      _jspx_th_fs_error_13.setInputName("enabledKeyExchanges");
    _jspx_th_fs_error_13.doStartTag();
    if (_jspx_th_fs_error_13.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_13);
    return false;
  }

  /**
   * Header row of the general system section, labeled by system.header.
   */
  private boolean _jspx_meth_fs_tr_16(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_25 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_25.setPageContext(pageContext);
    _jspx_th_fs_tr_25.setParent(_jspx_parent);
      _jspx_th_fs_tr_25.setHeader("yes");
    if (_jspx_th_fs_tr_25.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
            out.write("<th colspan=\"2\">");
            if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_25, pageContext))
          return true;
          out.write("</th>\n    ");
      } while (_jspx_th_fs_tr_25.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_25.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_25);
    return false;
  }

  /**
   * Key system.header.
   */
  private boolean _jspx_meth_fmt_message_4(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    MessageTag _jspx_th_fmt_message_41 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_41.setPageContext(pageContext);
    _jspx_th_fmt_message_41.setParent(_jspx_parent);
      _jspx_th_fmt_message_41.setKey("system.header");
    _jspx_th_fmt_message_41.doStartTag();
    if (_jspx_th_fmt_message_41.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_41);
    return false;
  }

  /**
   * Visible NTP server row, called only when SystemUtil.isAppliance() is true.
   */
  private boolean _jspx_meth_fs_tr_17(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_27 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_27.setPageContext(pageContext);
    _jspx_th_fs_tr_27.setParent(_jspx_parent);
    if (_jspx_th_fs_tr_27.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_label_13(_jspx_th_fs_tr_27, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_27, pageContext))
          return true;
                        out.write("\n            ");
            if (_jspx_meth_fs_error_12(_jspx_th_fs_tr_27, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n    ");
      } while (_jspx_th_fs_tr_27.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_27.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_27);
    return false;
  }

  /**
   * Label for ntpServer without required, so it uses the messageKey-plus-inputName pool.
   */
  private boolean _jspx_meth_fs_label_13(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_15 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_15.setPageContext(pageContext);
    _jspx_th_fs_label_15.setParent(_jspx_parent);
      _jspx_th_fs_label_15.setMessageKey("system.ntpServer");
    _jspx_th_fs_label_15.setInputName("ntpServer");
    _jspx_th_fs_label_15.doStartTag();
    if (_jspx_th_fs_label_15.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_15);
    return false;
  }

  /**
   * Text input for ntpServer with no size. Its pool is the same one that served the hidden
   * ntpServer input, and setType overwrites the previous type.
   */
  private boolean _jspx_meth_fs_input_5(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_15.setPageContext(pageContext);
    _jspx_th_fs_input_15.setParent(_jspx_parent);
      _jspx_th_fs_input_15.setType("text");
    _jspx_th_fs_input_15.setName("ntpServer");
    _jspx_th_fs_input_15.doStartTag();
    if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_15);
    return false;
  }

  /**
   * Error slot for ntpServer.
   */
  private boolean _jspx_meth_fs_error_12(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_15 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_15.setPageContext(pageContext);
    _jspx_th_fs_error_15.setParent(_jspx_parent);
      _jspx_th_fs_error_15.setInputName("ntpServer");
    _jspx_th_fs_error_15.doStartTag();
    if (_jspx_th_fs_error_15.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_15);
    return false;
  }

  /**
   * Clock skew row.
   */
  private boolean _jspx_meth_fs_tr_18(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_29 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_29.setPageContext(pageContext);
    _jspx_th_fs_tr_29.setParent(_jspx_parent);
    if (_jspx_th_fs_tr_29.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_label_14(_jspx_th_fs_tr_29, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_29, pageContext))
          return true;
                        out.write("\n            ");
            if (_jspx_meth_fs_error_13(_jspx_th_fs_tr_29, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n    ");
      } while (_jspx_th_fs_tr_29.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_29.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_29);
    return false;
  }

  /**
   * Required label for clockSkew.
   */
  private boolean _jspx_meth_fs_label_14(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_17 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_17.setPageContext(pageContext);
    _jspx_th_fs_label_17.setParent(_jspx_parent);
      _jspx_th_fs_label_17.setRequired("yes");
    _jspx_th_fs_label_17.setMessageKey("system.clockSkew");
    _jspx_th_fs_label_17.setInputName("clockSkew");
    _jspx_th_fs_label_17.doStartTag();
    if (_jspx_th_fs_label_17.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_17);
    return false;
  }

  /**
   * Three-character input for clockSkew.
   */
  private boolean _jspx_meth_fs_input_6(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    InputTag _jspx_th_fs_input_17 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_17.setPageContext(pageContext);
    _jspx_th_fs_input_17.setParent(_jspx_parent);
      _jspx_th_fs_input_17.setType("text");
    _jspx_th_fs_input_17.setName("clockSkew");
    _jspx_th_fs_input_17.setSize("3");
    _jspx_th_fs_input_17.doStartTag();
    if (_jspx_th_fs_input_17.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_17);
    return false;
  }

  /**
   * Error slot for clockSkew.
   */
  private boolean _jspx_meth_fs_error_13(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_17 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_17.setPageContext(pageContext);
    _jspx_th_fs_error_17.setParent(_jspx_parent);
      _jspx_th_fs_error_17.setInputName("clockSkew");
    _jspx_th_fs_error_17.doStartTag();
    if (_jspx_th_fs_error_17.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_17);
    return false;
  }

  /**
   * Session timeout row.
   */
  private boolean _jspx_meth_fs_tr_19(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_33 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_33.setPageContext(pageContext);
    _jspx_th_fs_tr_33.setParent(_jspx_parent);
    if (_jspx_th_fs_tr_33.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_label_15(_jspx_th_fs_tr_33, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_33, pageContext))
          return true;
                        out.write("\n            ");
            if (_jspx_meth_fs_error_14(_jspx_th_fs_tr_33, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n    ");
      } while (_jspx_th_fs_tr_33.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_33.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_33);
    return false;
  }

  /**
   * Required label for sessionTimeout.
   */
  private boolean _jspx_meth_fs_label_15(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_19 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_19.setPageContext(pageContext);
    _jspx_th_fs_label_19.setParent(_jspx_parent);
      _jspx_th_fs_label_19.setRequired("yes");
    _jspx_th_fs_label_19.setMessageKey("system.sessionTimeout");
    _jspx_th_fs_label_19.setInputName("sessionTimeout");
    _jspx_th_fs_label_19.doStartTag();
    if (_jspx_th_fs_label_19.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_19);
    return false;
  }

  /**
   * Three-character input for sessionTimeout.
   */
  private boolean _jspx_meth_fs_input_7(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    InputTag _jspx_th_fs_input_19 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_19.setPageContext(pageContext);
    _jspx_th_fs_input_19.setParent(_jspx_parent);
      _jspx_th_fs_input_19.setType("text");
    _jspx_th_fs_input_19.setName("sessionTimeout");
    _jspx_th_fs_input_19.setSize("3");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

  /**
   * Error slot for sessionTimeout. The parameter name refers to a header row, but the caller
   * passes the session-timeout row's handler.
   */
  private boolean _jspx_meth_fs_error_14(Tag _jspx_th_fs_tr_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_1.setPageContext(pageContext);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fs_error_1.setInputName("sessionTimeout");
        int _jspx_eval_fs_error_1 = _jspx_th_fs_error_1.doStartTag();
        if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
        return false;
  }
  
  /**
   * Login attempts row. The first cell holds the enabling checkbox and its label, the second the
   * count input and its error. The parent passed in is the table handler, whatever the parameter
   * is named.
   */
  private boolean _jspx_meth_fs_tr_20(Tag _jspx_th_c_if_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(pageContext);
        _jspx_th_fs_tr_1.setParent(_jspx_th_c_if_1);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_input_8(_jspx_th_fs_tr_1,
                    pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_label_16(
                    _jspx_th_fs_tr_1, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_input_9(
                    _jspx_th_fs_tr_1, pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_error_15(
                    _jspx_th_fs_tr_1, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
        return false;
  }
  
  /**
   * Checkbox enableLoginAttempts. Clicking it runs toggleLoginAttempts, which disables
   * loginAttempts while the box is clear; onLoad runs the same function so the first display
   * matches.
   */
  private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_1.setPageContext(pageContext);
        _jspx_th_fs_input_1.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_input_1.setType("checkbox");
        _jspx_th_fs_input_1.setName("enableLoginAttempts");
        _jspx_th_fs_input_1.setOnClick("toggleLoginAttempts()");
        int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
        if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_1);
        return false;
  }
  
  /**
   * setWithColon takes a boolean, unlike the string flags elsewhere. The label also gets a title
   * from system.enableLoginAttempts.title, and this attribute set has its own pool.
   */
  private boolean _jspx_meth_fs_label_16(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_2.setPageContext(pageContext);
        _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_label_2.setInputName("enableLoginAttempts");
        _jspx_th_fs_label_2.setWithColon(false);
        _jspx_th_fs_label_2.setMessageKey("system.enableLoginAttempts");
        _jspx_th_fs_label_2.setTitleKey("system.enableLoginAttempts.title");
        int _jspx_eval_fs_label_2 = _jspx_th_fs_label_2.doStartTag();
        if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
        return false;
  }
  
  /**
   * Two-character count input. When the script has disabled it, the browser leaves loginAttempts
   * out of the submitted form.
   */
  private boolean _jspx_meth_fs_input_9(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_2.setPageContext(pageContext);
        _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_input_2.setType("text");
        _jspx_th_fs_input_2.setName("loginAttempts");
        _jspx_th_fs_input_2.setSize("2");
        int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
        if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2);
        return false;
  }
  
  /**
   * Error slot for loginAttempts.
   */
  private boolean _jspx_meth_fs_error_15(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_2.setPageContext(pageContext);
        _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_error_2.setInputName("loginAttempts");
        int _jspx_eval_fs_error_2 = _jspx_th_fs_error_2.doStartTag();
        if (_jspx_th_fs_error_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
        return false;
  }
  
  /**
   * Evaluates ${systemForm.softwarePort}. A true value writes the system name row once; false or
   * null writes nothing, since the if body never repeats.
   */
  private boolean _jspx_meth_c_if_3(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  c:if
        IfTag _jspx_th_c_if_2 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_2.setPageContext(pageContext);
        _jspx_th_c_if_2.setParent(_jspx_th_fs_tab_0);
        _jspx_th_c_if_2.setTest("${systemForm.softwarePort}");
        int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
        if (_jspx_eval_c_if_2 != Tag.SKIP_BODY) {
          do {
            out.write("\n      ");
            if (_jspx_meth_fs_tr_21(_jspx_th_c_if_2,
                    pageContext)) {
              return true;
            }
            out.write("\n    ");
            int evalDoAfterBody = _jspx_th_c_if_2.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_c_if_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
        return false;
  }
  
  /**
   * System name row; the parent is the c:if handler, not the table.
   */
  private boolean _jspx_meth_fs_tr_21(Tag _jspx_th_c_if_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(pageContext);
        _jspx_th_fs_tr_2.setParent(_jspx_th_c_if_2);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>\n          ");
            if (_jspx_meth_fs_label_17(_jspx_th_fs_tr_2,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n          ");
            if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_2,
                    pageContext)) {
              return true;
            }
            out.write("\n          ");
            if (_jspx_meth_fs_error_16(_jspx_th_fs_tr_2,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n      ");
            int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
        return false;
  }
  
  /**
   * Label for systemName with key system.name.
   */
  private boolean _jspx_meth_fs_label_17(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_4.setPageContext(pageContext);
        _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_label_4.setMessageKey("system.name");
        _jspx_th_fs_label_4.setInputName("systemName");
        int _jspx_eval_fs_label_4 = _jspx_th_fs_label_4.doStartTag();
        if (_jspx_th_fs_label_4.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
        return false;
  }
  
  /**
   * Plain text input for systemName.
   */
  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_5.setPageContext(pageContext);
        _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_input_5.setType("text");
        _jspx_th_fs_input_5.setName("systemName");
        int _jspx_eval_fs_input_5 = _jspx_th_fs_input_5.doStartTag();
        if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
        return false;
  }
  
  /**
   * Error slot for systemName.
   */
  private boolean _jspx_meth_fs_error_16(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(pageContext);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_error_5.setInputName("systemName");
        int _jspx_eval_fs_error_5 = _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
        return false;
  }
  
  /**
   * SSL termination policy row. Its select is the field the restart check compares against the
   * value the server wrote into the script.
   */
  private boolean _jspx_meth_fs_tr_22(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_3.setPageContext(pageContext);
        _jspx_th_fs_tr_3.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
        if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>");
            if (_jspx_meth_fs_label_18(_jspx_th_fs_tr_3,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_select_7(
                    _jspx_th_fs_tr_3, pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_error_17(
                    _jspx_th_fs_tr_3, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_3.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
        return false;
  }
  
  /**
   * Required label for sslTerminationPolicy.
   */
  private boolean _jspx_meth_fs_label_18(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_7.setPageContext(pageContext);
        _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_label_7.setRequired("yes");
        _jspx_th_fs_label_7.setInputName("sslTerminationPolicy");
        _jspx_th_fs_label_7.setMessageKey("system.sslTerminationPolicy");
        int _jspx_eval_fs_label_7 = _jspx_th_fs_label_7.doStartTag();
        if (_jspx_th_fs_label_7.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
        return false;
  }
  
  /**
   * Options from ${systemForm.sslTerminationPolicyDropdown} keyed by referenceId; the edit link
   * passes the reference id.
   */
  private boolean _jspx_meth_fs_select_7(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(pageContext);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_select_1.setName("sslTerminationPolicy");
        _jspx_th_fs_select_1.setCollection("${systemForm.sslTerminationPolicyDropdown}");
        _jspx_th_fs_select_1.setValueProperty("referenceId");
        _jspx_th_fs_select_1.setLabelProperty("displayName");
        _jspx_th_fs_select_1.setEditHref("/showSslTerminationPolicy.do?referenceId=");
        int _jspx_eval_fs_select_1 = _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
        return false;
  }
  
  /**
   * Error slot for sslTerminationPolicy.
   */
  private boolean _jspx_meth_fs_error_17(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_7.setPageContext(pageContext);
        _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_error_7.setInputName("sslTerminationPolicy");
        int _jspx_eval_fs_error_7 = _jspx_th_fs_error_7.doStartTag();
        if (_jspx_th_fs_error_7.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
        return false;
  }
  
  /**
   * SSL initiation policy row, with no error cell.
   */
  private boolean _jspx_meth_fs_tr_23(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_4.setPageContext(pageContext);
        _jspx_th_fs_tr_4.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
        if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>");
            if (_jspx_meth_fs_label_19(_jspx_th_fs_tr_4,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_select_8(
                    _jspx_th_fs_tr_4, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
        return false;
  }
  
  /**
   * Required label for sslInitiationPolicy.
   */
  private boolean _jspx_meth_fs_label_19(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_9.setPageContext(pageContext);
        _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_label_9.setRequired("yes");
        _jspx_th_fs_label_9.setInputName("sslInitiationPolicy");
        _jspx_th_fs_label_9.setMessageKey("system.sslInitiationPolicy");
        int _jspx_eval_fs_label_9 = _jspx_th_fs_label_9.doStartTag();
        if (_jspx_th_fs_label_9.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
        return false;
  }
  
  /**
   * Options from ${systemForm.sslInitiationPolicyDropdown}. The SMTP SSL select and the SMTP SSL
   * checkbox's disabled test read the same collection.
   */
  private boolean _jspx_meth_fs_select_8(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_2.setPageContext(pageContext);
        _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_select_2.setName("sslInitiationPolicy");
        _jspx_th_fs_select_2.setCollection("${systemForm.sslInitiationPolicyDropdown}");
        _jspx_th_fs_select_2.setValueProperty("referenceId");
        _jspx_th_fs_select_2.setLabelProperty("displayName");
        _jspx_th_fs_select_2.setEditHref("/showSslInitiationPolicy.do?referenceId=");
        int _jspx_eval_fs_select_2 = _jspx_th_fs_select_2.doStartTag();
        if (_jspx_th_fs_select_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_2);
        return false;
  }
  
  /**
   * Configuration database row. The checkbox and a raw label share the first cell; the policy
   * select and its error fill the second.
   */
  private boolean _jspx_meth_fs_tr_24(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(pageContext);
        _jspx_th_fs_tr_5.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_5,
                    pageContext)) {
              return true;
            }
            out.write("\n            ");
            // The label's for attribute must equal the checkbox id useConfigurationDatabase for a
            // click on the text to toggle the box.
            out.write("<label for=\"useConfigurationDatabase\">");
            if (_jspx_meth_fmt_message_5(
                    _jspx_th_fs_tr_5, pageContext)) {
              return true;
            }
            out.write("</label>\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_select_9(
                    _jspx_th_fs_tr_5, pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_error_18(
                    _jspx_th_fs_tr_5, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
        return false;
  }
  
  /**
   * The disabled attribute is the EL expression ${empty systemForm.databasePolicyDropdown}, true
   * when that collection is null or empty. Clicking runs toggleConfigDb, which disables
   * configurationDatabasePolicy while the box is clear.
   */
  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_9.setPageContext(pageContext);
        _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_input_9.setType("checkbox");
        _jspx_th_fs_input_9.setId("useConfigurationDatabase");
        _jspx_th_fs_input_9.setName("useConfigurationDatabase");
        _jspx_th_fs_input_9.setOnClick("toggleConfigDb()");
        _jspx_th_fs_input_9.setDisabled("${empty systemForm.databasePolicyDropdown}");
        int _jspx_eval_fs_input_9 = _jspx_th_fs_input_9.doStartTag();
        if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_9);
        return false;
  }
  
  /**
   * Text of the configuration database label, key system.useConfigurationDatabase.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(pageContext);
        _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fmt_message_5.setKey("system.useConfigurationDatabase");
        int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
        return false;
  }
  
  /**
   * Items in ${systemForm.databasePolicyDropdown} supply the option value from first and the text
   * from second. The edit link passes a referenceName.
   */
  private boolean _jspx_meth_fs_select_9(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(pageContext);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_select_3.setName("configurationDatabasePolicy");
        _jspx_th_fs_select_3.setCollection("${systemForm.databasePolicyDropdown}");
        _jspx_th_fs_select_3.setValueProperty("first");
        _jspx_th_fs_select_3.setLabelProperty("second");
        _jspx_th_fs_select_3.setEditHref("/showDataSource.do?referenceName=");
        int _jspx_eval_fs_select_3 = _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3);
        return false;
  }
  
  /**
   * Error slot for configurationDatabasePolicy.
   */
  private boolean _jspx_meth_fs_error_18(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_9 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_9.setPageContext(pageContext);
        _jspx_th_fs_error_9.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_error_9.setInputName("configurationDatabasePolicy");
        int _jspx_eval_fs_error_9 = _jspx_th_fs_error_9.doStartTag();
        if (_jspx_th_fs_error_9.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_9);
        return false;
  }
  
  /**
   * Required authentication row: one cell spanning both columns, holding the checkbox and its
   * label.
   */
  private boolean _jspx_meth_fs_tr_25(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td colspan=\"2\">\n            ");
            if (_jspx_meth_fs_input_12(
                    _jspx_th_fs_tr_6, pageContext)) {
              return true;
            }
            out.write("\n            ");
            out.write("<label for=\"requiredAuthentication\">");
            if (_jspx_meth_fmt_message_6(
                    _jspx_th_fs_tr_6, pageContext)) {
              return true;
            }
            out.write("</label>\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
  }

    // Renders parts of the system settings form. Every tag handler is borrowed from a pool and set up
    // in full before use. No handler keeps state between calls.
  // Each method renders one tag; it returns true when the tag asks to skip
  // the rest of the page (doEndTag() == 5), otherwise the handler goes back to its pool.
  private boolean _jspx_meth_fs_input_12(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    // Type, id and name are all set; the id must equal the label's for attribute written by the
    // row.
    tag1.setType("checkbox");
    tag1.setId("requiredAuthentication");
    tag1.setName("requiredAuthentication");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(tag1);
    return false;
  }

  /**
   * Label text key system.requireAuthentication.
   */
  private boolean _jspx_meth_fmt_message_6(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fmt:message
    MessageTag tag1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setKey("system.requireAuthentication");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(tag1);
    return false;
  }

  /**
   * Share sessions row, laid out like the required authentication row.
   */
  private boolean _jspx_meth_fs_tr_26(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      // repeat the body while the tag returns EVAL_BODY_AGAIN (2)
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n            ");
        if (_jspx_meth_fs_input_13(tag1, context))
          return true;
        out.write("\n            ");
        out.write("<label for=\"shareSessions\">");
        if (_jspx_meth_fmt_message_7(tag1, context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  /**
   * Checkbox with id and name shareSessions; it has no onClick, so no script depends on it.
   */
  private boolean _jspx_meth_fs_input_13(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("checkbox");
    tag1.setId("shareSessions");
    tag1.setName("shareSessions");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(tag1);
    return false;
  }

  /**
   * Label text key system.shareSessions.
   */
  private boolean _jspx_meth_fmt_message_7(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fmt:message
    MessageTag tag1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setKey("system.shareSessions");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(tag1);
    return false;
  }

  /**
   * Login banner row, with a multi-line text area instead of an input.
   */
  private boolean _jspx_meth_fs_tr_27(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n      ");
        out.write("<td>\n        ");
        if (_jspx_meth_fs_label_20(tag1, context))
          return true;
        out.write("\n      ");
        out.write("</td>\n      ");
        out.write("<td>\n        ");
        if (_jspx_meth_fs_textarea_0(tag1, context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_error_19(tag1, context))
          return true;
        out.write("\n      ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  /**
   * Label for loginBanner, key system.loginBanner, not marked required.
   */
  private boolean _jspx_meth_fs_label_20(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.loginBanner");
    tag1.setInputName("loginBanner");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Rows and columns are passed as ints, 15 and 80, unlike the string size attributes on inputs.
   */
  private boolean _jspx_meth_fs_textarea_0(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:textarea
    TextareaTag tag1 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(TextareaTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setName("loginBanner");
    tag1.setRows(15);
    tag1.setColumns(80);
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(tag1);
    return false;
  }

  /**
   * Error slot for loginBanner.
   */
  private boolean _jspx_meth_fs_error_19(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("loginBanner");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Spacer row before the email section.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_1(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag tag1 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(tag1);
    return false;
  }

  /**
   * Email section header from the header pool.
   */
  private boolean _jspx_meth_fs_tr_28(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setHeader("yes");
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_8(tag1, context))
          return true;
        out.write("</th>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(tag1);
    return false;
  }

  /**
   * Key system.emailSettings.
   */
  private boolean _jspx_meth_fmt_message_8(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fmt:message
    MessageTag tag1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setKey("system.emailSettings");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(tag1);
    return false;
  }

  /**
   * SMTP server row.
   */
  private boolean _jspx_meth_fs_tr_29(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_21(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_14(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_20(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  /**
   * Label for smtpServer, not required.
   */
  private boolean _jspx_meth_fs_label_21(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.smtpServer");
    tag1.setInputName("smtpServer");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Plain text input for smtpServer.
   */
  private boolean _jspx_meth_fs_input_14(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("smtpServer");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(tag1);
    return false;
  }

  /**
   * Error slot for smtpServer.
   */
  private boolean _jspx_meth_fs_error_20(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("smtpServer");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * SMTP port row.
   */
  private boolean _jspx_meth_fs_tr_30(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_22(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_15(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_21(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  /**
   * Wrap is set to "yes" without required, so this label comes from the wrap-only pool.
   */
  private boolean _jspx_meth_fs_label_22(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.smtpPort");
    tag1.setInputName("smtpPort");
    tag1.setWrap("yes");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Five-character SMTP port input.
   */
  private boolean _jspx_meth_fs_input_15(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("smtpPort");
    tag1.setSize("5");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(tag1);
    return false;
  }

  /**
   * Error slot for smtpPort.
   */
  private boolean _jspx_meth_fs_error_21(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("smtpPort");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * From-address row. The label sits in its cell with no surrounding whitespace.
   */
  private boolean _jspx_meth_fs_tr_31(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_23(tag1, context))
          return true;
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_16(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_22(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  /**
   * Label for fromEmail.
   */
  private boolean _jspx_meth_fs_label_23(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.fromEmail");
    tag1.setInputName("fromEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Text input for fromEmail.
   */
  private boolean _jspx_meth_fs_input_16(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("fromEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(tag1);
    return false;
  }

  /**
   * Error slot for fromEmail.
   */
  private boolean _jspx_meth_fs_error_22(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("fromEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Alerts address row.
   */
  private boolean _jspx_meth_fs_tr_32(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_24(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_17(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_23(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  /**
   * Wrap is given as "true" here but "yes" for the SMTP port label; both come from the same pool,
   * and each call sets its own value.
   */
  private boolean _jspx_meth_fs_label_24(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.alertsEmail");
    tag1.setInputName("alertsEmail");
    tag1.setWrap("true");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Text input for alertsEmail.
   */
  private boolean _jspx_meth_fs_input_17(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("alertsEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(tag1);
    return false;
  }

  /**
   * Error slot for alertsEmail.
   */
  private boolean _jspx_meth_fs_error_23(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("alertsEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * SMTP SSL row. The checkbox and its label fill the first cell; the SSL initiation select and
   * its error fill the second.
   */
  private boolean _jspx_meth_fs_tr_33(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_33 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_33.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_33.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_33 = _jspx_th_fs_tr_33.doStartTag();
    if (_jspx_eval_fs_tr_33 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_18(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("\n            ");
        out.write("<label for=\"smtpEnableSsl\">");
        if (_jspx_meth_fmt_message_9(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_select_10(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_24(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_33.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_33.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_33);
    return false;
  }

  /**
   * Disabled when ${systemForm.sslInitiationPolicyDropdown} is empty, the same collection the
   * select beside it lists. Clicking runs toggleSmtpSslDropdown, which disables
   * smtpSslInitiationPolicy while the box is clear.
   */
  private boolean _jspx_meth_fs_input_18(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_18 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_18.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_18.setParent(_jspx_th_fs_tr_33);
    _jspx_th_fs_input_18.setType("checkbox");
    _jspx_th_fs_input_18.setId("smtpEnableSsl");
    _jspx_th_fs_input_18.setName("smtpEnableSsl");
    _jspx_th_fs_input_18.setOnClick("toggleSmtpSslDropdown()");
    _jspx_th_fs_input_18.setDisabled("${empty systemForm.sslInitiationPolicyDropdown}");
    _jspx_th_fs_input_18.doStartTag();
    if (_jspx_th_fs_input_18.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_18);
    return false;
  }

  /**
   * Label text key system.smtpEnableSsl; the raw label around it points at id smtpEnableSsl.
   */
  private boolean _jspx_meth_fmt_message_9(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_9 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent(_jspx_th_fs_tr_33);
    _jspx_th_fmt_message_9.setKey("system.smtpEnableSsl");
    _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * Posted as smtpSslInitiationPolicy. Options and edit link are the same as the main SSL
   * initiation select, but this select is posted under its own name.
   */
  private boolean _jspx_meth_fs_select_10(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_10 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_10.setParent(_jspx_th_fs_tr_33);
    _jspx_th_fs_select_10.setName("smtpSslInitiationPolicy");
    _jspx_th_fs_select_10.setCollection("${systemForm.sslInitiationPolicyDropdown}");
    _jspx_th_fs_select_10.setValueProperty("referenceId");
    _jspx_th_fs_select_10.setLabelProperty("displayName");
    _jspx_th_fs_select_10.setEditHref("/showSslInitiationPolicy.do?referenceId=");
    _jspx_th_fs_select_10.doStartTag();
    if (_jspx_th_fs_select_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_10);
    return false;
  }

  /**
   * Error slot for smtpSslInitiationPolicy.
   */
  private boolean _jspx_meth_fs_error_24(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_24 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_24.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_24.setParent(_jspx_th_fs_tr_33);
    _jspx_th_fs_error_24.setInputName("smtpSslInitiationPolicy");
    _jspx_th_fs_error_24.doStartTag();
    if (_jspx_th_fs_error_24.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_24);
    return false;
  }

  /**
   * SMTP user row.
   */
  private boolean _jspx_meth_fs_tr_34(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_34 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_34.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_34.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_34 = _jspx_th_fs_tr_34.doStartTag();
    if (_jspx_eval_fs_tr_34 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_25(_jspx_th_fs_tr_34, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_19(_jspx_th_fs_tr_34, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_25(_jspx_th_fs_tr_34, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_34.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_34.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_34);
    return false;
  }

  /**
   * Label for smtpUser.
   */
  private boolean _jspx_meth_fs_label_25(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_34, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_25 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_25.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_25.setParent(_jspx_th_fs_tr_34);
    _jspx_th_fs_label_25.setMessageKey("system.smtpUser");
    _jspx_th_fs_label_25.setInputName("smtpUser");
    _jspx_th_fs_label_25.doStartTag();
    if (_jspx_th_fs_label_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_25);
    return false;
  }

  /**
   * The autocomplete value new-password asks the browser not to fill a saved login into this
   * field; it comes from the autocomplete pool.
   */
  private boolean _jspx_meth_fs_input_19(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_34, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_19 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_autocomplete_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_19.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_19.setParent(_jspx_th_fs_tr_34);
    _jspx_th_fs_input_19.setType("text");
    _jspx_th_fs_input_19.setName("smtpUser");
    _jspx_th_fs_input_19.setAutocomplete("new-password");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_autocomplete_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

  /**
   * Error slot for smtpUser.
   */
  private boolean _jspx_meth_fs_error_25(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_34, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_25 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_25.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_25.setParent(_jspx_th_fs_tr_34);
    _jspx_th_fs_error_25.setInputName("smtpUser");
    _jspx_th_fs_error_25.doStartTag();
    if (_jspx_th_fs_error_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_25);
    return false;
  }

  /**
   * SMTP password row.
   */
  private boolean _jspx_meth_fs_tr_35(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_35 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_35.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_35.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_35 = _jspx_th_fs_tr_35.doStartTag();
    if (_jspx_eval_fs_tr_35 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_26(_jspx_th_fs_tr_35, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_20(_jspx_th_fs_tr_35, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_26(_jspx_th_fs_tr_35, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_35.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_35.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_35);
    return false;
  }

  /**
   * Label for smtpPassword.
   */
  private boolean _jspx_meth_fs_label_26(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_35, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_26 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_26.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_26.setParent(_jspx_th_fs_tr_35);
    _jspx_th_fs_label_26.setMessageKey("system.smtpPassword");
    _jspx_th_fs_label_26.setInputName("smtpPassword");
    _jspx_th_fs_label_26.doStartTag();
    if (_jspx_th_fs_label_26.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_26);
    return false;
  }

  /**
   * Password-type input, so the browser masks what is typed.
   */
  private boolean _jspx_meth_fs_input_20(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_35, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_20 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_20.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_20.setParent(_jspx_th_fs_tr_35);
    _jspx_th_fs_input_20.setType("password");
    _jspx_th_fs_input_20.setName("smtpPassword");
    _jspx_th_fs_input_20.doStartTag();
    if (_jspx_th_fs_input_20.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_20);
    return false;
  }

  /**
   * Error slot for smtpPassword.
   */
  private boolean _jspx_meth_fs_error_26(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_35, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_26 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_26.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_26.setParent(_jspx_th_fs_tr_35);
    _jspx_th_fs_error_26.setInputName("smtpPassword");
    _jspx_th_fs_error_26.doStartTag();
    if (_jspx_th_fs_error_26.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_26);
    return false;
  }

  /**
   * Test-email button posting to sendTestEmail.do. Message and access key both come from resource
   * keys, and its parent is the table.
   */
  private boolean _jspx_meth_fs_button_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_button_0.setAction("sendTestEmail.do");
    _jspx_th_fs_button_0.setMessageKey("system.button.sendTestEmail");
    _jspx_th_fs_button_0.setAccessKey("system.accessKey.sendTestEmail");
    _jspx_th_fs_button_0.doStartTag();
    if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }

  /**
   * Spacer row before the proxy section.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_2(javax.servlet.jsp.tagext.Tag _jspx_th_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:tableRowSpacer
    com.ralreza.web.taglib.TableRowSpacerTag _jspx_th_fs_tableRowSpacer_2 = (com.ralreza.web.taglib.TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(com.ralreza.web.taglib.TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_tableRowSpacer_2.setParent(_jspx_th_parent);
    _jspx_th_fs_tableRowSpacer_2.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_2);
    return false;
  }

  /**
   * Proxy section header.
   */
  private boolean _jspx_meth_fs_tr_36(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_36 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_36.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_36.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_36.setHeader("yes");
    int _jspx_eval_fs_tr_36 = _jspx_th_fs_tr_36.doStartTag();
    if (_jspx_eval_fs_tr_36 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_10(_jspx_th_fs_tr_36, _jspx_page_context))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_36.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_36.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_36);
    return false;
  }

  /**
   * Key system.proxySettings.
   */
  private boolean _jspx_meth_fmt_message_10(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_36, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_10 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent(_jspx_th_fs_tr_36);
    _jspx_th_fmt_message_10.setKey("system.proxySettings");
    _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * Use-proxy row: the checkbox and label span both columns.
   */
  private boolean _jspx_meth_fs_tr_37(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_37 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_37.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_37.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_37 = _jspx_th_fs_tr_37.doStartTag();
    if (_jspx_eval_fs_tr_37 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n            ");
        if (_jspx_meth_fs_input_21(_jspx_th_fs_tr_37, _jspx_page_context))
          return true;
        out.write("\n            ");
        out.write("<label for=\"useProxy\">");
        if (_jspx_meth_fmt_message_11(_jspx_th_fs_tr_37, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_37.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_37.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_37);
    return false;
  }

  /**
   * Clicking runs toggleProxy. It disables the seven proxy fields below while the box is clear and
   * calls setRequired for proxyHost and proxyPort with whether the box is ticked.
   */
  private boolean _jspx_meth_fs_input_21(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_37, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_21 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_21.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_21.setParent(_jspx_th_fs_tr_37);
    _jspx_th_fs_input_21.setType("checkbox");
    _jspx_th_fs_input_21.setId("useProxy");
    _jspx_th_fs_input_21.setName("useProxy");
    _jspx_th_fs_input_21.setOnClick("toggleProxy()");
    _jspx_th_fs_input_21.doStartTag();
    if (_jspx_th_fs_input_21.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_21);
    return false;
  }

  /**
   * Label text key system.proxy.useProxy.
   */
  private boolean _jspx_meth_fmt_message_11(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_37, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_11 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent(_jspx_th_fs_tr_37);
    _jspx_th_fmt_message_11.setKey("system.proxy.useProxy");
    _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * Proxy host row; the label cell is indented 40px and kept on one line.
   */
  private boolean _jspx_meth_fs_tr_38(javax.servlet.jsp.tagext.Tag _jspx_th_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_38 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_38.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_38.setParent(_jspx_th_parent);
    int _jspx_eval_fs_tr_38 = _jspx_th_fs_tr_38.doStartTag();
    if (_jspx_eval_fs_tr_38 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_27(_jspx_th_fs_tr_38, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_22(_jspx_th_fs_tr_38, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_27(_jspx_th_fs_tr_38, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_38.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_38.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_38);
    return false;
  }

  /**
   * Marked required in the markup; the script's setRequired calls adjust proxyHost and proxyPort
   * in the browser as the use-proxy box changes.
   */
  private boolean _jspx_meth_fs_label_27(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_38, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_27 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_27.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_27.setParent(_jspx_th_fs_tr_38);
    _jspx_th_fs_label_27.setMessageKey("system.proxy.host");
    _jspx_th_fs_label_27.setInputName("proxyHost");
    _jspx_th_fs_label_27.setRequired("yes");
    _jspx_th_fs_label_27.doStartTag();
    if (_jspx_th_fs_label_27.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_27);
    return false;
  }

  /**
   * Plain text input for proxyHost.
   */
  private boolean _jspx_meth_fs_input_22(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_38, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_22 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_22.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_22.setParent(_jspx_th_fs_tr_38);
    _jspx_th_fs_input_22.setType("text");
    _jspx_th_fs_input_22.setName("proxyHost");
    _jspx_th_fs_input_22.doStartTag();
    if (_jspx_th_fs_input_22.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_22);
    return false;
  }

  /**
   * Error slot for proxyHost.
   */
  private boolean _jspx_meth_fs_error_27(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_38, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_27 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_27.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_27.setParent(_jspx_th_fs_tr_38);
    _jspx_th_fs_error_27.setInputName("proxyHost");
    _jspx_th_fs_error_27.doStartTag();
    if (_jspx_th_fs_error_27.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_27);
    return false;
  }

  /**
   * Proxy port row.
   */
  private boolean _jspx_meth_fs_tr_39(javax.servlet.jsp.tagext.Tag _jspx_th_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_39 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_39.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_39.setParent(_jspx_th_parent);
    int _jspx_eval_fs_tr_39 = _jspx_th_fs_tr_39.doStartTag();
    if (_jspx_eval_fs_tr_39 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_28(_jspx_th_fs_tr_39, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_23(_jspx_th_fs_tr_39, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_28(_jspx_th_fs_tr_39, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_39.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_39.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_39);
    return false;
  }

  /**
   * Required label for proxyPort.
   */
  private boolean _jspx_meth_fs_label_28(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005frequired_005f1 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005frequired_005f1.setPageContext(_jspx_page_context);
    _jspx_th_label_005frequired_005f1.setParent(((Tag) parentTag));
    _jspx_th_label_005frequired_005f1.setMessageKey("system.proxy.port");
    _jspx_th_label_005frequired_005f1.setInputName("proxyPort");
    _jspx_th_label_005frequired_005f1.setRequired("yes");
    _jspx_th_label_005frequired_005f1.doStartTag();
    if (_jspx_th_label_005frequired_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_label_005frequired_005f1);
    return false;
  }

  /**
   * Text input for proxyPort with no size set.
   */
  private boolean _jspx_meth_fs_input_23(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f1.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f1.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f1.setType("text");
    _jspx_th_input_005ftypeName_005f1.setName("proxyPort");
    _jspx_th_input_005ftypeName_005f1.doStartTag();
    if (_jspx_th_input_005ftypeName_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f1);
    return false;
  }

  /**
   * Error slot for proxyPort.
   */
  private boolean _jspx_meth_fs_error_28(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f1.setPageContext(_jspx_page_context);
    _jspx_th_error_005f1.setParent(((Tag) parentTag));
    _jspx_th_error_005f1.setInputName("proxyPort");
    _jspx_th_error_005f1.doStartTag();
    if (_jspx_th_error_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f1);
    return false;
  }

  /**
   * HTTPS proxy host row.
   */
  private boolean _jspx_meth_fs_tr_40(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f16 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f16.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f16.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f16 = _jspx_th_tr_005f16.doStartTag();
    if (_jspx_eval_tr_005f16 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_29(_jspx_th_tr_005f16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_24(_jspx_th_tr_005f16, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_29(_jspx_th_tr_005f16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f16.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f16);
    return false;
  }

  /**
   * Label for httpsProxyHost, not required.
   */
  private boolean _jspx_meth_fs_label_29(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f19 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f19.setPageContext(_jspx_page_context);
    _jspx_th_label_005f19.setParent(((Tag) parentTag));
    _jspx_th_label_005f19.setMessageKey("system.proxy.httpsHost");
    _jspx_th_label_005f19.setInputName("httpsProxyHost");
    _jspx_th_label_005f19.doStartTag();
    if (_jspx_th_label_005f19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f19);
    return false;
  }

  /**
   * Text input for httpsProxyHost.
   */
  private boolean _jspx_meth_fs_input_24(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f3.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f3.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f3.setType("text");
    _jspx_th_input_005ftypeName_005f3.setName("httpsProxyHost");
    _jspx_th_input_005ftypeName_005f3.doStartTag();
    if (_jspx_th_input_005ftypeName_005f3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f3);
    return false;
  }

  /**
   * Error slot for httpsProxyHost.
   */
  private boolean _jspx_meth_fs_error_29(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f3 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f3.setPageContext(_jspx_page_context);
    _jspx_th_error_005f3.setParent(((Tag) parentTag));
    _jspx_th_error_005f3.setInputName("httpsProxyHost");
    _jspx_th_error_005f3.doStartTag();
    if (_jspx_th_error_005f3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f3);
    return false;
  }

  /**
   * HTTPS proxy port row.
   */
  private boolean _jspx_meth_fs_tr_41(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f17 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f17.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f17.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f17 = _jspx_th_tr_005f17.doStartTag();
    if (_jspx_eval_tr_005f17 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_30(_jspx_th_tr_005f17, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_25(_jspx_th_tr_005f17, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_30(_jspx_th_tr_005f17, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f17.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f17);
    return false;
  }

  /**
   * Label for httpsProxyPort.
   */
  private boolean _jspx_meth_fs_label_30(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f20 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f20.setPageContext(_jspx_page_context);
    _jspx_th_label_005f20.setParent(((Tag) parentTag));
    _jspx_th_label_005f20.setMessageKey("system.proxy.httpsPort");
    _jspx_th_label_005f20.setInputName("httpsProxyPort");
    _jspx_th_label_005f20.doStartTag();
    if (_jspx_th_label_005f20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f20);
    return false;
  }

  /**
   * Text input for httpsProxyPort.
   */
  private boolean _jspx_meth_fs_input_25(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f4 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f4.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f4.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f4.setType("text");
    _jspx_th_input_005ftypeName_005f4.setName("httpsProxyPort");
    _jspx_th_input_005ftypeName_005f4.doStartTag();
    if (_jspx_th_input_005ftypeName_005f4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f4);
    return false;
  }

  /**
   * Error slot for httpsProxyPort.
   */
  private boolean _jspx_meth_fs_error_30(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f4.setPageContext(_jspx_page_context);
    _jspx_th_error_005f4.setParent(((Tag) parentTag));
    _jspx_th_error_005f4.setInputName("httpsProxyPort");
    _jspx_th_error_005f4.doStartTag();
    if (_jspx_th_error_005f4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f4);
    return false;
  }

  /**
   * Proxy user row.
   */
  private boolean _jspx_meth_fs_tr_42(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f18 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f18.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f18.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f18 = _jspx_th_tr_005f18.doStartTag();
    if (_jspx_eval_tr_005f18 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_31(_jspx_th_tr_005f18, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_26(_jspx_th_tr_005f18, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_31(_jspx_th_tr_005f18, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f18.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f18);
    return false;
  }

  /**
   * Label for proxyUser.
   */
  private boolean _jspx_meth_fs_label_31(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f21 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f21.setPageContext(_jspx_page_context);
    _jspx_th_label_005f21.setParent(((Tag) parentTag));
    _jspx_th_label_005f21.setMessageKey("system.proxy.user");
    _jspx_th_label_005f21.setInputName("proxyUser");
    _jspx_th_label_005f21.doStartTag();
    if (_jspx_th_label_005f21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f21);
    return false;
  }

  /**
   * Text input with autocomplete set to new-password, like the SMTP user field.
   */
  private boolean _jspx_meth_fs_input_26(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f5 = (InputTag) _jspx_tagPool_fs_input_type_name_autocomplete_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f5.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f5.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f5.setType("text");
    _jspx_th_input_005ftypeName_005f5.setName("proxyUser");
    _jspx_th_input_005ftypeName_005f5.setAutocomplete("new-password");
    _jspx_th_input_005ftypeName_005f5.doStartTag();
    if (_jspx_th_input_005ftypeName_005f5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_autocomplete_nobody.reuse(_jspx_th_input_005ftypeName_005f5);
    return false;
  }

  /**
   * Error slot for proxyUser.
   */
  private boolean _jspx_meth_fs_error_31(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f5.setPageContext(_jspx_page_context);
    _jspx_th_error_005f5.setParent(((Tag) parentTag));
    _jspx_th_error_005f5.setInputName("proxyUser");
    _jspx_th_error_005f5.doStartTag();
    if (_jspx_th_error_005f5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f5);
    return false;
  }

  /**
   * Proxy password row.
   */
  private boolean _jspx_meth_fs_tr_43(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f19 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f19.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f19.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f19 = _jspx_th_tr_005f19.doStartTag();
    if (_jspx_eval_tr_005f19 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_32(_jspx_th_tr_005f19, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_27(_jspx_th_tr_005f19, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_32(_jspx_th_tr_005f19, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f19.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f19);
    return false;
  }

  /**
   * Label for proxyPassword.
   */
  private boolean _jspx_meth_fs_label_32(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f22 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f22.setPageContext(_jspx_page_context);
    _jspx_th_label_005f22.setParent(((Tag) parentTag));
    _jspx_th_label_005f22.setMessageKey("system.proxy.password");
    _jspx_th_label_005f22.setInputName("proxyPassword");
    _jspx_th_label_005f22.doStartTag();
    if (_jspx_th_label_005f22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f22);
    return false;
  }

  /**
   * Password-type input for proxyPassword.
   */
  private boolean _jspx_meth_fs_input_27(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f6 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f6.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f6.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f6.setType("password");
    _jspx_th_input_005ftypeName_005f6.setName("proxyPassword");
    _jspx_th_input_005ftypeName_005f6.doStartTag();
    if (_jspx_th_input_005ftypeName_005f6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f6);
    return false;
  }

  /**
   * Error slot for proxyPassword.
   */
  private boolean _jspx_meth_fs_error_32(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f6.setPageContext(_jspx_page_context);
    _jspx_th_error_005f6.setParent(((Tag) parentTag));
    _jspx_th_error_005f6.setInputName("proxyPassword");
    _jspx_th_error_005f6.doStartTag();
    if (_jspx_th_error_005f6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f6);
    return false;
  }

  /**
   * Non-proxy hosts row.
   */
  private boolean _jspx_meth_fs_tr_44(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f20 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f20.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f20.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f20 = _jspx_th_tr_005f20.doStartTag();
    if (_jspx_eval_tr_005f20 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_33(_jspx_th_tr_005f20, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_28(_jspx_th_tr_005f20, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_33(_jspx_th_tr_005f20, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f20.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f20);
    return false;
  }

  /**
   * Label for nonProxyHosts.
   */
  private boolean _jspx_meth_fs_label_33(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f23 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f23.setPageContext(_jspx_page_context);
    _jspx_th_label_005f23.setParent(((Tag) parentTag));
    _jspx_th_label_005f23.setMessageKey("system.proxy.nonProxy");
    _jspx_th_label_005f23.setInputName("nonProxyHosts");
    _jspx_th_label_005f23.doStartTag();
    if (_jspx_th_label_005f23.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f23);
    return false;
  }

  /**
   * Text input for nonProxyHosts; toggleProxy disables it along with the other proxy fields.
   */
  private boolean _jspx_meth_fs_input_28(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f7 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f7.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f7.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f7.setType("text");
    _jspx_th_input_005ftypeName_005f7.setName("nonProxyHosts");
    _jspx_th_input_005ftypeName_005f7.doStartTag();
    if (_jspx_th_input_005ftypeName_005f7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f7);
    return false;
  }

  /**
   * Error slot for nonProxyHosts.
   */
  private boolean _jspx_meth_fs_error_33(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f7.setPageContext(_jspx_page_context);
    _jspx_th_error_005f7.setParent(((Tag) parentTag));
    _jspx_th_error_005f7.setInputName("nonProxyHosts");
    _jspx_th_error_005f7.doStartTag();
    if (_jspx_th_error_005f7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f7);
    return false;
  }

  /**
   * Example row under the non-proxy hosts field: one indented cell spanning both columns with
   * message text only.
   */
  private boolean _jspx_meth_fs_tr_45(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f21 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f21.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f21.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f21 = _jspx_th_tr_005f21.doStartTag();
    if (_jspx_eval_tr_005f21 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\" style=\"padding-left:40px;white-space:nowrap\">\n          ");
        if (_jspx_meth_fmt_message_12(_jspx_th_tr_005f21, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f21.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f21);
    return false;
  }

  /**
   * Key system.proxy.nonProxyExample.
   */
  private boolean _jspx_meth_fmt_message_12(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    MessageTag _jspx_th_message_005f1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_message_005f1.setPageContext(_jspx_page_context);
    _jspx_th_message_005f1.setParent(((Tag) parentTag));
    _jspx_th_message_005f1.setKey("system.proxy.nonProxyExample");
    _jspx_th_message_005f1.doStartTag();
    if (_jspx_th_message_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_message_005f1);
    return false;
  }

  /**
   * X-Forwarded-For row: the checkbox and label span both columns.
   */
  private boolean _jspx_meth_fs_tr_46(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f22 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f22.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f22.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f22 = _jspx_th_tr_005f22.doStartTag();
    if (_jspx_eval_tr_005f22 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n            ");
        if (_jspx_meth_fs_input_29(_jspx_th_tr_005f22, _jspx_page_context))
          return true;
        out.write("\n            ");
        out.write("<label for=\"addXForwardedFor\">");
        if (_jspx_meth_fmt_message_13(_jspx_th_tr_005f22, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f22.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f22);
    return false;
  }

  /**
   * Checkbox addXForwardedFor, with id and name equal so the raw label's for attribute finds it.
   */
  private boolean _jspx_meth_fs_input_29(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f8 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f8.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f8.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f8.setType("checkbox");
    _jspx_th_input_005ftypeName_005f8.setId("addXForwardedFor");
    _jspx_th_input_005ftypeName_005f8.setName("addXForwardedFor");
    _jspx_th_input_005ftypeName_005f8.doStartTag();
    if (_jspx_th_input_005ftypeName_005f8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_input_005ftypeName_005f8);
    return false;
  }

  /**
   * Label text key system.addXForwardedFor.
   */
  private boolean _jspx_meth_fmt_message_13(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    MessageTag _jspx_th_message_005f2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_message_005f2.setPageContext(_jspx_page_context);
    _jspx_th_message_005f2.setParent(((Tag) parentTag));
    _jspx_th_message_005f2.setKey("system.addXForwardedFor");
    _jspx_th_message_005f2.doStartTag();
    if (_jspx_th_message_005f2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_message_005f2);
    return false;
  }

    // Generated page for the system settings form: table rows for the client IP header,
    // added headers, via and user-agent options, and the footer save button.
    private boolean _jspx_meth_fs_tr_47(Tag parent, PageContext pageContext) throws Throwable {
        // The alias gives the row and its helper calls the same page context under the name the
        // other helpers use.
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_47 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_47.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_47.setParent(parent);
        
        // SKIP_BODY drops the whole cell: checkbox, both message parts, the header input and its
        // error.
        if (_jspx_th_fs_tr_47.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_30(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n            ");
                out.write("<label for=\"useClientIpHeader\">");
                if (_jspx_meth_fmt_message_14(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("</label>\n            ");
                // The header-name input sits between the two halves of the sentence,
                // system.useClientIpHeader1 and system.useClientIpHeader2, so it reads inline in
                // the text.
                if (_jspx_meth_fs_input_31(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_15(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // The error for clientIpHeader closes the same cell.
                if (_jspx_meth_fs_error_34(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_47.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_47.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_47);
        return false;
    }

    /**
     * Clicking runs toggleClientIpHeader, which disables clientIpHeader while the box is clear;
     * onLoad runs it once so the first display matches.
     */
    private boolean _jspx_meth_fs_input_30(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_30 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_30.setPageContext(pageContext);
        _jspx_th_fs_input_30.setParent(parent);
        _jspx_th_fs_input_30.setType("checkbox");
        _jspx_th_fs_input_30.setId("useClientIpHeader");
        _jspx_th_fs_input_30.setName("useClientIpHeader");
        _jspx_th_fs_input_30.setOnClick("toggleClientIpHeader()");
        _jspx_th_fs_input_30.doStartTag();
        if (_jspx_th_fs_input_30.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_30);
        return false;
    }

    /**
     * First half of the client IP header sentence, written inside the label.
     */
    private boolean _jspx_meth_fmt_message_14(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_14 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_14.setPageContext(pageContext);
        _jspx_th_fmt_message_14.setParent(parent);
        _jspx_th_fmt_message_14.setKey("system.useClientIpHeader1");
        _jspx_th_fmt_message_14.doStartTag();
        if (_jspx_th_fmt_message_14.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
        return false;
    }

    /**
     * Text input for clientIpHeader, using the plain type-and-name pool.
     */
    private boolean _jspx_meth_fs_input_31(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_31 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_31.setPageContext(pageContext);
        _jspx_th_fs_input_31.setParent(parent);
        _jspx_th_fs_input_31.setType("text");
        _jspx_th_fs_input_31.setName("clientIpHeader");
        _jspx_th_fs_input_31.doStartTag();
        if (_jspx_th_fs_input_31.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_31);
        return false;
    }

    /**
     * Second half of the sentence, written after the input and outside the label.
     */
    private boolean _jspx_meth_fmt_message_15(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_15 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_15.setPageContext(pageContext);
        _jspx_th_fmt_message_15.setParent(parent);
        _jspx_th_fmt_message_15.setKey("system.useClientIpHeader2");
        _jspx_th_fmt_message_15.doStartTag();
        if (_jspx_th_fmt_message_15.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
        return false;
    }

    /**
     * Error slot for clientIpHeader.
     */
    private boolean _jspx_meth_fs_error_34(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_34 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_34.setPageContext(pageContext);
        _jspx_th_fs_error_34.setParent(parent);
        _jspx_th_fs_error_34.setInputName("clientIpHeader");
        _jspx_th_fs_error_34.doStartTag();
        if (_jspx_th_fs_error_34.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_34);
        return false;
    }

    /**
     * Added header row: a checkbox and label spanning both columns.
     */
    private boolean _jspx_meth_fs_tr_48(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_48 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_48.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_48.setParent(parent);
        
        if (_jspx_th_fs_tr_48.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_32(_jspx_th_fs_tr_48, _jspx_page_context))
                    return true;
                out.write("\n            ");
                out.write("<label for=\"addFsHeader\">");
                if (_jspx_meth_fmt_message_16(_jspx_th_fs_tr_48, _jspx_page_context))
                    return true;
                out.write("</label>\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_48.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_48.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_48);
        return false;
    }

    /**
     * Checkbox addFsHeader; id and name match the label's for attribute.
     */
    private boolean _jspx_meth_fs_input_32(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_32 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_32.setPageContext(pageContext);
        _jspx_th_fs_input_32.setParent(parent);
        _jspx_th_fs_input_32.setType("checkbox");
        _jspx_th_fs_input_32.setId("addFsHeader");
        _jspx_th_fs_input_32.setName("addFsHeader");
        _jspx_th_fs_input_32.doStartTag();
        if (_jspx_th_fs_input_32.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_32);
        return false;
    }

    /**
     * Label text key system.addFsHeader.
     */
    private boolean _jspx_meth_fmt_message_16(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_16 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_16.setPageContext(pageContext);
        _jspx_th_fmt_message_16.setParent(parent);
        _jspx_th_fmt_message_16.setKey("system.addFsHeader");
        _jspx_th_fmt_message_16.doStartTag();
        if (_jspx_th_fmt_message_16.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
        return false;
    }

    /**
     * Request via row.
     */
    private boolean _jspx_meth_fs_tr_49(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_49 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_49.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_49.setParent(parent);
        
        if (_jspx_th_fs_tr_49.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_33(_jspx_th_fs_tr_49, _jspx_page_context))
                    return true;
                out.write("\n            ");
                out.write("<label for=\"addRequestVia\">");
                if (_jspx_meth_fmt_message_17(_jspx_th_fs_tr_49, _jspx_page_context))
                    return true;
                out.write("</label>\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_49.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_49.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_49);
        return false;
    }

    /**
     * Checkbox addRequestVia.
     */
    private boolean _jspx_meth_fs_input_33(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_33 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_33.setPageContext(pageContext);
        _jspx_th_fs_input_33.setParent(parent);
        _jspx_th_fs_input_33.setType("checkbox");
        _jspx_th_fs_input_33.setId("addRequestVia");
        _jspx_th_fs_input_33.setName("addRequestVia");
        _jspx_th_fs_input_33.doStartTag();
        if (_jspx_th_fs_input_33.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_33);
        return false;
    }

    /**
     * Label text key system.addRequestVia.
     */
    private boolean _jspx_meth_fmt_message_17(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_17 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_17.setPageContext(pageContext);
        _jspx_th_fmt_message_17.setParent(parent);
        _jspx_th_fmt_message_17.setKey("system.addRequestVia");
        _jspx_th_fmt_message_17.doStartTag();
        if (_jspx_th_fmt_message_17.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_17);
        return false;
    }

    /**
     * Response via row.
     */
    private boolean _jspx_meth_fs_tr_50(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_50 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_50.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_50.setParent(parent);
        
        if (_jspx_th_fs_tr_50.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_34(_jspx_th_fs_tr_50, _jspx_page_context))
                    return true;
                out.write("\n            ");
                out.write("<label for=\"addResponseVia\">");
                if (_jspx_meth_fmt_message_18(_jspx_th_fs_tr_50, _jspx_page_context))
                    return true;
                out.write("</label>\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_50.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_50.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_50);
        return false;
    }

    /**
     * Checkbox addResponseVia.
     */
    private boolean _jspx_meth_fs_input_34(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_34 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_34.setPageContext(pageContext);
        _jspx_th_fs_input_34.setParent(parent);
        _jspx_th_fs_input_34.setType("checkbox");
        _jspx_th_fs_input_34.setId("addResponseVia");
        _jspx_th_fs_input_34.setName("addResponseVia");
        _jspx_th_fs_input_34.doStartTag();
        if (_jspx_th_fs_input_34.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_34);
        return false;
    }

    /**
     * Label text key system.addResponseVia.
     */
    private boolean _jspx_meth_fmt_message_18(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_18 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_18.setPageContext(pageContext);
        _jspx_th_fmt_message_18.setParent(parent);
        _jspx_th_fmt_message_18.setKey("system.addResponseVia");
        _jspx_th_fmt_message_18.doStartTag();
        if (_jspx_th_fmt_message_18.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_18);
        return false;
    }

    /**
     * Via host alias row; the label cell does not wrap.
     */
    private boolean _jspx_meth_fs_tr_51(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_51 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_51.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_51.setParent(parent);
        
        if (_jspx_th_fs_tr_51.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td style=\"white-space:nowrap\">\n            ");
                if (_jspx_meth_fs_label_34(_jspx_th_fs_tr_51, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_35(_jspx_th_fs_tr_51, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_35(_jspx_th_fs_tr_51, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_51.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_51.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_51);
        return false;
    }

    /**
     * Label for viaHostAlias.
     */
    private boolean _jspx_meth_fs_label_34(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        LabelTag _jspx_th_fs_label_34 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_34.setPageContext(pageContext);
        _jspx_th_fs_label_34.setParent(parent);
        _jspx_th_fs_label_34.setMessageKey("system.viaHostAlias");
        _jspx_th_fs_label_34.setInputName("viaHostAlias");
        _jspx_th_fs_label_34.doStartTag();
        if (_jspx_th_fs_label_34.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_34);
        return false;
    }

    /**
     * Text input for viaHostAlias.
     */
    private boolean _jspx_meth_fs_input_35(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_35 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_35.setPageContext(pageContext);
        _jspx_th_fs_input_35.setParent(parent);
        _jspx_th_fs_input_35.setType("text");
        _jspx_th_fs_input_35.setName("viaHostAlias");
        _jspx_th_fs_input_35.doStartTag();
        if (_jspx_th_fs_input_35.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_35);
        return false;
    }

    /**
     * Error slot for viaHostAlias.
     */
    private boolean _jspx_meth_fs_error_35(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_35 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_35.setPageContext(pageContext);
        _jspx_th_fs_error_35.setParent(parent);
        _jspx_th_fs_error_35.setInputName("viaHostAlias");
        _jspx_th_fs_error_35.doStartTag();
        if (_jspx_th_fs_error_35.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_35);
        return false;
    }

    /**
     * Client user agent row.
     */
    private boolean _jspx_meth_fs_tr_52(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_52 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_52.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_52.setParent(parent);
        
        if (_jspx_th_fs_tr_52.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                out.write("<td colspan=\"2\">\n        ");
                if (_jspx_meth_fs_input_36(_jspx_th_fs_tr_52, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("<label for=\"proxyClientUserAgent\">");
                if (_jspx_meth_fmt_message_19(_jspx_th_fs_tr_52, _jspx_page_context))
                    return true;
                out.write("</label>\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_52.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_52.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_52);
        return false;
    }

    /**
     * Checkbox proxyClientUserAgent.
     */
    private boolean _jspx_meth_fs_input_36(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_36 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_36.setPageContext(pageContext);
        _jspx_th_fs_input_36.setParent(parent);
        _jspx_th_fs_input_36.setType("checkbox");
        _jspx_th_fs_input_36.setId("proxyClientUserAgent");
        _jspx_th_fs_input_36.setName("proxyClientUserAgent");
        _jspx_th_fs_input_36.doStartTag();
        if (_jspx_th_fs_input_36.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_36);
        return false;
    }

    /**
     * Label text key system.proxyClientUserAgent.
     */
    private boolean _jspx_meth_fmt_message_19(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_19 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_19.setPageContext(pageContext);
        _jspx_th_fmt_message_19.setParent(parent);
        _jspx_th_fmt_message_19.setKey("system.proxyClientUserAgent");
        _jspx_th_fmt_message_19.doStartTag();
        if (_jspx_th_fmt_message_19.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_19);
        return false;
    }

    /**
     * Client host row, the last settings row before the footer.
     */
    private boolean _jspx_meth_fs_tr_53(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_53 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_53.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_53.setParent(parent);
        
        if (_jspx_th_fs_tr_53.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                out.write("<td colspan=\"2\">\n        ");
                if (_jspx_meth_fs_input_37(_jspx_th_fs_tr_53, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("<label for=\"proxyClientHost\">");
                if (_jspx_meth_fmt_message_20(_jspx_th_fs_tr_53, _jspx_page_context))
                    return true;
                out.write("</label>\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_53.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_53.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_53);
        return false;
    }

    /**
     * Checkbox proxyClientHost.
     */
    private boolean _jspx_meth_fs_input_37(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_37 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_37.setPageContext(pageContext);
        _jspx_th_fs_input_37.setParent(parent);
        _jspx_th_fs_input_37.setType("checkbox");
        _jspx_th_fs_input_37.setId("proxyClientHost");
        _jspx_th_fs_input_37.setName("proxyClientHost");
        _jspx_th_fs_input_37.doStartTag();
        if (_jspx_th_fs_input_37.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_37);
        return false;
    }

    /**
     * Label text key system.proxyClientHost.
     */
    private boolean _jspx_meth_fmt_message_20(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_20 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_20.setPageContext(pageContext);
        _jspx_th_fmt_message_20.setParent(parent);
        _jspx_th_fmt_message_20.setKey("system.proxyClientHost");
        _jspx_th_fmt_message_20.doStartTag();
        if (_jspx_th_fmt_message_20.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_20);
        return false;
    }

    /**
     * Footer holding the save button. It is the one nested tag here whose body may be buffered: it
     * pushes and pops its own BodyContent, the same way the page and form tags do.
     */
    private boolean _jspx_meth_fs_footer_0(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_footer_0.setParent(parent);
        
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
            // A buffered body is written into a pushed BodyContent instead of the page writer
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_footer_0.doInitBody();
            }
            // The save button is written into the footer's buffer when one was pushed, since the
            // helper reads out from the page context.
            do {
                out.write("\n      ");
                if (_jspx_meth_fs_button_1(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n    ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Popping restores out to the enclosing buffer. It must pair with the push above, or
            // the table's closing output would land in the footer's buffer.
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE)
                out = pageContext.popBody();
        }
        if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Save button posting to saveSystem.do, with message and access key from resource keys.
     */
    private boolean _jspx_meth_fs_button_1(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        pageContext.getOut();
        
        ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_1.setParent(parent);
        _jspx_th_fs_button_1.setAction("saveSystem.do");
        _jspx_th_fs_button_1.setMessageKey("common.button.save");
        _jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
        // onSubmit runs the script's restart check, which compares the web admin port and SSL
        // termination policy against the values the server rendered; its result decides whether
        // the form is submitted.
        _jspx_th_fs_button_1.setOnSubmit("checkIfNeedWebAdminListenerRestart()");
        
        _jspx_th_fs_button_1.doStartTag();
        if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
        return false;
    }
}
