/*
 * Renders the monitoring configuration page as an HTML response. _jspService sets up the page
 * context and writer, then hands all rendering to a tree of private methods, one per tag. Each
 * method takes a handler from a pool, sets its page context, parent and attributes, runs its
 * start, body and end calls, and returns it to the pool. Every method returns true when a tag's
 * doEndTag answers SKIP_PAGE, and each caller passes that true straight up so rendering stops. The
 * form flag centralConsole chooses between two sets of form rows, script functions and buttons.
 * The emitted toggleFields script reaches those fields by name, so the tested flags and field
 * names in the script and in the rows must stay in step.
 */
package com.ralreza.web.jsp;

import java.io.IOException;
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
 * Extends HttpJspBase, which routes each servlet request to _jspService and servlet destruction to
 * _jspDestroy. The tag handler pools below belong to the servlet instance, so every request that
 * instance serves draws on the same pools.
 */
public class monitoringConfig_jsp extends HttpJspBase {
  private static Vector includes;
  public List getIncludes() {
      return includes;
  }
  
  /**
   * Each pool holds up to five idle handlers for one tag usage. get returns a pooled handler, or a
   * new instance of the given class when none is idle. reuse puts a finished handler back, so
   * later requests do not construct it again.
   */
  private TagHandlerPool pagePool = new TagHandlerPool(5);
  private TagHandlerPool ifPool = new TagHandlerPool(5);
  private TagHandlerPool forEachPool = new TagHandlerPool(5);
  private TagHandlerPool outPool = new TagHandlerPool(5);
  /**
   * breadcrumbPool and breadcrumbHrefPool both hold BreadcrumbTag handlers but are kept apart. One
   * usage sets an href and the other does not, so a handler that once had an href set never
   * returns to a user that never sets one.
   */
  private TagHandlerPool breadcrumbTrailPool = new TagHandlerPool(5);
  private TagHandlerPool breadcrumbHrefPool = new TagHandlerPool(5);
  private TagHandlerPool breadcrumbPool = new TagHandlerPool(5);
  private TagHandlerPool ifErrorsPool = new TagHandlerPool(5);
  private TagHandlerPool ifMessagesPool = new TagHandlerPool(5);
  private TagHandlerPool formPool = new TagHandlerPool(5);
  private TagHandlerPool tablePool = new TagHandlerPool(5);
  /**
   * headerTrPool and trPool both hold TrTag handlers. Only the header row sets header to yes, so
   * splitting the pools keeps that setting from staying on a handler later used for a plain row.
   */
  private TagHandlerPool headerTrPool = new TagHandlerPool(5);
  private TagHandlerPool messagePool = new TagHandlerPool(5);
  private TagHandlerPool trPool = new TagHandlerPool(5);
  /**
   * labelPool serves labels that set only a message key. The labels that also set an inputName
   * draw from inputLabelPool, so a reused handler never keeps an input name it was not given.
   */
  private TagHandlerPool labelPool = new TagHandlerPool(5);
  private TagHandlerPool statusLightPool = new TagHandlerPool(5);
  private TagHandlerPool inputPool = new TagHandlerPool(5);
  private TagHandlerPool inputLabelPool = new TagHandlerPool(5);
  /**
   * selectPool serves the data source select, which sets no onChange. The remote select, which
   * does, uses changeSelectPool, keeping the two attribute sets on separate handlers.
   */
  private TagHandlerPool selectPool = new TagHandlerPool(5);
  private TagHandlerPool errorPool = new TagHandlerPool(5);
  private TagHandlerPool changeSelectPool = new TagHandlerPool(5);
  private TagHandlerPool footerPool = new TagHandlerPool(5);
  /**
   * All three footer buttons set the same three attributes (action, message key and access key),
   * so they can safely share one pool.
   */
  private TagHandlerPool buttonPool = new TagHandlerPool(5);

  /**
   * Runs when the servlet is taken out of service. It releases every pool, which drops the idle
   * handlers each pool holds and calls release on each of them.
   */
  public void _jspDestroy() {
    pagePool.release();
    ifPool.release();
    forEachPool.release();
    outPool.release();
    breadcrumbTrailPool.release();
    breadcrumbHrefPool.release();
    breadcrumbPool.release();
    ifErrorsPool.release();
    ifMessagesPool.release();
    formPool.release();
    tablePool.release();
    headerTrPool.release();
    messagePool.release();
    trPool.release();
    labelPool.release();
    statusLightPool.release();
    inputPool.release();
    inputLabelPool.release();
    selectPool.release();
    errorPool.release();
    changeSelectPool.release();
    footerPool.release();
    buttonPool.release();
  }

  /**
   * Serves one request: it gets the page context, session and writer, writes leading whitespace,
   * and renders the whole page through _jspx_meth_page_0. A true result means some tag asked to
   * skip the rest of the page, so the method returns at once. The finally block still releases the
   * page context on that path.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

JspFactory _jspxFactory = null;
PageContext pageContext = null;
HttpSession session = null;
ServletContext application = null;
ServletConfig config = null;
JspWriter out = null;
Object page = this;
// Keeps the top-level writer, so the catch block can point out back at it before clearing the
// buffer, even if out was moved to a pushed body.
JspWriter _jspx_out = null;

try {

      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type and its ISO-8859-1 charset are set before the page context and writer
      // exist, because the response encoding has to be fixed before a writer is obtained.
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments give no error page URL, require a session, set an 8192-character output
      // buffer and turn on autoflush. Because a session is required, getSession below returns a
      // session and not null.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                        null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

    
    // These four newlines are the whitespace between the page's leading directives, written before
    // the page tag starts.
    out.write("\n");
    out.write("\n");
    out.write("\n");
    out.write("\n");
    if (_jspx_meth_page_0(pageContext))
        return;
    out.write("\n");

  } catch (Throwable t) {
      // Resets out to the saved top-level writer before the buffer check, so the clear acts on the
      // response's own buffer.
      out = _jspx_out;
      // Only when output is buffered (buffer size not zero) is the unsent part discarded, so the
      // error handling does not follow half a rendered page. Content already flushed to the client
      // stays sent.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // With no error page URL given to getPageContext, this hands the throwable back to the
      // container as an exception. The null check covers failures that happen before the page
      // context exists.
      if (pageContext != null) pageContext.handlePageException(t);
  } finally {
    // Returns the page context to the factory on every exit, including the early return after a
    // skipped page and the exception path.
    if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
  }
    }

  /**
   * Renders the page tag and its entire body in a fixed order: the script block, the breadcrumb
   * trail, the error area, the message area and the form. Returns true as soon as any nested
   * method reports a skipped page, and false after the page tag's own end call finishes normally.
   */
  private boolean _jspx_meth_page_0(PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:page
    com.ralreza.web.taglib.PageTag _jspx_th_page_0 = (com.ralreza.web.taglib.PageTag) pagePool.get(com.ralreza.web.taglib.PageTag.class);
    // The tag lifecycle requires setPageContext and setParent before any attribute setter or
    // doStartTag. A null parent marks this as the outermost tag on the page.
    _jspx_th_page_0.setPageContext(_jspx_page_context);
    _jspx_th_page_0.setParent(null);
    // The onLoad value names the toggleFields function written into this tag's body below, so the
    // two names must match if either changes.
    _jspx_th_page_0.setOnLoad("toggleFields()");
    _jspx_th_page_0.setReloadUrl("showMonitoringConfig.do");
    int _jspx_eval_page_0 = _jspx_th_page_0.doStartTag();
    // Three cases follow from the start result. SKIP_BODY goes straight to doEndTag.
    // EVAL_BODY_INCLUDE writes the body to the current writer. Any other result (the buffered
    // case) pushes a BodyContent first.
    if (_jspx_eval_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    if (_jspx_eval_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
    // pushBody makes the new BodyContent the page context's current writer, so every nested method
    // that calls pageContext.getOut writes into this buffer rather than the response.
    out = _jspx_page_context.pushBody();
    _jspx_th_page_0.setBodyContent((BodyContent) out);
    _jspx_th_page_0.doInitBody();
    }
    do {
      out.write("\n  ");
      // toggleFields reads the enabled checkbox of the form named monitoringConfigForm, which is
      // the name set on the form tag further down. The branch written next decides which other
      // fields follow that checkbox.
      out.write("<script type=\"text/javascript\">\n    function toggleFields() {\n        var form = document.monitoringConfigForm;\n        var enabled = form.enabled.checked;\n        ");
      // Exactly one of c_if_2 and c_if_3 writes its lines, since their tests are the
      // centralConsole flag and its negation. For example, with centralConsole true only c_if_2's
      // statements end up inside toggleFields.
      if (_jspx_meth_c_if_2(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n        ");
      if (_jspx_meth_c_if_3(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n    }\n\n    ");
      // c_if_4 and c_if_5 write the helper functions that the two branches call. Each uses the
      // same test as the branch that calls its function, so a call is only written when the
      // function it names is written too.
      if (_jspx_meth_c_if_4(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n\n    ");
      if (_jspx_meth_c_if_5(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n  ");
      out.write("</script>\n  ");
      // Breadcrumbs, the error and message areas, and the form follow the closing script tag. Each
      // returns true to stop rendering if its tag skips the page.
      if (_jspx_meth_f_breadcrumbTrail_0(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n  ");
      if (_jspx_meth_c_ifErrors_0(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n  ");
      if (_jspx_meth_c_ifMessages_0(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n  ");
      if (_jspx_meth_f_form_0(_jspx_th_page_0, _jspx_page_context))
        return true;
      out.write("\n");
      // The page tag may answer EVAL_BODY_AGAIN to render the whole body again. Any other answer
      // ends the loop.
      int evalDoAfterBody = _jspx_th_page_0.doAfterBody();
      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
    // Popping only happens when a body was pushed. After popBody, out is the enclosing writer
    // again, so doEndTag's output does not go into the finished buffer.
    if (_jspx_eval_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
      out = _jspx_page_context.popBody();
    }
    // SKIP_PAGE from the end call is reported upward as true, and _jspService then stops.
    if (_jspx_th_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    // The handler goes back to pagePool only after a normal end, ready for the next request.
    pagePool.reuse(_jspx_th_page_0);
    return false;
  }

  /**
   * Writes the centralConsole branch of toggleFields: it ties acceptIncomingStats and dataSource
   * to the enabled checkbox and refreshes the virtual URI. IfTag evaluates its test in doStartTag
   * and answers SKIP_BODY when the test is false. Its doAfterBody ends the loop after one pass.
   */
  private boolean _jspx_meth_c_if_2(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_2 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_2.setPageContext(_jspx_page_context);
    // The parent link lets a handler find its enclosing tags through getParent. Here the parent is
    // the page tag that owns the script body.
    _jspx_th_c_if_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    // The test is an EL expression evaluated at doStartTag. monitoringConfigForm is resolved by
    // name across the page, request, session and application scopes.
    _jspx_th_c_if_2.setTest("${monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
    if (_jspx_eval_c_if_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // Trace: with enabled unchecked, both acceptIncomingStats and dataSource get disabled =
        // true; ticking enabled sets both to false. changeVirtualUri exists in the browser only
        // because c_if_4, under the same test, writes it.
        out.write("\n            form.acceptIncomingStats.disabled = !enabled;\n            form.dataSource.disabled = !enabled;\n            changeVirtualUri();\n        ");
        int evalDoAfterBody = _jspx_th_c_if_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_2);
    return false;
  }

  /**
   * Writes the other branch of toggleFields, used when centralConsole is false. It ties the
   * sendStatsToCentralConsole checkbox and the remote select to the enabled checkbox, then
   * refreshes the remote URI.
   */
  private boolean _jspx_meth_c_if_3(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_3 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_3.setPageContext(_jspx_page_context);
    _jspx_th_c_if_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    // The negated test makes this branch the exact complement of c_if_2, so toggleFields always
    // receives one branch.
    _jspx_th_c_if_3.setTest("${!monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_3 = _jspx_th_c_if_3.doStartTag();
    if (_jspx_eval_c_if_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // Trace: enabled ticked with sendStatsToCentralConsole unticked gives false, so remote is
        // disabled. With enabled unticked, the send checkbox is disabled too, and remote stays
        // disabled whatever that checkbox shows.
        out.write("\n            var sendStatsToCentralConsole = enabled\n                && form.sendStatsToCentralConsole.checked;\n            form.sendStatsToCentralConsole.disabled = !enabled;\n            form.remote.disabled = !sendStatsToCentralConsole;\n            changeRemoteUri();\n        ");
        int evalDoAfterBody = _jspx_th_c_if_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_3);
    return false;
  }

  /**
   * Writes, when centralConsole is true, the listenerMap table and the changeVirtualUri function
   * that the c_if_2 branch calls. The map is filled by the forEach below, and the function looks
   * up the form's listener value in it.
   */
  private boolean _jspx_meth_c_if_4(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_4 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_4.setPageContext(_jspx_page_context);
    _jspx_th_c_if_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    _jspx_th_c_if_4.setTest("${monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
    if (_jspx_eval_c_if_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n    var listenerMap = new Array();\n    ");
        // Each item in monitoringConfigForm.uris becomes one listenerMap entry, written before
        // changeVirtualUri so the map is complete by the time the function is defined and called.
        if (_jspx_meth_c_forEach_0(_jspx_th_c_if_4, _jspx_page_context))
          return true;
        out.write("\n\n    function changeVirtualUri() {\n        var listenerUrl = listenerMap[\"");
        // The form's listener value is written inside the string literal as the lookup key.
        // Example: with listener a and an entry listenerMap["a"] = "x", the function computes
        // x/perf.
        if (_jspx_meth_c_out_2(_jspx_th_c_if_4, _jspx_page_context))
          return true;
        // The computed URL replaces the contents of the element with id virtualUri, if one exists.
        // That span is written by _jspx_meth_f_tr_5 under the same centralConsole test.
        out.write("\"] + \"/perf\";\n        var elem = document.getElementById(\"virtualUri\");\n        if (elem) {\n           elem.innerHTML = listenerUrl;\n        }\n    }\n    ");
        int evalDoAfterBody = _jspx_th_c_if_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_4);
    return false;
  }

  /**
   * Writes one listenerMap assignment per element of monitoringConfigForm.uris. Each element is
   * exposed as the page attribute pair and read through its first and second properties.
   * ForEachTag repeats the body while items remain by answering EVAL_BODY_AGAIN from doAfterBody.
   * With no items, doStartTag answers SKIP_BODY and no assignments are written.
   */
  private boolean _jspx_meth_c_forEach_0(Tag _jspx_th_c_if_4, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:forEach
    org.apache.taglibs.standard.tag.el.core.ForEachTag _jspx_th_c_forEach_0 = (org.apache.taglibs.standard.tag.el.core.ForEachTag) forEachPool.get(org.apache.taglibs.standard.tag.el.core.ForEachTag.class);
    _jspx_th_c_forEach_0.setPageContext(_jspx_page_context);
    _jspx_th_c_forEach_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_4);
    // The c:out children read pair.first and pair.second, so this variable name and their
    // expressions must change together.
    _jspx_th_c_forEach_0.setVar("pair");
    _jspx_th_c_forEach_0.setItems("${monitoringConfigForm.uris}");
    // The counter records how many bodies were pushed inside the loop, so the catch block can
    // unwind them. Nothing in this loop pushes a body, so it stays zero here.
    int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
    try {
      int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
      if (_jspx_eval_c_forEach_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("\n      listenerMap[\"");
          // Example with two items (a, x) and (b, y): the loop writes listenerMap["a"] = "x"; then
          // listenerMap["b"] = "y";.
          if (_jspx_meth_c_out_0(_jspx_th_c_forEach_0, _jspx_page_context))
            return true;
          out.write("\"] = \"");
          if (_jspx_meth_c_out_1(_jspx_th_c_forEach_0, _jspx_page_context))
            return true;
          out.write("\";\n    ");
          int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // This return sits inside the try, so the finally block still runs doFinally and hands the
      // handler back to its pool before true is returned.
      if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    } catch (Throwable _jspx_exception) {
      // The loop pops one body per recorded push, restoring out to the writer that was current
      // when the method started.
      while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
        out = _jspx_page_context.popBody();
      // ForEachTag takes part in the TryCatchFinally contract, so any throwable from the body or
      // the tag calls is passed to its doCatch.
      _jspx_th_c_forEach_0.doCatch(_jspx_exception);
    } finally {
      // doFinally and the return to the pool run on every exit: normal end, skipped page or
      // exception.
      _jspx_th_c_forEach_0.doFinally();
      forEachPool.reuse(_jspx_th_c_forEach_0);
    }
    return false;
  }

  /**
   * Writes pair.first of the current loop item, the key of one listenerMap entry. OutTag writes
   * its value during doStartTag and has no body, so the start result is stored but not tested.
   */
  private boolean _jspx_meth_c_out_0(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_0 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_forEach_0);
    // Without an escapeXml setting, c:out escapes XML markup characters in the value it writes.
    _jspx_th_c_out_0.setValue("${pair.first}");
    int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Writes pair.second of the current item, the URL stored under that key in listenerMap. It uses
   * the same OutTag pool as its sibling, since both set only a value.
   */
  private boolean _jspx_meth_c_out_1(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_1 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_1.setPageContext(_jspx_page_context);
    _jspx_th_c_out_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_forEach_0);
    _jspx_th_c_out_1.setValue("${pair.second}");
    int _jspx_eval_c_out_1 = _jspx_th_c_out_1.doStartTag();
    if (_jspx_th_c_out_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_1);
    return false;
  }

  /**
   * Writes the form's listener value as the key that changeVirtualUri looks up. Its parent is the
   * c_if_4 tag, not the loop, because it sits after the forEach.
   */
  private boolean _jspx_meth_c_out_2(Tag _jspx_th_c_if_4, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_2 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_2.setPageContext(_jspx_page_context);
    _jspx_th_c_out_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_4);
    _jspx_th_c_out_2.setValue("${monitoringConfigForm.listener}");
    int _jspx_eval_c_out_2 = _jspx_th_c_out_2.doStartTag();
    if (_jspx_th_c_out_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_2);
    return false;
  }

  /**
   * Writes, when centralConsole is false, the remoteMap table and the changeRemoteUri function
   * that the c_if_3 branch and the remote select's onChange call.
   */
  private boolean _jspx_meth_c_if_5(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_5 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_5.setPageContext(_jspx_page_context);
    _jspx_th_c_if_5.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    _jspx_th_c_if_5.setTest("${!monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_5 = _jspx_th_c_if_5.doStartTag();
    if (_jspx_eval_c_if_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n    var remoteMap = new Array();\n    ");
        // remoteMap is filled from monitoringConfigForm.remoteUris before changeRemoteUri is
        // defined.
        if (_jspx_meth_c_forEach_1(_jspx_th_c_if_5, _jspx_page_context))
          return true;
        // changeRemoteUri keys on the remote select's current value and only overwrites the
        // remoteUri span when it finds a mapping. Example: value p1 with remoteMap["p1"] = "u1"
        // shows u1. A value with no entry leaves the span as it was, and a missing span is
        // ignored.
        out.write("\n\n    function changeRemoteUri() {\n       var remoteUrl = remoteMap[document.monitoringConfigForm.remote.value];\n       if (remoteUrl) {\n           var elem = document.getElementById(\"remoteUri\");\n           if (elem) {\n               elem.innerHTML = remoteUrl;\n           }\n       }\n    }\n    ");
        int evalDoAfterBody = _jspx_th_c_if_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_5);
    return false;
  }

  /**
   * Writes one remoteMap assignment per element of monitoringConfigForm.remoteUris, keyed by
   * pair.first with pair.second as the URL. Skip-page, exception and cleanup handling are the same
   * as in the listenerMap loop.
   */
  private boolean _jspx_meth_c_forEach_1(Tag _jspx_th_c_if_5, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:forEach
    org.apache.taglibs.standard.tag.el.core.ForEachTag _jspx_th_c_forEach_1 = (org.apache.taglibs.standard.tag.el.core.ForEachTag) forEachPool.get(org.apache.taglibs.standard.tag.el.core.ForEachTag.class);
    _jspx_th_c_forEach_1.setPageContext(_jspx_page_context);
    _jspx_th_c_forEach_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_5);
    _jspx_th_c_forEach_1.setVar("pair");
    // For a lookup to succeed, the first values here must equal the remote select's option values,
    // which come from the second property of remotePolicyDropdown in _jspx_meth_f_select_1.
    _jspx_th_c_forEach_1.setItems("${monitoringConfigForm.remoteUris}");
    int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
    try {
      int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
      if (_jspx_eval_c_forEach_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("\n      remoteMap[\"");
          if (_jspx_meth_c_out_3(_jspx_th_c_forEach_1, _jspx_page_context))
            return true;
          out.write("\"] = \"");
          if (_jspx_meth_c_out_4(_jspx_th_c_forEach_1, _jspx_page_context))
            return true;
          out.write("\";\n    ");
          int evalDoAfterBody = _jspx_th_c_forEach_1.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_c_forEach_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    } catch (Throwable _jspx_exception) {
      // Pops any bodies pushed during the loop before doCatch runs. As in the other loop, nothing
      // pushes one here, so the count is zero.
      while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_c_forEach_1.doCatch(_jspx_exception);
    } finally {
      _jspx_th_c_forEach_1.doFinally();
      forEachPool.reuse(_jspx_th_c_forEach_1);
    }
    return false;
  }

  /**
   * Writes pair.first of the current remoteUris item as a remoteMap key, escaped like other c:out
   * output.
   */
  private boolean _jspx_meth_c_out_3(Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_3 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_3.setPageContext(_jspx_page_context);
    _jspx_th_c_out_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_forEach_1);
    _jspx_th_c_out_3.setValue("${pair.first}");
    int _jspx_eval_c_out_3 = _jspx_th_c_out_3.doStartTag();
    if (_jspx_th_c_out_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_3);
    return false;
  }

  /**
   * Writes pair.second of the current remoteUris item as the URL stored under that key.
   */
  private boolean _jspx_meth_c_out_4(Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_4 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_4.setPageContext(_jspx_page_context);
    _jspx_th_c_out_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_forEach_1);
    _jspx_th_c_out_4.setValue("${pair.second}");
    int _jspx_eval_c_out_4 = _jspx_th_c_out_4.doStartTag();
    if (_jspx_th_c_out_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_4);
    return false;
  }

  /**
   * Renders the breadcrumb trail with two crumbs in order: the performance monitor title linked to
   * showPerfMonitor.do, then this page's own title without a link. When the trail tag asks for a
   * buffered body, both crumbs write into a pushed BodyContent the tag receives through
   * setBodyContent.
   */
  private boolean _jspx_meth_f_breadcrumbTrail_0(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumbTrail
    com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_f_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) breadcrumbTrailPool.get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);
    _jspx_th_f_breadcrumbTrail_0.setPageContext(_jspx_page_context);
    _jspx_th_f_breadcrumbTrail_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    int _jspx_eval_f_breadcrumbTrail_0 = _jspx_th_f_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_f_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_f_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_f_breadcrumbTrail_0.setBodyContent((BodyContent) out);
        // doInitBody runs once, after the buffer is attached and before the first pass of the
        // body.
        _jspx_th_f_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n    ");
        if (_jspx_meth_s_breadcrumb_0(_jspx_th_f_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_s_breadcrumb_1(_jspx_th_f_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        int evalDoAfterBody = _jspx_th_f_breadcrumbTrail_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // The popped BodyContent is not kept because out is not used again in this method. doEndTag
      // writes through the page context, whose writer has been restored.
      if (_jspx_eval_f_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        _jspx_page_context.popBody();
    }
    if (_jspx_th_f_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    breadcrumbTrailPool.reuse(_jspx_th_f_breadcrumbTrail_0);
    return false;
  }

  /**
   * The last crumb sets only a message key and no href. That is why it comes from breadcrumbPool
   * and not breadcrumbHrefPool.
   */
  private boolean _jspx_meth_s_breadcrumb_1(Tag _jspx_th_f_breadcrumbTrail_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_s_breadcrumb_1 = (com.ralreza.web.taglib.BreadcrumbTag) breadcrumbPool.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_s_breadcrumb_1.setPageContext(_jspx_page_context);
    _jspx_th_s_breadcrumb_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_breadcrumbTrail_0);
    _jspx_th_s_breadcrumb_1.setMessageKey("monitoringConfig.title");
    int _jspx_eval_s_breadcrumb_1 = _jspx_th_s_breadcrumb_1.doStartTag();
    if (_jspx_th_s_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    breadcrumbPool.reuse(_jspx_th_s_breadcrumb_1);
    return false;
  }

  /**
   * The first crumb sets both a message key and an href, so it uses breadcrumbHrefPool. Its
   * handlers therefore always have an href set before use.
   */
  private boolean _jspx_meth_s_breadcrumb_0(Tag _jspx_th_f_breadcrumbTrail_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_s_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) breadcrumbHrefPool.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_s_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_s_breadcrumb_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_breadcrumbTrail_0);
    _jspx_th_s_breadcrumb_0.setMessageKey("perfMonitor.title");
    _jspx_th_s_breadcrumb_0.setHref("showPerfMonitor.do");
    int _jspx_eval_s_breadcrumb_0 = _jspx_th_s_breadcrumb_0.doStartTag();
    if (_jspx_th_s_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    breadcrumbHrefPool.reuse(_jspx_th_s_breadcrumb_0);
    return false;
  }

  /**
   * Renders the error area. The tag has no body here, so the only calls are doStartTag and
   * doEndTag; what appears depends on that tag.
   */
  private boolean _jspx_meth_c_ifErrors_0(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_c_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) ifErrorsPool.get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_c_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_c_ifErrors_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    int _jspx_eval_c_ifErrors_0 = _jspx_th_c_ifErrors_0.doStartTag();
    if (_jspx_th_c_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifErrorsPool.reuse(_jspx_th_c_ifErrors_0);
    return false;
  }

  /**
   * Renders the message area in the same start-then-end way as the error area, straight after it.
   */
  private boolean _jspx_meth_c_ifMessages_0(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:ifMessages
    com.ralreza.web.taglib.IfMessagesTag _jspx_th_c_ifMessages_0 = (com.ralreza.web.taglib.IfMessagesTag) ifMessagesPool.get(com.ralreza.web.taglib.IfMessagesTag.class);
    _jspx_th_c_ifMessages_0.setPageContext(_jspx_page_context);
    _jspx_th_c_ifMessages_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    int _jspx_eval_c_ifMessages_0 = _jspx_th_c_ifMessages_0.doStartTag();
    if (_jspx_th_c_ifMessages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifMessagesPool.reuse(_jspx_th_c_ifMessages_0);
    return false;
  }

  /**
   * Renders the form and its table. The form name must remain monitoringConfigForm, because the
   * script reaches its fields through document.monitoringConfigForm. A buffered body is handled
   * with a pushed BodyContent, as for the page tag.
   */
  private boolean _jspx_meth_f_form_0(Tag _jspx_th_page_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:form
    com.ralreza.web.taglib.FormTag _jspx_th_f_form_0 = (com.ralreza.web.taglib.FormTag) formPool.get(com.ralreza.web.taglib.FormTag.class);
    _jspx_th_f_form_0.setPageContext(_jspx_page_context);
    _jspx_th_f_form_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_page_0);
    _jspx_th_f_form_0.setName("monitoringConfigForm");
    int _jspx_eval_f_form_0 = _jspx_th_f_form_0.doStartTag();
    if (_jspx_eval_f_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_f_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_f_form_0.setBodyContent((BodyContent) out);
        _jspx_th_f_form_0.doInitBody();
      }
      do {
        out.write("\n    ");
        // All the form's rows come from the single table below, so the form body holds nothing
        // else.
        if (_jspx_meth_f_table_0(_jspx_th_f_form_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        int evalDoAfterBody = _jspx_th_f_form_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_f_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        _jspx_page_context.popBody();
    }
    if (_jspx_th_f_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    formPool.reuse(_jspx_th_f_form_0);
    return false;
  }

  /**
   * Renders the form table in a fixed row order: header, status, enabled checkbox, then either the
   * central console rows or the remote rows, then the footer. Only SKIP_BODY is tested and no
   * BodyContent is pushed, so the body is written straight to the current writer.
   */
  private boolean _jspx_meth_f_table_0(Tag _jspx_th_f_form_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_f_table_0 = (com.ralreza.web.taglib.TableTag) tablePool.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_f_table_0.setPageContext(_jspx_page_context);
    _jspx_th_f_table_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_form_0);
    _jspx_th_f_table_0.setForm("yes");
    _jspx_th_f_table_0.setWidth("50%");
    int _jspx_eval_f_table_0 = _jspx_th_f_table_0.doStartTag();
    if (_jspx_eval_f_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        if (_jspx_meth_f_tr_0(_jspx_th_f_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_f_tr_1(_jspx_th_f_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_f_tr_2(_jspx_th_f_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        // c_if_6 and c_if_7 test centralConsole and its negation, so exactly one group of rows
        // appears. The fields each group renders are the ones the matching toggleFields branch
        // expects.
        if (_jspx_meth_c_if_6(_jspx_th_f_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_c_if_7(_jspx_th_f_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_f_tfoot_0(_jspx_th_f_table_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_f_table_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    tablePool.reuse(_jspx_th_f_table_0);
    return false;
  }

  /**
   * Renders the header row: one th spanning the two columns that every other row uses. The header
   * attribute is why this row draws from headerTrPool.
   */
  private boolean _jspx_meth_f_tr_0(Tag _jspx_th_f_table_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_0 = (com.ralreza.web.taglib.TrTag) headerTrPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_0.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_table_0);
    _jspx_th_f_tr_0.setHeader("yes");
    int _jspx_eval_f_tr_0 = _jspx_th_f_tr_0.doStartTag();
    if (_jspx_eval_f_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">\n          ");
        if (_jspx_meth_fmt_message_0(_jspx_th_f_tr_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_f_tr_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    headerTrPool.reuse(_jspx_th_f_tr_0);
    return false;
  }

  /**
   * Looks up monitoringConfig.header in the resource bundle currently in effect and writes the
   * text. If the key is missing, JSTL writes the key wrapped in triple question marks.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_f_tr_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) messagePool.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_0);
    _jspx_th_fmt_message_0.setKey("monitoringConfig.header");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    messagePool.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Renders the status row: a label cell, then a cell holding the status light. It has no
   * attributes of its own, so it shares trPool with the other plain rows.
   */
  private boolean _jspx_meth_f_tr_1(Tag _jspx_th_f_table_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_1 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_1.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_table_0);
    int _jspx_eval_f_tr_1 = _jspx_th_f_tr_1.doStartTag();
    if (_jspx_eval_f_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_f_label_0(_jspx_th_f_tr_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>");
        if (_jspx_meth_f_statusLight_0(_jspx_th_f_tr_1, _jspx_page_context))
          return true;
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_f_tr_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_1);
    return false;
  }

  /**
   * The label sets only a message key, so it comes from labelPool.
   */
  private boolean _jspx_meth_f_label_0(Tag _jspx_th_f_tr_1, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_0 = (com.ralreza.web.taglib.LabelTag) labelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_0.setPageContext(_jspx_page_context);
    _jspx_th_f_label_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_1);
    _jspx_th_f_label_0.setMessageKey("monitoringConfig.status");
    int _jspx_eval_f_label_0 = _jspx_th_f_label_0.doStartTag();
    if (_jspx_th_f_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    labelPool.reuse(_jspx_th_f_label_0);
    return false;
  }

  /**
   * The status light receives two EL tests with a message key for each (enabled for green,
   * enabledNotActive for yellow) and a red message key with no test. How it picks among them is up
   * to StatusLightTag.
   */
  private boolean _jspx_meth_f_statusLight_0(Tag _jspx_th_f_tr_1, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:statusLight
    com.ralreza.web.taglib.StatusLightTag _jspx_th_f_statusLight_0 = (com.ralreza.web.taglib.StatusLightTag) statusLightPool.get(com.ralreza.web.taglib.StatusLightTag.class);
    _jspx_th_f_statusLight_0.setPageContext(_jspx_page_context);
    _jspx_th_f_statusLight_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_1);
    _jspx_th_f_statusLight_0.setGreenTest("${monitoringConfigForm.enabled}");
    _jspx_th_f_statusLight_0.setGreenMessageKey("monitoringConfig.status.enabled");
    _jspx_th_f_statusLight_0.setYellowTest("${monitoringConfigForm.enabledNotActive}");
    _jspx_th_f_statusLight_0.setYellowMessageKey("monitoringConfig.enabledNotActive");
    _jspx_th_f_statusLight_0.setRedMessageKey("monitoringConfig.status.disabled");
    int _jspx_eval_f_statusLight_0 = _jspx_th_f_statusLight_0.doStartTag();
    if (_jspx_th_f_statusLight_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    statusLightPool.reuse(_jspx_th_f_statusLight_0);
    return false;
  }

  /**
   * Renders the row with the enabled checkbox, which both toggleFields branches read.
   */
  private boolean _jspx_meth_f_tr_2(Tag _jspx_th_f_table_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_2 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_2.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_table_0);
    int _jspx_eval_f_tr_2 = _jspx_th_f_tr_2.doStartTag();
    if (_jspx_eval_f_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_f_label_1(_jspx_th_f_tr_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_f_input_0(_jspx_th_f_tr_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_f_tr_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_2);
    return false;
  }

  private boolean _jspx_meth_f_label_1(Tag _jspx_th_f_tr_2, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_1 = (com.ralreza.web.taglib.LabelTag) labelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_1.setPageContext(_jspx_page_context);
    _jspx_th_f_label_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_2);
    _jspx_th_f_label_1.setMessageKey("monitoringConfig.enabled");
    int _jspx_eval_f_label_1 = _jspx_th_f_label_1.doStartTag();
    if (_jspx_th_f_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    labelPool.reuse(_jspx_th_f_label_1);
    return false;
  }

  /**
   * A checkbox named enabled, the field toggleFields reads through form.enabled. Its onClick runs
   * toggleFields again, so dependent fields follow every click.
   */
  private boolean _jspx_meth_f_input_0(Tag _jspx_th_f_tr_2, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_f_input_0 = (com.ralreza.web.taglib.InputTag) inputPool.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_f_input_0.setPageContext(_jspx_page_context);
    _jspx_th_f_input_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_2);
    _jspx_th_f_input_0.setType("checkbox");
    _jspx_th_f_input_0.setName("enabled");
    _jspx_th_f_input_0.setOnClick("toggleFields()");
    int _jspx_eval_f_input_0 = _jspx_th_f_input_0.doStartTag();
    if (_jspx_th_f_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    inputPool.reuse(_jspx_th_f_input_0);
    return false;
  }

  /**
   * Renders, when centralConsole is true, four rows: acceptIncomingStats, the listener link, the
   * virtual URI span and the data source select. The c_if_2 script branch writes to these fields
   * and the span.
   */
  private boolean _jspx_meth_c_if_6(Tag _jspx_th_f_table_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_6 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_6.setPageContext(_jspx_page_context);
    _jspx_th_c_if_6.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_table_0);
    _jspx_th_c_if_6.setTest("${monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_6 = _jspx_th_c_if_6.doStartTag();
    if (_jspx_eval_c_if_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_f_tr_3(_jspx_th_c_if_6, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_f_tr_4(_jspx_th_c_if_6, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_f_tr_5(_jspx_th_c_if_6, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_f_tr_6(_jspx_th_c_if_6, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_if_6.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_6);
    return false;
  }

  /**
   * Renders the acceptIncomingStats row. That field is disabled by toggleFields whenever enabled
   * is unticked.
   */
  private boolean _jspx_meth_f_tr_3(Tag _jspx_th_c_if_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_3 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_3.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_6);
    int _jspx_eval_f_tr_3 = _jspx_th_f_tr_3.doStartTag();
    if (_jspx_eval_f_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_label_2(_jspx_th_f_tr_3, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_input_1(_jspx_th_f_tr_3, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_f_tr_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_3);
    return false;
  }

  private boolean _jspx_meth_f_label_2(Tag _jspx_th_f_tr_3, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_2 = (com.ralreza.web.taglib.LabelTag) labelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_2.setPageContext(_jspx_page_context);
    _jspx_th_f_label_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_3);
    // Labels the checkbox written in the next cell of the same row.
    _jspx_th_f_label_2.setMessageKey("monitoringConfig.acceptIncomingStats");
    int _jspx_eval_f_label_2 = _jspx_th_f_label_2.doStartTag();
    if (_jspx_th_f_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    labelPool.reuse(_jspx_th_f_label_2);
    return false;
  }

  /**
   * The checkbox is named acceptIncomingStats to match form.acceptIncomingStats in the script.
   * Clicking it re-runs toggleFields.
   */
  private boolean _jspx_meth_f_input_1(Tag _jspx_th_f_tr_3, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_f_input_1 = (com.ralreza.web.taglib.InputTag) inputPool.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_f_input_1.setPageContext(_jspx_page_context);
    _jspx_th_f_input_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_3);
    _jspx_th_f_input_1.setType("checkbox");
    _jspx_th_f_input_1.setName("acceptIncomingStats");
    _jspx_th_f_input_1.setOnClick("toggleFields()");
    int _jspx_eval_f_input_1 = _jspx_th_f_input_1.doStartTag();
    if (_jspx_th_f_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    inputPool.reuse(_jspx_th_f_input_1);
    return false;
  }

  /**
   * Renders the listener row: a link whose href is the fixed wizard path followed by the listener
   * value, with that same value as the link text. Example: listener L gives href
   * /webadmin/http/httpListenerWizard/L and text L.
   */
  private boolean _jspx_meth_f_tr_4(Tag _jspx_th_c_if_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_4 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_4.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_6);
    int _jspx_eval_f_tr_4 = _jspx_th_f_tr_4.doStartTag();
    if (_jspx_eval_f_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_label_3(_jspx_th_f_tr_4, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>");
        out.write("<a href=\"");
        out.write("/webadmin/http/httpListenerWizard/");
        out.write("");
        // The listener value is appended straight after the fixed path inside the href attribute's
        // quotes.
        if (_jspx_meth_c_out_5(_jspx_th_f_tr_4, _jspx_page_context))
          return true;
        out.write("\">");
        if (_jspx_meth_c_out_6(_jspx_th_f_tr_4, _jspx_page_context))
          return true;
        out.write("</a>\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_f_tr_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_4);
    return false;
  }

  /**
   * This label sets an inputName as well as a message key, so it draws from inputLabelPool rather
   * than labelPool.
   */
  private boolean _jspx_meth_f_label_3(Tag _jspx_th_f_tr_4, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_3 = (com.ralreza.web.taglib.LabelTag) inputLabelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_3.setPageContext(_jspx_page_context);
    _jspx_th_f_label_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_4);
    _jspx_th_f_label_3.setMessageKey("monitoringConfig.listener");
    _jspx_th_f_label_3.setInputName("listener");
    int _jspx_eval_f_label_3 = _jspx_th_f_label_3.doStartTag();
    if (_jspx_th_f_label_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    inputLabelPool.reuse(_jspx_th_f_label_3);
    return false;
  }

  /**
   * Writes the listener value into the link's href.
   */
  private boolean _jspx_meth_c_out_5(Tag _jspx_th_f_tr_4, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_5 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_5.setPageContext(_jspx_page_context);
    _jspx_th_c_out_5.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_4);
    _jspx_th_c_out_5.setValue("${monitoringConfigForm.listener}");
    int _jspx_eval_c_out_5 = _jspx_th_c_out_5.doStartTag();
    if (_jspx_th_c_out_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_5);
    return false;
  }

  /**
   * Writes the listener value again as the visible link text. Both outputs read the same form
   * property, so text and target always agree.
   */
  private boolean _jspx_meth_c_out_6(Tag _jspx_th_f_tr_4, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_6 = (org.apache.taglibs.standard.tag.el.core.OutTag) outPool.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_6.setPageContext(_jspx_page_context);
    _jspx_th_c_out_6.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_4);
    _jspx_th_c_out_6.setValue("${monitoringConfigForm.listener}");
    int _jspx_eval_c_out_6 = _jspx_th_c_out_6.doStartTag();
    if (_jspx_th_c_out_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    outPool.reuse(_jspx_th_c_out_6);
    return false;
  }

  /**
   * Renders the virtual URI row. The span with id virtualUri is empty when the page is sent and is
   * filled by changeVirtualUri, called from toggleFields on load and on each checkbox click.
   */
  private boolean _jspx_meth_f_tr_5(Tag _jspx_th_c_if_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_5 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_5.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_5.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_6);
    int _jspx_eval_f_tr_5 = _jspx_th_f_tr_5.doStartTag();
    if (_jspx_eval_f_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_label_4(_jspx_th_f_tr_5, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>\n            ");
        // The id must stay virtualUri, because changeVirtualUri finds this element with
        // getElementById.
        out.write("<span id=\"virtualUri\"/>\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_f_tr_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_5);
    return false;
  }

  /**
   * Plain label for the virtual URI row, drawn from labelPool since it sets no input name.
   */
  private boolean _jspx_meth_f_label_4(Tag _jspx_th_f_tr_5, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_4 = (com.ralreza.web.taglib.LabelTag) labelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_4.setPageContext(_jspx_page_context);
    _jspx_th_f_label_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_5);
    _jspx_th_f_label_4.setMessageKey("monitoringConfig.virtualUri");
    int _jspx_eval_f_label_4 = _jspx_th_f_label_4.doStartTag();
    if (_jspx_th_f_label_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    labelPool.reuse(_jspx_th_f_label_4);
    return false;
  }

  /**
   * Renders the data source row: the select, followed in the same cell by any validation error for
   * that field.
   */
  private boolean _jspx_meth_f_tr_6(Tag _jspx_th_c_if_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_6 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_6.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_6.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_6);
    int _jspx_eval_f_tr_6 = _jspx_th_f_tr_6.doStartTag();
    if (_jspx_eval_f_tr_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_label_5(_jspx_th_f_tr_6, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_select_0(_jspx_th_f_tr_6, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_f_error_0(_jspx_th_f_tr_6, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_f_tr_6.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_6);
    return false;
  }

  /**
   * Label tied to the dataSource input by inputName, drawn from inputLabelPool.
   */
  private boolean _jspx_meth_f_label_5(Tag _jspx_th_f_tr_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_5 = (com.ralreza.web.taglib.LabelTag) inputLabelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_5.setPageContext(_jspx_page_context);
    _jspx_th_f_label_5.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_6);
    _jspx_th_f_label_5.setMessageKey("monitoringConfig.dataSource");
    _jspx_th_f_label_5.setInputName("dataSource");
    int _jspx_eval_f_label_5 = _jspx_th_f_label_5.doStartTag();
    if (_jspx_th_f_label_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    inputLabelPool.reuse(_jspx_th_f_label_5);
    return false;
  }

  /**
   * Builds the dataSource options from monitoringConfigForm.dataSourceDropdown. Each option takes
   * its value from an item's first property and its label from the second. The field name matches
   * form.dataSource in the script, which disables it when enabled is unticked.
   */
  private boolean _jspx_meth_f_select_0(Tag _jspx_th_f_tr_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_f_select_0 = (com.ralreza.web.taglib.SelectTag) selectPool.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_f_select_0.setPageContext(_jspx_page_context);
    _jspx_th_f_select_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_6);
    _jspx_th_f_select_0.setName("dataSource");
    _jspx_th_f_select_0.setCollection("${monitoringConfigForm.dataSourceDropdown}");
    _jspx_th_f_select_0.setValueProperty("first");
    _jspx_th_f_select_0.setLabelProperty("second");
    _jspx_th_f_select_0.setEditHref("/showDataSource.do?referenceName=");
    int _jspx_eval_f_select_0 = _jspx_th_f_select_0.doStartTag();
    if (_jspx_th_f_select_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    selectPool.reuse(_jspx_th_f_select_0);
    return false;
  }

  /**
   * Shows the error for the dataSource input, if any, next to the select. Its attribute set
   * matches _jspx_meth_f_error_1, so both share errorPool.
   */
  private boolean _jspx_meth_f_error_0(Tag _jspx_th_f_tr_6, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_f_error_0 = (com.ralreza.web.taglib.ErrorTag) errorPool.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_f_error_0.setPageContext(_jspx_page_context);
    _jspx_th_f_error_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_6);
    _jspx_th_f_error_0.setInputName("dataSource");
    int _jspx_eval_f_error_0 = _jspx_th_f_error_0.doStartTag();
    if (_jspx_th_f_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    errorPool.reuse(_jspx_th_f_error_0);
    return false;
  }

  /**
   * Renders, when centralConsole is false, the sendStatsToCentralConsole row and the remote select
   * row, plus the remote URI row when there are remote policies. The c_if_3 script branch controls
   * these fields.
   */
  private boolean _jspx_meth_c_if_7(Tag _jspx_th_f_table_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_7 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_7.setPageContext(_jspx_page_context);
    _jspx_th_c_if_7.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_table_0);
    _jspx_th_c_if_7.setTest("${!monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_7 = _jspx_th_c_if_7.doStartTag();
    if (_jspx_eval_c_if_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_f_tr_7(_jspx_th_c_if_7, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_f_tr_8(_jspx_th_c_if_7, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_c_if_8(_jspx_th_c_if_7, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_if_7.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_7);
    return false;
  }

  /**
   * Renders the row with the checkbox that decides whether the remote select is usable.
   */
  private boolean _jspx_meth_f_tr_7(Tag _jspx_th_c_if_7, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_7 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_7.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_7.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_7);
    int _jspx_eval_f_tr_7 = _jspx_th_f_tr_7.doStartTag();
    if (_jspx_eval_f_tr_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_label_6(_jspx_th_f_tr_7, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_input_2(_jspx_th_f_tr_7, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_f_tr_7.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_7);
    return false;
  }

  private boolean _jspx_meth_f_label_6(Tag _jspx_th_f_tr_7, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_6 = (com.ralreza.web.taglib.LabelTag) labelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_6.setPageContext(_jspx_page_context);
    _jspx_th_f_label_6.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_7);
    _jspx_th_f_label_6.setMessageKey("monitoringConfig.sendStatsToCentralConsole");
    int _jspx_eval_f_label_6 = _jspx_th_f_label_6.doStartTag();
    if (_jspx_th_f_label_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    labelPool.reuse(_jspx_th_f_label_6);
    return false;
  }

  /**
   * The checkbox name must match form.sendStatsToCentralConsole in the script. toggleFields
   * combines it with enabled, so clicking it updates whether remote is disabled.
   */
  private boolean _jspx_meth_f_input_2(Tag _jspx_th_f_tr_7, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_f_input_2 = (com.ralreza.web.taglib.InputTag) inputPool.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_f_input_2.setPageContext(_jspx_page_context);
    _jspx_th_f_input_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_7);
    _jspx_th_f_input_2.setType("checkbox");
    _jspx_th_f_input_2.setName("sendStatsToCentralConsole");
    _jspx_th_f_input_2.setOnClick("toggleFields()");
    int _jspx_eval_f_input_2 = _jspx_th_f_input_2.doStartTag();
    if (_jspx_th_f_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    inputPool.reuse(_jspx_th_f_input_2);
    return false;
  }

  /**
   * Renders the remote select row with its label, the select and its validation error.
   */
  private boolean _jspx_meth_f_tr_8(Tag _jspx_th_c_if_7, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_8 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_8.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_8.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_7);
    int _jspx_eval_f_tr_8 = _jspx_th_f_tr_8.doStartTag();
    if (_jspx_eval_f_tr_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_label_7(_jspx_th_f_tr_8, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_f_select_1(_jspx_th_f_tr_8, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_f_error_1(_jspx_th_f_tr_8, _jspx_page_context))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_f_tr_8.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_8);
    return false;
  }

  /**
   * Label tied to the remote input, drawn from inputLabelPool like the other labels that name an
   * input.
   */
  private boolean _jspx_meth_f_label_7(Tag _jspx_th_f_tr_8, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_7 = (com.ralreza.web.taglib.LabelTag) inputLabelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_7.setPageContext(_jspx_page_context);
    _jspx_th_f_label_7.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_8);
    _jspx_th_f_label_7.setMessageKey("monitoringConfig.remote");
    _jspx_th_f_label_7.setInputName("remote");
    int _jspx_eval_f_label_7 = _jspx_th_f_label_7.doStartTag();
    if (_jspx_th_f_label_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    inputLabelPool.reuse(_jspx_th_f_label_7);
    return false;
  }

  /**
   * The properties run the other way from the data source select: labels come from first and
   * values from second. The second values are what changeRemoteUri looks up in remoteMap. onChange
   * re-runs that lookup on each selection, which is why this select uses its own pool.
   */
  private boolean _jspx_meth_f_select_1(Tag _jspx_th_f_tr_8, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_f_select_1 = (com.ralreza.web.taglib.SelectTag) changeSelectPool.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_f_select_1.setPageContext(_jspx_page_context);
    _jspx_th_f_select_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_8);
    _jspx_th_f_select_1.setName("remote");
    _jspx_th_f_select_1.setOnChange("changeRemoteUri()");
    _jspx_th_f_select_1.setCollection("${monitoringConfigForm.remotePolicyDropdown}");
    _jspx_th_f_select_1.setLabelProperty("first");
    _jspx_th_f_select_1.setEditHref("/webadmin/http/httpRemoteWizard/");
    _jspx_th_f_select_1.setValueProperty("second");
    int _jspx_eval_f_select_1 = _jspx_th_f_select_1.doStartTag();
    if (_jspx_th_f_select_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    changeSelectPool.reuse(_jspx_th_f_select_1);
    return false;
  }

  /**
   * Error display for the remote input. Its attribute set matches _jspx_meth_f_error_0, so it
   * shares errorPool.
   */
  private boolean _jspx_meth_f_error_1(Tag _jspx_th_f_tr_8, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_f_error_1 = (com.ralreza.web.taglib.ErrorTag) errorPool.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_f_error_1.setPageContext(_jspx_page_context);
    _jspx_th_f_error_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_8);
    _jspx_th_f_error_1.setInputName("remote");
    int _jspx_eval_f_error_1 = _jspx_th_f_error_1.doStartTag();
    if (_jspx_th_f_error_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    errorPool.reuse(_jspx_th_f_error_1);
    return false;
  }

  /**
   * Adds the remote URI row only when remotePolicyDropdown is not empty; EL's empty operator is
   * true for both null and an empty collection. When the row is absent, changeRemoteUri finds no
   * remoteUri element and changes nothing.
   */
  private boolean _jspx_meth_c_if_8(Tag _jspx_th_c_if_7, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_8 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_8.setPageContext(_jspx_page_context);
    _jspx_th_c_if_8.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_7);
    _jspx_th_c_if_8.setTest("${!empty monitoringConfigForm.remotePolicyDropdown}");
    int _jspx_eval_c_if_8 = _jspx_th_c_if_8.doStartTag();
    if (_jspx_eval_c_if_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_f_tr_9(_jspx_th_c_if_8, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_if_8.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_8);
    return false;
  }

  /**
   * Renders the remote URI row. The span with id remoteUri is filled in the browser by
   * changeRemoteUri.
   */
  private boolean _jspx_meth_f_tr_9(Tag _jspx_th_c_if_8, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_f_tr_9 = (com.ralreza.web.taglib.TrTag) trPool.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_f_tr_9.setPageContext(_jspx_page_context);
    _jspx_th_f_tr_9.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_8);
    int _jspx_eval_f_tr_9 = _jspx_th_f_tr_9.doStartTag();
    if (_jspx_eval_f_tr_9 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td>\n              ");
        if (_jspx_meth_f_label_8(_jspx_th_f_tr_9, _jspx_page_context))
          return true;
        out.write("\n            ");
        out.write("</td>\n            ");
        out.write("<td>\n              ");
        // The id must stay remoteUri, because changeRemoteUri finds this element with
        // getElementById.
        out.write("<span id=\"remoteUri\"/>\n            ");
        out.write("</td>\n          ");
        int evalDoAfterBody = _jspx_th_f_tr_9.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_f_tr_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    trPool.reuse(_jspx_th_f_tr_9);
    return false;
  }

  /**
   * Plain label for the remote URI row, drawn from labelPool since it sets no input name.
   */
  private boolean _jspx_meth_f_label_8(Tag _jspx_th_f_tr_9, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_f_label_8 = (com.ralreza.web.taglib.LabelTag) labelPool.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_f_label_8.setPageContext(_jspx_page_context);
    _jspx_th_f_label_8.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tr_9);
    _jspx_th_f_label_8.setMessageKey("monitoringConfig.remoteUri");
    int _jspx_eval_f_label_8 = _jspx_th_f_label_8.doStartTag();
    if (_jspx_th_f_label_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    labelPool.reuse(_jspx_th_f_label_8);
    return false;
  }

  /**
   * Renders the table footer: the test button first, only when centralConsole is false, then the
   * apply and save buttons, which always appear. A buffered footer body is collected in a pushed
   * BodyContent and popped once the loop ends.
   */
  private boolean _jspx_meth_f_tfoot_0(Tag _jspx_th_f_table_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:footer
    com.ralreza.web.taglib.FooterTag _jspx_th_f_tfoot_0 = (com.ralreza.web.taglib.FooterTag) footerPool.get(com.ralreza.web.taglib.FooterTag.class);
    _jspx_th_f_tfoot_0.setPageContext(_jspx_page_context);
    _jspx_th_f_tfoot_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_table_0);
    int _jspx_eval_f_tfoot_0 = _jspx_th_f_tfoot_0.doStartTag();
    if (_jspx_eval_f_tfoot_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_f_tfoot_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_f_tfoot_0.setBodyContent((BodyContent) out);
        _jspx_th_f_tfoot_0.doInitBody();
      }
      do {
        out.write("\n        ");
        // The test button's condition sits inside the footer body, so the footer tag itself always
        // renders.
        if (_jspx_meth_c_if_9(_jspx_th_f_tfoot_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_f_button_2(_jspx_th_f_tfoot_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_f_button_3(_jspx_th_f_tfoot_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_f_tfoot_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_f_tfoot_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        _jspx_page_context.popBody();
    }
    if (_jspx_th_f_tfoot_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    footerPool.reuse(_jspx_th_f_tfoot_0);
    return false;
  }

  /**
   * Writes the test button only when centralConsole is false, using the same negated test as the
   * remote rows.
   */
  private boolean _jspx_meth_c_if_9(Tag _jspx_th_f_tfoot_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_9 = (org.apache.taglibs.standard.tag.el.core.IfTag) ifPool.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_9.setPageContext(_jspx_page_context);
    _jspx_th_c_if_9.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tfoot_0);
    _jspx_th_c_if_9.setTest("${!monitoringConfigForm.centralConsole}");
    int _jspx_eval_c_if_9 = _jspx_th_c_if_9.doStartTag();
    if (_jspx_eval_c_if_9 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_f_button_0(_jspx_th_c_if_9, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_if_9.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    ifPool.reuse(_jspx_th_c_if_9);
    return false;
  }

  /**
   * The button submits to testMonitoringConfig.do. Its label and access key come from the message
   * keys given.
   */
  private boolean _jspx_meth_f_button_0(Tag _jspx_th_c_if_9, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_f_button_0 = (com.ralreza.web.taglib.ButtonTag) buttonPool.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_f_button_0.setPageContext(_jspx_page_context);
    _jspx_th_f_button_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_if_9);
    _jspx_th_f_button_0.setAction("testMonitoringConfig.do");
    _jspx_th_f_button_0.setMessageKey("common.button.test");
    _jspx_th_f_button_0.setAccessKey("common.accessKey.test");
    int _jspx_eval_f_button_0 = _jspx_th_f_button_0.doStartTag();
    if (_jspx_th_f_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    buttonPool.reuse(_jspx_th_f_button_0);
    return false;
  }

  /**
   * The apply button submits to applyMonitoringConfig.do and shares buttonPool with the other two
   * buttons.
   */
  private boolean _jspx_meth_f_button_2(Tag _jspx_th_f_tfoot_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_f_button_2 = (com.ralreza.web.taglib.ButtonTag) buttonPool.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_f_button_2.setPageContext(_jspx_page_context);
    _jspx_th_f_button_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tfoot_0);
    _jspx_th_f_button_2.setAction("applyMonitoringConfig.do");
    _jspx_th_f_button_2.setMessageKey("common.button.apply");
    _jspx_th_f_button_2.setAccessKey("common.accessKey.apply");
    int _jspx_eval_f_button_2 = _jspx_th_f_button_2.doStartTag();
    if (_jspx_th_f_button_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    buttonPool.reuse(_jspx_th_f_button_2);
    return false;
  }

  /**
   * The save button submits to saveMonitoringConfig.do. It is the last tag rendered, so a false
   * return here lets the footer, table, form and page tags finish in turn.
   */
  private boolean _jspx_meth_f_button_3(Tag _jspx_th_f_tfoot_0, PageContext _jspx_page_context)
    throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = pageContext.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_f_button_3 = (com.ralreza.web.taglib.ButtonTag) buttonPool.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_f_button_3.setPageContext(_jspx_page_context);
    _jspx_th_f_button_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_f_tfoot_0);
    _jspx_th_f_button_3.setAction("saveMonitoringConfig.do");
    _jspx_th_f_button_3.setMessageKey("common.button.save");
    _jspx_th_f_button_3.setAccessKey("common.accessKey.save");
    int _jspx_eval_f_button_3 = _jspx_th_f_button_3.doStartTag();
    if (_jspx_th_f_button_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    return true;
    buttonPool.reuse(_jspx_th_f_button_3);
    return false;
  }
}
