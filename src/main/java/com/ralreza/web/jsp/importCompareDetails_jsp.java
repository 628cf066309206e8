/*
 * Renders the HTML details page for one entry of a comparison, reading every value from the bean
 * found under the name exportForm through EL expressions. _jspService writes the markup in
 * document order and hands most tags to a private helper that takes a handler from its pool, sets
 * page context, parent and attributes, runs the tag lifecycle and puts the handler back. Each
 * helper returns true when a tag's doEndTag answers SKIP_PAGE, and every caller then returns at
 * once, so that signal climbs the nesting up to _jspService. Output goes to whatever writer the
 * page context currently holds, which changes when a tag buffers its body with pushBody and
 * popBody, so pushes and pops must stay balanced. The handler pools are instance fields shared by
 * all requests to this page and are released only in _jspDestroy.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.IfErrorsTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.PageTag;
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
 * Page servlet: HttpJspBase routes each request to _jspService and calls _jspDestroy when the page
 * is taken out of service.
 */
public class importCompareDetails_jsp extends HttpJspBase {

    private static Vector _jspx_includes;

    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Releases each of the twenty pools declared below, one call per pool, so pooled handlers get
     * their own release call; any pool field added below must also be released here or its
     * handlers are never released.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_checkAccess.release();
        _jspx_tagPool_fs_breadcrumbTrail.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_label_messageKey_nobody.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fs_table.release();
        _jspx_tagPool_c_forEach_varStatus_var_items.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
    }

  /**
   * One pool per combination of tag class and attribute set, so a handler only ever returns to
   * code that sets the same attributes; fs:breadcrumb, for example, uses one pool when href is set
   * and another when only messageKey is set.
   */
  private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_checkAccess = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_table = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    /**
     * Writes the whole page for one request. Steps run top to bottom: page wrapper, styling
     * assets, breadcrumb trail, error list, then the exportForm form with its hidden fields,
     * summary table and, when present, the table of differences. Any Throwable, including one
     * thrown by a tag, ends in the catch below, and the page context is always released in
     * finally.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;


        try {
            // Arguments to getPageContext are this servlet, the request and response, no error
            // page URL, session required, an 8192-character output buffer, and auto-flush on; the
            // response charset is set first so it applies before any output is written.
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=ISO-8859-1");
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      //  fs:page
      PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_checkAccess.get(PageTag.class);
      _jspx_th_fs_page_0.setPageContext(pageContext);
      _jspx_th_fs_page_0.setParent(null);
      _jspx_th_fs_page_0.setCheckAccess("true");
      _jspx_th_fs_page_0.setReloadUrl("${exportForm.reloadUrl}");
      // doStartTag decides how the body runs: SKIP_BODY drops it, EVAL_BODY_INCLUDE writes it
      // straight to the current writer, and any other result (EVAL_BODY_BUFFERED) makes the page
      // push a BodyContent that the tag receives before the body runs.
      int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
      if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.pushBody();
          _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
          _jspx_th_fs_page_0.doInitBody();
        }
        // The body repeats for as long as doAfterBody answers EVAL_BODY_AGAIN; with any other
        // answer it runs once.
        do {
          out.write("\n  ");
          // Styling and script assets for the code elements with class language-md that hold the
          // difference values further down.
          out.write("<link href=\"includes/prism.css\" rel=\"stylesheet\"/>\n  ");
          out.write("<script src=\"includes/prism.js\">");
          out.write("</script>\n  ");
          // Each helper call is followed by an immediate return on true, which is how a SKIP_PAGE
          // from a nested tag stops the rest of the page without writing more output.
          if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n  ");
          if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n  ");
          //  fs:form
          FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
          _jspx_th_fs_form_0.setPageContext(pageContext);
          _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
          _jspx_th_fs_form_0.setName("exportForm");
          int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
          if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            // Same buffering rule as for fs:page: only a result other than EVAL_BODY_INCLUDE
            // pushes a body, and the popBody after the loop must use the same test so the writer
            // stack stays balanced.
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.pushBody();
              _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
              _jspx_th_fs_form_0.doInitBody();
            }
            do {
              out.write("\n    ");
              // Two hidden inputs, named fsx and index, come first inside the form, followed by
              // the summary table with the entry's name and type.
              if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n    ");
              if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n    ");
              if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n    ");
              out.write("<br/>\n    ");
              //  c:if
              IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
              _jspx_th_c_if_0.setPageContext(pageContext);
              _jspx_th_c_if_0.setParent(_jspx_th_fs_form_0);
              _jspx_th_c_if_0.setTest("${!empty exportForm.diffEntry.differences}");
              int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
              // c:if does not buffer its body, so there is no pushBody here and the table is
              // written straight into the current writer.
              if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n      ");
                  //  fs:table
                  TableTag _jspx_th_fs_table_1 = (TableTag) _jspx_tagPool_fs_table.get(TableTag.class);
                  _jspx_th_fs_table_1.setPageContext(pageContext);
                  _jspx_th_fs_table_1.setParent(_jspx_th_c_if_0);
                  int _jspx_eval_fs_table_1 = _jspx_th_fs_table_1.doStartTag();
                  if (_jspx_eval_fs_table_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                    do {
                      out.write("\n        ");
                      out.write("<caption>\n          ");
                      // The caption text is the localized message for
                      // importCompareDetails.differences.
                      if (_jspx_meth_fmt_message_1(_jspx_th_fs_table_1, pageContext))
                        return;
                      out.write("\n        ");
                      out.write("</caption>\n        ");
                      if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_1, pageContext))
                        return;
                      out.write("\n        ");
                      //  c:forEach
                      ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                      _jspx_th_c_forEach_0.setPageContext(pageContext);
                      _jspx_th_c_forEach_0.setParent(_jspx_th_fs_table_1);
                      _jspx_th_c_forEach_0.setVar("difference");
                      _jspx_th_c_forEach_0.setItems("${exportForm.diffEntry.differences}");
                      _jspx_th_c_forEach_0.setVarStatus("status");
                      // Counts bodies pushed inside the loop, so that after a failure the catch
                      // can pop exactly that many and restore out before handing the exception to
                      // the tag.
                      int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                      try {
                        // Unlike the other tags here, forEach runs inside try/catch/finally so the
                        // tag's doCatch and doFinally hooks run and its handler always goes back
                        // to the pool. With three differences the body runs three times and writes
                        // six table rows.
                        int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                        if (_jspx_eval_c_forEach_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                          do {
                            out.write("\n          ");
                            out.write("<tr>\n            ");
                            // The name cell spans two rows, so each difference shows its name once
                            // beside two stacked value rows, the first for the first policy and
                            // the second for the second.
                            out.write("<td rowspan=\"2\">");
                            if (_jspx_meth_c_out_2(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                              return;
                            out.write("</td>\n            ");
                            // The cell title is the first policy's name, the same for every row;
                            // c:out escapes XML characters by default, so quotes or angle brackets
                            // in the name cannot break out of the attribute.
                            out.write("<td class=\"data wrap markdown\" title=\"");
                            if (_jspx_meth_c_out_3(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                              return;
                            out.write("\">");
                            out.write("<code\n              class=\"language-md\">");
                            // The first policy's value for this difference goes inside a code
                            // element, also escaped by c:out so markup in the value shows as text.
                            if (_jspx_meth_c_out_4(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                              return;
                            out.write("</code>");
                            out.write("</td>\n          ");
                            out.write("</tr>\n          ");
                            out.write("<tr>\n            ");
                            // Second row of the pair: same layout, with the second policy's name
                            // as title and its value in the code element.
                            out.write("<td class=\"data wrap markdown\" title=\"");
                            if (_jspx_meth_c_out_5(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                              return;
                            out.write("\">");
                            out.write("<code\n              class=\"language-md\">");
                            if (_jspx_meth_c_out_6(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                              return;
                            out.write("</code>");
                            out.write("</td>\n          ");
                            out.write("</tr>\n        ");
                            // doAfterBody advances to the next element and answers EVAL_BODY_AGAIN
                            // while items remain, which repeats this do-while.
                            int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                              break;
                          } while (true);
                        }
                        // A SKIP_PAGE from the loop's end tag returns before the finally block has
                        // run; the finally still runs on that return, so the handler is returned
                        // to its pool.
                        if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                          return;
                      } catch (Throwable _jspx_exception) {
                        // Pops every body counted above so out is again the writer that was
                        // current when the loop started; the post-decrement stops after the
                        // counter reaches zero.
                        while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                          out = pageContext.popBody();
                        // The failure is handed to the tag, which decides whether to rethrow it to
                        // the page-level catch; if it does not, the page continues with the text
                        // after the loop.
                        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                      } finally {
                        _jspx_th_c_forEach_0.doFinally();
                        // doFinally runs before reuse on every path, success, exception or early
                        // return, so the handler is reset before another request can take it.
                        _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_0);
                      }
                      out.write("\n        ");
                      // The footer with the apply button is written inside the differences table,
                      // so it needs both a non-empty differences collection and a true
                      // exportForm.localCompare.
                      if (_jspx_meth_c_if_1(_jspx_th_fs_table_1, pageContext))
                        return;
                      out.write("\n      ");
                      // Ends the table's body; the table is only reached inside the c:if body, so
                      // it exists only when there are differences.
                      int evalDoAfterBody = _jspx_th_fs_table_1.doAfterBody();
                      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  if (_jspx_th_fs_table_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                  // The handler goes back to the pool only after a normal end; any earlier return
                  // leaves it out of the pool.
                  _jspx_tagPool_fs_table.reuse(_jspx_th_fs_table_1);
                  out.write("\n    ");
                  int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
              out.write("\n  ");
              int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            // Pops the form's BodyContent, if one was pushed, so output after the form goes back
            // to the page-level writer.
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.popBody();
            }
          }
          // The form's end tag runs after its body has been popped, so it sees the buffered
          // content it was given in setBodyContent.
          if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
          _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
          out.write("\n");
          int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // Pops the page tag's body under the same condition that pushed it; after this out is once
        // more the writer taken from the page context at the start.
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.popBody();
        }
      }
      // fs:page is the last tag; the trailing newline is only written when its end tag does not
      // ask to skip the rest of the page.
      if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return;
      _jspx_tagPool_fs_page_reloadUrl_checkAccess.reuse(_jspx_th_fs_page_0);
      out.write('\n');
    } catch (Throwable t) {
      // out may still point at a pushed BodyContent when the failure happened, so the original
      // page writer is restored before clearing.
      out = _jspx_out;
      // Discards buffered page output so the failure is not followed by half a page; a buffer size
      // of zero means nothing is held back and nothing can be cleared.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // No error page was given to getPageContext, so handling the exception is left to the page
      // context and the container; pageContext is null only if getPageContext itself failed.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on every path, including the early returns for SKIP_PAGE, so the page context always
      // goes back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Breadcrumb trail: a choose block that emits one or two leading crumbs, then a crumb linking to
   * importCompare.jsp and a final crumb for this page without a link. Returns true if any nested
   * tag asks to skip the page.
   */
  private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    // out is read from the page context at call time, so when a caller has pushed a body the
    // helper writes into that buffer rather than the response.
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumbTrail
    BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // The trail tag may buffer its body; the pushed BodyContent receives the crumbs written by
      // the nested helpers, and the popBody below restores the caller's writer.
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n    ");
        if (_jspx_meth_c_choose_0(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_3(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_4(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    // The end tag runs after popBody, so it can read the buffered crumbs from the BodyContent set
    // earlier.
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
  }

  /**
   * c:choose renders only its first matching branch: with exportForm.fileComparison true the trail
   * starts with the compare.title crumb; with it false the otherwise branch writes import.title
   * and importFind.title instead.
   */
  private boolean _jspx_meth_c_choose_0(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
    _jspx_th_c_choose_0.setParent(_jspx_th_fs_breadcrumbTrail_0);
    // c:choose does not buffer its body, so the when and otherwise helpers write straight to the
    // trail's current writer.
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
  }

  /**
   * c:when branch, shown only when its test is true and no earlier branch of the same choose has
   * matched.
   */
  private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_0.setPageContext(_jspx_page_context);
    _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
    // The test is the text of an EL expression that the JSTL tag evaluates to a boolean.
    _jspx_th_c_when_0.setTest("${exportForm.fileComparison}");
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_breadcrumb_0(_jspx_th_c_when_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
    return false;
  }

  /**
   * Crumb with message key compare.title whose link is the reload URL, the same value passed to
   * fs:page.
   */
  private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_c_when_0);
    _jspx_th_fs_breadcrumb_0.setMessageKey("compare.title");
    _jspx_th_fs_breadcrumb_0.setHref("${exportForm.reloadUrl}");
    // The tag has no body, so the start tag's result is not checked and only the end tag's answer
    // matters.
    _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * Otherwise branch of the choose, rendered only when the when test above is false; it writes two
   * crumbs in order.
   */
  private boolean _jspx_meth_c_otherwise_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
    _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_breadcrumb_1(_jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_breadcrumb_2(_jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
    return false;
  }

  /**
   * Crumb with message key import.title, linking to the same reload URL as the compare crumb.
   */
  private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_th_c_otherwise_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_1.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_fs_breadcrumb_1.setMessageKey("import.title");
    _jspx_th_fs_breadcrumb_1.setHref("${exportForm.reloadUrl}");
    _jspx_th_fs_breadcrumb_1.doStartTag();
    if (_jspx_th_fs_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_1);
    return false;
  }

  /**
   * Crumb with message key importFind.title and a fixed link to importFind.jsp, written after the
   * import crumb.
   */
  private boolean _jspx_meth_fs_breadcrumb_2(Tag _jspx_th_c_otherwise_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_2 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_2.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_fs_breadcrumb_2.setMessageKey("importFind.title");
    _jspx_th_fs_breadcrumb_2.setHref("importFind.jsp");
    _jspx_th_fs_breadcrumb_2.doStartTag();
    if (_jspx_th_fs_breadcrumb_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_2);
    return false;
  }

  /**
   * Crumb written for both branches of the choose, with message key importCompare.title and a
   * fixed link to importCompare.jsp.
   */
  private boolean _jspx_meth_fs_breadcrumb_3(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_3 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_3.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_3.setMessageKey("importCompare.title");
    _jspx_th_fs_breadcrumb_3.setHref("importCompare.jsp");
    _jspx_th_fs_breadcrumb_3.doStartTag();
    if (_jspx_th_fs_breadcrumb_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_3);
    return false;
  }

  /**
   * Last crumb, with message key importCompareDetails.title and no href, so it comes from the
   * messageKey-only pool rather than the one used by linked crumbs.
   */
  private boolean _jspx_meth_fs_breadcrumb_4(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_4 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_4.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_4.setMessageKey("importCompareDetails.title");
    _jspx_th_fs_breadcrumb_4.doStartTag();
    if (_jspx_th_fs_breadcrumb_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_4);
    return false;
  }

  /**
   * Bodyless fs:ifErrors tag between the breadcrumb trail and the form; what it writes is decided
   * inside IfErrorsTag.
   */
  private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:ifErrors
    IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
    _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Hidden input named fsx inside the form; the tag is given only a type and a name, so any value
   * comes from IfErrorsTag's sibling InputTag itself.
   */
  private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("fsx");
    _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * Second hidden input, named index, using the same type-and-name pool as the fsx input.
   */
  private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("index");
    _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * Summary table with form set to yes and width 50%: a header row, then one row for the entry's
   * name and one for its type, each a label cell beside a value cell.
   */
  private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
    _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_table_0.setForm("yes");
    _jspx_th_fs_table_0.setWidth("50%");
    int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
    if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        // Header row first, then the two label-and-value rows written as plain markup around the
        // label and c:out helpers.
        if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        out.write("<tr>\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_0(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("</td>\n        ");
        out.write("<td>");
        if (_jspx_meth_c_out_0(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("</td>\n      ");
        out.write("</tr>\n      ");
        out.write("<tr>\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_1(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("</td>\n        ");
        out.write("<td>");
        if (_jspx_meth_c_out_1(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("</td>\n      ");
        out.write("</tr>\n    ");
        int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
    return false;
  }

  /**
   * Header row of the summary table; the tag gets header set to yes and the body is one cell
   * spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // colspan 2 makes the single header cell stretch over the label column and the value
        // column below it.
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, _jspx_page_context))
          return true;
        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
    return false;
  }

  /**
   * Writes the localized message for importCompareDetails.policy, looked up by fmt:message in the
   * current resource bundle.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
    _jspx_th_fmt_message_0.setKey("importCompareDetails.policy");
    _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Label for the name row, using the message key importCompareDetails.name, the same key the
   * differences header uses for its first column.
   */
  private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_label_0.setMessageKey("importCompareDetails.name");
    _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_0);
    return false;
  }

  /**
   * Writes the entry's name1 property, XML-escaped by c:out.
   */
  private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_c_out_0.setValue("${exportForm.diffEntry.name1}");
    _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Label for the type row, with message key importCompareDetails.type.
   */
  private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_1.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_label_1.setMessageKey("importCompareDetails.type");
    _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_1);
    return false;
  }

  /**
   * Writes the entry's type property beside the type label, also escaped by c:out.
   */
  private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_1.setPageContext(_jspx_page_context);
    _jspx_th_c_out_1.setParent(_jspx_th_fs_table_0);
    _jspx_th_c_out_1.setValue("${exportForm.diffEntry.type}");
    _jspx_th_c_out_1.doStartTag();
    if (_jspx_th_c_out_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
    return false;
  }

  /**
   * Caption text of the differences table, taken from the key importCompareDetails.differences.
   */
  private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_table_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_1.setParent(_jspx_th_fs_table_1);
    _jspx_th_fmt_message_1.setKey("importCompareDetails.differences");
    _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * Header row of the differences table with two cells: the name column and the wider values
   * column, the second marked with class table-column__large.
   */
  private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();

    //  fs:tr
    TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_1);
    _jspx_th_fs_tr_1.setHeader("yes");
    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
    if (_jspx_eval_fs_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<th>");
        // Each header cell holds a localized message; a true return from a nested helper is passed
        // straight up to stop the page.
        if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("</th>\n          ");
        out.write("<th class=\"table-column__large\">");
        if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("</th>\n        ");

        int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_1);
    return false;
  }

  /**
   * First header cell text, from the key importCompareDetails.name.
   */
  private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fmt_message_2.setKey("importCompareDetails.name");
    _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Second header cell text, from the key importCompareDetails.values, over the stacked value rows
   * of each difference.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fmt_message_3.setKey("importCompareDetails.values");
    _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
  }

  /**
   * Writes the name of the current loop element difference into the cell that spans both value
   * rows; the parent is the forEach handler, so the variable is the one set for this pass.
   */
  private boolean _jspx_meth_c_out_2(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_2.setPageContext(_jspx_page_context);
    _jspx_th_c_out_2.setParent(_jspx_th_c_forEach_0);
    _jspx_th_c_out_2.setValue("${difference.name}");
    _jspx_th_c_out_2.doStartTag();
    if (_jspx_th_c_out_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
    return false;
  }

  /**
   * Writes the first policy's name into the title attribute of every first-row value cell; it
   * comes from exportForm rather than from the loop element, so it is the same on every row.
   */
  private boolean _jspx_meth_c_out_3(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_3.setPageContext(_jspx_page_context);
    _jspx_th_c_out_3.setParent(_jspx_th_c_forEach_0);
    _jspx_th_c_out_3.setValue("${exportForm.policyName1}");
    _jspx_th_c_out_3.doStartTag();
    if (_jspx_th_c_out_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
    return false;
  }

  /**
   * Writes the current difference's valueOneDiff inside the code element; escaping keeps any
   * markup in the value from being interpreted by the browser.
   */
  private boolean _jspx_meth_c_out_4(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_4.setPageContext(_jspx_page_context);
    _jspx_th_c_out_4.setParent(_jspx_th_c_forEach_0);
    _jspx_th_c_out_4.setValue("${difference.valueOneDiff}");
    _jspx_th_c_out_4.doStartTag();
    if (_jspx_th_c_out_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
    return false;
  }

  /**
   * Writes the second policy's name into the title attribute of every second-row value cell.
   */
  private boolean _jspx_meth_c_out_5(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_5 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_5.setPageContext(_jspx_page_context);
    _jspx_th_c_out_5.setParent(_jspx_th_c_forEach_0);
    _jspx_th_c_out_5.setValue("${exportForm.policyName2}");
    _jspx_th_c_out_5.doStartTag();
    if (_jspx_th_c_out_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_5);
    return false;
  }

  /**
   * Writes the current difference's valueTwoDiff inside the second row's code element, escaped the
   * same way as the first value.
   */
  private boolean _jspx_meth_c_out_6(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_6 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_6.setPageContext(_jspx_page_context);
    _jspx_th_c_out_6.setParent(_jspx_th_c_forEach_0);
    _jspx_th_c_out_6.setValue("${difference.valueTwoDiff}");
    _jspx_th_c_out_6.doStartTag();
    if (_jspx_th_c_out_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_6);
    return false;
  }

  /**
   * Shows the footer only when exportForm.localCompare is true; it runs after the forEach inside
   * the differences table, so the button follows all difference rows.
   */
  private boolean _jspx_meth_c_if_1(Tag _jspx_th_fs_table_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_1.setPageContext(_jspx_page_context);
    _jspx_th_c_if_1.setParent(_jspx_th_fs_table_1);
    _jspx_th_c_if_1.setTest("${exportForm.localCompare}");
    // c:if does not buffer, so the footer helper writes into whatever writer the differences table
    // is using.
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_fs_footer_0(_jspx_th_c_if_1, _jspx_page_context))
          return true;
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Footer wrapping the apply button; like fs:page it may ask for a buffered body, in which case
   * the button is written into the pushed BodyContent and popped before doEndTag.
   */
  private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_c_if_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
    _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_footer_0.setParent(_jspx_th_c_if_1);
    int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
    if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_footer_0.doInitBody();
      }
      do {
        out.write("\n            ");
        if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, _jspx_page_context))
          return true;
        out.write("\n          ");
        int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Uses the same test as the push above, so a body is popped only when one was pushed and the
      // caller gets its writer back.
      if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_fs_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
    return false;
  }

  /**
   * Button with action applyCompareChange.do, message key common.button.apply and access-key
   * resource key common.accessKey.apply; how these become markup is up to ButtonTag.
   */
  private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
    _jspx_th_fs_button_0.setAction("applyCompareChange.do");
    _jspx_th_fs_button_0.setMessageKey("common.button.apply");
    _jspx_th_fs_button_0.setAccessKey("common.accessKey.apply");
    _jspx_th_fs_button_0.doStartTag();
    // As with the other bodyless tags, only the end tag's result is checked, and the handler is
    // returned to the pool only on a normal end.
    if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }
}
