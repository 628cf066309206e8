/*
 * Serves an HTML page for creating or editing an XML decryption policy. _jspService sets up the
 * page context and writer, then calls _jspx_meth_fs_page_0, which writes inline script, a
 * breadcrumb trail, an error area and the xmlDecryptionForm form. Each _jspx_meth_ method takes
 * one tag handler from a pool and runs it through the JSP tag protocol, calling the methods for
 * its child tags in page order with itself as their parent. A true return means some tag's
 * doEndTag asked to skip the rest of the page; it passes up the call chain until _jspService
 * returns. Which fields and buttons appear depends on the form bean's newPolicy flag and on
 * whether its keyPairDropdown is empty.
 */
package com.ralreza.web.jsp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Extends HttpJspBase, so the container sends each request to _jspService and calls _jspDestroy
 * when the servlet is taken out of service. The pools are instance fields, so one set of pools
 * serves every request this servlet instance handles.
 */
public class xmlDecryption_jsp extends HttpJspBase {


/**
 * Static, so one vector is shared by every instance of this class.
 */
private static java.util.Vector _jspx_includes;

public xmlDecryption_jsp() {
}

/**
 * Returns the static field itself, not a copy, so any change a caller makes is seen by all
 * instances.
 */
public java.util.List getIncludes() {
    return _jspx_includes;
}

/**
 * Each pool holds handlers for one tag used with one attribute set and is made with a capacity of
 * 5 idle handlers. The field name lists the tag and its attributes, and nobody marks a tag used
 * without a body. This one serves only the outer fs:page tag.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Serves the single c:if that decides whether changeWrap also toggles the keyPair select.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_form_name = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Shared by two uses with the same type and name attributes: the hidden newPolicy field and the
 * hidden name field in the otherwise branch. Every handler taken from it has both attributes set
 * again before doStartTag, so values left from an earlier use are overwritten.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_table_width_form = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr_header = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Shared by the six plain table rows (tr_1 to tr_6). The header row uses its own pool because it
 * also sets the header attribute.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Shared by all three c:choose blocks: policy name, key wrap select and footer buttons.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when_test = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_size_name_autocomplete_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Shared by the four fs:error tags, for name, algorithm, keyWrapAlgorithm and symmetricKey.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_out_value_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Shared by the four labels that set both messageKey and inputName. The label for showKey also
 * sets withColon, so it has a separate pool.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_nullMessageKey_name_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_name_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_onChange_nullMessageKey_name_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_name_editHref_disabled_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_footer = new org.apache.jasper.runtime.TagHandlerPool(5);
/**
 * Shared by the create and save buttons. Only one of them is rendered on any request, because both
 * sit in branches of the same c:choose.
 */
private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);

/**
 * Releases every pool when the servlet is destroyed. A pool added above must also be released
 * here, or its handlers are never freed.
 */
public void _jspDestroy() {
  _jspx_tagPool_fs_page_reloadUrl_onLoad.release();
  _jspx_tagPool_c_if_test.release();
  _jspx_tagPool_fs_breadcrumbTrail.release();
  _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
  _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
  _jspx_tagPool_fs_ifErrors_nobody.release();
  _jspx_tagPool_fs_form_name.release();
  _jspx_tagPool_fs_input_type_name_nobody.release();
  _jspx_tagPool_fs_table_width_form.release();
  _jspx_tagPool_fs_tr_header.release();
  _jspx_tagPool_fmt_message_key_nobody.release();
  _jspx_tagPool_fs_tr.release();
  _jspx_tagPool_fs_label_messageKey_nobody.release();
  _jspx_tagPool_c_choose.release();
  _jspx_tagPool_c_when_test.release();
  _jspx_tagPool_fs_input_type_size_name_autocomplete_nobody.release();
  _jspx_tagPool_fs_error_inputName_nobody.release();
  _jspx_tagPool_c_otherwise.release();
  _jspx_tagPool_c_out_value_nobody.release();
  _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
  _jspx_tagPool_fs_select_nullMessageKey_name_collection_nobody.release();
  _jspx_tagPool_fs_select_name_collection_nobody.release();
  _jspx_tagPool_fs_select_onChange_nullMessageKey_name_collection_nobody.release();
  _jspx_tagPool_fs_select_name_editHref_disabled_collection_nobody.release();
  _jspx_tagPool_fs_input_type_size_name_nobody.release();
  _jspx_tagPool_fs_input_type_onClick_name_nobody.release();
  _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.release();
  _jspx_tagPool_fs_footer.release();
  _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
}

/**
 * Handles one request. The four newline writes are page text before the fs:page tag, and the final
 * newline is page text after it.
 */
public void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;

    try {
      // The default JspFactory supplies the page context here and takes it back in the finally
      // block.
      _jspxFactory = JspFactory.getDefaultFactory();
      // Must come before the writer is fetched from the page context. Once a response writer is
      // obtained, a later charset change no longer applies to it.
      response.setContentType("text/html;charset=ISO-8859-1");
      // Arguments in order: no error page URL, a session is needed (one is created if the request
      // has none), an 8192-byte output buffer, and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Kept aside so the catch block can reach the page's top-level writer and clear whatever was
      // buffered before the failure.
      _jspx_out = out;
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // A true return means a tag ended with SKIP_PAGE. The method returns without writing the
      // trailing newline, and the finally block still releases the page context.
      if (_jspx_meth_fs_page_0(pageContext)) return;
      out.write('\n');
    } catch (Throwable t) {
      // Any throwable, including one from a tag handler, lands here. Unsent buffered output is
      // cleared first so a partial page is not mixed into the error response. A buffer size of 0
      // means unbuffered output with nothing to clear.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // Passes the throwable to the page context's standard error handling. Because this page gave
      // no error page URL, that handling does not forward to an error page.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success, on an early return and after an exception, so the page context obtained
      // above is always given back once one was created.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

/**
 * Renders the fs:page tag and everything inside it. Returns true only if this tag or a descendant
 * ended with SKIP_PAGE.
 */
private boolean _jspx_meth_fs_page_0(PageContext _jspx_page_context)
          throws Throwable {
//  fs:page
  com.ralreza.web.taglib.PageTag _jspx_th_fs_page_0 = (com.ralreza.web.taglib.PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad.get(com.ralreza.web.taglib.PageTag.class);
  // The page context must be set before any attribute setter or doStartTag runs. A null parent
  // marks this as the outermost tag.
  _jspx_th_fs_page_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_page_0.setParent(null);
  // reloadUrl points the page at the list action. onLoad names the script function written in the
  // body below, so renaming changeWrap in the script means changing it here and in the onChange of
  // fs_select_2.
  _jspx_th_fs_page_0.setReloadUrl("showXmlDecryptionList.do");
  _jspx_th_fs_page_0.setOnLoad("changeWrap()");
  // The return value decides the body handling: SKIP_BODY leaves it out, EVAL_BODY_INCLUDE writes
  // it straight to the current writer, and any other value makes the body buffered.
  int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
  if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    JspWriter out = _jspx_page_context.getOut();
    // For a buffered body, pushBody replaces the page's current writer with a BodyContent. Every
    // nested method later calls getOut on the same page context, so all their output lands in this
    // tag's buffer until popBody.
    if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
      out = _jspx_page_context.pushBody();
      _jspx_th_fs_page_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
      _jspx_th_fs_page_0.doInitBody();
    }
    // Runs the body once and repeats it only while doAfterBody returns EVAL_BODY_AGAIN. For
    // example, if the handler asked for two passes, the script, breadcrumbs, error area and form
    // would all be written twice into the body.
    do {
      out.write('\n');
      // changeWrap reads the key wrap select. If its value is RSA, RSA-OAEP or empty, rsa is true
      // and symmetricKey and showKey are disabled. With any other value, rsa is false and both are
      // enabled. The script looks up document.xmlDecryptionForm and fields named keyWrapAlgorithm,
      // symmetricKey and showKey, so those names must stay in step with the form name and input
      // names set further down.
      out.write("<script type=\"text/javascript\">\n    function changeWrap() {\n        var form = document.xmlDecryptionForm;\n        var keyWrap = form.keyWrapAlgorithm.value;\n        var rsa = (keyWrap == \"RSA\") || (keyWrap == \"RSA-OAEP\")\n            || (keyWrap == \"\");\n        form.symmetricKey.disabled = rsa;\n        form.showKey.disabled = rsa;\n        ");
      // Writes the optional keyPair line into the middle of the changeWrap function body, so it
      // must run after the first script fragment and before the one that closes the function.
      if (_jspx_meth_c_if_0(_jspx_th_fs_page_0, _jspx_page_context))
        return true;
      // toggleKey switches the symmetricKey input between password and text on each call. For
      // example, a field of type password becomes text, and a second call makes it password again.
      out.write("\n    }\n    function toggleKey() {\n        var key = document.xmlDecryptionForm.symmetricKey;\n        var hidden = (key.type == \"password\");\n        if (hidden) {\n            key.type = \"text\";\n        } else {\n            key.type = \"password\";\n        }\n    }\n");
      out.write("</script>\n");
      // The breadcrumb trail, error area and form follow the script in this order. A true return
      // from any of them ends the page without this handler reaching doEndTag or going back to its
      // pool.
      if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, _jspx_page_context))
        return true;
      out.write('\n');
      if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, _jspx_page_context))
        return true;
      out.write('\n');
      if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, _jspx_page_context))
        return true;
      out.write('\n');
      // Asked after each pass of the body. Any result other than EVAL_BODY_AGAIN ends the loop.
      int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
    // Restores the page's writer only if a body buffer was pushed above, so the pushBody and
    // popBody calls stay paired.
    if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
      out = _jspx_page_context.popBody();
  }
  // SKIP_PAGE returns true before reuse, so a handler that asked to skip the page is not handed
  // back to its pool.
  if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  // Reached on a normal end. The handler goes back to its pool for a later request.
  _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
  return false;
}

/**
 * Writes one extra script line into changeWrap when the bean's keyPairDropdown is not empty.
 * Returns true only on SKIP_PAGE.
 */
private boolean _jspx_meth_c_if_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:if
  org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
  _jspx_th_c_if_0.setPageContext(_jspx_page_context);
  _jspx_th_c_if_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_page_0);
  // JSTL empty is true for null, an empty string and an empty collection, array or map. The test
  // is the negation, so a bean holding one or more key pairs makes the line appear.
  _jspx_th_c_if_0.setTest("${!empty xmlDecryptionForm.keyPairDropdown}");
  int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
  // No body buffer is pushed for this tag, so the line goes straight into the enclosing fs:page
  // buffer.
  if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      // With this line, changeWrap enables keyPair exactly when it disables the symmetric key. For
      // example, choosing RSA-OAEP gives rsa true, and keyPair.disabled becomes false. Without the
      // line, the keyPair select is left as the server rendered it.
      out.write("\n            form.keyPair.disabled = !rsa;\n        ");
      int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
  return false;
}

/**
 * Renders the breadcrumb trail with two crumbs in order: the policy list, then the current page.
 */
private boolean _jspx_meth_fs_breadcrumbTrail_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:breadcrumbTrail
  com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);
  _jspx_th_fs_breadcrumbTrail_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_breadcrumbTrail_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_page_0);
  // Same three-way start-tag result as fs:page. A buffered body captures both crumbs in this tag's
  // BodyContent.
  int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
  if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
      out = _jspx_page_context.pushBody();
      _jspx_th_fs_breadcrumbTrail_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
      _jspx_th_fs_breadcrumbTrail_0.doInitBody();
    }
    do {
      out.write("\n    ");
      // Each crumb method gets this trail handler as its parent tag, which links the crumbs to
      // this trail in the tag hierarchy.
      if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_breadcrumb_1(_jspx_th_fs_breadcrumbTrail_0, _jspx_page_context))
        return true;
      out.write('\n');
      int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
    if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
      out = _jspx_page_context.popBody();
  }
  if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
  return false;
}

private boolean _jspx_meth_fs_breadcrumb_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:breadcrumb
  com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(com.ralreza.web.taglib.BreadcrumbTag.class);
  _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_breadcrumb_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumbTrail_0);
  // The first crumb has both a message key and an href, so it points back to the list action that
  // the page tag also uses as its reloadUrl.
  _jspx_th_fs_breadcrumb_0.setMessageKey("xmlDecryptionList.title");
  _jspx_th_fs_breadcrumb_0.setHref("showXmlDecryptionList.do");
  int _jspx_eval_fs_breadcrumb_0 = _jspx_th_fs_breadcrumb_0.doStartTag();
  if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
  return false;
}

private boolean _jspx_meth_fs_breadcrumb_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:breadcrumb
  com.ralreza.web.taglib.BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(com.ralreza.web.taglib.BreadcrumbTag.class);
  _jspx_th_fs_breadcrumb_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_breadcrumb_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_breadcrumbTrail_0);
  // The second crumb sets no href and uses its own pool (messageKey only), since its attribute set
  // differs from the first crumb's.
  _jspx_th_fs_breadcrumb_1.setMessageKey("xmlDecryption.title");
  int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
  if (_jspx_th_fs_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_1);
  return false;
}

/**
 * Runs the fs:ifErrors handler with no attributes and no body. Whatever it writes comes from the
 * handler itself.
 */
private boolean _jspx_meth_fs_ifErrors_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:ifErrors
  com.ralreza.web.taglib.IfErrorsTag _jspx_th_fs_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(com.ralreza.web.taglib.IfErrorsTag.class);
  _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_ifErrors_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_page_0);
  // The start-tag result is not checked because the tag has no body. Only doEndTag's result
  // affects the flow.
  int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
  if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
  return false;
}

private boolean _jspx_meth_fs_form_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:form
  com.ralreza.web.taglib.FormTag _jspx_th_fs_form_0 = (com.ralreza.web.taglib.FormTag) _jspx_tagPool_fs_form_name.get(com.ralreza.web.taglib.FormTag.class);
  _jspx_th_fs_form_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_form_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_page_0);
  // This name is the one the script reaches through document.xmlDecryptionForm and the one the EL
  // expressions below use as the bean name.
  _jspx_th_fs_form_0.setName("xmlDecryptionForm");
  int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
  // The form body is buffered like the page body when doStartTag asks for it, so the hidden field
  // and the table both go into this tag's BodyContent.
  if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
      out = _jspx_page_context.pushBody();
      _jspx_th_fs_form_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
      _jspx_th_fs_form_0.doInitBody();
    }
    do {
      out.write('\n');
      // The hidden newPolicy field comes first, before the table rows.
      if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, _jspx_page_context))
        return true;
      out.write('\n');
      if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, _jspx_page_context))
        return true;
      out.write('\n');
      int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
    if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
      out = _jspx_page_context.popBody();
  }
  if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
  return false;
}

private boolean _jspx_meth_fs_input_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:input
  com.ralreza.web.taglib.InputTag _jspx_th_fs_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
  _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_input_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_form_0);
  // A hidden field named newPolicy, the same property that the c:when tests in the name row and
  // the footer read through EL.
  _jspx_th_fs_input_0.setType("hidden");
  _jspx_th_fs_input_0.setName("newPolicy");
  int _jspx_eval_fs_input_0 = _jspx_th_fs_input_0.doStartTag();
  if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
  return false;
}

/**
 * Renders the form table: a header row, six field rows and a footer. Returns true only on
 * SKIP_PAGE.
 */
private boolean _jspx_meth_fs_table_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:table
  com.ralreza.web.taglib.TableTag _jspx_th_fs_table_0 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
  _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_table_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_form_0);
  // Attributes are given as strings, form as yes and width as 50%.
  _jspx_th_fs_table_0.setForm("yes");
  _jspx_th_fs_table_0.setWidth("50%");
  int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
  // No body buffer is pushed, so the rows go straight into the writer that is current, which is
  // the fs:form buffer if that tag pushed one.
  if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n    ");
      // Row order is the on-screen order: header, policy name, algorithm, key wrap algorithm, key
      // pair, symmetric key, show key checkbox, then footer. A true return from any row stops the
      // rows after it.
      if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_tr_4(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      // The footer is a child of the table, not a row, and it holds the create or save button.
      if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, _jspx_page_context))
        return true;
      out.write('\n');
      int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
  return false;
}

/**
 * The header row, set apart by header yes, with one heading cell.
 */
private boolean _jspx_meth_fs_tr_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  _jspx_th_fs_tr_0.setHeader("yes");
  int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
  if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      // colspan 2 makes the heading span both columns that each field row below fills, label on
      // the left and control on the right.
      out.write("<th colspan=\"2\">");
      if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, _jspx_page_context))
        return true;
      out.write("</th>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
  return false;
}

private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fmt:message
  org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
  _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
  _jspx_th_fmt_message_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_0);
  // The JSTL message tag looks the key up in the resource bundle in effect and writes the text. If
  // the key is missing, it writes the key wrapped in question marks instead.
  _jspx_th_fmt_message_0.setKey("xmlDecryption.decryptionPolicy");
  int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
  if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
  return false;
}

/**
 * Row for the policy name: a label cell, then a cell whose content depends on newPolicy.
 */
private boolean _jspx_meth_fs_tr_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_1 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
  if (_jspx_eval_fs_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      out.write("<td>");
      if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, _jspx_page_context))
        return true;
      out.write("</td>\n        ");
      out.write("<td>\n            ");
      // Exactly one of the c:when or c:otherwise bodies is written for this choose, because the
      // choose tag lets only the first matching branch render.
      if (_jspx_meth_c_choose_0(_jspx_th_fs_tr_1, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
  return false;
}

private boolean _jspx_meth_fs_label_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:label
  com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_0 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(com.ralreza.web.taglib.LabelTag.class);
  _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_label_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_1);
  // Only a message key is set. Unlike the other labels this one has no inputName, because the
  // control next to it is either a text input or plain text.
  _jspx_th_fs_label_0.setMessageKey("xmlDecryption.policyName");
  int _jspx_eval_fs_label_0 = _jspx_th_fs_label_0.doStartTag();
  if (_jspx_th_fs_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_0);
  return false;
}

/**
 * Chooses how the policy name cell is shown. Returns true only on SKIP_PAGE.
 */
private boolean _jspx_meth_c_choose_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:choose
  org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
  _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
  _jspx_th_c_choose_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_1);
  // The choose body is not buffered. Both branch methods run, but only one branch's test passes,
  // so only one branch writes output.
  int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
  if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                ");
      if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
        return true;
      out.write("\n                ");
      if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context))
        return true;
      out.write("\n            ");
      int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
  return false;
}

private boolean _jspx_meth_c_when_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:when
  org.apache.taglibs.standard.tag.el.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.el.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.el.core.WhenTag.class);
  _jspx_th_c_when_0.setPageContext(_jspx_page_context);
  _jspx_th_c_when_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
  // Evaluated as a boolean from the bean. For example, newPolicy true writes the editable name
  // input and its error. newPolicy false falls through to the otherwise branch, which shows the
  // name as text with a hidden copy.
  _jspx_th_c_when_0.setTest("${xmlDecryptionForm.newPolicy}");
  int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
  if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                    ");
      if (_jspx_meth_fs_input_1(_jspx_th_c_when_0, _jspx_page_context))
        return true;
      out.write("\n                    ");
      if (_jspx_meth_fs_error_0(_jspx_th_c_when_0, _jspx_page_context))
        return true;
      out.write("\n                ");
      int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
  return false;
}

/**
 * Editable name input, written only for a new policy.
 */
private boolean _jspx_meth_fs_input_1(javax.servlet.jsp.tagext.Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:input
  com.ralreza.web.taglib.InputTag _jspx_th_fs_input_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_autocomplete_nobody.get(com.ralreza.web.taglib.InputTag.class);
  _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_input_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_when_0);
  _jspx_th_fs_input_1.setType("text");
  _jspx_th_fs_input_1.setName("name");
  _jspx_th_fs_input_1.setSize("32");
  // Sets the autocomplete attribute on the name input.
  _jspx_th_fs_input_1.setAutocomplete("new-password");
  int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
  if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_input_type_size_name_autocomplete_nobody.reuse(_jspx_th_fs_input_1);
  return false;
}

private boolean _jspx_meth_fs_error_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:error
  com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_0 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
  _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_error_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_when_0);
  // inputName name matches the text input above, so any error shown here belongs to that field.
  _jspx_th_fs_error_0.setInputName("name");
  int _jspx_eval_fs_error_0 = _jspx_th_fs_error_0.doStartTag();
  if (_jspx_th_fs_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
  return false;
}

/**
 * Branch for an existing policy. The name is shown as text and sent back in a hidden field,
 * because there is no editable input.
 */
private boolean _jspx_meth_c_otherwise_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:otherwise
  org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
  _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
  _jspx_th_c_otherwise_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
  int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
  if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                    ");
      // The visible text comes first, then the hidden field that carries the same property back on
      // submit.
      if (_jspx_meth_c_out_0(_jspx_th_c_otherwise_0, _jspx_page_context))
        return true;
      out.write("\n                    ");
      if (_jspx_meth_fs_input_2(_jspx_th_c_otherwise_0, _jspx_page_context))
        return true;
      out.write("\n                ");
      int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
  return false;
}

private boolean _jspx_meth_c_out_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_otherwise_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:out
  org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_0 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
  _jspx_th_c_out_0.setPageContext(_jspx_page_context);
  _jspx_th_c_out_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
  // c:out escapes XML special characters by default, so a name holding a less-than sign or
  // ampersand is written as entities, not as markup.
  _jspx_th_c_out_0.setValue("${xmlDecryptionForm.name}");
  int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
  if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
  return false;
}

private boolean _jspx_meth_fs_input_2(javax.servlet.jsp.tagext.Tag _jspx_th_c_otherwise_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:input
  com.ralreza.web.taglib.InputTag _jspx_th_fs_input_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
  _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
  _jspx_th_fs_input_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
  // Hidden field named name, the same property the c:out above displays. An existing policy's name
  // is therefore submitted without being editable.
  _jspx_th_fs_input_2.setType("hidden");
  _jspx_th_fs_input_2.setName("name");
  int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
  if (_jspx_th_fs_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
  return false;
}

/**
 * Row for the encryption algorithm: label, select and its error message.
 */
private boolean _jspx_meth_fs_tr_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_2 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
  if (_jspx_eval_fs_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      out.write("<td>");
      if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_2, _jspx_page_context))
        return true;
      out.write("</td>\n        ");
      out.write("<td>\n            ");
      if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_2, _jspx_page_context))
        return true;
      out.write("\n            ");
      if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_2, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
  return false;
}

private boolean _jspx_meth_fs_label_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:label
  com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_1 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
  _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_label_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_2);
  _jspx_th_fs_label_1.setMessageKey("xmlDecryption.algorithm");
  // inputName algorithm matches the name of the select in the next cell.
  _jspx_th_fs_label_1.setInputName("algorithm");
  int _jspx_eval_fs_label_1 = _jspx_th_fs_label_1.doStartTag();
  if (_jspx_th_fs_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
  return false;
}

private boolean _jspx_meth_fs_select_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:select
  com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_0 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
  _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_select_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_2);
  _jspx_th_fs_select_0.setName("algorithm");
  // The options come from the bean's algorithmDropdown, read through this EL expression when the
  // tag runs.
  _jspx_th_fs_select_0.setCollection("${xmlDecryptionForm.algorithmDropdown}");
  // The message key for the null entry is passed in as nullMessageKey. How the entry is written is
  // up to the select handler.
  _jspx_th_fs_select_0.setNullMessageKey("xmlDecryption.algorithm.any");
  int _jspx_eval_fs_select_0 = _jspx_th_fs_select_0.doStartTag();
  if (_jspx_th_fs_select_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_select_nullMessageKey_name_collection_nobody.reuse(_jspx_th_fs_select_0);
  return false;
}

private boolean _jspx_meth_fs_error_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:error
  com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_1 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
  _jspx_th_fs_error_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_error_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_2);
  // Shows errors for the algorithm field.
  _jspx_th_fs_error_1.setInputName("algorithm");
  int _jspx_eval_fs_error_1 = _jspx_th_fs_error_1.doStartTag();
  if (_jspx_th_fs_error_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
  return false;
}

/**
 * Row for the key wrap algorithm, whose select comes from one of two branches depending on
 * keyPairDropdown.
 */
private boolean _jspx_meth_fs_tr_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_3 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
  if (_jspx_eval_fs_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      out.write("<td>");
      if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_3, _jspx_page_context))
        return true;
      out.write("</td>\n        ");
      out.write("<td>\n            ");
      // The choose picks the select variant, and the error tag after it is written in both cases.
      if (_jspx_meth_c_choose_1(_jspx_th_fs_tr_3, _jspx_page_context))
        return true;
      out.write("\n            ");
      if (_jspx_meth_fs_error_2(_jspx_th_fs_tr_3, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
  return false;
}

private boolean _jspx_meth_fs_label_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:label
  com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_2 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
  _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
  _jspx_th_fs_label_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_3);
  // inputName keyWrapAlgorithm matches the select name used in both choose branches.
  _jspx_th_fs_label_2.setMessageKey("xmlDecryption.keyWrapAlgorithm");
  _jspx_th_fs_label_2.setInputName("keyWrapAlgorithm");
  int _jspx_eval_fs_label_2 = _jspx_th_fs_label_2.doStartTag();
  if (_jspx_th_fs_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
  return false;
}

/**
 * Chooses between the two key wrap select variants. Returns true only on SKIP_PAGE.
 */
private boolean _jspx_meth_c_choose_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:choose
  org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_1 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
  _jspx_th_c_choose_1.setPageContext(_jspx_page_context);
  _jspx_th_c_choose_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_3);
  int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
  if (_jspx_eval_c_choose_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n              ");
      // The when branch handles an empty keyPairDropdown, and otherwise handles a non-empty one.
      // This is the opposite test to the c:if inside changeWrap, so the script line for keyPair
      // appears only when the onChange select is rendered.
      if (_jspx_meth_c_when_1(_jspx_th_c_choose_1, _jspx_page_context))
        return true;
      out.write("\n              ");
      if (_jspx_meth_c_otherwise_1(_jspx_th_c_choose_1, _jspx_page_context))
        return true;
      out.write("\n            ");
      int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_choose_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
  return false;
}

private boolean _jspx_meth_c_when_1(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_1, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:when
  org.apache.taglibs.standard.tag.el.core.WhenTag _jspx_th_c_when_1 = (org.apache.taglibs.standard.tag.el.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.el.core.WhenTag.class);
  _jspx_th_c_when_1.setPageContext(_jspx_page_context);
  _jspx_th_c_when_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_1);
  // True when keyPairDropdown is null or empty. In that case the select below has no onChange
  // handler and no null entry.
  _jspx_th_c_when_1.setTest("${empty xmlDecryptionForm.keyPairDropdown}");
  int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
  if (_jspx_eval_c_when_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                ");
      if (_jspx_meth_fs_select_1(_jspx_th_c_when_1, _jspx_page_context))
        return true;
      out.write("\n              ");
      int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_when_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
  return false;
}

private boolean _jspx_meth_fs_select_1(javax.servlet.jsp.tagext.Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:select
  com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_1 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
  _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_select_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_when_1);
  // Both variants use the name keyWrapAlgorithm, which changeWrap reads through
  // form.keyWrapAlgorithm.
  _jspx_th_fs_select_1.setName("keyWrapAlgorithm");
  // Same option source as the other variant. Only nullMessageKey and onChange differ between them.
  _jspx_th_fs_select_1.setCollection("${xmlDecryptionForm.keyWrapAlgorithmDropdown}");
  int _jspx_eval_fs_select_1 = _jspx_th_fs_select_1.doStartTag();
  if (_jspx_th_fs_select_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_1);
  return false;
}

/**
 * Branch for a bean with at least one key pair, rendering the select that triggers changeWrap on
 * change.
 */
private boolean _jspx_meth_c_otherwise_1(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_1, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:otherwise
  org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_1 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
  _jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
  _jspx_th_c_otherwise_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_1);
  int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
  if (_jspx_eval_c_otherwise_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                ");
      if (_jspx_meth_fs_select_2(_jspx_th_c_otherwise_1, _jspx_page_context))
        return true;
      out.write("\n              ");
      int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_otherwise_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
  return false;
}

private boolean _jspx_meth_fs_select_2(javax.servlet.jsp.tagext.Tag _jspx_th_c_otherwise_1, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:select
  com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_2 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_onChange_nullMessageKey_name_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
  _jspx_th_fs_select_2.setPageContext(_jspx_page_context);
  _jspx_th_fs_select_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_1);
  _jspx_th_fs_select_2.setName("keyWrapAlgorithm");
  _jspx_th_fs_select_2.setCollection("${xmlDecryptionForm.keyWrapAlgorithmDropdown}");
  // changeWrap treats an empty keyWrapAlgorithm value the same as RSA and RSA-OAEP, so a null
  // entry that submits an empty value leaves the symmetric key fields disabled.
  _jspx_th_fs_select_2.setNullMessageKey("xmlDecryption.algorithm.anyRsa");
  // Calls changeWrap on each change, so the disabled state of symmetricKey, showKey and keyPair
  // follows the selection. The page's onLoad call sets the same state when the page first loads.
  _jspx_th_fs_select_2.setOnChange("changeWrap()");
  int _jspx_eval_fs_select_2 = _jspx_th_fs_select_2.doStartTag();
  if (_jspx_th_fs_select_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_select_onChange_nullMessageKey_name_collection_nobody.reuse(_jspx_th_fs_select_2);
  return false;
}

private boolean _jspx_meth_fs_error_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:error
  com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_2 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
  _jspx_th_fs_error_2.setPageContext(_jspx_page_context);
  _jspx_th_fs_error_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_3);
  // Shows errors for the key wrap algorithm, whichever select variant was rendered.
  _jspx_th_fs_error_2.setInputName("keyWrapAlgorithm");
  int _jspx_eval_fs_error_2 = _jspx_th_fs_error_2.doStartTag();
  if (_jspx_th_fs_error_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
  return false;
}

/**
 * Row for the key pair: label and select, with no error tag in this row.
 */
private boolean _jspx_meth_fs_tr_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_4 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
  if (_jspx_eval_fs_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      out.write("<td>\n            ");
      if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_4, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n        ");
      out.write("<td>\n            ");
      if (_jspx_meth_fs_select_3(_jspx_th_fs_tr_4, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
  return false;
}

private boolean _jspx_meth_fs_label_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:label
  com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_3 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
  _jspx_th_fs_label_3.setPageContext(_jspx_page_context);
  _jspx_th_fs_label_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_4);
  // inputName keyPair matches the select name, which the script also reaches as form.keyPair.
  _jspx_th_fs_label_3.setMessageKey("xmlDecryption.keyPair");
  _jspx_th_fs_label_3.setInputName("keyPair");
  int _jspx_eval_fs_label_3 = _jspx_th_fs_label_3.doStartTag();
  if (_jspx_th_fs_label_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
  return false;
}

private boolean _jspx_meth_fs_select_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:select
  com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_3 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_name_editHref_disabled_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
  _jspx_th_fs_select_3.setPageContext(_jspx_page_context);
  _jspx_th_fs_select_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_4);
  _jspx_th_fs_select_3.setName("keyPair");
  // The options come from the same keyPairDropdown that the c:if and c:when tests above check.
  _jspx_th_fs_select_3.setCollection("${xmlDecryptionForm.keyPairDropdown}");
  // The disabled expression is the same empty test used by c_when_1. For example, a bean with no
  // key pairs gives true here, and the keyPair line in changeWrap is left out, so the script never
  // enables this select.
  _jspx_th_fs_select_3.setDisabled("${empty xmlDecryptionForm.keyPairDropdown}");
  // A base link ending in name= is passed to the select handler as editHref. How it is completed
  // and used is up to the handler.
  _jspx_th_fs_select_3.setEditHref("/showKey.do?name=");
  int _jspx_eval_fs_select_3 = _jspx_th_fs_select_3.doStartTag();
  if (_jspx_th_fs_select_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_select_name_editHref_disabled_collection_nobody.reuse(_jspx_th_fs_select_3);
  return false;
}

/**
 * Row for the symmetric key: label, password input, a message line and the field's error.
 */
private boolean _jspx_meth_fs_tr_5(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_5 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_5.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
  if (_jspx_eval_fs_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      out.write("<td>\n            ");
      if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_5, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n        ");
      out.write("<td>\n            ");
      // The input comes first, then a message for key xmlDecryption.symmetricKeyAutoGen, then any
      // error for the field.
      if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_5, _jspx_page_context))
        return true;
      out.write("\n            ");
      if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_5, _jspx_page_context))
        return true;
      out.write("\n            ");
      if (_jspx_meth_fs_error_3(_jspx_th_fs_tr_5, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
  return false;
}

private boolean _jspx_meth_fs_label_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:label
  com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_4 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
  _jspx_th_fs_label_4.setPageContext(_jspx_page_context);
  _jspx_th_fs_label_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_5);
  _jspx_th_fs_label_4.setMessageKey("xmlDecryption.symmetricKey");
  _jspx_th_fs_label_4.setInputName("symmetricKey");
  int _jspx_eval_fs_label_4 = _jspx_th_fs_label_4.doStartTag();
  if (_jspx_th_fs_label_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
  return false;
}

private boolean _jspx_meth_fs_input_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:input
  com.ralreza.web.taglib.InputTag _jspx_th_fs_input_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
  _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
  _jspx_th_fs_input_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_5);
  // A password input named symmetricKey. The script disables it through changeWrap and switches it
  // to text through toggleKey, so the name must stay symmetricKey.
  _jspx_th_fs_input_3.setType("password");
  _jspx_th_fs_input_3.setName("symmetricKey");
  // Size is passed as a string, 45 here, compared with 32 for the name input.
  _jspx_th_fs_input_3.setSize("45");
  int _jspx_eval_fs_input_3 = _jspx_th_fs_input_3.doStartTag();
  if (_jspx_th_fs_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_3);
  return false;
}

private boolean _jspx_meth_fmt_message_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fmt:message
  org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
  _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
  _jspx_th_fmt_message_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_5);
  // Written between the key input and its error message, using the same message lookup as the
  // header.
  _jspx_th_fmt_message_1.setKey("xmlDecryption.symmetricKeyAutoGen");
  int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
  if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
  return false;
}

private boolean _jspx_meth_fs_error_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:error
  com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_3 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
  _jspx_th_fs_error_3.setPageContext(_jspx_page_context);
  _jspx_th_fs_error_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_5);
  // Shows errors for the symmetricKey input in this row.
  _jspx_th_fs_error_3.setInputName("symmetricKey");
  int _jspx_eval_fs_error_3 = _jspx_th_fs_error_3.doStartTag();
  if (_jspx_th_fs_error_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3);
  return false;
}

/**
 * Row with an empty first cell, so the checkbox and its label line up under the input column.
 */
private boolean _jspx_meth_fs_tr_6(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:tr
  com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_6 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
  _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
  _jspx_th_fs_tr_6.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
  if (_jspx_eval_fs_tr_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n        ");
      // The empty cell keeps two cells in every row, matching the header's colspan of 2.
      out.write("<td>");
      out.write("</td>\n        ");
      out.write("<td>\n            ");
      if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_6, _jspx_page_context))
        return true;
      out.write("\n            ");
      if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_6, _jspx_page_context))
        return true;
      out.write("\n        ");
      out.write("</td>\n    ");
      int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_fs_tr_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
  return false;
}

private boolean _jspx_meth_fs_input_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:input
  com.ralreza.web.taglib.InputTag _jspx_th_fs_input_4 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
  _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
  _jspx_th_fs_input_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_6);
  // A checkbox named showKey. changeWrap disables it along with symmetricKey when rsa is true.
  _jspx_th_fs_input_4.setType("checkbox");
  _jspx_th_fs_input_4.setName("showKey");
  // Each click calls toggleKey, so checking and unchecking switch the key field between text and
  // password. The checkbox state and the field type stay in step only while both start in the
  // default, unchecked and password.
  _jspx_th_fs_input_4.setOnClick("toggleKey()");
  int _jspx_eval_fs_input_4 = _jspx_th_fs_input_4.doStartTag();
  if (_jspx_th_fs_input_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_4);
  return false;
}

private boolean _jspx_meth_fs_label_5(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:label
  com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_5 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
  _jspx_th_fs_label_5.setPageContext(_jspx_page_context);
  _jspx_th_fs_label_5.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_6);
  _jspx_th_fs_label_5.setMessageKey("xmlDecryption.showCharacters");
  _jspx_th_fs_label_5.setInputName("showKey");
  // The only label that sets withColon, here to false, so it uses its own pool.
  _jspx_th_fs_label_5.setWithColon(false);
  int _jspx_eval_fs_label_5 = _jspx_th_fs_label_5.doStartTag();
  if (_jspx_th_fs_label_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
  return false;
}

/**
 * Renders the table footer that holds the submit button. Returns true only on SKIP_PAGE.
 */
private boolean _jspx_meth_fs_footer_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:footer
  com.ralreza.web.taglib.FooterTag _jspx_th_fs_footer_0 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);
  _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_footer_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_table_0);
  int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
  if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    // Like fs:page and fs:form, this tag may ask for a buffered body, which then captures the
    // choose and its button.
    if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
      out = _jspx_page_context.pushBody();
      _jspx_th_fs_footer_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
      _jspx_th_fs_footer_0.doInitBody();
    }
    do {
      out.write("\n        ");
      if (_jspx_meth_c_choose_2(_jspx_th_fs_footer_0, _jspx_page_context))
        return true;
      out.write("\n    ");
      int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
    // Pops only the buffer pushed above, so the writer returned to the table is the one it had
    // before the footer.
    if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
      out = _jspx_page_context.popBody();
  }
  if (_jspx_th_fs_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
  return false;
}

/**
 * Chooses the footer button from the newPolicy flag. Returns true only on SKIP_PAGE.
 */
private boolean _jspx_meth_c_choose_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:choose
  org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_2 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
  _jspx_th_c_choose_2.setPageContext(_jspx_page_context);
  _jspx_th_c_choose_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_footer_0);
  int _jspx_eval_c_choose_2 = _jspx_th_c_choose_2.doStartTag();
  if (_jspx_eval_c_choose_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n            ");
      // The same newPolicy flag drives the name row. An editable name always comes with the create
      // button, and a read-only name with the save button.
      if (_jspx_meth_c_when_2(_jspx_th_c_choose_2, _jspx_page_context))
        return true;
      out.write("\n            ");
      if (_jspx_meth_c_otherwise_2(_jspx_th_c_choose_2, _jspx_page_context))
        return true;
      out.write("\n        ");
      int evalDoAfterBody = _jspx_th_c_choose_2.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_choose_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_2);
  return false;
}

private boolean _jspx_meth_c_when_2(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:when
  org.apache.taglibs.standard.tag.el.core.WhenTag _jspx_th_c_when_2 = (org.apache.taglibs.standard.tag.el.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.el.core.WhenTag.class);
  _jspx_th_c_when_2.setPageContext(_jspx_page_context);
  _jspx_th_c_when_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_2);
  // Same test as c_when_0. For example, newPolicy true renders the create button, and newPolicy
  // false falls through to the save button.
  _jspx_th_c_when_2.setTest("${xmlDecryptionForm.newPolicy}");
  int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
  if (_jspx_eval_c_when_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                ");
      if (_jspx_meth_fs_button_0(_jspx_th_c_when_2, _jspx_page_context))
        return true;
      out.write("\n            ");
      int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_when_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
  return false;
}

private boolean _jspx_meth_fs_button_0(javax.servlet.jsp.tagext.Tag _jspx_th_c_when_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:button
  com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
  _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
  _jspx_th_fs_button_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_when_2);
  // The create button points at the action for creating a policy. The message and access key are
  // given as keys, not text.
  _jspx_th_fs_button_0.setAction("createXmlDecryptionPolicy.do");
  _jspx_th_fs_button_0.setMessageKey("common.button.create");
  // The access key is given as a message key, not a literal character.
  _jspx_th_fs_button_0.setAccessKey("common.accessKey.create");
  int _jspx_eval_fs_button_0 = _jspx_th_fs_button_0.doStartTag();
  if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
  return false;
}

/**
 * Branch for an existing policy, rendering the save button.
 */
private boolean _jspx_meth_c_otherwise_2(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  c:otherwise
  org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_2 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
  _jspx_th_c_otherwise_2.setPageContext(_jspx_page_context);
  _jspx_th_c_otherwise_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_2);
  int _jspx_eval_c_otherwise_2 = _jspx_th_c_otherwise_2.doStartTag();
  if (_jspx_eval_c_otherwise_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
    do {
      out.write("\n                ");
      if (_jspx_meth_fs_button_1(_jspx_th_c_otherwise_2, _jspx_page_context))
        return true;
      out.write("\n            ");
      int evalDoAfterBody = _jspx_th_c_otherwise_2.doAfterBody();
      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
        break;
    } while (true);
  }
  if (_jspx_th_c_otherwise_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_2);
  return false;
}

private boolean _jspx_meth_fs_button_1(javax.servlet.jsp.tagext.Tag _jspx_th_c_otherwise_2, PageContext _jspx_page_context)
          throws Throwable {
  JspWriter out = _jspx_page_context.getOut();
//  fs:button
  com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_1 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
  _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
  _jspx_th_fs_button_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_2);
  // The save button points at the action for saving a policy and shares the create button's pool,
  // since both set action, messageKey and accessKey.
  _jspx_th_fs_button_1.setAction("saveXmlDecryptionPolicy.do");
  _jspx_th_fs_button_1.setMessageKey("common.button.save");
  _jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
  int _jspx_eval_fs_button_1 = _jspx_th_fs_button_1.doStartTag();
  if (_jspx_th_fs_button_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
    return true;
  }
  _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
  return false;
}
}
