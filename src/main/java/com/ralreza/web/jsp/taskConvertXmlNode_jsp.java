package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ContainerTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.NodeTag;
import com.ralreza.web.taglib.PageTag;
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

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;

/**
 * Renders the page for the form named taskConvertXmlNodeForm. It writes a script that enables form
 * fields to match the chosen operation, then a table of header filters, a scrollable tree of
 * nodes, and a table of expressions. Each is wrapped in the page and form tags.
 */
public class taskConvertXmlNode_jsp extends HttpJspBase {
    /**
     * One pool per tag and attribute combination. A pooled handler is handed out again only for
     * the same attribute set. The two 60% tables share a pool, and both header filter and
     * expression loops share the varStatus pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_table_form = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_forEach_var_items = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_node_object_nobody = new TagHandlerPool();
    
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException{
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // Must come before getPageContext and getOut, because the response charset is fixed
            // once the writer is obtained.
            response.setContentType("text/html;charset=ISO-8859-1");
            // Arguments: no error page URL, a session is required, an 8192-char buffer, and
            // autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192,
                    true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            out = pageContext.getOut();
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
            _jspx_th_fs_page_0.setReloadUrl("showTaskLists.do");
            // changeOperation is the function defined in the script written below. Renaming either
            // one without the other breaks the page's initial field state.
            _jspx_th_fs_page_0.setOnLoad("changeOperation()");
            int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
            // SKIP_BODY skips the body. EVAL_BODY_INCLUDE writes the body straight to out. Any
            // other result means the tag wants its body buffered, so a BodyContent is pushed and
            // becomes out until the matching popBody after the loop.
            if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = pageContext.pushBody();
                    _jspx_th_fs_page_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                    _jspx_th_fs_page_0.doInitBody();
                }
                do {
                    out.write("\n  ");
                    // Field rules, keyed on the selected operation radio. ENCRYPT gives encrypt,
                    // symmetricKey and encoder true; encryptionPolicy is enabled and
                    // decryptionPolicy is disabled. PSEUDONYM gives encrypt false but symmetricKey
                    // and encoder true, so encryptionPolicy stays enabled while repeatable is
                    // disabled. SPLIT, AGGREGATE or PARENT disable multipleValues and make the
                    // delimiter enabled and required. For any other operation, the delimiter
                    // follows the multipleValues checkbox. The form must contain every field named
                    // here.
                    out
                            .write("<script type=\"text/javascript\">\n    function changeOperation() {\n        var form = document.taskConvertXmlNodeForm;\n        var op = radioValue(form.operation);\n        var encrypt = (op == \"ENCRYPT\") || (op == \"DECRYPT\");\n        var symmetricKey = encrypt || (op == \"PSEUDONYM\");\n        var encoder = symmetricKey || (op == \"DIGEST\") || (op == \"SIGN\");\n        var multiValueEnabled = (op != \"SPLIT\") && (op != \"AGGREGATE\") && (op != \"PARENT\");\n        var delimiter = (op == \"SPLIT\") || (op == \"AGGREGATE\")\n            || (op == \"PARENT\") || form.multipleValues.checked;\n        form.encryptionPolicy.disabled = (op != \"ENCRYPT\") && (op != \"PSEUDONYM\");\n        form.decryptionPolicy.disabled = (op != \"DECRYPT\");\n        ");
                    // Whatever this conditional writes lands inside the body of changeOperation,
                    // between two statements. It must therefore be valid JavaScript statements.
                    if (_jspx_meth_c_if_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out
                            .write("\n        form.repeatable.disabled = !encrypt;\n        form.digestAlgorithm.disabled = (op != \"DIGEST\");\n        form.signaturePolicy.disabled = (op != \"SIGN\");\n        form.encoder.disabled = !encoder;\n        form.multipleValues.disabled = !multiValueEnabled;\n        form.delimiter.disabled = !delimiter;\n        setRequired(\"delimiter\", delimiter);\n    }\n    function confirmDelete() {\n        return confirm(\"");
                    // The message is written between double quotes inside a JavaScript string
                    // literal. Text containing a double quote or a line break would end the
                    // literal early.
                    if (_jspx_meth_fmt_message_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\");\n    }\n  ");
                    out.write("</script>\n  ");
                    if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\n  ");
                    if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\n  ");
                    if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, pageContext))
                        return;
                    out.write("\n  ");
                    FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name
                            .get(FormTag.class);
                    _jspx_th_fs_form_0.setPageContext(pageContext);
                    _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
                    // This name must match document.taskConvertXmlNodeForm in the script and the
                    // taskConvertXmlNodeForm root of the EL expressions below (headerFilters,
                    // nodeList, expressionList).
                    _jspx_th_fs_form_0.setName("taskConvertXmlNodeForm");
                    int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
                    if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                        if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = pageContext.pushBody();
                            _jspx_th_fs_form_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                            _jspx_th_fs_form_0.doInitBody();
                        }
                        do {
                            out.write("\n    ");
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
                            if (_jspx_meth_c_if_1(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    ");
                            if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n\n    ");
                            out.write("<p/>\n    ");
                            TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form
                                    .get(TableTag.class);
                            _jspx_th_fs_table_0.setPageContext(pageContext);
                            _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_table_0.setForm("yes");
                            _jspx_th_fs_table_0.setWidth("60%");
                            // Only SKIP_BODY is checked here and no body is pushed. Any other
                            // result from this tag writes the caption and rows directly into the
                            // enclosing writer.
                            if (_jspx_th_fs_table_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                do {
                                    out.write("\n      ");
                                    out.write("<caption>\n        ");
                                    if (_jspx_meth_fmt_message_25(_jspx_th_fs_table_0, pageContext))
                                        return;
                                    out.write("\n      ");
                                    out.write("</caption>\n      ");
                                    if (_jspx_meth_fs_tr_16(_jspx_th_fs_table_0, pageContext))
                                        return;
                                    out.write("\n      ");
                                    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose
                                            .get(ChooseTag.class);
                                    _jspx_th_c_choose_0.setPageContext(pageContext);
                                    _jspx_th_c_choose_0.setParent(_jspx_th_fs_table_0);
                                    if (_jspx_th_c_choose_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            // The when branch is evaluated first. The otherwise
                                            // body below runs only when no when branch of this
                                            // choose matched.
                                            if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext))
                                                return;
                                            out.write("\n        ");
                                            OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise
                                                    .get(OtherwiseTag.class);
                                            _jspx_th_c_otherwise_0.setPageContext(pageContext);
                                            _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
                                            if (_jspx_th_c_otherwise_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                do {
                                                    out.write("\n          ");
                                                    ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items
                                                            .get(ForEachTag.class);
                                                    _jspx_th_c_forEach_0.setPageContext(pageContext);
                                                    _jspx_th_c_forEach_0.setParent(_jspx_th_c_otherwise_0);
                                                    // Each header filter is exposed to the row helper as
                                                    // "filter", and its loop status as "status".
                                                    _jspx_th_c_forEach_0.setVar("filter");
                                                    _jspx_th_c_forEach_0
                                                            .setItems("${taskConvertXmlNodeForm.headerFilters}");
                                                    _jspx_th_c_forEach_0.setVarStatus("status");
                                                    // This is a one-element array rather than an int so
                                                    // the row helper can increase the count of bodies it
                                                    // pushes. The catch block below relies on that
                                                    // count.
                                                    int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                                                    try {
                                                        if (_jspx_th_c_forEach_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                            do {
                                                                out.write("\n            ");
                                                                // A true result means rendering must stop. The
                                                                // finally block still releases the page context.
                                                                if (_jspx_meth_fs_tr_18(_jspx_th_c_forEach_0,
                                                                        pageContext,
                                                                        _jspx_push_body_count_c_forEach_0))
                                                                    return;
                                                                out.write("\n          ");
                                                                int evalDoAfterBody = _jspx_th_c_forEach_0
                                                                        .doAfterBody();
                                                                // The body repeats only while doAfterBody returns
                                                                // EVAL_BODY_AGAIN. Any other result ends the
                                                                // iteration loop.
                                                                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                                    break;
                                                            } while (true);
                                                        }
                                                        if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                            return;
                                                        }
                                                    } catch (Throwable _jspx_exception) {
                                                        // Undoes any pushBody calls made inside the row
                                                        // helper, using the count kept in the one-element
                                                        // array, so that out is again the writer that was
                                                        // current before the loop. Without this, later
                                                        // writes would go into a body that no tag will ever
                                                        // emit. doCatch then gets the exception.
                                                        while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                                                            out = pageContext.popBody();
                                                        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                                                    } finally {
                                                        // doFinally and the return to the pool sit in
                                                        // finally, so the handler goes back to its pool even
                                                        // when the loop body threw.
                                                        _jspx_th_c_forEach_0.doFinally();
                                                        _jspx_tagPool_c_forEach_varStatus_var_items
                                                                .reuse(_jspx_th_c_forEach_0);
                                                    }
                                                    out.write("\n        ");
                                                    int evalDoAfterBody = _jspx_th_c_otherwise_0
                                                            .doAfterBody();
                                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                        break;
                                                } while (true);
                                            }
                                            if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                return;
                                            }
                                            // Returning the handler to its pool is reached only
                                            // when doEndTag did not ask to skip the page. The
                                            // early return above leaves it out of the pool.
                                            _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
                                            out.write("\n      ");
                                            int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                break;
                                        } while (true);
                                    }
                                    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                        return;
                                    }
                                    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
                                    out.write("\n      ");
                                    if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, pageContext))
                                        return;
                                    out.write("\n    ");
                                    int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                        break;
                                } while (true);
                            }
                            // Ends the header filter table. The handler is returned to its pool
                            // only when the page continues.
                            if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                return;
                            }
                            _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
                            out.write("\n\n    ");
                            out.write("<p/>\n    ");
                            if (_jspx_meth_fs_table_2(_jspx_th_fs_form_0, pageContext))
                                return;
                            out.write("\n    \n    ");
                            ContainerTag _jspx_th_fs_container_0 = (ContainerTag) _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id
                                    .get(ContainerTag.class);
                            _jspx_th_fs_container_0.setPageContext(pageContext);
                            _jspx_th_fs_container_0.setParent(_jspx_th_fs_form_0);
                            _jspx_th_fs_container_0.setId("docContainer");
                            _jspx_th_fs_container_0.setScrollable("yes");
                            _jspx_th_fs_container_0.setWidth("60%");
                            _jspx_th_fs_container_0.setScrollPercentage("50");
                            // The offset is passed as an int while the other container settings
                            // are strings. The container id is docContainer.
                            _jspx_th_fs_container_0.setScrollOffset(145);
                            if (_jspx_th_fs_container_0.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                do {
                                    out.write("\n      ");
                                    TableTag _jspx_th_fs_table_1 = (TableTag) _jspx_tagPool_fs_table_form
                                            .get(TableTag.class);
                                    _jspx_th_fs_table_1.setPageContext(pageContext);
                                    _jspx_th_fs_table_1.setParent(_jspx_th_fs_container_0);
                                    _jspx_th_fs_table_1.setForm("yes");
                                    if (_jspx_th_fs_table_1.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
                                            TrTag _jspx_th_fs_tr_20 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                                            _jspx_th_fs_tr_20.setPageContext(pageContext);
                                            _jspx_th_fs_tr_20.setParent(_jspx_th_fs_table_1);
                                            if (_jspx_th_fs_tr_20.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                do {
                                                    out.write("\n          ");
                                                    out.write("<td>\n            ");
                                                    TreeTag _jspx_th_fs_tree_0 = (TreeTag) _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes
                                                            .get(TreeTag.class);
                                                    _jspx_th_fs_tree_0.setPageContext(pageContext);
                                                    _jspx_th_fs_tree_0.setParent(_jspx_th_fs_tr_20);
                                                    _jspx_th_fs_tree_0.setCheckboxes("true");
                                                    _jspx_th_fs_tree_0.setDisableOnclick("true");
                                                    _jspx_th_fs_tree_0.setHighlight("false");
                                                    _jspx_th_fs_tree_0
                                                            .setSelectedCheckboxIcon("/static/images/mapXml.gif");
                                                    _jspx_th_fs_tree_0.setShowRoot("false");
                                                    int _jspx_eval_fs_tree_0 = _jspx_th_fs_tree_0
                                                            .doStartTag();
                                                    if (_jspx_eval_fs_tree_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                        if (_jspx_eval_fs_tree_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                                                            out = pageContext.pushBody();
                                                            _jspx_th_fs_tree_0
                                                                    .setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
                                                            _jspx_th_fs_tree_0.doInitBody();
                                                        }
                                                        do {
                                                            out
                                                                    .write("\n              ");
                                                            ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jspx_tagPool_c_forEach_var_items
                                                                    .get(ForEachTag.class);
                                                            _jspx_th_c_forEach_1
                                                                    .setPageContext(pageContext);
                                                            _jspx_th_c_forEach_1
                                                                    .setParent(_jspx_th_fs_tree_0);
                                                            _jspx_th_c_forEach_1.setVar("node");
                                                            _jspx_th_c_forEach_1
                                                                    .setItems("${taskConvertXmlNodeForm.nodeList}");
                                                            int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                                                            try {
                                                                if (_jspx_th_c_forEach_1.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                                    do {
                                                                        out
                                                                                .write("\n                ");
                                                                        NodeTag _jspx_th_fs_node_0 = (NodeTag) _jspx_tagPool_fs_node_object_nobody
                                                                                .get(NodeTag.class);
                                                                        _jspx_th_fs_node_0
                                                                                .setPageContext(pageContext);
                                                                        _jspx_th_fs_node_0
                                                                                .setParent(_jspx_th_c_forEach_1);
                                                                        // Each item in taskConvertXmlNodeForm.nodeList must
                                                                        // be a TreeNode. The forEach tag stores the current
                                                                        // item as the page attribute "node" (its var), and
                                                                        // it is read back here by that name. An item of any
                                                                        // other type throws ClassCastException, which is
                                                                        // handled by the catch block around this loop.
                                                                        _jspx_th_fs_node_0
                                                                                .setObject((TreeNode) pageContext
                                                                                        .getAttribute("node"));
                                                                        // The start result is ignored because this node tag
                                                                        // takes no body. Only doEndTag decides whether the
                                                                        // page goes on.
                                                                        _jspx_th_fs_node_0.doStartTag();
                                                                        if (_jspx_th_fs_node_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                                                                            return;
                                                                        _jspx_tagPool_fs_node_object_nobody
                                                                                .reuse(_jspx_th_fs_node_0);
                                                                        out
                                                                                .write("\n              ");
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
                                                                // Same unwinding as for the header filter loop: pop
                                                                // exactly the bodies pushed during this iteration so
                                                                // out points back at the tree's writer.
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
                                                            int evalDoAfterBody = _jspx_th_fs_tree_0
                                                                    .doAfterBody();
                                                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                                                break;
                                                        } while (true);
                                                        // Mirrors the pushBody decision made for the tree
                                                        // tag. The buffered node markup reaches the tree tag
                                                        // through its BodyContent.
                                                        if (_jspx_eval_fs_tree_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                                                            out = pageContext.popBody();
                                                        }
                                                    }
                                                    if (_jspx_th_fs_tree_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                        return;
                                                    }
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
                                    _jspx_tagPool_fs_table_form.reuse(_jspx_th_fs_table_1);
                                    out.write("\n    ");
                                    int evalDoAfterBody = _jspx_th_fs_container_0.doAfterBody();
                                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                        break;
                                } while (true);
                            }
                            // Ends the scrollable container that holds the node tree table.
                            if (_jspx_th_fs_container_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                return;
                            }
                            _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id
                                    .reuse(_jspx_th_fs_container_0);
                            out.write("\n    \n    ");
                            out.write("<p/>\n    ");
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
                                    if (_jspx_meth_fmt_message_32(_jspx_th_fs_table_3, pageContext))
                                        return;
                                    out.write("\n      ");
                                    out.write("</caption>\n      ");
                                    if (_jspx_meth_fs_tr_21(_jspx_th_fs_table_3, pageContext))
                                        return;
                                    out.write("\n      ");
                                    ChooseTag _jspx_th_c_choose_2 = (ChooseTag) _jspx_tagPool_c_choose
                                            .get(ChooseTag.class);
                                    _jspx_th_c_choose_2.setPageContext(pageContext);
                                    _jspx_th_c_choose_2.setParent(_jspx_th_fs_table_3);
                                    if (_jspx_th_c_choose_2.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                        do {
                                            out.write("\n        ");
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
                                                    // This handler comes from the same pool as the
                                                    // header filter loop. It may be the same instance,
                                                    // reconfigured here with a new var, items and
                                                    // varStatus.
                                                    ForEachTag _jspx_th_c_forEach_2 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items
                                                            .get(ForEachTag.class);
                                                    _jspx_th_c_forEach_2.setPageContext(pageContext);
                                                    _jspx_th_c_forEach_2.setParent(_jspx_th_c_otherwise_2);
                                                    // Each expression is exposed to the row helper as
                                                    // "element", with its loop status as "status".
                                                    _jspx_th_c_forEach_2.setVar("element");
                                                    _jspx_th_c_forEach_2
                                                            .setItems("${taskConvertXmlNodeForm.expressionList}");
                                                    _jspx_th_c_forEach_2.setVarStatus("status");
                                                    int[] _jspx_push_body_count_c_forEach_2 = new int[] { 0 };
                                                    try {
                                                        if (_jspx_th_c_forEach_2.doStartTag() != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                                                            do {
                                                                out.write("\n            ");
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
                                                        if (_jspx_th_c_forEach_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                                                            return;
                                                        }
                                                    } catch (Throwable _jspx_exception) {
                                                        // Same unwinding as for the header filter loop, for
                                                        // the expression rows.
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
                            int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                        // Mirrors the pushBody decision made for the form tag.
                        if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                            out = pageContext.popBody();
                        }
                    }
                    if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                        return;
                    }
                    _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
                    out.write("\n");
                    // The whole page body, script and form included, repeats only if the page tag
                    // asks for another pass.
                    int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
                // Pops only when a body was pushed at the start. This must stay in step with the
                // check before pushBody, or out ends up pointing at the wrong writer.
                if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = pageContext.popBody();
                }
            }
            if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
            }
            _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
            out.write("\n");
        } catch (Throwable t) {
            // When the exception was thrown, out may still be a pushed BodyContent. Error output
            // must go to the page's real writer.
            out = _jspx_out;
            // Discards the partial page still held in the buffer (8192 chars, set below) before
            // error handling runs. Output already flushed by autoflush has been sent and cannot be
            // taken back. An unbuffered writer (size 0) is skipped.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null)
                pageContext.handlePageException(t);
        } finally {
            if (_jspxFactory != null)
                _jspxFactory.releasePageContext(pageContext);
        }
    }
}
