/*
 * Renders the signer-group edit page as HTML by running a tree of custom and JSTL tag handlers.
 * Each handler is taken from a pool, configured, run through its start, body and end calls, then
 * returned. _jspService drives the page and form tags and hands each nested tag to a private
 * _jspx_meth_ helper. A helper returns true when a tag's end call asks to skip the page, and every
 * caller then returns at once. Scoped variables set early (defaultAction, displayClass, url) are
 * read by later tags in the same request, so call order matters. _jspDestroy releases the pools at
 * teardown.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.CheckboxTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.IfErrorsTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TableTag;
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
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.core.ParamTag;
import org.apache.taglibs.standard.tag.el.core.SetTag;
import org.apache.taglibs.standard.tag.el.core.UrlTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * HttpJspBase passes each request to _jspService and calls _jspDestroy when the servlet is
 * destroyed. The pool fields below belong to the servlet instance and are reused across requests
 * rather than rebuilt per request.
 */
public class signerGroup_jsp extends HttpJspBase {

    private static Vector _jspx_includes;

    /**
     * Hands back the static vector itself rather than a copy, so every caller sees the same
     * object.
     */
    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Runs at teardown and calls release on each handler pool, which lets the tag instances parked
     * in that pool run their own release logic before the servlet is discarded.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad.release();
        _jspx_tagPool_fs_breadcrumbTrail.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_fs_label_messageKey_nobody.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fs_input_type_name_id_nobody.release();
        _jspx_tagPool_fs_tableRowSpacer_nobody.release();
        _jspx_tagPool_c_set_var_value_nobody.release();
        _jspx_tagPool_fs_table_width_usePager_scrollable_scrollOffset_pagerName_defaultAction.release();
        _jspx_tagPool_c_forEach_var_items.release();
        _jspx_tagPool_fs_tr_classAttribute.release();
        _jspx_tagPool_fs_checkbox_value_name_highlight_disabled_nobody.release();
        _jspx_tagPool_c_url_var_value.release();
        _jspx_tagPool_c_param_value_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_input_type_onClick_name_nobody.release();
        _jspx_tagPool_fs_input_type_name_maxLength_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_select_size_name_multiple_collection_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Writes the whole page for one request. It obtains a page context and writer, then emits the
     * page tag with its script, breadcrumbs, error area and form. Any Throwable from the tag tree,
     * including those declared by the helpers, is caught and routed to the page context's error
     * handling, and the context is released in finally whether or not rendering succeeded.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;
        try {
            // The default factory supplies the page context here and reclaims it in finally, so
            // the same reference is kept for the release step.
            _jspxFactory = JspFactory.getDefaultFactory();
            // Set before the writer is obtained, so all text written below is encoded as
            // ISO-8859-1 and the response is labelled as HTML.
            response.setContentType("text/html;charset=ISO-8859-1");
            // The arguments are: no error page URL, a session is needed, a buffer size of 8192,
            // and auto-flush on, so a page larger than the buffer is flushed in pieces instead of
            // raising an overflow.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            out = pageContext.getOut();
            // Keeps the top-level writer, because out is reassigned whenever a tag body is pushed,
            // and the catch block needs the original writer to clear its buffer.
            _jspx_out = out;

out.write('\n');
out.write('\n');
out.write('\n');
out.write('\n');
        // The page tag wraps everything else. Its onLoad value names the script function written
        // inside its body, and reloadUrl points at the signer group list action.
        PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad.get(PageTag.class);
        _jspx_th_fs_page_0.setPageContext(pageContext);
        // A null parent marks this as the outermost tag in the tree; every other handler gets an
        // enclosing tag as its parent.
        _jspx_th_fs_page_0.setParent(null);
        _jspx_th_fs_page_0.setOnLoad("onLoad()");
        _jspx_th_fs_page_0.setReloadUrl("showSignerGroupList.do");
        int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
        // SKIP_BODY drops the entire page body, including the form. Any other start result renders
        // it.
        if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY) {
            // A start result other than EVAL_BODY_INCLUDE means the tag wants its body buffered. A
            // BodyContent is pushed and handed to the tag before the first pass, and output goes
            // to that buffer until it is popped after the loop.
            if (_jspx_eval_fs_page_0 != BodyTag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_page_0.doInitBody();
            }
            // The body loop repeats while doAfterBody returns EVAL_BODY_AGAIN, so a tag can render
            // its body more than once; with SKIP_BODY it ends after one pass.
            do {
out.write("\n    ");
out.write("\n    ");
// toggleOcsp enables each OCSP control only when its prerequisites are checked. With ocspEnabled
// on and useOcspTimeout off, isTimeout is false, so ocspCacheTimeout and ocspMultiplier are
// disabled while useOcspTimeout, useOcspExpiration, ocspOverride and ocspHttpProxyEnabled stay
// enabled. ocspUri also needs ocspOverride, and ocspHttpProxyPolicy needs ocspHttpProxyEnabled.
// The field names read here must match the input names set by the helpers below.
out.write("<script type=\"text/javascript\">\n    function toggleOcsp() {\n        const signerGroupForm = document.signerGroupForm;\n        const isEnabled = signerGroupForm.ocspEnabled.checked;\n        const isTimeout = isEnabled && signerGroupForm.useOcspTimeout.checked;\n        const isOverride = signerGroupForm.ocspOverride.checked;\n        const isOcspHttpProxyEnabled = signerGroupForm.ocspHttpProxyEnabled.checked;\n        const isSignEnabled = signerGroupForm.ocspSign.checked;\n        const isVerifyEnabled = signerGroupForm.ocspVerify.checked;\n\n        signerGroupForm.useOcspTimeout.disabled = !isEnabled;\n        signerGroupForm.ocspCacheTimeout.disabled = !isTimeout;\n        signerGroupForm.ocspMultiplier.disabled = !isTimeout;\n        signerGroupForm.useOcspExpiration.disabled = !isEnabled;\n        signerGroupForm.ocspOverride.disabled = !isEnabled;\n        signerGroupForm.ocspUri.disabled = !isEnabled || !isOverride;\n        signerGroupForm.ocspHttpProxyEnabled.disabled = !isEnabled;\n        signerGroupForm.ocspHttpProxyPolicy.disabled = !isEnabled || !isOcspHttpProxyEnabled;\n");
// Signing and verification policies follow the same pattern, each needing ocspEnabled plus its own
// checkbox. onLoad runs toggleOcsp once, so the disabled states match the checkbox values the
// server rendered, and each OCSP checkbox runs it again on click.
out.write("        signerGroupForm.ocspSign.disabled = !isEnabled;\n        signerGroupForm.ocspSigPolicy.disabled = !isSignEnabled || !isEnabled;\n        signerGroupForm.ocspVerify.disabled = !isEnabled;\n        signerGroupForm.ocspVerPolicy.disabled = !isVerifyEnabled || !isEnabled;\n    }\n\n    function onLoad() {\n        toggleOcsp();\n    }\n");
out.write("</script>\n");
                // Breadcrumbs come first. A true result means some end call asked to skip the
                // page, so rendering stops here and nothing further is written.
                if (_jspx_meth_fs_breadcrumbTrail_0((PageTag) _jspx_th_fs_page_0, pageContext))
                    return;
                out.write('\n');
                // The error tag takes no body, so only its start and end calls run, and its output
                // lands between the breadcrumbs and the form.
                if (_jspx_meth_fs_ifErrors_0((PageTag) _jspx_th_fs_page_0, pageContext))
                    return;
                out.write('\n');
                {
                    // The form is named signerGroupForm, which is the name the script reaches
                    // through document.signerGroupForm, so renaming it here breaks toggleOcsp.
                    FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
                    _jspx_th_fs_form_0.setPageContext(pageContext);
                    _jspx_th_fs_form_0.setParent((PageTag) _jspx_th_fs_page_0);
                    _jspx_th_fs_form_0.setName("signerGroupForm");
                    int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
                    if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY) {
                        if (_jspx_eval_fs_form_0 != BodyTag.EVAL_BODY_INCLUDE) {
                            out = pageContext.pushBody();
                            _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
                            _jspx_th_fs_form_0.doInitBody();
                        }
                        // Inside the form, the parts are written in a fixed order: the hidden
                        // state fields, the name table, the defaultAction choice, the certificate
                        // table, a spacer paragraph and the settings table.
                        do {
                            out.write('\n');
                            // The hidden fields newSignerGroup and readOnly carry the form's mode
                            // back on submit. Both are written before any visible control.
                            if (_jspx_meth_fs_input_0((FormTag) _jspx_th_fs_form_0, pageContext))
                                return;
                            out.write('\n');
                            if (_jspx_meth_fs_input_1((FormTag) _jspx_th_fs_form_0, pageContext))
                                return;
                            out.write('\n');
                            // The name table: the signer-group title header, the name row, the
                            // accepted-issuers checkbox and, only for a new group, the default
                            // root CAs option.
                            if (_jspx_meth_fs_table_0((FormTag) _jspx_th_fs_form_0, pageContext))
                                return;
                            out.write('\n');
                            // Sets the page variable defaultAction to newSignerGroup.do or
                            // showSignerGroup.do. This must run before the certificate table
                            // below, whose defaultAction attribute refers to ${defaultAction}.
                            if (_jspx_meth_c_choose_1((FormTag) _jspx_th_fs_form_0, pageContext))
                                return;
                            out.write('\n');
                            {
                                // Scrollable, paged certificate table with scrollOffset 325 and a
                                // pager named signerGroupPager. Its body, a header row plus the
                                // loop, is written to whatever writer is current.
                                TableTag _jspx_th_fs_table_2 = (TableTag) _jspx_tagPool_fs_table_width_usePager_scrollable_scrollOffset_pagerName_defaultAction.get(TableTag.class);
                                _jspx_th_fs_table_2.setPageContext(pageContext);
                                _jspx_th_fs_table_2.setParent((FormTag) _jspx_th_fs_form_0);
                                _jspx_th_fs_table_2.setWidth("100%");
                                _jspx_th_fs_table_2.setScrollable("yes");
                                _jspx_th_fs_table_2.setScrollOffset(325);
                                _jspx_th_fs_table_2.setUsePager("yes");
                                _jspx_th_fs_table_2.setPagerName("signerGroupPager");
                                // Passed as the literal expression text, which names the
                                // defaultAction variable set by the choose above. Moving that
                                // choose after this table would leave the variable unset when the
                                // table runs.
                                _jspx_th_fs_table_2.setDefaultAction("${defaultAction}");
                                int _jspx_eval_fs_table_2 = _jspx_th_fs_table_2.doStartTag();
                                if (_jspx_eval_fs_table_2 != Tag.SKIP_BODY) {
                                    do {
                                        out.write("\n    ");
                                        // The header row with the include, certificate and
                                        // certificate type column titles, written once before the
                                        // loop.
                                        if (_jspx_meth_fs_tr_4((TableTag) _jspx_th_fs_table_2, pageContext))
                                            return;
                                        out.write("\n    ");
                                        {
                                            // Iterates signerGroupForm.list and exposes each
                                            // element as the page variable cert to the helpers in
                                            // the body. An empty or null list skips the body,
                                            // leaving only the header row.
                                            ForEachTag _jspx_th_c_forEach_3 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
                                            _jspx_th_c_forEach_3.setPageContext(pageContext);
                                            _jspx_th_c_forEach_3.setParent((TableTag) _jspx_th_fs_table_2);
                                            _jspx_th_c_forEach_3.setVar("cert");
                                            _jspx_th_c_forEach_3.setItems("${signerGroupForm.list}");
                                            // A one-element array lets the helpers below change
                                            // the count of bodies pushed inside the loop. An int
                                            // passed by value would not carry their changes back
                                            // to this method's catch block.
                                            int[] _jspx_push_body_count_c_forEach_3 = new int[] {0};
                                            try {
                                                int _jspx_eval_c_forEach_3 = _jspx_th_c_forEach_3.doStartTag();
                                                if (_jspx_eval_c_forEach_3 != Tag.SKIP_BODY) {
                                                    do {
                                                        out.write("\n        ");
                                                        // Runs first in each iteration, so displayClass
                                                        // holds this cert's value before the row tag reads
                                                        // it.
                                                        if (_jspx_meth_c_choose_2((ForEachTag) _jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                                                            return;
                                                        out.write("\n        ");
                                                        // One row per certificate: a selection checkbox, the
                                                        // alias as a link, and the certificate type.
                                                        if (_jspx_meth_fs_tr_5((ForEachTag) _jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                                                            return;
                                                        out.write("\n    ");
                                                        // EVAL_BODY_AGAIN means another item remains. For
                                                        // three certs the body runs three times, and the
                                                        // call after the third pass ends the loop.
                                                        int evalDoAfterBody = _jspx_th_c_forEach_3.doAfterBody();
                                                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                                            break;
                                                    } while (true);
                                                }
                                                // SKIP_PAGE from the loop's end call stops the page.
                                                // The finally block below still runs and returns the
                                                // handler to its pool.
                                                if (_jspx_th_c_forEach_3.doEndTag() == Tag.SKIP_PAGE)
                                                    return;
                                            } catch (Throwable _jspx_exception) {
                                                // unwind the bodies pushed by nested tags before handing the error to the loop tag
                                                while (_jspx_push_body_count_c_forEach_3[0]-- > 0)
                                                    out = pageContext.popBody();
                                                // The loop tag's doCatch receives the error only
                                                // after the writer has been unwound to the level the
                                                // loop started at.
                                                _jspx_th_c_forEach_3.doCatch(_jspx_exception);
                                            } finally {
                                                // Runs whether the loop ended normally, by early
                                                // return or by error. It lets the loop tag do its
                                                // cleanup, and the handler then goes back to the
                                                // pool in every case.
                                                _jspx_th_c_forEach_3.doFinally();
                                                _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_3);
                                            }
                                        }
                                        out.write("\n");
                                        // The table tag may ask for its body again, and each extra
                                        // pass re-renders the header row and every certificate
                                        // row.
                                        int evalDoAfterBody = _jspx_th_fs_table_2.doAfterBody();
                                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                            break;
                                    } while (true);
                                }
                                if (_jspx_th_fs_table_2.doEndTag() == Tag.SKIP_PAGE)
                                    return;
                                // The handler goes back to its pool only once its end call has
                                // finished.
                                _jspx_tagPool_fs_table_width_usePager_scrollable_scrollOffset_pagerName_defaultAction.reuse(_jspx_th_fs_table_2);
                            }
                            out.write("\n");
                            // An empty paragraph separates the certificate table from the settings
                            // table.
                            out.write("<p>");
                            out.write("</p>\n");
                            // The settings table with the OCSP section, the CRL section and the
                            // footer button.
                            if (_jspx_meth_fs_table_2((FormTag) _jspx_th_fs_form_0, pageContext))
                                return;
                            out.write('\n');
                            int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                        // 1 is the value of EVAL_BODY_INCLUDE. Any other non-skip start result
                        // pushed a body above, and it is popped here so that out points at the
                        // enclosing writer again before the form's end call.
                        if (_jspx_eval_fs_form_0 != 1)
                            out = pageContext.popBody();
                    }
                    // The form's end call runs only after its buffered body, if any, has been
                    // popped, so the tag sees its finished body content.
                    if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE)
                        return;
                    _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
                }
out.write('\n');
                int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Same pairing as for the form: the page body is popped only if it was pushed, which
            // keeps pushes and pops balanced on the normal path.
            if (_jspx_eval_fs_page_0 != 1)
                out = pageContext.popBody();
        }
        // The page tag's end call comes last, after the form and everything inside it have
        // finished.
        if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE)
            return;
        _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
out.write('\n');
    } catch (Throwable t) {
        // Nested tags may have left out pointing at a pushed body. Resetting it to the top-level
        // writer makes the clear below act on what would reach the client.
        out = _jspx_out;
        // Discards any buffered partial page, so the error output is not appended to half a page.
        // With a zero buffer size nothing is held back, so there is nothing to clear.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        // The page context passes the Throwable to its error handling. It is null only when
        // obtaining the context itself failed.
        if (pageContext != null) pageContext.handlePageException(t);
    } finally {
        // Returns the page context to the factory after every request, including failed ones, so
        // it is not held past the request.
        if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
}

/**
 * Each pool holds reusable handlers for one tag with one exact attribute set, with a capacity of
 * five. Helpers get a handler, set its page context, parent and attributes, run it, and hand it
 * back with reuse. _jspDestroy releases each pool.
 */
private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
/**
 * Shared by the hidden inputs newSignerGroup, readOnly and name and by the sendAcceptedIssuers
 * checkbox, because all four set only type and name.
 */
private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_table_width = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
/**
 * Every fmt:message lookup on the page, from column titles to captions, takes its handler from
 * this one pool.
 */
private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
/**
 * Rows with no attributes. Header rows and the certificate rows, which set a class, come from
 * their own pools instead.
 */
private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
/**
 * Used by both the group name text box and the ocspUri text box, since each sets type, size and
 * name.
 */
private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool(5);
/**
 * Shared by the four c:set tags that define defaultAction and displayClass.
 */
private TagHandlerPool _jspx_tagPool_c_set_var_value_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_table_width_usePager_scrollable_scrollOffset_pagerName_defaultAction = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_forEach_var_items = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_tr_classAttribute = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_highlight_disabled_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_url_var_value = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_c_param_value_name_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
/**
 * Serves the seven OCSP checkboxes, each of which runs toggleOcsp on click.
 */
private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_input_type_name_maxLength_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5);
/**
 * Shared by the proxy policy, signature policy and verification policy dropdowns, each of which
 * carries an edit href.
 */
private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_select_size_name_multiple_collection_nobody = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

/**
 * Renders the breadcrumb trail with two crumbs: the linked list page and the unlinked current
 * page. Returns true only if its own end call or a crumb's end call asked to skip the page. Like
 * the page tag, it may buffer its body and pops that body before its own end call.
 */
private boolean _jspx_meth_fs_breadcrumbTrail_0(PageTag _jspx_th_fs_page_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail
            .get(BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.SKIP_BODY) {
        // The trail gets a pushed body only when its start call asks for buffering, and the
        // matching pop below uses the same start result.
        if (_jspx_eval_fs_breadcrumbTrail_0 != BodyTag.EVAL_BODY_INCLUDE) {
            out = pageContext.pushBody();
            _jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
            _jspx_th_fs_breadcrumbTrail_0.doInitBody();
        }
        do {
            out.write("\n    ");
            if (_jspx_meth_fs_breadcrumb_0((BreadcrumbTrailTag) _jspx_th_fs_breadcrumbTrail_0, pageContext))
                return true;
            out.write("\n    ");
            if (_jspx_meth_fs_breadcrumb_1((BreadcrumbTrailTag) _jspx_th_fs_breadcrumbTrail_0, pageContext))
                return true;
            out.write("\n");
            int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
        if (_jspx_eval_fs_breadcrumbTrail_0 != 1)
            out = pageContext.popBody();
    }
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
}

/**
 * A crumb linking back to showSignerGroupList.do, labelled signerGroupList.title. The tag has no
 * body, so its start result is not examined and only the end result decides whether the page
 * continues.
 */
private boolean _jspx_meth_fs_breadcrumb_0(BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0,
    javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody
            .get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_0.setMessageKey("signerGroupList.title");
    _jspx_th_fs_breadcrumb_0.setHref("showSignerGroupList.do");
    int _jspx_eval_fs_breadcrumb_0 = _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
}

/**
 * An unlinked crumb for the current page, labelled signerGroup.title. Setting no href is what sets
 * it apart from the first crumb and why it comes from a different pool.
 */
private boolean _jspx_meth_fs_breadcrumb_1(BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0,
    javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody
            .get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_1.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_1.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_1.setMessageKey("signerGroup.title");
    int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
    if (_jspx_th_fs_breadcrumb_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_1);
    return false;
}

/**
 * Runs the error tag with no attributes beyond its parent and page context, so any output comes
 * from state the tag reaches through the page context.
 */
private boolean _jspx_meth_fs_ifErrors_0(PageTag _jspx_th_fs_page_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody
            .get(IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
}

/**
 * The hidden newSignerGroup field. Its name matches the newSignerGroup property that the when and
 * if tests read from signerGroupForm.
 */
private boolean _jspx_meth_fs_input_0(FormTag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody
            .get(InputTag.class);
    _jspx_th_fs_input_0.setPageContext(pageContext);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("newSignerGroup");
    int _jspx_eval_fs_input_0 = _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
}

/**
 * The hidden readOnly field, matching the readOnly property that each certificate checkbox reads
 * to decide whether it is disabled.
 */
private boolean _jspx_meth_fs_input_1(FormTag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody
            .get(InputTag.class);
    _jspx_th_fs_input_1.setPageContext(pageContext);
    _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("readOnly");
    int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
}

/**
 * The name table: title header, name row, accepted-issuers row, an optional default root CAs row
 * and a spacer. A true result from any row helper is passed straight up, so one skip request ends
 * the page.
 */
private boolean _jspx_meth_fs_table_0(FormTag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width
            .get(TableTag.class);
    _jspx_th_fs_table_0.setPageContext(pageContext);
    _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_table_0.setWidth("100%");
    int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
    if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
        do {
            out.write("\n    ");
            if (_jspx_meth_fs_tr_0((TableTag) _jspx_th_fs_table_0, pageContext))
                return true;
            out.write("\n    ");
            if (_jspx_meth_fs_tr_1((TableTag) _jspx_th_fs_table_0, pageContext))
                return true;
            out.write("\n    ");
            if (_jspx_meth_fs_tr_2((TableTag) _jspx_th_fs_table_0, pageContext))
                return true;
            out.write("\n    ");
            // Adds the default root CAs row only when the group is new.
            if (_jspx_meth_c_if_0((TableTag) _jspx_th_fs_table_0, pageContext))
                return true;
            out.write("\n    ");
            // A spacer row closes the name table.
            if (_jspx_meth_fs_tableRowSpacer_0((TableTag) _jspx_th_fs_table_0, pageContext))
                return true;
            out.write('\n');
            int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_table_width.reuse(_jspx_th_fs_table_0);
    return false;
}

/**
 * The header row for the name table, with one cell titled by signerGroup.title. Setting header to
 * yes selects the header form of the row tag, which has its own pool.
 */
private boolean _jspx_meth_fs_tr_0(TableTag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(pageContext);
    _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    if (_jspx_eval_fs_tr_0 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            out.write("<th>");
            if (_jspx_meth_fmt_message_0((TrTag) _jspx_th_fs_tr_0, pageContext))
                return true;
            out.write("</th>\n    ");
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
 * Looks up signerGroup.title in the current resource bundle. With JSTL a missing key renders as
 * the key wrapped in ??? marks, so a bad key shows up on the page rather than failing the request.
 */
private boolean _jspx_meth_fmt_message_0(TrTag _jspx_th_fs_tr_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
            .get(MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(pageContext);
    _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
    _jspx_th_fmt_message_0.setKey("signerGroup.title");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
}

/**
 * The name row: a single cell whose contents depend on whether the group is new.
 */
private boolean _jspx_meth_fs_tr_1(TableTag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_1.setPageContext(pageContext);
    _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
    if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_c_choose_0((TrTag) _jspx_th_fs_tr_1, pageContext))
                return true;
            out.write("\n        ");
            out.write("</td>\n    ");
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
 * Chooses between an editable name field for a new group and read-only text for an existing one.
 * c:choose runs only the first when whose test is true, and otherwise runs the otherwise branch.
 */
private boolean _jspx_meth_c_choose_0(TrTag _jspx_th_fs_tr_1, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(pageContext);
    _jspx_th_c_choose_0.setParent(_jspx_th_fs_tr_1);
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
        do {
            out.write("\n                ");
            if (_jspx_meth_c_when_0((ChooseTag) _jspx_th_c_choose_0, pageContext))
                return true;
            out.write("\n                ");
            if (_jspx_meth_c_otherwise_0((ChooseTag) _jspx_th_c_choose_0, pageContext))
                return true;
            out.write("\n            ");
            int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
}

/**
 * The new-group branch: a required label, a text input 32 wide, and the field's error message, all
 * tied to the input name name.
 */
private boolean _jspx_meth_c_when_0(ChooseTag _jspx_th_c_choose_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_0.setPageContext(pageContext);
    _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
    // True for a new group. The same test also drives the default action, the root CAs row and the
    // footer button, so all four change together.
    _jspx_th_c_when_0.setTest("${signerGroupForm.newSignerGroup}");
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
        do {
            out.write("\n                    ");
            if (_jspx_meth_fs_label_0((WhenTag) _jspx_th_c_when_0, pageContext))
                return true;
            out.write("\n                    ");
            if (_jspx_meth_fs_input_2((WhenTag) _jspx_th_c_when_0, pageContext))
                return true;
            out.write("\n                    ");
            if (_jspx_meth_fs_error_0((WhenTag) _jspx_th_c_when_0, pageContext))
                return true;
            out.write("\n                ");
            int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
    return false;
}

/**
 * A label marked required and bound to the input name, so the label, the input and the error tag
 * below all refer to one field.
 */
private boolean _jspx_meth_fs_label_0(WhenTag _jspx_th_c_when_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody
            .get(LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(pageContext);
    _jspx_th_fs_label_0.setParent(_jspx_th_c_when_0);
    _jspx_th_fs_label_0.setMessageKey("signerGroup.signerGroupName");
    _jspx_th_fs_label_0.setInputName("name");
    _jspx_th_fs_label_0.setRequired("yes");
    int _jspx_eval_fs_label_0 = _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
    return false;
}

/**
 * The editable group name text box, with a size of 32.
 */
private boolean _jspx_meth_fs_input_2(WhenTag _jspx_th_c_when_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody
            .get(InputTag.class);
    _jspx_th_fs_input_2.setPageContext(pageContext);
    _jspx_th_fs_input_2.setParent(_jspx_th_c_when_0);
    _jspx_th_fs_input_2.setType("text");
    _jspx_th_fs_input_2.setName("name");
    _jspx_th_fs_input_2.setSize("32");
    int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2);
    return false;
}

/**
 * Shows any error recorded for the name field right after the input.
 */
private boolean _jspx_meth_fs_error_0(WhenTag _jspx_th_c_when_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody
            .get(ErrorTag.class);
    _jspx_th_fs_error_0.setPageContext(pageContext);
    _jspx_th_fs_error_0.setParent(_jspx_th_c_when_0);
    _jspx_th_fs_error_0.setInputName("name");
    int _jspx_eval_fs_error_0 = _jspx_th_fs_error_0.doStartTag();
    if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
    return false;
}

/**
 * The existing-group branch: a plain label, the name kept as a hidden field so it is still
 * submitted, and the name written out as text.
 */
private boolean _jspx_meth_c_otherwise_0(ChooseTag _jspx_th_c_choose_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise
            .get(OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(pageContext);
    _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY) {
        do {
            out.write("\n                    ");
            if (_jspx_meth_fs_label_1((OtherwiseTag) _jspx_th_c_otherwise_0, pageContext))
                return true;
            out.write("\n                    ");
            if (_jspx_meth_fs_input_3((OtherwiseTag) _jspx_th_c_otherwise_0, pageContext))
                return true;
            out.write("\n                    ");
            if (_jspx_meth_c_out_0((OtherwiseTag) _jspx_th_c_otherwise_0, pageContext))
                return true;
            out.write("\n                ");
            int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
    return false;
}

/**
 * An unbound label. With no inputName and no required flag it only shows the caption, since no
 * visible input follows it in this branch.
 */
private boolean _jspx_meth_fs_label_1(OtherwiseTag _jspx_th_c_otherwise_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody
            .get(LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(pageContext);
    _jspx_th_fs_label_1.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_fs_label_1.setMessageKey("signerGroup.signerGroupName");
    int _jspx_eval_fs_label_1 = _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_1);
    return false;
}

/**
 * A hidden name field that keeps the existing group's name in the submitted form, because the
 * visible name here is only text.
 */
private boolean _jspx_meth_fs_input_3(OtherwiseTag _jspx_th_c_otherwise_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody
            .get(InputTag.class);
    _jspx_th_fs_input_3.setPageContext(pageContext);
    _jspx_th_fs_input_3.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_fs_input_3.setType("hidden");
    _jspx_th_fs_input_3.setName("name");
    int _jspx_eval_fs_input_3 = _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
    return false;
}

/**
 * Writes signerGroupForm.name as text. c:out escapes XML characters by default, so a name such as
 * a<b appears literally instead of opening a tag.
 */
private boolean _jspx_meth_c_out_0(OtherwiseTag _jspx_th_c_otherwise_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_0.setPageContext(pageContext);
    _jspx_th_c_out_0.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_c_out_0.setValue("${signerGroupForm.name}");
    int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
}

/**
 * A row with the sendAcceptedIssuers checkbox and its caption, in one cell spanning two columns.
 */
private boolean _jspx_meth_fs_tr_2(TableTag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_2.setPageContext(pageContext);
    _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
    if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            out.write("<td class=\"nowrap\" colspan=\"2\">\n            ");
            if (_jspx_meth_fs_input_4((TrTag) _jspx_th_fs_tr_2, pageContext))
                return true;
            out.write("\n            ");
            if (_jspx_meth_fmt_message_1((TrTag) _jspx_th_fs_tr_2, pageContext))
                return true;
            out.write("\n        ");
            out.write("</td>\n    ");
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
 * The sendAcceptedIssuers checkbox. It has no onClick, and toggleOcsp never reads or changes it.
 */
private boolean _jspx_meth_fs_input_4(TrTag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody
            .get(InputTag.class);
    _jspx_th_fs_input_4.setPageContext(pageContext);
    _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_input_4.setType("checkbox");
    _jspx_th_fs_input_4.setName("sendAcceptedIssuers");
    int _jspx_eval_fs_input_4 = _jspx_th_fs_input_4.doStartTag();
    if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_4);
    return false;
}

/**
 * The caption next to the accepted-issuers checkbox, from signerGroup.sendAcceptedIssuers.
 */
private boolean _jspx_meth_fmt_message_1(TrTag _jspx_th_fs_tr_2, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
            .get(MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(pageContext);
    _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fmt_message_1.setKey("signerGroup.sendAcceptedIssuers");
    int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
}

/**
 * c:if renders its body once when the test is true and skips it otherwise, so existing groups
 * never see the default root CAs option.
 */
private boolean _jspx_meth_c_if_0(TableTag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_0.setPageContext(pageContext);
    _jspx_th_c_if_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_c_if_0.setTest("${signerGroupForm.newSignerGroup}");
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            if (_jspx_meth_fs_tr_3((IfTag) _jspx_th_c_if_0, pageContext))
                return true;
            out.write("\n    ");
            int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
}

/**
 * The default root CAs row. The for attribute on the literal label element must match the id set
 * on the checkbox, so clicking the caption toggles the box.
 */
private boolean _jspx_meth_fs_tr_3(IfTag _jspx_th_c_if_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_3.setPageContext(pageContext);
    _jspx_th_fs_tr_3.setParent(_jspx_th_c_if_0);
    int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
    if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
        do {
            out.write("\n            ");
            out.write("<td class=\"nowrap\" colspan=\"2\">\n                ");
            if (_jspx_meth_fs_input_5((TrTag) _jspx_th_fs_tr_3, pageContext))
                return true;
            out.write("\n                ");
            out.write("<label for=\"includeDefaultRootCAs\">\n                    ");
            if (_jspx_meth_fmt_message_2((TrTag) _jspx_th_fs_tr_3, pageContext))
                return true;
            out.write("\n                ");
            out.write("</label>\n            ");
            out.write("</td>\n        ");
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
 * A checkbox with both id and name set to includeDefaultRootCAs. The id is what the label's for
 * attribute targets; the name is what the form submits.
 */
private boolean _jspx_meth_fs_input_5(TrTag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody
            .get(InputTag.class);
    _jspx_th_fs_input_5.setPageContext(pageContext);
    _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_input_5.setType("checkbox");
    _jspx_th_fs_input_5.setId("includeDefaultRootCAs");
    _jspx_th_fs_input_5.setName("includeDefaultRootCAs");
    int _jspx_eval_fs_input_5 = _jspx_th_fs_input_5.doStartTag();
    if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_5);
    return false;
}

/**
 * The caption inside that label, from signerGroup.includeDefaultRootCAs.
 */
private boolean _jspx_meth_fmt_message_2(TrTag _jspx_th_fs_tr_3, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
            .get(MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(pageContext);
    _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fmt_message_2.setKey("signerGroup.includeDefaultRootCAs");
    int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
}

/**
 * A spacer row with no attributes and no body, so only its start and end calls run.
 */
private boolean _jspx_meth_fs_tableRowSpacer_0(TableTag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody
            .get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_0.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tableRowSpacer_0 = _jspx_th_fs_tableRowSpacer_0.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
    return false;
}

/**
 * Sets defaultAction before the certificate table is built. Because an otherwise branch exists,
 * exactly one of the two branches runs.
 */
private boolean _jspx_meth_c_choose_1(FormTag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_1.setPageContext(pageContext);
    _jspx_th_c_choose_1.setParent(_jspx_th_fs_form_0);
    int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
    if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY) {
        do {
            out.write("\n    ");
            if (_jspx_meth_c_when_1((ChooseTag) _jspx_th_c_choose_1, pageContext))
                return true;
            out.write("\n    ");
            if (_jspx_meth_c_otherwise_1((ChooseTag) _jspx_th_c_choose_1, pageContext))
                return true;
            out.write('\n');
            int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
    return false;
}

/**
 * For a new group, the when branch sets defaultAction to newSignerGroup.do.
 */
private boolean _jspx_meth_c_when_1(ChooseTag _jspx_th_c_choose_1, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_1.setPageContext(pageContext);
    _jspx_th_c_when_1.setParent(_jspx_th_c_choose_1);
    _jspx_th_c_when_1.setTest("${signerGroupForm.newSignerGroup}");
    int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
    if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            if (_jspx_meth_c_set_0((WhenTag) _jspx_th_c_when_1, pageContext))
                return true;
            out.write("\n    ");
            int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
    return false;
}

/**
 * c:set with no scope stores defaultAction in page scope, where the certificate table's
 * ${defaultAction} can reach it later in this request.
 */
private boolean _jspx_meth_c_set_0(WhenTag _jspx_th_c_when_1, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    SetTag _jspx_th_c_set_0 = (SetTag) _jspx_tagPool_c_set_var_value_nobody.get(SetTag.class);
    _jspx_th_c_set_0.setPageContext(pageContext);
    _jspx_th_c_set_0.setParent(_jspx_th_c_when_1);
    _jspx_th_c_set_0.setVar("defaultAction");
    _jspx_th_c_set_0.setValue("newSignerGroup.do");
    int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
    if (_jspx_th_c_set_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_set_var_value_nobody.reuse(_jspx_th_c_set_0);
    return false;
}

/**
 * For an existing group, the otherwise branch sets defaultAction to showSignerGroup.do.
 */
private boolean _jspx_meth_c_otherwise_1(ChooseTag _jspx_th_c_choose_1, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jspx_tagPool_c_otherwise
            .get(OtherwiseTag.class);
    _jspx_th_c_otherwise_1.setPageContext(pageContext);
    _jspx_th_c_otherwise_1.setParent(_jspx_th_c_choose_1);
    int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
    if (_jspx_eval_c_otherwise_1 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            if (_jspx_meth_c_set_1((OtherwiseTag) _jspx_th_c_otherwise_1, pageContext))
                return true;
            out.write("\n    ");
            int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
    return false;
}

/**
 * Same variable with the other value, so the certificate table sees exactly one of the two
 * actions, whichever branch ran.
 */
private boolean _jspx_meth_c_set_1(OtherwiseTag _jspx_th_c_otherwise_1, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    SetTag _jspx_th_c_set_1 = (SetTag) _jspx_tagPool_c_set_var_value_nobody.get(SetTag.class);
    _jspx_th_c_set_1.setPageContext(pageContext);
    _jspx_th_c_set_1.setParent(_jspx_th_c_otherwise_1);
    _jspx_th_c_set_1.setVar("defaultAction");
    _jspx_th_c_set_1.setValue("showSignerGroup.do");
    int _jspx_eval_c_set_1 = _jspx_th_c_set_1.doStartTag();
    if (_jspx_th_c_set_1.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_c_set_var_value_nobody.reuse(_jspx_th_c_set_1);
    return false;
}

/**
 * The certificate table header: a centred include column above the checkboxes, then certificate
 * and certificate type columns. The order of cells must match the three cells that each
 * certificate row writes.
 */
private boolean _jspx_meth_fs_tr_4(TableTag _jspx_th_fs_table_2, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_4.setPageContext(pageContext);
    _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_2);
    _jspx_th_fs_tr_4.setHeader("yes");
    int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
    if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
        do {
            out.write("\n        ");
            out.write("<th style=\"text-align:center\">");
            if (_jspx_meth_fmt_message_3((TrTag) _jspx_th_fs_tr_4, pageContext))
                return true;
            out.write("</th>\n        ");
            out.write("<th>");
            if (_jspx_meth_fmt_message_4((TrTag) _jspx_th_fs_tr_4, pageContext))
                return true;
            out.write("</th>\n        ");
            out.write("<th>");
            if (_jspx_meth_fmt_message_5((TrTag) _jspx_th_fs_tr_4, pageContext))
                return true;
            out.write("</th>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
        } while (true);
    }
    if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_4);
    return false;
}

/**
 * The include column title, from signerGroup.include.
 */
private boolean _jspx_meth_fmt_message_3(TrTag _jspx_th_fs_tr_4, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
            .get(MessageTag.class);
    _jspx_th_fmt_message_3.setPageContext(pageContext);
    _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fmt_message_3.setKey("signerGroup.include");
    int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
}

/**
 * The certificate column title, from signerGroup.certificate.
 */
private boolean _jspx_meth_fmt_message_4(TrTag _jspx_th_fs_tr_4, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
            .get(MessageTag.class);
    _jspx_th_fmt_message_4.setPageContext(pageContext);
    _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fmt_message_4.setKey("signerGroup.certificate");
    int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
    if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
    return false;
}

/**
 * The certificate type column title, from signerGroup.certificateType.
 */
private boolean _jspx_meth_fmt_message_5(TrTag _jspx_th_fs_tr_4, javax.servlet.jsp.PageContext pageContext)
        throws Throwable {
    JspWriter out = pageContext.getOut();
    MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
            .get(MessageTag.class);
    _jspx_th_fmt_message_5.setPageContext(pageContext);
    _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fmt_message_5.setKey("signerGroup.certificateType");
    int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
    if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE)
        return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
    return false;
}

/**
 * Chooses displayClass for each certificate. This method and its branches take the shared
 * push-count array only to pass it on, since none of them pushes a body.
 */
private boolean _jspx_meth_c_choose_2(ForEachTag _jspx_th_c_forEach_3, javax.servlet.jsp.PageContext pageContext,
        int[] _jspx_push_body_count_c_forEach_3)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ChooseTag _jspx_th_c_choose_2 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_2.setPageContext(pageContext);
        _jspx_th_c_choose_2.setParent(_jspx_th_c_forEach_3);
        int _jspx_eval_c_choose_2 = _jspx_th_c_choose_2.doStartTag();
        if (_jspx_eval_c_choose_2 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                if (_jspx_meth_c_when_2((ChooseTag) _jspx_th_c_choose_2, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_c_otherwise_2((ChooseTag) _jspx_th_c_choose_2, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_choose_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_choose_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_2);
        return false;
    }

    /**
     * The shown-row branch, taken when cert.display is true.
     */
    private boolean _jspx_meth_c_when_2(ChooseTag _jspx_th_c_choose_2, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag _jspx_th_c_when_2 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_2.setPageContext(pageContext);
        _jspx_th_c_when_2.setParent(_jspx_th_c_choose_2);
        _jspx_th_c_when_2.setTest("${cert.display}");
        int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
        if (_jspx_eval_c_when_2 != Tag.SKIP_BODY) {
            do {
                out.write("\n                ");
                if (_jspx_meth_c_set_2((WhenTag) _jspx_th_c_when_2, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
        return false;
    }

    /**
     * Sets displayClass for a displayed certificate. The variable is overwritten on every
     * iteration, so a hidden cert never leaves its class on the following row.
     */
    private boolean _jspx_meth_c_set_2(WhenTag _jspx_th_c_when_2, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag _jspx_th_c_set_2 = (SetTag) _jspx_tagPool_c_set_var_value_nobody.get(SetTag.class);
        _jspx_th_c_set_2.setPageContext(pageContext);
        _jspx_th_c_set_2.setParent(_jspx_th_c_when_2);
        _jspx_th_c_set_2.setVar("displayClass");
        _jspx_th_c_set_2.setValue("");
        int _jspx_eval_c_set_2 = _jspx_th_c_set_2.doStartTag();
        if (_jspx_th_c_set_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_set_var_value_nobody.reuse(_jspx_th_c_set_2);
        return false;
    }

    /**
     * The fallback for certificates whose display test is false.
     */
    private boolean _jspx_meth_c_otherwise_2(ChooseTag _jspx_th_c_choose_2, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        OtherwiseTag _jspx_th_c_otherwise_2 = (OtherwiseTag) _jspx_tagPool_c_otherwise
                .get(OtherwiseTag.class);
        _jspx_th_c_otherwise_2.setPageContext(pageContext);
        _jspx_th_c_otherwise_2.setParent(_jspx_th_c_choose_2);
        int _jspx_eval_c_otherwise_2 = _jspx_th_c_otherwise_2.doStartTag();
        if (_jspx_eval_c_otherwise_2 != Tag.SKIP_BODY) {
            do {
                out.write("\n                ");
                if (_jspx_meth_c_set_3((OtherwiseTag) _jspx_th_c_otherwise_2, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_c_otherwise_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_otherwise_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_2);
        return false;
    }

    /**
     * Gives the row the class display-none. The row and its checkbox are still written; they only
     * carry that class.
     */
    private boolean _jspx_meth_c_set_3(OtherwiseTag _jspx_th_c_otherwise_2, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        SetTag _jspx_th_c_set_3 = (SetTag) _jspx_tagPool_c_set_var_value_nobody.get(SetTag.class);
        _jspx_th_c_set_3.setPageContext(pageContext);
        _jspx_th_c_set_3.setParent(_jspx_th_c_otherwise_2);
        _jspx_th_c_set_3.setVar("displayClass");
        _jspx_th_c_set_3.setValue("display-none");
        int _jspx_eval_c_set_3 = _jspx_th_c_set_3.doStartTag();
        if (_jspx_th_c_set_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_set_var_value_nobody.reuse(_jspx_th_c_set_3);
        return false;
    }

    /**
     * A certificate row: a highlighted selection checkbox, the alias as a link to showKey.do, and
     * a type caption. The row's class is passed as ${displayClass}, the variable set by the choose
     * that runs just before this row in the same iteration.
     */
    private boolean _jspx_meth_fs_tr_5(ForEachTag _jspx_th_c_forEach_3, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr_classAttribute.get(TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(pageContext);
        _jspx_th_fs_tr_5.setParent(_jspx_th_c_forEach_3);
        _jspx_th_fs_tr_5.setClassAttribute("${displayClass}");
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                out.write("<td style=\"text-align:center\">\n                ");
                if (_jspx_meth_fs_checkbox_0((TrTag) _jspx_th_fs_tr_5, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n            ");
                out.write("</td>\n            ");
                out.write("<td>\n                ");
                // Builds the link URL into the page variable url. Nothing is written here; the
                // href below prints it.
                if (_jspx_meth_c_url_0((TrTag) _jspx_th_fs_tr_5, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                ");
                // The href is written in two steps, the literal opening text and then c:out of
                // url, so the attribute quotes wrap the escaped URL.
                out.write("<a href=\"");
                if (_jspx_meth_c_out_1((TrTag) _jspx_th_fs_tr_5, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\">\n                    ");
                // The link text is the certificate alias.
                if (_jspx_meth_c_out_2((TrTag) _jspx_th_fs_tr_5, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                ");
                out.write("</a>\n            ");
                out.write("</td>\n            ");
                out.write("<td>\n                ");
                // The type cell holds a root, intermediate or end-user caption.
                if (_jspx_meth_c_choose_3((TrTag) _jspx_th_fs_tr_5, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n            ");
                out.write("</td>\n        ");
                int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr_classAttribute.reuse(_jspx_th_fs_tr_5);
        return false;
    }

    /**
     * A selection checkbox named selected, with the cert alias as its value, so each enabled row
     * offers its own alias under one shared name.
     */
    private boolean _jspx_meth_fs_checkbox_0(TrTag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_highlight_disabled_nobody
                .get(CheckboxTag.class);
        _jspx_th_fs_checkbox_0.setPageContext(pageContext);
        _jspx_th_fs_checkbox_0.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_checkbox_0.setName("selected");
        _jspx_th_fs_checkbox_0.setValue("${cert.alias}");
        // True when the form is read-only or the cert is an end-user cert. For example, readOnly
        // false with endUser true yields true, so that row's checkbox is disabled.
        _jspx_th_fs_checkbox_0.setDisabled("${signerGroupForm.readOnly || cert.endUser}");
        _jspx_th_fs_checkbox_0.setHighlight("yes");
        int _jspx_eval_fs_checkbox_0 = _jspx_th_fs_checkbox_0.doStartTag();
        if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_checkbox_value_name_highlight_disabled_nobody.reuse(_jspx_th_fs_checkbox_0);
        return false;
    }

    /**
     * Builds showKey.do?name=<alias> and stores it in url instead of writing it. When the tag asks
     * for a buffered body, the push is counted in the shared array so the loop's catch block can
     * pop it if the param tag throws.
     */
    private boolean _jspx_meth_c_url_0(TrTag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        UrlTag _jspx_th_c_url_0 = (UrlTag) _jspx_tagPool_c_url_var_value.get(UrlTag.class);
        _jspx_th_c_url_0.setPageContext(pageContext);
        _jspx_th_c_url_0.setParent(_jspx_th_fs_tr_5);
        // A relative value with no leading slash, so c:url does not prefix the context path.
        _jspx_th_c_url_0.setValue("showKey.do");
        _jspx_th_c_url_0.setVar("url");
        int _jspx_eval_c_url_0 = _jspx_th_c_url_0.doStartTag();
        if (_jspx_eval_c_url_0 != Tag.SKIP_BODY) {
            if (_jspx_eval_c_url_0 != BodyTag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                // Counted right after the push, so an exception from doInitBody or from the param
                // tag still finds the count in step with the pushed bodies.
                _jspx_push_body_count_c_forEach_3[0]++;
                _jspx_th_c_url_0.setBodyContent((BodyContent) out);
                _jspx_th_c_url_0.doInitBody();
            }
            do {
                // The param child adds name with the alias to this url tag's parameters.
                if (_jspx_meth_c_param_0((UrlTag) _jspx_th_c_url_0, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                int evalDoAfterBody = _jspx_th_c_url_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Pops only a body that was pushed; 1 is EVAL_BODY_INCLUDE, in which case the param
            // wrote into the current writer directly.
            if (_jspx_eval_c_url_0 != 1)
                out = pageContext.popBody();
            // Lowers the shared count once the url tag's buffered body has been popped, so the
            // loop's catch block does not pop it a second time.
            _jspx_push_body_count_c_forEach_3[0]--;
        }
        if (_jspx_th_c_url_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_url_var_value.reuse(_jspx_th_c_url_0);
        return false;
    }

    /**
     * Adds the name parameter with the cert alias. c:param URL-encodes the name and value, so an
     * alias of my key becomes name=my+key in the link.
     */
    private boolean _jspx_meth_c_param_0(UrlTag _jspx_th_c_url_0, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        ParamTag _jspx_th_c_param_0 = (ParamTag) _jspx_tagPool_c_param_value_name_nobody.get(ParamTag.class);
        _jspx_th_c_param_0.setPageContext(pageContext);
        _jspx_th_c_param_0.setParent(_jspx_th_c_url_0);
        _jspx_th_c_param_0.setName("name");
        _jspx_th_c_param_0.setValue("${cert.alias}");
        int _jspx_eval_c_param_0 = _jspx_th_c_param_0.doStartTag();
        if (_jspx_th_c_param_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_param_value_name_nobody.reuse(_jspx_th_c_param_0);
        return false;
    }

    /**
     * Writes the stored url into the href attribute.
     */
    private boolean _jspx_meth_c_out_1(TrTag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_1.setPageContext(pageContext);
        _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_5);
        // The out tag escapes XML characters, so an ampersand in the query string is written as
        // &amp; inside the attribute, which browsers read back as a plain ampersand.
        _jspx_th_c_out_1.setValue("${url}");
        int _jspx_eval_c_out_1 = _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    /**
     * The alias as link text, escaped by c:out, so markup characters in an alias show as text.
     */
    private boolean _jspx_meth_c_out_2(TrTag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_2.setPageContext(pageContext);
        _jspx_th_c_out_2.setParent(_jspx_th_fs_tr_5);
        _jspx_th_c_out_2.setValue("${cert.alias}");
        int _jspx_eval_c_out_2 = _jspx_th_c_out_2.doStartTag();
        if (_jspx_th_c_out_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
        return false;
    }

    /**
     * Picks the type caption by the first matching test: cert.root, then cert.intermediate,
     * otherwise end-user. With root false and intermediate true it prints
     * signerGroup.intermediateCertificate; if both were true, only the root caption would show.
     */
    private boolean _jspx_meth_c_choose_3(TrTag _jspx_th_fs_tr_5, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        ChooseTag _jspx_th_c_choose_3 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_3.setPageContext(pageContext);
        _jspx_th_c_choose_3.setParent(_jspx_th_fs_tr_5);
        int _jspx_eval_c_choose_3 = _jspx_th_c_choose_3.doStartTag();
        if (_jspx_eval_c_choose_3 != Tag.SKIP_BODY) {
            do {
                out.write("\n                    ");
                if (_jspx_meth_c_when_3((ChooseTag) _jspx_th_c_choose_3, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                    ");
                if (_jspx_meth_c_when_4((ChooseTag) _jspx_th_c_choose_3, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                    ");
                if (_jspx_meth_c_otherwise_3((ChooseTag) _jspx_th_c_choose_3, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                ");
                int evalDoAfterBody = _jspx_th_c_choose_3.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_choose_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_3);
        return false;
    }

    /**
     * The root branch, the first test checked for each certificate.
     */
    private boolean _jspx_meth_c_when_3(ChooseTag _jspx_th_c_choose_3, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag _jspx_th_c_when_3 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_3.setPageContext(pageContext);
        _jspx_th_c_when_3.setParent(_jspx_th_c_choose_3);
        _jspx_th_c_when_3.setTest("${cert.root}");
        int _jspx_eval_c_when_3 = _jspx_th_c_when_3.doStartTag();
        if (_jspx_eval_c_when_3 != Tag.SKIP_BODY) {
            do {
                out.write("\n                        ");
                if (_jspx_meth_fmt_message_6((WhenTag) _jspx_th_c_when_3, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                    ");
                int evalDoAfterBody = _jspx_th_c_when_3.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_3);
        return false;
    }

    /**
     * The root certificate caption, from signerGroup.rootCertificate.
     */
    private boolean _jspx_meth_fmt_message_6(WhenTag _jspx_th_c_when_3, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_6.setPageContext(pageContext);
        _jspx_th_fmt_message_6.setParent(_jspx_th_c_when_3);
        _jspx_th_fmt_message_6.setKey("signerGroup.rootCertificate");
        int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
        if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
        return false;
    }

    /**
     * The intermediate branch, reached only when cert.root is false.
     */
    private boolean _jspx_meth_c_when_4(ChooseTag _jspx_th_c_choose_3, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag _jspx_th_c_when_4 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_4.setPageContext(pageContext);
        _jspx_th_c_when_4.setParent(_jspx_th_c_choose_3);
        _jspx_th_c_when_4.setTest("${cert.intermediate}");
        int _jspx_eval_c_when_4 = _jspx_th_c_when_4.doStartTag();
        if (_jspx_eval_c_when_4 != Tag.SKIP_BODY) {
            do {
                out.write("\n                        ");
                if (_jspx_meth_fmt_message_7((WhenTag) _jspx_th_c_when_4, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                    ");
                int evalDoAfterBody = _jspx_th_c_when_4.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_4);
        return false;
    }

    /**
     * The intermediate certificate caption, from signerGroup.intermediateCertificate.
     */
    private boolean _jspx_meth_fmt_message_7(WhenTag _jspx_th_c_when_4, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_7.setPageContext(pageContext);
        _jspx_th_fmt_message_7.setParent(_jspx_th_c_when_4);
        _jspx_th_fmt_message_7.setKey("signerGroup.intermediateCertificate");
        int _jspx_eval_fmt_message_7 = _jspx_th_fmt_message_7.doStartTag();
        if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
        return false;
    }

    /**
     * The branch reached when neither cert.root nor cert.intermediate is true.
     */
    private boolean _jspx_meth_c_otherwise_3(ChooseTag _jspx_th_c_choose_3, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        OtherwiseTag _jspx_th_c_otherwise_3 = (OtherwiseTag) _jspx_tagPool_c_otherwise
                .get(OtherwiseTag.class);
        _jspx_th_c_otherwise_3.setPageContext(pageContext);
        _jspx_th_c_otherwise_3.setParent(_jspx_th_c_choose_3);
        int _jspx_eval_c_otherwise_3 = _jspx_th_c_otherwise_3.doStartTag();
        if (_jspx_eval_c_otherwise_3 != Tag.SKIP_BODY) {
            do {
                out.write("\n                        ");
                if (_jspx_meth_fmt_message_8((OtherwiseTag) _jspx_th_c_otherwise_3, pageContext, _jspx_push_body_count_c_forEach_3))
                    return true;
                out.write("\n                    ");
                int evalDoAfterBody = _jspx_th_c_otherwise_3.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_otherwise_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_3);
        return false;
    }

    /**
     * The end-user certificate caption, from signerGroup.endUserCertificate.
     */
    private boolean _jspx_meth_fmt_message_8(OtherwiseTag _jspx_th_c_otherwise_3, javax.servlet.jsp.PageContext pageContext,
            int[] _jspx_push_body_count_c_forEach_3)
                throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_8 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_8.setPageContext(pageContext);
        _jspx_th_fmt_message_8.setParent(_jspx_th_c_otherwise_3);
        _jspx_th_fmt_message_8.setKey("signerGroup.endUserCertificate");
        int _jspx_eval_fmt_message_8 = _jspx_th_fmt_message_8.doStartTag();
        if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
        return false;
    }

    /**
     * The settings table, marked as a form table. It holds the OCSP header and seven OCSP rows,
     * then the CRL header and selector row, then the footer with the submit button. The order of
     * the calls sets the order on screen.
     */
    private boolean _jspx_meth_fs_table_2(FormTag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TableTag _jspx_th_fs_table_4 = (TableTag) _jspx_tagPool_fs_table_width_form
                .get(TableTag.class);
        _jspx_th_fs_table_4.setPageContext(pageContext);
        _jspx_th_fs_table_4.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_table_4.setWidth("100%");
        _jspx_th_fs_table_4.setForm("yes");
        int _jspx_eval_fs_table_4 = _jspx_th_fs_table_4.doStartTag();
        if (_jspx_eval_fs_table_4 != Tag.SKIP_BODY) {
            do {
                out.write("\n    ");
                // The OCSP rows follow right after this header. Every checkbox in them runs
                // toggleOcsp, so the script's field list must cover each name set here.
                if (_jspx_meth_fs_tr_6((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_7((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_8((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_9((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_10((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_11((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_12((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_13((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_14((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                if (_jspx_meth_fs_tr_15((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write("\n    ");
                // The footer comes last in the settings table, so the button sits below every
                // setting.
                if (_jspx_meth_fs_footer_0((TableTag) _jspx_th_fs_table_4, pageContext))
                    return true;
                out.write('\n');
                int evalDoAfterBody = _jspx_th_fs_table_4.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_table_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_4);
        return false;
    }

    /**
     * The OCSP section header, in one cell spanning both columns.
     */
    private boolean _jspx_meth_fs_tr_6(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_4);
        _jspx_th_fs_tr_6.setHeader("yes");
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_9((TrTag) _jspx_th_fs_tr_6, pageContext))
                    return true;
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_6);
        return false;
    }

    /**
     * The OCSP section title, looked up by the key exactly as written.
     */
    private boolean _jspx_meth_fmt_message_9(TrTag _jspx_th_fs_tr_6, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_9 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_9.setPageContext(pageContext);
        _jspx_th_fmt_message_9.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fmt_message_9.setKey("signerGroup.oscpCertificateRevocation");
        int _jspx_eval_fmt_message_9 = _jspx_th_fmt_message_9.doStartTag();
        if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
        return false;
    }

    /**
     * The master OCSP row. Its checkbox gates every other OCSP control through toggleOcsp.
     */
    private boolean _jspx_meth_fs_tr_7(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(pageContext);
        _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
        if (_jspx_eval_fs_tr_7 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\" colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_6((TrTag) _jspx_th_fs_tr_7, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_10((TrTag) _jspx_th_fs_tr_7, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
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
     * The ocspEnabled checkbox. Clicking it runs toggleOcsp again, and the script reads this box
     * before any other.
     */
    private boolean _jspx_meth_fs_input_6(TrTag _jspx_th_fs_tr_7, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_7 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_7.setPageContext(pageContext);
        _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_input_7.setType("checkbox");
        _jspx_th_fs_input_7.setName("ocspEnabled");
        _jspx_th_fs_input_7.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_7 = _jspx_th_fs_input_7.doStartTag();
        if (_jspx_th_fs_input_7.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_7);
        return false;
    }

    /**
     * The caption for the master OCSP checkbox.
     */
    private boolean _jspx_meth_fmt_message_10(TrTag _jspx_th_fs_tr_7, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_10 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_10.setPageContext(pageContext);
        _jspx_th_fmt_message_10.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fmt_message_10.setKey("signerGroup.ocspEnabled");
        int _jspx_eval_fmt_message_10 = _jspx_th_fmt_message_10.doStartTag();
        if (_jspx_th_fmt_message_10.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
        return false;
    }

    /**
     * The indented timeout row: the useOcspTimeout checkbox and caption, the timeout text field,
     * the multiplier dropdown and any timeout error.
     */
    private boolean _jspx_meth_fs_tr_8(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(pageContext);
        _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
        if (_jspx_eval_fs_tr_8 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td style=\"padding-left:30px\" class=\"nowrap\" colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_7((TrTag) _jspx_th_fs_tr_8, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_11((TrTag) _jspx_th_fs_tr_8, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_input_8((TrTag) _jspx_th_fs_tr_8, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_select_0((TrTag) _jspx_th_fs_tr_8, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_1((TrTag) _jspx_th_fs_tr_8, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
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
     * Checking this enables the timeout field and the multiplier, but only while ocspEnabled is
     * also checked.
     */
    private boolean _jspx_meth_fs_input_7(TrTag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_8 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_8.setPageContext(pageContext);
        _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_input_8.setType("checkbox");
        _jspx_th_fs_input_8.setName("useOcspTimeout");
        _jspx_th_fs_input_8.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_8 = _jspx_th_fs_input_8.doStartTag();
        if (_jspx_th_fs_input_8.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_8);
        return false;
    }

    /**
     * The caption for the timeout checkbox, from signerGroup.cacheTimeout.
     */
    private boolean _jspx_meth_fmt_message_11(TrTag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_11 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_11.setPageContext(pageContext);
        _jspx_th_fmt_message_11.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fmt_message_11.setKey("signerGroup.cacheTimeout");
        int _jspx_eval_fmt_message_11 = _jspx_th_fmt_message_11.doStartTag();
        if (_jspx_th_fmt_message_11.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
        return false;
    }

    /**
     * The cache timeout text field. maxLength 9 allows at most nine characters, such as 999999999.
     */
    private boolean _jspx_meth_fs_input_8(TrTag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_type_name_maxLength_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_9.setPageContext(pageContext);
        _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_input_9.setType("text");
        _jspx_th_fs_input_9.setName("ocspCacheTimeout");
        _jspx_th_fs_input_9.setMaxLength(new Integer(9));
        int _jspx_eval_fs_input_9 = _jspx_th_fs_input_9.doStartTag();
        if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_name_maxLength_nobody.reuse(_jspx_th_fs_input_9);
        return false;
    }

    /**
     * The multiplier dropdown built from signerGroupForm.multiplierDropdown. It is told to read
     * option values from the property first and label message keys from the property second, and
     * the script disables it together with the timeout field.
     */
    private boolean _jspx_meth_fs_select_0(TrTag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody
                .get(SelectTag.class);
        _jspx_th_fs_select_0.setPageContext(pageContext);
        _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_select_0.setName("ocspMultiplier");
        _jspx_th_fs_select_0.setCollection("${signerGroupForm.multiplierDropdown}");
        _jspx_th_fs_select_0.setValueProperty("first");
        _jspx_th_fs_select_0.setLabelMessageKeyProperty("second");
        int _jspx_eval_fs_select_0 = _jspx_th_fs_select_0.doStartTag();
        if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_0);
        return false;
    }

    /**
     * Shown after the multiplier; it reports errors recorded for the ocspCacheTimeout field.
     */
    private boolean _jspx_meth_fs_error_1(TrTag _jspx_th_fs_tr_8, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody
                .get(ErrorTag.class);
        _jspx_th_fs_error_1.setPageContext(pageContext);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_error_1.setInputName("ocspCacheTimeout");
        int _jspx_eval_fs_error_1 = _jspx_th_fs_error_1.doStartTag();
        if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
        return false;
    }

    /**
     * The indented row for caching until expiration.
     */
    private boolean _jspx_meth_fs_tr_9(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(pageContext);
        _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
        if (_jspx_eval_fs_tr_9 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td style=\"padding-left:30px\" class=\"nowrap\" colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_9((TrTag) _jspx_th_fs_tr_9, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_12((TrTag) _jspx_th_fs_tr_9, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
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
     * The useOcspExpiration checkbox. toggleOcsp only enables or disables it and never reads its
     * checked state.
     */
    private boolean _jspx_meth_fs_input_9(TrTag _jspx_th_fs_tr_9, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_10.setPageContext(pageContext);
        _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_input_10.setType("checkbox");
        _jspx_th_fs_input_10.setName("useOcspExpiration");
        _jspx_th_fs_input_10.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_10 = _jspx_th_fs_input_10.doStartTag();
        if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_10);
        return false;
    }

    /**
     * The caption from signerGroup.cacheUntilExpiration.
     */
    private boolean _jspx_meth_fmt_message_12(TrTag _jspx_th_fs_tr_9, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_12 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_12.setPageContext(pageContext);
        _jspx_th_fmt_message_12.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fmt_message_12.setKey("signerGroup.cacheUntilExpiration");
        int _jspx_eval_fmt_message_12 = _jspx_th_fmt_message_12.doStartTag();
        if (_jspx_th_fmt_message_12.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
        return false;
    }

    /**
     * The override row in two cells: the checkbox, caption and error on the left, and the ocspUri
     * field with its error on the right.
     */
    private boolean _jspx_meth_fs_tr_10(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(pageContext);
        _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
        if (_jspx_eval_fs_tr_10 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td style=\"padding-left:30px\" class=\"nowrap\">\n            ");
                if (_jspx_meth_fs_input_10((TrTag) _jspx_th_fs_tr_10, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_13((TrTag) _jspx_th_fs_tr_10, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_2((TrTag) _jspx_th_fs_tr_10, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_11((TrTag) _jspx_th_fs_tr_10, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_3((TrTag) _jspx_th_fs_tr_10, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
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
     * The ocspOverride checkbox. While it is unchecked, ocspUri stays disabled.
     */
    private boolean _jspx_meth_fs_input_10(TrTag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_11.setPageContext(pageContext);
        _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_input_11.setType("checkbox");
        _jspx_th_fs_input_11.setName("ocspOverride");
        _jspx_th_fs_input_11.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_11 = _jspx_th_fs_input_11.doStartTag();
        if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_11);
        return false;
    }

    /**
     * The caption for the override checkbox.
     */
    private boolean _jspx_meth_fmt_message_13(TrTag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_13 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_13.setPageContext(pageContext);
        _jspx_th_fmt_message_13.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fmt_message_13.setKey("signerGroup.ocspOverride");
        int _jspx_eval_fmt_message_13 = _jspx_th_fmt_message_13.doStartTag();
        if (_jspx_th_fmt_message_13.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_13);
        return false;
    }

    /**
     * Errors recorded for ocspOverride.
     */
    private boolean _jspx_meth_fs_error_2(TrTag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ErrorTag _jspx_th_fs_error_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody
                .get(ErrorTag.class);
        _jspx_th_fs_error_2.setPageContext(pageContext);
        _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_error_2.setInputName("ocspOverride");
        int _jspx_eval_fs_error_2 = _jspx_th_fs_error_2.doStartTag();
        if (_jspx_th_fs_error_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
        return false;
    }

    /**
     * The ocspUri field, with size given as the word large rather than a number.
     */
    private boolean _jspx_meth_fs_input_11(TrTag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_12.setPageContext(pageContext);
        _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_input_12.setType("text");
        _jspx_th_fs_input_12.setName("ocspUri");
        _jspx_th_fs_input_12.setSize("large");
        int _jspx_eval_fs_input_12 = _jspx_th_fs_input_12.doStartTag();
        if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_12);
        return false;
    }

    /**
     * Errors recorded for ocspUri.
     */
    private boolean _jspx_meth_fs_error_3(TrTag _jspx_th_fs_tr_10, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ErrorTag _jspx_th_fs_error_3 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody
                .get(ErrorTag.class);
        _jspx_th_fs_error_3.setPageContext(pageContext);
        _jspx_th_fs_error_3.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_error_3.setInputName("ocspUri");
        int _jspx_eval_fs_error_3 = _jspx_th_fs_error_3.doStartTag();
        if (_jspx_th_fs_error_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3);
        return false;
    }

    /**
     * The HTTP proxy row: the checkbox with its caption and error, then the proxy policy dropdown
     * with its own error.
     */
    private boolean _jspx_meth_fs_tr_11(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_11.setPageContext(pageContext);
        _jspx_th_fs_tr_11.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
        if (_jspx_eval_fs_tr_11 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td style=\"padding-left:30px\" class=\"nowrap\">\n            ");
                if (_jspx_meth_fs_input_12((TrTag) _jspx_th_fs_tr_11, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_14((TrTag) _jspx_th_fs_tr_11, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_4((TrTag) _jspx_th_fs_tr_11, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_1((TrTag) _jspx_th_fs_tr_11, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_5((TrTag) _jspx_th_fs_tr_11, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_11.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
        return false;
    }

    /**
     * The ocspHttpProxyEnabled checkbox. While it is unchecked, the proxy policy dropdown stays
     * disabled.
     */
    private boolean _jspx_meth_fs_input_12(TrTag _jspx_th_fs_tr_11, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_13 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_13.setPageContext(pageContext);
        _jspx_th_fs_input_13.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_input_13.setType("checkbox");
        _jspx_th_fs_input_13.setName("ocspHttpProxyEnabled");
        _jspx_th_fs_input_13.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_13 = _jspx_th_fs_input_13.doStartTag();
        if (_jspx_th_fs_input_13.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_13);
        return false;
    }

    /**
     * The caption for the proxy checkbox.
     */
    private boolean _jspx_meth_fmt_message_14(TrTag _jspx_th_fs_tr_11, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_14 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_14.setPageContext(pageContext);
        _jspx_th_fmt_message_14.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fmt_message_14.setKey("signerGroup.ocspHttpProxyEnabled");
        int _jspx_eval_fmt_message_14 = _jspx_th_fmt_message_14.doStartTag();
        if (_jspx_th_fmt_message_14.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
        return false;
    }

    /**
     * Errors recorded for ocspHttpProxyEnabled.
     */
    private boolean _jspx_meth_fs_error_4(TrTag _jspx_th_fs_tr_11, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody
                .get(ErrorTag.class);
        _jspx_th_fs_error_4.setPageContext(pageContext);
        _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_error_4.setInputName("ocspHttpProxyEnabled");
        int _jspx_eval_fs_error_4 = _jspx_th_fs_error_4.doStartTag();
        if (_jspx_th_fs_error_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
        return false;
    }

    /**
     * The proxy policy dropdown from proxyPolicyDropdown, with values from the property first and
     * labels from second. editHref gives the tag the path for its edit link.
     */
    private boolean _jspx_meth_fs_select_1(TrTag _jspx_th_fs_tr_11, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody
                .get(SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(pageContext);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_select_1.setName("ocspHttpProxyPolicy");
        _jspx_th_fs_select_1.setCollection("${signerGroupForm.proxyPolicyDropdown}");
        _jspx_th_fs_select_1.setLabelProperty("second");
        _jspx_th_fs_select_1.setValueProperty("first");
        _jspx_th_fs_select_1.setEditHref("/webadmin/gateway/proxypolicyscreen/");
        int _jspx_eval_fs_select_1 = _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
        return false;
    }

    /**
     * Errors recorded for ocspHttpProxyPolicy.
     */
    private boolean _jspx_meth_fs_error_5(TrTag _jspx_th_fs_tr_11, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody
                .get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(pageContext);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_error_5.setInputName("ocspHttpProxyPolicy");
        int _jspx_eval_fs_error_5 = _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
        return false;
    }

    /**
     * The sign row: the ocspSign checkbox and caption, then the signature policy dropdown in the
     * second cell.
     */
    private boolean _jspx_meth_fs_tr_12(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_12.setPageContext(pageContext);
        _jspx_th_fs_tr_12.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
        if (_jspx_eval_fs_tr_12 != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                out.write("<td style=\"padding-left:30px\" class=\"nowrap\">\n        ");
                if (_jspx_meth_fs_input_13((TrTag) _jspx_th_fs_tr_12, pageContext))
                    return true;
                out.write("\n        ");
                if (_jspx_meth_fmt_message_15((TrTag) _jspx_th_fs_tr_12, pageContext))
                    return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_select_2((TrTag) _jspx_th_fs_tr_12, pageContext))
                    return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_12.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
        return false;
    }

    /**
     * The ocspSign checkbox. toggleOcsp enables ocspSigPolicy only while this box and ocspEnabled
     * are both checked.
     */
    private boolean _jspx_meth_fs_input_13(TrTag _jspx_th_fs_tr_12, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_14 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_14.setPageContext(pageContext);
        _jspx_th_fs_input_14.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_input_14.setType("checkbox");
        _jspx_th_fs_input_14.setName("ocspSign");
        _jspx_th_fs_input_14.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_14 = _jspx_th_fs_input_14.doStartTag();
        if (_jspx_th_fs_input_14.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_14);
        return false;
    }

    /**
     * The caption for the sign checkbox.
     */
    private boolean _jspx_meth_fmt_message_15(TrTag _jspx_th_fs_tr_12, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_15 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_15.setPageContext(pageContext);
        _jspx_th_fmt_message_15.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fmt_message_15.setKey("signerGroup.sign");
        int _jspx_eval_fmt_message_15 = _jspx_th_fmt_message_15.doStartTag();
        if (_jspx_th_fmt_message_15.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
        return false;
    }

    /**
     * The signature policy dropdown from sigPolicyDropdown, using each item's name as the value
     * and displayName as the label. The edit href ends in name= as a query prefix.
     */
    private boolean _jspx_meth_fs_select_2(TrTag _jspx_th_fs_tr_12, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody
                .get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(pageContext);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_select_3.setName("ocspSigPolicy");
        _jspx_th_fs_select_3.setCollection("${signerGroupForm.sigPolicyDropdown}");
        _jspx_th_fs_select_3.setValueProperty("name");
        _jspx_th_fs_select_3.setLabelProperty("displayName");
        _jspx_th_fs_select_3.setEditHref("/showXmlSignature.do?name=");
        int _jspx_eval_fs_select_3 = _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3);
        return false;
    }

    /**
     * The verify row, laid out like the sign row.
     */
    private boolean _jspx_meth_fs_tr_13(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_13.setPageContext(pageContext);
        _jspx_th_fs_tr_13.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
        if (_jspx_eval_fs_tr_13 != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                out.write("<td style=\"padding-left:30px\" class=\"nowrap\">\n        ");
                if (_jspx_meth_fs_input_14((TrTag) _jspx_th_fs_tr_13, pageContext))
                    return true;
                out.write("\n        ");
                if (_jspx_meth_fmt_message_16((TrTag) _jspx_th_fs_tr_13, pageContext))
                    return true;
                out.write("\n      ");
                out.write("</td>\n      ");
                out.write("<td>\n        ");
                if (_jspx_meth_fs_select_3((TrTag) _jspx_th_fs_tr_13, pageContext))
                    return true;
                out.write("\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_13.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13);
        return false;
    }

    /**
     * The ocspVerify checkbox, which gates ocspVerPolicy in the same way.
     */
    private boolean _jspx_meth_fs_input_14(TrTag _jspx_th_fs_tr_13, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_15.setPageContext(pageContext);
        _jspx_th_fs_input_15.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fs_input_15.setType("checkbox");
        _jspx_th_fs_input_15.setName("ocspVerify");
        _jspx_th_fs_input_15.setOnClick("toggleOcsp()");
        int _jspx_eval_fs_input_15 = _jspx_th_fs_input_15.doStartTag();
        if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_15);
        return false;
    }

    /**
     * The caption for the verify checkbox.
     */
    private boolean _jspx_meth_fmt_message_16(TrTag _jspx_th_fs_tr_13, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_16 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_16.setPageContext(pageContext);
        _jspx_th_fmt_message_16.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fmt_message_16.setKey("signerGroup.verify");
        int _jspx_eval_fmt_message_16 = _jspx_th_fmt_message_16.doStartTag();
        if (_jspx_th_fmt_message_16.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
        return false;
    }

    /**
     * The verification policy dropdown from verPolicyDropdown, using the same name and displayName
     * properties as the signature policy list.
     */
    private boolean _jspx_meth_fs_select_3(TrTag _jspx_th_fs_tr_13, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody
                .get(SelectTag.class);
        _jspx_th_fs_select_4.setPageContext(pageContext);
        _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_13);
        _jspx_th_fs_select_4.setName("ocspVerPolicy");
        _jspx_th_fs_select_4.setCollection("${signerGroupForm.verPolicyDropdown}");
        _jspx_th_fs_select_4.setValueProperty("name");
        _jspx_th_fs_select_4.setLabelProperty("displayName");
        _jspx_th_fs_select_4.setEditHref("/showXmlVerificationPolicy.do?name=");
        int _jspx_eval_fs_select_4 = _jspx_th_fs_select_4.doStartTag();
        if (_jspx_th_fs_select_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_4);
        return false;
    }

    /**
     * The CRL section header, in one cell spanning both columns.
     */
    private boolean _jspx_meth_fs_tr_14(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_14.setPageContext(pageContext);
        _jspx_th_fs_tr_14.setParent(_jspx_th_fs_table_4);
        _jspx_th_fs_tr_14.setHeader("yes");
        int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
        if (_jspx_eval_fs_tr_14 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_17((TrTag) _jspx_th_fs_tr_14, pageContext))
                    return true;
                out.write("</th>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_14.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_14);
        return false;
    }

    /**
     * The CRL section title.
     */
    private boolean _jspx_meth_fmt_message_17(TrTag _jspx_th_fs_tr_14, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag _jspx_th_fmt_message_17 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_17.setPageContext(pageContext);
        _jspx_th_fmt_message_17.setParent(_jspx_th_fs_tr_14);
        _jspx_th_fmt_message_17.setKey("signerGroup.crlCertificateRevocation");
        int _jspx_eval_fmt_message_17 = _jspx_th_fmt_message_17.doStartTag();
        if (_jspx_th_fmt_message_17.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_17);
        return false;
    }

    /**
     * The CRL row: a label cell 10% wide and the CRL selector. No toggleOcsp control touches
     * either.
     */
    private boolean _jspx_meth_fs_tr_15(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_15.setPageContext(pageContext);
        _jspx_th_fs_tr_15.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
        if (_jspx_eval_fs_tr_15 != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td style=\"width:10%\">\n            ");
                if (_jspx_meth_fs_label_2((TrTag) _jspx_th_fs_tr_15, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_4((TrTag) _jspx_th_fs_tr_15, pageContext))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_15.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_15);
        return false;
    }

    /**
     * A label bound to the crls input, so it names the selector beside it.
     */
    private boolean _jspx_meth_fs_label_2(TrTag _jspx_th_fs_tr_15, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody
                .get(LabelTag.class);
        _jspx_th_fs_label_1.setPageContext(pageContext);
        _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_15);
        _jspx_th_fs_label_1.setMessageKey("signerGroup.crls");
        _jspx_th_fs_label_1.setInputName("crls");
        int _jspx_eval_fs_label_1 = _jspx_th_fs_label_1.doStartTag();
        if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
        return false;
    }

    /**
     * A multi-select CRL list from crlDropdown.
     */
    private boolean _jspx_meth_fs_select_4(TrTag _jspx_th_fs_tr_15, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        SelectTag _jspx_th_fs_select_5 = (SelectTag) _jspx_tagPool_fs_select_size_name_multiple_collection_nobody
                .get(SelectTag.class);
        _jspx_th_fs_select_5.setPageContext(pageContext);
        _jspx_th_fs_select_5.setParent(_jspx_th_fs_tr_15);
        _jspx_th_fs_select_5.setName("crls");
        _jspx_th_fs_select_5.setCollection("${signerGroupForm.crlDropdown}");
        _jspx_th_fs_select_5.setMultiple("yes");
        // Size 4 shows four entries at once, so a list of ten entries scrolls.
        _jspx_th_fs_select_5.setSize(new Integer(4));
        int _jspx_eval_fs_select_5 = _jspx_th_fs_select_5.doStartTag();
        if (_jspx_th_fs_select_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_select_size_name_multiple_collection_nobody.reuse(_jspx_th_fs_select_5);
        return false;
    }

    /**
     * The footer that holds the submit button. Like the page tag, it buffers its body when asked
     * and pops that body before its end call.
     */
    private boolean _jspx_meth_fs_footer_0(TableTag _jspx_th_fs_table_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(pageContext);
        _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_4);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
            if (_jspx_eval_fs_footer_0 != BodyTag.EVAL_BODY_INCLUDE) {
                out = pageContext.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n        ");
                if (_jspx_meth_c_choose_4((FooterTag) _jspx_th_fs_footer_0, pageContext))
                    return true;
                out.write("\n    ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_fs_footer_0 != 1)
                out = pageContext.popBody();
        }
        if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Picks the create button for a new group and the save button otherwise.
     */
    private boolean _jspx_meth_c_choose_4(FooterTag _jspx_th_fs_footer_0, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ChooseTag _jspx_th_c_choose_4 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_4.setPageContext(pageContext);
        _jspx_th_c_choose_4.setParent(_jspx_th_fs_footer_0);
        int _jspx_eval_c_choose_4 = _jspx_th_c_choose_4.doStartTag();
        if (_jspx_eval_c_choose_4 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                if (_jspx_meth_c_when_5((ChooseTag) _jspx_th_c_choose_4, pageContext))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_c_otherwise_4((ChooseTag) _jspx_th_c_choose_4, pageContext))
                    return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_choose_4.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_choose_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_4);
        return false;
    }

    /**
     * The create branch, taken when newSignerGroup is true.
     */
    private boolean _jspx_meth_c_when_5(ChooseTag _jspx_th_c_choose_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        WhenTag _jspx_th_c_when_5 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_5.setPageContext(pageContext);
        _jspx_th_c_when_5.setParent(_jspx_th_c_choose_4);
        _jspx_th_c_when_5.setTest("${signerGroupForm.newSignerGroup}");
        int _jspx_eval_c_when_5 = _jspx_th_c_when_5.doStartTag();
        if (_jspx_eval_c_when_5 != Tag.SKIP_BODY) {
            do {
                out.write("\n                ");
                if (_jspx_meth_fs_button_0((WhenTag) _jspx_th_c_when_5, pageContext))
                    return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_c_when_5.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_when_5.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_5);
        return false;
    }

    /**
     * The create button with action createSignerGroup.do, captioned by common.button.create, with
     * its access key taken from common.accessKey.create.
     */
    private boolean _jspx_meth_fs_button_0(WhenTag _jspx_th_c_when_5, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody
                .get(ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(pageContext);
        _jspx_th_fs_button_0.setParent(_jspx_th_c_when_5);
        _jspx_th_fs_button_0.setAction("createSignerGroup.do");
        _jspx_th_fs_button_0.setMessageKey("common.button.create");
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.create");
        int _jspx_eval_fs_button_0 = _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
        return false;
    }

    /**
     * The save branch, for an existing group.
     */
    private boolean _jspx_meth_c_otherwise_4(ChooseTag _jspx_th_c_choose_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        OtherwiseTag _jspx_th_c_otherwise_4 = (OtherwiseTag) _jspx_tagPool_c_otherwise
                .get(OtherwiseTag.class);
        _jspx_th_c_otherwise_4.setPageContext(pageContext);
        _jspx_th_c_otherwise_4.setParent(_jspx_th_c_choose_4);
        int _jspx_eval_c_otherwise_4 = _jspx_th_c_otherwise_4.doStartTag();
        if (_jspx_eval_c_otherwise_4 != Tag.SKIP_BODY) {
            do {
                out.write("\n                ");
                if (_jspx_meth_fs_button_1((OtherwiseTag) _jspx_th_c_otherwise_4, pageContext))
                    return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_c_otherwise_4.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_c_otherwise_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_4);
        return false;
    }

    /**
     * The save button with action saveSignerGroup.do, captioned by common.button.save and using
     * common.accessKey.save for its access key.
     */
    private boolean _jspx_meth_fs_button_1(OtherwiseTag _jspx_th_c_otherwise_4, javax.servlet.jsp.PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody
                .get(ButtonTag.class);
        _jspx_th_fs_button_1.setPageContext(pageContext);
        _jspx_th_fs_button_1.setParent(_jspx_th_c_otherwise_4);
        _jspx_th_fs_button_1.setAction("saveSignerGroup.do");
        _jspx_th_fs_button_1.setMessageKey("common.button.save");
        _jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
        int _jspx_eval_fs_button_1 = _jspx_th_fs_button_1.doStartTag();
        if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
        return false;
    }
}
