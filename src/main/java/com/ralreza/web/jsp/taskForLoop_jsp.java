/*
 * Writes one HTML response per request. _jspService obtains a PageContext and hands control to
 * _jspx_meth_tg_page_0, which nests a script block, a breadcrumb trail, error and message tags and
 * a form named taskForLoopForm, each emitted by its own private helper in document order. Every
 * helper takes a tag handler from a TagHandlerPool field, sets its parent and attributes, and runs
 * doStartTag, any body and doEndTag. It returns true when the tag answers SKIP_PAGE, so each
 * caller stops at once. The pools are instance state that outlives requests, and _jspDestroy
 * releases them all.
 */
package com.ralreza.web.jsp;

import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.TagHandlerPool;

/**
 * HttpJspBase supplies the servlet plumbing and dispatches each request to _jspService. The pool
 * fields below live as long as this instance, while per-request objects such as the writer and
 * PageContext stay in method locals.
 */
public class taskForLoop_jsp extends org.apache.jasper.runtime.HttpJspBase {

  /**
   * Private and never assigned in this class, so getIncludes returns null.
   */
  private static Vector _jspx_includes;

  /**
   * Each TagHandlerPool caches up to 5 handler instances for one tag used with one exact attribute
   * set, named in the field suffix; tags used without a body carry _nobody. Every helper gives its
   * handler back with reuse before the next sibling asks for one, so a pool shared by siblings
   * sees a run of get and reuse pairs rather than many handlers out at once.
   */
  private TagHandlerPool _jspx_tagPool_tg_page_reloadUrl_onLoad = new TagHandlerPool(5);
  /**
   * Three breadcrumb pools exist for the one BreadcrumbTag class because each breadcrumb uses a
   * different attribute set: messageKey plus href, href only, or none at all.
   */
  private TagHandlerPool _jspx_tagPool_tg_breadcrumbTrail_ = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_breadcrumb_messageKey_href = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_breadcrumb_href = new TagHandlerPool(5);
  /**
   * Shared by the two breadcrumb messages, both of which have a fmt:param child and so keep a
   * body; the body-less table title message uses fmt_message_key_nobody instead.
   */
  private TagHandlerPool _jspx_tagPool_fmt_message_key = new TagHandlerPool(5);
  /**
   * Serves both fmt:param tags, one under each breadcrumb message.
   */
  private TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_breadcrumb_ = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_ifErrors = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_ifMessages = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_form_name = new TagHandlerPool(5);
  /**
   * Drawn on by all eight hidden inputs of the form, one after another.
   */
  private TagHandlerPool _jspx_tagPool_tg_input_type_name_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_table_form_width = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_tr_header = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
  /**
   * Shared by the eight plain table rows; only the title row, which sets header, uses tr_header.
   */
  private TagHandlerPool _jspx_tagPool_tg_tr_ = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_label_messageKey_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
  /**
   * Shared by the five labels that set messageKey, required and inputName, whatever order their
   * setters run in, because the pool is keyed by the attribute set and not by call order.
   */
  private TagHandlerPool _jspx_tagPool_tg_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_input_type_name_size_nobody = new TagHandlerPool(5);
  /**
   * Shared by the six per-field error tags, each bound to a different inputName.
   */
  private TagHandlerPool _jspx_tagPool_tg_error_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_label_messageKey_inputName_nobody = new TagHandlerPool(5);
  /**
   * Used by the two onError radio buttons, whose ids logHalt and logContinue match the inputName
   * of the labels written beside them.
   */
  private TagHandlerPool _jspx_tagPool_tg_input_id_type_name_value_nobody = new TagHandlerPool(5);
  /**
   * Used by the two radio labels, both of which turn withColon off.
   */
  private TagHandlerPool _jspx_tagPool_tg_label_withColon_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_tableRowSpacer_colspan_line_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_taskListWidget_target_name_typeTarget_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_input_onClick_type_name_nobody = new TagHandlerPool(5);
  /**
   * Only the resultAttribute field uses this pool, as it is the only input given a disabled
   * attribute.
   */
  private TagHandlerPool _jspx_tagPool_tg_input_type_name_size_disabled_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_tg_footer = new TagHandlerPool(5);
  /**
   * Shared by the apply and save buttons in the footer.
   */
  private TagHandlerPool _jspx_tagPool_tg_button_messageKey_action_accessKey = new TagHandlerPool(5);


  /**
   * Hands back the static Vector itself, not a copy, typed as a List.
   */
  public List getIncludes() { return _jspx_includes; }

  /**
   * Runs when the container takes this page out of service. Every pool field declared above is
   * released here, in declaration order, so the cached handlers get their release call; a new pool
   * field needs a matching line here or its handlers are never released.
   */
  public void _jspDestroy() {
    _jspx_tagPool_tg_page_reloadUrl_onLoad.release();
    _jspx_tagPool_tg_breadcrumbTrail_.release();
    _jspx_tagPool_tg_breadcrumb_messageKey_href.release();
    _jspx_tagPool_tg_breadcrumb_href.release();
    _jspx_tagPool_fmt_message_key.release();
    _jspx_tagPool_fmt_param_value_nobody.release();
    _jspx_tagPool_tg_breadcrumb_.release();
    _jspx_tagPool_tg_ifErrors.release();
    _jspx_tagPool_tg_ifMessages.release();
    _jspx_tagPool_tg_form_name.release();
    _jspx_tagPool_tg_input_type_name_nobody.release();
    _jspx_tagPool_tg_table_form_width.release();
    _jspx_tagPool_tg_tr_header.release();
    _jspx_tagPool_fmt_message_key_nobody.release();
    _jspx_tagPool_tg_tr_.release();
    _jspx_tagPool_tg_label_messageKey_nobody.release();
    _jspx_tagPool_c_out_value_nobody.release();
    _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.release();
    _jspx_tagPool_tg_input_type_name_size_nobody.release();
    _jspx_tagPool_tg_error_inputName_nobody.release();
    _jspx_tagPool_tg_label_messageKey_inputName_nobody.release();
    _jspx_tagPool_tg_input_id_type_name_value_nobody.release();
    _jspx_tagPool_tg_label_withColon_messageKey_inputName_nobody.release();
    _jspx_tagPool_tg_tableRowSpacer_colspan_line_nobody.release();
    _jspx_tagPool_tg_taskListWidget_target_name_typeTarget_nobody.release();
    _jspx_tagPool_tg_input_onClick_type_name_nobody.release();
    _jspx_tagPool_tg_input_type_name_size_disabled_nobody.release();
    _jspx_tagPool_tg_footer.release();
    _jspx_tagPool_tg_button_messageKey_action_accessKey.release();
  }

  /**
   * Entry point for every request. It sets the content type before asking for the PageContext,
   * writes a few newlines, then delegates the whole page to _jspx_meth_tg_page_0. A true result
   * from that call means a tag asked to skip the rest of the page, so the method returns at once.
   * Any Throwable from the tag tree lands in the catch block.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // Declared before the try so the catch and finally blocks can see whatever had been set before
    // a failure; each stays null if the failure came earlier.
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;


    try {
      // The factory is kept so finally can hand the PageContext back to the same factory that
      // created it; if this call fails, finally skips the release.
      _jspxFactory = JspFactory.getDefaultFactory();
      // Content type and charset are set before the PageContext and its writer exist, so all text
      // written afterwards is encoded as ISO-8859-1.
      response.setContentType("text/html;charset=ISO-8859-1");
      // Arguments are this servlet, the request and response, no error page URL, a session needed,
      // a buffer size of 8192 and auto-flush on. Output that still fits in the buffer has not
      // reached the client, which is what lets the catch block discard a half-written page.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      // The results of these three lookups are not kept; the session itself was already arranged
      // by the needsSession flag passed to getPageContext.
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      // _jspx_out keeps this top-level writer. Nested tags push BodyContent writers onto the
      // PageContext, but the catch block works on this saved one, so it clears the response buffer
      // and not a tag's body buffer.
      out = pageContext.getOut();
      _jspx_out = out;

      // Leading blank lines, written to the response before any output of the page tag.
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\n\n");
      out.write('\n');
      // A true result means some tag's doEndTag returned SKIP_PAGE; returning here skips the
      // trailing newline and all further output.
      if (_jspx_meth_tg_page_0(pageContext))
        return;
      out.write('\n');
    } catch (Throwable t) {
      // Resets to the saved top-level writer before clearing, whatever writer was current when the
      // failure hit.
      out = _jspx_out;
      // clearBuffer drops whatever part of the page is still buffered; text already flushed once
      // the 8192 buffer filled has reached the client and stays. A buffer size of zero means
      // unbuffered, so there is nothing to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // With no error page URL given to getPageContext, handlePageException passes the Throwable
      // on so the container reports it; the null check covers a failure before the PageContext
      // existed.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs after success, early return or failure alike, handing the PageContext back to the
      // factory that made it; it is skipped only when the factory itself was never obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Renders the outermost page tag and everything inside it, and returns true if any tag in the
   * tree asked to skip the page. The pattern here repeats in each helper below. Take a handler
   * from its pool, set the page context and parent before any attribute, run doStartTag, and loop
   * over the body while doAfterBody asks EVAL_BODY_AGAIN. Then run doEndTag, and give the handler
   * back to its pool only when the page goes on.
   */
  private boolean _jspx_meth_tg_page_0(PageContext pageContext)
          throws Throwable {
    // Both locals start out pointing at the shared PageContext and its current writer; out is
    // reassigned if the body gets buffered.
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    //  fs:page
    com.ralreza.web.taglib.PageTag _jspx_th_tg_page_0 = (com.ralreza.web.taglib.PageTag) _jspx_tagPool_tg_page_reloadUrl_onLoad.get(com.ralreza.web.taglib.PageTag.class);
    // Page context and parent must be set before doStartTag. A null parent marks this as the top
    // tag, and this handler becomes the parent passed to each direct child helper.
    _jspx_th_tg_page_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_page_0.setParent(null);
    // The value names the onLoad function that this same body writes into its script block; how
    // the handler places it is up to PageTag.
    _jspx_th_tg_page_0.setOnLoad("onLoad()");
    // A plain action path with no expression; the same path is the href of the first breadcrumb.
    _jspx_th_tg_page_0.setReloadUrl("showTaskLists.do");
    // The return code picks the body path. SKIP_BODY drops the body, and EVAL_BODY_INCLUDE writes
    // it straight into the enclosing writer. Any other code, normally EVAL_BODY_BUFFERED, captures
    // the body in a BodyContent the tag can read later.
    int _jspx_eval_tg_page_0 = _jspx_th_tg_page_0.doStartTag();
    if (_jspx_eval_tg_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_tg_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // pushBody makes a new BodyContent the page's current writer, so every child helper that
        // calls getOut from here on writes into this buffer rather than the response; doInitBody
        // runs once before the first pass.
        out = pageContext.pushBody();
        _jspx_th_tg_page_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_tg_page_0.doInitBody();
      }
      // The body may be emitted more than once. Each pass writes the script and all the children,
      // and doAfterBody then decides; any result other than EVAL_BODY_AGAIN ends the loop after
      // one pass.
      do {
        out.write("\n    ");
        // Inline script. toggleAsync reads the asynchronous checkbox of form taskForLoopForm and
        // disables resultAttribute when the box is unchecked. For example, an unchecked box gives
        // disabled = !false = true. onLoad runs it once so the field matches the checkbox at load.
        // The checkbox and field are the inputs written by _jspx_meth_tg_input_14 and
        // _jspx_meth_tg_input_15.
        out.write("<script type=\"text/javascript\">\n        function toggleAsync() {\n            const taskForm = document.taskForLoopForm;\n            const isAsyncEnabled = taskForm.asynchronous.checked;\n            taskForm.resultAttribute.disabled = !isAsyncEnabled;\n        }\n\n        function onLoad() {\n            toggleAsync();\n        }\n    ");
        out.write("</script>\n\n    ");
        // Children run in document order. A true result means SKIP_PAGE further down, and it is
        // passed up at once without running this tag's doAfterBody or doEndTag.
        if (_jspx_meth_tg_breadcrumbTrail_0(_jspx_th_tg_page_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_tg_ifErrors_0(_jspx_th_tg_page_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_tg_ifMessages_0(_jspx_th_tg_page_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        // The form comes last in the body, after the trail and the error and message tags, so it
        // follows them in the output.
        if (_jspx_meth_tg_form_0(_jspx_th_tg_page_0, _jspx_page_context))
          return true;
        out.write("\n");
        // doAfterBody is called after every pass; returning EVAL_BODY_AGAIN would repeat the
        // script, breadcrumbs, messages and form.
        int evalDoAfterBody = _jspx_th_tg_page_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // popBody pairs with the earlier pushBody and restores the enclosing writer. It is only
      // needed when a BodyContent was pushed, which is exactly when the start code was neither
      // SKIP_BODY nor EVAL_BODY_INCLUDE.
      if (_jspx_eval_tg_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    // doEndTag runs whether or not the body was evaluated; SKIP_PAGE makes the whole call chain
    // return true up to _jspService.
    if (_jspx_th_tg_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // Handing the handler back lets a later use take it again. It is done only after doEndTag, so
    // the tag has finished before it can be handed out again.
    _jspx_tagPool_tg_page_reloadUrl_onLoad.reuse(_jspx_th_tg_page_0);
    return false;
  }

  /**
   * Writes the trail with three breadcrumb children in order: the fixed task lists link, the link
   * carrying the task list reference, and the entry without a link. Body handling follows the page
   * tag, and the trail handler is passed to each breadcrumb helper as its parent.
   */
  private boolean _jspx_meth_tg_breadcrumbTrail_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_page_0, PageContext _jspx_page_context)
          throws Throwable {
    // pageContext is the alias used by the pushBody and popBody calls. out follows whichever
    // writer is current, which inside the page body may be the page tag's BodyContent.
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumbTrail
    com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_tg_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) _jspx_tagPool_tg_breadcrumbTrail_.get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);
    _jspx_th_tg_breadcrumbTrail_0.setPageContext(_jspx_page_context);
    // The parent is the page handler passed in, which is what getParent on this handler returns.
    _jspx_th_tg_breadcrumbTrail_0.setParent(_jspx_th_tg_page_0);
    int _jspx_eval_tg_breadcrumbTrail_0 = _jspx_th_tg_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_tg_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // A buffered body captures all three breadcrumbs' output in one BodyContent owned by the
      // trail until popBody.
      if (_jspx_eval_tg_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_tg_breadcrumbTrail_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_tg_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n        ");
        // Each breadcrumb helper gets the trail handler as parent. If one returns true, the later
        // breadcrumbs and the trail's doEndTag never run.
        if (_jspx_meth_tg_breadcrumb_0(_jspx_th_tg_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_breadcrumb_1(_jspx_th_tg_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_breadcrumb_2(_jspx_th_tg_breadcrumbTrail_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        // Returning EVAL_BODY_AGAIN here would write all three breadcrumbs again.
        int evalDoAfterBody = _jspx_th_tg_breadcrumbTrail_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_tg_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_tg_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_breadcrumbTrail_.reuse(_jspx_th_tg_breadcrumbTrail_0);
    return false;
  }

  /**
   * Body-less breadcrumb with a message key and a link. The doStartTag code is not looked at
   * because there is no body to evaluate, so doEndTag follows at once.
   */
  private boolean _jspx_meth_tg_breadcrumb_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    // The writer is fetched but not kept; any output comes from the handler itself.
    _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_tg_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_tg_breadcrumb_messageKey_href.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_tg_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_breadcrumb_0.setParent(_jspx_th_tg_breadcrumbTrail_0);
    // Message key and href are plain literals; the href matches the page tag's reloadUrl.
    _jspx_th_tg_breadcrumb_0.setMessageKey("taskLists.title");
    _jspx_th_tg_breadcrumb_0.setHref("showTaskLists.do");
    _jspx_th_tg_breadcrumb_0.doStartTag();
    if (_jspx_th_tg_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // Goes back to the messageKey_href pool, which only this breadcrumb uses.
    _jspx_tagPool_tg_breadcrumb_messageKey_href.reuse(_jspx_th_tg_breadcrumb_0);
    return false;
  }

  /**
   * Breadcrumb whose link carries the task list reference name and whose visible text comes from a
   * nested fmt:message. Unlike the first breadcrumb it has a body and no message key, so it draws
   * from the href-only pool.
   */
  private boolean _jspx_meth_tg_breadcrumb_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_tg_breadcrumb_1 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_tg_breadcrumb_href.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_tg_breadcrumb_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_breadcrumb_1.setParent(_jspx_th_tg_breadcrumbTrail_0);
    // The ${...} part travels as literal text inside the href string, and no evaluation happens in
    // this class. If the expression is resolved, that is done inside BreadcrumbTag.
    _jspx_th_tg_breadcrumb_1.setHref("showTaskList.do?referenceName=${taskForLoopForm.taskListReferenceName}");
    int _jspx_eval_tg_breadcrumb_1 = _jspx_th_tg_breadcrumb_1.doStartTag();
    if (_jspx_eval_tg_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // When the handler asks for a buffered body, the message text is captured in a BodyContent
      // the breadcrumb can read before doEndTag, instead of going straight into the trail's
      // writer.
      if (_jspx_eval_tg_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_tg_breadcrumb_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_tg_breadcrumb_1.doInitBody();
      }
      do {
        out.write("\n            ");
        // The breadcrumb handler becomes the message's parent; a true return skips the rest of
        // this breadcrumb and the whole trail.
        if (_jspx_meth_fmt_message_0(_jspx_th_tg_breadcrumb_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_tg_breadcrumb_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_tg_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_tg_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // Goes back to the href-only pool, which no other tag here uses.
    _jspx_tagPool_tg_breadcrumb_href.reuse(_jspx_th_tg_breadcrumb_1);
    return false;
  }

  /**
   * JSTL message tag that looks up key taskNew.taskListTitle. Its body holds only a fmt:param,
   * whose value fills the first placeholder of the looked-up pattern. For example, a pattern "List
   * {0}" with the parameter resolving to "Backups" renders "List Backups".
   */
  private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_breadcrumb_1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(_jspx_th_tg_breadcrumb_1);
    // The key is a literal. The el-variant JSTL tags take their attribute strings as given and
    // evaluate any expressions in them themselves.
    _jspx_th_fmt_message_0.setKey("taskNew.taskListTitle");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_eval_fmt_message_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // Buffering lets MessageTag see its body. A nested param does not write output; it
        // registers its value with the enclosing message.
        out = pageContext.pushBody();
        _jspx_th_fmt_message_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fmt_message_0.doInitBody();
      }
      do {
        out.write("\n                ");
        // The param helper gets this message handler as its parent, and that parent link is what
        // the param uses to attach its value.
        if (_jspx_meth_fmt_param_0(_jspx_th_fmt_message_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_fmt_message_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fmt_message_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // Goes back to fmt_message_key, the pool shared with the second breadcrumb's message.
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Supplies the message argument ${taskForLoopForm.taskListDisplayName}. The el-variant ParamTag
   * evaluates the expression and hands the result to its enclosing message, so it has to be called
   * with a MessageTag parent, as the caller does.
   */
  private boolean _jspx_meth_fmt_param_0(javax.servlet.jsp.tagext.Tag _jspx_th_fmt_message_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_0 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_param_0.setParent(_jspx_th_fmt_message_0);
    _jspx_th_fmt_param_0.setValue("${taskForLoopForm.taskListDisplayName}");
    // The start code is ignored: a param used without a body produces no content of its own.
    _jspx_th_fmt_param_0.doStartTag();
    if (_jspx_th_fmt_param_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
    return false;
  }

  /**
   * Last breadcrumb, set with no href at all. Its text is the nested task.task message, with the
   * task display name as parameter, and it draws from the attribute-less breadcrumb pool.
   */
  private boolean _jspx_meth_tg_breadcrumb_2(javax.servlet.jsp.tagext.Tag _jspx_th_tg_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_tg_breadcrumb_2 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_tg_breadcrumb_.get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_tg_breadcrumb_2.setPageContext(_jspx_page_context);
    _jspx_th_tg_breadcrumb_2.setParent(_jspx_th_tg_breadcrumbTrail_0);
    int _jspx_eval_tg_breadcrumb_2 = _jspx_th_tg_breadcrumb_2.doStartTag();
    if (_jspx_eval_tg_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // Same buffered-body handling as the second breadcrumb, so the message lands in this
      // breadcrumb's BodyContent.
      if (_jspx_eval_tg_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_tg_breadcrumb_2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_tg_breadcrumb_2.doInitBody();
      }
      do {
        out.write("\n            ");
        // Passes this breadcrumb as parent of the message helper; a true return ends the trail
        // early.
        if (_jspx_meth_fmt_message_1(_jspx_th_tg_breadcrumb_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_tg_breadcrumb_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_tg_breadcrumb_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_tg_breadcrumb_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_breadcrumb_.reuse(_jspx_th_tg_breadcrumb_2);
    return false;
  }

  /**
   * Looks up key task.task. Like the list title message, its only body content is a fmt:param plus
   * whitespace, and it shares that message's pool.
   */
  private boolean _jspx_meth_fmt_message_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_breadcrumb_2, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_1.setParent(_jspx_th_tg_breadcrumb_2);
    _jspx_th_fmt_message_1.setKey("task.task");
    int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fmt_message_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fmt_message_1.doInitBody();
      }
      do {
        out.write("\n                ");
        // The param registers with this message; whitespace written around it goes into the
        // message's body buffer.
        if (_jspx_meth_fmt_param_1(_jspx_th_fmt_message_1, _jspx_page_context))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_fmt_message_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * Parameter ${taskForLoopForm.taskDisplayName} for the task.task message; it follows the same
   * pool and parent rules as the first param.
   */
  private boolean _jspx_meth_fmt_param_1(javax.servlet.jsp.tagext.Tag _jspx_th_fmt_message_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_1 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_param_1.setParent(_jspx_th_fmt_message_1);
    _jspx_th_fmt_param_1.setValue("${taskForLoopForm.taskDisplayName}");
    _jspx_th_fmt_param_1.doStartTag();
    if (_jspx_th_fmt_param_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_1);
    return false;
  }

  /**
   * Body-less IfErrorsTag under the page tag, emitted after the breadcrumb trail and before the
   * messages tag. What it shows is decided inside the handler; this method only runs its start and
   * end calls.
   */
  private boolean _jspx_meth_tg_ifErrors_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_page_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_tg_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_tg_ifErrors.get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_tg_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_ifErrors_0.setParent(_jspx_th_tg_page_0);
    _jspx_th_tg_ifErrors_0.doStartTag();
    if (_jspx_th_tg_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_ifErrors.reuse(_jspx_th_tg_ifErrors_0);
    return false;
  }

  /**
   * Same handling as the errors tag, placed after it and before the form.
   */
  private boolean _jspx_meth_tg_ifMessages_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_page_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:ifMessages
    com.ralreza.web.taglib.IfMessagesTag _jspx_th_tg_ifMessages_0 = (com.ralreza.web.taglib.IfMessagesTag) _jspx_tagPool_tg_ifMessages.get(com.ralreza.web.taglib.IfMessagesTag.class);
    _jspx_th_tg_ifMessages_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_ifMessages_0.setParent(_jspx_th_tg_page_0);
    _jspx_th_tg_ifMessages_0.doStartTag();
    if (_jspx_th_tg_ifMessages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_ifMessages.reuse(_jspx_th_tg_ifMessages_0);
    return false;
  }

  /**
   * Opens the form named taskForLoopForm, the name the script looks up as document.taskForLoopForm
   * and the one the task list widget is given. Its body writes eight hidden inputs and then the
   * table, in that order, with the form handler as each child's parent. The body may be buffered
   * as the page tag's is.
   */
  private boolean _jspx_meth_tg_form_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_page_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fs:form
    com.ralreza.web.taglib.FormTag _jspx_th_tg_form_0 = (com.ralreza.web.taglib.FormTag) _jspx_tagPool_tg_form_name.get(com.ralreza.web.taglib.FormTag.class);
    _jspx_th_tg_form_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_form_0.setParent(_jspx_th_tg_page_0);
    // This name has to stay in step with document.taskForLoopForm in the script, or toggleAsync no
    // longer finds the checkbox and the result field.
    _jspx_th_tg_form_0.setName("taskForLoopForm");
    int _jspx_eval_tg_form_0 = _jspx_th_tg_form_0.doStartTag();
    if (_jspx_eval_tg_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_tg_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // When buffered, the hidden fields and the whole table are captured in the form's
        // BodyContent until popBody.
        out = pageContext.pushBody();
        _jspx_th_tg_form_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_tg_form_0.doInitBody();
      }
      do {
        out.write("\n        ");
        // Hidden fields come first and all use the same pool; each helper returns its handler
        // before the next one takes one.
        if (_jspx_meth_tg_input_0(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_1(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_2(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_3(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_5(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_6(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_7(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_tg_input_8(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        // The visible table comes last, after all the hidden fields.
        if (_jspx_meth_tg_table_0(_jspx_th_tg_form_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_tg_form_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_tg_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_tg_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_form_name.reuse(_jspx_th_tg_form_0);
    return false;
  }

  /**
   * Hidden input named taskListReferenceName with no value set here, so the value shown is up to
   * InputTag. The name matches the property referenced in the second breadcrumb's href and in the
   * save button's action.
   */
  private boolean _jspx_meth_tg_input_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_0.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_0.setType("hidden");
    _jspx_th_tg_input_0.setName("taskListReferenceName");
    _jspx_th_tg_input_0.doStartTag();
    if (_jspx_th_tg_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_0);
    return false;
  }

  /**
   * Hidden taskListDisplayName field; the name matches the property passed as parameter to the
   * task list breadcrumb message.
   */
  private boolean _jspx_meth_tg_input_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_1.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_1.setType("hidden");
    _jspx_th_tg_input_1.setName("taskListDisplayName");
    _jspx_th_tg_input_1.doStartTag();
    if (_jspx_th_tg_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_1);
    return false;
  }

  /**
   * Hidden taskType field; the same property is shown read-only by c:out in the task type row.
   */
  private boolean _jspx_meth_tg_input_2(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_2.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_2.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_2.setType("hidden");
    _jspx_th_tg_input_2.setName("taskType");
    _jspx_th_tg_input_2.doStartTag();
    if (_jspx_th_tg_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_2);
    return false;
  }

  /**
   * Hidden index field, given only a type and a name.
   */
  private boolean _jspx_meth_tg_input_3(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_3.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_3.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_3.setType("hidden");
    _jspx_th_tg_input_3.setName("index");
    _jspx_th_tg_input_3.doStartTag();
    if (_jspx_th_tg_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_3);
    return false;
  }

  /**
   * Hidden field named new; like the other hidden fields it shares the type_name pool.
   */
  private boolean _jspx_meth_tg_input_5(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_5 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_5.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_5.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_5.setType("hidden");
    _jspx_th_tg_input_5.setName("new");
    _jspx_th_tg_input_5.doStartTag();
    if (_jspx_th_tg_input_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_5);
    return false;
  }

  /**
   * Hidden taskReferenceName field, again with no value set here.
   */
  private boolean _jspx_meth_tg_input_6(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_6 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_6.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_6.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_6.setType("hidden");
    _jspx_th_tg_input_6.setName("taskReferenceName");
    _jspx_th_tg_input_6.doStartTag();
    if (_jspx_th_tg_input_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_6);
    return false;
  }

  /**
   * Hidden process field. Its name is the target given to the task list widget and the inputName
   * of the processing label and error tag.
   */
  private boolean _jspx_meth_tg_input_7(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_7 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_7.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_7.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_7.setType("hidden");
    _jspx_th_tg_input_7.setName("process");
    _jspx_th_tg_input_7.doStartTag();
    if (_jspx_th_tg_input_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_7);
    return false;
  }

  /**
   * Hidden processType field; its name is the typeTarget given to the task list widget.
   */
  private boolean _jspx_meth_tg_input_8(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_8 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_8.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_8.setParent(_jspx_th_tg_form_0);
    _jspx_th_tg_input_8.setType("hidden");
    _jspx_th_tg_input_8.setName("processType");
    _jspx_th_tg_input_8.doStartTag();
    if (_jspx_th_tg_input_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_nobody.reuse(_jspx_th_tg_input_8);
    return false;
  }

  /**
   * Writes the table with form set to yes and width 60%, then its children in order. They are the
   * title row, task type, name, on-error choice, a spacer, item and items attributes, processing,
   * another spacer, asynchronous, the result attribute and the footer with buttons. It never calls
   * pushBody, so its body goes straight to the writer current at entry, whatever non-SKIP_BODY
   * code doStartTag returns.
   */
  private boolean _jspx_meth_tg_table_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_form_0, PageContext _jspx_page_context)
          throws Throwable {
    // out is read once before doStartTag; with no body pushed here, it stays the writer of the
    // enclosing form body for every row.
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_tg_table_0 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_tg_table_form_width.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_tg_table_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_table_0.setParent(_jspx_th_tg_form_0);
    // Both attributes are literal strings; 60% is passed as text and not parsed here.
    _jspx_th_tg_table_0.setForm("yes");
    _jspx_th_tg_table_0.setWidth("60%");
    int _jspx_eval_tg_table_0 = _jspx_th_tg_table_0.doStartTag();
    if (_jspx_eval_tg_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        // Each row helper returns true on SKIP_PAGE, which stops the table, and every later row
        // and the footer are never written.
        if (_jspx_meth_tg_tr_0(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_1(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_2(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_3(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        // A spacer sits between the on-error row and the loop attribute rows.
        if (_jspx_meth_tg_tableRowSpacer_0(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_4(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_5(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_6(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        // A second spacer sits between the processing row and the asynchronous options.
        if (_jspx_meth_tg_tableRowSpacer_1(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_7(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_tg_tr_8(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        // The footer is written last inside the table, after the result attribute row.
        if (_jspx_meth_tg_footer_0(_jspx_th_tg_table_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        // Returning EVAL_BODY_AGAIN would write every row and the footer again.
        int evalDoAfterBody = _jspx_th_tg_table_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_table_form_width.reuse(_jspx_th_tg_table_0);
    return false;
  }

  /**
   * Header row with header set to yes and one th spanning 2 columns that holds the
   * taskForLoop.title message. The span of 2 matches the label-and-field layout of the other rows
   * and the spacers' colspan of 2.
   */
  private boolean _jspx_meth_tg_tr_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_0.setParent(_jspx_th_tg_table_0);
    _jspx_th_tg_tr_0.setHeader("yes");
    int _jspx_eval_tg_tr_0 = _jspx_th_tg_tr_0.doStartTag();
    // Like the table, the row writes its body straight to the current writer, with no pushBody,
    // and ends after one pass unless doAfterBody asks EVAL_BODY_AGAIN.
    if (_jspx_eval_tg_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<th colspan=\"2\">\n                    ");
        if (_jspx_meth_fmt_message_2(_jspx_th_tg_tr_0, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</th>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // Goes back to tr_header, used only by this title row.
    _jspx_tagPool_tg_tr_header.reuse(_jspx_th_tg_tr_0);
    return false;
  }

  /**
   * Body-less message lookup for the table title. Having no body, it comes from the _nobody
   * message pool, not the pool shared by the breadcrumb messages.
   */
  private boolean _jspx_meth_fmt_message_2(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_2.setParent(_jspx_th_tg_tr_0);
    _jspx_th_fmt_message_2.setKey("taskForLoop.title");
    _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Task type row: a label cell and a read-only cell showing the form's task type through c:out.
   * There is no input in this row, so the only taskType field in the form is the hidden one.
   */
  private boolean _jspx_meth_tg_tr_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_1 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_1.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_1 = _jspx_th_tg_tr_1.doStartTag();
    if (_jspx_eval_tg_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        // Label in the first cell; a true return skips the value cell.
        if (_jspx_meth_tg_label_0(_jspx_th_tg_tr_1, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_c_out_0(_jspx_th_tg_tr_1, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_1);
    return false;
  }

  /**
   * Label with only a message key and no inputName, since the cell beside it holds text rather
   * than an input.
   */
  private boolean _jspx_meth_tg_label_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_0 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_messageKey_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_0.setParent(_jspx_th_tg_tr_1);
    _jspx_th_tg_label_0.setMessageKey("task.taskType");
    _jspx_th_tg_label_0.doStartTag();
    if (_jspx_th_tg_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_messageKey_nobody.reuse(_jspx_th_tg_label_0);
    return false;
  }

  /**
   * JSTL c:out evaluates ${taskForLoopForm.taskType} and writes it escaped by default, so
   * characters such as < and & in the type show as text. With no default set, a null result writes
   * nothing.
   */
  private boolean _jspx_meth_c_out_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_0 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent(_jspx_th_tg_tr_1);
    _jspx_th_c_out_0.setValue("${taskForLoopForm.taskType}");
    _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Name row: a required label for taskDisplayName, a large text input of that name, and the error
   * tag for the same field, all tied together by the one name string.
   */
  private boolean _jspx_meth_tg_tr_2(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_2 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_2.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_2.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_2 = _jspx_th_tg_tr_2.doStartTag();
    if (_jspx_eval_tg_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_label_1(_jspx_th_tg_tr_2, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        // Input and error tag share the second cell; the error follows the input in the output.
        if (_jspx_meth_tg_input_9(_jspx_th_tg_tr_2, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_error_0(_jspx_th_tg_tr_2, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_2);
    return false;
  }

  /**
   * Required label for the task name, tied to the taskDisplayName input by inputName. Its setters
   * run in a different order from the other required labels, but they still share one pool because
   * the attribute set is the same.
   */
  private boolean _jspx_meth_tg_label_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_1 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_1.setParent(_jspx_th_tg_tr_2);
    _jspx_th_tg_label_1.setMessageKey("task.name");
    _jspx_th_tg_label_1.setRequired("yes");
    _jspx_th_tg_label_1.setInputName("taskDisplayName");
    _jspx_th_tg_label_1.doStartTag();
    if (_jspx_th_tg_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_1);
    return false;
  }

  /**
   * Large text input for taskDisplayName; no value is set here.
   */
  private boolean _jspx_meth_tg_input_9(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_9 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_size_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_9.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_9.setParent(_jspx_th_tg_tr_2);
    _jspx_th_tg_input_9.setType("text");
    _jspx_th_tg_input_9.setName("taskDisplayName");
    _jspx_th_tg_input_9.setSize("large");
    _jspx_th_tg_input_9.doStartTag();
    if (_jspx_th_tg_input_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_size_nobody.reuse(_jspx_th_tg_input_9);
    return false;
  }

  /**
   * Error tag for taskDisplayName, written right after the input in the same cell.
   */
  private boolean _jspx_meth_tg_error_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_tg_error_0 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_tg_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_tg_error_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_error_0.setParent(_jspx_th_tg_tr_2);
    _jspx_th_tg_error_0.setInputName("taskDisplayName");
    _jspx_th_tg_error_0.doStartTag();
    if (_jspx_th_tg_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_error_inputName_nobody.reuse(_jspx_th_tg_error_0);
    return false;
  }

  /**
   * On-error row: a label, then two radio buttons that share the name onError with values 0 and 1,
   * each followed by a label whose inputName equals that radio's id. Because both radios share one
   * name, a browser submits at most one onError value: 0 for logHalt or 1 for logContinue.
   */
  private boolean _jspx_meth_tg_tr_3(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_3 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_3.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_3.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_3 = _jspx_th_tg_tr_3.doStartTag();
    if (_jspx_eval_tg_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_label_2(_jspx_th_tg_tr_3, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        // The five children alternate radio and label after the row label, all inside the second
        // cell.
        if (_jspx_meth_tg_input_10(_jspx_th_tg_tr_3, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_label_3(_jspx_th_tg_tr_3, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_input_11(_jspx_th_tg_tr_3, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_label_4(_jspx_th_tg_tr_3, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_3.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_3);
    return false;
  }

  /**
   * Row label for the on-error choice, bound to logHalt, the id of the first radio.
   */
  private boolean _jspx_meth_tg_label_2(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_2 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_2.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_2.setParent(_jspx_th_tg_tr_3);
    _jspx_th_tg_label_2.setMessageKey("task.onError");
    _jspx_th_tg_label_2.setInputName("logHalt");
    _jspx_th_tg_label_2.doStartTag();
    if (_jspx_th_tg_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_2);
    return false;
  }

  /**
   * First onError radio, with id logHalt and value 0; no checked state is set here.
   */
  private boolean _jspx_meth_tg_input_10(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_10 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_id_type_name_value_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_10.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_10.setParent(_jspx_th_tg_tr_3);
    _jspx_th_tg_input_10.setType("radio");
    _jspx_th_tg_input_10.setId("logHalt");
    _jspx_th_tg_input_10.setName("onError");
    _jspx_th_tg_input_10.setValue("0");
    _jspx_th_tg_input_10.doStartTag();
    if (_jspx_th_tg_input_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_id_type_name_value_nobody.reuse(_jspx_th_tg_input_10);
    return false;
  }

  /**
   * Text after the first radio. withColon is false, passed as a boolean, unlike the string yes
   * flags used elsewhere.
   */
  private boolean _jspx_meth_tg_label_3(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_3 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_3.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_3.setParent(_jspx_th_tg_tr_3);
    _jspx_th_tg_label_3.setMessageKey("task.logHalt");
    _jspx_th_tg_label_3.setInputName("logHalt");
    _jspx_th_tg_label_3.setWithColon(false);
    _jspx_th_tg_label_3.doStartTag();
    if (_jspx_th_tg_label_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_3);
    return false;
  }

  /**
   * Second onError radio, with id logContinue and value 1; it shares the id_type_name_value pool
   * with the first.
   */
  private boolean _jspx_meth_tg_input_11(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_11 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_id_type_name_value_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_11.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_11.setParent(_jspx_th_tg_tr_3);
    _jspx_th_tg_input_11.setType("radio");
    _jspx_th_tg_input_11.setId("logContinue");
    _jspx_th_tg_input_11.setName("onError");
    _jspx_th_tg_input_11.setValue("1");
    _jspx_th_tg_input_11.doStartTag();
    if (_jspx_th_tg_input_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_id_type_name_value_nobody.reuse(_jspx_th_tg_input_11);
    return false;
  }

  /**
   * Label for the second radio, bound to logContinue and also without a colon.
   */
  private boolean _jspx_meth_tg_label_4(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_4 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_4.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_4.setParent(_jspx_th_tg_tr_3);
    _jspx_th_tg_label_4.setMessageKey("task.logContinue");
    _jspx_th_tg_label_4.setInputName("logContinue");
    _jspx_th_tg_label_4.setWithColon(false);
    _jspx_th_tg_label_4.doStartTag();
    if (_jspx_th_tg_label_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_4);
    return false;
  }

  /**
   * Spacer row with line set and a colspan of 2, passed as an int, matching the two-column rows
   * around it.
   */
  private boolean _jspx_meth_tg_tableRowSpacer_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:tableRowSpacer
    com.ralreza.web.taglib.TableRowSpacerTag _jspx_th_tg_tableRowSpacer_0 = (com.ralreza.web.taglib.TableRowSpacerTag) _jspx_tagPool_tg_tableRowSpacer_colspan_line_nobody.get(com.ralreza.web.taglib.TableRowSpacerTag.class);
    _jspx_th_tg_tableRowSpacer_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_tableRowSpacer_0.setParent(_jspx_th_tg_table_0);
    _jspx_th_tg_tableRowSpacer_0.setLine("yes");
    _jspx_th_tg_tableRowSpacer_0.setColspan(2);
    _jspx_th_tg_tableRowSpacer_0.doStartTag();
    if (_jspx_th_tg_tableRowSpacer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tableRowSpacer_colspan_line_nobody.reuse(_jspx_th_tg_tableRowSpacer_0);
    return false;
  }

  /**
   * Item attribute row: a required label, a large text input named itemAttribute and its error
   * tag.
   */
  private boolean _jspx_meth_tg_tr_4(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_4 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_4.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_4.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_4 = _jspx_th_tg_tr_4.doStartTag();
    if (_jspx_eval_tg_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_label_5(_jspx_th_tg_tr_4, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_input_12(_jspx_th_tg_tr_4, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_error_1(_jspx_th_tg_tr_4, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_4.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_4);
    return false;
  }

  /**
   * Required label for itemAttribute, with message key taskForLoop.itemUserAttribute.
   */
  private boolean _jspx_meth_tg_label_5(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_5 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_5.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_5.setParent(_jspx_th_tg_tr_4);
    _jspx_th_tg_label_5.setMessageKey("taskForLoop.itemUserAttribute");
    _jspx_th_tg_label_5.setInputName("itemAttribute");
    _jspx_th_tg_label_5.setRequired("yes");
    _jspx_th_tg_label_5.doStartTag();
    if (_jspx_th_tg_label_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_5);
    return false;
  }

  /**
   * Large text input named itemAttribute, sharing its pool with the name and items inputs.
   */
  private boolean _jspx_meth_tg_input_12(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_12 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_size_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_12.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_12.setParent(_jspx_th_tg_tr_4);
    _jspx_th_tg_input_12.setType("text");
    _jspx_th_tg_input_12.setName("itemAttribute");
    _jspx_th_tg_input_12.setSize("large");
    _jspx_th_tg_input_12.doStartTag();
    if (_jspx_th_tg_input_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_size_nobody.reuse(_jspx_th_tg_input_12);
    return false;
  }

  /**
   * Error tag for itemAttribute, in the same cell as the input.
   */
  private boolean _jspx_meth_tg_error_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_tg_error_1 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_tg_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_tg_error_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_error_1.setParent(_jspx_th_tg_tr_4);
    _jspx_th_tg_error_1.setInputName("itemAttribute");
    _jspx_th_tg_error_1.doStartTag();
    if (_jspx_th_tg_error_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_error_inputName_nobody.reuse(_jspx_th_tg_error_1);
    return false;
  }

  /**
   * Items attribute row, laid out like the item row but for itemsAttribute.
   */
  private boolean _jspx_meth_tg_tr_5(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_5 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_5.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_5.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_5 = _jspx_th_tg_tr_5.doStartTag();
    if (_jspx_eval_tg_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_label_6(_jspx_th_tg_tr_5, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_input_13(_jspx_th_tg_tr_5, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_error_2(_jspx_th_tg_tr_5, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_5.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_5);
    return false;
  }

  /**
   * Required label for itemsAttribute, with message key taskForLoop.itemsUserAttribute.
   */
  private boolean _jspx_meth_tg_label_6(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_6 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_6.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_6.setParent(_jspx_th_tg_tr_5);
    _jspx_th_tg_label_6.setMessageKey("taskForLoop.itemsUserAttribute");
    _jspx_th_tg_label_6.setInputName("itemsAttribute");
    _jspx_th_tg_label_6.setRequired("yes");
    _jspx_th_tg_label_6.doStartTag();
    if (_jspx_th_tg_label_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_6);
    return false;
  }

  /**
   * Large text input named itemsAttribute.
   */
  private boolean _jspx_meth_tg_input_13(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_13 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_size_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_13.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_13.setParent(_jspx_th_tg_tr_5);
    _jspx_th_tg_input_13.setType("text");
    _jspx_th_tg_input_13.setName("itemsAttribute");
    _jspx_th_tg_input_13.setSize("large");
    _jspx_th_tg_input_13.doStartTag();
    if (_jspx_th_tg_input_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_size_nobody.reuse(_jspx_th_tg_input_13);
    return false;
  }

  /**
   * Error tag for itemsAttribute.
   */
  private boolean _jspx_meth_tg_error_2(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_tg_error_2 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_tg_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_tg_error_2.setPageContext(_jspx_page_context);
    _jspx_th_tg_error_2.setParent(_jspx_th_tg_tr_5);
    _jspx_th_tg_error_2.setInputName("itemsAttribute");
    _jspx_th_tg_error_2.doStartTag();
    if (_jspx_th_tg_error_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_error_inputName_nobody.reuse(_jspx_th_tg_error_2);
    return false;
  }

  /**
   * Processing row. The first cell uses the vertical-align class instead of nowrap, and the second
   * cell holds the task list widget followed by the error tag for process.
   */
  private boolean _jspx_meth_tg_tr_6(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_6 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_6.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_6.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_6 = _jspx_th_tg_tr_6.doStartTag();
    if (_jspx_eval_tg_tr_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"vertical-align\">\n                    ");
        if (_jspx_meth_tg_label_7(_jspx_th_tg_tr_6, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_tg_taskListWidget_0(_jspx_th_tg_tr_6, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_error_3(_jspx_th_tg_tr_6, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_6.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_6);
    return false;
  }

  /**
   * Required label bound to process, the same name the widget is given as its target.
   */
  private boolean _jspx_meth_tg_label_7(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_7 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_7.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_7.setParent(_jspx_th_tg_tr_6);
    _jspx_th_tg_label_7.setMessageKey("taskForLoop.processing");
    _jspx_th_tg_label_7.setInputName("process");
    _jspx_th_tg_label_7.setRequired("yes");
    _jspx_th_tg_label_7.doStartTag();
    if (_jspx_th_tg_label_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_7);
    return false;
  }

  /**
   * Task list widget for form taskForLoopForm, with target process and typeTarget processType.
   * Those values are the names of two hidden inputs written earlier in the same form, so renaming
   * either hidden field means changing these attributes too.
   */
  private boolean _jspx_meth_tg_taskListWidget_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:taskListWidget
    com.ralreza.web.taglib.TaskListWidgetTag _jspx_th_tg_taskListWidget_0 = (com.ralreza.web.taglib.TaskListWidgetTag) _jspx_tagPool_tg_taskListWidget_target_name_typeTarget_nobody.get(com.ralreza.web.taglib.TaskListWidgetTag.class);
    _jspx_th_tg_taskListWidget_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_taskListWidget_0.setParent(_jspx_th_tg_tr_6);
    _jspx_th_tg_taskListWidget_0.setName("taskForLoopForm");
    _jspx_th_tg_taskListWidget_0.setTarget("process");
    _jspx_th_tg_taskListWidget_0.setTypeTarget("processType");
    _jspx_th_tg_taskListWidget_0.doStartTag();
    if (_jspx_th_tg_taskListWidget_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_taskListWidget_target_name_typeTarget_nobody.reuse(_jspx_th_tg_taskListWidget_0);
    return false;
  }

  /**
   * Error tag for process, placed under the widget in the same cell.
   */
  private boolean _jspx_meth_tg_error_3(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_tg_error_3 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_tg_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_tg_error_3.setPageContext(_jspx_page_context);
    _jspx_th_tg_error_3.setParent(_jspx_th_tg_tr_6);
    _jspx_th_tg_error_3.setInputName("process");
    _jspx_th_tg_error_3.doStartTag();
    if (_jspx_th_tg_error_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_error_inputName_nobody.reuse(_jspx_th_tg_error_3);
    return false;
  }

  /**
   * Second spacer, with the same attributes and pool as the first.
   */
  private boolean _jspx_meth_tg_tableRowSpacer_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:tableRowSpacer
    com.ralreza.web.taglib.TableRowSpacerTag _jspx_th_tg_tableRowSpacer_1 = (com.ralreza.web.taglib.TableRowSpacerTag) _jspx_tagPool_tg_tableRowSpacer_colspan_line_nobody.get(com.ralreza.web.taglib.TableRowSpacerTag.class);
    _jspx_th_tg_tableRowSpacer_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_tableRowSpacer_1.setParent(_jspx_th_tg_table_0);
    _jspx_th_tg_tableRowSpacer_1.setLine("yes");
    _jspx_th_tg_tableRowSpacer_1.setColspan(2);
    _jspx_th_tg_tableRowSpacer_1.doStartTag();
    if (_jspx_th_tg_tableRowSpacer_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tableRowSpacer_colspan_line_nobody.reuse(_jspx_th_tg_tableRowSpacer_1);
    return false;
  }

  /**
   * Asynchronous row: a label, the checkbox and its error tag.
   */
  private boolean _jspx_meth_tg_tr_7(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_7 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_7.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_7.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_7 = _jspx_th_tg_tr_7.doStartTag();
    if (_jspx_eval_tg_tr_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_label_8(_jspx_th_tg_tr_7, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_input_14(_jspx_th_tg_tr_7, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_error_4(_jspx_th_tg_tr_7, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_7.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_7);
    return false;
  }

  /**
   * Label for the asynchronous checkbox, not marked required.
   */
  private boolean _jspx_meth_tg_label_8(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_7, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_8 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_8.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_8.setParent(_jspx_th_tg_tr_7);
    _jspx_th_tg_label_8.setMessageKey("taskForLoop.asynchronous");
    _jspx_th_tg_label_8.setInputName("asynchronous");
    _jspx_th_tg_label_8.doStartTag();
    if (_jspx_th_tg_label_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_8);
    return false;
  }

  /**
   * Checkbox named asynchronous, whose onClick calls toggleAsync from the script in the page body.
   * Each click re-reads checked and sets the disabled state of resultAttribute to its negation.
   * The script reads taskForm.asynchronous.checked, so this name has to stay asynchronous.
   */
  private boolean _jspx_meth_tg_input_14(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_7, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_14 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_onClick_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_14.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_14.setParent(_jspx_th_tg_tr_7);
    _jspx_th_tg_input_14.setType("checkbox");
    _jspx_th_tg_input_14.setName("asynchronous");
    _jspx_th_tg_input_14.setOnClick("toggleAsync()");
    _jspx_th_tg_input_14.doStartTag();
    if (_jspx_th_tg_input_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_onClick_type_name_nobody.reuse(_jspx_th_tg_input_14);
    return false;
  }

  /**
   * Error tag for the asynchronous checkbox.
   */
  private boolean _jspx_meth_tg_error_4(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_7, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_tg_error_4 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_tg_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_tg_error_4.setPageContext(_jspx_page_context);
    _jspx_th_tg_error_4.setParent(_jspx_th_tg_tr_7);
    _jspx_th_tg_error_4.setInputName("asynchronous");
    _jspx_th_tg_error_4.doStartTag();
    if (_jspx_th_tg_error_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_error_inputName_nobody.reuse(_jspx_th_tg_error_4);
    return false;
  }

  /**
   * Result attribute row: a required label, the text input that the script can disable, and its
   * error tag.
   */
  private boolean _jspx_meth_tg_tr_8(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_tg_tr_8 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_tg_tr_.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_tg_tr_8.setPageContext(_jspx_page_context);
    _jspx_th_tg_tr_8.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_tr_8 = _jspx_th_tg_tr_8.doStartTag();
    if (_jspx_eval_tg_tr_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_label_9(_jspx_th_tg_tr_8, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td class=\"nowrap\">\n                    ");
        if (_jspx_meth_tg_input_15(_jspx_th_tg_tr_8, _jspx_page_context))
          return true;
        out.write("\n                    ");
        if (_jspx_meth_tg_error_5(_jspx_th_tg_tr_8, _jspx_page_context))
          return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_tg_tr_8.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tg_tr_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_tr_.reuse(_jspx_th_tg_tr_8);
    return false;
  }

  /**
   * Required label for resultAttribute, with message key taskForLoop.resultUserAttribute.
   */
  private boolean _jspx_meth_tg_label_9(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_8, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_tg_label_9 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_tg_label_9.setPageContext(_jspx_page_context);
    _jspx_th_tg_label_9.setParent(_jspx_th_tg_tr_8);
    _jspx_th_tg_label_9.setMessageKey("taskForLoop.resultUserAttribute");
    _jspx_th_tg_label_9.setInputName("resultAttribute");
    _jspx_th_tg_label_9.setRequired("yes");
    _jspx_th_tg_label_9.doStartTag();
    if (_jspx_th_tg_label_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_label_required_messageKey_inputName_nobody.reuse(_jspx_th_tg_label_9);
    return false;
  }

  /**
   * Result attribute field whose disabled attribute is the expression
   * ${!taskForLoopForm.asynchronous}, handed over as text. The expression mirrors toggleAsync:
   * with asynchronous false the negation is true, the same state the script sets when the checkbox
   * is clear.
   */
  private boolean _jspx_meth_tg_input_15(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_8, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_tg_input_15 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_tg_input_type_name_size_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_tg_input_15.setPageContext(_jspx_page_context);
    _jspx_th_tg_input_15.setParent(_jspx_th_tg_tr_8);
    _jspx_th_tg_input_15.setType("text");
    _jspx_th_tg_input_15.setName("resultAttribute");
    _jspx_th_tg_input_15.setSize("large");
    _jspx_th_tg_input_15.setDisabled("${!taskForLoopForm.asynchronous}");
    _jspx_th_tg_input_15.doStartTag();
    if (_jspx_th_tg_input_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_input_type_name_size_disabled_nobody.reuse(_jspx_th_tg_input_15);
    return false;
  }

  /**
   * Error tag for resultAttribute, the last error tag in the table.
   */
  private boolean _jspx_meth_tg_error_5(javax.servlet.jsp.tagext.Tag _jspx_th_tg_tr_8, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_tg_error_5 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_tg_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_tg_error_5.setPageContext(_jspx_page_context);
    _jspx_th_tg_error_5.setParent(_jspx_th_tg_tr_8);
    _jspx_th_tg_error_5.setInputName("resultAttribute");
    _jspx_th_tg_error_5.doStartTag();
    if (_jspx_th_tg_error_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_error_inputName_nobody.reuse(_jspx_th_tg_error_5);
    return false;
  }

  /**
   * Footer holding the apply and save buttons. Unlike the table and rows, it buffers its body with
   * pushBody when doStartTag asks, so the buttons' output lands in its BodyContent.
   */
  private boolean _jspx_meth_tg_footer_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_table_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    com.ralreza.web.taglib.FooterTag _jspx_th_tg_footer_0 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_tg_footer.get(com.ralreza.web.taglib.FooterTag.class);
    _jspx_th_tg_footer_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_footer_0.setParent(_jspx_th_tg_table_0);
    int _jspx_eval_tg_footer_0 = _jspx_th_tg_footer_0.doStartTag();
    if (_jspx_eval_tg_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_tg_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_tg_footer_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_tg_footer_0.doInitBody();
      }
      do {
        out.write("\n                ");
        // Apply comes before save; a true return from either skips the rest of the footer.
        if (_jspx_meth_tg_button_0(_jspx_th_tg_footer_0, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_tg_button_1(_jspx_th_tg_footer_0, _jspx_page_context))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_tg_footer_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_tg_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        pageContext.popBody();
    }
    if (_jspx_th_tg_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_footer.reuse(_jspx_th_tg_footer_0);
    return false;
  }

  /**
   * Apply button with action applyTaskForLoop.do; its label and access key are both given as
   * message keys.
   */
  private boolean _jspx_meth_tg_button_0(javax.servlet.jsp.tagext.Tag _jspx_th_tg_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_tg_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_tg_button_messageKey_action_accessKey.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_tg_button_0.setPageContext(_jspx_page_context);
    _jspx_th_tg_button_0.setParent(_jspx_th_tg_footer_0);
    _jspx_th_tg_button_0.setAction("applyTaskForLoop.do");
    _jspx_th_tg_button_0.setMessageKey("common.button.apply");
    _jspx_th_tg_button_0.setAccessKey("common.accessKey.apply");
    _jspx_th_tg_button_0.doStartTag();
    if (_jspx_th_tg_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_button_messageKey_action_accessKey.reuse(_jspx_th_tg_button_0);
    return false;
  }

  /**
   * Save button whose action carries referenceName as ${taskForLoopForm.taskListReferenceName}
   * text, the same expression as the second breadcrumb's href. The apply action carries no such
   * parameter.
   */
  private boolean _jspx_meth_tg_button_1(javax.servlet.jsp.tagext.Tag _jspx_th_tg_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_tg_button_1 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_tg_button_messageKey_action_accessKey.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_tg_button_1.setPageContext(_jspx_page_context);
    _jspx_th_tg_button_1.setParent(_jspx_th_tg_footer_0);
    _jspx_th_tg_button_1.setAction("saveTaskForLoop.do?referenceName=${taskForLoopForm.taskListReferenceName}");
    _jspx_th_tg_button_1.setMessageKey("common.button.save");
    _jspx_th_tg_button_1.setAccessKey("common.accessKey.save");
    _jspx_th_tg_button_1.doStartTag();
    if (_jspx_th_tg_button_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_tg_button_messageKey_action_accessKey.reuse(_jspx_th_tg_button_1);
    return false;
  }
}
