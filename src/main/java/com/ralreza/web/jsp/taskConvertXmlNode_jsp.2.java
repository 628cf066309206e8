package com.ralreza.web.jsp;

/**
 * Renders the task conversion page for an XML node: breadcrumbs, error and message blocks, hidden
 * state fields and the form table. Each _jspx_meth method drives one tag through setPageContext,
 * setParent, attributes, doStartTag, an optional body and doEndTag, in that order. Each returns
 * true only when rendering must stop.
 */
public class taskConvertXmlNode_jsp extends org.apache.jasper.runtime.HttpJspBase {

  /**
   * There is one pool per tag and attribute combination; the suffix names the attributes set, and
   * nobody marks an empty body. A pooled handler keeps its setter values, so it may only be reused
   * with the same attribute set. Taking a handler from another tag's pool would let stale
   * attribute values carry over.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_href = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_table_width_form = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr_header = new org.apache.jasper.runtime.TagHandlerPool();

  /**
   * Emits script lines that toggle encryptionAlgorithm and symmetricKey, but only when the EL test
   * finds form.symmetricKey non-empty. The body is written straight to out with no pushBody
   * branch, so this code relies on IfTag returning only SKIP_BODY or EVAL_BODY_INCLUDE.
   */
  private boolean _jspx_meth_c_if_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_forEach_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test
        .get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_0.setPageContext(pageContext);
    _jspx_th_c_if_0.setParent(_jspx_th_c_forEach_0);
    // The expression is passed as a string and the EL variant of IfTag evaluates it in doStartTag.
    // Both null and an empty string make empty true, so either one skips the body.
    _jspx_th_c_if_0.setTest("${!empty form.symmetricKey}");
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n");
        out.write("        ");
        // This is plain text for the browser. encrypt and symmetricKey here are script-side names,
        // not EL variables.
        out.write("form.encryptionAlgorithm.disabled = !encrypt;\n");
        out.write("        ");
        out.write("form.symmetricKey.disabled = !symmetricKey;\n");
        out.write("        ");
        out.write("setRequired(\"symmetricKey\", symmetricKey);\n");
        out.write("        ");
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        // The body repeats only while doAfterBody returns EVAL_BODY_AGAIN. Any other result ends
        // the loop after one pass.
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // SKIP_PAGE from doEndTag stops the page, and true is returned without giving the handler
    // back. Otherwise the handler returns to the pool and may be handed to the next c:if that sets
    // only test.
    if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * Prints the taskConvertValue.confirmDelete text as plain output with no parameters.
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
    // doStartTag is called even though its result is unused, because the tag lifecycle requires it
    // before doEndTag. A message tag writes its text in doEndTag.
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Writes the three crumbs in order: task lists, this task list, this task. The parent passed in
   * is the enclosing frame tag.
   */
  private boolean _jspx_meth_fs_breadcrumbTrail_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_frame_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:breadcrumbTrail
    com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail
        .get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_frame_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // Any result other than SKIP_BODY or EVAL_BODY_INCLUDE means the tag wants its body
        // buffered. pushBody makes pageContext.getOut() return a new BodyContent, so everything
        // written below lands in that buffer rather than the response until popBody.
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumbTrail_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n    ");
        // Children get the page context instead of out and fetch the writer themselves, so their
        // output follows whatever body is currently pushed. A true result means a nested tag ended
        // with SKIP_PAGE, and it is passed straight up so the whole page stops.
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
      // popBody must pair exactly with pushBody above so the enclosing writer is restored. Without
      // it, all later page output would keep going into this tag's buffer.
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
  }

  private boolean _jspx_meth_fs_breadcrumb_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumbTrail_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody
        .get(com.ralreza.web.taglib.BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumbTrail_0);
    // This fixed first crumb takes its label from the bundle key and has no body, which is why it
    // uses the messageKey/href pool.
    _jspx_th_fs_breadcrumb_0.setMessageKey("taskLists.title");
    _jspx_th_fs_breadcrumb_0.setHref("showTaskLists.do");
    int _jspx_eval_fs_breadcrumb_0 = _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * This middle crumb links back to the current task list. Its label comes from the nested
   * fmt:message, so the body may be buffered.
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
    // The ${...} part is not expanded here and reaches BreadcrumbTag as literal text inside the
    // href.
    _jspx_th_fs_breadcrumb_1.setHref("showTaskList.do?referenceName=${taskConvertXmlNodeForm.taskListReferenceName}");
    int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
    if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumb_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_breadcrumb_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_breadcrumb_1.doInitBody();
      }
      do {
        out.write("\n      ");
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
   * Builds the task-list crumb label. The body is buffered so the nested fmt:param can hand its
   * value to this MessageTag before doEndTag formats the message. For example, a pattern of "List
   * {0}" with a taskListDisplayName of "Weekly" prints "List Weekly".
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
    if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // The same push and pop pairing as the breadcrumb trail applies here; the whitespace written
      // in the loop goes into this tag's buffer, not the page.
      if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fmt_message_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fmt_message_1.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_fmt_param_0(_jspx_th_fmt_message_1, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fmt_message_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fmt_message_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  private boolean _jspx_meth_fmt_param_0(javax.servlet.jsp.tagext.Tag _jspx_th_fmt_message_1, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_0 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody
        .get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_0.setPageContext(pageContext);
    // ParamTag finds its message through the parent chain, so this parent must be the enclosing
    // MessageTag. Without a message ancestor the param tag fails.
    _jspx_th_fmt_param_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fmt_message_1);
    // The EL string is evaluated by the tag, and as the only param it fills placeholder {0} of
    // taskNew.taskListTitle.
    _jspx_th_fmt_param_0.setValue("${taskConvertXmlNodeForm.taskListDisplayName}");
    int _jspx_eval_fmt_param_0 = _jspx_th_fmt_param_0.doStartTag();
    if (_jspx_th_fmt_param_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
    return false;
  }

  /**
   * The last crumb sets no attributes and therefore uses the attribute-less BreadcrumbTag pool.
   * Its text comes only from its body.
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

  private boolean _jspx_meth_fmt_param_1(javax.servlet.jsp.tagext.Tag _jspx_th_fmt_message_2, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fmt:param
    org.apache.taglibs.standard.tag.el.fmt.ParamTag _jspx_th_fmt_param_1 = (org.apache.taglibs.standard.tag.el.fmt.ParamTag) _jspx_tagPool_fmt_param_value_nobody
        .get(org.apache.taglibs.standard.tag.el.fmt.ParamTag.class);
    _jspx_th_fmt_param_1.setPageContext(pageContext);
    _jspx_th_fmt_param_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fmt_message_2);
    // This fills {0} of task.task with the task's display name.
    _jspx_th_fmt_param_1.setValue("${taskConvertXmlNodeForm.taskDisplayName}");
    int _jspx_eval_fmt_param_1 = _jspx_th_fmt_param_1.doStartTag();
    if (_jspx_th_fmt_param_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_1);
    return false;
  }

  /**
   * Has no body, so the tag writes whatever it renders during its own start and end calls. The
   * parent is the frame handler passed in by the caller.
   */
  private boolean _jspx_meth_fs_ifErrors_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_frame_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_fs_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody
        .get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_frame_0);
    int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Works like fs:ifErrors, with its own pool and the same frame parent.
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
   * Hidden field taskListReferenceName. All hidden inputs share one pool because each sets exactly
   * type and name.
   */
  private boolean _jspx_meth_fs_input_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody
        .get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_0.setPageContext(pageContext);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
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
   * Hidden field taskListDisplayName; it is the same field name the crumb title reads from the
   * form bean.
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
   * Hidden field taskType.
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
   * Hidden field index.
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
   * Hidden field new.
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
   * Hidden field taskReferenceName.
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
   * repeatable is emitted as a hidden field only when enableRepeatable is false, and in that case
   * nothing else is written for it here.
   */
  private boolean _jspx_meth_c_if_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, javax.servlet.jsp.PageContext pageContext)
      throws Throwable {
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_1 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test
        .get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_1.setPageContext(pageContext);
    _jspx_th_c_if_1.setParent(_jspx_th_fs_form_0);
    _jspx_th_c_if_1.setTest("${!taskConvertXmlNodeForm.enableRepeatable}");
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        if (_jspx_meth_fs_input_6(_jspx_th_c_if_1, pageContext))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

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
   * Rows come out in call order, and the two c:if blocks sit between rows 6 and 10, so anything
   * they render keeps that position. No pushBody is done, so this relies on TableTag's doStartTag
   * returning only SKIP_BODY or EVAL_BODY_INCLUDE; a buffering request would get no BodyContent.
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
    // Both values are passed as literal strings, and how "yes" and "60%" are read is up to
    // TableTag.
    _jspx_th_fs_table_0.setForm("yes");
    _jspx_th_fs_table_0.setWidth("60%");
    int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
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
        if (_jspx_meth_c_if_2(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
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
    if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    else
      _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
    return false;
  }

  private boolean _jspx_meth_fs_tr_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0,
      javax.servlet.jsp.PageContext pageContext) throws Throwable {
    javax.servlet.jsp.PageContext _jspx_page_context = pageContext;
    javax.servlet.jsp.JspWriter out = pageContext.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header
        .get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(pageContext);
    _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
    // Header rows have their own pool because they are the only TrTag uses here that set header.
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // The header cell spans three columns. If the rows below change their column count, this
        // colspan has to follow.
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

}
