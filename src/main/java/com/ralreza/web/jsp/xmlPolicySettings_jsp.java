/*
 * Renders the settings form for one XML policy as an HTML page. It writes the markup through
 * pooled custom tag handlers, nested page, form, table and row deep. _jspService drives
 * everything: it opens a page context and writes an inline script that ties checkbox clicks to
 * enabling and disabling related fields. It then emits hidden ids, the policy's text, checkbox and
 * dropdown rows, and a save button, with two rows written only when the license manager reports
 * the WAF or CACHE feature. Each handler is taken from the pool for its tag and attribute set,
 * configured, and run through doStartTag, its body and doEndTag. When the page goes on, the
 * handler is handed back with reuse, and _jspDestroy releases all pools when the servlet is taken
 * out of service.
 */
package com.ralreza.web.jsp;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.IfErrorsTag;
import com.ralreza.web.taglib.IfMessagesTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TextareaTag;
import com.ralreza.web.taglib.TrTag;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Each request runs the whole page top to bottom in _jspService. The only state kept between
 * requests is the set of handler pools below, which every request served by this instance draws
 * from, so a handler's attributes must be fully reset by its setters before each use.
 */
public class xmlPolicySettings_jsp extends HttpJspBase {

    private static Vector _jspx_includes;

    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * One pool for each distinct tag and attribute combination. The field name lists the tag
     * prefix, the tag name and the attributes set on handlers from it, and nobody marks tags used
     * without a body. A handler is only drawn from the pool matching its full attribute set, so
     * every setter a previous use called is called again before the next use. The argument 5 is
     * how many idle handlers each pool keeps.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    /**
     * Header rows get their own pool because they set header. The two header rows, the top title
     * and the analytics title, share it, while every other row draws from _jspx_tagPool_fs_tr.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    /**
     * Shared by both fmt:message tags: the title whose key is built from the form's nodeType, and
     * the fixed analytics title key.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    /**
     * Label pools are split by which of required and withColon are set. Required labels mark the
     * four mandatory fields, and withColon labels all follow checkboxes. The plain pool serves the
     * rest, including two checkbox labels.
     */
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5);
    /**
     * Used only by the labels text input, the single field on this page that sets tagIt.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_tagIt_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_nobody = new TagHandlerPool(5);
    /**
     * Four select pools cover the attribute mixes in use. databasePolicy has an edit link but no
     * nullMessageKey, and wafPolicy adds an id and a nullMessageKey. defaultEncoding has an id but
     * neither edit link nor nullMessageKey, while cachePolicyName and googleAnalyticPolicy share
     * the pool with nullMessageKey and edit link.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_id_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_id_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    /**
     * Only the single save button uses this pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    /**
     * Releases every pool so that each idle handler it holds gets its release call. A pool field
     * added above must also be listed here, or its idle handlers are dropped without that call.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.release();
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
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
        _jspx_tagPool_fs_input_type_tagIt_name_nobody.release();
        _jspx_tagPool_fs_input_type_name_id_nobody.release();
        _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_id_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_id_editHref_collection_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_id_collection_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_tableRowSpacer_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Writes the full page for one request. Output starts with the page tag, whose body holds the
     * script and the form. Nesting follows the markup, so each handler's parent is the handler
     * enclosing it, and the writer in out changes whenever a tag asks for a buffered body. Any
     * Throwable is passed to the page context, and the page context is always released in finally.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Declared before try so the catch and finally blocks can see them. A failure before they
        // are set leaves them null, which the null checks at the bottom allow for.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        // _jspx_out keeps the top-level writer while out may be swapped for nested body buffers,
        // so the catch block can clear what is really headed for the response.
        JspWriter _jspx_out = null;

        try {
            // The container's factory both hands out and takes back page contexts; the finally
            // block returns the one obtained here to this same factory.
            _jspxFactory = JspFactory.getDefaultFactory();
            // Set before the page context creates its writer so the charset takes hold; every
            // character of this page, script included, is sent as ISO-8859-1 text.
            response.setContentType("text/html;charset=ISO-8859-1");
            // The arguments are this servlet, no error page URL, a session required, an 8192-byte
            // output buffer and autoflush on. With autoflush, output past 8 KB is flushed to the
            // client instead of raising an overflow.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            // out starts as the page context's buffered writer; tag bodies may replace it with
            // nested buffers further down.
            out = pageContext.getOut();
            _jspx_out = out;

            // Whitespace ahead of the page tag; it reaches the client before whatever the page tag
            // itself writes.
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            //  fs:page
            PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.get(PageTag.class);
            _jspx_th_fs_page_0.setPageContext(pageContext);
            // A null parent marks the top of the tag tree; every nested handler below gets its
            // parent from the handler that encloses it.
            _jspx_th_fs_page_0.setParent(null);
            _jspx_th_fs_page_0.setBodyClass("tabFrame");
            // onLoad() names the script function written in this tag's body, so the attribute and
            // the function must keep the same name.
            _jspx_th_fs_page_0.setOnLoad("onLoad()");
            _jspx_th_fs_page_0.setReloadUrl("showXmlPolicyList.do");
            // The return decides how the body is handled. SKIP_BODY drops the script and form
            // entirely, and EVAL_BODY_INCLUDE writes them straight through. Any other value,
            // EVAL_BODY_BUFFERED for a body tag, gets a body buffer first.
            int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
            if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY) {
                if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE) {
                    // pushBody swaps out for a fresh BodyContent nested in the current writer.
                    // Everything written in the body then lands in that buffer, not in the
                    // response, until popBody after the loop.
                    out = pageContext.pushBody();
                    // The buffer must be handed over before doInitBody, as the tag may write into
                    // or inspect it there.
                    _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
                    _jspx_th_fs_page_0.doInitBody();
                }
                // Runs the body once, then again for each doAfterBody that returns
                // EVAL_BODY_AGAIN; with any other return the loop ends after a single pass.
                do {
                    out.write("\n\n");
                    // Client-side script. onLoad switches the parent frame's tab, then runs the
                    // three toggles so the disabled state matches the checkbox values the form was
                    // rendered with. toggleSessionCookies disables the seven session fields when
                    // sessionCookies is unchecked. When it is checked, it re-derives
                    // databasePolicy through toggleDatabasePolicy and passes each of three field
                    // names to setRequired with whether sessions are on.
                    out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        parent.xmlTop.changeTab(\"tabXmlPolicySettings\");\n        toggleSessionCookies();\n        toggleCachePolicy();\n        toggleGAPolicy();\n    }\n    function toggleSessionCookies() {\n        var disable = !document.xmlPolicyForm.sessionCookies.checked;\n        document.xmlPolicyForm.sessionCookieName.disabled = disable;\n        document.xmlPolicyForm.cookiePath.disabled = disable;\n        document.xmlPolicyForm.cookieDomain.disabled = disable;\n        document.xmlPolicyForm.sessionTimeout.disabled = disable;\n        document.xmlPolicyForm.sessionIdleTimeout.disabled = disable;\n        document.xmlPolicyForm.persistentSessions.disabled = disable;\n        document.xmlPolicyForm.databasePolicy.disabled = disable;\n        if (!disable) {\n           toggleDatabasePolicy();\n        }\n        setRequired(\"sessionCookieName\", !disable);\n        setRequired(\"sessionTimeout\", !disable);\n        setRequired(\"sessionIdleTimeout\", !disable);\n    }\n\n    function toggleDatabasePolicy() {\n");
                    // toggleDatabasePolicy keeps databasePolicy disabled unless persistentSessions
                    // is checked. Checking sessionCookies while persistentSessions is unchecked
                    // therefore enables six fields and leaves databasePolicy disabled. The test on
                    // form.cachePolicyName lets toggleCachePolicy run when the cache row is left
                    // out by the license check further down.
                    out.write("        document.xmlPolicyForm.databasePolicy.disabled = !document.xmlPolicyForm.persistentSessions.checked;\n    }\n    \n    function toggleCachePolicy() {\n        var form = document.xmlPolicyForm;\n        //cachePolicy might not be defined if the feature is not enabled\n        if (form.cachePolicyName) {\n            form.cacheEnabled.disabled = (form.cachePolicyName.length ");
                    // A cache dropdown whose length is 0 or 1 disables the cacheEnabled box, so
                    // one entry cannot be switched on. With 3 entries the box is active and the
                    // dropdown follows its checked state. toggleGAPolicy applies the same rule to
                    // the analytics box and dropdown.
                    out.write("<= 1);\n            form.cachePolicyName.disabled = !form.cacheEnabled.checked;\n        }\n    }\n\n    function toggleGAPolicy() {\n        var form = document.xmlPolicyForm;\n        if (form.googleAnalyticPolicy) {\n            form.googleAnalyticsEnabled.disabled = (form.googleAnalyticPolicy.length ");
                    // Form fields are looked up by name only when a function runs, so the fields
                    // written further down need not exist yet at this point.
                    out.write("<= 1);\n            form.googleAnalyticPolicy.disabled = !form.googleAnalyticsEnabled.checked;\n        }\n    }\n    \n");
                    out.write("</script>\n");
                    // Opened here and closed after the form, inside the same page-tag body.
                    out.write("<div id=\"tabContentsBottom\">\n");
                    //  fs:ifErrors
                    IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
                    _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
                    // Parent is the page tag, not the form, since the error and message output
                    // sits outside the form.
                    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
                    _jspx_th_fs_ifErrors_0.doStartTag();
                    // SKIP_PAGE stops all further output by returning at once; the finally block
                    // still releases the page context.
                    if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE) {
                        return;
                    }
                    // Handed back only after doEndTag, so the pool never gives out a handler that
                    // is still in use.
                    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
                    out.write("\n");
                    //  fs:ifMessages
                    IfMessagesTag _jspx_th_fs_ifMessages_0 = (IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(IfMessagesTag.class);
                    _jspx_th_fs_ifMessages_0.setPageContext(pageContext);
                    _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
                    _jspx_th_fs_ifMessages_0.doStartTag();
                    if (_jspx_th_fs_ifMessages_0.doEndTag() == Tag.SKIP_PAGE) {
                        return;
                    }
                    _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
                    out.write("\n");
                    //  fs:form
                    FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
                    _jspx_th_fs_form_0.setPageContext(pageContext);
                    _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
                    _jspx_th_fs_form_0.setName("xmlPolicyForm");
                    // Handled like the page tag: a buffered return pushes a body for the form's
                    // contents, which is popped after the loop.
                    int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
                    if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY) {
                        if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE) {
                            out = pageContext.pushBody();
                            _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
                            _jspx_th_fs_form_0.doInitBody();
                        }
                        do {
                            out.write("\n");
                            //  fs:input
                            InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
                            _jspx_th_fs_input_0.setPageContext(pageContext);
                            // Parent is the form handler, so a lookup up the parent chain from
                            // this input reaches the form.
                            _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_input_0.setType("hidden");
                            _jspx_th_fs_input_0.setName("xmlPolicyID");
                            _jspx_th_fs_input_0.doStartTag();
                            if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE) {
                                return;
                            }
                            // Both hidden inputs set the same attributes and so share one pool;
                            // the second get may hand back this very handler.
                            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
                            out.write("\n");
                            //  fs:input
                            InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
                            _jspx_th_fs_input_1.setPageContext(pageContext);
                            _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_input_1.setType("hidden");
                            _jspx_th_fs_input_1.setName("nodeType");
                            _jspx_th_fs_input_1.doStartTag();
                            if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE) {
                                return;
                            }
                            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
                            out.write("\n");
                            //  fs:table
                            TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
                            _jspx_th_fs_table_0.setPageContext(pageContext);
                            _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_table_0.setForm("yes");
                            _jspx_th_fs_table_0.setWidth("50%");
                            int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
                            // Any start result other than SKIP_BODY writes all rows and the
                            // footer; with SKIP_BODY none of them are written but doEndTag still
                            // runs.
                            if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
                                do {
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
                                    _jspx_th_fs_tr_0.setPageContext(pageContext);
                                    // Rows take the table as parent; the tags in their cells take
                                    // the row.
                                    _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
                                    _jspx_th_fs_tr_0.setHeader("yes");
                                    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
                                    if (_jspx_eval_fs_tr_0 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<th colspan=\"2\">\n          ");
                                            //  fmt:message
                                            MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
                                            _jspx_th_fmt_message_0.setPageContext(pageContext);
                                            _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
                                            // The EL-aware fmt:message evaluates the expression in
                                            // the key, so a nodeType of folder would look up
                                            // xmlPolicy.settings.folder.
                                            _jspx_th_fmt_message_0.setKey("xmlPolicy.settings.${xmlPolicyForm.nodeType}");
                                            _jspx_th_fmt_message_0.doStartTag();
                                            if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
                                            out.write("\n        ");
                                            out.write("</th>\n    ");
                                            // A row tag may repeat its body by returning
                                            // EVAL_BODY_AGAIN; each repeat writes the th and the
                                            // message again.
                                            int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    // The row's end result is checked before the next row starts,
                                    // so SKIP_PAGE from any row cuts off the rest of the table and
                                    // the form.
                                    if (_jspx_th_fs_tr_0.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_1.setPageContext(pageContext);
                                    _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
                                    if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_0.setPageContext(pageContext);
                                            _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_1);
                                            _jspx_th_fs_label_0.setMessageKey("xmlPolicy.policyName");
                                            _jspx_th_fs_label_0.setInputName("policyName");
                                            // required is set only on the label; the input tag
                                            // below gets no such attribute.
                                            _jspx_th_fs_label_0.setRequired("yes");
                                            _jspx_th_fs_label_0.doStartTag();
                                            if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_2.setPageContext(pageContext);
                                            _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_1);
                                            _jspx_th_fs_input_2.setType("text");
                                            _jspx_th_fs_input_2.setName("policyName");
                                            // size gets the word large here and the digits 6 for
                                            // the two timeouts below; InputTag takes both as
                                            // strings.
                                            _jspx_th_fs_input_2.setSize("large");
                                            _jspx_th_fs_input_2.doStartTag();
                                            if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_0.setPageContext(pageContext);
                                            _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_1);
                                            _jspx_th_fs_error_0.setInputName("policyName");
                                            _jspx_th_fs_error_0.doStartTag();
                                            if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_2.setPageContext(pageContext);
                                    _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
                                    if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_1.setPageContext(pageContext);
                                            _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_2);
                                            _jspx_th_fs_label_1.setMessageKey("xmlPolicy.description");
                                            _jspx_th_fs_label_1.setInputName("description");
                                            _jspx_th_fs_label_1.doStartTag();
                                            if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:textarea
                                            TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(TextareaTag.class);
                                            _jspx_th_fs_textarea_0.setPageContext(pageContext);
                                            _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_2);
                                            // Four rows by fifty columns; these are int setters,
                                            // unlike the string sizes passed to InputTag.
                                            _jspx_th_fs_textarea_0.setRows(4);
                                            _jspx_th_fs_textarea_0.setColumns(50);
                                            _jspx_th_fs_textarea_0.setName("description");
                                            _jspx_th_fs_textarea_0.doStartTag();
                                            if (_jspx_th_fs_textarea_0.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(_jspx_th_fs_textarea_0);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_1.setPageContext(pageContext);
                                            _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_2);
                                            _jspx_th_fs_error_1.setInputName("description");
                                            _jspx_th_fs_error_1.doStartTag();
                                            if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_3.setPageContext(pageContext);
                                    _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
                                    if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td class=\"labelsTd\">\n             ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_2.setPageContext(pageContext);
                                            _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_3);
                                            _jspx_th_fs_label_2.setMessageKey("xmlPolicy.labels");
                                            _jspx_th_fs_label_2.setInputName("labels");
                                            _jspx_th_fs_label_2.doStartTag();
                                            if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_tagIt_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_3.setPageContext(pageContext);
                                            _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_3);
                                            _jspx_th_fs_input_3.setType("text");
                                            _jspx_th_fs_input_3.setName("labels");
                                            // tagIt is set only on this input, which is why it has
                                            // a pool of its own.
                                            _jspx_th_fs_input_3.setTagIt("true");
                                            _jspx_th_fs_input_3.doStartTag();
                                            if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_tagIt_name_nobody.reuse(_jspx_th_fs_input_3);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_2.setPageContext(pageContext);
                                            _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_3);
                                            _jspx_th_fs_error_2.setInputName("labels");
                                            _jspx_th_fs_error_2.doStartTag();
                                            if (_jspx_th_fs_error_2.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_3.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
                                    out.write("\n    ");
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_4.setPageContext(pageContext);
                                    _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
                                    if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td colspan=\"2\">\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_4.setPageContext(pageContext);
                                            _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_4);
                                            _jspx_th_fs_input_4.setId("protectVirtualResource");
                                            _jspx_th_fs_input_4.setType("checkbox");
                                            _jspx_th_fs_input_4.setName("protectVirtualResource");
                                            _jspx_th_fs_input_4.doStartTag();
                                            if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_4);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_3 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_3.setPageContext(pageContext);
                                            _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_4);
                                            // Most checkbox labels here turn withColon off. The
                                            // persistentSessions and cacheEnabled labels use the
                                            // plain label pool instead and leave it at LabelTag's
                                            // default.
                                            _jspx_th_fs_label_3.setWithColon(false);
                                            _jspx_th_fs_label_3.setInputName("protectVirtualResource");
                                            _jspx_th_fs_label_3.setMessageKey("xmlPolicy.protectVirtualResource");
                                            _jspx_th_fs_label_3.doStartTag();
                                            if (_jspx_th_fs_label_3.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_5.setPageContext(pageContext);
                                    _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
                                    if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td colspan=\"2\">\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_5.setPageContext(pageContext);
                                            _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_5);
                                            _jspx_th_fs_input_5.setId("protectRootResource");
                                            _jspx_th_fs_input_5.setType("checkbox");
                                            _jspx_th_fs_input_5.setName("protectRootResource");
                                            _jspx_th_fs_input_5.doStartTag();
                                            if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_5);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_4.setPageContext(pageContext);
                                            _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_5);
                                            _jspx_th_fs_label_4.setWithColon(false);
                                            _jspx_th_fs_label_4.setInputName("protectRootResource");
                                            _jspx_th_fs_label_4.setMessageKey("xmlPolicy.protectRootResource");
                                            _jspx_th_fs_label_4.doStartTag();
                                            if (_jspx_th_fs_label_4.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_6.setPageContext(pageContext);
                                    _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
                                    if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td colspan=\"2\">\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_6 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_6.setPageContext(pageContext);
                                            _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_6);
                                            _jspx_th_fs_input_6.setId("sessionCookies");
                                            _jspx_th_fs_input_6.setType("checkbox");
                                            _jspx_th_fs_input_6.setName("sessionCookies");
                                            // Clicking runs toggleSessionCookies. It flips
                                            // disabled on sessionCookieName, cookiePath,
                                            // cookieDomain, the two timeouts, persistentSessions
                                            // and databasePolicy, and does not touch secureCookie
                                            // or httpOnlyCookie.
                                            _jspx_th_fs_input_6.setOnClick("toggleSessionCookies()");
                                            _jspx_th_fs_input_6.doStartTag();
                                            if (_jspx_th_fs_input_6.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_6);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_5 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_5.setPageContext(pageContext);
                                            _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_6);
                                            _jspx_th_fs_label_5.setWithColon(false);
                                            _jspx_th_fs_label_5.setInputName("sessionCookies");
                                            _jspx_th_fs_label_5.setMessageKey("xmlPolicy.sessionCookies");
                                            _jspx_th_fs_label_5.doStartTag();
                                            if (_jspx_th_fs_label_5.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_7.setPageContext(pageContext);
                                    _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
                                    if (_jspx_eval_fs_tr_7 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n      ");
                                            out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n        ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_6 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_6.setPageContext(pageContext);
                                            _jspx_th_fs_label_6.setParent(_jspx_th_fs_tr_7);
                                            _jspx_th_fs_label_6.setMessageKey("xmlPolicy.sessionCookieName");
                                            _jspx_th_fs_label_6.setInputName("sessionCookieName");
                                            _jspx_th_fs_label_6.setRequired("yes");
                                            _jspx_th_fs_label_6.doStartTag();
                                            if (_jspx_th_fs_label_6.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_6);
                                            out.write("\n      ");
                                            out.write("</td>\n      ");
                                            out.write("<td>\n        ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_7 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_7.setPageContext(pageContext);
                                            _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_7);
                                            _jspx_th_fs_input_7.setType("text");
                                            _jspx_th_fs_input_7.setName("sessionCookieName");
                                            _jspx_th_fs_input_7.doStartTag();
                                            if (_jspx_th_fs_input_7.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_7);
                                            out.write("\n        ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_3 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_3.setPageContext(pageContext);
                                            _jspx_th_fs_error_3.setParent(_jspx_th_fs_tr_7);
                                            _jspx_th_fs_error_3.setInputName("sessionCookieName");
                                            _jspx_th_fs_error_3.doStartTag();
                                            if (_jspx_th_fs_error_3.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3);
                                            out.write("\n      ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_7.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_8.setPageContext(pageContext);
                                    _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
                                    if (_jspx_eval_fs_tr_8 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n      ");
                                            out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n        ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_7.setPageContext(pageContext);
                                            _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_8);
                                            _jspx_th_fs_label_7.setMessageKey("xmlPolicy.cookiePath");
                                            _jspx_th_fs_label_7.setInputName("cookiePath");
                                            _jspx_th_fs_label_7.doStartTag();
                                            if (_jspx_th_fs_label_7.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
                                            out.write("\n      ");
                                            out.write("</td>\n      ");
                                            out.write("<td>\n        ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_8 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_8.setPageContext(pageContext);
                                            _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_8);
                                            _jspx_th_fs_input_8.setType("text");
                                            _jspx_th_fs_input_8.setName("cookiePath");
                                            _jspx_th_fs_input_8.doStartTag();
                                            if (_jspx_th_fs_input_8.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_8);
                                            out.write("\n        ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_4.setPageContext(pageContext);
                                            _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_8);
                                            _jspx_th_fs_error_4.setInputName("cookiePath");
                                            _jspx_th_fs_error_4.doStartTag();
                                            if (_jspx_th_fs_error_4.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
                                            out.write("\n      ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_8.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_9.setPageContext(pageContext);
                                    _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
                                    if (_jspx_eval_fs_tr_9 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n      ");
                                            out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n        ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_8.setPageContext(pageContext);
                                            _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_9);
                                            _jspx_th_fs_label_8.setMessageKey("xmlPolicy.cookieDomain");
                                            _jspx_th_fs_label_8.setInputName("cookieDomain");
                                            _jspx_th_fs_label_8.doStartTag();
                                            if (_jspx_th_fs_label_8.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
                                            out.write("\n      ");
                                            out.write("</td>\n      ");
                                            out.write("<td>\n        ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_9.setPageContext(pageContext);
                                            _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_9);
                                            _jspx_th_fs_input_9.setType("text");
                                            _jspx_th_fs_input_9.setName("cookieDomain");
                                            _jspx_th_fs_input_9.doStartTag();
                                            if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_9);
                                            out.write("\n        ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_5.setPageContext(pageContext);
                                            _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_9);
                                            _jspx_th_fs_error_5.setInputName("cookieDomain");
                                            _jspx_th_fs_error_5.doStartTag();
                                            if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
                                            out.write("\n      ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_9.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_10.setPageContext(pageContext);
                                    _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
                                    if (_jspx_eval_fs_tr_10 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_9.setPageContext(pageContext);
                                            _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_10);
                                            _jspx_th_fs_label_9.setMessageKey("xmlPolicy.sessionTimeout");
                                            _jspx_th_fs_label_9.setInputName("sessionTimeout");
                                            _jspx_th_fs_label_9.setRequired("yes");
                                            _jspx_th_fs_label_9.doStartTag();
                                            if (_jspx_th_fs_label_9.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_10.setPageContext(pageContext);
                                            _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_10);
                                            _jspx_th_fs_input_10.setType("text");
                                            _jspx_th_fs_input_10.setName("sessionTimeout");
                                            // Given 6 like the idle timeout below, and drawn from
                                            // the same sized-input pool as policyName.
                                            _jspx_th_fs_input_10.setSize("6");
                                            _jspx_th_fs_input_10.doStartTag();
                                            if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_10);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_6.setPageContext(pageContext);
                                            _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_10);
                                            _jspx_th_fs_error_6.setInputName("sessionTimeout");
                                            _jspx_th_fs_error_6.doStartTag();
                                            if (_jspx_th_fs_error_6.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_10.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_11.setPageContext(pageContext);
                                    _jspx_th_fs_tr_11.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
                                    if (_jspx_eval_fs_tr_11 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_10 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_10.setPageContext(pageContext);
                                            _jspx_th_fs_label_10.setParent(_jspx_th_fs_tr_11);
                                            _jspx_th_fs_label_10.setMessageKey("xmlPolicy.sessionIdleTimeout");
                                            _jspx_th_fs_label_10.setInputName("sessionIdleTimeout");
                                            _jspx_th_fs_label_10.setRequired("yes");
                                            _jspx_th_fs_label_10.doStartTag();
                                            if (_jspx_th_fs_label_10.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_10);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_11.setPageContext(pageContext);
                                            _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_11);
                                            _jspx_th_fs_input_11.setType("text");
                                            _jspx_th_fs_input_11.setName("sessionIdleTimeout");
                                            _jspx_th_fs_input_11.setSize("6");
                                            _jspx_th_fs_input_11.doStartTag();
                                            if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_11);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_7.setPageContext(pageContext);
                                            _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_11);
                                            _jspx_th_fs_error_7.setInputName("sessionIdleTimeout");
                                            _jspx_th_fs_error_7.doStartTag();
                                            if (_jspx_th_fs_error_7.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_11.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_12.setPageContext(pageContext);
                                    _jspx_th_fs_tr_12.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
                                    if (_jspx_eval_fs_tr_12 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_12.setPageContext(pageContext);
                                            _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_12);
                                            _jspx_th_fs_input_12.setType("checkbox");
                                            _jspx_th_fs_input_12.setId("persistentSessions");
                                            _jspx_th_fs_input_12.setName("persistentSessions");
                                            // Clicking runs toggleDatabasePolicy, which changes
                                            // only databasePolicy. While sessionCookies is off
                                            // this box is itself disabled, so the click cannot
                                            // happen.
                                            _jspx_th_fs_input_12.setOnClick("toggleDatabasePolicy()");
                                            _jspx_th_fs_input_12.doStartTag();
                                            if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_12);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_11.setPageContext(pageContext);
                                            _jspx_th_fs_label_11.setParent(_jspx_th_fs_tr_12);
                                            _jspx_th_fs_label_11.setInputName("persistentSessions");
                                            _jspx_th_fs_label_11.setMessageKey("xmlPolicy.persistentSessions");
                                            _jspx_th_fs_label_11.doStartTag();
                                            if (_jspx_th_fs_label_11.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_11);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td>\n          ");
                                            //  fs:select
                                            SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
                                            _jspx_th_fs_select_0.setPageContext(pageContext);
                                            _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_12);
                                            _jspx_th_fs_select_0.setName("databasePolicy");
                                            // The collection is passed as an expression string
                                            // naming a form property, and how it is resolved is up
                                            // to SelectTag. Every dropdown on this page reads its
                                            // items through the first and second properties for
                                            // value and label.
                                            _jspx_th_fs_select_0.setCollection("${xmlPolicyForm.databasePolicyDropdown}");
                                            _jspx_th_fs_select_0.setValueProperty("first");
                                            _jspx_th_fs_select_0.setLabelProperty("second");
                                            // This edit link prefix ends in referenceName=, like
                                            // the WAF and analytics links; the cache link is a
                                            // path ending in a slash instead.
                                            _jspx_th_fs_select_0.setEditHref("/showDataSource.do?referenceName=");
                                            _jspx_th_fs_select_0.doStartTag();
                                            if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_0);
                                            out.write("\n          ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_8 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_8.setPageContext(pageContext);
                                            _jspx_th_fs_error_8.setParent(_jspx_th_fs_tr_12);
                                            _jspx_th_fs_error_8.setInputName("databasePolicy");
                                            _jspx_th_fs_error_8.doStartTag();
                                            if (_jspx_th_fs_error_8.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_8);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_12.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_13.setPageContext(pageContext);
                                    _jspx_th_fs_tr_13.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
                                    if (_jspx_eval_fs_tr_13 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td colspan=\"2\">\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_13 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_13.setPageContext(pageContext);
                                            _jspx_th_fs_input_13.setParent(_jspx_th_fs_tr_13);
                                            _jspx_th_fs_input_13.setId("secureCookie");
                                            _jspx_th_fs_input_13.setType("checkbox");
                                            _jspx_th_fs_input_13.setName("secureCookie");
                                            _jspx_th_fs_input_13.doStartTag();
                                            if (_jspx_th_fs_input_13.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_13);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_12.setPageContext(pageContext);
                                            _jspx_th_fs_label_12.setParent(_jspx_th_fs_tr_13);
                                            _jspx_th_fs_label_12.setWithColon(false);
                                            _jspx_th_fs_label_12.setInputName("secureCookie");
                                            _jspx_th_fs_label_12.setMessageKey("xmlPolicy.secureCookie");
                                            _jspx_th_fs_label_12.doStartTag();
                                            if (_jspx_th_fs_label_12.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_12);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_13.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_14.setPageContext(pageContext);
                                    _jspx_th_fs_tr_14.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
                                    if (_jspx_eval_fs_tr_14 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td colspan=\"2\">\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_14 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_14.setPageContext(pageContext);
                                            _jspx_th_fs_input_14.setParent(_jspx_th_fs_tr_14);
                                            _jspx_th_fs_input_14.setId("httpOnlyCookie");
                                            _jspx_th_fs_input_14.setType("checkbox");
                                            _jspx_th_fs_input_14.setName("httpOnlyCookie");
                                            _jspx_th_fs_input_14.doStartTag();
                                            if (_jspx_th_fs_input_14.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_14);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_13 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_13.setPageContext(pageContext);
                                            _jspx_th_fs_label_13.setParent(_jspx_th_fs_tr_14);
                                            _jspx_th_fs_label_13.setWithColon(false);
                                            _jspx_th_fs_label_13.setInputName("httpOnlyCookie");
                                            _jspx_th_fs_label_13.setMessageKey("xmlPolicy.httpOnlyCookie");
                                            _jspx_th_fs_label_13.doStartTag();
                                            if (_jspx_th_fs_label_13.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_13);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_14.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_14);
                                    out.write("\n");
                                    // The license manager is asked on every request. Without
                                    // Feature.WAF, the row and its dropdown are not written, so
                                    // wafPolicy is absent from the posted form.
                                    if (LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.WAF)) {
                                        out.write("\n    ");
                                        //  fs:tr
                                        TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                        _jspx_th_fs_tr_15.setPageContext(pageContext);
                                        _jspx_th_fs_tr_15.setParent(_jspx_th_fs_table_0);
                                        int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
                                        if (_jspx_eval_fs_tr_15 != Tag.SKIP_BODY) {
                                            do {
                                                out.write("\n        ");
                                                // The label cell here opens without a line break,
                                                // unlike most rows, which has no effect on layout.
                                                out.write("<td>");
                                                //  fs:label
                                                LabelTag _jspx_th_fs_label_14 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                                _jspx_th_fs_label_14.setPageContext(pageContext);
                                                _jspx_th_fs_label_14.setParent(_jspx_th_fs_tr_15);
                                                _jspx_th_fs_label_14.setMessageKey("xmlPolicy.wafPolicy");
                                                _jspx_th_fs_label_14.setInputName("wafPolicy");
                                                _jspx_th_fs_label_14.doStartTag();
                                                if (_jspx_th_fs_label_14.doEndTag() == Tag.SKIP_PAGE) {
                                                    return;
                                                }
                                                _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_14);
                                                out.write("\n        ");
                                                out.write("</td>\n        ");
                                                out.write("<td align=\"left\" width=\"80%\">                       \n            ");
                                                //  fs:select
                                                SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_id_editHref_collection_nobody.get(SelectTag.class);
                                                _jspx_th_fs_select_1.setPageContext(pageContext);
                                                _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_15);
                                                _jspx_th_fs_select_1.setName("wafPolicy");
                                                _jspx_th_fs_select_1.setId("wafPolicy");
                                                _jspx_th_fs_select_1.setCollection("${xmlPolicyForm.wafPolicyDropdown}");
                                                _jspx_th_fs_select_1.setValueProperty("first");
                                                _jspx_th_fs_select_1.setLabelProperty("second");
                                                // nullMessageKey common.option.none is shared by the
                                                // WAF, cache and analytics dropdowns.
                                                _jspx_th_fs_select_1.setNullMessageKey("common.option.none");
                                                _jspx_th_fs_select_1.setEditHref("/showWafPolicy.do?referenceName=");
                                                _jspx_th_fs_select_1.doStartTag();
                                                if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE) {
                                                    return;
                                                }
                                                _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_id_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
                                                out.write("\n        ");
                                                out.write("</td>\n    ");
                                                int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
                                                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                    break;
                                                }
                                            } while (true);
                                        }
                                        if (_jspx_th_fs_tr_15.doEndTag() == Tag.SKIP_PAGE) {
                                            return;
                                        }
                                        // Returned to the pool inside the license branch, so the
                                        // pool is touched only when the row is written.
                                        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_15);
                                        out.write("\n");
                                    }
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_16 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_16.setPageContext(pageContext);
                                    _jspx_th_fs_tr_16.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_16 = _jspx_th_fs_tr_16.doStartTag();
                                    if (_jspx_eval_fs_tr_16 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td>");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_15 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_15.setPageContext(pageContext);
                                            _jspx_th_fs_label_15.setParent(_jspx_th_fs_tr_16);
                                            _jspx_th_fs_label_15.setMessageKey("xmlPolicy.defaultEncoding");
                                            _jspx_th_fs_label_15.setInputName("defaultEncoding");
                                            _jspx_th_fs_label_15.doStartTag();
                                            if (_jspx_th_fs_label_15.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_15);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td align=\"left\" width=\"80%\">                       \n            ");
                                            //  fs:select
                                            SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_id_collection_nobody.get(SelectTag.class);
                                            _jspx_th_fs_select_2.setPageContext(pageContext);
                                            _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_16);
                                            _jspx_th_fs_select_2.setName("defaultEncoding");
                                            _jspx_th_fs_select_2.setId("defaultEncoding");
                                            // No edit link and no nullMessageKey: the choices come
                                            // only from the form's encodingDropdown.
                                            _jspx_th_fs_select_2.setCollection("${xmlPolicyForm.encodingDropdown}");
                                            _jspx_th_fs_select_2.setValueProperty("first");
                                            _jspx_th_fs_select_2.setLabelProperty("second");
                                            _jspx_th_fs_select_2.doStartTag();
                                            if (_jspx_th_fs_select_2.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_select_valueProperty_name_labelProperty_id_collection_nobody.reuse(_jspx_th_fs_select_2);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_16.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_16.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_16);
                                    out.write("\n        ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_17 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_17.setPageContext(pageContext);
                                    _jspx_th_fs_tr_17.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_17 = _jspx_th_fs_tr_17.doStartTag();
                                    if (_jspx_eval_fs_tr_17 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td colspan=\"3\">\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_15.setPageContext(pageContext);
                                            _jspx_th_fs_input_15.setParent(_jspx_th_fs_tr_17);
                                            _jspx_th_fs_input_15.setId("excluded");
                                            _jspx_th_fs_input_15.setType("checkbox");
                                            _jspx_th_fs_input_15.setName("excluded");
                                            _jspx_th_fs_input_15.doStartTag();
                                            if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_15);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_16 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_16.setPageContext(pageContext);
                                            _jspx_th_fs_label_16.setParent(_jspx_th_fs_tr_17);
                                            _jspx_th_fs_label_16.setWithColon(false);
                                            _jspx_th_fs_label_16.setInputName("excluded");
                                            _jspx_th_fs_label_16.setMessageKey("xmlPolicy.excluded");
                                            _jspx_th_fs_label_16.doStartTag();
                                            if (_jspx_th_fs_label_16.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_16);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_9 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_9.setPageContext(pageContext);
                                            _jspx_th_fs_error_9.setParent(_jspx_th_fs_tr_17);
                                            _jspx_th_fs_error_9.setInputName("excluded");
                                            _jspx_th_fs_error_9.doStartTag();
                                            if (_jspx_th_fs_error_9.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_9);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_17.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_17.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_17);
                                    out.write("\n");
                                    // The cache row is written only with Feature.CACHE. When it is
                                    // left out, form.cachePolicyName is undefined and
                                    // toggleCachePolicy does nothing, as its guard expects.
                                    if (LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.CACHE)) {
                                        out.write("\n    ");
                                        //  fs:tr
                                        TrTag _jspx_th_fs_tr_18 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                        _jspx_th_fs_tr_18.setPageContext(pageContext);
                                        _jspx_th_fs_tr_18.setParent(_jspx_th_fs_table_0);
                                        int _jspx_eval_fs_tr_18 = _jspx_th_fs_tr_18.doStartTag();
                                        if (_jspx_eval_fs_tr_18 != Tag.SKIP_BODY) {
                                            do {
                                                out.write("\n        ");
                                                out.write("<td>\n            ");
                                                //  fs:input
                                                InputTag _jspx_th_fs_input_16 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(InputTag.class);
                                                _jspx_th_fs_input_16.setPageContext(pageContext);
                                                _jspx_th_fs_input_16.setParent(_jspx_th_fs_tr_18);
                                                _jspx_th_fs_input_16.setId("cacheEnabled");
                                                _jspx_th_fs_input_16.setType("checkbox");
                                                _jspx_th_fs_input_16.setName("cacheEnabled");
                                                // Clicking runs toggleCachePolicy, which re-checks
                                                // the option count and then enables the dropdown
                                                // only while this box is checked.
                                                _jspx_th_fs_input_16.setOnClick("toggleCachePolicy()");
                                                _jspx_th_fs_input_16.doStartTag();
                                                if (_jspx_th_fs_input_16.doEndTag() == Tag.SKIP_PAGE) {
                                                    return;
                                                }
                                                _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_16);
                                                out.write("\n            ");
                                                //  fs:label
                                                LabelTag _jspx_th_fs_label_17 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
                                                _jspx_th_fs_label_17.setPageContext(pageContext);
                                                // Plain label pool again, so, like
                                                // persistentSessions, this checkbox label keeps
                                                // LabelTag's default for withColon.
                                                _jspx_th_fs_label_17.setParent(_jspx_th_fs_tr_18);
                                                _jspx_th_fs_label_17.setInputName("cacheEnabled");
                                                _jspx_th_fs_label_17.setMessageKey("xmlPolicy.enableCaching");
                                                _jspx_th_fs_label_17.doStartTag();
                                                if (_jspx_th_fs_label_17.doEndTag() == Tag.SKIP_PAGE) {
                                                    return;
                                                }
                                                _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_17);
                                                out.write("\n        ");
                                                out.write("</td>\n        ");
                                                out.write("<td>\n          ");
                                                //  fs:select
                                                SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
                                                _jspx_th_fs_select_3.setPageContext(pageContext);
                                                _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_18);
                                                _jspx_th_fs_select_3.setName("cachePolicyName");
                                                _jspx_th_fs_select_3.setCollection("${xmlPolicyForm.cachePolicyDropdown}");
                                                _jspx_th_fs_select_3.setValueProperty("first");
                                                _jspx_th_fs_select_3.setLabelProperty("second");
                                                // With nullMessageKey set, this dropdown shares its
                                                // pool with the analytics dropdown.
                                                _jspx_th_fs_select_3.setNullMessageKey("common.option.none");
                                                // Unlike the other edit links, this one is a path
                                                // ending in a slash, not a referenceName= query.
                                                _jspx_th_fs_select_3.setEditHref("/webadmin/cache/CachePolicy/");
                                                _jspx_th_fs_select_3.doStartTag();
                                                if (_jspx_th_fs_select_3.doEndTag() == Tag.SKIP_PAGE) {
                                                    return;
                                                }
                                                _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3);
                                                out.write("\n          ");
                                                //  fs:error
                                                ErrorTag _jspx_th_fs_error_10 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                                _jspx_th_fs_error_10.setPageContext(pageContext);
                                                _jspx_th_fs_error_10.setParent(_jspx_th_fs_tr_18);
                                                _jspx_th_fs_error_10.setInputName("cachePolicyName");
                                                _jspx_th_fs_error_10.doStartTag();
                                                if (_jspx_th_fs_error_10.doEndTag() == Tag.SKIP_PAGE) {
                                                    return;
                                                }
                                                _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_10);
                                                out.write("\n        ");
                                                out.write("</td>\n    ");
                                                int evalDoAfterBody = _jspx_th_fs_tr_18.doAfterBody();
                                                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                    break;
                                                }
                                            } while (true);
                                        }
                                        if (_jspx_th_fs_tr_18.doEndTag() == Tag.SKIP_PAGE) {
                                            return;
                                        }
                                        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_18);
                                        out.write("\n");
                                    }
                                    out.write("\n    ");
                                    //  fs:tableRowSpacer
                                    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
                                    _jspx_th_fs_tableRowSpacer_0.setPageContext(pageContext);
                                    _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_th_fs_table_0);
                                    _jspx_th_fs_tableRowSpacer_0.doStartTag();
                                    if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_19 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
                                    _jspx_th_fs_tr_19.setPageContext(pageContext);
                                    _jspx_th_fs_tr_19.setParent(_jspx_th_fs_table_0);
                                    _jspx_th_fs_tr_19.setHeader("yes");
                                    int _jspx_eval_fs_tr_19 = _jspx_th_fs_tr_19.doStartTag();
                                    if (_jspx_eval_fs_tr_19 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<th colspan=\"3\">");
                                            //  fmt:message
                                            MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
                                            _jspx_th_fmt_message_1.setPageContext(pageContext);
                                            _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_19);
                                            _jspx_th_fmt_message_1.setKey("xmlPolicy.googleAnalytics.title");
                                            _jspx_th_fmt_message_1.doStartTag();
                                            if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
                                            // The closing th follows the message directly, so the
                                            // heading text has no leading line break.
                                            out.write("</th>        \n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_19.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_19.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_19);
                                    out.write("\n    ");
                                    //  fs:tr
                                    TrTag _jspx_th_fs_tr_20 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                    _jspx_th_fs_tr_20.setPageContext(pageContext);
                                    _jspx_th_fs_tr_20.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_tr_20 = _jspx_th_fs_tr_20.doStartTag();
                                    if (_jspx_eval_fs_tr_20 != Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            out.write("<td>\n            ");
                                            //  fs:input
                                            InputTag _jspx_th_fs_input_17 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(InputTag.class);
                                            _jspx_th_fs_input_17.setPageContext(pageContext);
                                            _jspx_th_fs_input_17.setParent(_jspx_th_fs_tr_20);
                                            // The id gAEnabled differs from the name
                                            // googleAnalyticsEnabled: the script reaches the box
                                            // by its name, and the label below points at it by the
                                            // id.
                                            _jspx_th_fs_input_17.setId("gAEnabled");
                                            _jspx_th_fs_input_17.setType("checkbox");
                                            _jspx_th_fs_input_17.setName("googleAnalyticsEnabled");
                                            _jspx_th_fs_input_17.setOnClick("toggleGAPolicy()");
                                            _jspx_th_fs_input_17.doStartTag();
                                            if (_jspx_th_fs_input_17.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_17);
                                            out.write("\n            ");
                                            //  fs:label
                                            LabelTag _jspx_th_fs_label_18 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
                                            _jspx_th_fs_label_18.setPageContext(pageContext);
                                            _jspx_th_fs_label_18.setParent(_jspx_th_fs_tr_20);
                                            _jspx_th_fs_label_18.setWithColon(false);
                                            // inputName holds the box's id, not its name. It is
                                            // the one label here whose inputName differs from its
                                            // field's name.
                                            _jspx_th_fs_label_18.setInputName("gAEnabled");
                                            _jspx_th_fs_label_18.setMessageKey("xmlPolicy.googleAnalytics.enableGoogleAnalytics");
                                            _jspx_th_fs_label_18.doStartTag();
                                            if (_jspx_th_fs_label_18.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_18);
                                            out.write("\n        ");
                                            out.write("</td>\n        ");
                                            out.write("<td colspan=\"2\">\n            ");
                                            //  fs:select
                                            SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
                                            _jspx_th_fs_select_4.setPageContext(pageContext);
                                            _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_20);
                                            _jspx_th_fs_select_4.setName("googleAnalyticPolicy");
                                            _jspx_th_fs_select_4.setCollection("${xmlPolicyForm.googleAnalyticPoliciesDropdown}");
                                            _jspx_th_fs_select_4.setValueProperty("first");
                                            _jspx_th_fs_select_4.setLabelProperty("second");
                                            _jspx_th_fs_select_4.setNullMessageKey("common.option.none");
                                            // This edit link has no leading slash, unlike the
                                            // other three.
                                            _jspx_th_fs_select_4.setEditHref("showGAPolicy.do?referenceName=");
                                            _jspx_th_fs_select_4.doStartTag();
                                            if (_jspx_th_fs_select_4.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_4);
                                            out.write("\n            ");
                                            //  fs:error
                                            ErrorTag _jspx_th_fs_error_11 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
                                            _jspx_th_fs_error_11.setPageContext(pageContext);
                                            _jspx_th_fs_error_11.setParent(_jspx_th_fs_tr_20);
                                            _jspx_th_fs_error_11.setInputName("googleAnalyticPolicy");
                                            _jspx_th_fs_error_11.doStartTag();
                                            if (_jspx_th_fs_error_11.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            // Last error tag on the page; twelve fields in all get
                                            // one.
                                            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_11);
                                            out.write("\n        ");
                                            out.write("</td>\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_tr_20.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_tr_20.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_20);
                                    out.write("\n    ");
                                    //  fs:footer
                                    FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
                                    _jspx_th_fs_footer_0.setPageContext(pageContext);
                                    _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
                                    int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
                                    if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
                                        // Only a buffered start pushes a body; an include start
                                        // writes the button into whatever writer the table is
                                        // using.
                                        if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                                            out = pageContext.pushBody();
                                            _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                                            _jspx_th_fs_footer_0.doInitBody();
                                        }
                                        do {
                                            out.write("\n        ");
                                            //  fs:button
                                            ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
                                            _jspx_th_fs_button_0.setPageContext(pageContext);
                                            // Parent is the footer, not the table, so the button
                                            // sits one level deeper in the tag tree than the rows.
                                            _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
                                            _jspx_th_fs_button_0.setAction("saveXmlPolicySettings.do");
                                            _jspx_th_fs_button_0.setMessageKey("common.button.save");
                                            _jspx_th_fs_button_0.setAccessKey("common.accessKey.save");
                                            _jspx_th_fs_button_0.doStartTag();
                                            if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
                                            out.write("\n    ");
                                            int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                                break;
                                            }
                                        } while (true);
                                        // Pops only if a body was pushed above. Popping after an
                                        // include start would unwind a writer the footer never
                                        // pushed, the form's or the page's.
                                        if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                                            out = pageContext.popBody();
                                        }
                                    }
                                    // doEndTag runs after popBody, so the footer sees its finished
                                    // body and writes into the enclosing writer.
                                    if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
                                    out.write("\n");
                                    // After the footer the table may ask for its rows again.
                                    // EVAL_BODY_AGAIN repeats every row, including the
                                    // license-gated ones, with those checks run anew.
                                    int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                        break;
                                    }
                                } while (true);
                            }
                            // SKIP_PAGE from the table returns before the form's end tag runs.
                            if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE) {
                                return;
                            }
                            // The table handler goes back to its pool only after doEndTag, once
                            // all rows and the footer are done.
                            _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
                            out.write("\n");
                            // Repeat check for the form body, run after the hidden inputs and the
                            // whole table.
                            int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                                break;
                            }
                        } while (true);
                        // Restores the page-level writer once the form's buffered body is
                        // finished; it must match the push at the form's start.
                        if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE) {
                            out = pageContext.popBody();
                        }
                    }
                    // doEndTag runs after popBody, so the form sees its completed body and writes
                    // into the enclosing writer.
                    if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE) {
                        return;
                    }
                    _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
                    out.write("\n");
                    // Closes the tabContentsBottom div opened before the errors tag.
                    out.write("</div>\n");
                    // Page-level repeat: EVAL_BODY_AGAIN would write the script, the div and the
                    // form a second time.
                    int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                // Returns to the top-level writer, the same one _jspx_out holds.
                if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE) {
                    out = pageContext.popBody();
                }
            }
            // Nothing but a newline follows, so SKIP_PAGE here drops only that newline and the
            // pool return.
            if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE) {
                return;
            }
            // Returned to the pool last, after every nested handler has been returned.
            _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.reuse(_jspx_th_fs_page_0);
            out.write("\n");
        } catch (Throwable t) {
            // out may still point at a nested body buffer when the failure hits; going back to
            // _jspx_out lets the response's own buffer be cleared.
            out = _jspx_out;
            // clearBuffer drops output not yet sent. With autoflush on, anything already flushed
            // once the 8 KB buffer filled has reached the client and stays there.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // With no error page given to getPageContext, the page context passes the Throwable on
            // to the container as an exception.
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // Runs on every exit, including the early SKIP_PAGE returns, so the page context taken
            // from the factory is always handed back.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
