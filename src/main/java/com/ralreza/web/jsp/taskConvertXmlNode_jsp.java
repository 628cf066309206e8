/*
 * Renders the HTML edit page for a task that converts values found in XML nodes, once per request
 * through _jspService. A page tag wraps a script, breadcrumbs, status areas and one form. The form
 * holds a settings table, a header-filter list, a node tree and an XPath expression list, and each
 * list ends in a button footer. Every tag handler is taken from a TagHandlerPool field, given its
 * page context, parent and attributes, driven through doStartTag, an optional body loop and
 * doEndTag, then handed back with reuse. The private helpers each render one tag and return true
 * only on SKIP_PAGE, which makes every caller return at once.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.CheckboxTag;
import com.ralreza.web.taglib.ContainerTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.NodeTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.StatusLightTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TrTag;
import com.ralreza.web.taglib.TreeNode;
import com.ralreza.web.taglib.TreeTag;

import java.io.IOException;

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
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * The container calls _jspService for each request and _jspDestroy when the page is unloaded. The
 * 44 pools are instance fields, so every request served by this instance draws handlers from the
 * same pools. Only a handler that has been handed back with reuse can be given out again by a
 * later get.
 */
public class taskConvertXmlNode_jsp extends HttpJspBase {
    /**
     * Each pool serves one tag with one fixed set of attributes and is named after the prefix, the
     * tag and those attribute names. Every use of a pool in this class sets the same attributes on
     * its handlers. The argument 5 caps how many idle handlers the pool keeps; a handler reused
     * while the pool is full is released instead of stored.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
    /**
     * Loop handlers that expose both the item and a loop status named status; the header-filter
     * and expression loops use this pool because their rows read status.index.
     */
    private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_form = new TagHandlerPool(5);
    /**
     * Tree handlers that get the checkboxes, disableOnclick, highlight, selectedCheckboxIcon and
     * showRoot attributes. Only the node tree inside the scrollable container uses this pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_forEach_var_items = new TagHandlerPool(5);
    /**
     * Bodyless NodeTag handlers, one taken and handed back per item of the node list, so a long
     * list keeps reusing the same few objects.
     */
    private TagHandlerPool _jspx_tagPool_fs_node_object_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool(5);
    /**
     * Message tags without a body, used for plain localised text; messages that carry an fmt:param
     * come from the separate key pool further down, because their body has to be evaluated.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_href = new TagHandlerPool(5);
    /**
     * Message tags whose body holds a nested fmt:param, as in the task list and task breadcrumbs,
     * so these handlers go through the body and BodyContent handling.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb = new TagHandlerPool(5);
    /**
     * Bodyless handlers for the error area and the message area written just under the
     * breadcrumbs.
     */
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_nobody = new TagHandlerPool(5);
    /**
     * Operation radio buttons that have an id, a value and an onClick but no disabled expression.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody = new TagHandlerPool(5);
    /**
     * Selects with value and label properties, an edit link prefix and a disabled expression, used
     * for the encryption, decryption and signature policy lists.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_name_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_checkbox_name_master_nobody = new TagHandlerPool(5);
    /**
     * When tags shared by the two list chooses; each when finds its choose through the parent it
     * is given.
     */
    private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool(5);
    /**
     * Status lights that show the enabled or disabled message of a filter depending on a green
     * test expression.
     */
    private TagHandlerPool _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);
    /**
     * The only button pool with an onSubmit attribute, used by the remove button of the filter
     * list that asks for confirmation.
     */
    private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new TagHandlerPool(5);
    /**
     * Operation radios that also take a disabled expression: ENCRYPT, DECRYPT and SIGN.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody = new TagHandlerPool(5);

    /**
     * Runs when the page is unloaded and releases every pool, so the pooled handlers have
     * release() called on them.
     */
    public void _jspDestroy() {
        // Releasing a pool calls release on each handler it still holds. A handler never handed
        // back with reuse is not reached here, for instance one left behind when its doEndTag
        // returned SKIP_PAGE.
        _jspx_tagPool_fs_page_reloadUrl_onLoad.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_c_forEach_varStatus_var_items.release();
        _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id.release();
        _jspx_tagPool_fs_table_form.release();
        _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes.release();
        _jspx_tagPool_c_forEach_var_items.release();
        _jspx_tagPool_fs_node_object_nobody.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_breadcrumbTrail.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
        _jspx_tagPool_fs_breadcrumb_href.release();
        _jspx_tagPool_fmt_message_key.release();
        _jspx_tagPool_fmt_param_value_nobody.release();
        _jspx_tagPool_fs_breadcrumb.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_ifMessages_nobody.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fs_label_messageKey_nobody.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_value_type_name_nobody.release();
        _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.release();
        _jspx_tagPool_fs_select_name_collection_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_nobody.release();
        _jspx_tagPool_fs_checkbox_name_master_nobody.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_fs_checkbox_value_name_nobody.release();
        _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
        _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.release();
        _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.release();
    }
    
    /**
     * Renders one request. All output goes through out, which starts as the page writer and is
     * swapped for a BodyContent buffer whenever a tag asks to buffer its body. Every early return
     * still passes through the finally block, which releases the page context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException{
        // Declared outside the try so that the catch and finally blocks can see what was set
        // before a failure. Each may still be null if the failure came earlier, hence the null
        // checks at the end.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // Set before anything is written, because a charset given after the response writer
            // has been obtained has no effect; the page is sent as ISO-8859-1 HTML.
            response.setContentType("text/html;charset=ISO-8859-1");
            // Arguments: no error page URL, a session is needed, an 8192 character buffer and auto
            // flush on. Output longer than 8192 characters is therefore flushed to the client as
            // the buffer fills instead of raising an overflow error.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192,
                    true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            out = pageContext.getOut();
            // Remembers the page level writer, so the catch block can restore it even when out
            // points at a BodyContent pushed by some tag.
            _jspx_out = out;
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n\n");
            out.write("\n\n");
            PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad
                    .get(PageTag.class);
            _jspx_th_fs_page_0.setPageContext(pageContext);
            _jspx_th_fs_page_0.setParent(null);
            // reloadUrl is showTaskLists.do, the same target as the first breadcrumb, and both
            // values are plain strings given to PageTag.
            _jspx_th_fs_page_0.setReloadUrl("showTaskLists.do");
            // onLoad names changeOperation(), the function written into this page's body below, so
            // PageTag can have it run once when the page loads and set the fields to match the
            // preselected operation.
            _jspx_th_fs_page_0.setOnLoad("changeOperation()");
            // The value decides the body handling. SKIP_BODY skips everything below.
            // EVAL_BODY_INCLUDE writes the body straight to out. Any other value means buffering,
            // so a BodyContent is pushed, handed to the tag and initialised before the first pass.
            int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
            if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = pageContext.pushBody();
                    _jspx_th_fs_page_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                    _jspx_th_fs_page_0.doInitBody();
                }
                // The body loop repeats while doAfterBody answers EVAL_BODY_AGAIN. A second pass
                // would render the whole script, the breadcrumbs and the form once more.
                do {
                    out.write("\n  ");
                    // changeOperation reads the checked operation radio and switches dependent
                    // fields on or off. For op SPLIT, encrypt, symmetricKey and encoder are false,
                    // multiValueEnabled is false and delimiter is true. So the policy, digest,
                    // signature, encoder and multipleValues fields are disabled, and delimiter is
                    // enabled and required. The field names must match the inputs rendered later
                    // in the form named taskConvertXmlNodeForm.
                    out
                            .write("<script type=\"text/javascript\">\n    function changeOperation() {\n        var form = document.taskConvertXmlNodeForm;\n        var op = radioValue(form.operation);\n        var encrypt = (op == \"ENCRYPT\") || (op == \"DECRYPT\");\n        var symmetricKey = encrypt || (op == \"PSEUDONYM\");\n        var encoder = symmetricKey || (op == \"DIGEST\") || (op == \"SIGN\");\n        var multiValueEnabled = (op != \"SPLIT\") && (op != \"AGGREGATE\") && (op != \"PARENT\");\n        var delimiter = (op == \"SPLIT\") || (op == \"AGGREGATE\")\n            || (op == \"PARENT\") || form.multipleValues.checked;\n        form.encryptionPolicy.disabled = (op != \"ENCRYPT\") && (op != \"PSEUDONYM\");\n        form.decryptionPolicy.disabled = (op != \"DECRYPT\");\n        ");
                    // Inserts the encryptionAlgorithm and symmetricKey lines into the function
                    // only when the form has a symmetric key. Those two inputs are rendered under
                    // the same test, so the script never assigns to a field that is not on the
                    // page.
                    if (_jspx_meth_c_if_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    // repeatable exists in either case, as a hidden input when enableRepeatable is
                    // false and as a checkbox when it is true, so the first line below always has
                    // a target. Worked case op DIGEST: encoder and digestAlgorithm enabled,
                    // repeatable and signaturePolicy disabled, and delimiter follows the
                    // multipleValues checkbox.
                    out
                            .write("\n        form.repeatable.disabled = !encrypt;\n        form.digestAlgorithm.disabled = (op != \"DIGEST\");\n        form.signaturePolicy.disabled = (op != \"SIGN\");\n        form.encoder.disabled = !encoder;\n        form.multipleValues.disabled = !multiValueEnabled;\n        form.delimiter.disabled = !delimiter;\n        setRequired(\"delimiter\", delimiter);\n    }\n    function confirmDelete() {\n        return confirm(\"");
                    // The confirmation text is written between the quotes of the confirm call, so
                    // confirmDelete shows the localised question. The remove button of the filter
                    // list calls confirmDelete on submit.
                    if (_jspx_meth_fmt_message_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    // Closes the string and the function, then ends the script block before the
                    // breadcrumbs.
                    out.write("\");\n    }\n  ");
                    out.write("</script>\n  ");
                    // The breadcrumb, error and message helpers read their writer from
                    // pageContext. When the page body is buffered, their output lands in that same
                    // buffer.
                    if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\n  ");
                    // Each helper returning true means some doEndTag answered SKIP_PAGE, and the
                    // page stops at once.
                    if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\n  ");
                    if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\n  ");
                    // The form handler comes from its pool and is parented to the page tag.
                    FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name
                            .get(FormTag.class);
                    _jspx_th_fs_form_0.setPageContext(pageContext);
                    _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
                    // The name must be taskConvertXmlNodeForm, because the script reaches its
                    // fields through document.taskConvertXmlNodeForm.
                    _jspx_th_fs_form_0.setName("taskConvertXmlNodeForm");
                    // Same three way handling as the page tag. While buffered, the whole form body
                    // goes into a second BodyContent stacked on top of the page's buffer.
                    int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
                    if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                        if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = pageContext.pushBody();
                            _jspx_th_fs_form_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                            _jspx_th_fs_form_0.doInitBody();
                        }
                        do {
                            out.write("\n    ");
                            // Six hidden inputs carry the task list and task identifiers, the task
                            // type, the index and a field named new back with every post. The
                            // values are filled in by InputTag.
                            if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            if (_jspx_meth_fs_input_2(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            if (_jspx_meth_fs_input_3(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            if (_jspx_meth_fs_input_4(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            if (_jspx_meth_fs_input_5(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            // Adds a hidden repeatable field only when the repeatable checkbox
                            // will not be shown in the settings table.
                            if (_jspx_meth_c_if_1(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            // Settings table with the name, error handling, operation radios,
                            // policy and algorithm selects, encoder, charset, multiple values and
                            // delimiter rows.
                            if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n\n    ");
                            out.write("<p/>\n    ");
                            // Header-filter list, built inline. It draws from the same pool as the
                            // settings table, which was handed back before this get, so both may
                            // use one handler object in turn.
                            TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form
                                    .get(TableTag.class);
                            _jspx_th_fs_table_0.setPageContext(pageContext);
                            _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_table_0.setForm("yes");
                            _jspx_th_fs_table_0.setWidth("60%");
                            // There is no pushBody branch for this table or for the choose and
                            // otherwise inside it. Their bodies are written straight to the
                            // current out whatever non SKIP_BODY value doStartTag returns.
                            if (_jspx_th_fs_table_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                do {
                                    out.write("\n      ");
                                    out.write("<caption>\n        ");
                                    // The caption text comes from key
                                    // taskConvertValue.headerFilters; a true result stops the page
                                    // before the caption closes.
                                    if (_jspx_meth_fmt_message_25(_jspx_th_fs_table_0, pageContext))
                                        return;
                                    out.write("\n      ");
                                    out.write("</caption>\n      ");
                                    // Header row with the master checkbox and four column titles
                                    // for index, type, header name and enabled state.
                                    if (_jspx_meth_fs_tr_16(_jspx_th_fs_table_0, pageContext))
                                        return;
                                    out.write("\n      ");
                                    // The choose renders exactly one branch. The when helper
                                    // writes an empty list row if headerFilters is empty;
                                    // otherwise the loop below runs. When and otherwise find their
                                    // choose through setParent, so the parent must be this
                                    // handler.
                                    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose
                                            .get(ChooseTag.class);
                                    _jspx_th_c_choose_0.setPageContext(pageContext);
                                    _jspx_th_c_choose_0.setParent(_jspx_th_fs_table_0);
                                    // A SKIP_BODY here would drop both the empty row and the
                                    // filter rows.
                                    if (_jspx_th_c_choose_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            // The when handler is parented to this choose and
                                            // records a match on it, which is what keeps the
                                            // otherwise below from running.
                                            if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext))
                                                return;
                                            out.write("\n        ");
                                            // Otherwise runs its body only when no earlier when in
                                            // the same choose matched, so the filter loop never
                                            // runs for an empty list.
                                            OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise
                                                    .get(OtherwiseTag.class);
                                            _jspx_th_c_otherwise_0.setPageContext(pageContext);
                                            _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
                                            if (_jspx_th_c_otherwise_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                do {
                                                    out.write("\n          ");
                                                    // One row per header filter. The current item is
                                                    // exposed as filter and the loop status as status,
                                                    // and the row helpers read status.index from it.
                                                    ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items
                                                            .get(ForEachTag.class);
                                                    _jspx_th_c_forEach_0.setPageContext(pageContext);
                                                    _jspx_th_c_forEach_0.setParent(_jspx_th_c_otherwise_0);
                                                    _jspx_th_c_forEach_0.setVar("filter");
                                                    _jspx_th_c_forEach_0
                                                            .setItems("${taskConvertXmlNodeForm.headerFilters}");
                                                    _jspx_th_c_forEach_0.setVarStatus("status");
                                                    // Counter of bodies pushed inside the loop. It is
                                                    // passed by reference as a one element array, so the
                                                    // catch block can pop exactly that many and leave
                                                    // out pointing at the right writer.
                                                    int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                                                    try {
                                                        // For an empty or null items collection the loop
                                                        // body never runs, and the choose above has already
                                                        // sent those cases to its when branch.
                                                        if (_jspx_th_c_forEach_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                            do {
                                                                out.write("\n            ");
                                                                // The row helper gets this loop as parent and this
                                                                // loop's counter array; a true result returns
                                                                // through the finally below.
                                                                if (_jspx_meth_fs_tr_18(_jspx_th_c_forEach_0,
                                                                        pageContext,
                                                                        _jspx_push_body_count_c_forEach_0))
                                                                    return;
                                                                out.write("\n          ");
                                                                int evalDoAfterBody = _jspx_th_c_forEach_0
                                                                        .doAfterBody();
                                                                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                                    break;
                                                            } while (true);
                                                        }
                                                        // A return here still runs the finally block, so the
                                                        // loop handler gets doFinally and goes back to its
                                                        // pool even when the page is stopped.
                                                        if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                            return;
                                                        }
                                                    } catch (Throwable _jspx_exception) {
                                                        // Pops any bodies pushed during the failed pass
                                                        // first, so out again points at the writer that was
                                                        // current before the loop.
                                                        while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                                                            out = pageContext.popBody();
                                                        // Hands the exception to the loop tag's doCatch,
                                                        // which decides whether it propagates to the page's
                                                        // catch block.
                                                        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                                                    } finally {
                                                        // Runs on every exit, whether normal, an early
                                                        // return or an exception, so this loop handler is
                                                        // reset and returned to its pool in all three cases.
                                                        _jspx_th_c_forEach_0.doFinally();
                                                        _jspx_tagPool_c_forEach_varStatus_var_items
                                                                .reuse(_jspx_th_c_forEach_0);
                                                    }
                                                    // Body of the otherwise tag resumes after the loop;
                                                    // its doAfterBody then ends the pass.
                                                    out.write("\n        ");
                                                    int evalDoAfterBody = _jspx_th_c_otherwise_0
                                                            .doAfterBody();
                                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                        break;
                                                } while (true);
                                            }
                                            // On SKIP_PAGE the method returns before reuse, so the
                                            // otherwise handler is not returned to its pool.
                                            if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            // Handed back only after a normal end; a later get
                                            // from this pool may return this same object.
                                            _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
                                            out.write("\n      ");
                                            int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                break;
                                        } while (true);
                                    }
                                    // Ends the choose; its handler goes back to the choose pool so
                                    // the footer's choose and the element list's choose can use
                                    // it.
                                    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
                                    out.write("\n      ");
                                    // Footer with the enable, disable, remove and new buttons that
                                    // act on the selected filters.
                                    if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, pageContext))
                                        return;
                                    out.write("\n    ");
                                    // Repeating the table body on EVAL_BODY_AGAIN would write the
                                    // caption, header, rows and footer again.
                                    int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                        break;
                                } while (true);
                            }
                            // SKIP_PAGE from the table ends the request right after its rows; the
                            // page context is still released in the finally block.
                            if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                return;
                            }
                            // The table handler goes back to the same pool the settings table and
                            // the element list table use.
                            _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
                            out.write("\n\n    ");
                            out.write("<p/>\n    ");
                            // One row table whose header carries the select elements message,
                            // placed above the node tree.
                            if (_jspx_meth_fs_table_2(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    \n    ");
                            // Scrollable container for the node tree, parented to the form.
                            ContainerTag _jspx_th_fs_container_0 = (ContainerTag) _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id
                                    .get(ContainerTag.class);
                            _jspx_th_fs_container_0.setPageContext(pageContext);
                            _jspx_th_fs_container_0.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_container_0.setId("docContainer");
                            _jspx_th_fs_container_0.setScrollable("yes");
                            _jspx_th_fs_container_0.setWidth("60%");
                            _jspx_th_fs_container_0.setScrollPercentage("50");
                            // The id docContainer, the 60% width and scroll percentage 50 are
                            // given as strings, while the offset 145 goes through an int setter.
                            // ContainerTag uses all of them as given.
                            _jspx_th_fs_container_0.setScrollOffset(145);
                            if (_jspx_th_fs_container_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                do {
                                    out.write("\n      ");
                                    // The container holds one table with one row and one cell for
                                    // the tree. This table has form set but no width, unlike the
                                    // other tables on the page.
                                    TableTag _jspx_th_fs_table_1 = (TableTag) _jspx_tagPool_fs_table_form
                                            .get(TableTag.class);
                                    _jspx_th_fs_table_1.setPageContext(pageContext);
                                    _jspx_th_fs_table_1.setParent(_jspx_th_fs_container_0);
                                    _jspx_th_fs_table_1.setForm("yes");
                                    if (_jspx_th_fs_table_1.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            // Row handler from the attribute free tr pool,
                                            // parented to the inner table.
                                            TrTag _jspx_th_fs_tr_20 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                            _jspx_th_fs_tr_20.setPageContext(pageContext);
                                            _jspx_th_fs_tr_20.setParent(_jspx_th_fs_table_1);
                                            if (_jspx_th_fs_tr_20.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                do {
                                                    out.write("\n          ");
                                                    out.write("<td>\n            ");
                                                    // Tree of XML nodes drawn with checkboxes.
                                                    TreeTag _jspx_th_fs_tree_0 = (TreeTag) _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes
                                                            .get(TreeTag.class);
                                                    _jspx_th_fs_tree_0.setPageContext(pageContext);
                                                    _jspx_th_fs_tree_0.setParent(_jspx_th_fs_tr_20);
                                                    // All five tree attributes are strings: checkboxes
                                                    // on, clicks disabled, no highlight, the mapXml icon
                                                    // for selected checkboxes, and the root node hidden.
                                                    _jspx_th_fs_tree_0.setCheckboxes("true");
                                                    _jspx_th_fs_tree_0.setDisableOnclick("true");
                                                    _jspx_th_fs_tree_0.setHighlight("false");
                                                    _jspx_th_fs_tree_0
                                                            .setSelectedCheckboxIcon("/static/images/mapXml.gif");
                                                    _jspx_th_fs_tree_0.setShowRoot("false");
                                                    // The tree is the only tag inside the container that
                                                    // may buffer its body. When it asks for that, its
                                                    // node tags write into the tree's own BodyContent.
                                                    int _jspx_eval_fs_tree_0 = _jspx_th_fs_tree_0
                                                            .doStartTag();
                                                    if (_jspx_eval_fs_tree_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                        // Buffered case: a BodyContent is pushed on top of
                                                        // the form's writer and given to the tree before the
                                                        // nodes are written.
                                                        if (_jspx_eval_fs_tree_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                                                            out = pageContext.pushBody();
                                                            _jspx_th_fs_tree_0
                                                                    .setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                                                            _jspx_th_fs_tree_0.doInitBody();
                                                        }
                                                        do {
                                                            out
                                                                    .write("\n              ");
                                                            // Loops over nodeList with the item exposed as node.
                                                            // No loop status is needed here, hence the pool
                                                            // without varStatus.
                                                            ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jspx_tagPool_c_forEach_var_items
                                                                    .get(ForEachTag.class);
                                                            _jspx_th_c_forEach_1
                                                                    .setPageContext(pageContext);
                                                            _jspx_th_c_forEach_1
                                                                    .setParent(_jspx_th_fs_tree_0);
                                                            _jspx_th_c_forEach_1.setVar("node");
                                                            _jspx_th_c_forEach_1
                                                                    .setItems("${taskConvertXmlNodeForm.nodeList}");
                                                            // Same pushed body counter scheme as the filter
                                                            // loop, used by this loop's own catch block.
                                                            int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                                                            try {
                                                                if (_jspx_th_c_forEach_1.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                                    do {
                                                                        out
                                                                                .write("\n                ");
                                                                        // One bodyless NodeTag per list item, parented to
                                                                        // the loop.
                                                                        NodeTag _jspx_th_fs_node_0 = (NodeTag) _jspx_tagPool_fs_node_object_nobody
                                                                                .get(NodeTag.class);
                                                                        _jspx_th_fs_node_0
                                                                                .setPageContext(pageContext);
                                                                        _jspx_th_fs_node_0
                                                                                .setParent(_jspx_th_c_forEach_1);
                                                                        // The loop puts the current item in page scope under
                                                                        // node, and the cast to TreeNode happens here. An
                                                                        // item of another type raises ClassCastException,
                                                                        // which reaches the loop's catch block.
                                                                        _jspx_th_fs_node_0
                                                                                .setObject((TreeNode) pageContext
                                                                                        .getAttribute("node"));
                                                                        // The result is not checked because the tag has no
                                                                        // body; only doEndTag can stop the page.
                                                                        _jspx_th_fs_node_0.doStartTag();
                                                                        // Returns from inside the loop's try. The finally
                                                                        // still runs doFinally and returns the loop handler,
                                                                        // while this node handler is not handed back to its
                                                                        // pool.
                                                                        if (_jspx_th_fs_node_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                                                            return;
                                                                        _jspx_tagPool_fs_node_object_nobody
                                                                                .reuse(_jspx_th_fs_node_0);
                                                                        out
                                                                                .write("\n              ");
                                                                        // The loop answers EVAL_BODY_AGAIN while items
                                                                        // remain. For three nodes the body runs three times
                                                                        // and three node handlers are taken and reused in
                                                                        // turn.
                                                                        int evalDoAfterBody = _jspx_th_c_forEach_1
                                                                                .doAfterBody();
                                                                        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                                            break;
                                                                    } while (true);
                                                                }
                                                                if (_jspx_th_c_forEach_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                                    return;
                                                                }
                                                            } catch (Throwable _jspx_exception) {
                                                                while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
                                                                    out = pageContext.popBody();
                                                                _jspx_th_c_forEach_1
                                                                        .doCatch(_jspx_exception);
                                                            } finally {
                                                                _jspx_th_c_forEach_1.doFinally();
                                                                _jspx_tagPool_c_forEach_var_items
                                                                        .reuse(_jspx_th_c_forEach_1);
                                                            }
                                                            out
                                                                    .write("\n            ");
                                                            // A second tree pass would render the whole node
                                                            // list again.
                                                            int evalDoAfterBody = _jspx_th_fs_tree_0
                                                                    .doAfterBody();
                                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                                break;
                                                        } while (true);
                                                        // Pops only when a body was pushed, restoring out
                                                        // before the tree's doEndTag. After an
                                                        // EVAL_BODY_INCLUDE start there is no body of this
                                                        // tag to pop.
                                                        if (_jspx_eval_fs_tree_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                                                            out = pageContext.popBody();
                                                        }
                                                    }
                                                    // The tree's doEndTag sees its completed
                                                    // BodyContent; on SKIP_PAGE the page stops with the
                                                    // container unfinished.
                                                    if (_jspx_th_fs_tree_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                        return;
                                                    }
                                                    // Tree handler back to its single use pool.
                                                    _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes
                                                            .reuse(_jspx_th_fs_tree_0);
                                                    out.write("\n          ");
                                                    out.write("</td>\n        ");
                                                    int evalDoAfterBody = _jspx_th_fs_tr_20
                                                            .doAfterBody();
                                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                        break;
                                                } while (true);
                                            }
                                            if (_jspx_th_fs_tr_20.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            // Row handler back to the tr pool, which the settings
                                            // rows and filter rows also draw from.
                                            _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_20);
                                            out.write("\n      ");
                                            int evalDoAfterBody = _jspx_th_fs_table_1.doAfterBody();
                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                break;
                                        } while (true);
                                    }
                                    if (_jspx_th_fs_table_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    // Inner table handler back to the form-only table pool.
                                    _jspx_tagPool_fs_table_form.reuse(_jspx_th_fs_table_1);
                                    out.write("\n    ");
                                    int evalDoAfterBody = _jspx_th_fs_container_0.doAfterBody();
                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                        break;
                                } while (true);
                            }
                            if (_jspx_th_fs_container_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                return;
                            }
                            _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id
                                    .reuse(_jspx_th_fs_container_0);
                            out.write("\n    \n    ");
                            out.write("<p/>\n    ");
                            // Element list, built the same way as the header-filter list: caption,
                            // header row, a choose between an empty list row and one row per XPath
                            // expression, then a footer.
                            TableTag _jspx_th_fs_table_3 = (TableTag) _jspx_tagPool_fs_table_width_form
                                    .get(TableTag.class);
                            _jspx_th_fs_table_3.setPageContext(pageContext);
                            _jspx_th_fs_table_3.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_table_3.setForm("yes");
                            _jspx_th_fs_table_3.setWidth("60%");
                            if (_jspx_th_fs_table_3.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                do {
                                    out.write("\n      ");
                                    out.write("<caption>\n        ");
                                    // Caption text for the element filters, key
                                    // taskConvertValue.elementFilters.
                                    if (_jspx_meth_fmt_message_32(_jspx_th_fs_table_3, pageContext))
                                        return;
                                    out.write("\n      ");
                                    out.write("</caption>\n      ");
                                    // Header row with the master checkbox for selectedExpressions
                                    // and the path column.
                                    if (_jspx_meth_fs_tr_21(_jspx_th_fs_table_3, pageContext))
                                        return;
                                    out.write("\n      ");
                                    // Reuses the choose pool. The filter choose was handed back
                                    // above, so this get may return the same object, freshly given
                                    // its page context and parent.
                                    ChooseTag _jspx_th_c_choose_2 = (ChooseTag) _jspx_tagPool_c_choose
                                            .get(ChooseTag.class);
                                    _jspx_th_c_choose_2.setPageContext(pageContext);
                                    _jspx_th_c_choose_2.setParent(_jspx_th_fs_table_3);
                                    if (_jspx_th_c_choose_2.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            // Renders the empty list row when expressionList is
                                            // empty; its match stops the otherwise below.
                                            if (_jspx_meth_c_when_2(_jspx_th_c_choose_2, pageContext))
                                                return;
                                            out.write("\n        ");
                                            OtherwiseTag _jspx_th_c_otherwise_2 = (OtherwiseTag) _jspx_tagPool_c_otherwise
                                                    .get(OtherwiseTag.class);
                                            _jspx_th_c_otherwise_2.setPageContext(pageContext);
                                            _jspx_th_c_otherwise_2.setParent(_jspx_th_c_choose_2);
                                            if (_jspx_th_c_otherwise_2.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                do {
                                                    out.write("\n          ");
                                                    // One row per entry of expressionList, with the item
                                                    // exposed as element and the status as status. The
                                                    // filter loop has ended by now, so status here
                                                    // refers only to this loop.
                                                    ForEachTag _jspx_th_c_forEach_2 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items
                                                            .get(ForEachTag.class);
                                                    _jspx_th_c_forEach_2.setPageContext(pageContext);
                                                    _jspx_th_c_forEach_2.setParent(_jspx_th_c_otherwise_2);
                                                    _jspx_th_c_forEach_2.setVar("element");
                                                    _jspx_th_c_forEach_2
                                                            .setItems("${taskConvertXmlNodeForm.expressionList}");
                                                    _jspx_th_c_forEach_2.setVarStatus("status");
                                                    int[] _jspx_push_body_count_c_forEach_2 = new int[] { 0 };
                                                    try {
                                                        if (_jspx_th_c_forEach_2.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                            do {
                                                                out.write("\n            ");
                                                                // Each row is rendered by the helper with this loop
                                                                // as parent and this loop's counter array.
                                                                if (_jspx_meth_fs_tr_23(_jspx_th_c_forEach_2,
                                                                        pageContext,
                                                                        _jspx_push_body_count_c_forEach_2))
                                                                    return;
                                                                out.write("\n          ");
                                                                int evalDoAfterBody = _jspx_th_c_forEach_2
                                                                        .doAfterBody();
                                                                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                                    break;
                                                            } while (true);
                                                        }
                                                        // A SKIP_PAGE at the loop's end returns through the
                                                        // finally, which still hands the loop handler back.
                                                        if (_jspx_th_c_forEach_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                            return;
                                                        }
                                                    } catch (Throwable _jspx_exception) {
                                                        // Unwinds pushed bodies before doCatch, as in the
                                                        // other two loops.
                                                        while (_jspx_push_body_count_c_forEach_2[0]-- > 0)
                                                            out = pageContext.popBody();
                                                        _jspx_th_c_forEach_2.doCatch(_jspx_exception);
                                                    } finally {
                                                        _jspx_th_c_forEach_2.doFinally();
                                                        _jspx_tagPool_c_forEach_varStatus_var_items
                                                                .reuse(_jspx_th_c_forEach_2);
                                                    }
                                                    out.write("\n        ");
                                                    int evalDoAfterBody = _jspx_th_c_otherwise_2
                                                            .doAfterBody();
                                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                        break;
                                                } while (true);
                                            }
                                            if (_jspx_th_c_otherwise_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_2);
                                            out.write("\n      ");
                                            int evalDoAfterBody = _jspx_th_c_choose_2.doAfterBody();
                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                break;
                                        } while (true);
                                    }
                                    if (_jspx_th_c_choose_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_2);
                                    out.write("\n      ");
                                    // Footer with remove, apply and save buttons for the
                                    // expression list.
                                    if (_jspx_meth_fs_footer_1(_jspx_th_fs_table_3, pageContext))
                                        return;
                                    out.write("\n    ");
                                    int evalDoAfterBody = _jspx_th_fs_table_3.doAfterBody();
                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                        break;
                                } while (true);
                            }
                            if (_jspx_th_fs_table_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                return;
                            }
                            _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_3);
                            out.write("\n  ");
                            // doAfterBody of the form; a repeat would render every hidden field
                            // and every table again.
                            int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                        // Restores out to the page's buffer or writer before the form's doEndTag,
                        // which can then use the body it collected.
                        if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = pageContext.popBody();
                        }
                    }
                    // SKIP_PAGE from the form leaves the page tag unfinished and its handler
                    // unreturned.
                    if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                        return;
                    }
                    // Form handler back to its pool once the form is closed.
                    _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
                    out.write("\n");
                    // Page body pass ends here; EVAL_BODY_AGAIN would rerun everything from the
                    // script onwards.
                    int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
                // After this pop, out is again the page writer taken at the start, so the trailing
                // newline goes straight to the response.
                if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = pageContext.popBody();
                }
            }
            // On SKIP_PAGE the page handler is not handed back; the finally still releases the
            // page context.
            if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
            }
            // Normal end: the page handler is reused and the last newline follows the page tag's
            // output.
            _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
            out.write("\n");
        } catch (Throwable t) {
            // out may still point at a BodyContent pushed by some tag when the failure happened,
            // so the page writer saved at the start is used instead.
            out = _jspx_out;
            // Discards buffered output not yet sent, so the error response does not start with
            // half a page. With auto flush, anything already flushed past the 8192 character
            // buffer has gone to the client and cannot be cleared.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // No error page URL was given to getPageContext, so handlePageException has no page to
            // forward to and reports the failure to the container.
            if (pageContext != null)
                pageContext.handlePageException(t);
        } finally {
            // Runs after every return and every exception, handing the page context and its
            // writers back to the factory.
            if (_jspxFactory != null)
                _jspxFactory.releasePageContext(pageContext);
        }
    }

  /**
   * Emits script lines that toggle encryptionAlgorithm and symmetricKey, but only when the EL test
   * finds taskConvertXmlNodeForm.symmetricKey non-empty. The body is written straight to out with no pushBody
   * branch, so this code relies on IfTag returning only SKIP_BODY or EVAL_BODY_INCLUDE.
   */
  private boolean _jspx_meth_c_if_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_forEach_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    // The writer is read from pageContext, so these lines go to whatever body the page tag pushed,
    // the same buffer the surrounding script text goes to.
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test
        .get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_0.setPageContext(pageContext);
    _jspx_th_c_if_0.setParent(_jspx_th_c_forEach_0);
    // The EL version of the JSTL if tag evaluates this text itself. empty is true for null, an
    // empty string and an empty collection, so only a real key value enters the body.
    _jspx_th_c_if_0.setTest("${!empty taskConvertXmlNodeForm.symmetricKey}");
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    // Runs the three script lines once; a false test skips them and the script continues with the
    // repeatable line.
    if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n");
        out.write("        ");
        out.write("form.encryptionAlgorithm.disabled = !encrypt;\n");
        out.write("        ");
        out.write("form.symmetricKey.disabled = !symmetricKey;\n");
        out.write("        ");
        out.write("setRequired(\"symmetricKey\", symmetricKey);\n");
        out.write("        ");
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // Returns true only on SKIP_PAGE and then leaves the handler out of its pool; otherwise the
    // handler is reused and false lets the script continue.
    if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * Writes the localised confirmation text for key taskConvertValue.confirmDelete inside the
   * script's confirmDelete function. The bodyless message pool is used because no fmt:param is
   * nested.
   */
  private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_if_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody
        .get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(pageContext);
    _jspx_th_fmt_message_0.setParent(_jspx_th_c_if_0);
    _jspx_th_fmt_message_0.setKey("taskConvertValue.confirmDelete");
    // The start result is not needed because the tag has no body; the message is written when the
    // tag ends.
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Renders the breadcrumb trail with three crumbs: the task lists, the task list and the task.
   */
  private boolean _jspx_meth_fs_breadcrumbTrail_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_frame_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    // Alias of pageContext passed to the crumb helpers, so they all write through the same page
    // context and its current writer.
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:breadcrumbTrail
    com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail
        .get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_frame_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    // If the trail buffers its body, the crumbs below are written into the pushed BodyContent,
    // because each helper fetches its writer from the same page context.
    if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumbTrail_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n    ");
        // A crumb helper returning true means SKIP_PAGE below. The trail handler is then not
        // reused and the call chain unwinds to _jspService.
        if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_1(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_2(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Pops only the body this trail pushed, restoring the writer of the page tag before
      // doEndTag.
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    // The trail's doEndTag runs after all three crumbs have been written.
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
  }

  /**
   * First crumb, bodyless. Its label comes from message key taskLists.title and it links to
   * showTaskLists.do, the same URL the page tag uses as reloadUrl.
   */
  private boolean _jspx_meth_fs_breadcrumb_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumbTrail_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody
        .get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_0.setMessageKey("taskLists.title");
    _jspx_th_fs_breadcrumb_0.setHref("showTaskLists.do");
    // No body, so only doEndTag matters for stopping the page.
    int _jspx_eval_fs_breadcrumb_0 = _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * Second crumb, linking to the task list; its label is its body, a formatted message.
   */
  private boolean _jspx_meth_fs_breadcrumb_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumbTrail_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_href
        .get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_1.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumbTrail_0);
    // The href contains the EL text for taskListReferenceName and is passed unevaluated, so
    // BreadcrumbTag alone decides whether it is resolved.
    _jspx_th_fs_breadcrumb_1.setHref("showTaskList.do?referenceName=${taskConvertXmlNodeForm.taskListReferenceName}");
    int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
    // Body handling follows the usual three cases; in the buffered case the message writes into
    // this crumb's BodyContent.
    if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumb_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_breadcrumb_1.doInitBody();
      }
      do {
        out.write("\n      ");
        // The nested message gets this crumb as parent.
        if (_jspx_meth_fmt_message_1(_jspx_th_fs_breadcrumb_1, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_breadcrumb_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_breadcrumb_href.reuse(_jspx_th_fs_breadcrumb_1);
    return false;
  }

  /**
   * Formats key taskNew.taskListTitle with one argument, the task list display name.
   */
  private boolean _jspx_meth_fmt_message_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumb_1, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key
        .get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(pageContext);
    _jspx_th_fmt_message_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumb_1);
    _jspx_th_fmt_message_1.setKey("taskNew.taskListTitle");
    int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
    // The message tag's body holds the param, so a buffered start pushes a BodyContent for it.
    if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fmt_message_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fmt_message_1.doInitBody();
      }
      do {
        out.write("\n        ");
        // Adds the argument before the message tag's end formats the text.
        if (_jspx_meth_fmt_param_0(_jspx_th_fmt_message_1, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fmt_message_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Popped before doEndTag, so the message tag finds its collected body and its arguments in
      // place.
      if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * Supplies the task list display name as an argument of the enclosing message.
   */
  private boolean _jspx_meth_fmt_param_0(javax.servlet.jsp.tagext.Tag _jspx_th_fmt_message_1, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_0 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody
        .get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_0.setPageContext(pageContext);
    _jspx_th_fmt_param_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fmt_message_1);
    // fmt:param attaches its value to the message tag found through the parent set above, so that
    // parent must be the message handler.
    _jspx_th_fmt_param_0.setValue("${taskConvertXmlNodeForm.taskListDisplayName}");
    int _jspx_eval_fmt_param_0 = _jspx_th_fmt_param_0.doStartTag();
    // Bodyless, so doEndTag is where the value is handed over.
    if (_jspx_th_fmt_param_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
    return false;
  }

  /**
   * Last crumb, for the current task; it has no href and its body is the task title message.
   */
  private boolean _jspx_meth_fs_breadcrumb_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumbTrail_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_2 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb
        .get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_2.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumbTrail_0);
    // A SKIP_BODY start would leave the crumb without its title.
    int _jspx_eval_fs_breadcrumb_2 = _jspx_th_fs_breadcrumb_2.doStartTag();
    if (_jspx_eval_fs_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumb_2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_breadcrumb_2.doInitBody();
      }
      do {
        out.write("\n      ");
        if (_jspx_meth_fmt_message_2(_jspx_th_fs_breadcrumb_2, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_breadcrumb_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fs_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_breadcrumb_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_breadcrumb.reuse(_jspx_th_fs_breadcrumb_2);
    return false;
  }

  /**
   * Formats key task.task with the task display name as its only argument, in the same buffered
   * way as the task list title.
   */
  private boolean _jspx_meth_fmt_message_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumb_2, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key
        .get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(pageContext);
    _jspx_th_fmt_message_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumb_2);
    _jspx_th_fmt_message_2.setKey("task.task");
    int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_eval_fmt_message_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fmt_message_2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fmt_message_2.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_fmt_param_1(_jspx_th_fmt_message_2, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fmt_message_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fmt_message_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Argument for task.task, taken from taskConvertXmlNodeForm.taskDisplayName; like the other
   * param it attaches to its parent message.
   */
  private boolean _jspx_meth_fmt_param_1(javax.servlet.jsp.tagext.Tag _jspx_th_fmt_message_2, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_1 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody
        .get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_1.setPageContext(pageContext);
    _jspx_th_fmt_param_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fmt_message_2);
    _jspx_th_fmt_param_1.setValue("${taskConvertXmlNodeForm.taskDisplayName}");
    int _jspx_eval_fmt_param_1 = _jspx_th_fmt_param_1.doStartTag();
    if (_jspx_th_fmt_param_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_1);
    return false;
  }

  /**
   * Bodyless error area under the page tag; what it writes is decided by IfErrorsTag.
   */
  private boolean _jspx_meth_fs_ifErrors_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_frame_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_fs_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody
        .get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_frame_0);
    // Start result not used since the tag has no body.
    int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Bodyless message area written just after the error area; what it shows is decided by
   * IfMessagesTag.
   */
  private boolean _jspx_meth_fs_ifMessages_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_frame_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:ifMessages
    com.ralreza.web.taglib.IfMessagesTag _jspx_th_fs_ifMessages_0 = (com.ralreza.web.taglib.IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody
        .get(com.ralreza.web.taglib.IfMessagesTag.class);
    _jspx_th_fs_ifMessages_0.setPageContext(pageContext);
    _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_frame_0);
    int _jspx_eval_fs_ifMessages_0 = _jspx_th_fs_ifMessages_0.doStartTag();
    if (_jspx_th_fs_ifMessages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
    return false;
  }

  /**
   * Hidden input taskListReferenceName. The same form property is used in the second breadcrumb's
   * link and in the save button's action.
   */
  private boolean _jspx_meth_fs_input_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_0.setPageContext(pageContext);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
    // Only type and name are set, so the value written is left to InputTag.
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("taskListReferenceName");
    int _jspx_eval_fs_input_0 = _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * Hidden taskListDisplayName, the same form property the task list breadcrumb uses as its
   * message argument.
   */
  private boolean _jspx_meth_fs_input_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_1.setPageContext(pageContext);
    _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("taskListDisplayName");
    int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * Hidden taskType. The settings table shows the type only as escaped text, so this field is what
   * posts it back.
   */
  private boolean _jspx_meth_fs_input_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_2.setPageContext(pageContext);
    _jspx_th_fs_input_2.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_2.setType("hidden");
    _jspx_th_fs_input_2.setName("taskType");
    int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
    return false;
  }

  /**
   * Hidden index; the same form property is written into each filter link as its index parameter.
   */
  private boolean _jspx_meth_fs_input_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_3.setPageContext(pageContext);
    _jspx_th_fs_input_3.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_3.setType("hidden");
    _jspx_th_fs_input_3.setName("index");
    int _jspx_eval_fs_input_3 = _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
    return false;
  }

  /**
   * Hidden field named new, rendered with the same bodyless pattern: doStartTag, doEndTag, then
   * reuse unless the page is stopped.
   */
  private boolean _jspx_meth_fs_input_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_4 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_4.setPageContext(pageContext);
    _jspx_th_fs_input_4.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_4.setType("hidden");
    _jspx_th_fs_input_4.setName("new");
    int _jspx_eval_fs_input_4 = _jspx_th_fs_input_4.doStartTag();
    if (_jspx_th_fs_input_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_4);
    return false;
  }

  /**
   * Hidden taskReferenceName, the same property each filter link passes as its taskReferenceName
   * parameter.
   */
  private boolean _jspx_meth_fs_input_5(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_5 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_5.setPageContext(pageContext);
    _jspx_th_fs_input_5.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_5.setType("hidden");
    _jspx_th_fs_input_5.setName("taskReferenceName");
    int _jspx_eval_fs_input_5 = _jspx_th_fs_input_5.doStartTag();
    if (_jspx_th_fs_input_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
    return false;
  }

  /**
   * Renders a hidden repeatable field when the repeatable checkbox is absent.
   */
  private boolean _jspx_meth_c_if_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_1 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test
        .get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_1.setPageContext(pageContext);
    _jspx_th_c_if_1.setParent(_jspx_th_fs_form_0);
    // This test is the exact negation of the one that shows the repeatable checkbox, so for any
    // value of enableRepeatable exactly one of the two fields is rendered.
    _jspx_th_c_if_1.setTest("${!taskConvertXmlNodeForm.enableRepeatable}");
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        // The hidden input is parented to the if tag.
        if (_jspx_meth_fs_input_6(_jspx_th_c_if_1, pageContext))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // A false test still reaches doEndTag and reuse; only SKIP_PAGE leaves the handler out.
    if (_jspx_th_c_if_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Hidden repeatable field, parented to the if tag. It keeps form.repeatable defined for the
   * script when the checkbox is not on the page.
   */
  private boolean _jspx_meth_fs_input_6(javax.servlet.jsp.tagext.Tag _jspx_th_c_if_1, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_6 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_6.setPageContext(pageContext);
    _jspx_th_fs_input_6.setParent(_jspx_th_c_if_1);
    _jspx_th_fs_input_6.setType("hidden");
    _jspx_th_fs_input_6.setName("repeatable");
    int _jspx_eval_fs_input_6 = _jspx_th_fs_input_6.doStartTag();
    if (_jspx_th_fs_input_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_6);
    return false;
  }

  /**
   * Settings table of the form, 60% wide.
   */
  private boolean _jspx_meth_fs_table_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_1,
      javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    // fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_fs_table_0 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form
        .get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_fs_table_0.setPageContext(pageContext);
    _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_1);
    _jspx_th_fs_table_0.setForm("yes");
    _jspx_th_fs_table_0.setWidth("60%");
    int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
    // Body written straight to out. Rows in order: title, task type, name, error handling,
    // operations, encryption policy, decryption policy, the key rows when a symmetric key exists,
    // the repeatable row when enabled, digest, signature, encoder, charset, multiple values and
    // delimiter.
    if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        // Key rows appear only when the form has a symmetric key, matching the script lines that
        // toggle those fields.
        if (_jspx_meth_c_if_2(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        // The repeatable checkbox row appears only when enableRepeatable is true.
        if (_jspx_meth_c_if_3(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_11(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_12(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_13(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_14(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_15(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // Any helper above returning true ends this method with true before this point, so the table
    // handler is not reused then.
    if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
    return false;
  }

  /**
   * Header row marked as a header, with one cell spanning three columns for the page title.
   */
  private boolean _jspx_meth_fs_tr_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0,
      javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header
        .get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(pageContext);
    _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // The title cell spans three columns, the widest row of the settings table.
        out.write("<th colspan=\"3\">\n");
        out.write("          ");
        if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_0, _jspx_page_context))
          return true;
        out.write("\n");
        out.write("        ");
        out.write("</th>\n");
        out.write("      ");
        int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
    return false;
  }

    /**
     * Title text for key taskConvertValue.title. The literal 5 compared with doEndTag is the value
     * of Tag.SKIP_PAGE, as in the helpers below that use numeric constants.
     */
    private boolean _jspx_meth_fmt_message_3(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fmt:message
        MessageTag messageTag = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(tag);
        messageTag.setKey("taskConvertValue.title");
        messageTag.doStartTag();
        // True only for SKIP_PAGE, which ends the whole page.
        if (messageTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Read only row: a label and the escaped task type. 0 is SKIP_BODY and 2 is EVAL_BODY_AGAIN,
     * so any nonzero start enters the body, which is written without buffering, and the loop
     * repeats only on EVAL_BODY_AGAIN.
     */
    private boolean _jspx_meth_fs_tr_1(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        // There is no pushBody here, so even a buffered start writes the row straight to out.
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_fs_label_0(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_c_out_0(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    /**
     * Label with message key task.taskType and no inputName, since the value beside it is text,
     * not a field.
     */
    private boolean _jspx_meth_fs_label_0(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("task.taskType");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_nobody.reuse(labelTag);
        return false;
    }

    /**
     * Writes taskConvertXmlNodeForm.taskType. c:out escapes XML characters by default, so a type
     * containing the less than sign or an ampersand appears as text.
     */
    private boolean _jspx_meth_c_out_0(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  c:out
        OutTag outTag = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        outTag.setPageContext(context);
        outTag.setParent(tag);
        outTag.setValue("${taskConvertXmlNodeForm.taskType}");
        outTag.doStartTag();
        if (outTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(outTag);
        return false;
    }

    /**
     * Name row: a required label, a large text input and the field's error slot, all keyed on
     * taskDisplayName.
     */
    private boolean _jspx_meth_fs_tr_2(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_fs_label_1(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_input_7(trTag, context)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fs_error_0(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    /**
     * Label for input taskDisplayName with message key task.name, marked required with a fixed
     * yes.
     */
    private boolean _jspx_meth_fs_label_1(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("task.name");
        labelTag.setRequired("yes");
        labelTag.setInputName("taskDisplayName");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(labelTag);
        return false;
    }

    /**
     * Text input taskDisplayName; its size is the word large rather than a number, left to
     * InputTag to interpret.
     */
    private boolean _jspx_meth_fs_input_7(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:input
        InputTag inputTag = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        inputTag.setPageContext(context);
        inputTag.setParent(tag);
        inputTag.setType("text");
        inputTag.setName("taskDisplayName");
        inputTag.setSize("large");
        inputTag.doStartTag();
        if (inputTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(inputTag);
        return false;
    }

    /**
     * Error slot for taskDisplayName, written after the input in the same cell.
     */
    private boolean _jspx_meth_fs_error_0(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:error
        ErrorTag errorTag = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        errorTag.setPageContext(context);
        errorTag.setParent(tag);
        errorTag.setInputName("taskDisplayName");
        errorTag.doStartTag();
        if (errorTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(errorTag);
        return false;
    }

    /**
     * Error handling row: two onError radios in a nested one row table, value 0 with the halt text
     * and value 1 with the continue text. Both radios share one name, so the browser submits at
     * most one value.
     */
    private boolean _jspx_meth_fs_tr_3(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_fs_label_2(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                // The nested table keeps each radio and its text in its own cell.
                out.write("<table>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_8(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                if (_jspx_meth_fmt_message_4(trTag, context)) {
                    return true;
                }
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_9(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                if (_jspx_meth_fmt_message_5(trTag, context)) {
                    return true;
                }
                out.write("\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n          ");
                out.write("</table>\n        ");
                out.write("</td>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    /**
     * Label for the onError radio group, key task.onError.
     */
    private boolean _jspx_meth_fs_label_2(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("task.onError");
        labelTag.setInputName("onError");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(labelTag);
        return false;
    }

    /**
     * onError radio with value 0, followed by the task.logHalt text.
     */
    private boolean _jspx_meth_fs_input_8(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:input
        InputTag inputTag = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
        inputTag.setPageContext(context);
        inputTag.setParent(tag);
        inputTag.setType("radio");
        inputTag.setName("onError");
        inputTag.setValue("0");
        inputTag.doStartTag();
        if (inputTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_nobody.reuse(inputTag);
        return false;
    }

    /**
     * Text beside radio 0, key task.logHalt; its parent is the row tag passed in.
     */
    private boolean _jspx_meth_fmt_message_4(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fmt:message
        MessageTag messageTag = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(tag);
        messageTag.setKey("task.logHalt");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * onError radio with value 1. It shares the value, type and name pool with radio 0, so the
     * handler handed back a moment ago may come back here.
     */
    private boolean _jspx_meth_fs_input_9(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:input
        InputTag inputTag = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
        inputTag.setPageContext(context);
        inputTag.setParent(tag);
        inputTag.setType("radio");
        inputTag.setName("onError");
        inputTag.setValue("1");
        inputTag.doStartTag();
        if (inputTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_nobody.reuse(inputTag);
        return false;
    }

    /**
     * Text beside radio 1, key task.logContinue.
     */
    private boolean _jspx_meth_fmt_message_5(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fmt:message
        MessageTag messageTag = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(tag);
        messageTag.setKey("task.logContinue");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Operation row: seventeen radios named operation in eight inner rows of two, except the first
     * row of three. All call changeOperation on click, and their values are the operation codes
     * the script compares, such as SPLIT or PSEUDONYM.
     */
    private boolean _jspx_meth_fs_tr_4(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\" valign=\"middle\">\n          ");
                if (_jspx_meth_fs_label_3(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                out.write("<table>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_10(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                // Each HTML label's for attribute names a radio id, so clicking the text selects
                // that radio.
                out.write("<label for=\"base64Encode\">");
                if (_jspx_meth_fmt_message_6(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_11(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"base64Decode\">");
                if (_jspx_meth_fmt_message_7(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                  ");
                if (_jspx_meth_fs_input_12(trTag, context)) {
                    return true;
                }
                out.write("\n                  ");
                out.write("<label for=\"base64EncodeNoWrap\">\n                          ");
                if (_jspx_meth_fmt_message_8(trTag, context)) {
                    return true;
                }
                out.write("\n                  ");
                out.write("</label>\n                ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_13(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"hexEncode\">");
                if (_jspx_meth_fmt_message_9(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_14(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"hexDecode\">");
                if (_jspx_meth_fmt_message_10(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_15(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"urlEncode\">");
                if (_jspx_meth_fmt_message_11(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_16(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"urlDecode\">");
                if (_jspx_meth_fmt_message_12(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_17(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"encrypt\">");
                if (_jspx_meth_fmt_message_13(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_18(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"decrypt\">");
                if (_jspx_meth_fmt_message_14(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_19(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"digest\">");
                if (_jspx_meth_fmt_message_15(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_20(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"sign\">");
                if (_jspx_meth_fmt_message_16(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_21(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"uppercase\">");
                if (_jspx_meth_fmt_message_17(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_22(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"uppercase\">");
                if (_jspx_meth_fmt_message_18(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_23(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"split\">");
                if (_jspx_meth_fmt_message_19(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_24(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"aggregate\">");
                if (_jspx_meth_fmt_message_20(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_25(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"parent\">");
                if (_jspx_meth_fmt_message_21(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_26(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"pseudonym\">");
                if (_jspx_meth_fmt_message_22(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n          ");
                out.write("</table>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    /**
     * Label for the operation radio group, key taskConvertValue.operation.
     */
    private boolean _jspx_meth_fs_label_3(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("taskConvertValue.operation");
        labelTag.setInputName("operation");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(labelTag);
        return false;
    }

    // Generated JSP page class. These helper methods build the radio inputs and message labels
    // for the task-convert operation choices.
  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    // Radio BASE64_ENCODE with id base64Encode. For a Base64 operation encrypt, symmetricKey and
    // encoder are all false in the script, so both policies, the key, digest, signature and
    // encoder fields are disabled, while multipleValues stays enabled.
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_10.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_10.setId("base64Encode");
    _jspx_th_fs_input_10.setType("radio");
    _jspx_th_fs_input_10.setName("operation");
    _jspx_th_fs_input_10.setValue("BASE64_ENCODE");
    _jspx_th_fs_input_10.setOnClick("changeOperation()");
    _jspx_th_fs_input_10.doStartTag();
    if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_10);
    return false;
  }

  /**
   * Text for BASE64_ENCODE, key taskConvertValue.base64Encode; the parent is whatever the caller
   * passes, here the operation row.
   */
  private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_input_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_6.setParent(_jspx_th_fs_input_10);
    _jspx_th_fmt_message_6.setKey("taskConvertValue.base64Encode");
    _jspx_th_fmt_message_6.doStartTag();
    if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
    return false;
  }

  /**
   * Radio BASE64_DECODE with id base64Decode; the script gives it the same field states as the
   * encode radio.
   */
  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_11.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_11.setId("base64Decode");
    _jspx_th_fs_input_11.setType("radio");
    _jspx_th_fs_input_11.setName("operation");
    _jspx_th_fs_input_11.setValue("BASE64_DECODE");
    _jspx_th_fs_input_11.setOnClick("changeOperation()");
    _jspx_th_fs_input_11.doStartTag();
    if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_11);
    return false;
  }

  /**
   * Text for BASE64_DECODE, key taskConvertValue.base64Decode, written inside the label for
   * base64Decode.
   */
  private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_input_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_7.setParent(_jspx_th_fs_input_11);
    _jspx_th_fmt_message_7.setKey("taskConvertValue.base64Decode");
    _jspx_th_fmt_message_7.doStartTag();
    if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
    return false;
  }

  /**
   * Radio BASE64_ENCODE_NO_WRAP with id base64EncodeNoWrap, the third radio of the first inner
   * row.
   */
  private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_12.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_12.setId("base64EncodeNoWrap");
    _jspx_th_fs_input_12.setType("radio");
    _jspx_th_fs_input_12.setName("operation");
    _jspx_th_fs_input_12.setValue("BASE64_ENCODE_NO_WRAP");
    _jspx_th_fs_input_12.setOnClick("changeOperation()");
    _jspx_th_fs_input_12.doStartTag();
    if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_12);
    return false;
  }

  /**
   * Text for the no wrap variant, key taskConvertValue.base64EncodeNoWrap.
   */
  private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_fs_input_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_8 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_8.setParent(_jspx_th_fs_input_12);
    _jspx_th_fmt_message_8.setKey("taskConvertValue.base64EncodeNoWrap");
    _jspx_th_fmt_message_8.doStartTag();
    if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
    return false;
  }

  /**
   * Radio HEX_BINARY_ENCODE with id hexEncode. The script only names ENCRYPT, DECRYPT, PSEUDONYM,
   * DIGEST, SIGN, SPLIT, AGGREGATE and PARENT, so this value gets the default states.
   */
  private boolean _jspx_meth_fs_input_13(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_13 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_13.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_13.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_13.setId("hexEncode");
    _jspx_th_fs_input_13.setType("radio");
    _jspx_th_fs_input_13.setName("operation");
    _jspx_th_fs_input_13.setValue("HEX_BINARY_ENCODE");
    _jspx_th_fs_input_13.setOnClick("changeOperation()");
    _jspx_th_fs_input_13.doStartTag();
    if (_jspx_th_fs_input_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_13);
    return false;
  }

  /**
   * Text for the hex encode radio, key taskConvertValue.hexBinaryEncode.
   */
  private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_fs_input_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_9 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent(_jspx_th_fs_input_13);
    _jspx_th_fmt_message_9.setKey("taskConvertValue.hexBinaryEncode");
    _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * Radio HEX_BINARY_DECODE with id hexDecode, paired with hex encode in the second inner row.
   */
  private boolean _jspx_meth_fs_input_14(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_14 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_14.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_14.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_14.setId("hexDecode");
    _jspx_th_fs_input_14.setType("radio");
    _jspx_th_fs_input_14.setName("operation");
    _jspx_th_fs_input_14.setValue("HEX_BINARY_DECODE");
    _jspx_th_fs_input_14.setOnClick("changeOperation()");
    _jspx_th_fs_input_14.doStartTag();
    if (_jspx_th_fs_input_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_14);
    return false;
  }

  /**
   * Text for the hex decode radio, key taskConvertValue.hexBinaryDecode.
   */
  private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_fs_input_14, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_10 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent(_jspx_th_fs_input_14);
    _jspx_th_fmt_message_10.setKey("taskConvertValue.hexBinaryDecode");
    _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * Radio URL_ENCODE with id urlEncode, in the third inner row.
   */
  private boolean _jspx_meth_fs_input_15(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_15.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_15.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_15.setId("urlEncode");
    _jspx_th_fs_input_15.setType("radio");
    _jspx_th_fs_input_15.setName("operation");
    _jspx_th_fs_input_15.setValue("URL_ENCODE");
    _jspx_th_fs_input_15.setOnClick("changeOperation()");
    _jspx_th_fs_input_15.doStartTag();
    if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_15);
    return false;
  }

  /**
   * Text for the URL encode radio, key taskConvertValue.urlEncode.
   */
  private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_fs_input_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_11 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent(_jspx_th_fs_input_15);
    _jspx_th_fmt_message_11.setKey("taskConvertValue.urlEncode");
    _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * Radio URL_DECODE with id urlDecode.
   */
  private boolean _jspx_meth_fs_input_16(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_16 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_16.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_16.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_16.setId("urlDecode");
    _jspx_th_fs_input_16.setType("radio");
    _jspx_th_fs_input_16.setName("operation");
    _jspx_th_fs_input_16.setValue("URL_DECODE");
    _jspx_th_fs_input_16.setOnClick("changeOperation()");
    _jspx_th_fs_input_16.doStartTag();
    if (_jspx_th_fs_input_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_16);
    return false;
  }

  /**
   * Text for the URL decode radio, key taskConvertValue.urlDecode.
   */
  private boolean _jspx_meth_fmt_message_12(Tag _jspx_th_fs_input_16, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_12 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_12.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_12.setParent(_jspx_th_fs_input_16);
    _jspx_th_fmt_message_12.setKey("taskConvertValue.urlDecode");
    _jspx_th_fmt_message_12.doStartTag();
    if (_jspx_th_fmt_message_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
    return false;
  }

  /**
   * Radio ENCRYPT with id encrypt. In the script ENCRYPT turns on the encryption policy, the
   * repeatable field, the encoder and, when present, the algorithm and key fields.
   */
  private boolean _jspx_meth_fs_input_17(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_17 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_17.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_17.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_17.setId("encrypt");
    _jspx_th_fs_input_17.setType("radio");
    _jspx_th_fs_input_17.setName("operation");
    _jspx_th_fs_input_17.setValue("ENCRYPT");
    _jspx_th_fs_input_17.setOnClick("changeOperation()");
    // Passed as text, line break included, which EL ignores. Worked case: an empty
    // encPolicyDropdown and an empty symmetricKey give true, so the radio is disabled; a non-empty
    // key alone gives false.
    _jspx_th_fs_input_17.setDisabled("${empty taskConvertXmlNodeForm.encPolicyDropdown\n                    && empty taskConvertXmlNodeForm.symmetricKey}");
    _jspx_th_fs_input_17.doStartTag();
    if (_jspx_th_fs_input_17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_17);
    return false;
  }

  /**
   * Text for the encrypt radio, key taskConvertValue.encrypt.
   */
  private boolean _jspx_meth_fmt_message_13(Tag _jspx_th_fs_input_17, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_13 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_13.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_13.setParent(_jspx_th_fs_input_17);
    _jspx_th_fmt_message_13.setKey("taskConvertValue.encrypt");
    _jspx_th_fmt_message_13.doStartTag();
    if (_jspx_th_fmt_message_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_13);
    return false;
  }

  /**
   * Radio DECRYPT with id decrypt; in the script only DECRYPT enables the decryption policy.
   */
  private boolean _jspx_meth_fs_input_18(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_18 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_18.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_18.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_18.setId("decrypt");
    _jspx_th_fs_input_18.setType("radio");
    _jspx_th_fs_input_18.setName("operation");
    _jspx_th_fs_input_18.setValue("DECRYPT");
    _jspx_th_fs_input_18.setOnClick("changeOperation()");
    // True only when there is neither a decryption policy list nor a symmetric key, mirroring the
    // encrypt radio's test.
    _jspx_th_fs_input_18.setDisabled("${empty taskConvertXmlNodeForm.decPolicyDropdown\n                           && empty taskConvertXmlNodeForm.symmetricKey}");
    _jspx_th_fs_input_18.doStartTag();
    if (_jspx_th_fs_input_18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_18);
    return false;
  }

  /**
   * Text for the decrypt radio, key taskConvertValue.decrypt.
   */
  private boolean _jspx_meth_fmt_message_14(Tag _jspx_th_fs_input_18, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_14 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_14.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_14.setParent(_jspx_th_fs_input_18);
    _jspx_th_fmt_message_14.setKey("taskConvertValue.decrypt");
    _jspx_th_fmt_message_14.doStartTag();
    if (_jspx_th_fmt_message_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
    return false;
  }

  /**
   * Radio DIGEST with id digest and no disabled expression; in the script it enables
   * digestAlgorithm and the encoder.
   */
  private boolean _jspx_meth_fs_input_19(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_19 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_19.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_19.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_19.setId("digest");
    _jspx_th_fs_input_19.setType("radio");
    _jspx_th_fs_input_19.setName("operation");
    _jspx_th_fs_input_19.setValue("DIGEST");
    _jspx_th_fs_input_19.setOnClick("changeOperation()");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

  /**
   * Text for the digest radio, key taskConvertValue.digest.
   */
  private boolean _jspx_meth_fmt_message_15(Tag _jspx_th_fs_input_19, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_15 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_15.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_15.setParent(_jspx_th_fs_input_19);
    _jspx_th_fmt_message_15.setKey("taskConvertValue.digest");
    _jspx_th_fmt_message_15.doStartTag();
    if (_jspx_th_fmt_message_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
    return false;
  }

  /**
   * Radio SIGN with id sign; in the script it enables signaturePolicy and the encoder.
   */
  private boolean _jspx_meth_fs_input_20(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_20 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_20.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_20.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_20.setId("sign");
    _jspx_th_fs_input_20.setType("radio");
    _jspx_th_fs_input_20.setName("operation");
    _jspx_th_fs_input_20.setValue("SIGN");
    _jspx_th_fs_input_20.setOnClick("changeOperation()");
    // Only a non-empty signature policy list clears this test; a symmetric key plays no part here.
    _jspx_th_fs_input_20.setDisabled("${empty taskConvertXmlNodeForm.sigPolicyDropdown}");
    _jspx_th_fs_input_20.doStartTag();
    if (_jspx_th_fs_input_20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_20);
    return false;
  }

  /**
   * Text for the sign radio, key taskConvertValue.sign.
   */
  private boolean _jspx_meth_fmt_message_16(Tag _jspx_th_fs_input_20, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_16 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_16.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_16.setParent(_jspx_th_fs_input_20);
    _jspx_th_fmt_message_16.setKey("taskConvertValue.sign");
    _jspx_th_fmt_message_16.doStartTag();
    if (_jspx_th_fmt_message_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
    return false;
  }

  /**
   * Radio UPPERCASE with id uppercase; the script gives it the default field states.
   */
  private boolean _jspx_meth_fs_input_21(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_21 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_21.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_21.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_21.setId("uppercase");
    _jspx_th_fs_input_21.setType("radio");
    _jspx_th_fs_input_21.setName("operation");
    _jspx_th_fs_input_21.setValue("UPPERCASE");
    _jspx_th_fs_input_21.setOnClick("changeOperation()");
    _jspx_th_fs_input_21.doStartTag();
    if (_jspx_th_fs_input_21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_21);
    return false;
  }

  /**
   * Text for the uppercase radio, key taskConvertValue.uppercase.
   */
  private boolean _jspx_meth_fmt_message_17(Tag _jspx_th_fs_input_21, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_17 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_17.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_17.setParent(_jspx_th_fs_input_21);
    _jspx_th_fmt_message_17.setKey("taskConvertValue.uppercase");
    _jspx_th_fmt_message_17.doStartTag();
    if (_jspx_th_fmt_message_17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_17);
    return false;
  }

  /**
   * Radio LOWERCASE with id lowercase, the second radio of the sixth inner row.
   */
  private boolean _jspx_meth_fs_input_22(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_22 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_22.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_22.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_22.setId("lowercase");
    _jspx_th_fs_input_22.setType("radio");
    _jspx_th_fs_input_22.setName("operation");
    _jspx_th_fs_input_22.setValue("LOWERCASE");
    _jspx_th_fs_input_22.setOnClick("changeOperation()");
    _jspx_th_fs_input_22.doStartTag();
    if (_jspx_th_fs_input_22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_22);
    return false;
  }

  /**
   * Text for the lowercase radio, key taskConvertValue.lowercase.
   */
  private boolean _jspx_meth_fmt_message_18(Tag _jspx_th_fs_input_22, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_18 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_18.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_18.setParent(_jspx_th_fs_input_22);
    _jspx_th_fmt_message_18.setKey("taskConvertValue.lowercase");
    _jspx_th_fmt_message_18.doStartTag();
    if (_jspx_th_fmt_message_18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_18);
    return false;
  }

  /**
   * Radio SPLIT with id split. SPLIT, AGGREGATE and PARENT are the three values for which the
   * script disables multipleValues and forces the delimiter on and required.
   */
  private boolean _jspx_meth_fs_input_23(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_23 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_23.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_23.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_23.setId("split");
    _jspx_th_fs_input_23.setType("radio");
    _jspx_th_fs_input_23.setName("operation");
    _jspx_th_fs_input_23.setValue("SPLIT");
    _jspx_th_fs_input_23.setOnClick("changeOperation()");
    _jspx_th_fs_input_23.doStartTag();
    if (_jspx_th_fs_input_23.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_23);
    return false;
  }

  /**
   * Text for the split radio, key taskConvertValue.split.
   */
  private boolean _jspx_meth_fmt_message_19(Tag _jspx_th_fs_input_23, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_19 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_19.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_19.setParent(_jspx_th_fs_input_23);
    _jspx_th_fmt_message_19.setKey("taskConvertValue.split");
    _jspx_th_fmt_message_19.doStartTag();
    if (_jspx_th_fmt_message_19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_19);
    return false;
  }

  /**
   * Radio AGGREGATE with id aggregate; it shares the field states of SPLIT.
   */
  private boolean _jspx_meth_fs_input_24(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_24 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_24.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_24.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_24.setId("aggregate");
    _jspx_th_fs_input_24.setType("radio");
    _jspx_th_fs_input_24.setName("operation");
    _jspx_th_fs_input_24.setValue("AGGREGATE");
    _jspx_th_fs_input_24.setOnClick("changeOperation()");
    _jspx_th_fs_input_24.doStartTag();
    if (_jspx_th_fs_input_24.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_24);
    return false;
  }

  /**
   * Text for the aggregate radio, key taskConvertValue.aggregate.
   */
  private boolean _jspx_meth_fmt_message_20(Tag _jspx_th_fs_input_24, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_20 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_20.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_20.setParent(_jspx_th_fs_input_24);
    _jspx_th_fmt_message_20.setKey("taskConvertValue.aggregate");
    _jspx_th_fmt_message_20.doStartTag();
    if (_jspx_th_fmt_message_20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_20);
    return false;
  }

  /**
   * Radio PARENT with id parent, the last of the three delimiter driven operations.
   */
  private boolean _jspx_meth_fs_input_25(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_html_checkbox_0 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_html_checkbox_0.setPageContext(pageContext);
    _jspx_th_html_checkbox_0.setParent(parent);
    _jspx_th_html_checkbox_0.setId("parent");
    _jspx_th_html_checkbox_0.setType("radio");
    _jspx_th_html_checkbox_0.setName("operation");
    _jspx_th_html_checkbox_0.setValue("PARENT");
    _jspx_th_html_checkbox_0.setOnClick("changeOperation()");
    _jspx_th_html_checkbox_0.doStartTag();
    if (_jspx_th_html_checkbox_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_html_checkbox_0);
    return false;
  }

  /**
   * Text for the parent radio, key taskConvertValue.parent.
   */
  private boolean _jspx_meth_fmt_message_21(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    MessageTag _jspx_th_bean_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_bean_message_1.setPageContext(pageContext);
    _jspx_th_bean_message_1.setParent(parent);
    _jspx_th_bean_message_1.setKey("taskConvertValue.parent");
    _jspx_th_bean_message_1.doStartTag();
    if (_jspx_th_bean_message_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_bean_message_1);
    return false;
  }

  /**
   * Radio PSEUDONYM with id pseudonym. Worked case: symmetricKey and encoder true, encrypt false,
   * so the encryption policy is enabled, decryption policy and repeatable are disabled, and
   * delimiter follows multipleValues.
   */
  private boolean _jspx_meth_fs_input_26(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_html_checkbox_2 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_html_checkbox_2.setPageContext(pageContext);
    _jspx_th_html_checkbox_2.setParent(parent);
    _jspx_th_html_checkbox_2.setId("pseudonym");
    _jspx_th_html_checkbox_2.setType("radio");
    _jspx_th_html_checkbox_2.setName("operation");
    _jspx_th_html_checkbox_2.setValue("PSEUDONYM");
    _jspx_th_html_checkbox_2.setOnClick("changeOperation()");
    _jspx_th_html_checkbox_2.doStartTag();
    if (_jspx_th_html_checkbox_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_html_checkbox_2);
    return false;
  }

  /**
   * Text for the pseudonym radio, key taskConvertValue.pseudonym.
   */
  private boolean _jspx_meth_fmt_message_22(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    MessageTag _jspx_th_bean_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_bean_message_3.setPageContext(pageContext);
    _jspx_th_bean_message_3.setParent(parent);
    _jspx_th_bean_message_3.setKey("taskConvertValue.pseudonym");
    _jspx_th_bean_message_3.doStartTag();
    if (_jspx_th_bean_message_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_bean_message_3);
    return false;
  }

  /**
   * Encryption policy row: a label cell and a select cell, body written without buffering.
   */
  private boolean _jspx_meth_fs_tr_5(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_0 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_0.setPageContext(pageContext);
    _jspx_th_ib_tr_0.setParent(parent);
    int _jspx_eval_ib_tr_0 = _jspx_th_ib_tr_0.doStartTag();
    if (_jspx_eval_ib_tr_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_4(_jspx_th_ib_tr_0, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_select_0(_jspx_th_ib_tr_0, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_ib_tr_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_0);
    return false;
  }

  /**
   * Label for the encryptionPolicy select, key taskConvertValue.encryptionPolicy.
   */
  private boolean _jspx_meth_fs_label_4(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_0.setPageContext(pageContext);
    _jspx_th_ib_label_0.setParent(parent);
    _jspx_th_ib_label_0.setMessageKey("taskConvertValue.encryptionPolicy");
    _jspx_th_ib_label_0.setInputName("encryptionPolicy");
    _jspx_th_ib_label_0.doStartTag();
    if (_jspx_th_ib_label_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_0);
    return false;
  }

  /**
   * Select encryptionPolicy filled from encPolicyDropdown, taking each option's value from the
   * item's name property and its text from displayName. The edit link prefix ends in name=, and
   * the script enables the select only for ENCRYPT and PSEUDONYM.
   */
  private boolean _jspx_meth_fs_select_0(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    SelectTag _jspx_th_ib_select_name_label_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_ib_select_name_label_0.setPageContext(pageContext);
    _jspx_th_ib_select_name_label_0.setParent(parent);
    _jspx_th_ib_select_name_label_0.setName("encryptionPolicy");
    _jspx_th_ib_select_name_label_0.setCollection("${taskConvertXmlNodeForm.encPolicyDropdown}");
    _jspx_th_ib_select_name_label_0.setValueProperty("name");
    _jspx_th_ib_select_name_label_0.setLabelProperty("displayName");
    _jspx_th_ib_select_name_label_0.setEditHref("/showXmlEncryptionPolicy.do?name=");
    // Passed as text; true for an empty or null list, and the ENCRYPT radio uses the same list in
    // its own test.
    _jspx_th_ib_select_name_label_0.setDisabled("${empty taskConvertXmlNodeForm.encPolicyDropdown}");
    _jspx_th_ib_select_name_label_0.doStartTag();
    if (_jspx_th_ib_select_name_label_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_ib_select_name_label_0);
    return false;
  }

  /**
   * Decryption policy row, laid out like the encryption policy row.
   */
  private boolean _jspx_meth_fs_tr_6(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_1.setPageContext(pageContext);
    _jspx_th_ib_tr_1.setParent(parent);
    int _jspx_eval_ib_tr_1 = _jspx_th_ib_tr_1.doStartTag();
    if (_jspx_eval_ib_tr_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_5(_jspx_th_ib_tr_1, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_select_1(_jspx_th_ib_tr_1, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_ib_tr_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_1);
    return false;
  }

  /**
   * Label for the decryptionPolicy select, key taskConvertValue.decryptionPolicy.
   */
  private boolean _jspx_meth_fs_label_5(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_1.setPageContext(pageContext);
    _jspx_th_ib_label_1.setParent(parent);
    _jspx_th_ib_label_1.setMessageKey("taskConvertValue.decryptionPolicy");
    _jspx_th_ib_label_1.setInputName("decryptionPolicy");
    _jspx_th_ib_label_1.doStartTag();
    if (_jspx_th_ib_label_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_1);
    return false;
  }

  /**
   * Select decryptionPolicy from decPolicyDropdown, with the same value and label properties and
   * an edit prefix for decryption policies. The script enables it only for DECRYPT.
   */
  private boolean _jspx_meth_fs_select_1(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    SelectTag _jspx_th_ib_select_name_label_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_ib_select_name_label_1.setPageContext(pageContext);
    _jspx_th_ib_select_name_label_1.setParent(parent);
    _jspx_th_ib_select_name_label_1.setName("decryptionPolicy");
    _jspx_th_ib_select_name_label_1.setCollection("${taskConvertXmlNodeForm.decPolicyDropdown}");
    _jspx_th_ib_select_name_label_1.setValueProperty("name");
    _jspx_th_ib_select_name_label_1.setLabelProperty("displayName");
    _jspx_th_ib_select_name_label_1.setEditHref("/showXmlDecryptionPolicy.do?name=");
    _jspx_th_ib_select_name_label_1.setDisabled("${empty taskConvertXmlNodeForm.decPolicyDropdown}");
    _jspx_th_ib_select_name_label_1.doStartTag();
    if (_jspx_th_ib_select_name_label_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_ib_select_name_label_1);
    return false;
  }

  /**
   * Renders the encryption algorithm and symmetric key rows only when symmetricKey is non-empty.
   */
  private boolean _jspx_meth_c_if_2(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_0.setPageContext(pageContext);
    _jspx_th_c_if_0.setParent(parent);
    // Same test as the one guarding the script lines that toggle these fields, so the page and the
    // script agree about which inputs exist.
    _jspx_th_c_if_0.setTest("${!empty taskConvertXmlNodeForm.symmetricKey}");
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_7(_jspx_th_c_if_0, pageContext))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_tr_8(_jspx_th_c_if_0, pageContext))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * Encryption algorithm row: label, select and error slot.
   */
  private boolean _jspx_meth_fs_tr_7(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_2.setPageContext(pageContext);
    _jspx_th_ib_tr_2.setParent(parent);
    int _jspx_eval_ib_tr_2 = _jspx_th_ib_tr_2.doStartTag();
    if (_jspx_eval_ib_tr_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_label_6(_jspx_th_ib_tr_2, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_select_2(_jspx_th_ib_tr_2, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_1(_jspx_th_ib_tr_2, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_ib_tr_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_2);
    return false;
  }

  /**
   * Label for encryptionAlgorithm, key taskConvertValue.encryptionAlgorithm.
   */
  private boolean _jspx_meth_fs_label_6(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_2 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_2.setPageContext(pageContext);
    _jspx_th_ib_label_2.setParent(parent);
    _jspx_th_ib_label_2.setMessageKey("taskConvertValue.encryptionAlgorithm");
    _jspx_th_ib_label_2.setInputName("encryptionAlgorithm");
    _jspx_th_ib_label_2.doStartTag();
    if (_jspx_th_ib_label_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_2);
    return false;
  }

  /**
   * Select encryptionAlgorithm from encryptionDropdown. No value or label property is given, so
   * SelectTag's own handling of the items applies; the script enables it only for ENCRYPT and
   * DECRYPT.
   */
  private boolean _jspx_meth_fs_select_2(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    SelectTag _jspx_th_ib_select_name_collection_0 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_ib_select_name_collection_0.setPageContext(pageContext);
    _jspx_th_ib_select_name_collection_0.setParent(parent);
    _jspx_th_ib_select_name_collection_0.setName("encryptionAlgorithm");
    _jspx_th_ib_select_name_collection_0.setCollection("${taskConvertXmlNodeForm.encryptionDropdown}");
    _jspx_th_ib_select_name_collection_0.doStartTag();
    if (_jspx_th_ib_select_name_collection_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_ib_select_name_collection_0);
    return false;
  }

  /**
   * Error slot for encryptionAlgorithm.
   */
  private boolean _jspx_meth_fs_error_1(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    ErrorTag _jspx_th_ib_err_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_ib_err_0.setPageContext(pageContext);
    _jspx_th_ib_err_0.setParent(parent);
    _jspx_th_ib_err_0.setInputName("encryptionAlgorithm");
    _jspx_th_ib_err_0.doStartTag();
    if (_jspx_th_ib_err_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_ib_err_0);
    return false;
  }

  /**
   * Symmetric key row: required label, text input and error slot.
   */
  private boolean _jspx_meth_fs_tr_8(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_3.setPageContext(pageContext);
    _jspx_th_ib_tr_3.setParent(parent);
    int _jspx_eval_ib_tr_3 = _jspx_th_ib_tr_3.doStartTag();
    if (_jspx_eval_ib_tr_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_label_7(_jspx_th_ib_tr_3, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_input_27(_jspx_th_ib_tr_3, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_2(_jspx_th_ib_tr_3, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_ib_tr_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_3);
    return false;
  }

  /**
   * Label for symmetricKey, key taskConvertValue.symmetricKey, fixed as required; the script also
   * marks the field required whenever symmetricKey is true.
   */
  private boolean _jspx_meth_fs_label_7(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_3 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_3.setPageContext(pageContext);
    _jspx_th_ib_label_3.setParent(parent);
    _jspx_th_ib_label_3.setMessageKey("taskConvertValue.symmetricKey");
    _jspx_th_ib_label_3.setRequired("yes");
    _jspx_th_ib_label_3.setInputName("symmetricKey");
    _jspx_th_ib_label_3.doStartTag();
    if (_jspx_th_ib_label_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_3);
    return false;
  }

  /**
   * Text input symmetricKey with size given as the digit string 32, unlike the word large used for
   * the name.
   */
  private boolean _jspx_meth_fs_input_27(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_ib_input_type_size_name_1 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_ib_input_type_size_name_1.setPageContext(pageContext);
    _jspx_th_ib_input_type_size_name_1.setParent(parent);
    _jspx_th_ib_input_type_size_name_1.setType("text");
    _jspx_th_ib_input_type_size_name_1.setName("symmetricKey");
    _jspx_th_ib_input_type_size_name_1.setSize("32");
    _jspx_th_ib_input_type_size_name_1.doStartTag();
    if (_jspx_th_ib_input_type_size_name_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_ib_input_type_size_name_1);
    return false;
  }

  /**
   * Error slot for symmetricKey.
   */
  private boolean _jspx_meth_fs_error_2(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    ErrorTag _jspx_th_ib_err_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_ib_err_1.setPageContext(pageContext);
    _jspx_th_ib_err_1.setParent(parent);
    _jspx_th_ib_err_1.setInputName("symmetricKey");
    _jspx_th_ib_err_1.doStartTag();
    if (_jspx_th_ib_err_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_ib_err_1);
    return false;
  }

  /**
   * Renders the repeatable checkbox row only when enableRepeatable is true.
   */
  private boolean _jspx_meth_c_if_3(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_1.setPageContext(pageContext);
    _jspx_th_c_if_1.setParent(parent);
    // Complement of the test that writes the hidden repeatable field, so the two never both
    // render.
    _jspx_th_c_if_1.setTest("${taskConvertXmlNodeForm.enableRepeatable}");
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_9(_jspx_th_c_if_1, pageContext))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Repeatable row: one cell spanning three columns with the checkbox, its text and the error
   * slot.
   */
  private boolean _jspx_meth_fs_tr_9(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_4.setPageContext(pageContext);
    _jspx_th_ib_tr_4.setParent(parent);
    int _jspx_eval_ib_tr_4 = _jspx_th_ib_tr_4.doStartTag();
    if (_jspx_eval_ib_tr_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td class=\"nowrap\" colspan=\"3\">\n            ");
        if (_jspx_meth_fs_input_28(_jspx_th_ib_tr_4, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fmt_message_23(_jspx_th_ib_tr_4, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_3(_jspx_th_ib_tr_4, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_ib_tr_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_4);
    return false;
  }

  /**
   * Checkbox repeatable; the script enables it only for ENCRYPT and DECRYPT.
   */
  private boolean _jspx_meth_fs_input_28(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_ib_input_type_name_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_ib_input_type_name_0.setPageContext(pageContext);
    _jspx_th_ib_input_type_name_0.setParent(parent);
    _jspx_th_ib_input_type_name_0.setType("checkbox");
    _jspx_th_ib_input_type_name_0.setName("repeatable");
    _jspx_th_ib_input_type_name_0.doStartTag();
    if (_jspx_th_ib_input_type_name_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_ib_input_type_name_0);
    return false;
  }

  /**
   * Text after the checkbox, key taskConvertValue.repeatable.
   */
  private boolean _jspx_meth_fmt_message_23(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    MessageTag _jspx_th_bean_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_bean_message_5.setPageContext(pageContext);
    _jspx_th_bean_message_5.setParent(parent);
    _jspx_th_bean_message_5.setKey("taskConvertValue.repeatable");
    _jspx_th_bean_message_5.doStartTag();
    if (_jspx_th_bean_message_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_bean_message_5);
    return false;
  }

  /**
   * Error slot for repeatable.
   */
  private boolean _jspx_meth_fs_error_3(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    ErrorTag _jspx_th_ib_err_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_ib_err_2.setPageContext(pageContext);
    _jspx_th_ib_err_2.setParent(parent);
    _jspx_th_ib_err_2.setInputName("repeatable");
    _jspx_th_ib_err_2.doStartTag();
    if (_jspx_th_ib_err_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_ib_err_2);
    return false;
  }

  /**
   * Digest algorithm row: label, select and error slot.
   */
  private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_10.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
    if (_jspx_eval_fs_tr_10 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_8((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_3((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_4((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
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
   * Label for digestAlgorithm, key taskConvertValue.digestAlgorithm.
   */
  private boolean _jspx_meth_fs_label_8(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_label_8.setMessageKey("taskConvertValue.digestAlgorithm");
    _jspx_th_fs_label_8.setInputName("digestAlgorithm");
    _jspx_th_fs_label_8.doStartTag();
    if (_jspx_th_fs_label_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
    return false;
  }

  /**
   * Select digestAlgorithm from digestDropdown; the script enables it only for DIGEST.
   */
  private boolean _jspx_meth_fs_select_3(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_select_3.setName("digestAlgorithm");
    _jspx_th_fs_select_3.setCollection("${taskConvertXmlNodeForm.digestDropdown}");
    _jspx_th_fs_select_3.doStartTag();
    if (_jspx_th_fs_select_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_3);
    return false;
  }

  /**
   * Error slot for digestAlgorithm.
   */
  private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_error_4.setInputName("digestAlgorithm");
    _jspx_th_fs_error_4.doStartTag();
    if (_jspx_th_fs_error_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
    return false;
  }

  /**
   * Signature policy row: label and select, without an error slot.
   */
  private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_11.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
    if (_jspx_eval_fs_tr_11 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_9((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_4((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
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
   * Label for signaturePolicy, key taskConvertValue.signaturePolicy.
   */
  private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fs_label_9.setMessageKey("taskConvertValue.signaturePolicy");
    _jspx_th_fs_label_9.setInputName("signaturePolicy");
    _jspx_th_fs_label_9.doStartTag();
    if (_jspx_th_fs_label_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
    return false;
  }

  /**
   * Select signaturePolicy from sigPolicyDropdown, options by name and displayName, with an edit
   * prefix for signatures. It has the same disabled test as the SIGN radio, and the script enables
   * it only for SIGN.
   */
  private boolean _jspx_meth_fs_select_4(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fs_select_4.setName("signaturePolicy");
    _jspx_th_fs_select_4.setCollection("${taskConvertXmlNodeForm.sigPolicyDropdown}");
    _jspx_th_fs_select_4.setValueProperty("name");
    _jspx_th_fs_select_4.setLabelProperty("displayName");
    _jspx_th_fs_select_4.setEditHref("/showXmlSignature.do?name=");
    _jspx_th_fs_select_4.setDisabled("${empty taskConvertXmlNodeForm.sigPolicyDropdown}");
    _jspx_th_fs_select_4.doStartTag();
    if (_jspx_th_fs_select_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_fs_select_4);
    return false;
  }

  /**
   * Encoder row: label, select and error slot.
   */
  private boolean _jspx_meth_fs_tr_12(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_12.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
    if (_jspx_eval_fs_tr_12 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_10((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_12, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_5((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_12, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_5((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_12, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
    return false;
  }

  /**
   * Label for encoder, key taskConvertValue.encoder.
   */
  private boolean _jspx_meth_fs_label_10(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_10 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_10.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_label_10.setMessageKey("taskConvertValue.encoder");
    _jspx_th_fs_label_10.setInputName("encoder");
    _jspx_th_fs_label_10.doStartTag();
    if (_jspx_th_fs_label_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_10);
    return false;
  }

  /**
   * Select encoder from encoderDropdown. The script enables it for ENCRYPT, DECRYPT, PSEUDONYM,
   * DIGEST and SIGN.
   */
  private boolean _jspx_meth_fs_select_5(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_5 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_5.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_select_5.setName("encoder");
    _jspx_th_fs_select_5.setCollection("${taskConvertXmlNodeForm.encoderDropdown}");
    _jspx_th_fs_select_5.doStartTag();
    if (_jspx_th_fs_select_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_5);
    return false;
  }

  /**
   * Error slot for encoder.
   */
  private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_error_5.setInputName("encoder");
    _jspx_th_fs_error_5.doStartTag();
    if (_jspx_th_fs_error_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
    return false;
  }

  /**
   * Charset encoder row. The script never touches charsetEncoder, so its enabled state does not
   * change with the operation.
   */
  private boolean _jspx_meth_fs_tr_13(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_13.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_13.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
    if (_jspx_eval_fs_tr_13 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_11((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_13, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_6((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_13, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_6((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_13, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13);
    return false;
  }

  /**
   * Label for charsetEncoder, key taskConvertValue.charsetEncoder.
   */
  private boolean _jspx_meth_fs_label_11(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_11.setParent(_jspx_th_fs_tr_13);
    _jspx_th_fs_label_11.setMessageKey("taskConvertValue.charsetEncoder");
    _jspx_th_fs_label_11.setInputName("charsetEncoder");
    _jspx_th_fs_label_11.doStartTag();
    if (_jspx_th_fs_label_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_11);
    return false;
  }

  /**
   * Select charsetEncoder from charsetEncoderDropdown.
   */
  private boolean _jspx_meth_fs_select_6(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_6 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_6.setParent(_jspx_th_fs_tr_13);
    _jspx_th_fs_select_6.setName("charsetEncoder");
    _jspx_th_fs_select_6.setCollection("${taskConvertXmlNodeForm.charsetEncoderDropdown}");
    _jspx_th_fs_select_6.doStartTag();
    if (_jspx_th_fs_select_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_6);
    return false;
  }

  /**
   * Error slot for charsetEncoder.
   */
  private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_13);
    _jspx_th_fs_error_6.setInputName("charsetEncoder");
    _jspx_th_fs_error_6.doStartTag();
    if (_jspx_th_fs_error_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
    return false;
  }

  /**
   * Multiple values row: one cell spanning three columns with the checkbox and its text.
   */
  private boolean _jspx_meth_fs_tr_14(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_14.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_14.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
    if (_jspx_eval_fs_tr_14 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\" colspan=\"3\">\n          ");
        if (_jspx_meth_fs_input_29((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_14, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fmt_message_24((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_14, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_14);
    return false;
  }

  /**
   * Checkbox multipleValues. Its onClick reruns changeOperation, so ticking it under DIGEST turns
   * the delimiter on and makes it required.
   */
  private boolean _jspx_meth_fs_input_29(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:input
    InputTag _jspx_th_fs_input_29 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_29.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_29.setParent(_jspx_th_fs_tr_14);
    _jspx_th_fs_input_29.setType("checkbox");
    _jspx_th_fs_input_29.setName("multipleValues");
    _jspx_th_fs_input_29.setOnClick("changeOperation()");
    _jspx_th_fs_input_29.doStartTag();
    if (_jspx_th_fs_input_29.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_29);
    return false;
  }

  /**
   * Text after the checkbox, key taskConvertValue.multipleValues.
   */
  private boolean _jspx_meth_fmt_message_24(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fmt:message
    MessageTag _jspx_th_fmt_message_24 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_24.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_24.setParent(_jspx_th_fs_tr_14);
    _jspx_th_fmt_message_24.setKey("taskConvertValue.multipleValues");
    _jspx_th_fmt_message_24.doStartTag();
    if (_jspx_th_fmt_message_24.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_24);
    return false;
  }

  /**
   * Delimiter row: required label, short text input and error slot.
   */
  private boolean _jspx_meth_fs_tr_15(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_15.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_15.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
    if (_jspx_eval_fs_tr_15 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_12((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_15, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_input_30((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_15, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_7((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_15, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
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
   * Label for delimiter, key taskConvertValue.delimiter, rendered as required; the script then
   * sets the field's required state through setRequired.
   */
  private boolean _jspx_meth_fs_label_12(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_12.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_label_12.setMessageKey("taskConvertValue.delimiter");
    _jspx_th_fs_label_12.setRequired("yes");
    _jspx_th_fs_label_12.setInputName("delimiter");
    _jspx_th_fs_label_12.doStartTag();
    if (_jspx_th_fs_label_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_12);
    return false;
  }

  /**
   * Text input delimiter with size 8; the script disables it unless the operation is SPLIT,
   * AGGREGATE or PARENT or multipleValues is ticked.
   */
  private boolean _jspx_meth_fs_input_30(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:input
    InputTag _jspx_th_fs_input_30 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_30.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_30.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_input_30.setType("text");
    _jspx_th_fs_input_30.setName("delimiter");
    _jspx_th_fs_input_30.setSize("8");
    _jspx_th_fs_input_30.doStartTag();
    if (_jspx_th_fs_input_30.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_30);
    return false;
  }

  /**
   * Error slot for delimiter.
   */
  private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_error_7.setInputName("delimiter");
    _jspx_th_fs_error_7.doStartTag();
    if (_jspx_th_fs_error_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
    return false;
  }

  /**
   * Caption text for the header-filter list, key taskConvertValue.headerFilters.
   */
  private boolean _jspx_meth_fmt_message_25(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fmt:message
    MessageTag _jspx_th_fmt_message_25 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_25.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_25.setParent(_jspx_th_fs_section_1);
    _jspx_th_fmt_message_25.setKey("taskConvertValue.headerFilters");
    _jspx_th_fmt_message_25.doStartTag();
    if (_jspx_th_fmt_message_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_25);
    return false;
  }

  /**
   * Header row of the filter list with five cells: master checkbox, index, type, header name and a
   * centred enabled column.
   */
  private boolean _jspx_meth_fs_tr_16(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_16 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_16.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_16.setParent(_jspx_th_fs_section_1);
    _jspx_th_fs_tr_16.setHeader("yes");
    int _jspx_eval_fs_tr_16 = _jspx_th_fs_tr_16.doStartTag();
    if (_jspx_eval_fs_tr_16 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // Narrow 18 pixel wide cell for the master checkbox.
        out.write("<th width=\"18\">\n          ");
        if (_jspx_meth_fs_checkbox_0((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_26((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_27((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_28((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th class=\"center\">\n          ");
        if (_jspx_meth_fmt_message_29((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_16.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_16.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_16);
    return false;
  }

    // JSP servlet class for the convert-value-in-xml-node task page,
    // with its filter list table and footer buttons.
    private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        // Master checkbox named selectedFilters with master yes. It shares its name with the row
        // checkboxes, whose values are the row indexes.
        _jspx_page_context.getOut();
        //  fs:checkbox (master checkbox of the filter list)
        CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_nobody.get(CheckboxTag.class);
        _jspx_th_fs_checkbox_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_checkbox_0.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fs_checkbox_0.setName("selectedFilters");
        _jspx_th_fs_checkbox_0.setMaster("yes");
        _jspx_th_fs_checkbox_0.doStartTag();
        if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_checkbox_name_master_nobody.reuse(_jspx_th_fs_checkbox_0);
        return false;
    }

    /**
     * Column title for the filter index, key taskConvertValue.filterIndex.
     */
    private boolean _jspx_meth_fmt_message_26(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_26 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_26.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_26.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_26.setKey("taskConvertValue.filterIndex");
        _jspx_th_fmt_message_26.doStartTag();
        if (_jspx_th_fmt_message_26.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_26);
        return false;
    }

    /**
     * Column title for the filter type, key taskConvertValue.filterType.
     */
    private boolean _jspx_meth_fmt_message_27(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_27 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_27.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_27.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_27.setKey("taskConvertValue.filterType");
        _jspx_th_fmt_message_27.doStartTag();
        if (_jspx_th_fmt_message_27.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_27);
        return false;
    }

    /**
     * Column title for the header name, key taskConvertValue.headerName.
     */
    private boolean _jspx_meth_fmt_message_28(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_28 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_28.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_28.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_28.setKey("taskConvertValue.headerName");
        _jspx_th_fmt_message_28.doStartTag();
        if (_jspx_th_fmt_message_28.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_28);
        return false;
    }

    /**
     * Column title for the enabled state, key taskConvertValue.filterEnabled.
     */
    private boolean _jspx_meth_fmt_message_29(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_29 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_29.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_29.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_29.setKey("taskConvertValue.filterEnabled");
        _jspx_th_fmt_message_29.doStartTag();
        if (_jspx_th_fmt_message_29.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_29);
        return false;
    }

    /**
     * When branch of the filter choose; its test is true for null or an empty collection, and its
     * match keeps the sibling otherwise and its loop from running.
     */
    private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_0.setPageContext(_jspx_page_context);
        _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
        _jspx_th_c_when_0.setTest("${empty taskConvertXmlNodeForm.headerFilters}");
        int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
        if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                if (_jspx_meth_fs_tr_17(_jspx_th_c_when_0, _jspx_page_context))
                    return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
        return false;
    }

    /**
     * Empty list row, one cell spanning eight columns, shown when no header filters exist.
     */
    private boolean _jspx_meth_fs_tr_17(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_1.setParent(_jspx_th_c_when_0);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                // The empty list text sits in a single wide cell.
                out.write("<td colspan=\"8\">");
                if (_jspx_meth_fmt_message_30(_jspx_th_fs_tr_1, _jspx_page_context))
                    return true;
                out.write("</td>\n          ");
                int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
        return false;
    }

    /**
     * Shared empty list text, key common.emptyList, also used by the element list.
     */
    private boolean _jspx_meth_fmt_message_30(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_30 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_30.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_30.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fmt_message_30.setKey("common.emptyList");
        _jspx_th_fmt_message_30.doStartTag();
        if (_jspx_th_fmt_message_30.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_30);
        return false;
    }

    /**
     * Row for one header filter: selection checkbox, a link to the filter editor, the type, the
     * header name and a status light.
     */
    private boolean _jspx_meth_fs_tr_18(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_2.setParent(_jspx_th_c_forEach_0);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
            do {
                out.write("\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_checkbox_1(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                // Worked case: third filter, task reference taskA and index 4 give
                // showConvertValueFilter.do?filterIndex=2&taskReferenceName=taskA&index=4, with
                // link text 3.
                out.write("<a href=\"showConvertValueFilter.do?filterIndex=");
                if (_jspx_meth_c_out_1(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("&taskReferenceName=");
                if (_jspx_meth_c_out_2(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("&index=");
                if (_jspx_meth_c_out_3(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\">");
                if (_jspx_meth_c_out_4(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("</a>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_c_out_5(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_c_out_6(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td class=\"center\">\n                ");
                if (_jspx_meth_fs_statusLight_0(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n            ");
                int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
        return false;
    }

    /**
     * Row checkbox named selectedFilters whose value is the zero based loop index; the value is
     * passed as EL text for CheckboxTag to handle.
     */
    private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:checkbox
        CheckboxTag _jspx_th_fs_checkbox_1 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
        _jspx_th_fs_checkbox_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_checkbox_1.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_checkbox_1.setName("selectedFilters");
        _jspx_th_fs_checkbox_1.setValue("${status.index}");
        _jspx_th_fs_checkbox_1.doStartTag();
        if (_jspx_th_fs_checkbox_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_1);
        return false;
    }

    /**
     * Zero based position of the filter, used as filterIndex in the link.
     */
    private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_1.setPageContext(_jspx_page_context);
        _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_1.setValue("${status.index}");
        _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    /**
     * Task reference name for the link, read from the form.
     */
    private boolean _jspx_meth_c_out_2(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_2.setPageContext(_jspx_page_context);
        _jspx_th_c_out_2.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_2.setValue("${taskConvertXmlNodeForm.taskReferenceName}");
        _jspx_th_c_out_2.doStartTag();
        if (_jspx_th_c_out_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
        return false;
    }

    /**
     * The form's index property, passed on in the link.
     */
    private boolean _jspx_meth_c_out_3(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_3.setPageContext(_jspx_page_context);
        _jspx_th_c_out_3.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_3.setValue("${taskConvertXmlNodeForm.index}");
        _jspx_th_c_out_3.doStartTag();
        if (_jspx_th_c_out_3.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
        return false;
    }

    /**
     * One based position shown as the link text; index 0 shows 1.
     */
    private boolean _jspx_meth_c_out_4(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_4.setPageContext(_jspx_page_context);
        _jspx_th_c_out_4.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_4.setValue("${status.index + 1}");
        _jspx_th_c_out_4.doStartTag();
        if (_jspx_th_c_out_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
        return false;
    }

    /**
     * Filter type of the current item, escaped by c:out.
     */
    private boolean _jspx_meth_c_out_5(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_5 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_5.setPageContext(_jspx_page_context);
        _jspx_th_c_out_5.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_5.setValue("${filter.filterType}");
        _jspx_th_c_out_5.doStartTag();
        if (_jspx_th_c_out_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_5);
        return false;
    }

    /**
     * Header name of the current item, escaped by c:out.
     */
    private boolean _jspx_meth_c_out_6(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_6 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_6.setPageContext(_jspx_page_context);
        _jspx_th_c_out_6.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_6.setValue("${filter.headerName}");
        _jspx_th_c_out_6.doStartTag();
        if (_jspx_th_c_out_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_6);
        return false;
    }

    /**
     * Light driven by filter.enabled: a true value selects the enabled message, otherwise the
     * disabled one.
     */
    private boolean _jspx_meth_fs_statusLight_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:statusLight
        StatusLightTag _jspx_th_fs_statusLight_0 = (StatusLightTag) _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.get(StatusLightTag.class);
        _jspx_th_fs_statusLight_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_statusLight_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_statusLight_0.setGreenTest("${filter.enabled}");
        _jspx_th_fs_statusLight_0.setGreenMessageKey("common.status.enabled");
        _jspx_th_fs_statusLight_0.setRedMessageKey("common.status.disabled");
        _jspx_th_fs_statusLight_0.doStartTag();
        if (_jspx_th_fs_statusLight_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.reuse(_jspx_th_fs_statusLight_0);
        return false;
    }

    /**
     * Buttons under the filter list: a choose renders either three disabled buttons or three
     * working ones, then the New button follows whatever the list holds.
     */
    private boolean _jspx_meth_fs_footer_0(Tag _jspx_push_tag1, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  fs:footer
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_footer_0.setParent(_jspx_push_tag1);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
            // Buffered case: a BodyContent is pushed and given to the footer, and the buttons
            // write into it.
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                BodyContent _jspx_body_content = _jspx_page_context.pushBody();
                out = _jspx_body_content;
                _jspx_th_fs_footer_0.setBodyContent(_jspx_body_content);
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n        ");
                if (_jspx_meth_c_choose_1(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n          ");
                if (_jspx_meth_fs_button_6(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n      ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // The pushed body is popped before doEndTag; the local out is not written after this
            // point.
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }

        if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Choose between disabled and active button sets for the filter list.
     */
    private boolean _jspx_meth_c_choose_1(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:choose
        ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_1.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_1.setParent(_jspx_th_fs_footer_0);
        int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
        if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                if (_jspx_meth_c_when_1(_jspx_th_c_choose_1, _jspx_page_context))
                    return true;
                out.write("\n          ");
                if (_jspx_meth_c_otherwise_1(_jspx_th_c_choose_1, _jspx_page_context))
                    return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
        return false;
    }

    /**
     * When headerFilters is empty, renders enable, disable and remove as disabled buttons, since
     * there is nothing to select.
     */
    private boolean _jspx_meth_c_when_1(Tag _jspx_th_c_choose_1, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_1.setPageContext(_jspx_page_context);
        _jspx_th_c_when_1.setParent(_jspx_th_c_choose_1);
        _jspx_th_c_when_1.setTest("${empty taskConvertXmlNodeForm.headerFilters}");
        int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
        if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                if (_jspx_meth_fs_button_0(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_1(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_2(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                out.write("\n          ");
                int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
        return false;
    }

    /**
     * Disabled enable button with no action; its text and access key come from message keys.
     */
    private boolean _jspx_meth_fs_button_0(Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_0.setParent(_jspx_th_c_when_1);
        _jspx_th_fs_button_0.setDisabled("true");
        _jspx_th_fs_button_0.setMessageKey("common.button.enable");
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.enable");
        _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.reuse(_jspx_th_fs_button_0);
        return false;
    }

    /**
     * Disabled disable button with no action.
     */
    private boolean _jspx_meth_fs_button_1(Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_1.setParent(_jspx_th_c_when_1);
        _jspx_th_fs_button_1.setDisabled("true");
        _jspx_th_fs_button_1.setMessageKey("common.button.disable");
        _jspx_th_fs_button_1.setAccessKey("common.accessKey.disable");
        _jspx_th_fs_button_1.doStartTag();
        if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.reuse(_jspx_th_fs_button_1);
        return false;
    }

    /**
     * Disabled remove button with no action.
     */
    private boolean _jspx_meth_fs_button_2(Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_2 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_2.setParent(_jspx_th_c_when_1);
        _jspx_th_fs_button_2.setDisabled("true");
        _jspx_th_fs_button_2.setMessageKey("common.button.remove");
        _jspx_th_fs_button_2.setAccessKey("common.accessKey.remove");
        _jspx_th_fs_button_2.doStartTag();
        if (_jspx_th_fs_button_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.reuse(_jspx_th_fs_button_2);
        return false;
    }

    /**
     * Active set for a non-empty filter list: enable, disable and remove, each with its own
     * action.
     */
    private boolean _jspx_meth_c_otherwise_1(Tag _jspx_th_c_choose_1, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:otherwise
        OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
        _jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
        _jspx_th_c_otherwise_1.setParent(_jspx_th_c_choose_1);
        int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
        if (_jspx_eval_c_otherwise_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                if (_jspx_meth_fs_button_3(_jspx_th_c_otherwise_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_4(_jspx_th_c_otherwise_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_5(_jspx_th_c_otherwise_1, _jspx_page_context))
                    return true;
                out.write("\n          ");
                int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
        return false;
    }

    // Compiled page of the convert XML node task: tag-handler pools and the helper methods
    // that render the buttons, table rows, checkboxes, inputs and footer.
  private boolean _jspx_meth_fs_button_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    // Enable button posting to enableConvertValueFilters.do, where the checked selectedFilters
    // values are sent with the form.
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_3 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_3.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_3.setAction(
            "enableConvertValueFilters.do");
    _jspx_th_fs_button_3.setMessageKey(
            "common.button.enable");
    _jspx_th_fs_button_3.setAccessKey("common.accessKey.enable");
    _jspx_th_fs_button_3.doStartTag();
    if (_jspx_th_fs_button_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_3);
    return false;
  }

  /**
   * Disable button posting to disableConvertValueFilters.do.
   */
  private boolean _jspx_meth_fs_button_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_4 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_4.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_4.setAction(
            "disableConvertValueFilters.do");
    _jspx_th_fs_button_4.setMessageKey(
            "common.button.disable");
    _jspx_th_fs_button_4.setAccessKey("common.accessKey.disable");
    _jspx_th_fs_button_4.doStartTag();
    if (_jspx_th_fs_button_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_4);
    return false;
  }

  /**
   * Remove button posting to deleteConvertValueFilters.do after a confirmation.
   */
  private boolean _jspx_meth_fs_button_5(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_5 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_5.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_5.setAction(
            "deleteConvertValueFilters.do");
    _jspx_th_fs_button_5.setMessageKey(
            "common.button.remove");
    _jspx_th_fs_button_5.setAccessKey("common.accessKey.remove");
    // confirmDelete is the script function that returns the answer of the browser's confirm
    // dialog.
    _jspx_th_fs_button_5.setOnSubmit("confirmDelete()");
    _jspx_th_fs_button_5.doStartTag();
    if (_jspx_th_fs_button_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_5);
    return false;
  }

  /**
   * New filter button posting to newConvertValueFilter.do; the footer renders it in both branches.
   */
  private boolean _jspx_meth_fs_button_6(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_6 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_6.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_6.setAction("newConvertValueFilter.do");
    _jspx_th_fs_button_6.setMessageKey("common.button.new");
    _jspx_th_fs_button_6.setAccessKey("common.accessKey.new");
    _jspx_th_fs_button_6.doStartTag();
    if (_jspx_th_fs_button_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_6);
    return false;
  }

  /**
   * One row table, 60% wide, whose header carries the select elements message above the node tree.
   */
  private boolean _jspx_meth_fs_table_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_fs_table_2 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_fs_table_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_table_2.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_table_2.setForm("yes");
    _jspx_th_fs_table_2.setWidth("60%");
    int _jspx_eval_fs_table_2 = _jspx_th_fs_table_2.doStartTag();
    if (_jspx_eval_fs_table_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        if (_jspx_meth_fs_tr_19(_jspx_th_fs_table_2, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_table_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_table_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_2);
    return false;
  }

  /**
   * Header row with one cell for the select elements text.
   */
  private boolean _jspx_meth_fs_tr_19(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_19 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_19.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_19.setParent(_jspx_th_fs_table_2);
    _jspx_th_fs_tr_19.setHeader("yes");
    int _jspx_eval_fs_tr_19 = _jspx_th_fs_tr_19.doStartTag();
    if (_jspx_eval_fs_tr_19 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th>\n          ");
        if (_jspx_meth_fmt_message_31(_jspx_th_fs_tr_19, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_19.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_19.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_19);
    return false;
  }

  /**
   * Text key taskConvertValue.selectElements.
   */
  private boolean _jspx_meth_fmt_message_31(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_31 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_31.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_31.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fmt_message_31.setKey("taskConvertValue.selectElements");
    _jspx_th_fmt_message_31.doStartTag();
    if (_jspx_th_fmt_message_31.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_31);
    return false;
  }

  /**
   * Caption of the element list, key taskConvertValue.elementFilters; its parent is the element
   * table passed in.
   */
  private boolean _jspx_meth_fmt_message_32(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_32 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_32.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_32.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fmt_message_32.setKey("taskConvertValue.elementFilters");
    _jspx_th_fmt_message_32.doStartTag();
    if (_jspx_th_fmt_message_32.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_32);
    return false;
  }

  /**
   * Header row of the element list: master checkbox, path column and a third header cell.
   */
  private boolean _jspx_meth_fs_tr_21(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_21 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_21.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_21.setParent(_jspx_th_fs_table_2);
    _jspx_th_fs_tr_21.setHeader("yes");
    int _jspx_eval_fs_tr_21 = _jspx_th_fs_tr_21.doStartTag();
    if (_jspx_eval_fs_tr_21 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th width=\"18\">\n          ");
        if (_jspx_meth_fs_checkbox_2(_jspx_th_fs_tr_21, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_33(_jspx_th_fs_tr_21, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        // Third header cell, written with id sourceTypeLabel and no text.
        out.write("<th id=\"sourceTypeLabel\">");

        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_21.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_21.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_21);
    return false;
  }

  /**
   * Master checkbox for selectedExpressions.
   */
  private boolean _jspx_meth_fs_checkbox_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:checkbox
    com.ralreza.web.taglib.CheckboxTag _jspx_th_fs_checkbox_2 = (com.ralreza.web.taglib.CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_nobody.get(com.ralreza.web.taglib.CheckboxTag.class);
    _jspx_th_fs_checkbox_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_2.setParent(_jspx_th_fs_tr_21);
    _jspx_th_fs_checkbox_2.setName("selectedExpressions");
    _jspx_th_fs_checkbox_2.setMaster("yes");
    _jspx_th_fs_checkbox_2.doStartTag();
    if (_jspx_th_fs_checkbox_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_name_master_nobody.reuse(_jspx_th_fs_checkbox_2);
    return false;
  }

  /**
   * Column title for the path, key taskConvertValue.path.
   */
  private boolean _jspx_meth_fmt_message_33(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_33 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_33.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_33.setParent(_jspx_th_fs_tr_21);
    _jspx_th_fmt_message_33.setKey("taskConvertValue.path");
    _jspx_th_fmt_message_33.doStartTag();
    if (_jspx_th_fmt_message_33.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_33);
    return false;
  }

  /**
   * When branch of the element choose; true when expressionList is null or empty.
   */
  private boolean _jspx_meth_c_when_2(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    org.apache.taglibs.standard.tag.el.core.WhenTag _jspx_th_c_when_2 = (org.apache.taglibs.standard.tag.el.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.el.core.WhenTag.class);
    _jspx_th_c_when_2.setPageContext(_jspx_page_context);
    _jspx_th_c_when_2.setParent(_jspx_th_c_choose_2);
    _jspx_th_c_when_2.setTest(
            "${empty taskConvertXmlNodeForm.expressionList}");
    int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
    if (_jspx_eval_c_when_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_fs_tr_22(_jspx_th_c_when_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_c_when_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
    return false;
  }

  /**
   * Empty list row spanning four columns.
   */
  private boolean _jspx_meth_fs_tr_22(javax.servlet.jsp.tagext.Tag _jspx_th_c_when_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_22 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_22.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_22.setParent(_jspx_th_c_when_2);
    int _jspx_eval_fs_tr_22 = _jspx_th_fs_tr_22.doStartTag();
    if (_jspx_eval_fs_tr_22 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td colspan=\"4\">");
        if (_jspx_meth_fmt_message_34(_jspx_th_fs_tr_22, _jspx_page_context))
          return true;
        out.write("</td>\n          ");
        int evalDoAfterBody = _jspx_th_fs_tr_22.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_22.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_22);
    return false;
  }

  /**
   * Empty list text for the element list, the same key as the filter list.
   */
  private boolean _jspx_meth_fmt_message_34(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_22, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_34 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_34.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_34.setParent(_jspx_th_fs_tr_22);
    _jspx_th_fmt_message_34.setKey("common.emptyList");
    _jspx_th_fmt_message_34.doStartTag();
    if (_jspx_th_fmt_message_34.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_34);
    return false;
  }

  /**
   * Row for one expression: selection checkbox, XPath text input and a hidden namespaces input.
   */
  private boolean _jspx_meth_fs_tr_23(javax.servlet.jsp.tagext.Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_23 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_23.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_23.setParent(_jspx_th_c_forEach_1);
    int _jspx_eval_fs_tr_23 = _jspx_th_fs_tr_23.doStartTag();
    if (_jspx_eval_fs_tr_23 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n              ");
        out.write("<td>\n                ");
        if (_jspx_meth_fs_checkbox_3(_jspx_th_fs_tr_23, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n              ");
        out.write("</td>\n              ");
        out.write("<td>\n                ");
        if (_jspx_meth_fs_input_31(_jspx_th_fs_tr_23, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n              ");
        out.write("</td>\n              ");
        // The hidden input is written after the last cell, inside the row.
        if (_jspx_meth_fs_input_32(_jspx_th_fs_tr_23, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_23.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_23.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_23);
    return false;
  }

  /**
   * Row checkbox named selectedExpressions with the zero based row index as its value.
   */
  private boolean _jspx_meth_fs_checkbox_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:checkbox
    com.ralreza.web.taglib.CheckboxTag _jspx_th_fs_checkbox_3 = (com.ralreza.web.taglib.CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(com.ralreza.web.taglib.CheckboxTag.class);
    _jspx_th_fs_checkbox_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_3.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_checkbox_3.setName("selectedExpressions");
    _jspx_th_fs_checkbox_3.setValue("${status.index}");
    _jspx_th_fs_checkbox_3.doStartTag();
    if (_jspx_th_fs_checkbox_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_3);
    return false;
  }

  /**
   * Text input for the XPath of this row.
   */
  private boolean _jspx_meth_fs_input_31(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_31 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_31.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_31.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_input_31.setName(
            "xpath[${status.index}]");
    _jspx_th_fs_input_31.setType("text");
    _jspx_th_fs_input_31.setSize("large");
    _jspx_th_fs_input_31.doStartTag();
    if (_jspx_th_fs_input_31.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_31);
    return false;
  }

  /**
   * Hidden input whose name is passed as namespaces[${status.index}]; where InputTag resolves
   * that, the second row's name becomes namespaces[1].
   */
  private boolean _jspx_meth_fs_input_32(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_32 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_32.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_32.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_input_32.setType("hidden");
    _jspx_th_fs_input_32.setName(
            "namespaces[${status.index}]");
    _jspx_th_fs_input_32.doStartTag();
    if (_jspx_th_fs_input_32.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_32);
    return false;
  }

  /**
   * Buttons under the element list: remove when expressions exist, then apply and save in every
   * case.
   */
  private boolean _jspx_meth_fs_footer_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    com.ralreza.web.taglib.FooterTag _jspx_th_fs_footer_1 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);
    _jspx_th_fs_footer_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_footer_1.setParent(_jspx_th_fs_form_0);
    int _jspx_eval_fs_footer_1 = _jspx_th_fs_footer_1.doStartTag();
    if (_jspx_eval_fs_footer_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_footer_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_footer_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_footer_1.doInitBody();
      }
      do {
        out.write("\n        ");
        // Remove appears only when the list has entries.
        if (_jspx_meth_c_if_4(_jspx_th_fs_footer_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_button_8(_jspx_th_fs_footer_1, _jspx_page_context))
          return true;
        out.write("\n        \n        ");
        if (_jspx_meth_fs_button_9(_jspx_th_fs_footer_1, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fs_footer_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
      // Restores out to the writer that was current before the footer's body.
      if (_jspx_eval_fs_footer_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_footer_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_1);
    return false;
  }

  /**
   * Renders the remove button only when expressionList is non-empty.
   */
  private boolean _jspx_meth_c_if_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_4 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_4.setPageContext(_jspx_page_context);
    _jspx_th_c_if_4.setParent(_jspx_th_fs_footer_1);
    _jspx_th_c_if_4.setTest(
            "${!empty taskConvertXmlNodeForm.expressionList}");
    int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
    if (_jspx_eval_c_if_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_fs_button_7(_jspx_th_c_if_4, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_if_4.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_c_if_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_4);
    return false;
  }

  /**
   * Remove button posting to removeConvertXmlNode.do with the checked selectedExpressions.
   */
  private boolean _jspx_meth_fs_button_7(javax.servlet.jsp.tagext.Tag _jspx_th_c_if_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_7 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_7.setParent(_jspx_th_c_if_4);
    _jspx_th_fs_button_7.setAction(
            "removeConvertXmlNode.do");
    _jspx_th_fs_button_7.setMessageKey(
            "common.button.remove");
    _jspx_th_fs_button_7.setAccessKey("common.accessKey.remove");
    _jspx_th_fs_button_7.doStartTag();
    if (_jspx_th_fs_button_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_7);
    return false;
  }

  /**
   * Apply button posting to applyConvertXmlNode.do.
   */
  private boolean _jspx_meth_fs_button_8(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_8 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_8.setParent(_jspx_th_fs_footer_1);
    _jspx_th_fs_button_8.setAction(
            "applyConvertXmlNode.do");
    _jspx_th_fs_button_8.setMessageKey(
            "common.button.apply");
    _jspx_th_fs_button_8.setAccessKey("common.accessKey.apply");
    _jspx_th_fs_button_8.doStartTag();
    if (_jspx_th_fs_button_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_8);
    return false;
  }

  /**
   * Save button posting to saveConvertXmlNode.do.
   */
  private boolean _jspx_meth_fs_button_9(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_9 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_9.setParent(_jspx_th_fs_footer_1);
    // The action holds EL text for the task list reference name; it is passed unevaluated, so
    // ButtonTag decides whether it is resolved.
    _jspx_th_fs_button_9.setAction(
            "saveConvertXmlNode.do?referenceName=${taskConvertXmlNodeForm.taskListReferenceName}");
    _jspx_th_fs_button_9.setMessageKey(
            "common.button.save");
    _jspx_th_fs_button_9.setAccessKey("common.accessKey.save");
    _jspx_th_fs_button_9.doStartTag();
    if (_jspx_th_fs_button_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_9);
    return false;
  }
}
