/*
 * Renders the task archive editing page as an HTTP servlet: _jspService writes literal HTML and
 * drives a nested chain of custom and JSTL tag handlers. Most nested tags are run by private
 * _jspx_meth_ helpers that return true only when a handler's doEndTag answers SKIP_PAGE, and every
 * caller passes that true upward until _jspService returns and the response ends. The page holds a
 * breadcrumb trail, error and message areas, and a form named taskArchiveForm with hidden fields,
 * task settings rows, a tree of nodes and a table of per-element inputs keyed by loop position.
 * Handlers are borrowed from pools held in instance fields, returned after each use, and released
 * in _jspDestroy.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.CheckboxTag;
import com.ralreza.web.taglib.ContainerTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.IfErrorsTag;
import com.ralreza.web.taglib.IfMessagesTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.NodeTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TrTag;
import com.ralreza.web.taglib.TreeNode;
import com.ralreza.web.taglib.TreeTag;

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
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;
import org.apache.taglibs.standard.tag.el.fmt.ParamTag;

/**
 * Servlet for this page; HttpJspBase from the Jasper runtime routes each request to _jspService
 * and calls _jspDestroy when the servlet is destroyed, which is the only point where the tag pools
 * below are emptied.
 */
public class taskArchive_jsp extends HttpJspBase {

    /**
     * Returns the list held in the static _jspx_includes field, which is shared by every instance
     * of this page class.
     */
    public List getIncludes() {
        return _jspx_includes;
    }
    /**
     * Declared as a Vector, which satisfies the List return type of getIncludes; being static, one
     * list serves all instances.
     */
    private static Vector _jspx_includes;

    /**
     * Empties each of the tag handler pools declared below, one release call per pool field, so
     * idle handlers and their resources go when the page is unloaded. A pool field added later
     * needs its own release line here, or its idle handlers stay referenced until the instance
     * itself is collected.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl.release();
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
        _jspx_tagPool_fs_label_messageKey_nobody.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_value_type_name_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id.release();
        _jspx_tagPool_fs_table_form.release();
        _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes.release();
        _jspx_tagPool_c_forEach_var_items.release();
        _jspx_tagPool_fs_node_object_nobody.release();
        _jspx_tagPool_fs_checkbox_name_master_nobody.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_c_forEach_varStatus_var_items.release();
        _jspx_tagPool_fs_checkbox_value_name_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Each pool serves one combination of tag and set attributes, as the field name spells out, so
     * a handler taken from it is only ever reused with the same attribute setters, and each setter
     * overwrites the value left from the previous use. The argument 5 is the pool's capacity: get
     * hands out a stored idle handler or creates a new one, and reuse stores the handler back only
     * while fewer than five are held, releasing any extra.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_page_reloadUrl = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_href = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Serves the two bodied message tags in the breadcrumbs, whose bodies hold a parameter; the
     * plain bodiless messages use the separate key_nobody pool further down.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Breadcrumb with no attributes at all, used by the last breadcrumb whose label comes entirely
     * from its body.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_form_name = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Shared by every input that sets only type and name: the six hidden form fields, the
     * archiveDocument checkbox, and the per-row hidden namespaces field.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_table_width_form = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Header rows (header set to yes) share this pool: the settings title row, the tree section
     * title row and the column header row of the expression table.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr_header = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Plain rows with no attributes: the settings rows, the row around the tree, the empty-list
     * row and each expression row all draw from here.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_out_value_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_value_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * One of two SelectTag pools; this one is for the dropdown that sets editHref and
     * labelProperty, while the per-row dropdown, which sets labelMessageKeyProperty instead, uses
     * the pool declared further down.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Only one container on the page sets all five of these attributes, so this pool serves a
     * single handler per request.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_table_form = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Loop without varStatus, used for the tree nodes; the expression loop sets varStatus as well
     * and so has its own pool.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_forEach_var_items = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_node_object_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_checkbox_name_master_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * The choose, when and otherwise tags each have their own pool, because each is a different
     * handler class even though they work as one construct.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when_test = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_footer = new org.apache.jasper.runtime.TagHandlerPool(5);
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test = new org.apache.jasper.runtime.TagHandlerPool(5);
    /**
     * Shared by the remove, apply and save buttons, which all set action, messageKey and
     * accessKey.
     */
    private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);

    /**
     * Writes the whole page for one request. It fixes the content type, obtains a PageContext and
     * its writer, then opens the outer page tag and nests the form, tables, tree and expression
     * list inside it, calling helpers for most leaf tags. Any true from a helper or SKIP_PAGE from
     * an inline doEndTag makes the method return at once; the finally block still hands the
     * PageContext back to the factory.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {

        // Declared before the try so the catch and finally blocks can test them; they stay null
        // when setup fails early, and those blocks check for that.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        // Holds the page's base writer, because out is replaced whenever a tag pushes a
        // BodyContent; the error path restores out from here so it clears the top-level buffer
        // rather than a nested one.
        JspWriter _jspx_out = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // Set before the PageContext is created so the writer built for it uses ISO-8859-1
            // output.
            response.setContentType("text/html;charset=ISO-8859-1");
            // Arguments after the servlet, request and response: no error page URL, a session is
            // required, an 8192-character buffer, and autoflush on. With autoflush, output past
            // the buffer size is sent to the client instead of raising an overflow, which also
            // limits what the error path below can still clear.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            // None of these three results is kept; none of these objects is used later in this
            // method.
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            // The writer from the PageContext; out starts as this writer and is swapped for
            // BodyContent buffers while tags process their bodies.
            out = pageContext.getOut();
            _jspx_out = out;

      // Literal whitespace written ahead of the page tag's output.
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\n\n");

    // The outermost tag, with no parent and reloadUrl set to showTaskLists.do; every other tag on
    // the page sits inside it, directly or through helpers.
    PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl.get(PageTag.class);
    _jspx_th_fs_page_0.setPageContext(pageContext);
    _jspx_th_fs_page_0.setParent(null);
    _jspx_th_fs_page_0.setReloadUrl("showTaskLists.do");
    // The start result decides how the body runs: SKIP_BODY leaves it out, EVAL_BODY_INCLUDE
    // writes it straight to the current writer, and any other value pushes a BodyContent so the
    // tag gets the body text to process itself.
    int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
    if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE) {
        // pushBody swaps out for a new BodyContent; every write in this body lands in that buffer
        // until the matching popBody after the loop, and the buffer is handed to the tag before
        // doInitBody runs.
        out = pageContext.pushBody();
        _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_page_0.doInitBody();
      }
      // Runs the body once and again only while doAfterBody returns EVAL_BODY_AGAIN, so a tag
      // could make everything inside it appear more than once.
      do {
        out.write("\n    ");
        // Each helper returns true only when some handler it ran answered SKIP_PAGE from doEndTag;
        // returning here stops the page without running the tags that follow.
        if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext))
          return;
        out.write("\n    ");
        // The error and message tags set no attributes and have no body, so whatever they write is
        // decided entirely by their handlers.
        if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext))
          return;
        out.write("\n    ");
        if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, pageContext))
          return;
        out.write("\n    ");

    // The form is named taskArchiveForm, the same name used by the bean expressions throughout the
    // page; setParent links it to the page tag so nested handlers can reach it through getParent.
    FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
    _jspx_th_fs_form_0.setPageContext(pageContext);
    _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
    _jspx_th_fs_form_0.setName("taskArchiveForm");
    int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
    // Same body protocol as the page tag: a buffered start result pushes a BodyContent that must
    // be popped after the loop.
    if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_form_0.doInitBody();
      }
      do {
        out.write("\n        ");
        // Six hidden inputs named taskListReferenceName, taskListDisplayName, taskType, index, new
        // and taskReferenceName are written in this order; only type and name are set, so any
        // value written is up to the input handler.
        if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n        ");
        if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n        ");
        if (_jspx_meth_fs_input_2(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n        ");
        if (_jspx_meth_fs_input_3(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n        ");
        if (_jspx_meth_fs_input_4(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n        ");
        if (_jspx_meth_fs_input_5(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n      ");
        // Settings table: a title row followed by the task type, name, error handling, archive
        // document and database policy rows.
        if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n      ");
 // ----- Document elements -----
        out.write("<p>\n      ");
        // Small header-only table whose single cell titles the element selection below it.
        if (_jspx_meth_fs_table_1(_jspx_th_fs_form_0, pageContext))
          return;
        out.write("\n\n      ");

      // The container handler comes from the pool keyed on all five attributes it sets;
      // scrollOffset is passed as an int while the other four attributes are passed as strings.
      ContainerTag _jspx_th_fs_container_0 = (ContainerTag) _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id.get(ContainerTag.class);
      _jspx_th_fs_container_0.setPageContext(pageContext);
      _jspx_th_fs_container_0.setParent(_jspx_th_fs_form_0);
      _jspx_th_fs_container_0.setId("docContainer");
      _jspx_th_fs_container_0.setScrollable("yes");
      _jspx_th_fs_container_0.setWidth("60%");
      _jspx_th_fs_container_0.setScrollPercentage("50");
      _jspx_th_fs_container_0.setScrollOffset(145);
      // The container, the table inside it and its row test only for SKIP_BODY and never push a
      // body, so their body text goes to whatever writer is current, which is the form's buffer
      // when the form chose buffering.
      int _jspx_eval_fs_container_0 = _jspx_th_fs_container_0.doStartTag();
      if (_jspx_eval_fs_container_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n        ");

              // Table with only form set, hence its own pool rather than the width_form pool used
              // by the other three tables.
              TableTag _jspx_th_fs_table_2 = (TableTag) _jspx_tagPool_fs_table_form.get(TableTag.class);
              _jspx_th_fs_table_2.setPageContext(pageContext);
              _jspx_th_fs_table_2.setParent(_jspx_th_fs_container_0);
              _jspx_th_fs_table_2.setForm("yes");
              int _jspx_eval_fs_table_2 = _jspx_th_fs_table_2.doStartTag();
              if (_jspx_eval_fs_table_2 != Tag.SKIP_BODY) {
                do {
                  out.write("\n          ");

                      // This row's local reuses the name _jspx_th_fs_tr_2, which the helper
                      // _jspx_meth_fs_tr_2 also uses for a different row; the two are separate
                      // handlers taken from the same plain row pool.
                      TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                      _jspx_th_fs_tr_2.setPageContext(pageContext);
                      _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_2);
                      int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
                      if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
                        do {
                          out.write("\n            ");
                          // The row writes its own cell markup around the tree; the row handler
                          // does not add the td.
                          out.write("<td>\n              ");

                          // The tree receives five string attributes: checkboxes, disableOnclick,
                          // highlight, selectedCheckboxIcon and showRoot; their effect on the
                          // output is decided by the tree handler.
                          TreeTag _jspx_th_fs_tree_0 = (TreeTag) _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes.get(TreeTag.class);
                          _jspx_th_fs_tree_0.setPageContext(pageContext);
                          _jspx_th_fs_tree_0.setParent(_jspx_th_fs_tr_2);
                          _jspx_th_fs_tree_0.setCheckboxes("true");
                          _jspx_th_fs_tree_0.setDisableOnclick("true");
                          _jspx_th_fs_tree_0.setHighlight("false");
                          _jspx_th_fs_tree_0.setSelectedCheckboxIcon("/static/images/archive.gif");
                          _jspx_th_fs_tree_0.setShowRoot("false");
                          // Unlike the container around it, the tree may ask for its body
                          // buffered, so the pushBody and popBody pair is kept here.
                          int _jspx_eval_fs_tree_0 = _jspx_th_fs_tree_0.doStartTag();
                          if (_jspx_eval_fs_tree_0 != Tag.SKIP_BODY) {
                            if (_jspx_eval_fs_tree_0 != Tag.EVAL_BODY_INCLUDE) {
                              out = pageContext.pushBody();
                              _jspx_th_fs_tree_0.setBodyContent((BodyContent) out);
                              _jspx_th_fs_tree_0.doInitBody();
                            }
                            do {
                              out.write("\n                ");

                              // Loops over the tree's nodes, exposing each one as the page
                              // attribute node for the node tag in the body.
                              ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
                              _jspx_th_c_forEach_0.setPageContext(pageContext);
                              _jspx_th_c_forEach_0.setParent(_jspx_th_fs_tree_0);
                              _jspx_th_c_forEach_0.setVar("node");
                              // The items string is an EL expression that this JSTL EL tag
                              // evaluates itself when the loop starts; a null or empty collection
                              // gives no iterations and so no node tags.
                              _jspx_th_c_forEach_0.setItems("${taskArchiveForm.nodeList}");
                              // Counts bodies pushed inside the loop so the catch can pop them; a
                              // one-element array is used so helper methods could update the count
                              // by reference.
                              int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                              try {
                                int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                                if (_jspx_eval_c_forEach_0 != Tag.SKIP_BODY) {
                                  // Before each pass the loop has placed the current item in the
                                  // node attribute; doAfterBody moves to the next item and returns
                                  // EVAL_BODY_AGAIN while items remain.
                                  do {
                                    out.write("\n                  ");

                                    NodeTag _jspx_th_fs_node_0 = (NodeTag) _jspx_tagPool_fs_node_object_nobody.get(NodeTag.class);
                                    _jspx_th_fs_node_0.setPageContext(pageContext);
                                    _jspx_th_fs_node_0.setParent(_jspx_th_c_forEach_0);
                                    // Reads the node attribute set by the enclosing loop and casts
                                    // it to TreeNode; an item of any other type throws
                                    // ClassCastException, which the catch below passes to the
                                    // loop.
                                    _jspx_th_fs_node_0.setObject((TreeNode) pageContext.getAttribute("node"));
                                    _jspx_th_fs_node_0.doStartTag();
                                    if (_jspx_th_fs_node_0.doEndTag() == Tag.SKIP_PAGE)
                                      return;
                                    // Returned to its pool right after its end tag, so with a
                                    // capacity of five one handler can serve every iteration.
                                    _jspx_tagPool_fs_node_object_nobody.reuse(_jspx_th_fs_node_0);
                                    out.write("\n                ");
                                    int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                      break;
                                  } while (true);
                                }
                                // Returning here still runs the finally block, so the loop's
                                // doFinally and its return to the pool happen even when the page
                                // is cut short.
                                if (_jspx_th_c_forEach_0.doEndTag() == Tag.SKIP_PAGE)
                                  return;
                              } catch (Throwable _jspx_exception) {
                                // Pops exactly as many bodies as were counted, so out points again
                                // at the writer that was current before the loop, then passes the
                                // throwable to the loop's doCatch as the TryCatchFinally contract
                                // expects.
                                while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                                  out = pageContext.popBody();
                                _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                              } finally {
                                // Runs on every exit from the try, including the early return, so
                                // the loop always resets its state and goes back to its pool.
                                _jspx_th_c_forEach_0.doFinally();
                                _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
                              }
                              out.write("\n              ");
                              // The tree's body is the loop plus whitespace; doAfterBody decides
                              // whether that whole body is written again.
                              int evalDoAfterBody = _jspx_th_fs_tree_0.doAfterBody();
                              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                            } while (true);
                            // Pops only when this tag pushed a body; popping after
                            // EVAL_BODY_INCLUDE would remove the writer that belongs to an
                            // enclosing tag.
                            if (_jspx_eval_fs_tree_0 != Tag.EVAL_BODY_INCLUDE)
                              out = pageContext.popBody();
                          }
                          // doEndTag runs after popBody has restored the enclosing writer, so
                          // whatever the tree writes at the end, including any use of its buffered
                          // body, goes to the outer stream.
                          if (_jspx_th_fs_tree_0.doEndTag() == Tag.SKIP_PAGE)
                            return;
                          // Reached only when the page was not skipped; the tree handler is then
                          // stored back in the pool keyed on its five attributes.
                          _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes.reuse(_jspx_th_fs_tree_0);
                          out.write("\n            ");
                          out.write("</td>\n          ");
                          int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                            break;
                        } while (true);
                      }
                      // Row end; on SKIP_PAGE the whole service method returns from this depth,
                      // leaving the enclosing table and container unfinished.
                      if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE)
                        return;
                      _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
                      out.write("\n        ");
                      int evalDoAfterBody = _jspx_th_fs_table_2.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  // The table around the tree row ends here; the row and tree handlers have
                  // already gone back to their pools.
                  if (_jspx_th_fs_table_2.doEndTag() == Tag.SKIP_PAGE)
                    return;
                  _jspx_tagPool_fs_table_form.reuse(_jspx_th_fs_table_2);
                  out.write("\n      ");
                  int evalDoAfterBody = _jspx_th_fs_container_0.doAfterBody();
                  if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              // Closes the scrolling container; the table, row and tree inside it were already
              // finished.
              if (_jspx_th_fs_container_0.doEndTag() == Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id.reuse(_jspx_th_fs_container_0);
              out.write("\n\n      ");
              // A paragraph break separates the scrolling tree from the expression table that
              // follows.
              out.write("<p/>\n      ");

        // Third table taken from the width_form pool, after the settings table and the header
        // table; each use takes a handler that had the same two attributes set before.
        TableTag _jspx_th_fs_table_3 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
        _jspx_th_fs_table_3.setPageContext(pageContext);
        _jspx_th_fs_table_3.setParent(_jspx_th_fs_form_0);
        _jspx_th_fs_table_3.setForm("yes");
        _jspx_th_fs_table_3.setWidth("60%");
        int _jspx_eval_fs_table_3 = _jspx_th_fs_table_3.doStartTag();
        if (_jspx_eval_fs_table_3 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<caption>\n          ");
            // Caption text comes from the taskArchive.documentElementsToArchive message key,
            // written inside a literal caption element.
            if (_jspx_meth_fmt_message_7(_jspx_th_fs_table_3, pageContext))
              return;
            out.write("\n        ");
            out.write("</caption>\n        ");
            // Header row: a master checkbox column followed by element, data type and comment
            // titles, four columns in all.
            if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_3, pageContext))
              return;
            out.write("\n        ");

              // Exactly one branch follows: the empty-list row when expressionList is empty,
              // otherwise one row per expression.
              ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
              _jspx_th_c_choose_0.setPageContext(pageContext);
              _jspx_th_c_choose_0.setParent(_jspx_th_fs_table_3);
              int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
              if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
                do {
                  out.write("\n          ");
                  // The when helper must run first: when its test holds it writes the empty-list
                  // row and the choose parent records that a branch ran, so the otherwise below is
                  // refused and skips its body. Placing the otherwise first would let it claim the
                  // branch every time.
                  if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext))
                    return;
                  out.write("\n          ");

                  // Runs only if the when test failed, that is when expressionList holds at least
                  // one element.
                  OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
                  _jspx_th_c_otherwise_0.setPageContext(pageContext);
                  _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
                  int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
                  if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY) {
                    do {
                      out.write("\n            ");

                      // Loop over the expressions with var element and varStatus status; the row
                      // helpers read only status, not element.
                      ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                      _jspx_th_c_forEach_1.setPageContext(pageContext);
                      _jspx_th_c_forEach_1.setParent(_jspx_th_c_otherwise_0);
                      _jspx_th_c_forEach_1.setVar("element");
                      _jspx_th_c_forEach_1.setItems("${taskArchiveForm.expressionList}");
                      // status.index is the 0-based position of the current item, and the row
                      // helpers put it into field names: with three expressions the rows carry
                      // xpath[0], xpath[1] and xpath[2], and likewise for the other fields.
                      _jspx_th_c_forEach_1.setVarStatus("status");
                      // Handed to the row helper and from there to each field helper, so all of
                      // them share this one counter.
                      int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                      try {
                        int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
                        if (_jspx_eval_c_forEach_1 != Tag.SKIP_BODY) {
                          do {
                            out.write("\n              ");
                            // Writes one complete expression row per item; true means a handler
                            // inside it asked to skip the page.
                            if (_jspx_meth_fs_tr_10(_jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                              return;
                            out.write("\n            ");
                            int evalDoAfterBody = _jspx_th_c_forEach_1.doAfterBody();
                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                              break;
                          } while (true);
                        }
                        // Returning inside the try still goes through finally, so doFinally runs
                        // and the loop handler goes back to its pool before the method exits.
                        if (_jspx_th_c_forEach_1.doEndTag() == Tag.SKIP_PAGE)
                          return;
                      } catch (Throwable _jspx_exception) {
                        // Same recovery as the tree loop: restore out by popping counted bodies,
                        // then let the loop's doCatch deal with the throwable.
                        while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
                          out = pageContext.popBody();
                        _jspx_th_c_forEach_1.doCatch(_jspx_exception);
                      } finally {
                        // Every exit path resets the loop and returns it to the varStatus pool.
                        _jspx_th_c_forEach_1.doFinally();
                        _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_1);
                      }
                      out.write("\n          ");
                      int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  // The otherwise tag finishes and goes back to its pool only when the page was
                  // not skipped.
                  if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE)
                    return;
                  _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
                  out.write("\n        ");
                  int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                  if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              // The choose tag ends after both branches, whichever of them wrote output.
              if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
              out.write("\n        ");
              // Footer with the buttons, written after the choose so it appears below whichever
              // branch ran.
              if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_3, pageContext))
                return;
              out.write("\n      ");
              int evalDoAfterBody = _jspx_th_fs_table_3.doAfterBody();
              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
          }
          // Closes the expression table; its header row, choose and footer have already finished.
          if (_jspx_th_fs_table_3.doEndTag() == Tag.SKIP_PAGE)
            return;
          _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_3);
          out.write("\n    ");
          int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // Matches the pushBody done when the form asked for a buffered body; out returns to the
        // page tag's writer.
        if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE)
          out = pageContext.popBody();
      }
      // The form's end tag runs after popBody, so its closing output goes to the enclosing writer.
      if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE)
        return;
      _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
      out.write('\n');
      // The page tag's body is everything above from the breadcrumbs to the form; this decides
      // whether it is written again.
      int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
    // Restores the base writer if the page tag buffered its body, before its doEndTag writes the
    // final output.
    if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE)
      out = pageContext.popBody();
  }
  // SKIP_PAGE from the outermost tag skips only the trailing newline and the pool return below.
  if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE)
    return;
  _jspx_tagPool_fs_page_reloadUrl.reuse(_jspx_th_fs_page_0);
  out.write('\n');
} catch (Throwable t) {
// An exception can leave out pointing at a pushed BodyContent; restoring the base writer makes the
// buffer check and clear below act on the top-level output.
out = _jspx_out;
// Drops page output still held in the buffer so the error handling does not follow partial HTML;
// with a zero buffer there is nothing to drop, and anything already flushed by autoflush stays
// sent.
if (out != null && out.getBufferSize() != 0)
out.clearBuffer();
// Hands the throwable to the PageContext; when setup failed before a context existed there is
// nothing to hand it to, and the throwable is not passed on here.
if (pageContext != null) pageContext.handlePageException(t);
} finally {
// Always returns the PageContext to the factory, including after the early returns on SKIP_PAGE,
// because finally covers them; skipped only when getting the default factory itself failed.
if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
}
}

          /**
           * Runs the breadcrumb trail with its three breadcrumbs, returning true if any of them or
           * the trail itself asks to skip the page. Like every helper, it takes the parent tag and
           * the PageContext rather than a writer.
           */
          private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
                  throws Throwable {
          // Fetches the writer afresh because the caller may have pushed a BodyContent; getOut
          // returns whichever writer is currently on top, so literal text lands in the caller's
          // buffer.
          JspWriter out = _jspx_page_context.getOut();
          
            BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(BreadcrumbTrailTag.class);
            _jspx_th_fs_breadcrumbTrail_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_page_0);
            int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
            if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.SKIP_BODY) {
              if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.EVAL_BODY_INCLUDE) {
                // A buffered trail gets its breadcrumbs' output in this BodyContent, which it can
                // use when its end tag runs.
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_breadcrumbTrail_0.doInitBody();
              }
              do {
                out.write("\n        ");
                // Breadcrumbs are written in order: the task list overview, the current task list,
                // then the task.
                if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_breadcrumb_1(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_breadcrumb_2(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
                  return true;
                out.write("\n    ");
                int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              // Popped before doEndTag so the trail writes its final output to the writer that was
              // current when this helper began.
              if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
            // false tells the caller to keep rendering.
            return false;
          }
        
          /**
           * Bodiless breadcrumb whose messageKey taskLists.title and href showTaskLists.do are
           * both fixed strings, so nothing in it depends on the form.
           */
          private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
                  throws Throwable {
          // The writer is fetched and not kept, since this tag has no literal body text to write.
          _jspx_page_context.getOut();
          
            BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
            _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_fs_breadcrumbTrail_0);
            _jspx_th_fs_breadcrumb_0.setMessageKey("taskLists.title");
            _jspx_th_fs_breadcrumb_0.setHref("showTaskLists.do");
            _jspx_th_fs_breadcrumb_0.doStartTag();
            if (_jspx_th_fs_breadcrumb_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
            return false;
          }
        
          /**
           * Breadcrumb for the current task list; its label is the message written in its body
           * rather than a messageKey attribute.
           */
          private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_href.get(BreadcrumbTag.class);
            _jspx_th_fs_breadcrumb_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_breadcrumb_1.setParent(_jspx_th_fs_breadcrumbTrail_0);
            // The href text keeps the ${taskArchiveForm.taskListReferenceName} placeholder as
            // written; whether it becomes the task list's reference name is up to the breadcrumb
            // handler.
            _jspx_th_fs_breadcrumb_1.setHref("showTaskList.do?referenceName=${taskArchiveForm.taskListReferenceName}");
            int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
            if (_jspx_eval_fs_breadcrumb_1 != Tag.SKIP_BODY) {
              if (_jspx_eval_fs_breadcrumb_1 != Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_breadcrumb_1.setBodyContent((BodyContent) out);
                _jspx_th_fs_breadcrumb_1.doInitBody();
              }
              do {
                out.write("\n            ");
                // The message in the body supplies the label, built from key taskNew.taskListTitle
                // and one parameter.
                if (_jspx_meth_fmt_message_0(_jspx_th_fs_breadcrumb_1, _jspx_page_context))
                  return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_fs_breadcrumb_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              if (_jspx_eval_fs_breadcrumb_1 != Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            if (_jspx_th_fs_breadcrumb_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            // Stored back in the href-only breadcrumb pool, separate from the pool used by the
            // first breadcrumb.
            _jspx_tagPool_fs_breadcrumb_href.reuse(_jspx_th_fs_breadcrumb_1);
            return false;
          }
        
          /**
           * Formats the message for key taskNew.taskListTitle with the task list display name as
           * its parameter and writes it into the enclosing breadcrumb's body.
           */
          private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_breadcrumb_1, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
            _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_0.setParent(_jspx_th_fs_breadcrumb_1);
            _jspx_th_fmt_message_0.setKey("taskNew.taskListTitle");
            // MessageTag normally answers with a buffered body so nested param tags can add
            // arguments before doEndTag formats the message; the body's whitespace is not used as
            // the key here because key is set.
            int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
            if (_jspx_eval_fmt_message_0 != Tag.SKIP_BODY) {
              if (_jspx_eval_fmt_message_0 != Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fmt_message_0.setBodyContent((BodyContent) out);
                _jspx_th_fmt_message_0.doInitBody();
              }
              do {
                out.write("\n                ");
                // The param tag adds its value to this message's argument list; it writes no text
                // of its own.
                if (_jspx_meth_fmt_param_0(_jspx_th_fmt_message_0, _jspx_page_context))
                  return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_fmt_message_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              if (_jspx_eval_fmt_message_0 != Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            // The message is formatted and written here, after popBody, so it goes to the
            // breadcrumb's writer with the collected argument filled in.
            if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
            return false;
          }
        
          /**
           * Adds taskArchiveForm.taskListDisplayName as the first argument, {0}, of the enclosing
           * message; with a pattern such as "Task list {0}" and a display name Nightly, the
           * message prints "Task list Nightly".
           */
          private boolean _jspx_meth_fmt_param_0(Tag _jspx_th_fmt_message_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ParamTag _jspx_th_fmt_param_0 = (ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(ParamTag.class);
            _jspx_th_fmt_param_0.setPageContext(_jspx_page_context);
            _jspx_th_fmt_param_0.setParent(_jspx_th_fmt_message_0);
            // Unlike the custom tags, this JSTL EL tag evaluates the expression string itself when
            // it runs.
            _jspx_th_fmt_param_0.setValue("${taskArchiveForm.taskListDisplayName}");
            _jspx_th_fmt_param_0.doStartTag();
            if (_jspx_th_fmt_param_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
            return false;
          }
        
          /**
           * Last breadcrumb, for the task itself; it sets no attributes and takes its label
           * entirely from the message in its body.
           */
          private boolean _jspx_meth_fs_breadcrumb_2(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            BreadcrumbTag _jspx_th_fs_breadcrumb_2 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb.get(BreadcrumbTag.class);
            _jspx_th_fs_breadcrumb_2.setPageContext(_jspx_page_context);
            _jspx_th_fs_breadcrumb_2.setParent(_jspx_th_fs_breadcrumbTrail_0);
            int _jspx_eval_fs_breadcrumb_2 = _jspx_th_fs_breadcrumb_2.doStartTag();
            if (_jspx_eval_fs_breadcrumb_2 != Tag.SKIP_BODY) {
              if (_jspx_eval_fs_breadcrumb_2 != Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_breadcrumb_2.setBodyContent((BodyContent) out);
                _jspx_th_fs_breadcrumb_2.doInitBody();
              }
              do {
                out.write("\n            ");
                // The body message uses key task.task with the task display name as parameter.
                if (_jspx_meth_fmt_message_1(_jspx_th_fs_breadcrumb_2, _jspx_page_context))
                  return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_fs_breadcrumb_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              if (_jspx_eval_fs_breadcrumb_2 != Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            if (_jspx_th_fs_breadcrumb_2.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_breadcrumb.reuse(_jspx_th_fs_breadcrumb_2);
            return false;
          }
        
          /**
           * Formats key task.task with one parameter, following the same buffered-body pattern as
           * the task list message above.
           */
          private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_breadcrumb_2, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
            _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_1.setParent(_jspx_th_fs_breadcrumb_2);
            _jspx_th_fmt_message_1.setKey("task.task");
            int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
            if (_jspx_eval_fmt_message_1 != Tag.SKIP_BODY) {
              if (_jspx_eval_fmt_message_1 != Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fmt_message_1.setBodyContent((BodyContent) out);
                _jspx_th_fmt_message_1.doInitBody();
              }
              do {
                out.write("\n                ");
                // Supplies taskArchiveForm.taskDisplayName as the argument before this message's
                // end tag formats it.
                if (_jspx_meth_fmt_param_1(_jspx_th_fmt_message_1, _jspx_page_context))
                  return true;
                out.write("\n            ");
                int evalDoAfterBody = _jspx_th_fmt_message_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              if (_jspx_eval_fmt_message_1 != Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_1);
            return false;
          }
        
          /**
           * Adds the task display name as argument {0} of the task.task message; like the other
           * param it produces no output itself.
           */
          private boolean _jspx_meth_fmt_param_1(Tag _jspx_th_fmt_message_1, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ParamTag _jspx_th_fmt_param_1 = (ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(ParamTag.class);
            _jspx_th_fmt_param_1.setPageContext(_jspx_page_context);
            _jspx_th_fmt_param_1.setParent(_jspx_th_fmt_message_1);
            _jspx_th_fmt_param_1.setValue("${taskArchiveForm.taskDisplayName}");
            _jspx_th_fmt_param_1.doStartTag();
            if (_jspx_th_fmt_param_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_1);
            return false;
          }
        
          /**
           * Error area placed between the breadcrumbs and the messages; no attributes are set, so
           * what it writes depends on the handler alone.
           */
          private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
            _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
            _jspx_th_fs_ifErrors_0.doStartTag();
            if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
            return false;
          }
        
          /**
           * Message area following the error area; its handler decides whether anything appears.
           */
          private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            IfMessagesTag _jspx_th_fs_ifMessages_0 = (IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(IfMessagesTag.class);
            _jspx_th_fs_ifMessages_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
            _jspx_th_fs_ifMessages_0.doStartTag();
            if (_jspx_th_fs_ifMessages_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
            return false;
          }
        
          /**
           * Hidden field named taskListReferenceName, first of the six hidden inputs inside the
           * form.
           */
          private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_input_0.setType("hidden");
            _jspx_th_fs_input_0.setName("taskListReferenceName");
            _jspx_th_fs_input_0.doStartTag();
            if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
            return false;
          }
        
          /**
           * Hidden field taskListDisplayName; it shares the type_name pool with the other hidden
           * inputs because all set only type and name.
           */
          private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_input_1.setType("hidden");
            _jspx_th_fs_input_1.setName("taskListDisplayName");
            _jspx_th_fs_input_1.doStartTag();
            if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
            return false;
          }
        
          /**
           * Hidden field taskType; the same value is also shown as text in the task type row of
           * the settings table.
           */
          private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_2.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_input_2.setType("hidden");
            _jspx_th_fs_input_2.setName("taskType");
            _jspx_th_fs_input_2.doStartTag();
            if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
            return false;
          }
        
          /**
           * Hidden field named index.
           */
          private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_3.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_input_3.setType("hidden");
            _jspx_th_fs_input_3.setName("index");
            _jspx_th_fs_input_3.doStartTag();
            if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
            return false;
          }
        
          /**
           * Hidden field named new.
           */
          private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_4.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_input_4.setType("hidden");
            _jspx_th_fs_input_4.setName("new");
            _jspx_th_fs_input_4.doStartTag();
            if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_4);
            return false;
          }
        
          /**
           * Hidden field taskReferenceName, the last hidden input written before the settings
           * table.
           */
          private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_5.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_5.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_input_5.setType("hidden");
            _jspx_th_fs_input_5.setName("taskReferenceName");
            _jspx_th_fs_input_5.doStartTag();
            if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
            return false;
          }
        
          /**
           * Settings table with form set and width 60%; its six rows are written in a fixed order,
           * and a true from any row stops the table early.
           */
          private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
            _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_table_0.setForm("yes");
            _jspx_th_fs_table_0.setWidth("60%");
            int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
            if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
              do {
                out.write("\n        ");
                // Row order matches the markup: title, task type, name, error handling, archive
                // document, database policy.
                if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, _jspx_page_context))
                  return true;
                out.write("\n      ");
                int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
            return false;
          }
        
          /**
           * Title row with header set; the single th spans two columns to cover the label and
           * value columns of the rows below.
           */
          private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
            _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
            _jspx_th_fs_tr_0.setHeader("yes");
            int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
            if (_jspx_eval_fs_tr_0 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<th colspan=\"2\">\n            ");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_0, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</th>\n        ");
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
           * Writes the text for key taskArchive.title in the title cell; bodiless, so it uses the
           * key_nobody pool.
           */
          private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_0);
            _jspx_th_fmt_message_2.setKey("taskArchive.title");
            _jspx_th_fmt_message_2.doStartTag();
            if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
            return false;
          }
        
          /**
           * Read-only row: the task type label beside the task type value printed with c:out, with
           * no input field.
           */
          private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
            _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
            int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
            if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<td class=\"nowrap\">\n            ");
                if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</td>\n          ");
                out.write("<td class=\"nowrap\">\n            ");
                if (_jspx_meth_c_out_0(_jspx_th_fs_tr_1, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</td>\n        ");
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
           * Label showing message task.taskType; it sets no inputName, unlike the labels of
           * editable rows.
           */
          private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
            _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_1);
            _jspx_th_fs_label_0.setMessageKey("task.taskType");
            _jspx_th_fs_label_0.doStartTag();
            if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_0);
            return false;
          }
        
          /**
           * Prints taskArchiveForm.taskType; c:out escapes XML characters by default, so a value
           * containing < or & is written as entities, and a null value prints nothing because no
           * default is set.
           */
          private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
            _jspx_th_c_out_0.setPageContext(_jspx_page_context);
            _jspx_th_c_out_0.setParent(_jspx_th_fs_tr_1);
            _jspx_th_c_out_0.setValue("${taskArchiveForm.taskType}");
            _jspx_th_c_out_0.doStartTag();
            if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
            return false;
          }
        
          /**
           * Name row: a required label, a large text input and the error slot for the same field,
           * all tied by the name taskDisplayName.
           */
          private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
            _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
            int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
            if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
              do {
                out.write("\n            ");
                out.write("<td class=\"nowrap\">\n                ");
                if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_2, _jspx_page_context))
                  return true;
                out.write("\n            ");
                out.write("</td>\n            ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_2, _jspx_page_context))
                  return true;
                out.write("\n                ");
                if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_2, _jspx_page_context))
                  return true;
                out.write("\n            ");
                out.write("</td>\n        ");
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
           * Label with messageKey task.name marked required and tied to the input named
           * taskDisplayName.
           */
          private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
            _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_2);
            _jspx_th_fs_label_1.setMessageKey("task.name");
            _jspx_th_fs_label_1.setRequired("yes");
            _jspx_th_fs_label_1.setInputName("taskDisplayName");
            _jspx_th_fs_label_1.doStartTag();
            if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
            return false;
          }
        
          /**
           * Large text input named taskDisplayName, the field the label and error tag in this row
           * refer to.
           */
          private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_6 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_6.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_2);
            _jspx_th_fs_input_6.setType("text");
            _jspx_th_fs_input_6.setName("taskDisplayName");
            _jspx_th_fs_input_6.setSize("large");
            _jspx_th_fs_input_6.doStartTag();
            if (_jspx_th_fs_input_6.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_6);
            return false;
          }
        
          /**
           * Error slot placed right after the input it belongs to, keyed on inputName
           * taskDisplayName.
           */
          private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
            _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_2);
            _jspx_th_fs_error_0.setInputName("taskDisplayName");
            _jspx_th_fs_error_0.doStartTag();
            if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
            return false;
          }
        
          /**
           * Error handling row: a label followed by two radio buttons, each followed by its own
           * message text.
           */
          private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
            _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
            int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
            if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<td class=\"nowrap\">\n            ");
                if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_3, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</td>\n          ");
                out.write("<td class=\"nowrap\">\n            ");
                if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_3, _jspx_page_context))
                  return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_3, _jspx_page_context))
                  return true;
                out.write("\n            ");
                if (_jspx_meth_fs_input_8(_jspx_th_fs_tr_3, _jspx_page_context))
                  return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_3, _jspx_page_context))
                  return true;
                out.write("\n          ");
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
           * Label with messageKey task.onError tied to the radio group named onError.
           */
          private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
            _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
            _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_3);
            _jspx_th_fs_label_2.setMessageKey("task.onError");
            _jspx_th_fs_label_2.setInputName("onError");
            _jspx_th_fs_label_2.doStartTag();
            if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
            return false;
          }
        
          /**
           * First radio of the onError group with value 0; the message task.logHalt written just
           * after it labels this choice.
           */
          private boolean _jspx_meth_fs_input_7(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_7 = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_7.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_3);
            _jspx_th_fs_input_7.setType("radio");
            _jspx_th_fs_input_7.setName("onError");
            _jspx_th_fs_input_7.setValue("0");
            _jspx_th_fs_input_7.doStartTag();
            if (_jspx_th_fs_input_7.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_7);
            return false;
          }
        
          /**
           * Text for key task.logHalt, shown beside the radio with value 0.
           */
          private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_3);
            _jspx_th_fmt_message_3.setKey("task.logHalt");
            _jspx_th_fmt_message_3.doStartTag();
            if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
            return false;
          }
        
          /**
           * Second radio of the group with value 1; both radios share the name onError, so a
           * submit carries a single value, 0 or 1.
           */
          private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_8 = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_8.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_3);
            _jspx_th_fs_input_8.setType("radio");
            _jspx_th_fs_input_8.setName("onError");
            _jspx_th_fs_input_8.setValue("1");
            _jspx_th_fs_input_8.doStartTag();
            if (_jspx_th_fs_input_8.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_8);
            return false;
          }
        
          /**
           * Text for key task.logContinue, shown beside the radio with value 1.
           */
          private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_3);
            _jspx_th_fmt_message_4.setKey("task.logContinue");
            _jspx_th_fmt_message_4.doStartTag();
            if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
            return false;
          }
        
          /**
           * One cell spanning both columns with the archiveDocument checkbox and its caption text.
           */
          private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
            _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
            int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
            if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<td class=\"nowrap\" colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_9(_jspx_th_fs_tr_4, _jspx_page_context))
                  return true;
                out.write("\n            ");
                if (_jspx_meth_fmt_message_5(_jspx_th_fs_tr_4, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</td>\n        ");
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
           * Checkbox named archiveDocument; it uses the type_name pool since, like the hidden
           * fields, it sets only type and name.
           */
          private boolean _jspx_meth_fs_input_9(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
            _jspx_th_fs_input_9.setPageContext(_jspx_page_context);
            _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_4);
            _jspx_th_fs_input_9.setType("checkbox");
            _jspx_th_fs_input_9.setName("archiveDocument");
            _jspx_th_fs_input_9.doStartTag();
            if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_9);
            return false;
          }
        
          /**
           * Caption for the checkbox from key taskArchive.archiveXmlDocument.
           */
          private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_4);
            _jspx_th_fmt_message_5.setKey("taskArchive.archiveXmlDocument");
            _jspx_th_fmt_message_5.doStartTag();
            if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
            return false;
          }
        
          /**
           * Database policy row: label, dropdown and the error slot for the field named
           * databasePolicy.
           */
          private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
            _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
            int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
            if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_5, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</td>\n          ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_5, _jspx_page_context))
                  return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_5, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</td>\n        ");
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
           * Label with messageKey taskArchive.databasePolicy tied to the databasePolicy dropdown.
           */
          private boolean _jspx_meth_fs_label_3(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            LabelTag _jspx_th_fs_label_3 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
            _jspx_th_fs_label_3.setPageContext(_jspx_page_context);
            _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_5);
            _jspx_th_fs_label_3.setMessageKey("taskArchive.databasePolicy");
            _jspx_th_fs_label_3.setInputName("databasePolicy");
            _jspx_th_fs_label_3.doStartTag();
            if (_jspx_th_fs_label_3.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
            return false;
          }
        
          /**
           * Dropdown named databasePolicy filled from taskArchiveForm.databasePolicyDropdown; each
           * item's first property gives the option value and its second the shown text, which
           * suits pair-like items.
           */
          private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
            _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_5);
            _jspx_th_fs_select_0.setName("databasePolicy");
            _jspx_th_fs_select_0.setCollection("${taskArchiveForm.databasePolicyDropdown}");
            _jspx_th_fs_select_0.setValueProperty("first");
            _jspx_th_fs_select_0.setLabelProperty("second");
            // A fixed path ending in referenceName= with no value attached here; the select
            // handler receives it as is.
            _jspx_th_fs_select_0.setEditHref("/showDataSource.do?referenceName=");
            _jspx_th_fs_select_0.doStartTag();
            if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_0);
            return false;
          }
        
          /**
           * Error slot for databasePolicy, placed after the dropdown in the same cell.
           */
          private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
            _jspx_th_fs_error_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_5);
            _jspx_th_fs_error_1.setInputName("databasePolicy");
            _jspx_th_fs_error_1.doStartTag();
            if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
            return false;
          }
        
          /**
           * Header-only table with one title row; it shares the width_form pool and attribute
           * values with the settings table.
           */
          private boolean _jspx_meth_fs_table_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TableTag _jspx_th_fs_table_1 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
            _jspx_th_fs_table_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_table_1.setParent(_jspx_th_fs_form_0);
            _jspx_th_fs_table_1.setForm("yes");
            _jspx_th_fs_table_1.setWidth("60%");
            int _jspx_eval_fs_table_1 = _jspx_th_fs_table_1.doStartTag();
            if (_jspx_eval_fs_table_1 != Tag.SKIP_BODY) {
              do {
                out.write("\n        ");
                if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_1, _jspx_page_context))
                  return true;
                out.write("\n      ");
                int evalDoAfterBody = _jspx_th_fs_table_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            if (_jspx_th_fs_table_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_1);
            return false;
          }
        
          /**
           * Header row with a single th, which holds the selection title.
           */
          private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_1, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
            _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_1);
            _jspx_th_fs_tr_6.setHeader("yes");
            int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
            if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<th>\n            ");
                if (_jspx_meth_fmt_message_6(_jspx_th_fs_tr_6, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</th>\n        ");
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
           * Text for key taskArchive.selectElementsToArchive.
           */
          private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_6.setParent(_jspx_th_fs_tr_6);
            _jspx_th_fmt_message_6.setKey("taskArchive.selectElementsToArchive");
            _jspx_th_fmt_message_6.doStartTag();
            if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
            return false;
          }
        
          /**
           * Caption text for the expression table, written between the literal caption tags in
           * _jspService.
           */
          private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_7.setParent(_jspx_th_fs_table_3);
            _jspx_th_fmt_message_7.setKey("taskArchive.documentElementsToArchive");
            _jspx_th_fmt_message_7.doStartTag();
            if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
            return false;
          }
        
          /**
           * Column header row: an 18-pixel-wide checkbox column followed by element, data type and
           * comment titles, which together set the four columns the empty-list row spans.
           */
          private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
            _jspx_th_fs_tr_8.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_3);
            _jspx_th_fs_tr_8.setHeader("yes");
            int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
            if (_jspx_eval_fs_tr_8 != Tag.SKIP_BODY) {
              do {
                out.write("\n          ");
                out.write("<th width=\"18\">\n            ");
                if (_jspx_meth_fs_checkbox_0(_jspx_th_fs_tr_8, _jspx_page_context))
                  return true;
                out.write("\n          ");
                out.write("</th>\n          ");
                out.write("<th>");
                if (_jspx_meth_fmt_message_8(_jspx_th_fs_tr_8, _jspx_page_context))
                  return true;
                out.write("</th>\n          ");
                out.write("<th>");
                if (_jspx_meth_fmt_message_9(_jspx_th_fs_tr_8, _jspx_page_context))
                  return true;
                out.write("</th>\n          ");
                out.write("<th>");
                if (_jspx_meth_fmt_message_10(_jspx_th_fs_tr_8, _jspx_page_context))
                  return true;
                out.write("</th>\n        ");
                int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            if (_jspx_th_fs_tr_8.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_8);
            return false;
          }
        
          /**
           * Master checkbox named selectedExpressions, the same name the per-row checkboxes use,
           * with master set to yes.
           */
          private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_nobody.get(CheckboxTag.class);
            _jspx_th_fs_checkbox_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_checkbox_0.setParent(_jspx_th_fs_tr_8);
            _jspx_th_fs_checkbox_0.setName("selectedExpressions");
            _jspx_th_fs_checkbox_0.setMaster("yes");
            _jspx_th_fs_checkbox_0.doStartTag();
            if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_checkbox_name_master_nobody.reuse(_jspx_th_fs_checkbox_0);
            return false;
          }
        
          /**
           * Title of the element column, key taskArchive.element.
           */
          private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_8 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_8.setParent(_jspx_th_fs_tr_8);
            _jspx_th_fmt_message_8.setKey("taskArchive.element");
            _jspx_th_fmt_message_8.doStartTag();
            if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
            return false;
          }
        
          /**
           * Title of the data type column, key taskArchive.dataType.
           */
          private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_9 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_9.setParent(_jspx_th_fs_tr_8);
            _jspx_th_fmt_message_9.setKey("taskArchive.dataType");
            _jspx_th_fmt_message_9.doStartTag();
            if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
            return false;
          }
        
          /**
           * Title of the comment column, key taskArchive.comment.
           */
          private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_10 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_10.setParent(_jspx_th_fs_tr_8);
            _jspx_th_fmt_message_10.setKey("taskArchive.comment");
            _jspx_th_fmt_message_10.doStartTag();
            if (_jspx_th_fmt_message_10.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
            return false;
          }
        
          /**
           * The empty branch of the choose; its test is the exact negation of the footer's c:if
           * test, so the remove button appears only when this branch does not.
           */
          private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
            _jspx_th_c_when_0.setPageContext(_jspx_page_context);
            _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
            // The empty operator is true for a null list as well as one with no elements, so a
            // missing expressionList also shows the empty row.
            _jspx_th_c_when_0.setTest("${empty taskArchiveForm.expressionList}");
            int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
            if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
              do {
                out.write("\n            ");
                if (_jspx_meth_fs_tr_9(_jspx_th_c_when_0, _jspx_page_context))
                  return true;
                out.write("\n          ");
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
           * One row with a single cell spanning all four header columns, holding the empty-list
           * message.
           */
          private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
            _jspx_th_fs_tr_9.setPageContext(_jspx_page_context);
            _jspx_th_fs_tr_9.setParent(_jspx_th_c_when_0);
            int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
            if (_jspx_eval_fs_tr_9 != Tag.SKIP_BODY) {
              do {
                out.write("\n              ");
                out.write("<td colspan=\"4\">");
                if (_jspx_meth_fmt_message_11(_jspx_th_fs_tr_9, _jspx_page_context))
                  return true;
                out.write("</td>\n            ");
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
           * Text for key common.emptyList shown when there are no expressions.
           */
          private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            MessageTag _jspx_th_fmt_message_11 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
            _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
            _jspx_th_fmt_message_11.setParent(_jspx_th_fs_tr_9);
            _jspx_th_fmt_message_11.setKey("common.emptyList");
            _jspx_th_fmt_message_11.doStartTag();
            if (_jspx_th_fmt_message_11.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
            return false;
          }
        
          /**
           * Writes one expression row: selection checkbox, XPath text input, data type dropdown,
           * comment input, then a hidden namespaces field. The push count array is taken and
           * passed to each field helper.
           */
          private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context,
                  int[] _jspx_push_body_count_c_forEach_1) throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
                  TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                  _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
                  _jspx_th_fs_tr_10.setParent(_jspx_th_c_forEach_1);
                  int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
                  if (_jspx_eval_fs_tr_10 != Tag.SKIP_BODY) {
                    do {
                      out.write("\n                ");
                      out.write("<td>\n                  ");
                      // Cells are written in the same order as the header columns: checkbox,
                      // element, data type, comment.
                      if (_jspx_meth_fs_checkbox_1(_jspx_th_fs_tr_10, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                        return true;
                      out.write("\n                ");
                      out.write("</td>\n                ");
                      out.write("<td>\n                  ");
                      if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_10, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                        return true;
                      out.write("\n                ");
                      out.write("</td>\n                ");
                      out.write("<td>\n                  ");
                      if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_10, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                        return true;
                      out.write("\n                ");
                      out.write("</td>\n                ");
                      out.write("<td>\n                  ");
                      if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_10, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                        return true;
                      out.write("\n                ");
                      out.write("</td>\n                ");
                      // The hidden namespaces field follows the last cell, so it is written inside
                      // the row but outside any td.
                      if (_jspx_meth_fs_input_12(_jspx_th_fs_tr_10, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                        return true;
                      out.write("\n              ");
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
                   * Row checkbox named selectedExpressions whose value is the loop's index, so
                   * checking the second row submits 1.
                   */
                  private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context,
                          int[] _jspx_push_body_count_c_forEach_1) throws Throwable {
                  _jspx_page_context.getOut();
                  
                    CheckboxTag _jspx_th_fs_checkbox_1 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
                    _jspx_th_fs_checkbox_1.setPageContext(_jspx_page_context);
                    _jspx_th_fs_checkbox_1.setParent(_jspx_th_fs_tr_10);
                    _jspx_th_fs_checkbox_1.setName("selectedExpressions");
                    _jspx_th_fs_checkbox_1.setValue("${status.index}");
                    _jspx_th_fs_checkbox_1.doStartTag();
                    if (_jspx_th_fs_checkbox_1.doEndTag() == Tag.SKIP_PAGE)
                      return true;
                    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_1);
                    return false;
                }
              
                  /**
                   * Large text input named xpath[${status.index}]; for the item at index 2 the
                   * name reads xpath[2] once the index is filled in, pairing it with dataType[2]
                   * and comment[2] in the same row.
                   */
                  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context,
                          int[] _jspx_push_body_count_c_forEach_1) throws Throwable {
                  _jspx_page_context.getOut();
                  
                    InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
                    _jspx_th_fs_input_10.setPageContext(_jspx_page_context);
                    _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_10);
                    _jspx_th_fs_input_10.setName("xpath[${status.index}]");
                    _jspx_th_fs_input_10.setType("text");
                    _jspx_th_fs_input_10.setSize("large");
                    _jspx_th_fs_input_10.doStartTag();
                    if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE)
                      return true;
                    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_10);
                    return false;
                }
              
                  /**
                   * Per-row dropdown named dataType[${status.index}] filled from
                   * dataTypesDropdown; unlike the database policy dropdown, the second property is
                   * treated as a message key for the label instead of the label itself.
                   */
                  private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context,
                          int[] _jspx_push_body_count_c_forEach_1) throws Throwable {
                  _jspx_page_context.getOut();
                  
                    SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(SelectTag.class);
                    _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
                    _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_10);
                    _jspx_th_fs_select_1.setName("dataType[${status.index}]");
                    _jspx_th_fs_select_1.setCollection("${taskArchiveForm.dataTypesDropdown}");
                    _jspx_th_fs_select_1.setValueProperty("first");
                    _jspx_th_fs_select_1.setLabelMessageKeyProperty("second");
                    _jspx_th_fs_select_1.doStartTag();
                    if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE)
                      return true;
                    _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_1);
                    return false;
                }
              
                  /**
                   * Medium text input named comment[${status.index}], the fourth column of the
                   * row.
                   */
                  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context,
                          int[] _jspx_push_body_count_c_forEach_1) throws Throwable {
                  _jspx_page_context.getOut();
                  
                    InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
                    _jspx_th_fs_input_11.setPageContext(_jspx_page_context);
                    _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_10);
                    _jspx_th_fs_input_11.setName("comment[${status.index}]");
                    _jspx_th_fs_input_11.setType("text");
                    _jspx_th_fs_input_11.setSize("medium");
                    _jspx_th_fs_input_11.doStartTag();
                    if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE)
                      return true;
                    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_11);
                    return false;
                }
              
                  /**
                   * Hidden field namespaces[${status.index}], indexed like the visible fields of
                   * the same row; it sets only type and name.
                   */
                  private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context,
                          int[] _jspx_push_body_count_c_forEach_1) throws Throwable {
                  _jspx_page_context.getOut();
                  
                    InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
                    _jspx_th_fs_input_12.setPageContext(_jspx_page_context);
                    _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_10);
                    _jspx_th_fs_input_12.setType("hidden");
                    _jspx_th_fs_input_12.setName("namespaces[${status.index}]");
                    _jspx_th_fs_input_12.doStartTag();
                    if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE)
                      return true;
                    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_12);
                    return false;
                }
              
          /**
           * Footer of the expression table: the remove button when expressions exist, then apply
           * and save, always in that order.
           */
          private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
            _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_3);
            int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
            if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
              // The footer may buffer its body, in which case the buttons are written into a
              // BodyContent the footer handles before its end tag.
              if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                _jspx_th_fs_footer_0.doInitBody();
              }
              do {
                out.write("\n          ");
                if (_jspx_meth_c_if_0(_jspx_th_fs_footer_0, _jspx_page_context))
                  return true;
                out.write("\n          ");
                if (_jspx_meth_fs_button_1(_jspx_th_fs_footer_0, _jspx_page_context))
                  return true;
                out.write("\n          ");
                if (_jspx_meth_fs_button_2(_jspx_th_fs_footer_0, _jspx_page_context))
                  return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
              if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
            }
            if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
            return false;
          }
        
          /**
           * Writes the remove button only when expressionList is not empty; otherwise the body is
           * skipped and nothing is written.
           */
          private boolean _jspx_meth_c_if_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
                  throws Throwable {
          JspWriter out = _jspx_page_context.getOut();
          
            IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
            _jspx_th_c_if_0.setPageContext(_jspx_page_context);
            _jspx_th_c_if_0.setParent(_jspx_th_fs_footer_0);
            _jspx_th_c_if_0.setTest("${!empty taskArchiveForm.expressionList}");
            int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
            if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
              do {
                out.write("\n            ");
                if (_jspx_meth_fs_button_0(_jspx_th_c_if_0, _jspx_page_context))
                  return true;
                out.write("\n          ");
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
           * Remove button posting to removeArchiveElement.do; shown only inside the c:if above.
           */
          private boolean _jspx_meth_fs_button_0(Tag _jspx_th_c_if_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
            _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
            _jspx_th_fs_button_0.setParent(_jspx_th_c_if_0);
            _jspx_th_fs_button_0.setAction("removeArchiveElement.do");
            _jspx_th_fs_button_0.setMessageKey("common.button.remove");
            _jspx_th_fs_button_0.setAccessKey("common.accessKey.remove");
            _jspx_th_fs_button_0.doStartTag();
            if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
            return false;
          }
        
          /**
           * Apply button posting to applyTaskArchive.do, with common.button.apply as its label key
           * and common.accessKey.apply as its access key.
           */
          private boolean _jspx_meth_fs_button_1(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
            _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
            _jspx_th_fs_button_1.setParent(_jspx_th_fs_footer_0);
            _jspx_th_fs_button_1.setAction("applyTaskArchive.do");
            _jspx_th_fs_button_1.setMessageKey("common.button.apply");
            _jspx_th_fs_button_1.setAccessKey("common.accessKey.apply");
            _jspx_th_fs_button_1.doStartTag();
            if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
            return false;
          }
        
          /**
           * Save button whose action string keeps the placeholder for
           * taskArchiveForm.taskListReferenceName after referenceName=; the button handler
           * receives the text as is.
           */
          private boolean _jspx_meth_fs_button_2(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
                  throws Throwable {
          _jspx_page_context.getOut();
          
            ButtonTag _jspx_th_fs_button_2 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
            _jspx_th_fs_button_2.setPageContext(_jspx_page_context);
            _jspx_th_fs_button_2.setParent(_jspx_th_fs_footer_0);
            _jspx_th_fs_button_2.setAction("saveTaskArchive.do?referenceName=${taskArchiveForm.taskListReferenceName}");
            _jspx_th_fs_button_2.setMessageKey("common.button.save");
            _jspx_th_fs_button_2.setAccessKey("common.accessKey.save");
            _jspx_th_fs_button_2.doStartTag();
            if (_jspx_th_fs_button_2.doEndTag() == Tag.SKIP_PAGE)
              return true;
            _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_2);
            return false;
          }
        }
