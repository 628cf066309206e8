/*
 * Renders the policy logging settings page as HTML. The page tag wraps an inline script and a form
 * named stsLoggingForm, whose table holds eleven rows and a footer with a save button. _jspService
 * sets up the page context and calls _jspx_meth_fs_page_0, which reaches every other tag through a
 * chain of private methods. Each method is passed its parent handler, so the handlers nest the
 * same way the markup does. Each _jspx_meth method takes a handler from a TagHandlerPool, sets its
 * attributes, runs its lifecycle and returns true when that handler ends the page. On the client,
 * the script enables or disables fields to match three checkboxes.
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

/**
 * Servlet class for the page; HttpJspBase sends each request to _jspService and calls _jspDestroy
 * when the instance is taken out of service.
 */
public class stsLogging_jsp extends HttpJspBase {

    /**
     * Static, so one list is shared by every instance of the class; getIncludes hands back this
     * same reference.
     */
    private static Vector _jspx_includes;
    /**
     * Pools are kept per tag class and attribute set, and they belong to this servlet instance.
     * This one serves only _jspx_meth_fs_page_0, which sets bodyClass, onLoad and reloadUrl.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass;
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody;
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody;
    private TagHandlerPool _jspx_tagPool_fs_form_name;
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody;
    private TagHandlerPool _jspx_tagPool_fs_table_width_form;
    /**
     * Used only by _jspx_meth_fs_tr_0, the one row that sets header to "yes"; the plain rows draw
     * from _jspx_tagPool_fs_tr instead.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr_header;
    /**
     * Shared by the eight methods _jspx_meth_fmt_message_0 to _jspx_meth_fmt_message_7, each of
     * which sets only the key attribute.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody;
    /**
     * Shared by the ten row methods _jspx_meth_fs_tr_1 to _jspx_meth_fs_tr_10, none of which sets
     * any attribute beyond page context and parent.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr;
    /**
     * Shared by _jspx_meth_fs_input_1 and _jspx_meth_fs_input_2, the two checkboxes that use
     * onClick rather than onChange.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody;
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody;
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody;
    /**
     * Shared by the two filterCodes radio buttons, _jspx_meth_fs_input_3 and
     * _jspx_meth_fs_input_4, which set the same five attributes in a different order.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody;
    /**
     * Shared by _jspx_meth_fs_error_0 for "codes" and _jspx_meth_fs_error_1 for "httpCodes".
     */
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody;
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody;
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody;
    private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody;
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody;
    private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody;
    private TagHandlerPool _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody;
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody;
    /**
     * Shared by _jspx_meth_c_out_0 and _jspx_meth_c_out_1, which write the two query values of the
     * log link.
     */
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody;
    private TagHandlerPool _jspx_tagPool_fs_footer;
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody;

    /**
     * Builds all 24 pools, each with 5 as its capacity argument. A pool field added here must also
     * be released in _jspDestroy, or its handlers are never released.
     */
    public stsLogging_jsp() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass = new TagHandlerPool(5); 
        _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_form_name = new TagHandlerPool(5); 
        _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5); 
        _jspx_tagPool_fs_tr_header = new TagHandlerPool(5); 
        _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_tr = new TagHandlerPool(5); 
        _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5); 
        _jspx_tagPool_fs_footer = new TagHandlerPool(5); 
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5); 
    }

    /**
     * Returns the static _jspx_includes field as is, typed as a raw List.
     */
    public java.util.List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Releases each of the 24 pools built in the constructor, one call per field, so the pooled
     * handlers are let go when the servlet is destroyed.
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
     * Handles one request. It sets the response type, gets a PageContext from the default factory
     * and writes the page through _jspx_meth_fs_page_0. Any Throwable from the tag methods is
     * caught here, and the page context is released in every case.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // Set before getPageContext so the ISO-8859-1 charset is fixed before the page writer
            // is created; a charset set after the writer exists would not change its encoding.
            response.setContentType("text/html;charset=ISO-8859-1");
            // The arguments are, in order: this servlet, the request, the response, no error page
            // URL, a session is needed, an 8192-character buffer, and autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            // _jspx_out keeps this outermost writer so the catch block can clear it even if a tag
            // has pushed a body writer in the meantime.
            out = pageContext.getOut();
            _jspx_out = out;
            // These five newlines reach the client ahead of any tag output, so nothing written
            // here may depend on the response being empty.
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            // A true result means a handler returned SKIP_PAGE from doEndTag; the method returns
            // at once and skips the trailing newline, but the finally block still releases the
            // page context.
            if (_jspx_meth_fs_page_0(pageContext)) {
                return;
            }
            out.write('\n');
        } catch (Throwable t) {
            // Only a buffered writer has pending output to discard. With an 8192-character buffer
            // and autoflush, anything already flushed stays sent, and at most one buffer's worth
            // is dropped before the error is handled.
            if (_jspx_out != null && _jspx_out.getBufferSize() != 0) {
                _jspx_out.clearBuffer();
            }
            // pageContext is still null when getPageContext itself threw, and then there is no
            // context to hand the failure to.
            if (pageContext != null) {
                pageContext.handlePageException(t);
            }
        } finally {
            // Runs after a normal finish, after the early return at 142 and after an exception.
            // The factory is null only if getDefaultFactory failed.
            if (_jspxFactory != null) {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }

    /**
     * Runs the outermost page tag and everything inside it. It returns true when this tag or any
     * tag nested in it returns SKIP_PAGE, and false when the page should go on.
     */
    private boolean _jspx_meth_fs_page_0(PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.get(com.ralreza.web.taglib.PageTag.class);
        _jspx_th_fs_page_0.setPageContext(pageContext);
        // Parent is null because this is the root of the handler tree; every child below receives
        // this handler, or a descendant of it, as its parent.
        _jspx_th_fs_page_0.setParent(null);
        _jspx_th_fs_page_0.setBodyClass("tabFrame");
        _jspx_th_fs_page_0.setOnLoad("onLoad()");
        _jspx_th_fs_page_0.setReloadUrl("showStsPolicyList.do");
        // By the JSP tag contract, 0 is SKIP_BODY and skips the whole body, 1 is EVAL_BODY_INCLUDE
        // and writes the body straight to the page, and any other value, 2, asks for the body to
        // be buffered.
        int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
        if (_jspx_eval_fs_page_0 != 0) {
            if (_jspx_eval_fs_page_0 != 1) {
                // Switches the local out to a new BodyContent. Because each child calls
                // pageContext.getOut, the children's output also lands in this buffer and the page
                // tag receives it in one piece.
                out = pageContext.pushBody();
                _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_page_0.doInitBody();
            }
            // The body is written at least once and is written again only while doAfterBody
            // returns 2, EVAL_BODY_AGAIN; any other value ends the loop.
            do {
                out.write('\n');
                // Client script. onLoad tells the parent frame's stsTop to change its tab, then
                // calls toggleFields. toggleFields disables logLevel, includeCodes,
                // eventLogEnabled, filterEvents and httpCodes whenever overrideLogSettings is
                // unchecked, then runs the two dependent toggles. toggleLogEnabled enables
                // filterEvents only if eventLogEnabled is both enabled and checked, and
                // toggleFilterEvents treats httpCodes the same way against filterEvents. Example:
                // override checked, event log checked and filter events unchecked leaves httpCodes
                // disabled.
                out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        parent.stsTop.changeTab(\"tabStsPolicyLogging\");\n        toggleFields();\n    }\n\n    function toggleFields() {\n      const disable = !document.stsLoggingForm.overrideLogSettings.checked;\n      document.stsLoggingForm.logLevel.disabled = disable;\n      document.stsLoggingForm.includeCodes.disabled = disable;\n      document.stsLoggingForm.eventLogEnabled.disabled = disable;\n      jQuery('#filterEvents').prop('disabled', disable);\n      jQuery('#httpCodes').prop('disabled', disable);\n      toggleLogEnabled();\n      toggleCodesTextArea();\n    }\n\n    function toggleLogEnabled() {\n      const eventLogEnabled = jQuery('#eventLogEnabled').is(':not(:disabled):checked');\n      jQuery('#filterEvents').prop('disabled', !eventLogEnabled);\n      toggleFilterEvents();\n    }\n\n    function toggleFilterEvents() {\n      const enabled = jQuery('#filterEvents').is(':not(:disabled):checked');\n      jQuery('#httpCodes').prop('disabled', !enabled);\n    }\n\n    function toggleCodesTextArea() {\n");
                // The writes at 178 and 179 join into one for loop over the filterCodes radio
                // buttons, so they must stay together and in order. toggleCodesTextArea disables
                // the radios, codes and patternMatch when either includeCodes or
                // overrideLogSettings is unchecked. Example: override checked with includeCodes
                // unchecked disables all three, while logLevel stays enabled.
                out.write("      const disable = !document.stsLoggingForm.includeCodes.checked\n        || !document.stsLoggingForm.overrideLogSettings.checked;\n      const filterCodes = document.getElementsByName(\"filterCodes\");\n      for (let i = 0; i ");
                out.write("< filterCodes.length; i++) {\n          const radioElement = filterCodes[i];\n          radioElement.disabled = disable;\n      }\n      document.stsLoggingForm.codes.disabled = disable;\n      document.stsLoggingForm.patternMatch.disabled = disable;\n   }\n");
                out.write("</script>\n");
                out.write("<div id=\"tabContentsBottom\">\n  ");
                // Errors, messages and the form are written in this order inside the div. A true
                // result from any of them ends this method at once, leaving the loop and the
                // popBody below unreached.
                if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext)) {
                    return true;
                }
                out.write("\n  ");
                if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, pageContext)) {
                    return true;
                }
                out.write("\n  ");
                if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, pageContext)) {
                    return true;
                }
                out.write("\n");
                out.write("</div>\n");
                int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
            // Pops only when 171 pushed, so the writer stack is back to the page writer before
            // doEndTag runs.
            if (_jspx_eval_fs_page_0 != 1) {
                out = pageContext.popBody();
            }
        }
        // 5 is SKIP_PAGE; the caller returns without writing anything further.
        if (_jspx_th_fs_page_0.doEndTag() == 5) {
            return true;
        }
        // The handler goes back to the pool only on the path where the page continues.
        _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.reuse(_jspx_th_fs_page_0);
        return false;
    }

    /**
     * Runs the errors tag as a child of the page tag. The tag has no body, so the result of
     * doStartTag is not checked; only doEndTag decides whether the page goes on.
     */
    private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(com.ralreza.web.taglib.IfErrorsTag.class);
        _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
        _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_ifErrors_0.doStartTag();
        if (_jspx_th_fs_ifErrors_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
        return false;
    }

    /**
     * Same lifecycle as the errors tag, using its own pool; it is written after the errors tag and
     * before the form.
     */
    private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        IfMessagesTag _jspx_th_fs_ifMessages_0 = (IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(com.ralreza.web.taglib.IfMessagesTag.class);
        _jspx_th_fs_ifMessages_0.setPageContext(pageContext);
        _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_ifMessages_0.doStartTag();
        if (_jspx_th_fs_ifMessages_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
        return false;
    }

    /**
     * Runs the form tag named stsLoggingForm, the name the inline script uses for
     * document.stsLoggingForm. Its body holds the hidden input and the table.
     */
    private boolean _jspx_meth_fs_form_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(com.ralreza.web.taglib.FormTag.class);
        _jspx_th_fs_form_0.setPageContext(pageContext);
        _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
        _jspx_th_fs_form_0.setName("stsLoggingForm");
        int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
        // Same start-value handling as the page tag: the body is buffered into a BodyContent only
        // when doStartTag returns a value other than 0 or 1.
        if (_jspx_eval_fs_form_0 != 0) {
            if (_jspx_eval_fs_form_0 != 1) {
                out = pageContext.pushBody();
                _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_form_0.doInitBody();
            }
            do {
                out.write("\n    ");
                // The hidden input comes before the table so it is inside the form, whatever the
                // tag does with the buffered body.
                if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext)) {
                    return true;
                }
                out.write("\n    ");
                if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext)) {
                    return true;
                }
                out.write("\n  ");
                int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
            // Restores the writer pushed at 249 before doEndTag, so the page tag's buffer is
            // current again for the text that follows the form.
            if (_jspx_eval_fs_form_0 != 1) {
                out = pageContext.popBody();
            }
        }
        if (_jspx_th_fs_form_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
        return false;
    }

    /**
     * Writes a hidden input named policyID. No value is set here, so whatever value the input tag
     * writes comes from its own lookup, not from this method.
     */
    private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_0.setPageContext(pageContext);
        _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_input_0.setType("hidden");
        _jspx_th_fs_input_0.setName("policyID");
        _jspx_th_fs_input_0.doStartTag();
        if (_jspx_th_fs_input_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
        return false;
    }

    /**
     * Runs the table tag with form set to "yes" and width "50%". Unlike the page, form and footer
     * tags, it never pushes a body, so its rows write to whatever writer is current, which is the
     * form's buffer when the form pushed one.
     */
    private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
        _jspx_th_fs_table_0.setPageContext(pageContext);
        _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_table_0.setForm("yes");
        _jspx_th_fs_table_0.setWidth("50%");
        int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
        if (_jspx_eval_fs_table_0 != 0) {
            do {
                // Rows are written in a fixed order: header, override checkbox, log level, include
                // codes, the two radio rows, codes, pattern match, event log, event filter, log
                // link, then the footer. The script in 177 finds its fields by name or id, not by
                // position.
                out.write("\n      ");
                if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_7(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_9(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, pageContext)) {
                    return true;
                }
                out.write("\n    ");
                // A return of 2 writes every row and the footer again; any other value ends the
                // table body.
                int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_table_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
        return false;
    }

    /**
     * Header row. header "yes" selects a different pool from the plain rows, and the single th
     * spans both columns.
     */
    private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_0.setPageContext(pageContext);
        _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
        _jspx_th_fs_tr_0.setHeader("yes");
        int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
        if (_jspx_eval_fs_tr_0 != 0) {
            do {
                out.write("\n        ");
                out.write("<th colspan=\"2\">\n          ");
                if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</th>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
        return false;
    }

    /**
     * Writes the localized text for key stsPolicy.logging.settings inside the header cell.
     */
    private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_tr_0, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(pageContext);
        _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_0.setKey("stsPolicy.logging.settings");
        _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_th_fmt_message_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
        return false;
    }

    /**
     * Row holding the overrideLogSettings checkbox and its caption in one cell spanning two
     * columns.
     */
    private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(pageContext);
        _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != 0) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_1(_jspx_th_fs_tr_1, pageContext)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_1, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
        return false;
    }

    /**
     * Its onClick re-runs toggleFields, so changing this one box recomputes the enabled state of
     * every dependent field, including the radios and the codes area through toggleCodesTextArea.
     */
    private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_tr_1, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_1.setPageContext(pageContext);
        _jspx_th_fs_input_1.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_input_1.setType("checkbox");
        // This name is what the script reads as document.stsLoggingForm.overrideLogSettings;
        // renaming it breaks every toggle.
        _jspx_th_fs_input_1.setName("overrideLogSettings");
        _jspx_th_fs_input_1.setOnClick("toggleFields()");
        _jspx_th_fs_input_1.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_1.doStartTag();
        if (_jspx_th_fs_input_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.reuse(_jspx_th_fs_input_1);
        return false;
    }

    /**
     * Caption for the override checkbox, written right after it in the same cell.
     */
    private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_tr_1, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(pageContext);
        _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fmt_message_1.setKey("stsPolicy.logging.enablePolicyLevelSettings");
        _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
        return false;
    }

    /**
     * Row pairing a label in the first cell with the logLevel select in the second.
     */
    private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(pageContext);
        _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_2, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_2, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_2.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
        return false;
    }

    /**
     * Label tied to the input named logLevel through inputName, with its text taken from message
     * key stsPolicy.logging.policyLogLevel.
     */
    private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_2, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
        _jspx_th_fs_label_0.setPageContext(pageContext);
        _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_label_0.setMessageKey("stsPolicy.logging.policyLogLevel");
        _jspx_th_fs_label_0.setInputName("logLevel");
        _jspx_th_fs_label_0.doStartTag();
        if (_jspx_th_fs_label_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
        return false;
    }

    /**
     * Select named logLevel, one of the fields toggleFields disables. The options come from the EL
     * expression ${stsLoggingForm.logLevels}, with "first" set as the value property and "second"
     * as the label message key property.
     */
    private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_2, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
        _jspx_th_fs_select_0.setPageContext(pageContext);
        _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_select_0.setName("logLevel");
        _jspx_th_fs_select_0.setCollection("${stsLoggingForm.logLevels}");
        _jspx_th_fs_select_0.setValueProperty("first");
        _jspx_th_fs_select_0.setLabelMessageKeyProperty("second");
        _jspx_th_fs_select_0.doStartTag();
        if (_jspx_th_fs_select_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_0);
        return false;
    }

    /**
     * Row for the includeCodes checkbox and its caption, spanning both columns.
     */
    private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_3.setPageContext(pageContext);
        _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
        if (_jspx_eval_fs_tr_3 != 0) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_2(_jspx_th_fs_tr_3, pageContext)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_3, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_3.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
        return false;
    }

    /**
     * onClick calls only toggleCodesTextArea, so this box changes the radios, codes and
     * patternMatch and leaves logLevel and the event fields alone.
     */
    private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_tr_3, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_2.setPageContext(pageContext);
        _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_input_2.setType("checkbox");
        // Read by both toggleFields and toggleCodesTextArea under this name, and named in the EL
        // that sets the radios' initial disabled state.
        _jspx_th_fs_input_2.setName("includeCodes");
        _jspx_th_fs_input_2.setOnClick("toggleCodesTextArea()");
        _jspx_th_fs_input_2.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_2.doStartTag();
        if (_jspx_th_fs_input_2.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.reuse(_jspx_th_fs_input_2);
        return false;
    }

    /**
     * Caption for the includeCodes checkbox, taken from key stsPolicy.logging.includeCodes.
     */
    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_3, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(pageContext);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fmt_message_2.setKey("stsPolicy.logging.includeCodes");
        _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
        return false;
    }

    /**
     * Row for the first filterCodes radio. The literal label's for="include" matches the id set in
     * _jspx_meth_fs_input_3, so clicking the text selects that radio.
     */
    private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_4.setPageContext(pageContext);
        _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
        if (_jspx_eval_fs_tr_4 != 0) {
            do {
                out.write("\n          ");
                out.write("<td>\n              ");
                if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_4, pageContext)) {
                    return true;
                }
                out.write("\n              ");
                out.write("<label for=\"include\">");
                if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_4, pageContext)) {
                    return true;
                }
                out.write("</label>\n          ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_4.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
        return false;
    }

    /**
     * First radio of the filterCodes pair. It submits "false" and carries id "include", so
     * choosing the Include caption sends filterCodes=false.
     */
    private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_tr_4, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_3.setPageContext(pageContext);
        _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_input_3.setType("radio");
        _jspx_th_fs_input_3.setName("filterCodes");
        // Sets the initial disabled state at render time. When the form's includeCodes is false,
        // the expression is true and the radio starts disabled; onLoad then recomputes it in the
        // browser.
        _jspx_th_fs_input_3.setDisabled("${!stsLoggingForm.includeCodes}");
        _jspx_th_fs_input_3.setValue("false");
        _jspx_th_fs_input_3.setId("include");
        _jspx_th_fs_input_3.doStartTag();
        if (_jspx_th_fs_input_3.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_3);
        return false;
    }

    /**
     * Caption text for the include radio, written between the literal label tags of the row.
     */
    private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_4, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(pageContext);
        _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fmt_message_3.setKey("stsPolicy.logging.include");
        _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
        return false;
    }

    /**
     * Row for the second filterCodes radio, labelled through for="exclude".
     */
    private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(pageContext);
        _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != 0) {
            do {
                out.write("\n          ");
                out.write("<td>\n              ");
                if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_5, pageContext)) {
                    return true;
                }
                out.write("\n              ");
                out.write("<label for=\"exclude\">");
                if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_5, pageContext)) {
                    return true;
                }
                out.write("</label>\n          ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_5.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
        return false;
    }

    /**
     * Second radio of the pair. It submits "true" with id "exclude", so the two radios map Include
     * to false and Exclude to true under the one name filterCodes.
     */
    private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_5, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_4.setPageContext(pageContext);
        _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_input_4.setType("radio");
        _jspx_th_fs_input_4.setName("filterCodes");
        _jspx_th_fs_input_4.setValue("true");
        _jspx_th_fs_input_4.setId("exclude");
        // Uses the same expression as _jspx_meth_fs_input_3, so both radios always start in the
        // same disabled state.
        _jspx_th_fs_input_4.setDisabled("${!stsLoggingForm.includeCodes}");
        _jspx_th_fs_input_4.doStartTag();
        if (_jspx_th_fs_input_4.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_4);
        return false;
    }

    /**
     * Caption text for the exclude radio, key stsPolicy.logging.exclude.
     */
    private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_5, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_4.setPageContext(pageContext);
        _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fmt_message_4.setKey("stsPolicy.logging.exclude");
        _jspx_th_fmt_message_4.doStartTag();
        if (_jspx_th_fmt_message_4.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
        return false;
    }

    /**
     * Row for the codes textarea. Its first cell holds the caption followed by any error for
     * "codes", and the textarea sits in the second cell.
     */
    private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fmt_message_5(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
    }

    /**
     * Caption for the codes field, key stsPolicy.logging.codes.
     */
    private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(pageContext);
        _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fmt_message_5.setKey("stsPolicy.logging.codes");
        _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
        return false;
    }

    /**
     * Error output bound to inputName "codes". It is placed in the label cell here, while the
     * httpCodes error in _jspx_meth_fs_tr_9 follows its textarea.
     */
    private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
        _jspx_th_fs_error_0.setPageContext(pageContext);
        _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_error_0.setInputName("codes");
        _jspx_th_fs_error_0.doStartTag();
        if (_jspx_th_fs_error_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
        return false;
    }

    /**
     * Textarea named codes, 5 rows by 40 columns; toggleCodesTextArea disables it by this name.
     */
    private boolean _jspx_meth_fs_textarea_0(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(com.ralreza.web.taglib.TextareaTag.class);
        _jspx_th_fs_textarea_0.setPageContext(pageContext);
        _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_textarea_0.setName("codes");
        _jspx_th_fs_textarea_0.setRows(5);
        _jspx_th_fs_textarea_0.setColumns(40);
        _jspx_th_fs_textarea_0.doStartTag();
        if (_jspx_th_fs_textarea_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(_jspx_th_fs_textarea_0);
        return false;
    }

    /**
     * Row pairing the pattern match caption with the patternMatch select.
     */
    private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(pageContext);
        _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
        if (_jspx_eval_fs_tr_7 != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fmt_message_6(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_7.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
        return false;
    }

    /**
     * Caption for the pattern match select, key stsPolicy.logging.patternMatch.
     */
    private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_6.setPageContext(pageContext);
        _jspx_th_fmt_message_6.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fmt_message_6.setKey("stsPolicy.logging.patternMatch");
        _jspx_th_fmt_message_6.doStartTag();
        if (_jspx_th_fmt_message_6.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
        return false;
    }

    /**
     * Select named patternMatch, fed from ${stsLoggingForm.regexpDropdown}. Unlike the log level
     * select it uses labelProperty, so "second" gives the label text directly rather than a
     * message key. It also sets a null option key, common.option.none, and an edit link prefix,
     * /showFilterPolicy.do?name=.
     */
    private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(pageContext);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_select_1.setName("patternMatch");
        _jspx_th_fs_select_1.setCollection("${stsLoggingForm.regexpDropdown}");
        _jspx_th_fs_select_1.setValueProperty("first");
        _jspx_th_fs_select_1.setLabelProperty("second");
        _jspx_th_fs_select_1.setNullMessageKey("common.option.none");
        _jspx_th_fs_select_1.setEditHref("/showFilterPolicy.do?name=");
        _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
        return false;
    }

    /**
     * Row for the eventLogEnabled checkbox and its label, spanning both columns.
     */
    private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(pageContext);
        _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
        if (_jspx_eval_fs_tr_8 != 0) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n          ");
                if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_8, pageContext)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_8, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_8.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8);
        return false;
    }

    /**
     * Uses onChange rather than onClick; toggleLogEnabled then enables or disables filterEvents,
     * and through toggleFilterEvents, httpCodes.
     */
    private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_tr_8, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_5.setPageContext(pageContext);
        _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_input_5.setType("checkbox");
        _jspx_th_fs_input_5.setName("eventLogEnabled");
        _jspx_th_fs_input_5.setClassAttribute("text-align__text_top");
        _jspx_th_fs_input_5.setOnChange("toggleLogEnabled()");
        _jspx_th_fs_input_5.doStartTag();
        if (_jspx_th_fs_input_5.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.reuse(_jspx_th_fs_input_5);
        return false;
    }

    /**
     * Label for eventLogEnabled with withColon set to false, the only label here that sets that
     * attribute, which is why it has its own pool.
     */
    private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_8, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
        _jspx_th_fs_label_1.setPageContext(pageContext);
        _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fs_label_1.setWithColon(false);
        _jspx_th_fs_label_1.setInputName("eventLogEnabled");
        _jspx_th_fs_label_1.setMessageKey("stsPolicy.logging.eventLogEnabled");
        _jspx_th_fs_label_1.doStartTag();
        if (_jspx_th_fs_label_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
        return false;
    }

    /**
     * Row for the event filter. The first cell carries the literal classes "align-top indented",
     * and the second holds the httpCodes textarea and its error.
     */
    private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(pageContext);
        _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
        if (_jspx_eval_fs_tr_9 != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"align-top indented\">\n          ");
                if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_textarea_1(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_9.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
        return false;
    }

    /**
     * Checkbox with id "filterEvents", the only input here that sets an id besides the radios. The
     * script reaches it only through jQuery('#filterEvents'), so the id must keep this value.
     */
    private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_6 = (InputTag) _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
        _jspx_th_fs_input_6.setPageContext(pageContext);
        _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_input_6.setId("filterEvents");
        _jspx_th_fs_input_6.setType("checkbox");
        _jspx_th_fs_input_6.setName("filterEvents");
        _jspx_th_fs_input_6.setClassAttribute("text-align__text_top");
        // onChange calls toggleFilterEvents, which enables httpCodes only while this box is both
        // enabled and checked.
        _jspx_th_fs_input_6.setOnChange("toggleFilterEvents()");
        _jspx_th_fs_input_6.doStartTag();
        if (_jspx_th_fs_input_6.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_6);
        return false;
    }

    /**
     * Label for filterEvents with a title key as well as a message key, the only label here that
     * sets three attributes.
     */
    private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
        _jspx_th_fs_label_2.setPageContext(pageContext);
        _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_label_2.setTitleKey("stsPolicy.logging.excludeHttpCodes.title");
        _jspx_th_fs_label_2.setInputName("filterEvents");
        _jspx_th_fs_label_2.setMessageKey("stsPolicy.logging.excludeHttpCodes");
        _jspx_th_fs_label_2.doStartTag();
        if (_jspx_th_fs_label_2.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
        return false;
    }

    /**
     * Textarea named httpCodes, 5 by 40 like the codes field, with placeholder text from key
     * stsPolicy.logging.excludeHttpCodes.placeHolder.
     */
    private boolean _jspx_meth_fs_textarea_1(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        TextareaTag _jspx_th_fs_textarea_1 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.get(com.ralreza.web.taglib.TextareaTag.class);
        _jspx_th_fs_textarea_1.setPageContext(pageContext);
        _jspx_th_fs_textarea_1.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_textarea_1.setName("httpCodes");
        _jspx_th_fs_textarea_1.setRows(5);
        _jspx_th_fs_textarea_1.setColumns(40);
        _jspx_th_fs_textarea_1.setPlaceholderMessageKey("stsPolicy.logging.excludeHttpCodes.placeHolder");
        _jspx_th_fs_textarea_1.doStartTag();
        if (_jspx_th_fs_textarea_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.reuse(_jspx_th_fs_textarea_1);
        return false;
    }

    /**
     * Error output for httpCodes, written after its textarea in the same cell.
     */
    private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
        _jspx_th_fs_error_1.setPageContext(pageContext);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_error_1.setInputName("httpCodes");
        _jspx_th_fs_error_1.doStartTag();
        if (_jspx_th_fs_error_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
        return false;
    }

    /**
     * Row holding a link that opens in the frame named "main". The href is built from literal text
     * and two c:out values, for example "a.log" and "p1" give showLog.do?fileName=a.log&policy=p1.
     */
    private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(pageContext);
        _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
        if (_jspx_eval_fs_tr_10 != 0) {
            do {
                out.write("\n          ");
                out.write("<td colspan=\"2\">\n              ");
                out.write("<a target=\"main\" href=\"showLog.do?fileName=");
                // The first value comes straight after "fileName=", and the literal "&policy="
                // follows it, so no whitespace may be written between these calls.
                if (_jspx_meth_c_out_0(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("&policy=");
                if (_jspx_meth_c_out_1(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\">");
                if (_jspx_meth_fmt_message_7(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("</a>\n          ");
                out.write("</td>\n      ");
                int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
        }
        if (_jspx_th_fs_tr_10.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
        return false;
    }

    /**
     * Writes ${stsLoggingForm.todaySystemLogFileName} into the href. c:out escapes XML special
     * characters by default, so a value holding & or a quote cannot end the attribute early.
     */
    private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
        _jspx_th_c_out_0.setPageContext(pageContext);
        _jspx_th_c_out_0.setParent(_jspx_th_fs_tr_10);
        _jspx_th_c_out_0.setValue("${stsLoggingForm.todaySystemLogFileName}");
        _jspx_th_c_out_0.doStartTag();
        if (_jspx_th_c_out_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
        return false;
    }

    /**
     * Writes ${stsLoggingForm.policyName} as the policy query value, with the same default
     * escaping as the file name.
     */
    private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
        _jspx_th_c_out_1.setPageContext(pageContext);
        _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_10);
        _jspx_th_c_out_1.setValue("${stsLoggingForm.policyName}");
        _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    /**
     * Link text, key stsPolicy.logging.showLogs, written between the closing quote of the href and
     * the end of the anchor.
     */
    private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
        _jspx_th_fmt_message_7.setPageContext(pageContext);
        _jspx_th_fmt_message_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fmt_message_7.setKey("stsPolicy.logging.showLogs");
        _jspx_th_fmt_message_7.doStartTag();
        if (_jspx_th_fmt_message_7.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
        return false;
    }

    /**
     * Footer tag inside the table. Like the page and form tags, it buffers its body into a
     * BodyContent when doStartTag returns a value other than 0 or 1, so the button is written into
     * that buffer.
     */
    private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, PageContext pageContext)
            throws Throwable {
        JspWriter out = pageContext.getOut();
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(pageContext);
        _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != 0) {
            if (_jspx_eval_fs_footer_0 != 1) {
                out = pageContext.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n        ");
                if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, pageContext)) {
                    return true;
                }
                out.write("\n      ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != 2) {
                    break;
                }
            } while (true);
            // Pops only the body pushed at 1178, so the table's writer is current again when
            // doEndTag runs.
            if (_jspx_eval_fs_footer_0 != 1) {
                out = pageContext.popBody();
            }
        }
        if (_jspx_th_fs_footer_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Save button with action saveStsLogging.do, its label from common.button.save and its access
     * key from common.accessKey.save; it is the only control in the footer.
     */
    private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(pageContext);
        _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
        _jspx_th_fs_button_0.setAction("saveStsLogging.do");
        _jspx_th_fs_button_0.setMessageKey("common.button.save");
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.save");
        _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
        return false;
    }
}
