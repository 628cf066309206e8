/*
 * Renders a task list as an HTML table inside a TableTag with form set to "yes". Three header
 * cells are filled from message keys, and then a JSTL choose picks one of two bodies. When
 * taskListForm.list is empty, the body is a single cell with an empty-list message. Otherwise a
 * forEach writes one row per task, with a 1-based number, a link built from the task's action and
 * index, and a status light. Tag handlers are borrowed from per-tag pools and are handed back
 * after their end tag, and the pools are released in _jspDestroy.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.StatusLightTag;
import com.ralreza.web.taglib.TableTag;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

public class taskListDetails_jsp extends HttpJspBase {

    private static java.util.Vector _jspx_includes;

    public java.util.List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Each pool holds up to five handlers of one tag class with one attribute set: get hands out a
     * handler and reuse returns it. A handler is returned only after its doEndTag, so one that
     * ends the page early is not handed back. The fmt_message pool serves all four message
     * helpers.
     */
    private TagHandlerPool _jspx_tagPool_fs_table_form = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_forEach_var_items = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody = new TagHandlerPool(5);

    /**
     * Releases the handlers held by all eight pools when the page is taken out of service, so no
     * pooled tag outlives the servlet.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_table_form.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_c_forEach_var_items.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.release();
    }

    /**
     * Writes the whole page on each request by nesting the table, choose, otherwise and forEach
     * tags inline and calling the helper methods for leaf tags. Any helper returning true means a
     * tag asked to skip the rest of the page, so this method returns at once and leaves cleanup to
     * the finally block.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type is set before the writer is obtained, so the ISO-8859-1 charset
            // applies to all output.
            response.setContentType("text/html;charset=ISO-8859-1");
            // The arguments are: no error page URL, a session required, an 8192-character buffer
            // and autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            // Keeps the top-level writer so the catch block can go back to it even if a body tag
            // has swapped out in the meantime.
            _jspx_out = out;

            out.write("\n\n\n\n");
            // The outermost tag, so its parent is null; every tag nested below names its enclosing
            // handler as parent so that children can find it.
            TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_form.get(TableTag.class);
            _jspx_th_fs_table_0.setPageContext(pageContext);
            _jspx_th_fs_table_0.setParent(null);
            _jspx_th_fs_table_0.setForm("yes");
            int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
            // Standard body loop: the body is written while doStartTag does not return SKIP_BODY,
            // and it is written again each time doAfterBody returns EVAL_BODY_AGAIN.
            if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
                do {
                    out.write("\n  ");
                    out.write("<tr>");
                    out.write("\n    ");
                    out.write("<td colspan=\"3\">");
                    out.write("\n      ");
                    out.write("<table class=\"innerTable\" style=\"margin-bottom:10px\">");
                    out.write("\n        ");
                    out.write("<thead>");
                    out.write("\n          ");
                    out.write("<tr>");
                    out.write("\n            ");
                    out.write("<th>");
                    // The header cells are message lookups, and a true result means the message
                    // tag ended the page.
                    if (_jspx_meth_fmt_message_0(_jspx_th_fs_table_0, pageContext))
                        return;
                    out.write("</th>");
                    out.write("\n            ");
                    out.write("<th>");
                    if (_jspx_meth_fmt_message_1(_jspx_th_fs_table_0, pageContext))
                        return;
                    out.write("</th>");
                    out.write("\n            ");
                    out.write("<th class=\"center\">");
                    out.write("\n              ");
                    if (_jspx_meth_fmt_message_2(_jspx_th_fs_table_0, pageContext))
                        return;
                    out.write("\n            ");
                    out.write("</th>");
                    out.write("\n          ");
                    out.write("</tr>");
                    out.write("\n        ");
                    out.write("</thead>");
                    out.write("\n        ");
                    out.write("<tbody>");
                    out.write("\n          ");
                    // ChooseTag lets only the first child whose condition holds write its body, so
                    // the when and otherwise branches below are mutually exclusive.
                    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
                    _jspx_th_c_choose_0.setPageContext(pageContext);
                    _jspx_th_c_choose_0.setParent(_jspx_th_fs_table_0);
                    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
                    if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
                        do {
                            out.write("\n            ");
                            // The when branch runs first and writes the empty-list cell if
                            // taskListForm.list is empty; if it does, the otherwise branch that
                            // follows writes nothing.
                            if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext))
                                return;
                            out.write("\n            ");
                            OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
                            _jspx_th_c_otherwise_0.setPageContext(pageContext);
                            _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
                            int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
                            if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY) {
                                do {
                                    out.write("\n              ");
                                    // Iterates over taskListForm.list and exposes each element
                                    // under the name "task" to the EL in the helper methods.
                                    ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
                                    _jspx_th_c_forEach_0.setPageContext(pageContext);
                                    _jspx_th_c_forEach_0.setParent(_jspx_th_c_otherwise_0);
                                    _jspx_th_c_forEach_0.setVar("task");
                                    _jspx_th_c_forEach_0.setItems("${taskListForm.list}");
                                    // A one-element array, so that callee methods can change the
                                    // count of body writers pushed inside the loop, and the catch
                                    // block can pop exactly that many.
                                    int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                                    try {
                                        // ForEachTag takes part in try/catch/finally handling: any
                                        // throwable in the loop goes to doCatch, and doFinally
                                        // runs on every exit.
                                        int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                                        if (_jspx_eval_c_forEach_0 != Tag.SKIP_BODY) {
                                            do {
                                                out.write("\n                ");
                                                out.write("<tr>");
                                                out.write("\n                  ");
                                                out.write("<td>");
                                                // The first cell shows task.index + 1, so the item
                                                // at index 0 is numbered 1.
                                                if (_jspx_meth_c_out_0(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                                    return;
                                                out.write("</td>");
                                                out.write("\n                  ");
                                                out.write("<td>");
                                                out.write("\n                    ");
                                                // The href is assembled from three outputs: for
                                                // action "edit.do", reference name "main" and index
                                                // 2 the text becomes
                                                // edit.do?taskListReferenceName=main&index=2, and
                                                // the link opens in the frame named "main".
                                                out.write("<a target=\"main\" href=\"");
                                                if (_jspx_meth_c_out_1(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                                    return;
                                                out.write("?taskListReferenceName=");
                                                if (_jspx_meth_c_out_2(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                                    return;
                                                out.write("&index=");
                                                if (_jspx_meth_c_out_3(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                                    return;
                                                out.write("\">");
                                                out.write("\n                      ");
                                                if (_jspx_meth_c_out_4(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                                    return;
                                                out.write("\n                    ");
                                                out.write("</a>");
                                                out.write("\n                  ");
                                                out.write("</td>");
                                                out.write("\n                  ");
                                                out.write("<td class=\"center\">");
                                                out.write("\n                    ");
                                                // The status cell shows a light coloured by
                                                // task.enabled, together with its message.
                                                if (_jspx_meth_fs_statusLight_0(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                                                    return;
                                                out.write("\n                  ");
                                                out.write("</td>");
                                                out.write("\n                ");
                                                out.write("</tr>");
                                                out.write("\n              ");
                                                // Advances to the next task; the loop stops when the
                                                // items are used up.
                                                int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                                                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                                    break;
                                            } while (true);
                                        }
                                        // Returning here still passes through the finally block,
                                        // so the forEach handler is finished and pooled.
                                        if (_jspx_th_c_forEach_0.doEndTag() == Tag.SKIP_PAGE)
                                            return;
                                    } catch (Throwable _jspx_exception) {
                                        // Pops any body writers pushed during the failing
                                        // iteration, so that out again points at the enclosing
                                        // writer before doCatch runs.
                                        while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                                            out = pageContext.popBody();
                                        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                                    } finally {
                                        _jspx_th_c_forEach_0.doFinally();
                                        // Done in finally, unlike the other tags, so the forEach
                                        // handler goes back to its pool even after an exception or
                                        // SKIP_PAGE.
                                        _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
                                    }
                                    out.write("\n            ");
                                    int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                        break;
                                } while (true);
                            }
                            // Ending the otherwise tag after its single pass; SKIP_PAGE stops the
                            // page before the handler is pooled.
                            if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE)
                                return;
                            // Pooled only on a normal end, so the next get may hand out the same
                            // instance.
                            _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
                            out.write("\n          ");
                            int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                                break;
                        } while (true);
                    }
                    // Ends the choose block; as with the other tags, SKIP_PAGE returns before the
                    // handler is pooled.
                    if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE)
                        return;
                    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
                    out.write("\n        ");
                    out.write("</tbody>");
                    out.write("\n      ");
                    out.write("</table>");
                    out.write("\n    ");
                    out.write("</td>");
                    out.write("\n  ");
                    out.write("</tr>");
                    out.write("\n");
                    // After the table body, the TableTag decides whether its body repeats; its end
                    // tag closes the outer markup.
                    int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
            if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE)
                return;
            // The outer table handler is returned only when the page ends normally.
            _jspx_tagPool_fs_table_form.reuse(_jspx_th_fs_table_0);
            out.write("\n");
        } catch (Throwable t) {
            // Goes back to the top-level writer and drops buffered output, so a partly written
            // table is not sent ahead of the error handling.
            out = _jspx_out;
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // Hands the throwable to the page context, which forwards to an error page or rethrows
            // as a servlet exception.
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // Runs on every path, including early returns, so the page context and its writers are
            // always given back to the factory.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }

    /**
     * Writes the header text for the number column. The tag has no body, so the doStartTag result
     * is not used, and doEndTag writes the message. A true result means the message tag ended the
     * page and the handler stays out of its pool.
     */
    private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_0.setParent(_jspx_th_fs_table_0);
        _jspx_th_fmt_message_0.setKey("taskListGroup.number");
        int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
        return false;
    }

    /**
     * Same pattern as the number column, for the task column header under key taskListGroup.task.
     */
    private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_1.setParent(_jspx_th_fs_table_0);
        _jspx_th_fmt_message_1.setKey("taskListGroup.task");
        int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
        if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
        return false;
    }

    /**
     * Same pattern, for the status column header, which is centred by the enclosing th.
     */
    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_table_0);
        _jspx_th_fmt_message_2.setKey("taskListGroup.status");
        int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
        return false;
    }

    /**
     * Handles the empty case of the choose. The EL empty test holds when the list is null or has
     * no elements, and then one cell spanning all three columns is written. Its result follows the
     * shared rule: true ends the page through the caller's return.
     */
    private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_0.setPageContext(_jspx_page_context);
        _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
        // Setting the test text here is enough; the when tag evaluates it and registers a match
        // with its parent choose.
        _jspx_th_c_when_0.setTest("${empty taskListForm.list}");
        int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
        if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
            do {
                out.write("\n              ");
                out.write("<td colspan=\"3\">");
                out.write("\n                ");
                // The message helper gets the when handler as parent, so a SKIP_PAGE from it
                // propagates up through both methods.
                if (_jspx_meth_fmt_message_3(_jspx_th_c_when_0, _jspx_page_context))
                    return true;
                out.write("</td>");
                out.write("\n            ");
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
     * Writes the empty-list message inside the when branch, with the when handler as parent rather
     * than the table.
     */
    private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_3.setParent(_jspx_th_c_when_0);
        _jspx_th_fmt_message_3.setKey("common.emptyList");
        int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
        if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
        return false;
    }

    /**
     * Prints the 1-based row number computed in EL from the task's index, for example index 4
     * gives 5.
     */
    private boolean _jspx_meth_c_out_0(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_0.setPageContext(_jspx_page_context);
        _jspx_th_c_out_0.setParent(_jspx_th_c_forEach_0);
        _jspx_th_c_out_0.setValue("${task.index + 1}");
        int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
        if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
        return false;
    }

    /**
     * Prints the task's action, which becomes the start of the row's link target before the query
     * string.
     */
    private boolean _jspx_meth_c_out_1(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_1.setPageContext(_jspx_page_context);
        _jspx_th_c_out_1.setParent(_jspx_th_c_forEach_0);
        _jspx_th_c_out_1.setValue("${task.action}");
        int _jspx_eval_c_out_1 = _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    /**
     * Prints the form's reference name rather than a value of the task, so every row's link
     * carries the same taskListReferenceName.
     */
    private boolean _jspx_meth_c_out_2(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_2.setPageContext(_jspx_page_context);
        _jspx_th_c_out_2.setParent(_jspx_th_c_forEach_0);
        _jspx_th_c_out_2.setValue("${taskListForm.referenceName}");
        int _jspx_eval_c_out_2 = _jspx_th_c_out_2.doStartTag();
        if (_jspx_th_c_out_2.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
        return false;
    }

    /**
     * Prints the raw, 0-based task index for the index query parameter, one less than the number
     * shown in the first cell.
     */
    private boolean _jspx_meth_c_out_3(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_3.setPageContext(_jspx_page_context);
        _jspx_th_c_out_3.setParent(_jspx_th_c_forEach_0);
        _jspx_th_c_out_3.setValue("${task.index}");
        int _jspx_eval_c_out_3 = _jspx_th_c_out_3.doStartTag();
        if (_jspx_th_c_out_3.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
        return false;
    }

    /**
     * Prints the task name as the visible link text.
     */
    private boolean _jspx_meth_c_out_4(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_4.setPageContext(_jspx_page_context);
        _jspx_th_c_out_4.setParent(_jspx_th_c_forEach_0);
        _jspx_th_c_out_4.setValue("${task.name}");
        int _jspx_eval_c_out_4 = _jspx_th_c_out_4.doStartTag();
        if (_jspx_th_c_out_4.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
        return false;
    }

    /**
     * Writes the status light for one task: green with the enabled message when task.enabled
     * holds, otherwise red with the disabled message. The three attributes set here match the
     * pool's attribute set, and a true result ends the page.
     */
    private boolean _jspx_meth_fs_statusLight_0(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
            throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        StatusLightTag _jspx_th_fs_statusLight_0 = (StatusLightTag) _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.get(StatusLightTag.class);
        _jspx_th_fs_statusLight_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_statusLight_0.setParent(_jspx_th_c_forEach_0);
        _jspx_th_fs_statusLight_0.setGreenTest("${task.enabled}");
        _jspx_th_fs_statusLight_0.setGreenMessageKey("common.status.enabled");
        _jspx_th_fs_statusLight_0.setRedMessageKey("common.status.disabled");
        int _jspx_eval_fs_statusLight_0 = _jspx_th_fs_statusLight_0.doStartTag();
        if (_jspx_th_fs_statusLight_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.reuse(_jspx_th_fs_statusLight_0);
        return false;
    }
}
