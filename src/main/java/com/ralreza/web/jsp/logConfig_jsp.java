/*
 * Renders the log configuration form as HTML. _jspService sets up the page context and writer,
 * then calls a tree of private helpers, one per tag, nested as the markup is: page, then
 * breadcrumb, error and message blocks and the form, whose table holds every row and the footer's
 * save button. Each helper borrows a handler from the pool field for its tag and attribute set,
 * sets page context, parent and attributes, runs the tag lifecycle and gives the handler back to
 * that pool. A true result means the page must stop, and every caller passes it straight up. The
 * inline script switches fields on and off by the names and ids the helpers assign.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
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
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * The container drives each request through one shared instance, so the pool fields below are used
 * by concurrent requests at once. The helpers never keep a handler across tags: each one borrows a
 * handler, uses it for a single tag occurrence, and hands it back before returning.
 */
public class logConfig_jsp
    extends HttpJspBase {
    private static Vector _jspx_includes;
    /**
     * Handler pools, one per tag and attribute set, each built with capacity 5. Pools whose names
     * end in nobody serve tags whose helpers call only doStartTag and doEndTag, with no body loop;
     * every other pool serves a tag that wraps body content. Handlers enter and leave these pools
     * only through get and reuse in the helpers, and release in _jspDestroy.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess = new TagHandlerPool(5);
    /**
     * Used once, by the breadcrumb helper, which sets only the message key.
     */
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    /**
     * Shared by the five section heading rows (configuration, audit, system, access and AI), each
     * of which sets header to "yes" before use, so a handler taken back out always carries that
     * value.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    /**
     * Shared by all seven message lookups, each of which sets key, so a reused handler always has
     * its key overwritten before doStartTag runs.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    /**
     * The plain row pool, shared by every row that sets no attribute other than page context and
     * parent; the heading rows and the backup policy row draw from their own pools instead.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    /**
     * Shared by fifteen label helpers; each sets both messageKey and inputName, so a handler
     * returned by one label and handed to the next never keeps the previous label's text key or
     * target.
     */
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    /**
     * Used by the key pair select and the backup policy select, the two selects that set an edit
     * link but no null-option key.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    /**
     * Shared by eight selects (download format, global level and both branches of the audit,
     * system and access level choices); each sets labelMessageKeyProperty rather than
     * labelProperty.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5);
    /**
     * Shared by the four radio buttons (zip, gzip, include, exclude); each sets id, type, name and
     * value.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_nobody = new TagHandlerPool(5);
    /**
     * Shared by eight labels, each of which sets withColon to false together with inputName and
     * messageKey.
     */
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody = new TagHandlerPool(5);
    /**
     * Shared by the six size-4 text fields: log file size, display max length and the audit,
     * system, access and AI lifespans.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
    /**
     * Shared by all ten per-field error tags, each keyed only by inputName.
     */
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_classAttribute_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_disabled_classAttribute_nobody = new TagHandlerPool(5);
    /**
     * Used only by the backup policy row, the one row that sets a class attribute.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr_classAttribute = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody = new TagHandlerPool(5);
    /**
     * Shared by the four spacer rows, which set no attributes at all.
     */
    private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool(5);
    /**
     * The three choose, when and otherwise pools each serve the audit, system and access log level
     * choices, one handler use per section.
     */
    private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Called when the container takes the servlet out of service. It releases the idle handlers
     * held by each of the 32 pool fields, listed here in the same order as their declarations. A
     * new pool field needs a release line here, or its idle handlers are left out of this cleanup.
     */
    public void _jspDestroy() {
        this._jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.release();
        this._jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
        this._jspx_tagPool_fs_ifErrors_nobody.release();
        this._jspx_tagPool_fs_ifMessages_nobody.release();
        this._jspx_tagPool_fs_form_name.release();
        this._jspx_tagPool_fs_table_width_form.release();
        this._jspx_tagPool_fs_tr_header.release();
        this._jspx_tagPool_fmt_message_key_nobody.release();
        this._jspx_tagPool_fs_tr.release();
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        this._jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.release();
        this._jspx_tagPool_fs_input_value_type_name_id_nobody.release();
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.release();
        this._jspx_tagPool_fs_input_type_size_name_nobody.release();
        this._jspx_tagPool_fs_error_inputName_nobody.release();
        this._jspx_tagPool_fs_input_type_name_id_classAttribute_nobody.release();
        this._jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.release();
        this._jspx_tagPool_fs_input_type_onChange_name_disabled_classAttribute_nobody.release();
        this._jspx_tagPool_fs_tr_classAttribute.release();
        this._jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.release();
        this._jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.release();
        this._jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.release();
        this._jspx_tagPool_fs_tableRowSpacer_nobody.release();
        this._jspx_tagPool_c_choose.release();
        this._jspx_tagPool_c_when_test.release();
        this._jspx_tagPool_c_otherwise.release();
        this._jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.release();
        this._jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
        this._jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.release();
        this._jspx_tagPool_fs_footer.release();
        this._jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Entry point for every request to this page. It builds the page context, writes the text that
     * precedes the page tag, and delegates all remaining output to the page tag helper; failures
     * are routed to the page context's error handling and the context is always released.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // These start as null so that the catch and finally blocks can tell how far setup got
        // before a failure.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter _jspx_out = null;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The charset must be set before getPageContext, because the page context obtains the
            // response writer and a servlet writer's encoding is fixed once it has been fetched;
            // all text is then encoded as ISO-8859-1.
            response.setContentType("text/html;charset=ISO-8859-1");
            // Arguments in order: this servlet, the request and response, no error page URL, a
            // session is required, an 8192-character buffer, and autoflush on. With autoflush a
            // full buffer is flushed and the response committed, so the catch block can discard
            // only what is still in the buffer at the time of the failure.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            PageContext _jspx_page_context = pageContext;
            _jspx_page_context.getServletContext();
            _jspx_page_context.getServletConfig();
            _jspx_page_context.getSession();
            JspWriter out = _jspx_page_context.getOut();
            _jspx_out = out;

            // Writing the int 10 emits a single line feed; these five line feeds are the page text
            // that precedes the page tag.
            out.write(10);
            out.write(10);
            out.write(10);
            out.write(10);
            out.write(10);
            // A true result means some handler's doEndTag returned SKIP_PAGE, so the request ends
            // here and the trailing line feed is not written.
            if (_jspx_meth_fs_page_0(_jspx_page_context)) return;
            out.write(10);
        }
        catch (Throwable t) {
            // The local out from the try block is out of scope here, so the writer saved in
            // _jspx_out is used instead; it is null when the failure came before getOut.
            JspWriter out = _jspx_out;
            // Buffered output is thrown away so that whatever the page context emits for the
            // failure does not follow a half-drawn form; a writer with buffer size 0 has nothing
            // held back, so it is left alone.
            if (out != null && out.getBufferSize() != 0) {
                out.clearBuffer();
            }
            // Only a page context that was created can report the failure; with no error page
            // passed in, it is handled by the page context rather than forwarded to a page of this
            // application.
            if (pageContext != null) pageContext.handlePageException(t);
        }
        finally { if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
    /**
     * Runs the outermost page tag, which has an access check, a reload URL and an onload handler,
     * and whose body holds the script, breadcrumb, error and message blocks and the form. It
     * returns true when the rest of the page must be skipped, and false after the handler has gone
     * back to its pool.
     */
    private boolean _jspx_meth_fs_page_0(PageContext _jspx_page_context)
        throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        PageTag _jspx_th_fs_page_0 = (PageTag)this._jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.get(PageTag.class);
        _jspx_th_fs_page_0.setPageContext(_jspx_page_context);
        // The page tag is top level, so it has no parent; every other handler below is given its
        // enclosing handler as parent, which is how a nested tag can reach the tag around it.
        _jspx_th_fs_page_0.setParent(null);
        _jspx_th_fs_page_0.setCheckAccess("true");
        _jspx_th_fs_page_0.setReloadUrl("showLogConfig.do");
        // The onload value is a call to the load function declared in the script written below, so
        // renaming that function means changing this string as well.
        _jspx_th_fs_page_0.setOnLoad("load()");
        // Per the JSP tag contract, 0 (SKIP_BODY) skips the body, 1 (EVAL_BODY_INCLUDE) writes the
        // body straight to the current writer, and 2 (EVAL_BODY_BUFFERED) asks for the body to be
        // captured in a buffer first.
        int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
        if (_jspx_eval_fs_page_0 != 0) {
            if (_jspx_eval_fs_page_0 != 1) {
                // pushBody makes a new BodyContent the page context's current writer, so every
                // nested helper, each of which fetches its own writer with getOut, writes into
                // this buffer for the page handler to process instead of to the response.
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_page_0.setBodyContent((BodyContent)out);
                // doInitBody runs once, after the buffer is attached and before the first pass
                // over the body.
                _jspx_th_fs_page_0.doInitBody();
            }
            // Each pass writes the entire body again; a handler that returns EVAL_BODY_AGAIN from
            // doAfterBody would get the script and the form written twice.
            do {
                out.write(10);
                // The script's first function disables the filterCodes radios, the codes textarea
                // and the patternMatch select whenever the includeCodes checkbox is cleared. The
                // for-loop condition is split across this write and the next, but both land one
                // after the other in the same writer, so the browser receives one unbroken script.
                out.write("<script type=\"text/javascript\">\n   function toggleCodesTextArea() {\n       const disable = !document.logConfigForm.includeCodes.checked;\n       const filterCodes = document.getElementsByName(\"filterCodes\");\n       for (let i = 0; i ");
                out.write("< filterCodes.length; i++) {\n           const radioElement = filterCodes[i];\n           radioElement.disabled = disable;\n       }\n       document.logConfigForm.codes.disabled = disable;\n       document.logConfigForm.patternMatch.disabled = disable;\n   }\n\n   function toggleBackup() {\n       const form = document.logConfigForm;\n       form.backupPolicy.disabled = !form.backup.checked;\n   }\n\n   function toggleLogEnabled() {\n       const eventLogEnabled = jQuery('#eventLogEnabled').is(':not(:disabled):checked');\n       jQuery('#filterEvents').prop('disabled', !eventLogEnabled);\n       toggleFilterEvents();\n   }\n\n   function toggleFilterEvents() {\n       const enabled = jQuery('#filterEvents').is(':not(:disabled):checked');\n       jQuery('#httpCodes').prop('disabled', !enabled);\n   }\n\n   function toggleObfuscationPatternMatch() {\n       const form = document.logConfigForm;\n       form.obfuscatePatternMatch.disabled = !form.obfuscateLogs.checked;\n   }\n\n   function load() {\n     toggleCodesTextArea();\n     toggleBackup();\n");
                // load applies all four rules once when the page opens, so each field starts in
                // the state that matches the checkboxes as rendered, before the user changes
                // anything.
                out.write("     toggleObfuscationPatternMatch();\n     toggleLogEnabled();\n   }\n");
                out.write("</script>\n");
                // Each sibling helper runs only if the previous one did not ask to stop the page,
                // so breadcrumb, error block, message block and form always appear in this order.
                if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_page_0, _jspx_page_context)) return true;
                out.write("\n");
                if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, _jspx_page_context)) return true;
                out.write("\n");
                if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, _jspx_page_context)) return true;
                out.write("\n");
                if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, _jspx_page_context)) return true;
                out.write("\n");
                int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                // 2 is EVAL_BODY_AGAIN; any other value from doAfterBody ends the loop after this
                // pass.
                if (evalDoAfterBody != 2)
                    break;
            } while (true);
            // The body is popped only if it was pushed, which restores the enclosing writer as the
            // page context's out for whatever follows.
            if (_jspx_eval_fs_page_0 != 1) {
                out = _jspx_page_context.popBody();
            }
        }
        // 5 is SKIP_PAGE. The handler is then not returned to the pool, and true tells the caller
        // to stop writing.
        if (_jspx_th_fs_page_0.doEndTag() == 5) return true;
        // Only a handler that ended normally goes back to the pool; false tells the caller to
        // carry on with the next sibling.
        this._jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.reuse(_jspx_th_fs_page_0); return false;
    }

    /**
     * Emits the breadcrumb under the page handler, keyed by the message key logConfig.title; the
     * tag takes no body, so doStartTag's result is ignored and only doEndTag's can stop the page.
     */
    private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag)this._jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(BreadcrumbTag.class);
        _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_breadcrumb_0.setMessageKey("logConfig.title");
        _jspx_th_fs_breadcrumb_0.doStartTag();
        if (_jspx_th_fs_breadcrumb_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_0); return false;
    }

    /**
     * Placed ahead of the form so that any page-level errors appear above the fields; the handler
     * is given no attributes, only its page context and its parent.
     */
    private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag)this._jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
        _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_ifErrors_0.doStartTag();
        if (_jspx_th_fs_ifErrors_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0); return false;
    }

    /**
     * The message counterpart of the error block, set up the same way with no attributes and
     * emitted right after it.
     */
    private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        IfMessagesTag _jspx_th_fs_ifMessages_0 = (IfMessagesTag)this._jspx_tagPool_fs_ifMessages_nobody.get(IfMessagesTag.class);
        _jspx_th_fs_ifMessages_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_ifMessages_0.doStartTag();
        if (_jspx_th_fs_ifMessages_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0); return false;
    }

    /**
     * Wraps the table in the form handler, named logConfigForm. That name is what the script uses
     * to reach document.logConfigForm, and it is also the root of every EL expression passed to
     * the tags below, so renaming it means changing all of those strings.
     */
    private boolean _jspx_meth_fs_form_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        FormTag _jspx_th_fs_form_0 = (FormTag)this._jspx_tagPool_fs_form_name.get(FormTag.class);
        _jspx_th_fs_form_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_form_0.setName("logConfigForm");
        int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
        if (_jspx_eval_fs_form_0 != 0) {
            // As with the page tag, a buffered body gets its own BodyContent, and the table helper
            // writes into it through getOut.
            if (_jspx_eval_fs_form_0 != 1) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_form_0.setBodyContent((BodyContent)out);
                _jspx_th_fs_form_0.doInitBody();
            }
            do {
                out.write(10);
                if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, _jspx_page_context)) return true;
                out.write(10);
                int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
            if (_jspx_eval_fs_form_0 != 1) {
                out = _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_form_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0); return false;
    }

    /**
     * Builds the form's single table (form set to "yes", width 50%), containing every row, the
     * spacers and the footer. This handler has no buffering branch: whatever its doStartTag
     * returns, a non-zero value sends the body straight to the current writer.
     */
    private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        TableTag _jspx_th_fs_table_0 = (TableTag)this._jspx_tagPool_fs_table_width_form.get(TableTag.class);
        _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_table_0.setForm("yes");
        _jspx_th_fs_table_0.setWidth("50%");
        int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
        if (_jspx_eval_fs_table_0 != 0) {
            do {
                out.write("\n    ");
                // The configuration section: its heading, then key pair, download format,
                // compression, file size, display length, global level, record compression and
                // backup rows, in that order.
                if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_7(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n\n    ");

                // The backup policy row, then the event log checkbox and the event filter row with
                // its HTTP code list.
                if (_jspx_meth_fs_tr_9(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_11(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                // A spacer, then the audit log section: heading, level and lifespan.
                if (_jspx_meth_fs_tableRowSpacer_0(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_12(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_13(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_14(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");

                if (_jspx_meth_fs_tableRowSpacer_1(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");

                if (_jspx_meth_fs_tr_15(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_16(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_17(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_18(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_19(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_20(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n\n    ");
                if (_jspx_meth_fs_tr_21(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_22(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_23(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                // A spacer, then the access log section: heading, level and lifespan.
                if (_jspx_meth_fs_tableRowSpacer_2(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");

                if (_jspx_meth_fs_tr_24(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_25(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_26(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    \n    ");

                // A spacer, then the AI log section: heading, enable checkbox and lifespan.
                if (_jspx_meth_fs_tableRowSpacer_3(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    \n    ");

                if (_jspx_meth_fs_tr_27(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_28(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    ");

                if (_jspx_meth_fs_tr_29(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write("\n    \n    ");
                // The footer, holding the save button, is written inside the table after the last
                // row.
                if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, _jspx_page_context)) return true;
                out.write(10);
                int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        // A SKIP_PAGE result here stops the page before the form helper writes its closing text.
        if (_jspx_th_fs_table_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0); return false;
    }

    /**
     * First heading row, taken from the header pool with header set to "yes"; its single th spans
     * both columns, the labels and the fields.
     */
    private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_0 = (TrTag)this._jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_0.setHeader("yes");
        int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
        if (_jspx_eval_fs_tr_0 != 0) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, _jspx_page_context)) return true;
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0); return false;
    }

    /**
     * fmt:message looks up logConfig.configuration in the resource bundle for the request and
     * writes the text; with no entry for the key, JSTL writes the key between ??? markers.
     */
    private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_0 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_0.setKey("logConfig.configuration");
        _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_th_fmt_message_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0); return false;
    }

    /**
     * Key pair row: label in the first cell, select in the second, with no error tag.
     */
    private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_1 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, _jspx_page_context)) return true;
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_1, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1); return false;
    }

    /**
     * inputName keyPair matches the name given to the select in this same row.
     */
    private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_0 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_label_0.setMessageKey("logConfig.keyPair");
        _jspx_th_fs_label_0.setInputName("keyPair");
        _jspx_th_fs_label_0.doStartTag();
        if (_jspx_th_fs_label_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0); return false;
    }

    /**
     * The only select that uses referenceId and displayName as its property names; every other
     * select on the page uses first and second. The collection comes from the EL expression
     * logConfigForm.keyPairs, and the edit link base ends in a name query parameter.
     */
    private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_0 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_select_0.setName("keyPair");
        _jspx_th_fs_select_0.setCollection("${logConfigForm.keyPairs}");
        _jspx_th_fs_select_0.setValueProperty("referenceId");
        _jspx_th_fs_select_0.setLabelProperty("displayName");
        _jspx_th_fs_select_0.setEditHref("/showKey.do?name=");
        _jspx_th_fs_select_0.doStartTag();
        if (_jspx_th_fs_select_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_0); return false;
    }

    /**
     * Download format row: label and select, with no error tag.
     */
    private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_2 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_2, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_2, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2); return false;
    }

    private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_1 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_label_1.setMessageKey("logConfig.downloadFormat");
        _jspx_th_fs_label_1.setInputName("downloadFormat");
        _jspx_th_fs_label_1.doStartTag();
        if (_jspx_th_fs_label_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1); return false;
    }

    /**
     * Reads logConfigForm.downloadFormats using the properties first and second, with the second
     * one passed as labelMessageKeyProperty rather than labelProperty.
     */
    private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_1 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_select_1.setName("downloadFormat");
        _jspx_th_fs_select_1.setCollection("${logConfigForm.downloadFormats}");
        _jspx_th_fs_select_1.setValueProperty("first");
        _jspx_th_fs_select_1.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_1); return false;
    }

    /**
     * Compression row: a label in the first cell, and in the second, a nowrap cell holding two
     * radio/label pairs, zip first and then gzip.
     */
    private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_3 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
        if (_jspx_eval_fs_tr_3 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_3, _jspx_page_context)) return true;
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n            ");
                if (_jspx_meth_fs_input_0(_jspx_th_fs_tr_3, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_3, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_input_1(_jspx_th_fs_tr_3, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_3, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3); return false;
    }

    /**
     * Unlike the other radio labels, this one targets the group name compressionMode rather than
     * either radio's id.
     */
    private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_2 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_label_2.setInputName("compressionMode");
        _jspx_th_fs_label_2.setMessageKey("logConfig.compressionMode");
        _jspx_th_fs_label_2.doStartTag();
        if (_jspx_th_fs_label_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2); return false;
    }

    /**
     * Both radios share the name compressionMode, so a browser submits only the checked one; for
     * example, choosing this radio posts compressionMode=2.
     */
    private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_0 = (InputTag)this._jspx_tagPool_fs_input_value_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_0.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_input_0.setId("logConfigZip");
        _jspx_th_fs_input_0.setType("radio");
        _jspx_th_fs_input_0.setName("compressionMode");
        _jspx_th_fs_input_0.setValue("2");
        _jspx_th_fs_input_0.doStartTag();
        if (_jspx_th_fs_input_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_fs_input_0); return false;
    }

    /**
     * inputName here is logConfigZip, the id of the radio just before it, not the group name;
     * withColon is switched off for this label.
     */
    private boolean _jspx_meth_fs_label_3(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_3 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_label_3.setWithColon(false);
        _jspx_th_fs_label_3.setInputName("logConfigZip");
        _jspx_th_fs_label_3.setMessageKey("logConfig.zip");
        _jspx_th_fs_label_3.doStartTag();
        if (_jspx_th_fs_label_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3); return false;
    }

    /**
     * The gzip radio differs from the zip radio only in id and value; choosing it posts
     * compressionMode=1.
     */
    private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_1 = (InputTag)this._jspx_tagPool_fs_input_value_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_1.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_input_1.setId("logConfigGZip");
        _jspx_th_fs_input_1.setType("radio");
        _jspx_th_fs_input_1.setName("compressionMode");
        _jspx_th_fs_input_1.setValue("1");
        _jspx_th_fs_input_1.doStartTag();
        if (_jspx_th_fs_input_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_fs_input_1); return false;
    }

    /**
     * Targets the gzip radio by its id logConfigGZip, again with no colon.
     */
    private boolean _jspx_meth_fs_label_4(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_4 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_label_4.setWithColon(false);
        _jspx_th_fs_label_4.setInputName("logConfigGZip");
        _jspx_th_fs_label_4.setMessageKey("logConfig.gzip");
        _jspx_th_fs_label_4.doStartTag();
        if (_jspx_th_fs_label_4.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4); return false;
    }

    /**
     * Log file size row: label in one cell, text field and its error in the other.
     */
    private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_4 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
        if (_jspx_eval_fs_tr_4 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_4, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_2(_jspx_th_fs_tr_4, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_4, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_4.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4); return false;
    }

    private boolean _jspx_meth_fs_label_5(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_5 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_label_5.setMessageKey("logConfig.logFileSize");
        _jspx_th_fs_label_5.setInputName("logFileSize");
        _jspx_th_fs_label_5.doStartTag();
        if (_jspx_th_fs_label_5.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5); return false;
    }

    /**
     * Size is passed as the string "4"; no script touches this field.
     */
    private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_2 = (InputTag)this._jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_input_2.setType("text");
        _jspx_th_fs_input_2.setName("logFileSize");
        _jspx_th_fs_input_2.setSize("4");
        _jspx_th_fs_input_2.doStartTag();
        if (_jspx_th_fs_input_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2); return false;
    }

    /**
     * inputName matches the text field's name, logFileSize, which ties the error shown here to
     * that field.
     */
    private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_0 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_error_0.setInputName("logFileSize");
        _jspx_th_fs_error_0.doStartTag();
        if (_jspx_th_fs_error_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0); return false;
    }

    /**
     * Display max length row, built exactly like the file size row.
     */
    private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_5 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_label_6(_jspx_th_fs_tr_5, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_5, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_5, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_5.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5); return false;
    }

    private boolean _jspx_meth_fs_label_6(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context) throws Throwable
    {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_6 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_6.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_label_6.setMessageKey("logConfig.displayMaxLength");
        _jspx_th_fs_label_6.setInputName("displayMaxLength");
        _jspx_th_fs_label_6.doStartTag();
        if (_jspx_th_fs_label_6.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_6); return false;
    }

    /**
     * A size-4 text field named displayMaxLength, drawn from the same pool as the file size field.
     */
    private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_3 = (InputTag)this._jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_input_3.setType("text");
        _jspx_th_fs_input_3.setName("displayMaxLength");
        _jspx_th_fs_input_3.setSize("4");
        _jspx_th_fs_input_3.doStartTag();
        if (_jspx_th_fs_input_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_3); return false;
    }

    /**
     * Shows errors recorded under displayMaxLength beside its field.
     */
    private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_1 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_error_1.setInputName("displayMaxLength");
        _jspx_th_fs_error_1.doStartTag();
        if (_jspx_th_fs_error_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1); return false;
    }

    /**
     * Global log level row: label and select, with no error tag.
     */
    private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_6 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_7(_jspx_th_fs_tr_6, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_2(_jspx_th_fs_tr_6, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6); return false;
    }

    private boolean _jspx_meth_fs_label_7(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_7 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_label_7.setMessageKey("logConfig.globalLogLevel");
        _jspx_th_fs_label_7.setInputName("globalLogLevel");
        _jspx_th_fs_label_7.doStartTag();
        if (_jspx_th_fs_label_7.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7); return false;
    }

    /**
     * Reads logConfigForm.logLevels, the same collection the otherwise branches of the audit,
     * system and access level choices fall back to.
     */
    private boolean _jspx_meth_fs_select_2(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_2 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_select_2.setName("globalLogLevel");
        _jspx_th_fs_select_2.setCollection("${logConfigForm.logLevels}");
        _jspx_th_fs_select_2.setValueProperty("first");
        _jspx_th_fs_select_2.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_2.doStartTag();
        if (_jspx_th_fs_select_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_2); return false;
    }

    /**
     * Record compression row: a single cell spanning both columns, with the checkbox first and its
     * label after it.
     */
    private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_7 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
        if (_jspx_eval_fs_tr_7 != 0) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_7, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_label_8(_jspx_th_fs_tr_7, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_7.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7); return false;
    }

    /**
     * id and name are both compressLogRecords, and no script function refers to this checkbox.
     */
    private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_4 = (InputTag)this._jspx_tagPool_fs_input_type_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_input_4.setId("compressLogRecords");
        _jspx_th_fs_input_4.setType("checkbox");
        _jspx_th_fs_input_4.setName("compressLogRecords");
        _jspx_th_fs_input_4.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_4.doStartTag();
        if (_jspx_th_fs_input_4.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_4); return false;
    }

    /**
     * The only label that sets titleKey together with withColon, hence its own pool; it targets
     * the checkbox by its id.
     */
    private boolean _jspx_meth_fs_label_8(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_8 = (LabelTag)this._jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_label_8.setWithColon(false);
        _jspx_th_fs_label_8.setInputName("compressLogRecords");
        _jspx_th_fs_label_8.setTitleKey("logConfig.compressLogRecords.desc");
        _jspx_th_fs_label_8.setMessageKey("logConfig.compressLogRecords");
        _jspx_th_fs_label_8.doStartTag();
        if (_jspx_th_fs_label_8.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8); return false;
    }

    /**
     * Backup row: the checkbox and its label share one cell, with no colspan, unlike the record
     * compression row above it.
     */
    private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_8 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
        if (_jspx_eval_fs_tr_8 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_8, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_label_9(_jspx_th_fs_tr_8, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_8.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8); return false;
    }

    /**
     * No id is set here; the script reaches this checkbox through the form as form.backup.
     * Changing it calls toggleBackup, which enables or disables the backup policy select.
     */
    private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_5 = (InputTag)this._jspx_tagPool_fs_input_type_onChange_name_disabled_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_input_5.setType("checkbox");
        _jspx_th_fs_input_5.setName("backup");
        _jspx_th_fs_input_5.setOnChange("toggleBackup()");
        // Passed as an EL string; empty is true when backupPolicyDropdown is null or an empty
        // collection, map, array or string. That is the same collection the backup policy select
        // in the next row lists.
        _jspx_th_fs_input_5.setDisabled("${empty logConfigForm.backupPolicyDropdown}");
        _jspx_th_fs_input_5.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_5.doStartTag();
        if (_jspx_th_fs_input_5.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_onChange_name_disabled_classAttribute_nobody.reuse(_jspx_th_fs_input_5); return false;
    }

    /**
     * inputName backup is the checkbox's name, since that checkbox has no id set.
     */
    private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_9 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_label_9.setMessageKey("logConfig.backupLogs");
        _jspx_th_fs_label_9.setInputName("backup");
        _jspx_th_fs_label_9.setWithColon(false);
        _jspx_th_fs_label_9.doStartTag();
        if (_jspx_th_fs_label_9.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9); return false;
    }

    /**
     * Backup policy row, the one row with a class attribute (backupPolicy), which is why it draws
     * from its own pool.
     */
    private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_9 = (TrTag)this._jspx_tagPool_fs_tr_classAttribute.get(TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_9.setClassAttribute("backupPolicy");
        int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
        if (_jspx_eval_fs_tr_9 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_label_10(_jspx_th_fs_tr_9, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_select_3(_jspx_th_fs_tr_9, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_error_2(_jspx_th_fs_tr_9, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_9.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr_classAttribute.reuse(_jspx_th_fs_tr_9); return false;
    }

    private boolean _jspx_meth_fs_label_10(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_10 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_10.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_label_10.setMessageKey("logConfig.backupPolicy");
        _jspx_th_fs_label_10.setInputName("backupPolicy");
        _jspx_th_fs_label_10.doStartTag();
        if (_jspx_th_fs_label_10.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_10); return false;
    }

    /**
     * Lists logConfigForm.backupPolicyDropdown with first and second, but as a plain
     * labelProperty; its edit link base is a path ending in a slash rather than a query parameter.
     * toggleBackup disables this select by its name, backupPolicy.
     */
    private boolean _jspx_meth_fs_select_3(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_3 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_select_3.setName("backupPolicy");
        _jspx_th_fs_select_3.setCollection("${logConfigForm.backupPolicyDropdown}");
        _jspx_th_fs_select_3.setValueProperty("first");
        _jspx_th_fs_select_3.setLabelProperty("second");
        _jspx_th_fs_select_3.setEditHref("/webadmin/backup/BackupPolicy/");
        _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3); return false;
    }

    /**
     * Shows errors recorded under backupPolicy.
     */
    private boolean _jspx_meth_fs_error_2(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_2 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_error_2.setInputName("backupPolicy");
        _jspx_th_fs_error_2.doStartTag();
        if (_jspx_th_fs_error_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2); return false;
    }

    /**
     * Event log row: a single cell spanning both columns, with checkbox and label.
     */
    private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_10 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
        if (_jspx_eval_fs_tr_10 != 0) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_10, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_label_11(_jspx_th_fs_tr_10, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_10.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10); return false;
    }

    /**
     * The id eventLogEnabled is what toggleLogEnabled selects with jQuery, and changing the box
     * calls that function, which cascades to filterEvents and httpCodes.
     */
    private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_6 = (InputTag)this._jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_input_6.setId("eventLogEnabled");
        _jspx_th_fs_input_6.setType("checkbox");
        _jspx_th_fs_input_6.setName("eventLogEnabled");
        _jspx_th_fs_input_6.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_6.setOnChange("toggleLogEnabled()");
        _jspx_th_fs_input_6.doStartTag();
        if (_jspx_th_fs_input_6.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_6); return false;
    }

    /**
     * Targets the checkbox by id; it matches the checkbox's name here, so either would point to
     * the same element.
     */
    private boolean _jspx_meth_fs_label_11(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_11 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_11.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_label_11.setWithColon(false);
        _jspx_th_fs_label_11.setInputName("eventLogEnabled");
        _jspx_th_fs_label_11.setMessageKey("logConfig.eventLogEnabled");
        _jspx_th_fs_label_11.doStartTag();
        if (_jspx_th_fs_label_11.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_11); return false;
    }

    /**
     * Event filter row: the first cell, with classes align-top and indented, holds the
     * filterEvents checkbox and label; the second holds the HTTP code textarea and its error.
     */
    private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_11 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_11.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
        if (_jspx_eval_fs_tr_11 != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"align-top indented\">\n            ");
                if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_11, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_label_12(_jspx_th_fs_tr_11, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_11, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_3(_jspx_th_fs_tr_11, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_11.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11); return false;
    }

    /**
     * The id filterEvents is selected by both toggleLogEnabled and toggleFilterEvents; changing
     * the box calls toggleFilterEvents, which enables httpCodes only while this box is enabled and
     * checked.
     */
    private boolean _jspx_meth_fs_input_7(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_7 = (InputTag)this._jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_input_7.setId("filterEvents");
        _jspx_th_fs_input_7.setType("checkbox");
        _jspx_th_fs_input_7.setName("filterEvents");
        _jspx_th_fs_input_7.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_7.setOnChange("toggleFilterEvents()");
        _jspx_th_fs_input_7.doStartTag();
        if (_jspx_th_fs_input_7.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_7); return false;
    }

    /**
     * The only label that sets titleKey without withColon, hence its own pool.
     */
    private boolean _jspx_meth_fs_label_12(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_12 = (LabelTag)this._jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_12.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_12.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_label_12.setTitleKey("logConfig.excludeHttpCodes.title");
        _jspx_th_fs_label_12.setInputName("filterEvents");
        _jspx_th_fs_label_12.setMessageKey("logConfig.excludeHttpCodes");
        _jspx_th_fs_label_12.doStartTag();
        if (_jspx_th_fs_label_12.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_12); return false;
    }

    /**
     * rows and columns are passed as ints (5 and 40), and the placeholder is a message key. The
     * script finds this field through the selector #httpCodes.
     */
    private boolean _jspx_meth_fs_textarea_0(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag)this._jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.get(TextareaTag.class);
        _jspx_th_fs_textarea_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_textarea_0.setName("httpCodes");
        _jspx_th_fs_textarea_0.setRows(5);
        _jspx_th_fs_textarea_0.setColumns(40);
        _jspx_th_fs_textarea_0.setPlaceholderMessageKey("logConfig.excludeHttpCodes.placeHolder");
        _jspx_th_fs_textarea_0.doStartTag();
        if (_jspx_th_fs_textarea_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.reuse(_jspx_th_fs_textarea_0); return false;
    }

    /**
     * Shows errors recorded under httpCodes, below the textarea.
     */
    private boolean _jspx_meth_fs_error_3(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_3 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_3.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_error_3.setInputName("httpCodes");
        _jspx_th_fs_error_3.doStartTag();
        if (_jspx_th_fs_error_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3); return false;
    }

    /**
     * A spacer row with no attributes, separating the event log rows from the audit section.
     */
    private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag)this._jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
        _jspx_th_fs_tableRowSpacer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tableRowSpacer_0.doStartTag();
        if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0); return false;
    }

    /**
     * Audit section heading, from the header pool like the other four headings.
     */
    private boolean _jspx_meth_fs_tr_12(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_12 = (TrTag)this._jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_12.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_12.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_12.setHeader("yes");
        int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
        if (_jspx_eval_fs_tr_12 != 0) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_12, _jspx_page_context)) return true;
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_12.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_12); return false;
    }

    /**
     * Looks up the heading text under the key logConfig.auditLog.
     */
    private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_1 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fmt_message_1.setKey("logConfig.auditLog");
        _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1); return false;
    }

    /**
     * Audit level row: a label, then a JSTL choose that picks one of two selects.
     */
    private boolean _jspx_meth_fs_tr_13(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_13 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_13.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_13.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
        if (_jspx_eval_fs_tr_13 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_13(_jspx_th_fs_tr_13, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_c_choose_0(_jspx_th_fs_tr_13, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_13.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13); return false;
    }

    /**
     * The key logConfig.logLevel is shared by the audit, system and access level labels; only
     * inputName differs between them.
     */
    private boolean _jspx_meth_fs_label_13(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_13 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_13.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_13.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fs_label_13.setMessageKey("logConfig.logLevel");
        _jspx_th_fs_label_13.setInputName("auditLogLevel");
        _jspx_th_fs_label_13.doStartTag();
        if (_jspx_th_fs_label_13.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_13); return false;
    }

    /**
     * Both the when and the otherwise helpers are called on every pass; the choose handler records
     * whether a when branch has already run, so at most one of them writes its select.
     */
    private boolean _jspx_meth_c_choose_0(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        ChooseTag _jspx_th_c_choose_0 = (ChooseTag)this._jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_0.setParent(_jspx_th_fs_tr_13);
        int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
        if (_jspx_eval_c_choose_0 != 0) {
            do {
                out.write("\n                ");
                if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context)) return true;
                out.write("\n                ");
                if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context)) return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_choose_0.doEndTag() == 5) return true;
        this._jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0); return false;
    }

    /**
     * This WhenTag comes from the EL package, so the test string is evaluated by the handler
     * itself; a true result renders the body and marks the enclosing choose as settled.
     */
    private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        WhenTag _jspx_th_c_when_0 = (WhenTag)this._jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_0.setPageContext(_jspx_page_context);
        _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
        _jspx_th_c_when_0.setTest("${logConfigForm.auditLogLevelInternal}");
        int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
        if (_jspx_eval_c_when_0 != 0) {
            do {
                out.write("\n                    ");
                if (_jspx_meth_fs_select_4(_jspx_th_c_when_0, _jspx_page_context)) return true;
                out.write("\n                ");
                int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_when_0.doEndTag() == 5) return true;
        this._jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0); return false;
    }

    /**
     * Lists logConfigForm.logLevelsInternal when auditLogLevelInternal is true.
     */
    private boolean _jspx_meth_fs_select_4(Tag _jspx_th_c_when_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_4 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_4.setParent(_jspx_th_c_when_0);
        _jspx_th_fs_select_4.setName("auditLogLevel");
        _jspx_th_fs_select_4.setCollection("${logConfigForm.logLevelsInternal}");
        _jspx_th_fs_select_4.setValueProperty("first");
        _jspx_th_fs_select_4.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_4.doStartTag();
        if (_jspx_th_fs_select_4.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_4); return false;
    }

    /**
     * Renders its body only if no when branch in the same choose has run.
     */
    private boolean _jspx_meth_c_otherwise_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag)this._jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
        _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
        _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
        int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
        if (_jspx_eval_c_otherwise_0 != 0) {
            do {
                out.write("\n                    ");
                if (_jspx_meth_fs_select_5(_jspx_th_c_otherwise_0, _jspx_page_context)) return true;
                out.write("\n                ");
                int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_otherwise_0.doEndTag() == 5) return true;
        this._jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0); return false;
    }

    /**
     * Same name as the when-branch select, so the form posts one auditLogLevel field either way.
     * Example: if auditLogLevelInternal is false, the when branch skips its body and this select
     * lists logConfigForm.logLevels instead.
     */
    private boolean _jspx_meth_fs_select_5(Tag _jspx_th_c_otherwise_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_5 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_5.setParent(_jspx_th_c_otherwise_0);
        _jspx_th_fs_select_5.setName("auditLogLevel");
        _jspx_th_fs_select_5.setCollection("${logConfigForm.logLevels}");
        _jspx_th_fs_select_5.setValueProperty("first");
        _jspx_th_fs_select_5.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_5.doStartTag();
        if (_jspx_th_fs_select_5.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_5); return false;
    }

    /**
     * Audit lifespan row: label, text field and error.
     */
    private boolean _jspx_meth_fs_tr_14(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_14 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_14.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_14.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
        if (_jspx_eval_fs_tr_14 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_14(_jspx_th_fs_tr_14, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_8(_jspx_th_fs_tr_14, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_4(_jspx_th_fs_tr_14, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_14.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_14); return false;
    }

    /**
     * The key logConfig.logLifespan is shared by all four lifespan labels (audit, system, access,
     * AI); only inputName differs.
     */
    private boolean _jspx_meth_fs_label_14(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_14 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_14.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_14.setParent(_jspx_th_fs_tr_14);
        _jspx_th_fs_label_14.setMessageKey("logConfig.logLifespan");
        _jspx_th_fs_label_14.setInputName("auditLogLifespan");
        _jspx_th_fs_label_14.doStartTag();
        if (_jspx_th_fs_label_14.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_14); return false;
    }

    /**
     * A size-4 text field named auditLogLifespan.
     */
    private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_8 = (InputTag)this._jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_14);
        _jspx_th_fs_input_8.setType("text");
        _jspx_th_fs_input_8.setName("auditLogLifespan");
        _jspx_th_fs_input_8.setSize("4");
        _jspx_th_fs_input_8.doStartTag();
        if (_jspx_th_fs_input_8.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_8); return false;
    }

    /**
     * Shows errors recorded under auditLogLifespan.
     */
    private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_4 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_14);
        _jspx_th_fs_error_4.setInputName("auditLogLifespan");
        _jspx_th_fs_error_4.doStartTag();
        if (_jspx_th_fs_error_4.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4); return false;
    }

    /**
     * A spacer between the audit and system sections.
     */
    private boolean _jspx_meth_fs_tableRowSpacer_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        TableRowSpacerTag _jspx_th_fs_tableRowSpacer_1 = (TableRowSpacerTag)this._jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
        _jspx_th_fs_tableRowSpacer_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_tableRowSpacer_1.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tableRowSpacer_1.doStartTag();
        if (_jspx_th_fs_tableRowSpacer_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_1); return false;
    }

    /**
     * System section heading.
     */
    private boolean _jspx_meth_fs_tr_15(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_15 = (TrTag)this._jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_15.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_15.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_15.setHeader("yes");
        int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
        if (_jspx_eval_fs_tr_15 != 0) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_15, _jspx_page_context)) return true;
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_15.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_15); return false;
    }

    /**
     * Looks up the heading text under the key logConfig.systemLog.
     */
    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_2 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_15);
        _jspx_th_fmt_message_2.setKey("logConfig.systemLog");
        _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2); return false;
    }

    /**
     * System level row, built like the audit level row, with its own choose.
     */
    private boolean _jspx_meth_fs_tr_16(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_16 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_16.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_16.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_16 = _jspx_th_fs_tr_16.doStartTag();
        if (_jspx_eval_fs_tr_16 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_15(_jspx_th_fs_tr_16, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_c_choose_1(_jspx_th_fs_tr_16, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_16.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_16.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_16); return false;
    }

    /**
     * Shares the level text key and targets systemLogLevel.
     */
    private boolean _jspx_meth_fs_label_15(Tag _jspx_th_fs_tr_16, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_15 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_15.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_15.setParent(_jspx_th_fs_tr_16);
        _jspx_th_fs_label_15.setMessageKey("logConfig.logLevel");
        _jspx_th_fs_label_15.setInputName("systemLogLevel");
        _jspx_th_fs_label_15.doStartTag();
        if (_jspx_th_fs_label_15.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_15); return false;
    }

    /**
     * Picks between the internal and standard level lists for systemLogLevel, in the same way as
     * the audit choice.
     */
    private boolean _jspx_meth_c_choose_1(Tag _jspx_th_fs_tr_16, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        ChooseTag _jspx_th_c_choose_1 = (ChooseTag)this._jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_1.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_1.setParent(_jspx_th_fs_tr_16);
        int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
        if (_jspx_eval_c_choose_1 != 0) {
            do {
                out.write("\n                ");
                if (_jspx_meth_c_when_1(_jspx_th_c_choose_1, _jspx_page_context)) return true;
                out.write("\n                ");
                if (_jspx_meth_c_otherwise_1(_jspx_th_c_choose_1, _jspx_page_context)) return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_choose_1.doEndTag() == 5) return true;
        this._jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1); return false;
    }

    /**
     * Tests logConfigForm.systemLogLevelInternal.
     */
    private boolean _jspx_meth_c_when_1(Tag _jspx_th_c_choose_1, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        WhenTag _jspx_th_c_when_1 = (WhenTag)this._jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_1.setPageContext(_jspx_page_context);
        _jspx_th_c_when_1.setParent(_jspx_th_c_choose_1);
        _jspx_th_c_when_1.setTest("${logConfigForm.systemLogLevelInternal}");
        int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
        if (_jspx_eval_c_when_1 != 0) {
            do {
                out.write("\n                    ");
                if (_jspx_meth_fs_select_6(_jspx_th_c_when_1, _jspx_page_context)) return true;
                out.write("\n                ");
                int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_when_1.doEndTag() == 5) return true;
        this._jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1); return false;
    }

    /**
     * Internal level list under the name systemLogLevel.
     */
    private boolean _jspx_meth_fs_select_6(Tag _jspx_th_c_when_1, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_6 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_6.setParent(_jspx_th_c_when_1);
        _jspx_th_fs_select_6.setName("systemLogLevel");
        _jspx_th_fs_select_6.setCollection("${logConfigForm.logLevelsInternal}");
        _jspx_th_fs_select_6.setValueProperty("first");
        _jspx_th_fs_select_6.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_6.doStartTag();
        if (_jspx_th_fs_select_6.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_6); return false;
    }

    /**
     * Falls back when the system internal test is false.
     */
    private boolean _jspx_meth_c_otherwise_1(Tag _jspx_th_c_choose_1, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag)this._jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
        _jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
        _jspx_th_c_otherwise_1.setParent(_jspx_th_c_choose_1);
        int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
        if (_jspx_eval_c_otherwise_1 != 0) {
            do {
                out.write("\n                    ");
                if (_jspx_meth_fs_select_7(_jspx_th_c_otherwise_1, _jspx_page_context)) return true;
                out.write("\n                ");
                int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_otherwise_1.doEndTag() == 5) return true;
        this._jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1); return false;
    }

    /**
     * Standard level list under the same name, so exactly one systemLogLevel field is rendered.
     */
    private boolean _jspx_meth_fs_select_7(Tag _jspx_th_c_otherwise_1, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_7 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_7.setParent(_jspx_th_c_otherwise_1);
        _jspx_th_fs_select_7.setName("systemLogLevel");
        _jspx_th_fs_select_7.setCollection("${logConfigForm.logLevels}");
        _jspx_th_fs_select_7.setValueProperty("first");
        _jspx_th_fs_select_7.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_7.doStartTag();
        if (_jspx_th_fs_select_7.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_7); return false;
    }

    /**
     * System lifespan row: label, text field and error.
     */
    private boolean _jspx_meth_fs_tr_17(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_17 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_17.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_17.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_17 = _jspx_th_fs_tr_17.doStartTag();
        if (_jspx_eval_fs_tr_17 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_16(_jspx_th_fs_tr_17, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_9(_jspx_th_fs_tr_17, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_5(_jspx_th_fs_tr_17, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_17.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_17.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_17); return false;
    }

    /**
     * Targets systemLogLifespan with the shared lifespan text.
     */
    private boolean _jspx_meth_fs_label_16(Tag _jspx_th_fs_tr_17, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_16 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_16.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_16.setParent(_jspx_th_fs_tr_17);
        _jspx_th_fs_label_16.setMessageKey("logConfig.logLifespan");
        _jspx_th_fs_label_16.setInputName("systemLogLifespan");
        _jspx_th_fs_label_16.doStartTag();
        if (_jspx_th_fs_label_16.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_16); return false;
    }

    /**
     * A size-4 text field named systemLogLifespan.
     */
    private boolean _jspx_meth_fs_input_9(Tag _jspx_th_fs_tr_17, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_9 = (InputTag)this._jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_17);
        _jspx_th_fs_input_9.setType("text");
        _jspx_th_fs_input_9.setName("systemLogLifespan");
        _jspx_th_fs_input_9.setSize("4");
        _jspx_th_fs_input_9.doStartTag();
        if (_jspx_th_fs_input_9.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_9); return false;
    }

    /**
     * Shows errors recorded under systemLogLifespan.
     */
    private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_17, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_5 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_17);
        _jspx_th_fs_error_5.setInputName("systemLogLifespan");
        _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5); return false;
    }

    /**
     * Code filter row: a single cell spanning both columns, holding the includeCodes checkbox and
     * its label.
     */
    private boolean _jspx_meth_fs_tr_18(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_18 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_18.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_18.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_18 = _jspx_th_fs_tr_18.doStartTag();
        if (_jspx_eval_fs_tr_18 != 0) {
            do {
                out.write("\n      ");
                out.write("<td colspan=\"2\">\n        ");
                if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_18, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_label_17(_jspx_th_fs_tr_18, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_18.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_18.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_18); return false;
    }

    /**
     * Wired through onClick rather than onChange. The script reads it by name as
     * document.logConfigForm.includeCodes, while its label targets the id logConfigIncludeCodes.
     */
    private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_18, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_10 = (InputTag)this._jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_18);
        _jspx_th_fs_input_10.setId("logConfigIncludeCodes");
        _jspx_th_fs_input_10.setType("checkbox");
        _jspx_th_fs_input_10.setName("includeCodes");
        _jspx_th_fs_input_10.setOnClick("toggleCodesTextArea()");
        _jspx_th_fs_input_10.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_10.doStartTag();
        if (_jspx_th_fs_input_10.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_10); return false;
    }

    /**
     * Targets the checkbox by its id, which differs from its name includeCodes.
     */
    private boolean _jspx_meth_fs_label_17(Tag _jspx_th_fs_tr_18, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_17 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_17.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_17.setParent(_jspx_th_fs_tr_18);
        _jspx_th_fs_label_17.setWithColon(false);
        _jspx_th_fs_label_17.setInputName("logConfigIncludeCodes");
        _jspx_th_fs_label_17.setMessageKey("logConfig.includeCodes");
        _jspx_th_fs_label_17.doStartTag();
        if (_jspx_th_fs_label_17.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_17); return false;
    }

    /**
     * Include radio row: one cell with a radio and its label.
     */
    private boolean _jspx_meth_fs_tr_19(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_19 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_19.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_19.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_19 = _jspx_th_fs_tr_19.doStartTag();
        if (_jspx_eval_fs_tr_19 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_19, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_label_18(_jspx_th_fs_tr_19, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_19.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_19.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_19); return false;
    }

    /**
     * One of the two radios named filterCodes, which toggleCodesTextArea disables together.
     * Choosing Include posts filterCodes=false.
     */
    private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_11 = (InputTag)this._jspx_tagPool_fs_input_value_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_19);
        _jspx_th_fs_input_11.setId("logConfigInclude");
        _jspx_th_fs_input_11.setType("radio");
        _jspx_th_fs_input_11.setName("filterCodes");
        _jspx_th_fs_input_11.setValue("false");
        _jspx_th_fs_input_11.doStartTag();
        if (_jspx_th_fs_input_11.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_fs_input_11); return false;
    }

    /**
     * Targets the include radio by its id, logConfigInclude.
     */
    private boolean _jspx_meth_fs_label_18(Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_18 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_18.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_18.setParent(_jspx_th_fs_tr_19);
        _jspx_th_fs_label_18.setWithColon(false);
        _jspx_th_fs_label_18.setInputName("logConfigInclude");
        _jspx_th_fs_label_18.setMessageKey("logConfig.include");
        _jspx_th_fs_label_18.doStartTag();
        if (_jspx_th_fs_label_18.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_18); return false;
    }

    /**
     * Exclude radio row, built like the include row.
     */
    private boolean _jspx_meth_fs_tr_20(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_20 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_20.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_20.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_20 = _jspx_th_fs_tr_20.doStartTag();
        if (_jspx_eval_fs_tr_20 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_input_12(_jspx_th_fs_tr_20, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_label_19(_jspx_th_fs_tr_20, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_20.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_20.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_20); return false;
    }

    /**
     * Choosing Exclude posts filterCodes=true. When includeCodes is cleared, the script disables
     * both radios, and browsers do not submit disabled controls, so no filterCodes value is posted
     * at all.
     */
    private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_tr_20, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_12 = (InputTag)this._jspx_tagPool_fs_input_value_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_12.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_20);
        _jspx_th_fs_input_12.setId("logConfigExclude");
        _jspx_th_fs_input_12.setType("radio");
        _jspx_th_fs_input_12.setName("filterCodes");
        _jspx_th_fs_input_12.setValue("true");
        _jspx_th_fs_input_12.doStartTag();
        if (_jspx_th_fs_input_12.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_fs_input_12); return false;
    }

    /**
     * Targets the exclude radio by its id, logConfigExclude.
     */
    private boolean _jspx_meth_fs_label_19(Tag _jspx_th_fs_tr_20, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_19 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_19.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_19.setParent(_jspx_th_fs_tr_20);
        _jspx_th_fs_label_19.setWithColon(false);
        _jspx_th_fs_label_19.setInputName("logConfigExclude");
        _jspx_th_fs_label_19.setMessageKey("logConfig.exclude");
        _jspx_th_fs_label_19.doStartTag();
        if (_jspx_th_fs_label_19.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_19); return false;
    }

    /**
     * Code list row: the first cell holds plain heading text and the codes error, the second the
     * codes textarea.
     */
    private boolean _jspx_meth_fs_tr_21(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_21 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_21.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_21.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_21 = _jspx_th_fs_tr_21.doStartTag();
        if (_jspx_eval_fs_tr_21 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_21, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_error_6(_jspx_th_fs_tr_21, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_textarea_1(_jspx_th_fs_tr_21, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_21.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_21.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_21); return false;
    }

    /**
     * Writes the key logConfig.codes as plain text, with no label element, because this cell uses
     * fmt:message rather than the label tag.
     */
    private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_3 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_21);
        _jspx_th_fmt_message_3.setKey("logConfig.codes");
        _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3); return false;
    }

    /**
     * In this row the error sits in the first cell under the heading text, not beside the field as
     * in the other rows.
     */
    private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_6 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_21);
        _jspx_th_fs_error_6.setInputName("codes");
        _jspx_th_fs_error_6.doStartTag();
        if (_jspx_th_fs_error_6.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6); return false;
    }

    /**
     * A 5-by-40 textarea with no placeholder, hence a pool separate from the HTTP codes textarea;
     * toggleCodesTextArea disables it as document.logConfigForm.codes.
     */
    private boolean _jspx_meth_fs_textarea_1(Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        TextareaTag _jspx_th_fs_textarea_1 = (TextareaTag)this._jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(TextareaTag.class);
        _jspx_th_fs_textarea_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_textarea_1.setParent(_jspx_th_fs_tr_21);
        _jspx_th_fs_textarea_1.setName("codes");
        _jspx_th_fs_textarea_1.setRows(5);
        _jspx_th_fs_textarea_1.setColumns(40);
        _jspx_th_fs_textarea_1.doStartTag();
        if (_jspx_th_fs_textarea_1.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(_jspx_th_fs_textarea_1); return false;
    }

    /**
     * Pattern row: heading text and a select.
     */
    private boolean _jspx_meth_fs_tr_22(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_22 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_22.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_22.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_22 = _jspx_th_fs_tr_22.doStartTag();
        if (_jspx_eval_fs_tr_22 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_22, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_select_8(_jspx_th_fs_tr_22, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_22.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_22.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_22); return false;
    }

    /**
     * Writes the key logConfig.patternMatch as plain text.
     */
    private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_22, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_4 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_22);
        _jspx_th_fmt_message_4.setKey("logConfig.patternMatch");
        _jspx_th_fmt_message_4.doStartTag();
        if (_jspx_th_fmt_message_4.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4); return false;
    }

    /**
     * Lists logConfigForm.regexpDropdown with a null option keyed common.option.none, and links
     * items to the filter policy page; it is the patternMatch field that toggleCodesTextArea
     * disables.
     */
    private boolean _jspx_meth_fs_select_8(Tag _jspx_th_fs_tr_22, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_8 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_8.setParent(_jspx_th_fs_tr_22);
        _jspx_th_fs_select_8.setName("patternMatch");
        _jspx_th_fs_select_8.setCollection("${logConfigForm.regexpDropdown}");
        _jspx_th_fs_select_8.setValueProperty("first");
        _jspx_th_fs_select_8.setLabelProperty("second");
        _jspx_th_fs_select_8.setNullMessageKey("common.option.none");
        _jspx_th_fs_select_8.setEditHref("/showFilterPolicy.do?name=");
        _jspx_th_fs_select_8.doStartTag();
        if (_jspx_th_fs_select_8.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_8); return false;
    }

    private boolean _jspx_meth_fs_tr_23(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_23 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_23.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_23.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_23 = _jspx_th_fs_tr_23.doStartTag();
        if (_jspx_eval_fs_tr_23 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_13(_jspx_th_fs_tr_23, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_label_20(_jspx_th_fs_tr_23, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_9(_jspx_th_fs_tr_23, _jspx_page_context)) return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_7(_jspx_th_fs_tr_23, _jspx_page_context)) return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_23.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_23.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_23); return false;
    }

    private boolean _jspx_meth_fs_input_13(Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_13 = (InputTag)this._jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_13.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_13.setParent(_jspx_th_fs_tr_23);
        _jspx_th_fs_input_13.setId("obfuscateLogs");
        _jspx_th_fs_input_13.setType("checkbox");
        _jspx_th_fs_input_13.setName("obfuscateLogs");
        _jspx_th_fs_input_13.setOnClick("toggleObfuscationPatternMatch()");
        _jspx_th_fs_input_13.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_13.doStartTag();
        if (_jspx_th_fs_input_13.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_13); return false;
    }

    /**
     * Drawn from the plain label pool, so withColon is not set here, unlike the other checkbox
     * labels.
     */
    private boolean _jspx_meth_fs_label_20(Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_20 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_20.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_20.setParent(_jspx_th_fs_tr_23);
        _jspx_th_fs_label_20.setInputName("obfuscateLogs");
        _jspx_th_fs_label_20.setMessageKey("logConfig.obfuscateLogs");
        _jspx_th_fs_label_20.doStartTag();
        if (_jspx_th_fs_label_20.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_20); return false;
    }

    private boolean _jspx_meth_fs_select_9(Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_9 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_9.setParent(_jspx_th_fs_tr_23);
        _jspx_th_fs_select_9.setName("obfuscatePatternMatch");
        _jspx_th_fs_select_9.setCollection("${logConfigForm.regexpDropdown}");
        _jspx_th_fs_select_9.setValueProperty("first");
        _jspx_th_fs_select_9.setLabelProperty("second");
        _jspx_th_fs_select_9.setNullMessageKey("common.option.none");
        _jspx_th_fs_select_9.setEditHref("/showFilterPolicy.do?name=");
        _jspx_th_fs_select_9.doStartTag();
        if (_jspx_th_fs_select_9.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_9); return false;
    }

    private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_7 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_23);
        _jspx_th_fs_error_7.setInputName("obfuscateLogs");
        _jspx_th_fs_error_7.doStartTag();
        if (_jspx_th_fs_error_7.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7); return false;
    }

    private boolean _jspx_meth_fs_tableRowSpacer_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        TableRowSpacerTag _jspx_th_fs_tableRowSpacer_2 = (TableRowSpacerTag)this._jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
        _jspx_th_fs_tableRowSpacer_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_tableRowSpacer_2.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tableRowSpacer_2.doStartTag();
        if (_jspx_th_fs_tableRowSpacer_2.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_2); return false;
    }

    /**
     * Access section heading; here the th content is spread over its own lines, which only changes
     * whitespace.
     */
    private boolean _jspx_meth_fs_tr_24(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_24 = (TrTag)this._jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_24.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_24.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_24.setHeader("yes");
        int _jspx_eval_fs_tr_24 = _jspx_th_fs_tr_24.doStartTag();
        if (_jspx_eval_fs_tr_24 != 0) {
            do {
                out.write("\n      ");
                out.write("<th colspan=\"2\">\n        ");
                if (_jspx_meth_fmt_message_5(_jspx_th_fs_tr_24, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_24.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_24.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_24); return false;
    }

    /**
     * Looks up the heading text under the key logConfig.accessLog.
     */
    private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_24, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_5 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_24);
        _jspx_th_fmt_message_5.setKey("logConfig.accessLog");
        _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5); return false;
    }

    /**
     * Access level row, with its own choose between the two level lists.
     */
    private boolean _jspx_meth_fs_tr_25(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_25 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_25.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_25.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_25 = _jspx_th_fs_tr_25.doStartTag();
        if (_jspx_eval_fs_tr_25 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_label_21(_jspx_th_fs_tr_25, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_c_choose_2(_jspx_th_fs_tr_25, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_25.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_25.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_25); return false;
    }

    /**
     * Shares the level text key and targets accessLogLevel.
     */
    private boolean _jspx_meth_fs_label_21(Tag _jspx_th_fs_tr_25, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_21 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_21.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_21.setParent(_jspx_th_fs_tr_25);
        _jspx_th_fs_label_21.setMessageKey("logConfig.logLevel");
        _jspx_th_fs_label_21.setInputName("accessLogLevel");
        _jspx_th_fs_label_21.doStartTag();
        if (_jspx_th_fs_label_21.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_21); return false;
    }

    /**
     * Third level choice, for accessLogLevel, built like the audit and system ones.
     */
    private boolean _jspx_meth_c_choose_2(Tag _jspx_th_fs_tr_25, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        ChooseTag _jspx_th_c_choose_2 = (ChooseTag)this._jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_2.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_2.setParent(_jspx_th_fs_tr_25);
        int _jspx_eval_c_choose_2 = _jspx_th_c_choose_2.doStartTag();
        if (_jspx_eval_c_choose_2 != 0) {
            do {
                out.write("\n          ");
                if (_jspx_meth_c_when_2(_jspx_th_c_choose_2, _jspx_page_context)) return true;
                out.write("\n          ");

                if (_jspx_meth_c_otherwise_2(_jspx_th_c_choose_2, _jspx_page_context)) return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_choose_2.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_choose_2.doEndTag() == 5) return true;
        this._jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_2); return false;
    }

    /**
     * Tests logConfigForm.accessLogLevelInternal.
     */
    private boolean _jspx_meth_c_when_2(Tag _jspx_th_c_choose_2, PageContext _jspx_page_context) throws Throwable {
        JspWriter out = _jspx_page_context.getOut();

        WhenTag _jspx_th_c_when_2 = (WhenTag)this._jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_2.setPageContext(_jspx_page_context);
        _jspx_th_c_when_2.setParent(_jspx_th_c_choose_2);
        _jspx_th_c_when_2.setTest("${logConfigForm.accessLogLevelInternal}");
        int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
        if (_jspx_eval_c_when_2 != 0) {
            do {
                out.write("\n            ");
                if (_jspx_meth_fs_select_10(_jspx_th_c_when_2, _jspx_page_context)) return true;
                out.write("\n          ");
                int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_when_2.doEndTag() == 5) return true;
        this._jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2); return false;
    }

    /**
     * Internal level list under the name accessLogLevel.
     */
    private boolean _jspx_meth_fs_select_10(Tag _jspx_th_c_when_2, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_10 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_10.setParent(_jspx_th_c_when_2);
        _jspx_th_fs_select_10.setName("accessLogLevel");
        _jspx_th_fs_select_10.setCollection("${logConfigForm.logLevelsInternal}");
        _jspx_th_fs_select_10.setValueProperty("first");
        _jspx_th_fs_select_10.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_10.doStartTag();
        if (_jspx_th_fs_select_10.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_10); return false;
    }

    /**
     * Falls back when the access internal test is false.
     */
    private boolean _jspx_meth_c_otherwise_2(Tag _jspx_th_c_choose_2, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        OtherwiseTag _jspx_th_c_otherwise_2 = (OtherwiseTag)this._jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
        _jspx_th_c_otherwise_2.setPageContext(_jspx_page_context);
        _jspx_th_c_otherwise_2.setParent(_jspx_th_c_choose_2);
        int _jspx_eval_c_otherwise_2 = _jspx_th_c_otherwise_2.doStartTag();
        if (_jspx_eval_c_otherwise_2 != 0) {
            do {
                out.write("\n            ");
                if (_jspx_meth_fs_select_11(_jspx_th_c_otherwise_2, _jspx_page_context)) return true;
                out.write("\n          ");
                int evalDoAfterBody = _jspx_th_c_otherwise_2.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_c_otherwise_2.doEndTag() == 5) return true;
        this._jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_2); return false;
    }

    /**
     * Standard level list; it shares the name with the when-branch select so the form posts a
     * single accessLogLevel.
     */
    private boolean _jspx_meth_fs_select_11(Tag _jspx_th_c_otherwise_2, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        SelectTag _jspx_th_fs_select_11 = (SelectTag)this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_11.setParent(_jspx_th_c_otherwise_2);
        _jspx_th_fs_select_11.setName("accessLogLevel");
        _jspx_th_fs_select_11.setCollection("${logConfigForm.logLevels}");
        _jspx_th_fs_select_11.setValueProperty("first");
        _jspx_th_fs_select_11.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_11.doStartTag();
        if (_jspx_th_fs_select_11.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_11); return false;
    }

    /**
     * Access lifespan row: label, text field and error.
     */
    private boolean _jspx_meth_fs_tr_26(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_26 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_26.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_26.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_26 = _jspx_th_fs_tr_26.doStartTag();
        if (_jspx_eval_fs_tr_26 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_label_22(_jspx_th_fs_tr_26, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_input_14(_jspx_th_fs_tr_26, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_error_8(_jspx_th_fs_tr_26, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_26.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_26.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_26); return false;
    }

    /**
     * Targets accessLogLifespan with the shared lifespan text.
     */
    private boolean _jspx_meth_fs_label_22(Tag _jspx_th_fs_tr_26, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_22 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_22.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_22.setParent(_jspx_th_fs_tr_26);
        _jspx_th_fs_label_22.setMessageKey("logConfig.logLifespan");
        _jspx_th_fs_label_22.setInputName("accessLogLifespan");
        _jspx_th_fs_label_22.doStartTag();
        if (_jspx_th_fs_label_22.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_22); return false;
    }

    /**
     * A size-4 text field named accessLogLifespan.
     */
    private boolean _jspx_meth_fs_input_14(Tag _jspx_th_fs_tr_26, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_14 = (InputTag)this._jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_14.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_14.setParent(_jspx_th_fs_tr_26);
        _jspx_th_fs_input_14.setType("text");
        _jspx_th_fs_input_14.setName("accessLogLifespan");
        _jspx_th_fs_input_14.setSize("4");
        _jspx_th_fs_input_14.doStartTag();
        if (_jspx_th_fs_input_14.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_14); return false;
    }

    /**
     * Shows errors recorded under accessLogLifespan.
     */
    private boolean _jspx_meth_fs_error_8(Tag _jspx_th_fs_tr_26, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_8 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_8.setParent(_jspx_th_fs_tr_26);
        _jspx_th_fs_error_8.setInputName("accessLogLifespan");
        _jspx_th_fs_error_8.doStartTag();
        if (_jspx_th_fs_error_8.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_8); return false;
    }

    /**
     * A spacer between the access and AI sections.
     */
    private boolean _jspx_meth_fs_tableRowSpacer_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        TableRowSpacerTag _jspx_th_fs_tableRowSpacer_3 = (TableRowSpacerTag)this._jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
        _jspx_th_fs_tableRowSpacer_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_tableRowSpacer_3.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tableRowSpacer_3.doStartTag();
        if (_jspx_th_fs_tableRowSpacer_3.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_3); return false;
    }

    /**
     * AI section heading.
     */
    private boolean _jspx_meth_fs_tr_27(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_27 = (TrTag)this._jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_27.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_27.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_27.setHeader("yes");
        int _jspx_eval_fs_tr_27 = _jspx_th_fs_tr_27.doStartTag();
        if (_jspx_eval_fs_tr_27 != 0) {
            do {
                out.write("\n      ");
                out.write("<th colspan=\"2\">\n        ");
                if (_jspx_meth_fmt_message_6(_jspx_th_fs_tr_27, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_27.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_27.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_27); return false;
    }

    /**
     * Looks up the heading text under the key logConfig.aiLog.
     */
    private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_tr_27, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        MessageTag _jspx_th_fmt_message_6 = (MessageTag)this._jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_6.setParent(_jspx_th_fs_tr_27);
        _jspx_th_fmt_message_6.setKey("logConfig.aiLog");
        _jspx_th_fmt_message_6.doStartTag();
        if (_jspx_th_fmt_message_6.doEndTag() == 5) return true;
        this._jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6); return false;
    }

    /**
     * AI log row: a single cell spanning both columns, with checkbox and label.
     */
    private boolean _jspx_meth_fs_tr_28(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_28 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_28.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_28.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_28 = _jspx_th_fs_tr_28.doStartTag();
        if (_jspx_eval_fs_tr_28 != 0) {
            do {
                out.write("\n      ");
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_15(_jspx_th_fs_tr_28, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_label_23(_jspx_th_fs_tr_28, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_28.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_28.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_28); return false;
    }

    /**
     * No onChange or onClick is set and the script never refers to aiLogEnabled, so the AI
     * lifespan field stays enabled whatever this box's state.
     */
    private boolean _jspx_meth_fs_input_15(Tag _jspx_th_fs_tr_28, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_15 = (InputTag)this._jspx_tagPool_fs_input_type_name_id_classAttribute_nobody.get(InputTag.class);
        _jspx_th_fs_input_15.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_15.setParent(_jspx_th_fs_tr_28);
        _jspx_th_fs_input_15.setId("aiLogEnabled");
        _jspx_th_fs_input_15.setType("checkbox");
        _jspx_th_fs_input_15.setName("aiLogEnabled");
        _jspx_th_fs_input_15.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_15.doStartTag();
        if (_jspx_th_fs_input_15.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_15); return false;
    }

    /**
     * Targets aiLogEnabled, which is both the checkbox's id and its name, with no colon.
     */
    private boolean _jspx_meth_fs_label_23(Tag _jspx_th_fs_tr_28, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_23 = (LabelTag)this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_23.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_23.setParent(_jspx_th_fs_tr_28);
        _jspx_th_fs_label_23.setMessageKey("logConfig.aiLogEnabled");
        _jspx_th_fs_label_23.setInputName("aiLogEnabled");
        _jspx_th_fs_label_23.setWithColon(false);
        _jspx_th_fs_label_23.doStartTag();
        if (_jspx_th_fs_label_23.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_23); return false;
    }

    /**
     * AI lifespan row: label, text field and error.
     */
    private boolean _jspx_meth_fs_tr_29(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        TrTag _jspx_th_fs_tr_29 = (TrTag)this._jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_29.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_29.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_29 = _jspx_th_fs_tr_29.doStartTag();
        if (_jspx_eval_fs_tr_29 != 0) {
            do {
                out.write("\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_label_24(_jspx_th_fs_tr_29, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_input_16(_jspx_th_fs_tr_29, _jspx_page_context)) return true;
                out.write("\n        ");
                if (_jspx_meth_fs_error_9(_jspx_th_fs_tr_29, _jspx_page_context)) return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_29.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
        }
        if (_jspx_th_fs_tr_29.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_29); return false;
    }

    /**
     * Targets aiLogLifespan with the shared lifespan text.
     */
    private boolean _jspx_meth_fs_label_24(Tag _jspx_th_fs_tr_29, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        LabelTag _jspx_th_fs_label_24 = (LabelTag)this._jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_24.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_24.setParent(_jspx_th_fs_tr_29);
        _jspx_th_fs_label_24.setMessageKey("logConfig.logLifespan");
        _jspx_th_fs_label_24.setInputName("aiLogLifespan");
        _jspx_th_fs_label_24.doStartTag();
        if (_jspx_th_fs_label_24.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_24); return false;
    }

    /**
     * A size-4 text field named aiLogLifespan.
     */
    private boolean _jspx_meth_fs_input_16(Tag _jspx_th_fs_tr_29, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        InputTag _jspx_th_fs_input_16 = (InputTag)this._jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_16.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_16.setParent(_jspx_th_fs_tr_29);
        _jspx_th_fs_input_16.setType("text");
        _jspx_th_fs_input_16.setName("aiLogLifespan");
        _jspx_th_fs_input_16.setSize("4");
        _jspx_th_fs_input_16.doStartTag();
        if (_jspx_th_fs_input_16.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_16); return false;
    }

    /**
     * Shows errors recorded under aiLogLifespan; this is the last field on the page.
     */
    private boolean _jspx_meth_fs_error_9(Tag _jspx_th_fs_tr_29, PageContext _jspx_page_context) throws Throwable {
        _jspx_page_context.getOut();

        ErrorTag _jspx_th_fs_error_9 = (ErrorTag)this._jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_9.setParent(_jspx_th_fs_tr_29);
        _jspx_th_fs_error_9.setInputName("aiLogLifespan");
        _jspx_th_fs_error_9.doStartTag();
        if (_jspx_th_fs_error_9.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_9); return false;
    }

    /**
     * Runs the footer tag around the save button. Like the page and form tags, it pushes a
     * BodyContent when doStartTag asks for buffering, and pops it once the body loop ends.
     */
    private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context) throws Throwable
    {
        JspWriter out = _jspx_page_context.getOut();

        FooterTag _jspx_th_fs_footer_0 = (FooterTag)this._jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != 0) {
            if (_jspx_eval_fs_footer_0 != 1) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent)out);
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n        ");
                if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, _jspx_page_context)) return true;
                out.write("\n    ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != 2) break;
            } while (true);
            if (_jspx_eval_fs_footer_0 != 1) {
                out = _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_footer_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0); return false;
    }

    /**
     * The save button posts to saveLogConfig.do, while the page tag's reload URL is
     * showLogConfig.do. Both the label and the access key are passed as message keys.
     */
    private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context) throws Throwable
    {
        _jspx_page_context.getOut();

        ButtonTag _jspx_th_fs_button_0 = (ButtonTag)this._jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
        _jspx_th_fs_button_0.setAction("saveLogConfig.do");
        _jspx_th_fs_button_0.setMessageKey("common.button.save");
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.save");
        _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == 5) return true;
        this._jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0); return false;
    }
}
