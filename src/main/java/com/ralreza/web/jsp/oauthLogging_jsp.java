/*
 * Renders an HTML page for editing one policy's logging settings, built as a form named
 * oauthLoggingForm. The form holds an override checkbox, a log-level select, code include and
 * exclude radios, a codes textarea, a pattern-match select, an event-log checkbox, an HTTP-code
 * filter, a link to today's log and a save button. _jspService sets up the page context and calls
 * _jspx_meth_fs_page_0, and from there each helper method renders one tag and calls the helpers
 * for the tags nested inside it. Each helper takes a handler from its pool, sets the page context,
 * parent and attributes, runs the tag lifecycle and then returns the handler to the pool. A true
 * result means some tag's doEndTag returned SKIP_PAGE; each caller returns true at once, so
 * nothing more is written.
 */
package com.ralreza.web.jsp;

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
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TextareaTag;
import com.ralreza.web.taglib.TrTag;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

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
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * A single instance serves every request to this page: the container calls _jspService once per
 * request and _jspDestroy once at unload. The pool fields below are therefore shared by all
 * requests this instance handles.
 */
public class oauthLogging_jsp extends HttpJspBase {
    private static Vector _jspx_includes;

    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Each pool caches up to five handler instances of one tag class used with one attribute set.
     * Helpers that use the same tag with the same attributes draw from the same pool, so a handler
     * may carry attribute values left over from an earlier use. Every helper therefore sets all of
     * its attributes before calling doStartTag.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    /**
     * Shared by the eight fmt:message helpers, numbered 0 to 7, each of which sets only the key
     * attribute before use.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    /**
     * Shared by the ten fs:tr rows that take no attributes, numbered 1 to 10; row 0 has a header
     * attribute and draws from its own pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    /**
     * Shared by the overrideLogSettings and includeCodes checkboxes, which both set type, name,
     * onClick and classAttribute.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5);
    /**
     * Shared by the two filterCodes radio buttons, which set the same five attributes with
     * different values.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody = new TagHandlerPool(5);
    /**
     * Shared by the two fs:error helpers, which are tied to the codes and httpCodes inputs.
     */
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody = new TagHandlerPool(5);
    /**
     * Shared by the two c:out helpers that fill in the query parameters of the show-logs link.
     */
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    /**
     * Called once when the page is unloaded; releasing a pool releases the handlers it still
     * caches. This method must list every pool field above, so a pool added there needs a matching
     * release call here.
     */
    public void _jspDestroy() {
        // The release calls are independent of one another, so their order does not matter.
        _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_ifMessages_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.release();
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.release();
        _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.release();
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Runs once per request. It obtains a page context from the default factory, takes its writer
     * and hands control to the fs:page helper, which renders the whole document. Because the
     * helpers declare throws Throwable, this method catches every failure and passes it to the
     * page context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // The locals start as null so that the catch and finally blocks can tell how far setup got
        // before a failure.
        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        // Keeps the page-level writer even if out is reassigned, so that the catch block always
        // works on the writer the page context created.
        JspWriter _jspx_out = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type and charset are set before the page context and its writer are
            // created, so that the writer encodes output as ISO-8859-1.
            response.setContentType("text/html;charset=ISO-8859-1");
            // The arguments give no error page URL, require a session (one is created if missing),
            // and set an 8192-byte output buffer that flushes automatically when full.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            // These writes emit the newline characters that appear before the page tag's own
            // output.
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            // A true result means a nested tag asked to skip the rest of the page, so the trailing
            // newline is not written; the finally block still releases the page context.
            if (_jspx_meth_fs_page_0(pageContext)) return;
            out.write("\n");
        } catch (Throwable t) {
            // Resets out to the page-level writer before the buffer is cleared, so the clear acts
            // on the response buffer.
            out = _jspx_out;
            // Discards any buffered, unsent output so that a partly rendered page does not come
            // before the error output. A zero-size buffer has nothing to clear, so that case is
            // skipped.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // Hands the throwable to the page context's error handling. If the failure happened
            // before a page context existed, this step is skipped.
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // Runs on normal return, early return and exception alike, so the page context is
            // always returned to the factory once one was created.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }

    /**
     * Renders the outermost fs:page tag, and inside it the client script and a div holding the
     * errors, messages and form. It returns true if any nested tag or fs:page itself asked to skip
     * the rest of the page. It returns false when rendering finished normally and the handler went
     * back to its pool.
     */
    private boolean _jspx_meth_fs_page_0(javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:page
        PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.get(PageTag.class);
        // The Tag lifecycle requires the page context and parent to be set before doStartTag. The
        // parent is null because this is the outermost tag.
        _jspx_th_fs_page_0.setPageContext(pageContext);
        // Nested helpers receive this handler as their parent, which lets their tags find the
        // enclosing page tag.
        _jspx_th_fs_page_0.setParent(null);
        // These attributes are fixed strings. onLoad names the script function defined in the body
        // below, so renaming one requires renaming the other.
        _jspx_th_fs_page_0.setBodyClass("tabFrame");
        _jspx_th_fs_page_0.setOnLoad("onLoad()");
        _jspx_th_fs_page_0.setReloadUrl("showOAuthPolicyList.do");
        // The start result decides whether the body is skipped, written directly, or captured into
        // a buffer for the tag to process.
        int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
        // SKIP_BODY means none of the script, div or form is written, and control goes straight to
        // doEndTag.
        if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY) {
            // Any result other than EVAL_BODY_INCLUDE, in practice EVAL_BODY_BUFFERED, redirects
            // out to a new BodyContent. The body output is then handed to the tag through
            // setBodyContent and doInitBody instead of going to the response directly.
            if (_jspx_eval_fs_page_0 != BodyTag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_page_0.doInitBody();
            }
            // The body is written at least once and repeated for as long as doAfterBody returns
            // EVAL_BODY_AGAIN.
            do {
                out.write("\n");
                // The script ties the form fields together. onLoad selects a tab in the parent
                // frame and calls toggleFields. toggleFields disables logLevel, includeCodes,
                // eventLogEnabled, filterEvents and httpCodes whenever overrideLogSettings is
                // unchecked, then re-evaluates the dependent fields. toggleLogEnabled enables
                // filterEvents only if eventLogEnabled is both enabled and checked, and
                // toggleFilterEvents applies the same rule from filterEvents to httpCodes. For
                // example, with override checked and eventLogEnabled unchecked, filterEvents and
                // then httpCodes both end up disabled.
                out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        parent.oauthTop.changeTab(\"tabOauthPolicyLogging\");\n        toggleFields();\n    }\n\n    function toggleFields() {\n      const disable = !document.oauthLoggingForm.overrideLogSettings.checked;\n      document.oauthLoggingForm.logLevel.disabled = disable;\n      document.oauthLoggingForm.includeCodes.disabled = disable;\n      document.oauthLoggingForm.eventLogEnabled.disabled = disable;\n      jQuery('#filterEvents').prop('disabled', disable);\n      jQuery('#httpCodes').prop('disabled', disable);\n      toggleLogEnabled();\n      toggleCodesTextArea();\n    }\n\n    function toggleLogEnabled() {\n      const eventLogEnabled = jQuery('#eventLogEnabled').is(':not(:disabled):checked');\n      jQuery('#filterEvents').prop('disabled', !eventLogEnabled);\n      toggleFilterEvents();\n    }\n\n    function toggleFilterEvents() {\n      const enabled = jQuery('#filterEvents').is(':not(:disabled):checked');\n      jQuery('#httpCodes').prop('disabled', !enabled);\n    }\n\n    function toggleCodesTextArea() {\n");
                // toggleCodesTextArea disables the filterCodes radios, codes and patternMatch
                // unless both includeCodes and overrideLogSettings are checked. Unchecking either
                // one disables all of them.
                out.write("      const disable = !document.oauthLoggingForm.includeCodes.checked\n        || !document.oauthLoggingForm.overrideLogSettings.checked;\n      const filterCodes = document.getElementsByName(\"filterCodes\");\n      for (let i = 0; i ");
                // This string finishes the for-loop text that the previous write started, so the
                // two writes must stay next to each other. The field names in the script must
                // match the names given to the inputs rendered below.
                out.write("< filterCodes.length; i++) {\n          const radioElement = filterCodes[i];\n          radioElement.disabled = disable;\n      }\n      document.oauthLoggingForm.codes.disabled = disable;\n      document.oauthLoggingForm.patternMatch.disabled = disable;\n   }\n");
                out.write("</script>\n");
                // The div opened here is closed after the form, so the errors, messages and form
                // all sit inside it.
                out.write("<div id=\"tabContentsBottom\">\n  ");
                // Errors, messages and the form are rendered in this order, and a true result from
                // any of them ends rendering of the whole page.
                if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext)) return true;
                out.write("\n  ");
                if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, pageContext)) return true;
                out.write("\n  ");
                if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, pageContext)) return true;
                out.write("\n");
                out.write("</div>\n");
                // If doAfterBody returns anything other than EVAL_BODY_AGAIN, the loop ends and
                // the body is not written again.
                int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // This must use the same test as the pushBody branch above, so that the writer stack
            // is popped exactly when a buffer was pushed and out points back to the enclosing
            // writer.
            if (_jspx_eval_fs_page_0 != BodyTag.EVAL_BODY_INCLUDE)
                out = pageContext.popBody();
        }
        // On SKIP_PAGE the method returns before the handler goes back to the pool.
        if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        // The handler goes back to the pool only after a normal doEndTag, which makes it available
        // for a later request.
        _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.reuse(_jspx_th_fs_page_0);
        // False tells _jspService that rendering may continue.
        return false;
    }

    /**
     * Runs the attribute-free fs:ifErrors tag under the page tag. Like the other bodiless helpers,
     * it calls only doStartTag and doEndTag.
     */
    private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:ifErrors
        IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
        _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
        _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
        // The start result is not checked, because this tag has no body to evaluate.
        int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
        // A SKIP_PAGE result from doEndTag is reported to the caller, which stops rendering.
        if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        // This pool holds only fs:ifErrors handlers, which take no attributes, so a reused handler
        // has nothing left to reset.
        _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
        return false;
    }

    /**
     * Runs the attribute-free fs:ifMessages tag under the page tag, directly after the errors tag,
     * using the same start and end sequence.
     */
    private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:ifMessages
        IfMessagesTag _jspx_th_fs_ifMessages_0 = (IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(IfMessagesTag.class);
        _jspx_th_fs_ifMessages_0.setPageContext(pageContext);
        _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
        int _jspx_eval_fs_ifMessages_0 = _jspx_th_fs_ifMessages_0.doStartTag();
        if (_jspx_th_fs_ifMessages_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
        return false;
    }

    /**
     * Renders the fs:form tag named oauthLoggingForm, whose body holds the hidden policyID input
     * and the settings table. Like the page tag, it may capture its body in a pushed BodyContent.
     */
    private boolean _jspx_meth_fs_form_0(Tag _jspx_th_fs_page_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:form
        FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
        _jspx_th_fs_form_0.setPageContext(pageContext);
        _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
        // The form name must stay oauthLoggingForm, because the script reaches the fields through
        // document.oauthLoggingForm and the EL expressions below read values through that same
        // name.
        _jspx_th_fs_form_0.setName("oauthLoggingForm");
        int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
        // As with the page tag, SKIP_BODY leaves out the hidden input and the table, and only
        // doEndTag runs.
        if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY) {
            // A buffered start result redirects the hidden input and table output into a
            // BodyContent owned by the form tag.
            if (_jspx_eval_fs_form_0 != BodyTag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_form_0.doInitBody();
            }
            do {
                out.write("\n    ");
                // The hidden input is rendered before the table, so it appears first within the
                // form body.
                if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext)) return true;
                out.write("\n    ");
                // The table helper renders every row and the footer, and any true result it
                // returns is passed straight up.
                if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext)) return true;
                out.write("\n  ");
                int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // This pops the buffer only when the matching pushBody ran, keeping the writer stack
            // balanced for the page tag's body.
            if (_jspx_eval_fs_form_0 != BodyTag.EVAL_BODY_INCLUDE)
                out = pageContext.popBody();
        }
        // SKIP_PAGE from the form's end tag stops the page before the closing div is written.
        if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
        return false;
    }

    /**
     * Renders a hidden input named policyID inside the form, with its parent set to the form
     * handler.
     */
    private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_0.setPageContext(pageContext);
        _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
        // Only type and name are set, so this pool's handlers never carry other attributes such as
        // onClick.
        _jspx_th_fs_input_0.setType("hidden");
        _jspx_th_fs_input_0.setName("policyID");
        int _jspx_eval_fs_input_0 = _jspx_th_fs_input_0.doStartTag();
        if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
        return false;
    }

    /**
     * Renders an fs:table with attributes form="yes" and width 50%. Its body holds eleven rows and
     * the footer, in a fixed order.
     */
    private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:table
        TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
        _jspx_th_fs_table_0.setPageContext(pageContext);
        _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
        // Both attribute values are passed as literal strings.
        _jspx_th_fs_table_0.setForm("yes");
        _jspx_th_fs_table_0.setWidth("50%");
        int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
        // Unlike the page, form and footer tags, this tag has no pushBody branch. The body is
        // always written straight to the enclosing writer, whatever non-SKIP_BODY value doStartTag
        // returns.
        if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                // The rows run from 0 to 10 in order: header, override, log level, include codes,
                // include radio, exclude radio, codes, pattern match, event log, HTTP-code filter
                // and log link. Reordering these calls reorders the rows on the page.
                if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_7(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_9(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n      ");
                // The footer comes last inside the table, after all eleven rows.
                if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, pageContext)) return true;
                out.write("\n    ");
                int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        // As in the other helpers, the handler is reused only when doEndTag does not ask to skip
        // the page.
        if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
        return false;
    }

    /**
     * Renders the header row: the tr handler comes from the header pool with header="yes", and it
     * wraps a th spanning both columns that holds the settings title message.
     */
    private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_0.setPageContext(pageContext);
        _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
        // The header attribute is the reason this row uses a different pool from the other rows.
        _jspx_th_fs_tr_0.setHeader("yes");
        int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
        if (_jspx_eval_fs_tr_0 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                // colspan 2 lets the title span the label and value columns used by the later
                // rows.
                out.write("<th colspan=\"2\">\n          ");
                if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, pageContext)) return true;
                out.write("\n        ");
                out.write("</th>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
        return false;
    }

    /**
     * Writes the localized text for key oauthPolicy.logging.settings through the JSTL message tag.
     * For a key missing from the resource bundle, JSTL writes the key wrapped in question marks.
     */
    private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_tr_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(pageContext);
        _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
        // The key is a literal string passed to the EL-evaluating message tag, so changing it only
        // changes which bundle entry is looked up.
        _jspx_th_fmt_message_0.setKey("oauthPolicy.logging.settings");
        int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
        // The message tag has no body, so only its end tag's return value is checked.
        if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
        return false;
    }

    /**
     * Renders the override row: one cell spanning both columns with the overrideLogSettings
     * checkbox followed by its message text.
     */
    private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(pageContext);
        _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                // The checkbox is written before its message, so the text follows the box in the
                // same cell.
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_1(_jspx_th_fs_tr_1, pageContext)) return true;
                out.write("\n          ");
                // The message helper reuses the shared fmt:message pool; its parent is this row.
                if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_1, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
        return false;
    }

    /**
     * Renders the overrideLogSettings checkbox. This is the field whose checked state toggleFields
     * uses as the master switch for the other controls.
     */
    private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_tr_1, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_1.setPageContext(pageContext);
        _jspx_th_fs_input_1.setParent(_jspx_th_fs_tr_1);
        // The type must remain checkbox, because the script reads its checked property.
        _jspx_th_fs_input_1.setType("checkbox");
        _jspx_th_fs_input_1.setName("overrideLogSettings");
        // Clicking the box calls toggleFields, which re-evaluates every dependent field, so
        // changing the override enables or disables the whole block at once.
        _jspx_th_fs_input_1.setOnClick("toggleFields()");
        _jspx_th_fs_input_1.setClassAttribute("text-align__text_top");
        int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
        if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.reuse(_jspx_th_fs_input_1);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.enablePolicyLevelSettings beside the override
     * checkbox.
     */
    private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_tr_1, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(pageContext);
        _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fmt_message_1.setKey("oauthPolicy.logging.enablePolicyLevelSettings");
        int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
        return false;
    }

    /**
     * Renders the log-level row: a label cell and a cell holding the logLevel select.
     */
    private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(pageContext);
        _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                // Plain td cells split the row into the label column and the value column.
                out.write("<td>\n          ");
                if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_2, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_2, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
        return false;
    }

    /**
     * Renders an fs:label with message key oauthPolicy.logging.policyLogLevel, tied to the input
     * named logLevel.
     */
    private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_0.setPageContext(pageContext);
        _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_label_0.setMessageKey("oauthPolicy.logging.policyLogLevel");
        // The inputName value must match the select's name, logLevel.
        _jspx_th_fs_label_0.setInputName("logLevel");
        int _jspx_eval_fs_label_0 = _jspx_th_fs_label_0.doStartTag();
        if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
        return false;
    }

    /**
     * Renders the logLevel select, whose options come from the form's logLevels collection. The
     * script disables this select when override is unchecked.
     */
    private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_0.setPageContext(pageContext);
        _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_select_0.setName("logLevel");
        // The collection is given as an EL expression string that refers to oauthLoggingForm, so
        // it depends on a form object with that name being reachable from the page context.
        _jspx_th_fs_select_0.setCollection("${oauthLoggingForm.logLevels}");
        // The tag is set to read each element's value from property first and its label message
        // key from property second, so each element must expose both properties.
        _jspx_th_fs_select_0.setValueProperty("first");
        _jspx_th_fs_select_0.setLabelMessageKeyProperty("second");
        int _jspx_eval_fs_select_0 = _jspx_th_fs_select_0.doStartTag();
        if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_0);
        return false;
    }

    /**
     * Renders the include-codes row: one cell spanning both columns with the includeCodes checkbox
     * and its message.
     */
    private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_3.setPageContext(pageContext);
        _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
        if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                // This cell layout matches the override row, with the checkbox written before its
                // text.
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_2(_jspx_th_fs_tr_3, pageContext)) return true;
                out.write("\n          ");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_3, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
        return false;
    }

    /**
     * Renders the includeCodes checkbox, which shares its pool with the override checkbox.
     */
    private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_2.setPageContext(pageContext);
        _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_input_2.setType("checkbox");
        _jspx_th_fs_input_2.setName("includeCodes");
        // A click calls toggleCodesTextArea, which enables the radios, codes and patternMatch only
        // while this box and the override are both checked.
        _jspx_th_fs_input_2.setOnClick("toggleCodesTextArea()");
        _jspx_th_fs_input_2.setClassAttribute("text-align__text_top");
        int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
        if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.reuse(_jspx_th_fs_input_2);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.includeCodes next to the includeCodes
     * checkbox.
     */
    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(pageContext);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fmt_message_2.setKey("oauthPolicy.logging.includeCodes");
        int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
        return false;
    }

    /**
     * Renders a row holding the first filterCodes radio and an HTML label. The label's for
     * attribute is include, which matches the radio's id.
     */
    private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_4.setPageContext(pageContext);
        _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
        if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                out.write("<td>\n              ");
                if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_4, pageContext)) return true;
                out.write("\n              ");
                // The literal for="include" links this label to the radio whose id is include, so
                // clicking the text selects that radio.
                out.write("<label for=\"include\">");
                if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_4, pageContext)) return true;
                out.write("</label>\n          ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
        return false;
    }

    /**
     * Renders the filterCodes radio with id include and value false.
     */
    private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_tr_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(InputTag.class);
        _jspx_th_fs_input_3.setPageContext(pageContext);
        _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_input_3.setType("radio");
        _jspx_th_fs_input_3.setName("filterCodes");
        // The disabled expression, the negation of includeCodes, mirrors the client rule in
        // toggleCodesTextArea, which also disables these radios when includeCodes is unchecked.
        _jspx_th_fs_input_3.setDisabled("${!oauthLoggingForm.includeCodes}");
        _jspx_th_fs_input_3.setId("include");
        // Both radios share the name filterCodes, so only one can be selected. This one submits
        // false and the exclude radio submits true.
        _jspx_th_fs_input_3.setValue("false");
        int _jspx_eval_fs_input_3 = _jspx_th_fs_input_3.doStartTag();
        if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_3);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.include inside the label element for the
     * include radio.
     */
    private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(pageContext);
        _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fmt_message_3.setKey("oauthPolicy.logging.include");
        int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
        return false;
    }

    /**
     * Renders a row holding the second filterCodes radio and an HTML label whose for attribute is
     * exclude, mirroring the include row above.
     */
    private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(pageContext);
        _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                out.write("<td>\n              ");
                if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_5, pageContext)) return true;
                out.write("\n              ");
                // The literal for="exclude" must match the id set on the radio in
                // _jspx_meth_fs_input_4.
                out.write("<label for=\"exclude\">");
                if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_5, pageContext)) return true;
                out.write("</label>\n          ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
        return false;
    }

    /**
     * Renders the filterCodes radio with id exclude and value true, drawn from the same pool as
     * the include radio.
     */
    private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(InputTag.class);
        _jspx_th_fs_input_4.setPageContext(pageContext);
        _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_input_4.setType("radio");
        _jspx_th_fs_input_4.setName("filterCodes");
        // The attributes are set in a different order from the include radio, but every attribute
        // is set before doStartTag, so the order does not affect output.
        _jspx_th_fs_input_4.setValue("true");
        _jspx_th_fs_input_4.setId("exclude");
        _jspx_th_fs_input_4.setDisabled("${!oauthLoggingForm.includeCodes}");
        int _jspx_eval_fs_input_4 = _jspx_th_fs_input_4.doStartTag();
        if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_4);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.exclude inside the label element for the
     * exclude radio.
     */
    private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_4.setPageContext(pageContext);
        _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fmt_message_4.setKey("oauthPolicy.logging.exclude");
        int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
        if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
        return false;
    }

    /**
     * Renders the codes row. The left cell holds the codes message followed by the error tag for
     * codes, and the right cell holds the codes textarea.
     */
    private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fmt_message_5(_jspx_th_fs_tr_6, pageContext)) return true;
                out.write("\n          ");
                // Here the error tag for codes is written in the label cell, ahead of the
                // textarea. The httpCodes error, by contrast, comes after its textarea.
                if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_6, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                // The codes textarea sits in the value column. The script disables it together
                // with the filterCodes radios.
                if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_6, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.codes as the label text for the codes
     * textarea.
     */
    private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_6, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(pageContext);
        _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fmt_message_5.setKey("oauthPolicy.logging.codes");
        int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
        return false;
    }

    /**
     * Runs fs:error with inputName codes. It shares its pool with the httpCodes error helper, and
     * only the inputName attribute differs between them.
     */
    private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_6, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_0.setPageContext(pageContext);
        _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_6);
        // The inputName must match the textarea name codes, because the two are linked by that
        // name.
        _jspx_th_fs_error_0.setInputName("codes");
        int _jspx_eval_fs_error_0 = _jspx_th_fs_error_0.doStartTag();
        if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
        return false;
    }

    /**
     * Renders the codes textarea, 5 rows by 40 columns, with no placeholder, which is why it uses
     * a different pool from the httpCodes textarea.
     */
    private boolean _jspx_meth_fs_textarea_0(Tag _jspx_th_fs_tr_6, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:textarea
        TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(TextareaTag.class);
        _jspx_th_fs_textarea_0.setPageContext(pageContext);
        _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_textarea_0.setName("codes");
        // Rows and columns are passed as ints, not strings, so these setters take numeric values.
        _jspx_th_fs_textarea_0.setRows(5);
        _jspx_th_fs_textarea_0.setColumns(40);
        int _jspx_eval_fs_textarea_0 = _jspx_th_fs_textarea_0.doStartTag();
        if (_jspx_th_fs_textarea_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(_jspx_th_fs_textarea_0);
        return false;
    }

    /**
     * Renders the pattern-match row: a message cell and a cell holding the patternMatch select.
     */
    private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(pageContext);
        _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
        if (_jspx_eval_fs_tr_7 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fmt_message_6(_jspx_th_fs_tr_7, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_7, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_7.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.patternMatch as plain text in the label
     * column. No fs:label is used for this row.
     */
    private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_tr_7, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_6.setPageContext(pageContext);
        _jspx_th_fmt_message_6.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fmt_message_6.setKey("oauthPolicy.logging.patternMatch");
        int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
        if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
        return false;
    }

    /**
     * Renders the patternMatch select from the form's regexpDropdown collection. It is configured
     * with a null-option message key and an edit link prefix, which the logLevel select does not
     * use.
     */
    private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_7, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(pageContext);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_select_1.setName("patternMatch");
        // Like logLevels, this collection is an EL expression string that reads a property of
        // oauthLoggingForm.
        _jspx_th_fs_select_1.setCollection("${oauthLoggingForm.regexpDropdown}");
        _jspx_th_fs_select_1.setValueProperty("first");
        _jspx_th_fs_select_1.setLabelProperty("second");
        // The tag is given common.option.none as its null-option message key, while the label
        // comes from each element's second property as plain text, not as a message key.
        _jspx_th_fs_select_1.setNullMessageKey("common.option.none");
        // The edit link prefix ends in name=, set up for a name to be appended after it.
        _jspx_th_fs_select_1.setEditHref("/showFilterPolicy.do?name=");
        int _jspx_eval_fs_select_1 = _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
        return false;
    }

    /**
     * Renders the event-log row: one cell spanning both columns with the eventLogEnabled checkbox
     * followed by its fs:label.
     */
    private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(pageContext);
        _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
        if (_jspx_eval_fs_tr_8 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_8, pageContext)) return true;
                out.write("\n          ");
                if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_8, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_8.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8);
        return false;
    }

    /**
     * Renders the eventLogEnabled checkbox. Unlike the override and include-codes boxes, it reacts
     * through onChange, which is why it uses a separate pool.
     */
    private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_5.setPageContext(pageContext);
        _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_input_5.setType("checkbox");
        _jspx_th_fs_input_5.setName("eventLogEnabled");
        _jspx_th_fs_input_5.setClassAttribute("text-align__text_top");
        // A change calls toggleLogEnabled, which enables filterEvents only while this box is
        // enabled and checked, and then cascades to httpCodes.
        _jspx_th_fs_input_5.setOnChange("toggleLogEnabled()");
        int _jspx_eval_fs_input_5 = _jspx_th_fs_input_5.doStartTag();
        if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.reuse(_jspx_th_fs_input_5);
        return false;
    }

    /**
     * Renders an fs:label for eventLogEnabled with withColon set to false, so it uses the pool
     * that carries the withColon attribute.
     */
    private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_1.setPageContext(pageContext);
        _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_8);
        // withColon is passed as a boolean literal.
        _jspx_th_fs_label_1.setWithColon(false);
        _jspx_th_fs_label_1.setInputName("eventLogEnabled");
        _jspx_th_fs_label_1.setMessageKey("oauthPolicy.logging.eventLogEnabled");
        int _jspx_eval_fs_label_1 = _jspx_th_fs_label_1.doStartTag();
        if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
        return false;
    }

    /**
     * Renders the HTTP-code filter row. The left cell, with classes align-top and indented, holds
     * the filterEvents checkbox and its label. The right cell holds the httpCodes textarea
     * followed by its error tag.
     */
    private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(pageContext);
        _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
        if (_jspx_eval_fs_tr_9 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                // The class values are written literally into the markup.
                out.write("<td class=\"align-top indented\">\n          ");
                if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_9, pageContext)) return true;
                out.write("\n          ");
                if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_9, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                // The textarea comes before its error output in this cell.
                if (_jspx_meth_fs_textarea_1(_jspx_th_fs_tr_9, pageContext)) return true;
                out.write("\n          ");
                // The error tag for httpCodes follows the textarea, the reverse of the order used
                // in the codes row.
                if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_9, pageContext)) return true;
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_9.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
        return false;
    }

    /**
     * Renders the filterEvents checkbox with an explicit id. The script reaches it through
     * jQuery('#filterEvents') in toggleFields, toggleLogEnabled and toggleFilterEvents.
     */
    private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_9, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_6 = (InputTag) _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_6.setPageContext(pageContext);
        _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_9);
        // The id filterEvents must stay in step with the jQuery selectors in the script, since
        // those selectors look it up by id and not by name.
        _jspx_th_fs_input_6.setId("filterEvents");
        _jspx_th_fs_input_6.setType("checkbox");
        _jspx_th_fs_input_6.setName("filterEvents");
        _jspx_th_fs_input_6.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_6.setOnChange("toggleFilterEvents()");
        int _jspx_eval_fs_input_6 = _jspx_th_fs_input_6.doStartTag();
        if (_jspx_th_fs_input_6.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_6);
        return false;
    }

    /**
     * Renders an fs:label for filterEvents with a message key and a separate title key, using the
     * pool that carries titleKey.
     */
    private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_9, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_2.setPageContext(pageContext);
        _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_9);
        // The title and the visible text come from two different message keys.
        _jspx_th_fs_label_2.setTitleKey("oauthPolicy.logging.excludeHttpCodes.title");
        _jspx_th_fs_label_2.setInputName("filterEvents");
        _jspx_th_fs_label_2.setMessageKey("oauthPolicy.logging.excludeHttpCodes");
        int _jspx_eval_fs_label_2 = _jspx_th_fs_label_2.doStartTag();
        if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
        return false;
    }

    /**
     * Renders the httpCodes textarea, 5 rows by 40 columns, with a placeholder message key. The
     * placeholder key is the only attribute that separates it from the codes textarea.
     */
    private boolean _jspx_meth_fs_textarea_1(Tag _jspx_th_fs_tr_9, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:textarea
        TextareaTag _jspx_th_fs_textarea_1 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.get(TextareaTag.class);
        _jspx_th_fs_textarea_1.setPageContext(pageContext);
        _jspx_th_fs_textarea_1.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_textarea_1.setName("httpCodes");
        _jspx_th_fs_textarea_1.setRows(5);
        _jspx_th_fs_textarea_1.setColumns(40);
        // The placeholder is given as a message key, which keeps it apart from the codes
        // textarea's pool.
        _jspx_th_fs_textarea_1.setPlaceholderMessageKey("oauthPolicy.logging.excludeHttpCodes.placeHolder");
        int _jspx_eval_fs_textarea_1 = _jspx_th_fs_textarea_1.doStartTag();
        if (_jspx_th_fs_textarea_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.reuse(_jspx_th_fs_textarea_1);
        return false;
    }

    /**
     * Runs fs:error with inputName httpCodes, drawn from the same pool as the codes error helper.
     */
    private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_9, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_1.setPageContext(pageContext);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_error_1.setInputName("httpCodes");
        int _jspx_eval_fs_error_1 = _jspx_th_fs_error_1.doStartTag();
        if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
        return false;
    }

    /**
     * Renders the last row: a link to showLog.do whose fileName and policy query values come from
     * the two c:out helpers, with the showLogs message as the link text.
     */
    private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(pageContext);
        _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
        if (_jspx_eval_fs_tr_10 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                out.write("<td colspan=\"2\">\n              ");
                // target="main" opens the log in the window or frame named main, not in this tab
                // frame.
                out.write("<a target=\"main\" href=\"showLog.do?fileName=");
                if (_jspx_meth_c_out_0(_jspx_th_fs_tr_10, pageContext)) return true;
                // The query string is assembled in order: the file-name value, the literal
                // &policy=, then the policy name. For example, a file name F and a policy P give
                // showLog.do?fileName=F&policy=P.
                out.write("&policy=");
                if (_jspx_meth_c_out_1(_jspx_th_fs_tr_10, pageContext)) return true;
                // The closing quote and bracket end the href. The link text that follows comes
                // from a message key, not from form data.
                out.write("\">");
                if (_jspx_meth_fmt_message_7(_jspx_th_fs_tr_10, pageContext)) return true;
                out.write("</a>\n          ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_10.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
        return false;
    }

    /**
     * Writes the form's todaySystemLogFileName through JSTL c:out. With escapeXml left at its
     * default, c:out escapes XML special characters, and it writes nothing for a null value when
     * no default is set.
     */
    private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  c:out
        OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_0.setPageContext(pageContext);
        _jspx_th_c_out_0.setParent(_jspx_th_fs_tr_10);
        // The value is an EL expression string that the EL-aware OutTag evaluates when the tag
        // runs.
        _jspx_th_c_out_0.setValue("${oauthLoggingForm.todaySystemLogFileName}");
        int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
        if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
        return false;
    }

    /**
     * Writes the form's policyName through JSTL c:out, after the &policy= fragment of the link.
     */
    private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  c:out
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_1.setPageContext(pageContext);
        _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_10);
        // Like the file name, the policy name is resolved through oauthLoggingForm when the tag
        // runs.
        _jspx_th_c_out_1.setValue("${oauthLoggingForm.policyName}");
        int _jspx_eval_c_out_1 = _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    /**
     * Writes the message for key oauthPolicy.logging.showLogs as the visible text of the log link.
     */
    private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_7.setPageContext(pageContext);
        _jspx_th_fmt_message_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fmt_message_7.setKey("oauthPolicy.logging.showLogs");
        int _jspx_eval_fmt_message_7 = _jspx_th_fmt_message_7.doStartTag();
        if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
        return false;
    }

    /**
     * Renders the fs:footer inside the table; its only child is the save button. Like the page and
     * form tags, it may capture its body in a BodyContent.
     */
    private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:footer
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(pageContext);
        _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
            // A buffered start result redirects the button markup into a BodyContent owned by the
            // footer tag.
            if (_jspx_eval_fs_footer_0 != BodyTag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_footer_0.doInitBody();
            }
            // The button is written once per pass, and further passes happen only while
            // doAfterBody returns EVAL_BODY_AGAIN.
            do {
                out.write("\n        ");
                if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, pageContext)) return true;
                out.write("\n      ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // The pop matches the push above, so out returns to the table's writer before doEndTag
            // runs.
            if (_jspx_eval_fs_footer_0 != BodyTag.EVAL_BODY_INCLUDE)
                out = pageContext.popBody();
        }
        // A SKIP_PAGE result here stops everything after the footer, including the closing tags of
        // the table's body.
        if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Renders the save button inside the footer, with action saveOAuthLogging.do and message and
     * access keys taken from the common.* keys.
     */
    private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = (JspWriter) pageContext.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(pageContext);
        _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
        // The action is a relative path, set as a literal string.
        _jspx_th_fs_button_0.setAction("saveOAuthLogging.do");
        _jspx_th_fs_button_0.setMessageKey("common.button.save");
        // The access key is set as a message key and not as a literal character.
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.save");
        int _jspx_eval_fs_button_0 = _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        // This is the last handler returned to a pool during a normal render, and after it control
        // unwinds back through the footer, table, form and page helpers.
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
        return false;
    }
}
