/*
 * Renders the HTML form for editing a JWE encryption task that belongs to a task list, writing the
 * markup through a chain of private methods that each drive one custom or JSTL tag handler.
 * _jspService sets up the page context and writer, then calls the page-tag method; that method
 * nests the breadcrumb trail, the error and message blocks and the form, and the form method nests
 * hidden inputs and a two-column table whose row methods nest labels, inputs, selects, error slots
 * and c:out values. Each method borrows its handler from a pool field, wires page context, parent
 * and attributes, runs the start, body and end steps and hands the handler back. A true result
 * means some doEndTag returned SKIP_PAGE, and each caller passes it straight up so writing stops.
 * An inline script copies chosen header values into preview cells and switches between the JSON
 * key row and the attribute name row by output format.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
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
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;
import org.apache.taglibs.standard.tag.el.fmt.ParamTag;

/**
 * A single instance of this servlet serves concurrent requests, so the pool fields below are
 * shared state: handlers are taken out and put back by whichever request is rendering, while
 * everything request-specific lives in the PageContext passed down every call chain.
 */
public class taskJweEncryption_jsp extends HttpJspBase {

    private static Vector _jspx_includes;

    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Each pool holds handlers for one tag used with one exact set of attributes, as spelled out
     * in the field name, so a handler taken back out has only ever been given those same setters
     * and carries no stray attribute from a different use. The constructor argument 5 caps how
     * many idle handlers a pool keeps; when a pool is empty, TagHandlerPool.get creates a new
     * handler instance of the requested class.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_href = new TagHandlerPool(5);
    /**
     * Serves the two breadcrumb captions, which are fmt:message tags with a fmt:param body;
     * fmt:message tags with no body draw from the separate key_nobody pool, so the two kinds are
     * never mixed.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    /**
     * Shared by the seven hidden inputs and the jsonKey and attributeName text inputs. Because
     * those tags are rendered one after another and each is returned before the next is requested,
     * a single pooled handler can serve all nine in one request.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    /**
     * Serves every plain table row; the two header rows use the header pool and the two rows the
     * script shows and hides use the id pool, because they set different attributes.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
    /**
     * Every fs:error slot in the form draws from this pool; each takes only an inputName naming
     * the field whose message it shows.
     */
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_titleKey_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    /**
     * Shared by the algorithm, content encryption, compression and output format selects, which
     * all take a message-key label from each item's first property and a value from its second,
     * plus an onChange handler.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_checked_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_placeholderMessageKey_onChange_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_onChange_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr_id = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    /**
     * Calls release on every pool when the page is destroyed, which lets each idle pooled handler
     * run its own release. The list must name every pool field: a pool added for a new tag needs a
     * matching line here or its idle handlers are never released.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad.release();
        _jspx_tagPool_fs_breadcrumbTrail.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
        _jspx_tagPool_fs_breadcrumb_href.release();
        _jspx_tagPool_fmt_message_key.release();
        _jspx_tagPool_fmt_param_value_nobody.release();
        _jspx_tagPool_fs_breadcrumb.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_ifMessages_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_label_titleKey_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_value_type_name_id_checked_nobody.release();
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.release();
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_placeholderMessageKey_onChange_name_nobody.release();
        _jspx_tagPool_fs_input_type_size_onChange_name_nobody.release();
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.release();
        _jspx_tagPool_fs_tr_id.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Request entry point. It obtains a PageContext from the default JspFactory, renders the page,
     * and on any Throwable discards the unflushed output and hands the failure to
     * handlePageException; the finally block returns the PageContext to the factory on every path,
     * including the early return taken when a tag asks to skip the rest of the page.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // Must come before the writer is obtained, since the servlet API fixes the response
            // encoding when the writer is first requested; characters outside ISO-8859-1 in form
            // values or messages cannot be represented in this response.
            response.setContentType("text/html;charset=ISO-8859-1");
            // Arguments: this servlet, the request and response, no error page URL, a session is
            // required, an 8192-character buffer and autoflush on. With autoflush, output reaches
            // the client in 8 KB chunks, so a failure late in a large page may come after part of
            // it has already been sent and can no longer be cleared.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            out = pageContext.getOut();
            // Keeps the top-level writer so that the catch block can restore it even if a tag had
            // pushed a body buffer onto the page context when the failure happened.
            _jspx_out = out;

            // Five line breaks are written into the buffer ahead of the page tag's markup; they
            // are the first characters of the response.
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            // Renders the whole page in one call. True means some doEndTag returned SKIP_PAGE, so
            // nothing more is written here and only the finally block still runs.
            if (_jspx_meth_fs_page_0(pageContext))
                return;
        } catch (Throwable t) {
            // The local out may still point at a pushed BodyContent when the failure came from
            // inside a buffered body, so it is reset to the top-level writer before any clearing.
            out = _jspx_out;
            // Guarded because an unbuffered writer has no buffer to clear. clearBuffer discards
            // only what has not yet been flushed, so with autoflush on, chunks already sent to the
            // client stay sent.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // No error page was passed to getPageContext, so handlePageException has nowhere to
            // forward and passes the failure on to the container instead.
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // pageContext is null if getPageContext itself failed; releasePageContext is reached
            // on normal completion, on the early SKIP_PAGE return and after a handled exception
            // alike.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }

    /**
     * Drives the outer fs:page tag whose body holds the script, the breadcrumb trail, the error
     * and message blocks and the form. Returns true when the page tag or any tag nested under it
     * ended the page with SKIP_PAGE, and false after a normal finish, in which case the handler
     * goes back to its pool.
     */
    private boolean _jspx_meth_fs_page_0(PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:page
        PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad.get(PageTag.class);
        _jspx_th_fs_page_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_page_0.setParent(null);
        // Both values are passed as plain strings. The onLoad value names
        // toggleOutputFormatFields, a function written into this tag's own body, so that once the
        // page loads, the JSON key and attribute name rows already match the output format that
        // was preselected.
        _jspx_th_fs_page_0.setReloadUrl("showTaskLists.do");
        _jspx_th_fs_page_0.setOnLoad("toggleOutputFormatFields()");
        int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
        // Standard tag lifecycle: SKIP_BODY skips the body entirely, EVAL_BODY_INCLUDE writes the
        // body straight into the current writer, and any other result, EVAL_BODY_BUFFERED, pushes
        // a BodyContent so the tag can read and transform its body before anything reaches the
        // response.
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                // out is rebound to the pushed buffer so every write in the body loop lands in it;
                // doInitBody runs once, before the first pass only.
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_page_0.doInitBody();
            }
            // The body is written once per pass; the loop repeats only while doAfterBody returns
            // EVAL_BODY_AGAIN, so a tag that returns SKIP_BODY there gets exactly one copy.
            do {
                out.write("\n");
                // updateValue copies the current value of the control whose id is inputId into the
                // text of the element whose id is containerId. It uses textContent, so a value
                // such as <b> shows literally instead of being parsed as HTML; if either id is
                // absent from the page, getElementById yields null and the script stops with an
                // error.
                out.write("    <script>\n");
                out.write("        function updateValue(inputId, containerId) {\n");
                out.write("            const input = document.getElementById(inputId);\n");
                out.write("            const container = document.getElementById(containerId);\n");
                out.write("            container.textContent = input.value;\n");
                out.write("        }\n");
                out.write("\n");
                // These wrappers tie each control id to a preview cell written further down:
                // algorithm to alg, encryptionAlgorithm to enc, mediaType to typ, keyId to kid and
                // compressionAlgorithm to zip. The fs:select and fs:input tags with those names
                // must render an element whose id equals the name, and renaming either side breaks
                // the preview.
                out.write("        function updateAlg() {\n");
                out.write("            updateValue('algorithm', 'alg');\n");
                out.write("        }\n");
                out.write("\n");
                out.write("        function updateEnc() {\n");
                out.write("            updateValue('encryptionAlgorithm', 'enc');\n");
                out.write("        }\n");
                out.write("\n");
                out.write("        function updateMediaType() {\n");
                out.write("            updateValue('mediaType', 'typ')\n");
                out.write("        }\n");
                out.write("\n");
                out.write("        function updateKeyId() {\n");
                out.write("            updateValue('keyId', 'kid')\n");
                out.write("        }\n");
                out.write("\n");
                out.write("        function updateZip() {\n");
                out.write("            updateValue('compressionAlgorithm', 'zip')\n");
                out.write("        }\n");
                out.write("\n");
                // Reads the output format control and shows exactly one of the two dependent rows.
                // 'JSON' shows jsonKeyRow and hides attributeNameRow; 'ATTRIBUTE' does the
                // reverse; any other value, including an empty one, falls back to the JSON layout.
                // Example: switching the select from JSON to ATTRIBUTE clears jsonKeyRow's display
                // and hides it while attributeNameRow becomes visible. The comparison is exact and
                // case-sensitive.
                out.write("        function toggleOutputFormatFields() {\n");
                out.write("            const outputFormat = document.getElementById('outputFormat').value;\n");
                out.write("            const jsonKeyRow = document.getElementById('jsonKeyRow');\n");
                out.write("            const attributeNameRow = document.getElementById('attributeNameRow');\n");
                out.write("            if (outputFormat === 'JSON') {\n");
                out.write("                removeDisplay(jsonKeyRow);\n");
                out.write("                hide(attributeNameRow);\n");
                out.write("            } else if (outputFormat === 'ATTRIBUTE') {\n");
                out.write("                removeDisplay(attributeNameRow);\n");
                out.write("                hide(jsonKeyRow)\n");
                out.write("            } else {\n");
                out.write("                removeDisplay(jsonKeyRow);\n");
                out.write("                hide(attributeNameRow);\n");
                out.write("            }\n");
                out.write("        }\n");
                out.write("\n");
                // Setting display to the empty string drops only the inline style, so the row
                // falls back to whatever the stylesheet or browser default gives a table row,
                // rather than being forced to a fixed display value.
                out.write("        function removeDisplay(element) {\n");
                out.write("            element.style.display = \"\";\n");
                out.write("        }\n");
                out.write("    ");
                out.write("</script>\n");
                out.write("\n");
                out.write("    ");
                // Breadcrumb trail, error block, message block and form are written in this order,
                // which is also their order in the page; each call returning true aborts the loop
                // and skips the page.
                if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("    ");
                if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("    ");
                if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("    ");
                if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, _jspx_page_context))
                    return true;
                out.write("\n");
                // The page tag decides after each pass whether its body is written again.
                int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Must mirror the earlier pushBody exactly: popping when nothing was pushed, or not
            // popping after a push, would leave the page context's writer stack unbalanced for the
            // tags that follow.
            if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        // SKIP_PAGE returns true without putting the handler back into its pool, so the rest of
        // the page, including the pool return, is skipped.
        if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        // Only reached on the normal path; after reuse the handler may be handed to another
        // request, so it must not be touched again here.
        _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
        return false;
    }

    /**
     * Drives the fs:breadcrumbTrail tag with three crumbs in order: the overview of task lists,
     * the current task list and the current task. The trail is parented to the page tag and itself
     * becomes the parent of each crumb, which is how the crumbs can locate the trail they belong
     * to.
     */
    private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:breadcrumbTrail
        BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(BreadcrumbTrailTag.class);
        _jspx_th_fs_breadcrumbTrail_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_page_0);
        int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
        if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_breadcrumbTrail_0.doInitBody();
            }
            do {
                out.write("\n");
                out.write("        ");
                // Each crumb is rendered fully, including its return to the pool, before the next
                // one starts; a true result from any of them ends the trail and the page.
                if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_breadcrumb_1(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_breadcrumb_2(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("    ");
                int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
        return false;
    }

    /**
     * First crumb: a fixed link back to showTaskLists.do, the same URL given to the page tag as
     * its reload target, captioned by the taskLists.title message key. With no body the doStartTag
     * result is not checked and no buffer is pushed.
     */
    private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:breadcrumb
        BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
        _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_fs_breadcrumbTrail_0);
        _jspx_th_fs_breadcrumb_0.setMessageKey("taskLists.title");
        _jspx_th_fs_breadcrumb_0.setHref("showTaskLists.do");
        // The return value is ignored because this crumb has no body to include or skip; all its
        // output comes from the tag's own start and end methods.
        _jspx_th_fs_breadcrumb_0.doStartTag();
        if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
        return false;
    }

    /**
     * Second crumb: links to the task list this task belongs to, and its caption is a fmt:message
     * with the list's display name as parameter. The body is buffered when the tag asks for it, so
     * the tag can wrap the caption in its link.
     */
    private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:breadcrumb
        BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_href.get(BreadcrumbTag.class);
        _jspx_th_fs_breadcrumb_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_breadcrumb_1.setParent(_jspx_th_fs_breadcrumbTrail_0);
        // The ${...} expression is passed to BreadcrumbTag as written; whether and how it is
        // evaluated against the form bean is left to that tag, so the link's referenceName is the
        // same value carried by the hidden taskListReferenceName input.
        _jspx_th_fs_breadcrumb_1.setHref("showTaskList.do?referenceName=${taskJweEncryptionForm.taskListReferenceName}");
        int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
        if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_breadcrumb_1.setBodyContent((BodyContent) out);
                _jspx_th_fs_breadcrumb_1.doInitBody();
            }
            do {
                out.write("\n");
                out.write("            ");
                // The caption message is the only child of this crumb; true from it propagates
                // straight up.
                if (_jspx_meth_fmt_message_0(_jspx_th_fs_breadcrumb_1, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                int evalDoAfterBody = _jspx_th_fs_breadcrumb_1.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_breadcrumb_href.reuse(_jspx_th_fs_breadcrumb_1);
        return false;
    }

    /**
     * Renders the message under key taskNew.taskListTitle with one parameter. JSTL's MessageTag
     * collects parameters from nested ParamTag children, which locate it by walking up their
     * parent chain, so the param must be rendered inside this tag's body and after this tag has
     * been started.
     */
    private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_breadcrumb_1, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fmt:message
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
        // Setting the breadcrumb as parent keeps the chain intact, so the param below can climb
        // past this message to reach ancestors if it needs to.
        _jspx_th_fmt_message_0.setParent(_jspx_th_fs_breadcrumb_1);
        _jspx_th_fmt_message_0.setKey("taskNew.taskListTitle");
        int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_eval_fmt_message_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fmt_message_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                // JSTL MessageTag asks for a buffered body; because the key attribute is set, the
                // buffered text around the param is not used as the key, so the line breaks and
                // indentation written below never show up in the caption.
                out = _jspx_page_context.pushBody();
                _jspx_th_fmt_message_0.setBodyContent((BodyContent) out);
                _jspx_th_fmt_message_0.doInitBody();
            }
            do {
                out.write("\n");
                out.write("                ");
                if (_jspx_meth_fmt_param_0(_jspx_th_fmt_message_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fmt_message_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fmt_message_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
        return false;
    }

    /**
     * The EL-flavoured JSTL ParamTag evaluates the expression itself when the tag ends, reading
     * taskListDisplayName from the attribute named taskJweEncryptionForm in any scope. As the only
     * param, it fills the first placeholder of the taskNew.taskListTitle pattern.
     */
    private boolean _jspx_meth_fmt_param_0(Tag _jspx_th_fmt_message_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fmt:param
        ParamTag _jspx_th_fmt_param_0 = (ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(ParamTag.class);
        _jspx_th_fmt_param_0.setPageContext(_jspx_page_context);
        _jspx_th_fmt_param_0.setParent(_jspx_th_fmt_message_0);
        // Parent must be the enclosing MessageTag, because ParamTag hands its evaluated value to
        // the nearest MessageTag ancestor.
        _jspx_th_fmt_param_0.setValue("${taskJweEncryptionForm.taskListDisplayName}");
        _jspx_th_fmt_param_0.doStartTag();
        if (_jspx_th_fmt_param_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
        return false;
    }

    /**
     * Third crumb: unlike the other two it sets no href, and its caption is a fmt:message naming
     * the current task. It uses the attribute-less breadcrumb pool since no setters are called on
     * it.
     */
    private boolean _jspx_meth_fs_breadcrumb_2(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:breadcrumb
        BreadcrumbTag _jspx_th_fs_breadcrumb_2 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb.get(BreadcrumbTag.class);
        _jspx_th_fs_breadcrumb_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_breadcrumb_2.setParent(_jspx_th_fs_breadcrumbTrail_0);
        int _jspx_eval_fs_breadcrumb_2 = _jspx_th_fs_breadcrumb_2.doStartTag();
        if (_jspx_eval_fs_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_breadcrumb_2.setBodyContent((BodyContent) out);
                _jspx_th_fs_breadcrumb_2.doInitBody();
            }
            do {
                out.write("\n");
                out.write("            ");
                // The caption message is the only child; its output goes into this crumb's buffer
                // when one was pushed.
                if (_jspx_meth_fmt_message_1(_jspx_th_fs_breadcrumb_2, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                int evalDoAfterBody = _jspx_th_fs_breadcrumb_2.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fs_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_breadcrumb_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_breadcrumb.reuse(_jspx_th_fs_breadcrumb_2);
        return false;
    }

    /**
     * Renders the task.task message with the task's display name as its single parameter; same
     * pool and parameter mechanism as the list crumb's caption, so the two share handlers across
     * the request.
     */
    private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_breadcrumb_2, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fmt:message
        MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_1.setParent(_jspx_th_fs_breadcrumb_2);
        // The body-carrying key pool is used because this message contains a fmt:param child.
        _jspx_th_fmt_message_1.setKey("task.task");
        int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fmt_message_1.setBodyContent((BodyContent) out);
                _jspx_th_fmt_message_1.doInitBody();
            }
            do {
                out.write("\n");
                out.write("                ");
                if (_jspx_meth_fmt_param_1(_jspx_th_fmt_message_1, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fmt_message_1.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_1);
        return false;
    }

    /**
     * Supplies taskDisplayName from the form bean as the first placeholder of the task.task
     * message; the value is the one also shown and edited in the name row of the table.
     */
    private boolean _jspx_meth_fmt_param_1(Tag _jspx_th_fmt_message_1, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fmt:param
        ParamTag _jspx_th_fmt_param_1 = (ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(ParamTag.class);
        _jspx_th_fmt_param_1.setPageContext(_jspx_page_context);
        _jspx_th_fmt_param_1.setParent(_jspx_th_fmt_message_1);
        _jspx_th_fmt_param_1.setValue("${taskJweEncryptionForm.taskDisplayName}");
        _jspx_th_fmt_param_1.doStartTag();
        if (_jspx_th_fmt_param_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_1);
        return false;
    }

    /**
     * Error block with no body and no attributes: all of its output, including whether anything
     * appears, comes from IfErrorsTag. It sits above the form so page-wide errors show before the
     * fields, while each field's own message appears in its fs:error slot.
     */
    private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:ifErrors
        IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
        _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_ifErrors_0.doStartTag();
        if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
        return false;
    }

    /**
     * Message block with no body and no attributes, rendered right after the error block; what it
     * shows and when is decided entirely by IfMessagesTag.
     */
    private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:ifMessages
        IfMessagesTag _jspx_th_fs_ifMessages_0 = (IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(IfMessagesTag.class);
        _jspx_th_fs_ifMessages_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_ifMessages_0.doStartTag();
        if (_jspx_th_fs_ifMessages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
        return false;
    }

    /**
     * Drives the fs:form tag named taskJweEncryptionForm, the same name that the EL expressions
     * throughout this page use to read values. Its body holds seven hidden inputs followed by the
     * table of visible fields and the footer buttons, and buffering is used only if FormTag asks
     * for it.
     */
    private boolean _jspx_meth_fs_form_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:form
        FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
        _jspx_th_fs_form_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
        // Renaming the form here without changing every ${taskJweEncryptionForm...} expression
        // would leave those expressions reading a different, possibly absent, attribute.
        _jspx_th_fs_form_0.setName("taskJweEncryptionForm");
        int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
        if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_form_0.doInitBody();
            }
            do {
                out.write("\n");
                out.write("        ");
                // Hidden inputs come first so they sit inside the form before any visible control;
                // each is a separate tag call that may end the page.
                if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_input_2(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_input_3(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_input_4(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_input_5(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                if (_jspx_meth_fs_input_6(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                // The table holds all visible fields and the footer; it is the last child of the
                // form.
                if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("    ");
                int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
        return false;
    }

    /**
     * Hidden field taskListReferenceName. Only type and name are set here, so the value written
     * into it is whatever InputTag takes for that name; the same property also feeds the list
     * crumb's link and the Save button's action.
     */
    private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_0.setType("hidden");
        _jspx_th_fs_input_0.setName("taskListReferenceName");
        _jspx_th_fs_input_0.doStartTag();
        if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
        return false;
    }

    /**
     * Hidden field taskListDisplayName, the property also used as the parameter of the task list
     * breadcrumb caption.
     */
    private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_1.setType("hidden");
        _jspx_th_fs_input_1.setName("taskListDisplayName");
        _jspx_th_fs_input_1.doStartTag();
        if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
        return false;
    }

    /**
     * Hidden field taskType; the same property is shown read-only in the first data row through
     * c:out, so the user sees it but cannot edit it.
     */
    private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_2.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_2.setType("hidden");
        _jspx_th_fs_input_2.setName("taskType");
        _jspx_th_fs_input_2.doStartTag();
        if (_jspx_th_fs_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
        return false;
    }

    /**
     * Hidden field named index; like the other hidden fields it has no visible control and relies
     * on InputTag for its value.
     */
    private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_3.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_3.setType("hidden");
        _jspx_th_fs_input_3.setName("index");
        _jspx_th_fs_input_3.doStartTag();
        if (_jspx_th_fs_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
        return false;
    }

    /**
     * Hidden field named onError, rendered with the same pooled handler class and attribute set as
     * the other hidden inputs.
     */
    private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_4.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_4.setType("hidden");
        _jspx_th_fs_input_4.setName("onError");
        _jspx_th_fs_input_4.doStartTag();
        if (_jspx_th_fs_input_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_4);
        return false;
    }

    /**
     * Hidden field named new; its value is posted with the rest of the form so the server side
     * receives it on Apply and Save.
     */
    private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_5.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_5.setType("hidden");
        _jspx_th_fs_input_5.setName("new");
        _jspx_th_fs_input_5.doStartTag();
        if (_jspx_th_fs_input_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
        return false;
    }

    /**
     * Hidden field taskReferenceName, the last hidden input before the visible table.
     */
    private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_6 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_6.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_6.setType("hidden");
        _jspx_th_fs_input_6.setName("taskReferenceName");
        _jspx_th_fs_input_6.doStartTag();
        if (_jspx_th_fs_input_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_6);
        return false;
    }

    /**
     * Drives the fs:table tag that lays out the form in two columns, 60% wide, with form set to
     * yes. Only SKIP_BODY is checked: any other result from doStartTag writes the body straight
     * into the current writer, and no BodyContent is pushed for this tag.
     */
    private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:table
        TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
        _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_table_0.setForm("yes");
        _jspx_th_fs_table_0.setWidth("60%");
        int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
        if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            // Rows in order: title header, task type, name, a spacer line, encryption policy, key
            // algorithm, content encryption, serialization, media type, key id, compression,
            // additional headers, output format, the JSON key and attribute name rows, a headers
            // section title, five header preview rows and finally the footer with the buttons.
            do {
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tableRowSpacer_0(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_7(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_9(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_11(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_12(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_13(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_14(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_15(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_16(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_17(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_18(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                if (_jspx_meth_fs_tr_19(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                // The footer is written inside the table, after the last preview row, so its
                // buttons belong to the same form.
                if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("        ");
                int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
        return false;
    }

    /**
     * Title row. The header attribute is set to yes and a th spanning both columns holds the page
     * title; colspan 2 matches the label and value cells that every data row has.
     */
    private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_0.setHeader("yes");
        int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
        if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_0, _jspx_page_context))
                    return true;
                out.write("</th>\n");
                out.write("            ");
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
     * Writes the taskJweEncryption.title text with no parameters. It is drawn from the body-less
     * key pool because it has no child tags.
     */
    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fmt:message
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_2.setKey("taskJweEncryption.title");
        _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
        return false;
    }

    /**
     * Read-only row for the task type: the left cell writes the task.taskType message followed by
     * a colon, the right cell writes the form's taskType through c:out. No input is rendered here,
     * so the value is submitted only through the hidden taskType field.
     */
    private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">");
                if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_1, _jspx_page_context))
                    return true;
                out.write(':');
                out.write("</td>\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">");
                if (_jspx_meth_c_out_0(_jspx_th_fs_tr_1, _jspx_page_context))
                    return true;
                out.write("</td>\n");
                out.write("            ");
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

    private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fmt:message
        MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fmt_message_3.setKey("task.taskType");
        _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
        return false;
    }

    /**
     * JSTL c:out in its EL form evaluates the expression and escapes XML characters by default, so
     * a task type containing < or & is shown literally instead of being parsed as markup.
     */
    private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //c:out
        OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_0.setPageContext(_jspx_page_context);
        _jspx_th_c_out_0.setParent(_jspx_th_fs_tr_1);
        _jspx_th_c_out_0.setValue("${taskJweEncryptionForm.taskType}");
        _jspx_th_c_out_0.doStartTag();
        if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
        return false;
    }

    /**
     * Name row, in the pattern used by most rows below: a nowrap label cell, then a cell holding
     * the control and an fs:error slot, all three tied to the same field name, here
     * taskDisplayName.
     */
    private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_2, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_2, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_2, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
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
     * Label for taskDisplayName with the task.name message and required set to yes; the inputName
     * ties it to the text input rendered in the next cell.
     */
    private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_label_0.setMessageKey("task.name");
        _jspx_th_fs_label_0.setRequired("yes");
        _jspx_th_fs_label_0.setInputName("taskDisplayName");
        _jspx_th_fs_label_0.doStartTag();
        if (_jspx_th_fs_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
        return false;
    }

    /**
     * Editable text field taskDisplayName, size large; its value is also the parameter of the task
     * breadcrumb caption.
     */
    private boolean _jspx_meth_fs_input_7(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_7 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_input_7.setType("text");
        _jspx_th_fs_input_7.setName("taskDisplayName");
        _jspx_th_fs_input_7.setSize("large");
        _jspx_th_fs_input_7.doStartTag();
        if (_jspx_th_fs_input_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_7);
        return false;
    }

    /**
     * Error slot for taskDisplayName, written right after its input so a validation message
     * appears next to the field it concerns.
     */
    private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_error_0.setInputName("taskDisplayName");
        _jspx_th_fs_error_0.doStartTag();
        if (_jspx_th_fs_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
        return false;
    }

    /**
     * Visual divider between the task identity rows above and the encryption settings below;
     * colspan 2 makes it span both table columns.
     */
    private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:tableRowSpacer
        TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody.get(TableRowSpacerTag.class);
        _jspx_th_fs_tableRowSpacer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tableRowSpacer_0.setLine("yes");
        _jspx_th_fs_tableRowSpacer_0.setColspan(2);
        _jspx_th_fs_tableRowSpacer_0.doStartTag();
        if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
        return false;
    }

    /**
     * Encryption policy row: label, a select filled from encryptionPolicyDropdown, and the error
     * slot for encryptionPolicy.
     */
    private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
        if (_jspx_eval_fs_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_3, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_3, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_3, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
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
     * Required label for encryptionPolicy, drawn from the same pool as the name row's label since
     * it sets the same three attributes.
     */
    private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_label_1.setMessageKey("taskJweEncryption.encryptionPolicy");
        _jspx_th_fs_label_1.setRequired("true");
        _jspx_th_fs_label_1.setInputName("encryptionPolicy");
        _jspx_th_fs_label_1.doStartTag();
        if (_jspx_th_fs_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
        return false;
    }

    /**
     * Each item of encryptionPolicyDropdown must expose first and second properties. Here first is
     * the submitted value and second the displayed text, the reverse of the other selects on this
     * page, which take a message key for the label from first and the value from second. It has no
     * onChange, so it feeds no preview cell.
     */
    private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:select
        SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_select_0.setName("encryptionPolicy");
        _jspx_th_fs_select_0.setCollection("${taskJweEncryptionForm.encryptionPolicyDropdown}");
        _jspx_th_fs_select_0.setLabelProperty("second");
        _jspx_th_fs_select_0.setValueProperty("first");
        // The edit link base ends in name=, so whatever SelectTag appends to it becomes the value
        // of that query parameter.
        _jspx_th_fs_select_0.setEditHref("/showXmlEncryptionPolicy.do?name=");
        _jspx_th_fs_select_0.doStartTag();
        if (_jspx_th_fs_select_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_0);
        return false;
    }

    /**
     * Error slot for encryptionPolicy, placed after the select in the same cell.
     */
    private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_error_1.setInputName("encryptionPolicy");
        _jspx_th_fs_error_1.doStartTag();
        if (_jspx_th_fs_error_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
        return false;
    }

    /**
     * Key management algorithm row: label with tooltip key, the algorithm select and its error
     * slot. Changing the select updates the alg preview cell through updateAlg.
     */
    private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
        if (_jspx_eval_fs_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_4, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_4, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_2(_jspx_th_fs_tr_4, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
        return false;
    }

    /**
     * Required label for algorithm; titleKey adds the taskJweEncryption.algorithm.title message
     * key, which is why this label uses the pool with titleKey in its name.
     */
    private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_titleKey_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_label_2.setMessageKey("taskJweEncryption.algorithm");
        _jspx_th_fs_label_2.setRequired("true");
        _jspx_th_fs_label_2.setInputName("algorithm");
        _jspx_th_fs_label_2.setTitleKey("taskJweEncryption.algorithm.title");
        _jspx_th_fs_label_2.doStartTag();
        if (_jspx_th_fs_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
        return false;
    }

    /**
     * Options come from algorithmDropdown: each item's first property is a message key for the
     * shown label and its second is the submitted value. Example: for an option whose second is X,
     * choosing it makes updateAlg copy X, not the translated label, into the alg preview cell at
     * once, without a round trip to the server.
     */
    private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:select
        SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_select_1.setName("algorithm");
        _jspx_th_fs_select_1.setCollection("${taskJweEncryptionForm.algorithmDropdown}");
        _jspx_th_fs_select_1.setLabelMessageKeyProperty("first");
        _jspx_th_fs_select_1.setValueProperty("second");
        _jspx_th_fs_select_1.setOnChange("updateAlg()");
        _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_1);
        return false;
    }

    /**
     * Error slot for algorithm, next to the select it reports on.
     */
    private boolean _jspx_meth_fs_error_2(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_error_2.setInputName("algorithm");
        _jspx_th_fs_error_2.doStartTag();
        if (_jspx_th_fs_error_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
        return false;
    }

    /**
     * Content encryption algorithm row: label with tooltip, select and error slot, with the select
     * wired to the enc preview cell.
     */
    private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_5, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_select_2(_jspx_th_fs_tr_5, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_3(_jspx_th_fs_tr_5, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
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
     * Required label for encryptionAlgorithm with its own tooltip key; it shares the titleKey
     * label pool with the algorithm label above.
     */
    private boolean _jspx_meth_fs_label_3(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_3 = (LabelTag) _jspx_tagPool_fs_label_titleKey_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_label_3.setMessageKey("taskJweEncryption.encryption.algorithm");
        _jspx_th_fs_label_3.setRequired("true");
        _jspx_th_fs_label_3.setInputName("encryptionAlgorithm");
        _jspx_th_fs_label_3.setTitleKey("taskJweEncryption.encryption.algorithm.title");
        _jspx_th_fs_label_3.doStartTag();
        if (_jspx_th_fs_label_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
        return false;
    }

    /**
     * Filled from encryptionAlgorithmDropdown with the same first and second layout as the
     * algorithm select; updateEnc copies the chosen value into the enc preview cell.
     */
    private boolean _jspx_meth_fs_select_2(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:select
        SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_select_2.setName("encryptionAlgorithm");
        _jspx_th_fs_select_2.setCollection("${taskJweEncryptionForm.encryptionAlgorithmDropdown}");
        _jspx_th_fs_select_2.setLabelMessageKeyProperty("first");
        _jspx_th_fs_select_2.setValueProperty("second");
        _jspx_th_fs_select_2.setOnChange("updateEnc()");
        _jspx_th_fs_select_2.doStartTag();
        if (_jspx_th_fs_select_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_2);
        return false;
    }

    /**
     * Error slot for encryptionAlgorithm.
     */
    private boolean _jspx_meth_fs_error_3(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_3 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_3.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_error_3.setInputName("encryptionAlgorithm");
        _jspx_th_fs_error_3.doStartTag();
        if (_jspx_th_fs_error_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3);
        return false;
    }

    /**
     * Serialization row: two radios named jweSerialization inside a fieldset marked disabled. By
     * the HTML standard every control inside a disabled fieldset is disabled and left out of form
     * submission, so this row is display-only and jweSerialization is not posted from it,
     * whichever radio is checked.
     */
    private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_6, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                // The fieldset and its disabled attribute are written as literal markup, not
                // through a tag, so they are always present, independent of the form bean.
                out.write("<fieldset class=\"hidden-fieldset-border\" disabled=\"disabled\">\n");
                out.write("                        ");
                // Order inside the fieldset: compact radio, its label, a line break, the JSON
                // radio and its label, putting each choice on its own line.
                if (_jspx_meth_fs_input_8(_jspx_th_fs_tr_6, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                        ");
                if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_6, _jspx_page_context))
                    return true;
                out.write("<br/>\n");
                out.write("                        ");
                if (_jspx_meth_fs_input_9(_jspx_th_fs_tr_6, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                        ");
                if (_jspx_meth_fs_label_6(_jspx_th_fs_tr_6, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                out.write("</fieldset>\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
    }

    /**
     * Label for the serialization row as a whole, in the left cell; it is not marked required.
     */
    private boolean _jspx_meth_fs_label_4(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_label_4.setMessageKey("taskJweEncryption.jwe.serialization");
        _jspx_th_fs_label_4.setInputName("jweSerialization");
        _jspx_th_fs_label_4.doStartTag();
        if (_jspx_th_fs_label_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
        return false;
    }

    /**
     * Compact radio with id jweCompact, marked checked, so it is the selected option whenever this
     * page is rendered.
     */
    private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_8 = (InputTag) _jspx_tagPool_fs_input_value_type_name_id_checked_nobody.get(InputTag.class);
        _jspx_th_fs_input_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_6);
        // Type, name, value, id and checked are all set, which is why this handler comes from the
        // pool for exactly that attribute set.
        _jspx_th_fs_input_8.setType("radio");
        _jspx_th_fs_input_8.setName("jweSerialization");
        _jspx_th_fs_input_8.setValue("compact");
        _jspx_th_fs_input_8.setId("jweCompact");
        _jspx_th_fs_input_8.setChecked("true");
        _jspx_th_fs_input_8.doStartTag();
        if (_jspx_th_fs_input_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_id_checked_nobody.reuse(_jspx_th_fs_input_8);
        return false;
    }

    /**
     * Caption for the compact radio, pointing at its id jweCompact.
     */
    private boolean _jspx_meth_fs_label_5(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_5 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_label_5.setMessageKey("taskJweEncryption.jwe.compact.serialization");
        _jspx_th_fs_label_5.setInputName("jweCompact");
        _jspx_th_fs_label_5.doStartTag();
        if (_jspx_th_fs_label_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
        return false;
    }

    /**
     * JSON radio with id jweJson, itself marked disabled on top of the disabled fieldset, so it
     * cannot be chosen.
     */
    private boolean _jspx_meth_fs_input_9(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(InputTag.class);
        _jspx_th_fs_input_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_input_9.setType("radio");
        _jspx_th_fs_input_9.setName("jweSerialization");
        _jspx_th_fs_input_9.setValue("json");
        _jspx_th_fs_input_9.setId("jweJson");
        _jspx_th_fs_input_9.setDisabled("true");
        _jspx_th_fs_input_9.doStartTag();
        if (_jspx_th_fs_input_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_9);
        return false;
    }

    /**
     * Caption for the JSON radio, taken from the json serialization message key and written after
     * that radio.
     */
    private boolean _jspx_meth_fs_label_6(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_6 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_6.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_label_6.setMessageKey("taskJweEncryption.jwe.json.serialization");
        _jspx_th_fs_label_6.setInputName("jweCompact");
        _jspx_th_fs_label_6.doStartTag();
        if (_jspx_th_fs_label_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_6);
        return false;
    }

    /**
     * Media type row: label with tooltip, a free-text input and its error slot, with the input
     * wired to the typ preview cell.
     */
    private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
        if (_jspx_eval_fs_tr_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_7(_jspx_th_fs_tr_7, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_7, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_4(_jspx_th_fs_tr_7, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
        return false;
    }

    /**
     * Optional label for mediaType with a tooltip key; it draws from the titleKey pool without
     * required.
     */
    private boolean _jspx_meth_fs_label_7(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_label_7.setMessageKey("taskJweEncryption.mediaType");
        _jspx_th_fs_label_7.setInputName("mediaType");
        _jspx_th_fs_label_7.setTitleKey("taskJweEncryption.mediaType.title");
        _jspx_th_fs_label_7.doStartTag();
        if (_jspx_th_fs_label_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
        return false;
    }

    /**
     * Text input for mediaType with a placeholder message key. Its onChange calls updateMediaType;
     * for text inputs the browser fires change when the field loses focus after an edit, not on
     * each keystroke, so the typ preview updates then.
     */
    private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_type_placeholderMessageKey_onChange_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_input_10.setType("text");
        _jspx_th_fs_input_10.setName("mediaType");
        _jspx_th_fs_input_10.setOnChange("updateMediaType()");
        _jspx_th_fs_input_10.setPlaceholderMessageKey("taskJweEncryption.mediaType.placeHolder");
        _jspx_th_fs_input_10.doStartTag();
        if (_jspx_th_fs_input_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_placeholderMessageKey_onChange_name_nobody.reuse(_jspx_th_fs_input_10);
        return false;
    }

    /**
     * Error slot for mediaType.
     */
    private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_error_4.setInputName("mediaType");
        _jspx_th_fs_error_4.doStartTag();
        if (_jspx_th_fs_error_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
        return false;
    }

    /**
     * Key id row: label with tooltip, a large text input and its error slot, with the input wired
     * to the kid preview cell.
     */
    private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
        if (_jspx_eval_fs_tr_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_8(_jspx_th_fs_tr_8, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_8, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_5(_jspx_th_fs_tr_8, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8);
        return false;
    }

    /**
     * Optional label for keyId with its tooltip key.
     */
    private boolean _jspx_meth_fs_label_8(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_label_8.setMessageKey("taskJweEncryption.keyId");
        _jspx_th_fs_label_8.setInputName("keyId");
        _jspx_th_fs_label_8.setTitleKey("taskJweEncryption.keyId.title");
        _jspx_th_fs_label_8.doStartTag();
        if (_jspx_th_fs_label_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
        return false;
    }

    /**
     * Large text input for keyId; updateKeyId copies its value into the kid preview cell when the
     * change event fires after an edit.
     */
    private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_type_size_onChange_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_input_11.setType("text");
        _jspx_th_fs_input_11.setName("keyId");
        _jspx_th_fs_input_11.setSize("large");
        _jspx_th_fs_input_11.setOnChange("updateKeyId()");
        _jspx_th_fs_input_11.doStartTag();
        if (_jspx_th_fs_input_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_size_onChange_name_nobody.reuse(_jspx_th_fs_input_11);
        return false;
    }

    /**
     * Error slot for keyId.
     */
    private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_error_5.setInputName("keyId");
        _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
        return false;
    }

    /**
     * Compression row: label with tooltip, a select and its error slot, with the select wired to
     * the zip preview cell.
     */
    private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
        if (_jspx_eval_fs_tr_9 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_9(_jspx_th_fs_tr_9, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_select_3(_jspx_th_fs_tr_9, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_6(_jspx_th_fs_tr_9, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
        return false;
    }

    /**
     * Optional label for compressionAlgorithm with its tooltip key.
     */
    private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_label_9.setMessageKey("taskJweEncryption.compression.algorithm");
        _jspx_th_fs_label_9.setInputName("compressionAlgorithm");
        _jspx_th_fs_label_9.setTitleKey("taskJweEncryption.compression.algorithm.title");
        _jspx_th_fs_label_9.doStartTag();
        if (_jspx_th_fs_label_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
        return false;
    }

    /**
     * Filled from compressionAlgorithmDropdown with message-key labels from first and values from
     * second; updateZip copies the chosen value into the zip preview cell.
     */
    private boolean _jspx_meth_fs_select_3(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:select
        SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_select_3.setName("compressionAlgorithm");
        _jspx_th_fs_select_3.setCollection("${taskJweEncryptionForm.compressionAlgorithmDropdown}");
        _jspx_th_fs_select_3.setLabelMessageKeyProperty("first");
        _jspx_th_fs_select_3.setValueProperty("second");
        _jspx_th_fs_select_3.setOnChange("updateZip()");
        _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_3);
        return false;
    }

    /**
     * Error slot for compressionAlgorithm.
     */
    private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_6.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_error_6.setInputName("compressionAlgorithm");
        _jspx_th_fs_error_6.doStartTag();
        if (_jspx_th_fs_error_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
        return false;
    }

    /**
     * Additional headers row: label with tooltip, a textarea and its error slot. Nothing in the
     * script reads this field, so it has no preview cell among the header rows below.
     */
    private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
        if (_jspx_eval_fs_tr_10 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_10(_jspx_th_fs_tr_10, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_10, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_7(_jspx_th_fs_tr_10, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
        return false;
    }

    /**
     * Optional label for additionalHeaders with its tooltip key.
     */
    private boolean _jspx_meth_fs_label_10(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_10 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_10.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_label_10.setMessageKey("taskJweEncryption.additional.headers");
        _jspx_th_fs_label_10.setInputName("additionalHeaders");
        _jspx_th_fs_label_10.setTitleKey("taskJweEncryption.additional.headers.title");
        _jspx_th_fs_label_10.doStartTag();
        if (_jspx_th_fs_label_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_10);
        return false;
    }

    /**
     * Textarea additionalHeaders, 2 rows by 40 columns, with a placeholder message key.
     */
    private boolean _jspx_meth_fs_textarea_0(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:textarea
        TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.get(TextareaTag.class);
        _jspx_th_fs_textarea_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_textarea_0.setName("additionalHeaders");
        _jspx_th_fs_textarea_0.setRows(2);
        _jspx_th_fs_textarea_0.setColumns(40);
        _jspx_th_fs_textarea_0.setPlaceholderMessageKey("taskJweEncryption.additional.headers.placeHolder");
        _jspx_th_fs_textarea_0.doStartTag();
        if (_jspx_th_fs_textarea_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.reuse(_jspx_th_fs_textarea_0);
        return false;
    }

    /**
     * Error slot for additionalHeaders.
     */
    private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_7.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_error_7.setInputName("additionalHeaders");
        _jspx_th_fs_error_7.doStartTag();
        if (_jspx_th_fs_error_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
        return false;
    }

    /**
     * Output format row: label, select and error slot. The select's value decides which of the
     * next two rows the script shows.
     */
    private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_11.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
        if (_jspx_eval_fs_tr_11 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_11(_jspx_th_fs_tr_11, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_select_4(_jspx_th_fs_tr_11, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_8(_jspx_th_fs_tr_11, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
        return false;
    }

    /**
     * Optional label for outputFormat, with no tooltip key.
     */
    private boolean _jspx_meth_fs_label_11(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_11.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_11.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_label_11.setMessageKey("taskJweEncryption.output.format");
        _jspx_th_fs_label_11.setInputName("outputFormat");
        _jspx_th_fs_label_11.doStartTag();
        if (_jspx_th_fs_label_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_11);
        return false;
    }

    /**
     * Filled from outputFormatDropdown. Its onChange reruns toggleOutputFormatFields, which
     * compares the value against the exact strings JSON and ATTRIBUTE, so each option's second
     * property must match those strings for the matching row to appear; any other value shows the
     * JSON key row.
     */
    private boolean _jspx_meth_fs_select_4(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:select
        SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_4.setPageContext(_jspx_page_context);
        _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_select_4.setName("outputFormat");
        _jspx_th_fs_select_4.setCollection("${taskJweEncryptionForm.outputFormatDropdown}");
        _jspx_th_fs_select_4.setLabelMessageKeyProperty("first");
        _jspx_th_fs_select_4.setValueProperty("second");
        _jspx_th_fs_select_4.setOnChange("toggleOutputFormatFields()");
        _jspx_th_fs_select_4.doStartTag();
        if (_jspx_th_fs_select_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_onChange_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_4);
        return false;
    }

    /**
     * Error slot for outputFormat.
     */
    private boolean _jspx_meth_fs_error_8(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_8 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_8.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_8.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_error_8.setInputName("outputFormat");
        _jspx_th_fs_error_8.doStartTag();
        if (_jspx_th_fs_error_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_8);
        return false;
    }

    /**
     * JSON key row. Its id jsonKeyRow is the id the script looks up to show or hide the row, so
     * that id must reach the rendered row element; it uses the id pool because of that extra
     * attribute.
     */
    private boolean _jspx_meth_fs_tr_12(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr_id.get(TrTag.class);
        _jspx_th_fs_tr_12.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_12.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_12.setId("jsonKeyRow");
        int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
        if (_jspx_eval_fs_tr_12 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_12(_jspx_th_fs_tr_12, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_input_12(_jspx_th_fs_tr_12, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_9(_jspx_th_fs_tr_12, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr_id.reuse(_jspx_th_fs_tr_12);
        return false;
    }

    /**
     * Required label for jsonKey; the setters run in a different order than in other labels from
     * this pool, which has no effect since each only stores its value.
     */
    private boolean _jspx_meth_fs_label_12(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_12.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_12.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_label_12.setMessageKey("taskJweEncryption.json.key");
        _jspx_th_fs_label_12.setInputName("jsonKey");
        _jspx_th_fs_label_12.setRequired("true");
        _jspx_th_fs_label_12.doStartTag();
        if (_jspx_th_fs_label_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_12);
        return false;
    }

    /**
     * Plain text input jsonKey, using the same pool and attribute set as the hidden inputs but
     * with type text.
     */
    private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_12.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_input_12.setType("text");
        _jspx_th_fs_input_12.setName("jsonKey");
        _jspx_th_fs_input_12.doStartTag();
        if (_jspx_th_fs_input_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_12);
        return false;
    }

    /**
     * Error slot for jsonKey, inside the row the script may hide, so a message here is only seen
     * while the JSON layout is shown.
     */
    private boolean _jspx_meth_fs_error_9(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_9 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_9.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_9.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_error_9.setInputName("jsonKey");
        _jspx_th_fs_error_9.doStartTag();
        if (_jspx_th_fs_error_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_9);
        return false;
    }

    /**
     * Attribute name row with id attributeNameRow, the other row switched by
     * toggleOutputFormatFields; it is shown only when the output format is ATTRIBUTE.
     */
    private boolean _jspx_meth_fs_tr_13(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr_id.get(TrTag.class);
        _jspx_th_fs_tr_13.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_13.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_13.setId("attributeNameRow");
        int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
        if (_jspx_eval_fs_tr_13 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">\n");
                out.write("                    ");
                if (_jspx_meth_fs_label_13(_jspx_th_fs_tr_13, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>\n");
                out.write("                    ");
                if (_jspx_meth_fs_input_13(_jspx_th_fs_tr_13, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                    ");
                if (_jspx_meth_fs_error_10(_jspx_th_fs_tr_13, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr_id.reuse(_jspx_th_fs_tr_13);
        return false;
    }

    /**
     * Required label for attributeName.
     */
    private boolean _jspx_meth_fs_label_13(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:label
        LabelTag _jspx_th_fs_label_13 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_13.setPageContext(_jspx_page_context);
        _jspx_th_fs_label_13.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fs_label_13.setInputName("attributeName");
        _jspx_th_fs_label_13.setMessageKey("taskJweEncryption.attribute.name");
        _jspx_th_fs_label_13.setRequired("true");
        _jspx_th_fs_label_13.doStartTag();
        if (_jspx_th_fs_label_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_13);
        return false;
    }

    /**
     * Plain text input attributeName.
     */
    private boolean _jspx_meth_fs_input_13(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:input
        InputTag _jspx_th_fs_input_13 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_13.setPageContext(_jspx_page_context);
        _jspx_th_fs_input_13.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fs_input_13.setType("text");
        _jspx_th_fs_input_13.setName("attributeName");
        _jspx_th_fs_input_13.doStartTag();
        if (_jspx_th_fs_input_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_13);
        return false;
    }

    /**
     * Error slot for attributeName; like the JSON key error it is hidden together with its row.
     */
    private boolean _jspx_meth_fs_error_10(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:error
        ErrorTag _jspx_th_fs_error_10 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_10.setPageContext(_jspx_page_context);
        _jspx_th_fs_error_10.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fs_error_10.setInputName("attributeName");
        _jspx_th_fs_error_10.doStartTag();
        if (_jspx_th_fs_error_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_10);
        return false;
    }

    /**
     * Second header row, opening the header preview section; it draws from the header pool, where
     * the title row's handler was already put back, so it may reuse that same handler.
     */
    private boolean _jspx_meth_fs_tr_14(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_14.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_14.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_14.setHeader("yes");
        int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
        if (_jspx_eval_fs_tr_14 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_14, _jspx_page_context))
                    return true;
                out.write("</th>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_14);
        return false;
    }

    /**
     * Writes the taskJweEncryption.jwe.headers heading text with no parameters.
     */
    private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fmt:message
        MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_14);
        _jspx_th_fmt_message_4.setKey("taskJweEncryption.jwe.headers");
        _jspx_th_fmt_message_4.doStartTag();
        if (_jspx_th_fmt_message_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
        return false;
    }

    /**
     * Preview row for alg. The div with id alg starts out holding the saved algorithm from the
     * form bean and is overwritten in the browser by updateAlg whenever the algorithm select
     * changes.
     */
    private boolean _jspx_meth_fs_tr_15(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_15.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_15.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
        if (_jspx_eval_fs_tr_15 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">alg:");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>");
                out.write("<div id=\"alg\">");
                if (_jspx_meth_c_out_1(_jspx_th_fs_tr_15, _jspx_page_context))
                    return true;
                out.write("</div>");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_15);
        return false;
    }

    /**
     * Initial text of the alg cell: the form's algorithm, evaluated and XML-escaped by c:out.
     */
    private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //c:out
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_1.setPageContext(_jspx_page_context);
        _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_15);
        _jspx_th_c_out_1.setValue("${taskJweEncryptionForm.algorithm}");
        _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    /**
     * Preview row for enc, whose div is updated by updateEnc when the content encryption select
     * changes.
     */
    private boolean _jspx_meth_fs_tr_16(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_16 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_16.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_16.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_16 = _jspx_th_fs_tr_16.doStartTag();
        if (_jspx_eval_fs_tr_16 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">enc:");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>");
                out.write("<div id=\"enc\">");
                if (_jspx_meth_c_out_2(_jspx_th_fs_tr_16, _jspx_page_context))
                    return true;
                out.write("</div>");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_16.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_16.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_16);
        return false;
    }

    /**
     * Initial text of the enc cell: the form's encryptionAlgorithm through c:out.
     */
    private boolean _jspx_meth_c_out_2(Tag _jspx_th_fs_tr_16, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //c:out
        OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_2.setPageContext(_jspx_page_context);
        _jspx_th_c_out_2.setParent(_jspx_th_fs_tr_16);
        _jspx_th_c_out_2.setValue("${taskJweEncryptionForm.encryptionAlgorithm}");
        _jspx_th_c_out_2.doStartTag();
        if (_jspx_th_c_out_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
        return false;
    }

    /**
     * Preview row for typ, whose div is updated by updateMediaType when the media type field
     * changes.
     */
    private boolean _jspx_meth_fs_tr_17(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_17 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_17.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_17.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_17 = _jspx_th_fs_tr_17.doStartTag();
        if (_jspx_eval_fs_tr_17 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">typ");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>");
                out.write("<div id=\"typ\">");
                if (_jspx_meth_c_out_3(_jspx_th_fs_tr_17, _jspx_page_context))
                    return true;
                out.write("</div>");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_17.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_17.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_17);
        return false;
    }

    /**
     * Initial text of the typ cell: the form's mediaType through c:out.
     */
    private boolean _jspx_meth_c_out_3(Tag _jspx_th_fs_tr_17, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //c:out
        OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_3.setPageContext(_jspx_page_context);
        _jspx_th_c_out_3.setParent(_jspx_th_fs_tr_17);
        _jspx_th_c_out_3.setValue("${taskJweEncryptionForm.mediaType}");
        _jspx_th_c_out_3.doStartTag();
        if (_jspx_th_c_out_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
        return false;
    }

    /**
     * Preview row for kid, whose div is updated by updateKeyId when the key id field changes.
     */
    private boolean _jspx_meth_fs_tr_18(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_18 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_18.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_18.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_18 = _jspx_th_fs_tr_18.doStartTag();
        if (_jspx_eval_fs_tr_18 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">kid");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>");
                out.write("<div id=\"kid\">");
                if (_jspx_meth_c_out_4(_jspx_th_fs_tr_18, _jspx_page_context))
                    return true;
                out.write("</div>");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_18.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_18.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_18);
        return false;
    }

    /**
     * Initial text of the kid cell: the form's keyId through c:out.
     */
    private boolean _jspx_meth_c_out_4(Tag _jspx_th_fs_tr_18, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //c:out
        OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_4.setPageContext(_jspx_page_context);
        _jspx_th_c_out_4.setParent(_jspx_th_fs_tr_18);
        _jspx_th_c_out_4.setValue("${taskJweEncryptionForm.keyId}");
        _jspx_th_c_out_4.doStartTag();
        if (_jspx_th_c_out_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
        return false;
    }

    /**
     * Preview row for zip, the last preview row, whose div is updated by updateZip when the
     * compression select changes.
     */
    private boolean _jspx_meth_fs_tr_19(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:tr
        TrTag _jspx_th_fs_tr_19 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_19.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_19.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_19 = _jspx_th_fs_tr_19.doStartTag();
        if (_jspx_eval_fs_tr_19 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            do {
                out.write("\n");
                out.write("                ");
                out.write("<td class=\"nowrap\">zip");
                out.write("</td>\n");
                out.write("                ");
                out.write("<td>");
                out.write("<div id=\"zip\">");
                if (_jspx_meth_c_out_5(_jspx_th_fs_tr_19, _jspx_page_context))
                    return true;
                out.write("</div>");
                out.write("</td>\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_tr_19.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_19.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_19);
        return false;
    }

    /**
     * Initial text of the zip cell: the form's compressionAlgorithm through c:out.
     */
    private boolean _jspx_meth_c_out_5(Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //c:out
        OutTag _jspx_th_c_out_5 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_5.setPageContext(_jspx_page_context);
        _jspx_th_c_out_5.setParent(_jspx_th_fs_tr_19);
        _jspx_th_c_out_5.setValue("${taskJweEncryptionForm.compressionAlgorithm}");
        _jspx_th_c_out_5.doStartTag();
        if (_jspx_th_c_out_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_5);
        return false;
    }

    /**
     * Footer holding the two buttons; unlike the table and row tags it supports a buffered body,
     * so FooterTag can wrap or move the buttons' markup before it reaches the response.
     */
    private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //fs:footer
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n");
                out.write("                ");
                // Apply is written before Save, which fixes their order in the footer.
                if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("                ");
                if (_jspx_meth_fs_button_1(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n");
                out.write("            ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }
        if (_jspx_th_fs_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Apply button whose action is applyTaskJwe.do, with message and access key given as message
     * keys; it takes no parameters in its action string.
     */
    private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:button
        ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
        _jspx_th_fs_button_0.setAction("applyTaskJwe.do");
        _jspx_th_fs_button_0.setMessageKey("common.button.apply");
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.apply");
        _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
        return false;
    }

    /**
     * Save button; its action carries referenceName from the form's taskListReferenceName as an
     * unevaluated ${...} string, and turning that into a URL is left to ButtonTag. It shares its
     * pool with the Apply button, whose handler has already been returned by this point.
     */
    private boolean _jspx_meth_fs_button_1(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
        throws Throwable {
        _jspx_page_context.getOut();
        //fs:button
        ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_1.setParent(_jspx_th_fs_footer_0);
        _jspx_th_fs_button_1.setAction("saveTaskJwe.do?referenceName=${taskJweEncryptionForm.taskListReferenceName}");
        _jspx_th_fs_button_1.setMessageKey("common.button.save");
        _jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
        _jspx_th_fs_button_1.doStartTag();
        if (_jspx_th_fs_button_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
        return false;
    }
}
