/*
 * Renders the page for editing a task that adds XML nodes to a document, and writes the HTML for
 * it. The page has a breadcrumb trail, error and message areas, and a form with hidden fields, the
 * task details, a tree of document nodes with checkboxes and an editable table of expression rows.
 * _jspService builds the outer tags inline and calls the private _jspx_meth_ helpers for the inner
 * ones. Each helper takes a handler from its pool, sets the parent and attributes, runs the tag
 * life cycle and returns the handler. A helper returns true only when a tag ends with SKIP_PAGE or
 * a nested helper returned true, and every caller then returns at once. The shared state is the
 * PageContext: its current writer changes with pushBody and popBody, and the ${...} expressions
 * read the form bean stored as taskAddXmlNodeForm.
 */
package com.ralreza.web.jsp;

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

/**
 * HttpJspBase routes each request to _jspService and routes unloading to _jspDestroy. Because of
 * this, the tag pools below live as long as the servlet instance and are shared by all requests it
 * serves.
 */
public class taskAddXmlNode_jsp extends HttpJspBase {

  /**
   * Static list returned by getIncludes; nothing in this class assigns it, so it stays null here.
   */
  static private Vector _jspx_includes;
  /**
   * One TagHandlerPool exists per tag and attribute combination, and each holds up to 5 idle
   * handlers. A pool only ever serves handlers that receive the same setters, so every handler
   * taken from it has each of those setters called again before use. This means old attribute
   * values never survive into the next use.
   */
  private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
  /**
   * A pool whose name ends in "nobody" serves tags used without a body. Their helpers only call
   * doStartTag and doEndTag and never loop, push or pop a writer.
   */
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb_href = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fmt_message_key = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
  /**
   * The three 60%-wide form tables share this pool: the task details table, the node selection
   * header table and the expressions table. They are rendered one after another, so each handler
   * is back in the pool before the next table asks for one.
   */
  private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
  /**
   * Header rows come from this pool. These are the two-column title row, the selection heading row
   * and the six-column heading of the expressions table.
   */
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
  /**
   * Plain rows come from this pool: the task type, name and on-error rows, the row holding the
   * tree, the empty-list row and one row per expression. The expression rows are taken and
   * returned again on each loop pass.
   */
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_table_form = new TagHandlerPool(5);
  /**
   * Serves the single fs:tree handler, which receives five attributes: checkboxes, disableOnclick,
   * highlight, selectedCheckboxIcon and showRoot.
   */
  private TagHandlerPool _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes = new TagHandlerPool(5);
  /**
   * Serves the c:forEach over the tree nodes, which sets only var and items. The expression loop
   * sets varStatus as well, so it draws from the separate pool declared further down.
   */
  private TagHandlerPool _jspx_tagPool_c_forEach_var_items = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_node_object_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_checkbox_name_master_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool(5);
  /**
   * All three footer buttons take handlers from this one pool. Each gets its action, messageKey
   * and accessKey reset when it is taken.
   */
  private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

  /**
   * Returns the static include list as it stands. HttpJspBase callers can use it to learn which
   * resources this page depends on, and here it yields null.
   */
  public List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Called once when the servlet is taken out of service. It releases every tag pool in
   * declaration order, which calls release on each idle handler and empties the pool. Handlers
   * still in use by a request are not in a pool at that moment and so are not reached.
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
   * Handles one request. It sets up the page context and writer, then walks the tag tree in
   * document order: fs:page, then fs:form with its hidden inputs and tables, the scrollable tree
   * container and the expressions table. Output goes to whichever writer is current, and that can
   * be a buffer pushed for an enclosing tag. A SKIP_PAGE from any tag returns early, and the
   * finally block still releases the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // These start as null so the catch and finally blocks can tell how far setup got. An exception
    // before getPageContext leaves the context null, and then both handlePageException and
    // releasePageContext are skipped.
    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type is set before the page context creates its writer. This ordering matters
      // because the servlet API only applies the charset to a writer obtained after the call.
      response.setContentType("text/html;charset=ISO-8859-1");
      // Arguments: no error page URL, a session is joined or created, the buffer is 8192
      // characters and autoflush is on. With autoflush, output beyond 8192 characters is flushed
      // to the client and can no longer be cleared on error.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // _jspx_out keeps the response writer, while out is reassigned whenever a body buffer is
      // pushed or popped. The catch block relies on this copy to get back to the real writer.
      _jspx_out = out;

      // These newlines are the text between the page's leading directives, and they are copied to
      // the output unchanged.
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n\n");
      //  fs:page
      com.ralreza.web.taglib.PageTag _jspx_th_fs_page_0 = (com.ralreza.web.taglib.PageTag) _jspx_tagPool_fs_page_reloadUrl.get(com.ralreza.web.taglib.PageTag.class);
      _jspx_th_fs_page_0.setPageContext(_jspx_page_context);
      _jspx_th_fs_page_0.setParent(null);
      _jspx_th_fs_page_0.setReloadUrl("showTaskLists.do");
      int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
      // The tag life cycle used throughout: SKIP_BODY skips the body. EVAL_BODY_INCLUDE writes the
      // body straight to the current writer. Any other result, EVAL_BODY_BUFFERED, pushes a
      // BodyContent, hands it to the tag and calls doInitBody, so the body is captured for the tag
      // to process.
      if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY) {
        if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
          _jspx_th_fs_page_0.doInitBody();
        }
        // The body runs at least once and repeats while doAfterBody returns EVAL_BODY_AGAIN.
        // Because out may now be a BodyContent, everything written in the loop lands in the
        // fs:page buffer when one was pushed.
        do {
          out.write("\n    ");
          // A true result means a nested tag asked to skip the rest of the page. Returning here
          // stops all further output, and the finally block still releases the page context.
          if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, _jspx_page_context))
            return;
          out.write("\n    ");
          if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, _jspx_page_context))
            return;
          out.write("\n    ");
          if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, _jspx_page_context))
            return;
          out.write("\n    ");
          //  fs:form
          com.ralreza.web.taglib.FormTag _jspx_th_fs_form_0 = (com.ralreza.web.taglib.FormTag) _jspx_tagPool_fs_form_name.get(com.ralreza.web.taglib.FormTag.class);
          _jspx_th_fs_form_0.setPageContext(_jspx_page_context);
          _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
          _jspx_th_fs_form_0.setName("taskAddXmlNodeForm");
          int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
          if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY) {
            if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE) {
              // The form body may be buffered. If so, the six hidden inputs, three tables and the
              // container below are all written into this BodyContent, which is popped after the
              // loop.
              out = _jspx_page_context.pushBody();
              _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
              _jspx_th_fs_form_0.doInitBody();
            }
            do {
              out.write("\n        ");
              // The six hidden inputs carry, in this order: taskListReferenceName,
              // taskListDisplayName, taskType, index, new and taskReferenceName. No value is
              // passed to them here, only type and name.
              if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n        ");
              if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n        ");
              if (_jspx_meth_fs_input_2(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n        ");
              if (_jspx_meth_fs_input_3(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n        ");
              if (_jspx_meth_fs_input_4(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n        ");
              if (_jspx_meth_fs_input_5(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n      ");
              // Task details table: a title row, the read-only task type, the required task name
              // with its error slot, and the on-error radio pair.
              if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n      ");
              out.write("<p>\n      ");
              // This one-row header table holds the prompt above the node tree. The helper names
              // its handler _jspx_th_fs_table_3, unlike the _jspx_th_fs_table_1 used inline just
              // below.
              if (_jspx_meth_fs_table_1(_jspx_th_fs_form_0, _jspx_page_context))
                return;
              out.write("\n\n      ");
              //  fs:container
              com.ralreza.web.taglib.ContainerTag _jspx_th_fs_container_0 = (com.ralreza.web.taglib.ContainerTag) _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id.get(com.ralreza.web.taglib.ContainerTag.class);
              _jspx_th_fs_container_0.setPageContext(_jspx_page_context);
              _jspx_th_fs_container_0.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_container_0.setId("docContainer");
              _jspx_th_fs_container_0.setScrollable("yes");
              _jspx_th_fs_container_0.setWidth("60%");
              _jspx_th_fs_container_0.setScrollPercentage("50");
              _jspx_th_fs_container_0.setScrollOffset(145);
              int _jspx_eval_fs_container_0 = _jspx_th_fs_container_0.doStartTag();
              // No body buffer is pushed for the container, the inner table or the row: whatever
              // their doStartTag returns other than SKIP_BODY, their bodies go straight to the
              // current writer.
              if (_jspx_eval_fs_container_0 != Tag.SKIP_BODY) {
                do {
                  out.write("\n        ");
                  //  fs:table
                  com.ralreza.web.taglib.TableTag _jspx_th_fs_table_1 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_form.get(com.ralreza.web.taglib.TableTag.class);
                  _jspx_th_fs_table_1.setPageContext(_jspx_page_context);
                  _jspx_th_fs_table_1.setParent(_jspx_th_fs_container_0);
                  _jspx_th_fs_table_1.setForm("yes");
                  int _jspx_eval_fs_table_1 = _jspx_th_fs_table_1.doStartTag();
                  if (_jspx_eval_fs_table_1 != Tag.SKIP_BODY) {
                    do {
                      out.write("\n          ");
                      //  fs:tr
                      com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_4 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
                      _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
                      _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_1);
                      int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
                      if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
                        do {
                          out.write("\n            ");
                          out.write("<td>\n              ");
                          //  fs:tree
                          com.ralreza.web.taglib.TreeTag _jspx_th_fs_tree_0 = (com.ralreza.web.taglib.TreeTag) _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes.get(com.ralreza.web.taglib.TreeTag.class);
                          _jspx_th_fs_tree_0.setPageContext(_jspx_page_context);
                          _jspx_th_fs_tree_0.setParent(_jspx_th_fs_tr_4);
                          _jspx_th_fs_tree_0.setCheckboxes("true");
                          _jspx_th_fs_tree_0.setDisableOnclick("true");
                          _jspx_th_fs_tree_0.setHighlight("false");
                          _jspx_th_fs_tree_0.setSelectedCheckboxIcon("/static/images/mapXml.gif");
                          _jspx_th_fs_tree_0.setShowRoot("false");
                          int _jspx_eval_fs_tree_0 = _jspx_th_fs_tree_0.doStartTag();
                          if (_jspx_eval_fs_tree_0 != Tag.SKIP_BODY) {
                            // If the tree asks for buffering, its node tags write into a
                            // BodyContent the tree receives through setBodyContent. This lets the
                            // tree handle the node output rather than having it go directly to the
                            // page.
                            if (_jspx_eval_fs_tree_0 != Tag.EVAL_BODY_INCLUDE) {
                              out = _jspx_page_context.pushBody();
                              _jspx_th_fs_tree_0.setBodyContent((BodyContent) out);
                              _jspx_th_fs_tree_0.doInitBody();
                            }
                            do {
                              out.write("\n                ");
                              //  c:forEach
                              org.apache.taglibs.standard.tag.el.core.ForEachTag _jspx_th_c_forEach_0 = (org.apache.taglibs.standard.tag.el.core.ForEachTag) _jspx_tagPool_c_forEach_var_items.get(org.apache.taglibs.standard.tag.el.core.ForEachTag.class);
                              _jspx_th_c_forEach_0.setPageContext(_jspx_page_context);
                              _jspx_th_c_forEach_0.setParent(_jspx_th_fs_tree_0);
                              _jspx_th_c_forEach_0.setVar("node");
                              _jspx_th_c_forEach_0.setItems("${taskAddXmlNodeForm.nodeList}");
                              // number of bodies pushed inside the loop, popped again if it throws
                              int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                              try {
                                // The loop runs inside try, catch and finally because c:forEach
                                // handles its own failures through doCatch and doFinally. Those
                                // calls are only reached if the whole start, iterate and end
                                // sequence sits in this block.
                                int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                                if (_jspx_eval_c_forEach_0 != Tag.SKIP_BODY) {
                                  do {
                                    out.write("\n                  ");
                                    //  fs:node
                                    com.ralreza.web.taglib.NodeTag _jspx_th_fs_node_0 = (com.ralreza.web.taglib.NodeTag) _jspx_tagPool_fs_node_object_nobody.get(com.ralreza.web.taglib.NodeTag.class);
                                    _jspx_th_fs_node_0.setPageContext(_jspx_page_context);
                                    _jspx_th_fs_node_0.setParent(_jspx_th_c_forEach_0);
                                    // PageContext.getAttribute with one argument looks only in
                                    // page scope, which is where c:forEach exposed the current
                                    // item. An item that is not a TreeNode makes this cast throw,
                                    // and control passes to the catch block below.
                                    _jspx_th_fs_node_0.setObject((com.ralreza.web.taglib.TreeNode) _jspx_page_context.getAttribute("node"));
                                    int _jspx_eval_fs_node_0 = _jspx_th_fs_node_0.doStartTag();
                                    if (_jspx_th_fs_node_0.doEndTag() == Tag.SKIP_PAGE)
                                      return;
                                    // Returning the handler on each pass lets the next item reuse
                                    // the same instance. This is safe because setPageContext,
                                    // setParent and setObject are all called again before its next
                                    // doStartTag.
                                    _jspx_tagPool_fs_node_object_nobody.reuse(_jspx_th_fs_node_0);
                                    out.write("\n                ");
                                    // doAfterBody moves the loop to the next item and returns
                                    // EVAL_BODY_AGAIN while items remain. For a list of three
                                    // nodes the body runs three times and then the loop breaks.
                                    int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                      break;
                                  } while (true);
                                }
                                if (_jspx_th_c_forEach_0.doEndTag() == Tag.SKIP_PAGE)
                                  return;
                              } catch (Throwable _jspx_exception) {
                                // The counter is read and decremented until it is not positive,
                                // popping one writer per recorded push. This puts out back on the
                                // writer that was current before the loop, and only then is
                                // doCatch given the exception.
                                while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                                  out = _jspx_page_context.popBody();
                                _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                              } finally {
                                // doFinally runs on success and failure alike, and the handler is
                                // returned to its pool afterwards. An early return for SKIP_PAGE
                                // still passes through this block.
                                _jspx_th_c_forEach_0.doFinally();
                                _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
                              }
                              out.write("\n              ");
                              // When the tree finishes its body, the helper writes the closing
                              // cell text into the tree's buffer, if one is active, before asking
                              // whether to repeat.
                              int evalDoAfterBody = _jspx_th_fs_tree_0.doAfterBody();
                              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                            } while (true);
                            // This pops only the buffer pushed for the tree above, and out becomes
                            // the row's writer again. Skipping it would leave later output
                            // captured in the tree's BodyContent.
                            if (_jspx_eval_fs_tree_0 != Tag.EVAL_BODY_INCLUDE)
                              out = _jspx_page_context.popBody();
                          }
                          if (_jspx_th_fs_tree_0.doEndTag() == Tag.SKIP_PAGE)
                            return;
                          // The tree handler goes back to its pool only after doEndTag did not
                          // return SKIP_PAGE. The same holds for every handler in this page.
                          _jspx_tagPool_fs_tree_showRoot_selectedCheckboxIcon_highlight_disableOnclick_checkboxes.reuse(_jspx_th_fs_tree_0);
                          out.write("\n            ");
                          out.write("</td>\n          ");
                          int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                            break;
                        } while (true);
                      }
                      if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE)
                        return;
                      _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
                      out.write("\n        ");
                      int evalDoAfterBody = _jspx_th_fs_table_1.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  if (_jspx_th_fs_table_1.doEndTag() == Tag.SKIP_PAGE)
                    return;
                  _jspx_tagPool_fs_table_form.reuse(_jspx_th_fs_table_1);
                  out.write("\n      ");
                  int evalDoAfterBody = _jspx_th_fs_container_0.doAfterBody();
                  if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_fs_container_0.doEndTag() == Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_fs_container_width_scrollable_scrollPercentage_scrollOffset_id.reuse(_jspx_th_fs_container_0);
              out.write("\n\n      ");
              // The expressions table lists the XML elements to add, one editable row per
              // expression. It shares the 60%-wide form pool with the two tables above.
              out.write("<p/>\n      ");
              //  fs:table
              com.ralreza.web.taglib.TableTag _jspx_th_fs_table_2 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
              _jspx_th_fs_table_2.setPageContext(_jspx_page_context);
              _jspx_th_fs_table_2.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_table_2.setForm("yes");
              _jspx_th_fs_table_2.setWidth("60%");
              int _jspx_eval_fs_table_2 = _jspx_th_fs_table_2.doStartTag();
              if (_jspx_eval_fs_table_2 != Tag.SKIP_BODY) {
                do {
                  out.write("\n        ");
                  out.write("<caption>\n          ");
                  // The caption text comes from the message key
                  // taskAddXmlNode.documentElementsToAdd.
                  if (_jspx_meth_fmt_message_6(_jspx_th_fs_table_2, _jspx_page_context))
                    return;
                  out.write("\n        ");
                  out.write("</caption>\n        ");
                  // This helper writes the six-cell heading row. Its handler local is named
                  // _jspx_th_fs_tr_5 even though the helper is called _jspx_meth_fs_tr_6.
                  if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_2, _jspx_page_context))
                    return;
                  out.write("\n        ");
                  //  c:choose
                  org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
                  _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
                  _jspx_th_c_choose_0.setParent(_jspx_th_fs_table_2);
                  int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
                  if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
                    do {
                      out.write("\n          ");
                      if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
                        return;
                      out.write("\n          ");
                      //  c:otherwise
                      org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
                      _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
                      _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
                      int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
                      if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY) {
                        do {
                          out.write("\n            ");
                          //  c:forEach
                          org.apache.taglibs.standard.tag.el.core.ForEachTag _jspx_th_c_forEach_1 = (org.apache.taglibs.standard.tag.el.core.ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(org.apache.taglibs.standard.tag.el.core.ForEachTag.class);
                          _jspx_th_c_forEach_1.setPageContext(_jspx_page_context);
                          _jspx_th_c_forEach_1.setParent(_jspx_th_c_otherwise_0);
                          _jspx_th_c_forEach_1.setVar("element");
                          _jspx_th_c_forEach_1.setItems("${taskAddXmlNodeForm.expressionList}");
                          _jspx_th_c_forEach_1.setVarStatus("status");
                          // This counter is shared with the row helpers through the array, so any
                          // buffer recorded by them can be unwound by the catch block below.
                          int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                          try {
                            int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
                            if (_jspx_eval_c_forEach_1 != Tag.SKIP_BODY) {
                              do {
                                out.write("\n              ");
                                // Each pass writes one complete table row. The counter array is
                                // passed down so the row and its fields share one count with this
                                // loop's catch block.
                                if (_jspx_meth_fs_tr_8(_jspx_th_c_forEach_1, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
                                  return;
                                out.write("\n            ");
                                int evalDoAfterBody = _jspx_th_c_forEach_1.doAfterBody();
                                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                  break;
                              } while (true);
                            }
                            if (_jspx_th_c_forEach_1.doEndTag() == Tag.SKIP_PAGE)
                              return;
                          } catch (Throwable _jspx_exception) {
                            // This unwinds any writers recorded during the failed pass before
                            // handing the exception to the loop's doCatch, so out is valid again
                            // when the choose body continues.
                            while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
                              out = _jspx_page_context.popBody();
                            _jspx_th_c_forEach_1.doCatch(_jspx_exception);
                          } finally {
                            _jspx_th_c_forEach_1.doFinally();
                            _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_1);
                          }
                          out.write("\n          ");
                          int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
                          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                            break;
                        } while (true);
                      }
                      if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE)
                        return;
                      _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
                      out.write("\n        ");
                      int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  // A SKIP_PAGE from c:choose ends the page, just as it does for the other tags.
                  // Otherwise the handler is returned and the footer follows.
                  if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE)
                    return;
                  _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
                  out.write("\n        ");
                  // The footer comes after the rows, so its buttons appear below either the
                  // empty-list row or the last expression row.
                  if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_2, _jspx_page_context))
                    return;
                  out.write("\n      ");
                  int evalDoAfterBody = _jspx_th_fs_table_2.doAfterBody();
                  if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_fs_table_2.doEndTag() == Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_2);
              out.write("\n    ");
              int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            // This restores the writer that was current before fs:form pushed its buffer. It runs
            // only when a buffer was pushed at the start of the form.
            if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE)
              out = _jspx_page_context.popBody();
          }
          if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE)
            return;
          _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
          out.write("\n");
          int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // This is the last pop on the normal path, and afterwards out is the response writer
        // again. Each pushBody in this method is matched by exactly one popBody.
        if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE)
        return;
      _jspx_tagPool_fs_page_reloadUrl.reuse(_jspx_th_fs_page_0);
      out.write("\n");
    } catch (Throwable t) {
      // out may still point at a pushed BodyContent, so it is reset to the response writer kept in
      // _jspx_out.
      out = _jspx_out;
      // This discards unflushed partial HTML before the error is handled. Content already flushed
      // by autoflush, beyond the 8192-character buffer, stays with the client.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // handlePageException either forwards to the page's error page or wraps and rethrows the
      // exception. Because getPageContext was given no error page URL, it will not forward here.
      if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
    } finally {
      // The page context goes back to the factory on every path: normal completion, a SKIP_PAGE
      // return or an exception.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Writes the three breadcrumbs inside fs:breadcrumbTrail: the task lists link, the task list
   * link and the current task. The out it fetches is whatever writer is current, so it may be the
   * fs:page buffer.
   */
  private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumbTrail
    com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.EVAL_BODY_INCLUDE) {
        // If the trail buffers its body, all three breadcrumbs are written into this BodyContent.
        // That content is popped before doEndTag so the trail's own end output goes to the
        // enclosing writer.
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n        ");
        // Breadcrumbs are emitted in this order, and a true result from any of them stops the
        // trail and the page.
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
      if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
  }

  /**
   * First breadcrumb: it links to showTaskLists.do with its text taken from message key
   * taskLists.title. It has no body.
   */
  private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_0.setMessageKey("taskLists.title");
    _jspx_th_fs_breadcrumb_0.setHref("showTaskLists.do");
    int _jspx_eval_fs_breadcrumb_0 = _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * Second breadcrumb: its href embeds ${taskAddXmlNodeForm.taskListReferenceName} as the
   * referenceName query parameter. Its text is the fmt:message written in its body.
   */
  private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_href.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_1.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_1.setHref("showTaskList.do?referenceName=${taskAddXmlNodeForm.taskListReferenceName}");
    int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
    if (_jspx_eval_fs_breadcrumb_1 != Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumb_1 != Tag.EVAL_BODY_INCLUDE) {
        // Buffering lets the breadcrumb receive its formatted message text as body content, rather
        // than having it written straight to the page.
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumb_1.setBodyContent((BodyContent) out);
        _jspx_th_fs_breadcrumb_1.doInitBody();
      }
      do {
        out.write("\n            ");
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
    _jspx_tagPool_fs_breadcrumb_href.reuse(_jspx_th_fs_breadcrumb_1);
    return false;
  }

  /**
   * Formats message key taskNew.taskListTitle, filling its parameter from the nested fmt:param.
   * With a list display name of Daily, the first placeholder of that message would read Daily.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_breadcrumb_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(_jspx_th_fs_breadcrumb_1);
    _jspx_th_fmt_message_0.setKey("taskNew.taskListTitle");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_eval_fmt_message_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_0 != Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fmt_message_0.setBodyContent((BodyContent) out);
        _jspx_th_fmt_message_0.doInitBody();
      }
      do {
        out.write("\n                ");
        // fmt:param must run inside the message body, because it adds its value to the enclosing
        // fmt:message before that message's doEndTag formats the text.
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
    if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Supplies ${taskAddXmlNodeForm.taskListDisplayName} as the single parameter of the task list
   * breadcrumb's message.
   */
  private boolean _jspx_meth_fmt_param_0(Tag _jspx_th_fmt_message_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_0 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_param_0.setParent(_jspx_th_fmt_message_0);
    _jspx_th_fmt_param_0.setValue("${taskAddXmlNodeForm.taskListDisplayName}");
    int _jspx_eval_fmt_param_0 = _jspx_th_fmt_param_0.doStartTag();
    if (_jspx_th_fmt_param_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
    return false;
  }

  /**
   * Third breadcrumb, for the current task: it has no href, and its text is a formatted message in
   * its body.
   */
  private boolean _jspx_meth_fs_breadcrumb_2(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_2 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb.get(com.ralreza.web.taglib.BreadcrumbTag.class);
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
   * Formats message key task.task, with the task's display name as its parameter.
   */
  private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_breadcrumb_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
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
   * Supplies ${taskAddXmlNodeForm.taskDisplayName} as the parameter of the current-task
   * breadcrumb's message.
   */
  private boolean _jspx_meth_fmt_param_1(Tag _jspx_th_fmt_message_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_1 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_param_1.setParent(_jspx_th_fmt_message_1);
    _jspx_th_fmt_param_1.setValue("${taskAddXmlNodeForm.taskDisplayName}");
    int _jspx_eval_fmt_param_1 = _jspx_th_fmt_param_1.doStartTag();
    if (_jspx_th_fmt_param_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_1);
    return false;
  }

  /**
   * Places fs:ifErrors directly under fs:page, before the form, with no body and no attributes.
   */
  private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_fs_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Places fs:ifMessages right after the error area, also with no body and no attributes.
   */
  private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:ifMessages
    com.ralreza.web.taglib.IfMessagesTag _jspx_th_fs_ifMessages_0 = (com.ralreza.web.taglib.IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(com.ralreza.web.taglib.IfMessagesTag.class);
    _jspx_th_fs_ifMessages_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_ifMessages_0 = _jspx_th_fs_ifMessages_0.doStartTag();
    if (_jspx_th_fs_ifMessages_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
    return false;
  }

  /**
   * Hidden field taskListReferenceName. The save button and the second breadcrumb use the same
   * form property in their URLs.
   */
  private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("taskListReferenceName");
    int _jspx_eval_fs_input_0 = _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * Hidden field taskListDisplayName, which is also the value shown in the task list breadcrumb.
   */
  private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("taskListDisplayName");
    int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * Hidden field taskType. The same property is shown read-only by the c:out in the details table.
   */
  private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_2.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_2.setType("hidden");
    _jspx_th_fs_input_2.setName("taskType");
    int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
    return false;
  }

  /**
   * Hidden field named index, taken from the same type-and-name pool as the other hidden inputs.
   */
  private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_3.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_3.setType("hidden");
    _jspx_th_fs_input_3.setName("index");
    int _jspx_eval_fs_input_3 = _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
    return false;
  }

  /**
   * Hidden field named new, with only type and name set, like the others.
   */
  private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_4 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_4.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_4.setType("hidden");
    _jspx_th_fs_input_4.setName("new");
    int _jspx_eval_fs_input_4 = _jspx_th_fs_input_4.doStartTag();
    if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_4);
    return false;
  }

  /**
   * Hidden field taskReferenceName, the last of the six hidden fields at the top of the form.
   */
  private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_5 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_5.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_5.setType("hidden");
    _jspx_th_fs_input_5.setName("taskReferenceName");
    int _jspx_eval_fs_input_5 = _jspx_th_fs_input_5.doStartTag();
    if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
    return false;
  }

  /**
   * Details table: four rows written in order, with each row's helper receiving this table as its
   * parent. A true result from any row stops the page at once.
   */
  private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_fs_table_0 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_table_0.setForm("yes");
    _jspx_th_fs_table_0.setWidth("60%");
    int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
    if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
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
   * Title row marked as a header, with one cell spanning both columns of the details table.
   */
  private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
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
   * Title text from message key taskAddXmlNode.title. The tag has no body, so no parameters are
   * passed.
   */
  private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_0);
    _jspx_th_fmt_message_2.setKey("taskAddXmlNode.title");
    int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Two-cell row: a label for the task type and the current type value. Both cells use the nowrap
   * class.
   */
  private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_1 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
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
   * Label for the task type row, from message key task.taskType. It is not tied to any input name,
   * since the value beside it is not editable.
   */
  private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_0 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fs_label_0.setMessageKey("task.taskType");
    int _jspx_eval_fs_label_0 = _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_0);
    return false;
  }

  /**
   * c:out writes the value of ${taskAddXmlNodeForm.taskType}. By default it escapes XML special
   * characters, so a type containing < is written as &lt;.
   */
  private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_0 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent(_jspx_th_fs_tr_1);
    _jspx_th_c_out_0.setValue("${taskAddXmlNodeForm.taskType}");
    int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Name row: a required label, a large text input and the error slot for the same field,
   * taskDisplayName. All three must keep that name for the label and error to match the input.
   */
  private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_2 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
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
   * Label from message key task.name, marked required and bound to the input named
   * taskDisplayName.
   */
  private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_1 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_label_1.setMessageKey("task.name");
    _jspx_th_fs_label_1.setRequired("yes");
    _jspx_th_fs_label_1.setInputName("taskDisplayName");
    int _jspx_eval_fs_label_1 = _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
    return false;
  }

  /**
   * Text input for taskDisplayName, sized large. This is the only visible text input in the
   * details table.
   */
  private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_6 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_input_6.setType("text");
    _jspx_th_fs_input_6.setName("taskDisplayName");
    _jspx_th_fs_input_6.setSize("large");
    int _jspx_eval_fs_input_6 = _jspx_th_fs_input_6.doStartTag();
    if (_jspx_th_fs_input_6.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_6);
    return false;
  }

  /**
   * Error slot for taskDisplayName, written right after the input in the same cell.
   */
  private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_0 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_error_0.setInputName("taskDisplayName");
    int _jspx_eval_fs_error_0 = _jspx_th_fs_error_0.doStartTag();
    if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
    return false;
  }

  /**
   * On-error row: a label, then two radio buttons named onError, each followed by its message.
   * This gives value 0 then the task.logHalt text, and value 1 then the task.logContinue text.
   */
  private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_3 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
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
   * Label from message key task.onError, bound to the input name onError that the two radios
   * share.
   */
  private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_2 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_label_2.setMessageKey("task.onError");
    _jspx_th_fs_label_2.setInputName("onError");
    int _jspx_eval_fs_label_2 = _jspx_th_fs_label_2.doStartTag();
    if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
    return false;
  }

  /**
   * First radio button, value 0. The text written right after it comes from task.logHalt.
   */
  private boolean _jspx_meth_fs_input_7(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_7 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_input_7.setType("radio");
    _jspx_th_fs_input_7.setName("onError");
    _jspx_th_fs_input_7.setValue("0");
    int _jspx_eval_fs_input_7 = _jspx_th_fs_input_7.doStartTag();
    if (_jspx_th_fs_input_7.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_7);
    return false;
  }

  /**
   * Text beside radio value 0, from message key task.logHalt.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_3 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fmt_message_3.setKey("task.logHalt");
    int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
  }

  /**
   * Second radio button, value 1, taken from the same pool as the first after that handler was
   * returned.
   */
  private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_8 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_input_8.setType("radio");
    _jspx_th_fs_input_8.setName("onError");
    _jspx_th_fs_input_8.setValue("1");
    int _jspx_eval_fs_input_8 = _jspx_th_fs_input_8.doStartTag();
    if (_jspx_th_fs_input_8.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_8);
    return false;
  }

  /**
   * Text beside radio value 1, from message key task.logContinue. It ends the on-error cell.
   */
  private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_4 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fmt_message_4.setKey("task.logContinue");
    int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
    if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
    return false;
  }

  /**
   * Builds a one-row 60%-wide table whose header prompts for selecting elements. Its handler local
   * is _jspx_th_fs_table_3, which is distinct from the inline _jspx_th_fs_table_1 in _jspService.
   */
  private boolean _jspx_meth_fs_table_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_fs_table_3 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_fs_table_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_table_3.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_table_3.setForm("yes");
    _jspx_th_fs_table_3.setWidth("60%");
    int _jspx_eval_fs_table_3 = _jspx_th_fs_table_3.doStartTag();
    if (_jspx_eval_fs_table_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_3, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fs_table_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_table_3.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_3);
    return false;
  }

  /**
   * Header row with a single cell. It shares the name _jspx_th_fs_tr_4 with the plain row in
   * _jspService, but it comes from the header pool.
   */
  private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_4 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_3);
    _jspx_th_fs_tr_4.setHeader("yes");
    int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
    if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<th>\n            ");
        if (_jspx_meth_fmt_message_5(_jspx_th_fs_tr_4, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</th>\n        ");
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
   * Prompt text from message key taskAddXmlNode.selectElementsToAdd, written in the header cell
   * above the tree.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_5 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fmt_message_5.setKey("taskAddXmlNode.selectElementsToAdd");
    int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
    if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
    return false;
  }

  /**
   * Caption of the expressions table, written between the caption tags in _jspService.
   */
  private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_6 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_6.setParent(_jspx_th_fs_table_2);
    _jspx_th_fmt_message_6.setKey("taskAddXmlNode.documentElementsToAdd");
    int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
    if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
    return false;
  }

  /**
   * Heading row of the expressions table, with six cells: the master checkbox in an 18-wide cell,
   * then element, node type, prefix, name and namespace. The row cells follow the same order.
   */
  private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_5 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_2);
    _jspx_th_fs_tr_5.setHeader("yes");
    int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
    if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<th width=\"18\">\n            ");
        if (_jspx_meth_fs_checkbox_0(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</th>\n          ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_7(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("</th>\n          ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_8(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("</th>\n          ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_9(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("</th>\n          ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_10(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("</th>\n          ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_11(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_5);
    return false;
  }

  /**
   * Master checkbox in the heading. It shares the name selectedExpressions with each row's
   * checkbox, whose value is that row's index.
   */
  private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:checkbox
    com.ralreza.web.taglib.CheckboxTag _jspx_th_fs_checkbox_0 = (com.ralreza.web.taglib.CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_nobody.get(com.ralreza.web.taglib.CheckboxTag.class);
    _jspx_th_fs_checkbox_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_0.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_checkbox_0.setName("selectedExpressions");
    _jspx_th_fs_checkbox_0.setMaster("yes");
    int _jspx_eval_fs_checkbox_0 = _jspx_th_fs_checkbox_0.doStartTag();
    if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_name_master_nobody.reuse(_jspx_th_fs_checkbox_0);
    return false;
  }

  /**
   * Heading for the element column, which holds the xpath text input of each row.
   */
  private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_7 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_7.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_7.setKey("taskAddXmlNode.element");
    int _jspx_eval_fmt_message_7 = _jspx_th_fmt_message_7.doStartTag();
    if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
    return false;
  }

  /**
   * Heading for the node type column, which holds each row's nodeType select.
   */
  private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_8 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_8.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_8.setKey("taskAddXmlNode.nodeType");
    int _jspx_eval_fmt_message_8 = _jspx_th_fmt_message_8.doStartTag();
    if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
    return false;
  }

  /**
   * Heading for the prefix column, which holds the small four-wide prefix input of each row.
   */
  private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_9 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_9.setKey("taskAddXmlNode.prefix");
    int _jspx_eval_fmt_message_9 = _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * Heading for the name column, which holds each row's small name input.
   */
  private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_10 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_10.setKey("taskAddXmlNode.name");
    int _jspx_eval_fmt_message_10 = _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * Heading for the namespace column, the last visible column before each row's hidden namespaces
   * field.
   */
  private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_11 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_11.setKey("taskAddXmlNode.namespace");
    int _jspx_eval_fmt_message_11 = _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * The EL empty test is true when expressionList is null or has no elements. In that case only
   * the empty-list row is written, and c:choose skips the c:otherwise loop.
   */
  private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    org.apache.taglibs.standard.tag.el.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.el.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.el.core.WhenTag.class);
    _jspx_th_c_when_0.setPageContext(_jspx_page_context);
    _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
    _jspx_th_c_when_0.setTest("${empty taskAddXmlNodeForm.expressionList}");
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_fs_tr_7(_jspx_th_c_when_0, _jspx_page_context))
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
   * Single row shown when there are no expressions. Its handler local is _jspx_th_fs_tr_6,
   * although the helper is named _jspx_meth_fs_tr_7.
   */
  private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_6 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_6.setParent(_jspx_th_c_when_0);
    int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
    if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
      do {
        out.write("\n              ");
        // The notice cell spans five columns of the table.
        out.write("<td colspan=\"5\">");
        if (_jspx_meth_fmt_message_12(_jspx_th_fs_tr_6, _jspx_page_context))
          return true;
        out.write("</td>\n            ");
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
   * Notice text from message key common.emptyList.
   */
  private boolean _jspx_meth_fmt_message_12(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_12 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_12.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_12.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fmt_message_12.setKey("common.emptyList");
    int _jspx_eval_fmt_message_12 = _jspx_th_fmt_message_12.doStartTag();
    if (_jspx_th_fmt_message_12.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
    return false;
  }

  /**
   * Writes one expression row with six cells: checkbox, xpath input, node type select, prefix,
   * name and namespace. A hidden namespaces field follows after the last cell. The handler local
   * is _jspx_th_fs_tr_7.
   */
  private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_7 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_7.setParent(_jspx_th_c_forEach_1);
    int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
    if (_jspx_eval_fs_tr_7 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                  ");
        // Each field helper gets the loop's shared push counter, so the row and its fields stay
        // tied to the c:forEach that owns the catch block.
        if (_jspx_meth_fs_checkbox_1(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                  ");
        if (_jspx_meth_fs_input_9(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                      ");
        if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                   ");
        if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                  ");
        if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                  ");
        if (_jspx_meth_fs_input_12(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        // This hidden field is written after the last closing td, so it sits in the row but
        // outside any cell.
        if (_jspx_meth_fs_input_13(_jspx_th_fs_tr_7, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n              ");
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
   * Row checkbox named selectedExpressions with value ${status.index}. For the third expression
   * the index resolves to 2, matching the index in that row's field names.
   */
  private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:checkbox
    com.ralreza.web.taglib.CheckboxTag _jspx_th_fs_checkbox_1 = (com.ralreza.web.taglib.CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(com.ralreza.web.taglib.CheckboxTag.class);
    _jspx_th_fs_checkbox_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_1.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_checkbox_1.setName("selectedExpressions");
    _jspx_th_fs_checkbox_1.setValue("${status.index}");
    int _jspx_eval_fs_checkbox_1 = _jspx_th_fs_checkbox_1.doStartTag();
    if (_jspx_th_fs_checkbox_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_1);
    return false;
  }

  /**
   * Element input named xpath[${status.index}]. For the first row the index resolves to 0, which
   * gives xpath[0], so each row's value lands in its own indexed slot.
   */
  private boolean _jspx_meth_fs_input_9(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_9 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_input_9.setName("xpath[${status.index}]");
    _jspx_th_fs_input_9.setType("text");
    _jspx_th_fs_input_9.setSize("large");
    int _jspx_eval_fs_input_9 = _jspx_th_fs_input_9.doStartTag();
    if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_9);
    return false;
  }

  /**
   * Node type select named nodeType[${status.index}]. Its options come from
   * ${taskAddXmlNodeForm.nodeTypes}: each item's first property gives the label message key and
   * its second property gives the option value.
   */
  private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_0 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_select_0.setName("nodeType[${status.index}]");
    _jspx_th_fs_select_0.setCollection("${taskAddXmlNodeForm.nodeTypes}");
    _jspx_th_fs_select_0.setLabelMessageKeyProperty("first");
    _jspx_th_fs_select_0.setValueProperty("second");
    int _jspx_eval_fs_select_0 = _jspx_th_fs_select_0.doStartTag();
    if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_0);
    return false;
  }

  /**
   * Prefix input named prefix[${status.index}], with size 4 given as a number rather than the
   * named sizes small and large used elsewhere.
   */
  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_10 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_input_10.setName("prefix[${status.index}]");
    _jspx_th_fs_input_10.setType("text");
    _jspx_th_fs_input_10.setSize("4");
    int _jspx_eval_fs_input_10 = _jspx_th_fs_input_10.doStartTag();
    if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_10);
    return false;
  }

  /**
   * Name input named name[${status.index}], sized small.
   */
  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_11 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_input_11.setName("name[${status.index}]");
    _jspx_th_fs_input_11.setType("text");
    _jspx_th_fs_input_11.setSize("small");
    int _jspx_eval_fs_input_11 = _jspx_th_fs_input_11.doStartTag();
    if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_11);
    return false;
  }

  /**
   * Namespace input named namespace[${status.index}], sized large. The hidden field that follows
   * uses the plural name namespaces.
   */
  private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_12 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_input_12.setName("namespace[${status.index}]");
    _jspx_th_fs_input_12.setType("text");
    _jspx_th_fs_input_12.setSize("large");
    int _jspx_eval_fs_input_12 = _jspx_th_fs_input_12.doStartTag();
    if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_12);
    return false;
  }

  /**
   * Hidden field named namespaces[${status.index}], with no value set here. It is kept apart from
   * the visible namespace input of the same row by its plural name.
   */
  private boolean _jspx_meth_fs_input_13(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_13 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_13.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_13.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_input_13.setType("hidden");
    _jspx_th_fs_input_13.setName("namespaces[${status.index}]");
    int _jspx_eval_fs_input_13 = _jspx_th_fs_input_13.doStartTag();
    if (_jspx_th_fs_input_13.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_13);
    return false;
  }

  /**
   * Footer of the expressions table: the remove button only when there are expressions, then apply
   * and save. If the footer buffers its body, all three buttons are written into that buffer.
   */
  private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    com.ralreza.web.taglib.FooterTag _jspx_th_fs_footer_0 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);
    _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_2);
    int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
    if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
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
   * The test is the inverse of the c:when above, so the remove button appears exactly when the
   * rows are shown and is left out when the empty-list row is written.
   */
  private boolean _jspx_meth_c_if_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_0.setPageContext(_jspx_page_context);
    _jspx_th_c_if_0.setParent(_jspx_th_fs_footer_0);
    _jspx_th_c_if_0.setTest("${!empty taskAddXmlNodeForm.expressionList}");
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
   * Remove button posting to removeAddXmlNode.do, with its label and access key taken from the
   * common.button.remove and common.accessKey.remove keys.
   */
  private boolean _jspx_meth_fs_button_0(Tag _jspx_th_c_if_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_0.setParent(_jspx_th_c_if_0);
    _jspx_th_fs_button_0.setAction("removeAddXmlNode.do");
    _jspx_th_fs_button_0.setMessageKey("common.button.remove");
    _jspx_th_fs_button_0.setAccessKey("common.accessKey.remove");
    int _jspx_eval_fs_button_0 = _jspx_th_fs_button_0.doStartTag();
    if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }

  /**
   * Apply button posting to applyTaskAddXmlNode.do. It is written whether or not there are
   * expressions.
   */
  private boolean _jspx_meth_fs_button_1(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_1 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_1.setParent(_jspx_th_fs_footer_0);
    _jspx_th_fs_button_1.setAction("applyTaskAddXmlNode.do");
    _jspx_th_fs_button_1.setMessageKey("common.button.apply");
    _jspx_th_fs_button_1.setAccessKey("common.accessKey.apply");
    int _jspx_eval_fs_button_1 = _jspx_th_fs_button_1.doStartTag();
    if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
    return false;
  }

  /**
   * Save button posting to saveTaskAddXmlNode.do with the list's reference name as the
   * referenceName parameter, the same parameter the second breadcrumb uses.
   */
  private boolean _jspx_meth_fs_button_2(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_2 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_2.setParent(_jspx_th_fs_footer_0);
    _jspx_th_fs_button_2.setAction("saveTaskAddXmlNode.do?referenceName=${taskAddXmlNodeForm.taskListReferenceName}");
    _jspx_th_fs_button_2.setMessageKey("common.button.save");
    _jspx_th_fs_button_2.setAccessKey("common.accessKey.save");
    int _jspx_eval_fs_button_2 = _jspx_th_fs_button_2.doStartTag();
    if (_jspx_th_fs_button_2.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_2);
    return false;
  }
}
