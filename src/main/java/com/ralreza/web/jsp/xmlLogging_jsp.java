/*
 * Renders an HTML settings page for per-policy logging by driving a tree of custom tag handlers
 * from the fs tag library, plus the JSTL fmt and c tags, and writing static markup and a browser
 * script between them. _jspService sets up the PageContext and calls _jspx_meth_fs_page_0, which
 * nests the form, the table, its rows and their field tags, one helper method per tag. Each helper
 * takes a handler from a TagHandlerPool, sets its page context, parent and attributes, runs the
 * start, body and end protocol, and then hands the handler back to its pool. Each helper returns
 * true when its tag's doEndTag asks to skip the rest of the page, and every caller passes that
 * true upward, so _jspService stops writing at once. The pools are instance fields of the servlet,
 * so they are shared by all requests it serves, and _jspDestroy releases them.
 */
package com.ralreza.web.jsp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.TagHandlerPool;

/**
 * Servlet class for the logging tab; it extends HttpJspBase from the Jasper runtime, which routes
 * each HTTP request into _jspService below.
 */
public class xmlLogging_jsp
        extends org.apache.jasper.runtime.HttpJspBase {

    /**
     * Static list returned by getIncludes; nothing in this class assigns it, so getIncludes hands
     * back whatever this field holds.
     */
    private static java.util.Vector _jspx_includes;

  /**
   * Exposes the include list to the runtime as a java.util.List; Vector implements List, so no
   * conversion is needed.
   */
  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Releases every tag handler pool when the servlet is taken out of service; each pool field
   * declared below has one matching release call here, so a new pool field needs a new line here
   * too.
   */
  public void _jspDestroy() {
    _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.release();
    _jspx_tagPool_fs_ifErrors_nobody.release();
    _jspx_tagPool_fs_ifMessages_nobody.release();
    _jspx_tagPool_fs_form_name.release();
    _jspx_tagPool_fs_input_type_name_nobody.release();
    _jspx_tagPool_fs_table_width_form.release();
    _jspx_tagPool_fs_tr_header.release();
    _jspx_tagPool_fmt_message_key_nobody.release();
    _jspx_tagPool_fs_tr.release();
    _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.release();
    _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.release();
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
    _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.release();
    _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.release();
    _jspx_tagPool_fs_error_inputName_nobody.release();
    _jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
    _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.release();
    _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.release();
    _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.release();
    _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.release();
    _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.release();
    _jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.release();
    _jspx_tagPool_c_out_value_nobody.release();
    _jspx_tagPool_fs_footer.release();
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
  }

  /**
   * Handles one request: it obtains a PageContext, writes the page through the tag tree and always
   * hands the PageContext back in the finally block, even when rendering throws.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;


    try {
      // The default JspFactory supplies and later recycles the PageContext; the same factory must
      // be used in the finally block to release it.
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type is set before getPageContext so the writer it creates encodes output as
      // ISO-8859-1.
      response.setContentType("text/html;charset=ISO-8859-1");
      // Arguments in order: this servlet, the request and response, no error page URL, a session
      // is required, an 8192-character output buffer, and automatic flushing when that buffer
      // fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      // The page-level JspWriter; nested helpers fetch the current writer from the PageContext
      // themselves, so pushed body buffers do not change this local.
      out = pageContext.getOut();
      // Keeps a handle on the page-level writer so the catch block can clear it even though out is
      // a plain local.
      _jspx_out = out;
      // Five newline writes reproduce the blank lines that precede the page tag in the page
      // source.
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      // A true result means some tag's doEndTag returned SKIP_PAGE; returning here drops the
      // trailing newline and ends the response body at that point.
      if (_jspx_meth_fs_page_0(pageContext))
        return;
      out.write("\n");
    } catch (Throwable t) {
      // Falls back to the page-level writer so any partial output buffered before the failure can
      // be discarded.
      out = _jspx_out;
      // clearBuffer only applies when a buffer exists; with the 8192 buffer and nothing flushed
      // yet, the half-written page is dropped before the error is handled.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // pageContext is null when getPageContext itself failed, in which case there is nothing to
      // hand the exception to and it is swallowed here.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success, early return and error alike, so the PageContext and its writers go back
      // to the factory for reuse.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * One pool per tag class and attribute set; the constructor argument of 5 is the pool capacity,
   * the number of idle handlers it keeps for reuse.
   */
  private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
  /**
   * Shared by all six fmt:message helpers, since each sets only the key attribute.
   */
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
  /**
   * Shared by the eleven plain rows, from _jspx_meth_fs_tr_1 through _jspx_meth_fs_tr_11; the
   * header row uses its own pool because it also sets header.
   */
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
  /**
   * Used by the overrideLogSettings and includeCodes checkboxes, which set the same four
   * attributes.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody = new TagHandlerPool(5);
  /**
   * Used by the three labels that set withColon together with a message key and input name.
   */
  private TagHandlerPool _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody = new TagHandlerPool(5);
  /**
   * Used by both filterCodes radio buttons, which set value, type, name, id and disabled.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

  /**
   * Renders the outer page tag and everything inside it; returns true only when a tag's doEndTag
   * asked to skip the rest of the page.
   */
  private boolean _jspx_meth_fs_page_0(PageContext _jspx_page_context)
          throws Throwable {
    // Captured before doStartTag, so it is the page-level writer until a body buffer is pushed
    // below.
    JspWriter out = _jspx_page_context.getOut();
    //  fs:page
    com.ralreza.web.taglib.PageTag _jspx_th_fs_page_0 = (com.ralreza.web.taglib.PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.get(com.ralreza.web.taglib.PageTag.class);
    _jspx_th_fs_page_0.setPageContext(_jspx_page_context);
    // The page tag is the root of the tree, so it has no parent; every tag beneath it receives its
    // enclosing handler instead.
    _jspx_th_fs_page_0.setParent(null);
    _jspx_th_fs_page_0.setBodyClass("tabFrame");
    // The onLoad value names the script function written into the body below, which runs all the
    // toggles once when the page opens.
    _jspx_th_fs_page_0.setOnLoad("onLoad()");
    // Passes showXmlPolicyList.do to the page tag as its reload URL; how that URL is used is up to
    // PageTag.
    _jspx_th_fs_page_0.setReloadUrl("showXmlPolicyList.do");
    // doStartTag returns SKIP_BODY, EVAL_BODY_INCLUDE or a buffered-body code, and the branches
    // below handle each of those three cases.
    int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
    if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // Any non-skip code other than EVAL_BODY_INCLUDE means the tag wants its body buffered:
      // pushBody makes a BodyContent the current writer so the tag can post-process the body text
      // before it reaches the response.
      if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        BodyContent _jspx_body_content = _jspx_page_context.pushBody();
        out = _jspx_body_content;
        _jspx_th_fs_page_0.setBodyContent(_jspx_body_content);
        // doInitBody runs once, before the first pass over the body, and only in the buffered
        // case.
        _jspx_th_fs_page_0.doInitBody();
      }
      // The body is written at least once and repeated for as long as doAfterBody returns
      // EVAL_BODY_AGAIN.
      do {
        out.write("\n");
        out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        parent.xmlTop.changeTab(\"tabXmlLogging\");\n        toggleFields();\n        toggleObfuscationPatternMatch();\n    }\n\n    function toggleFields() {\n        const form = document.xmlLoggingForm;\n        const disable = !form.overrideLogSettings.checked;\n      form.logLevel.disabled = disable;\n      form.includeCodes.disabled = disable;\n      form.eventLogEnabled.disabled = disable;\n      jQuery('#filterEvents').prop('disabled', disable);\n      jQuery('#httpCodes').prop('disabled', disable);\n      toggleLogEnabled();\n      form.obfuscateLogs.disabled = disable;\n      toggleCodesTextArea();\n    }\n\n    function toggleLogEnabled() {\n      const eventLogEnabled = jQuery('#eventLogEnabled').is(':not(:disabled):checked');\n      jQuery('#filterEvents').prop('disabled', !eventLogEnabled);\n      toggleFilterEvents();\n    }\n\n    function toggleFilterEvents() {\n      const enabled = jQuery('#filterEvents').is(':not(:disabled):checked');\n      jQuery('#httpCodes').prop('disabled', !enabled);\n");
        // toggleCodesTextArea disables the filterCodes radios, codes and patternMatch when either
        // includeCodes or overrideLogSettings is unchecked; for example override checked and
        // includeCodes unchecked gives disable true, so all of them are disabled.
        out.write("    }\n\n    function toggleCodesTextArea() {\n      const disable = !document.xmlLoggingForm.includeCodes.checked\n        || !document.xmlLoggingForm.overrideLogSettings.checked;\n      const filterCodes = document.getElementsByName(\"filterCodes\");\n      for (let i = 0; i ");
        out.write("< filterCodes.length; i++) {\n        const radioElement = filterCodes[i];\n        radioElement.disabled = disable;\n      }\n      document.xmlLoggingForm.codes.disabled = disable;\n      document.xmlLoggingForm.patternMatch.disabled = disable;\n   }\n\n    function toggleObfuscationPatternMatch() {\n        const form = document.xmlLoggingForm;\n        form.obfuscatePatternMatch.disabled = !form.obfuscateLogs.checked;\n    }\n");
        out.write("</script>\n");
        // The div wraps the messages and the form; its closing tag is written after the form
        // helper returns.
        out.write("<div id=\"tabContentsBottom\">\n  ");
        // Error and message tags come before the form, so any feedback appears above the fields.
        if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        if (_jspx_meth_fs_ifMessages_0(_jspx_th_fs_page_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, _jspx_page_context))
          return true;
        out.write("\n");
        out.write("</div>\n");
        // A tag that returns EVAL_BODY_AGAIN gets the whole body, script included, written again
        // into the same writer.
        int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Only a pushed body is popped, restoring the writer that was current before pushBody;
      // popping in the EVAL_BODY_INCLUDE case would unbalance the writer stack.
      if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        _jspx_page_context.popBody();
    }
    // The SKIP_PAGE test returns before reuse, so the handler goes back to its pool only on the
    // normal path.
    if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    // Hands the handler back so later requests can borrow it instead of creating a new PageTag.
    _jspx_tagPool_fs_page_reloadUrl_onLoad_bodyClass.reuse(_jspx_th_fs_page_0);
    return false;
  }

  /**
   * Renders the page-level error list through IfErrorsTag with no attributes beyond its parent.
   */
  private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    // The writer is fetched but not kept; the tag writes through its own page context.
    _jspx_page_context.getOut();
    //  fs:ifErrors
    com.ralreza.web.taglib.IfErrorsTag _jspx_th_fs_ifErrors_0 = (com.ralreza.web.taglib.IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(com.ralreza.web.taglib.IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
    // The tag has no body here, so the doStartTag result is not examined and only doEndTag decides
    // whether the page continues.
    _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Renders page-level informational messages through IfMessagesTag, in the same body-less pattern
   * as the error list.
   */
  private boolean _jspx_meth_fs_ifMessages_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:ifMessages
    com.ralreza.web.taglib.IfMessagesTag _jspx_th_fs_ifMessages_0 = (com.ralreza.web.taglib.IfMessagesTag) _jspx_tagPool_fs_ifMessages_nobody.get(com.ralreza.web.taglib.IfMessagesTag.class);
    _jspx_th_fs_ifMessages_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifMessages_0.setParent(_jspx_th_fs_page_0);
    _jspx_th_fs_ifMessages_0.doStartTag();
    if (_jspx_th_fs_ifMessages_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_ifMessages_nobody.reuse(_jspx_th_fs_ifMessages_0);
    return false;
  }

  /**
   * Renders the form and its body: the hidden policy field and the settings table.
   */
  private boolean _jspx_meth_fs_form_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:form
    com.ralreza.web.taglib.FormTag _jspx_th_fs_form_0 = (com.ralreza.web.taglib.FormTag) _jspx_tagPool_fs_form_name.get(com.ralreza.web.taglib.FormTag.class);
    _jspx_th_fs_form_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
    // The name xmlLoggingForm is the one the script reaches as document.xmlLoggingForm, so
    // renaming it here breaks every toggle function.
    _jspx_th_fs_form_0.setName("xmlLoggingForm");
    int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
    if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // The form may buffer its body just like the page tag; if it does, every nested helper
      // writes into this BodyContent because each one fetches the current writer on entry.
      if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        BodyContent _jspx_body_content = _jspx_page_context.pushBody();
        out = _jspx_body_content;
        _jspx_th_fs_form_0.setBodyContent(_jspx_body_content);
        _jspx_th_fs_form_0.doInitBody();
      }
      do {
        out.write("\n    ");
        // The hidden field is written before the table so it sits inside the form but outside any
        // row.
        if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, _jspx_page_context))
          return true;
        out.write("\n  ");
        // Repeats the form body while doAfterBody returns EVAL_BODY_AGAIN; the usual single pass
        // writes each field once.
        int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Undoes the pushBody above so the enclosing page tag's writer is current again before
      // doEndTag.
      if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
    return false;
  }

  /**
   * Writes a hidden input named policyID, which carries the policy identifier with the submitted
   * form.
   */
  private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
    // Type is set before name, but both are plain setters, so their order has no effect on the
    // output.
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("policyID");
    _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * Renders the settings table: a header row, eleven field rows and a footer with the save button,
   * in that order.
   */
  private boolean _jspx_meth_fs_table_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    // The writer is the one current when the table starts, which is the form's BodyContent if the
    // form pushed one.
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_fs_table_0 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_fs_table_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
    // Passes form as yes and width as 50% to TableTag; how they affect the markup is decided by
    // TableTag.
    _jspx_th_fs_table_0.setForm("yes");
    _jspx_th_fs_table_0.setWidth("50%");
    int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
    // Only SKIP_BODY is tested and no body buffer is pushed, so any other start code writes the
    // rows straight into the current writer.
    if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        // Each row helper is called in page order; a true result from any of them stops the table
        // and every enclosing tag at once.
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
        if (_jspx_meth_fs_tr_7(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        if (_jspx_meth_fs_tr_9(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_tr_11(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        // The footer comes last so the save button sits below every field row.
        if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, _jspx_page_context))
          return true;
        out.write("\n    ");
        // Repeats all rows while doAfterBody returns EVAL_BODY_AGAIN, which would write each row
        // again.
        int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The handler is returned to its pool only when the page is not being skipped.
    if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
    return false;
  }

  /**
   * Header row with a single cell spanning both columns and holding the section title.
   */
  private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_0 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_0.setParent(_jspx_th_fs_table_0);
    // header is passed as the string yes, the only attribute that sets this row apart from the
    // plain rows.
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    // Like the other rows, no body buffer is pushed, so the cell markup goes directly into the
    // table's writer.
    if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">\n          ");
        if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, _jspx_page_context))
          return true;
        out.write("\n        ");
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
   * Writes the localized text for key xmlPolicy.logging.settings; JSTL fmt:message shows a key it
   * cannot resolve wrapped in question marks instead of failing.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(_jspx_th_fs_tr_0);
    // The key is a literal, so the same bundle entry is used on every request.
    _jspx_th_fmt_message_0.setKey("xmlPolicy.logging.settings");
    _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Row holding the master checkbox and its label in one cell spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_1 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_1.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
    if (_jspx_eval_fs_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n          ");
        if (_jspx_meth_fs_input_1(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
    return false;
  }

  /**
   * Writes the overrideLogSettings checkbox; clicking it calls toggleFields, which enables or
   * disables every other setting to follow its state.
   */
  private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_1.setParent(_jspx_th_fs_tr_1);
    _jspx_th_fs_input_1.setType("checkbox");
    _jspx_th_fs_input_1.setName("overrideLogSettings");
    // The handler name must match the script function toggleFields written by the page tag.
    _jspx_th_fs_input_1.setOnClick("toggleFields()");
    // The same class attribute is passed to all five checkboxes on this page.
    _jspx_th_fs_input_1.setClassAttribute("text-align__text_top");
    _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * Writes the label for overrideLogSettings using the enablePolicyLevelSettings message key.
   */
  private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_0 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_1);
    // withColon is set to false for the three labels that follow a checkbox; the labels beside
    // selects and text fields leave it unset.
    _jspx_th_fs_label_0.setWithColon(false);
    // inputName ties the label to the checkbox created just before it.
    _jspx_th_fs_label_0.setInputName("overrideLogSettings");
    _jspx_th_fs_label_0.setMessageKey("xmlPolicy.logging.enablePolicyLevelSettings");
    _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
    return false;
  }

  /**
   * Row with the log level label in one cell and its select in the other.
   */
  private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_2 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
    if (_jspx_eval_fs_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
    return false;
  }

  /**
   * Writes the label for the logLevel select; withColon is not set, so LabelTag's own default
   * applies.
   */
  private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_1 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_label_1.setMessageKey("xmlPolicy.logging.policyLogLevel");
    _jspx_th_fs_label_1.setInputName("logLevel");
    _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
    return false;
  }

  /**
   * Writes the logLevel select, which the script disables whenever overrideLogSettings is
   * unchecked.
   */
  private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_0 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fs_select_0.setName("logLevel");
    // The options come from the form bean's logLevels property; the value is passed as an EL
    // expression string for SelectTag to resolve.
    _jspx_th_fs_select_0.setCollection("${xmlLoggingForm.logLevels}");
    // Each element supplies its option value from property first; for example a pair whose first
    // is a level code and whose second is a message key yields that code as the value.
    _jspx_th_fs_select_0.setValueProperty("first");
    // This select takes its option text from second through setLabelMessageKeyProperty, whereas
    // the two pattern selects use setLabelProperty with the same property name.
    _jspx_th_fs_select_0.setLabelMessageKeyProperty("second");
    _jspx_th_fs_select_0.doStartTag();
    if (_jspx_th_fs_select_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_collection_nobody.reuse(_jspx_th_fs_select_0);
    return false;
  }

  /**
   * Row with the includeCodes checkbox and its label spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_3 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_3.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
    if (_jspx_eval_fs_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n          ");
        if (_jspx_meth_fs_input_2(_jspx_th_fs_tr_3, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_3, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
    return false;
  }

  /**
   * Writes the includeCodes checkbox; clicking it runs toggleCodesTextArea, which gates the
   * filterCodes radios, the codes text area and the patternMatch select.
   */
  private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_input_2.setType("checkbox");
    _jspx_th_fs_input_2.setName("includeCodes");
    _jspx_th_fs_input_2.setOnClick("toggleCodesTextArea()");
    _jspx_th_fs_input_2.setClassAttribute("text-align__text_top");
    _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_classAttribute_nobody.reuse(_jspx_th_fs_input_2);
    return false;
  }

  /**
   * Writes the label for includeCodes using the includeCodes message key, without a colon.
   */
  private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_2 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_label_2.setWithColon(false);
    _jspx_th_fs_label_2.setInputName("includeCodes");
    _jspx_th_fs_label_2.setMessageKey("xmlPolicy.logging.includeCodes");
    _jspx_th_fs_label_2.doStartTag();
    if (_jspx_th_fs_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
    return false;
  }

  /**
   * Row for the first filterCodes radio, whose label is written as plain markup rather than
   * through LabelTag.
   */
  private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_4 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
    if (_jspx_eval_fs_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_4, _jspx_page_context))
          return true;
        out.write("\n          ");
        // The for attribute must match the id include given to the radio in _jspx_meth_fs_input_3,
        // so clicking the text selects that button.
        out.write("<label for=\"include\">");
        if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_4, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
    return false;
  }

  /**
   * Writes the first filterCodes radio with id include and value false.
   */
  private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fs_input_3.setType("radio");
    _jspx_th_fs_input_3.setName("filterCodes");
    // The disabled attribute is the EL expression string negating the bean's includeCodes, so the
    // radios can be rendered disabled before the script runs; resolving it is left to InputTag.
    _jspx_th_fs_input_3.setDisabled("${!xmlLoggingForm.includeCodes}");
    _jspx_th_fs_input_3.setId("include");
    // This radio submits the string false for filterCodes when it is the one selected.
    _jspx_th_fs_input_3.setValue("false");
    _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_3);
    return false;
  }

  /**
   * Writes the localized text xmlPolicy.logging.include inside the include label.
   */
  private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fmt_message_1.setKey("xmlPolicy.logging.include");
    _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * Row for the second filterCodes radio, mirroring the row above with the exclude id and label.
   */
  private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_5 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_5.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
    if (_jspx_eval_fs_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("\n          ");
        // The for value exclude matches the id given to the radio in _jspx_meth_fs_input_4.
        out.write("<label for=\"exclude\">");
        if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_5, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
    return false;
  }

  /**
   * Writes the second filterCodes radio with id exclude; because both radios share the name, the
   * browser submits only the selected one.
   */
  private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_4 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_input_4.setType("radio");
    _jspx_th_fs_input_4.setName("filterCodes");
    // This radio submits the string true, the opposite of the include radio's false.
    _jspx_th_fs_input_4.setValue("true");
    _jspx_th_fs_input_4.setDisabled("${!xmlLoggingForm.includeCodes}");
    _jspx_th_fs_input_4.setId("exclude");
    _jspx_th_fs_input_4.doStartTag();
    if (_jspx_th_fs_input_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_value_type_name_id_disabled_nobody.reuse(_jspx_th_fs_input_4);
    return false;
  }

  /**
   * Writes the localized text xmlPolicy.logging.exclude inside the exclude label.
   */
  private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_2.setKey("xmlPolicy.logging.exclude");
    _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Row with the codes caption and its field error in the first cell and the codes text area in
   * the second.
   */
  private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_6 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_6.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
    if (_jspx_eval_fs_tr_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_6, _jspx_page_context))
          return true;
        out.write("\n          ");
        // The error for codes is written right under its caption, not next to the text area.
        if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_6, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_6, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
    return false;
  }

  /**
   * Writes the caption for the codes text area from the xmlPolicy.logging.codes key.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_3 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fmt_message_3.setKey("xmlPolicy.logging.codes");
    _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
  }

  /**
   * Writes any validation error recorded for the codes input; what is shown when there is none
   * depends on ErrorTag.
   */
  private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_0 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fs_error_0.setInputName("codes");
    _jspx_th_fs_error_0.doStartTag();
    if (_jspx_th_fs_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
    return false;
  }

  /**
   * Writes the codes text area, 5 rows by 40 columns, which the script disables together with the
   * radios and patternMatch.
   */
  private boolean _jspx_meth_fs_textarea_0(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:textarea
    com.ralreza.web.taglib.TextareaTag _jspx_th_fs_textarea_0 = (com.ralreza.web.taglib.TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(com.ralreza.web.taglib.TextareaTag.class);
    _jspx_th_fs_textarea_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fs_textarea_0.setName("codes");
    _jspx_th_fs_textarea_0.setRows(5);
    _jspx_th_fs_textarea_0.setColumns(40);
    _jspx_th_fs_textarea_0.doStartTag();
    if (_jspx_th_fs_textarea_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(_jspx_th_fs_textarea_0);
    return false;
  }

  /**
   * Row with the pattern match caption and the patternMatch select.
   */
  private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_7 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_7.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
    if (_jspx_eval_fs_tr_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_7, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_7, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
    return false;
  }

  /**
   * Writes the caption for the patternMatch select from the xmlPolicy.logging.patternMatch key.
   */
  private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_4 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fmt_message_4.setKey("xmlPolicy.logging.patternMatch");
    _jspx_th_fmt_message_4.doStartTag();
    if (_jspx_th_fmt_message_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
    return false;
  }

  private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_1 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_select_1.setName("patternMatch");
    _jspx_th_fs_select_1.setCollection("${xmlLoggingForm.regexpDropdown}");
    _jspx_th_fs_select_1.setValueProperty("first");
    _jspx_th_fs_select_1.setLabelProperty("second");
    // nullMessageKey passes a message key for a none entry; the key common.option.none is used by
    // both pattern selects.
    _jspx_th_fs_select_1.setNullMessageKey("common.option.none");
    // editHref ends in name= so that SelectTag can append an option's name to form a link to the
    // filter policy page; the exact use is up to SelectTag.
    _jspx_th_fs_select_1.setEditHref("/showFilterPolicy.do?name=");
    _jspx_th_fs_select_1.doStartTag();
    if (_jspx_th_fs_select_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
    return false;
  }

  /**
   * Row with the eventLogEnabled checkbox and its label spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_8 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_8.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
    if (_jspx_eval_fs_tr_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n         ");
        out.write("<td colspan=\"2\">\n             ");
        if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_8, _jspx_page_context))
          return true;
        out.write("\n             ");
        if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_8, _jspx_page_context))
          return true;
        out.write("\n         ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8);
    return false;
  }

  /**
   * Writes the eventLogEnabled checkbox; it is wired through onChange to toggleLogEnabled, while
   * the three earlier checkboxes use onClick.
   */
  private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_5 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_8);
    _jspx_th_fs_input_5.setType("checkbox");
    _jspx_th_fs_input_5.setName("eventLogEnabled");
    _jspx_th_fs_input_5.setClassAttribute("text-align__text_top");
    // toggleLogEnabled in turn runs toggleFilterEvents, so changing this box can disable both
    // filterEvents and httpCodes.
    _jspx_th_fs_input_5.setOnChange("toggleLogEnabled()");
    _jspx_th_fs_input_5.doStartTag();
    if (_jspx_th_fs_input_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onChange_name_classAttribute_nobody.reuse(_jspx_th_fs_input_5);
    return false;
  }

  /**
   * Writes the label for eventLogEnabled using its message key, without a colon.
   */
  private boolean _jspx_meth_fs_label_3(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_3 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_8);
    _jspx_th_fs_label_3.setWithColon(false);
    _jspx_th_fs_label_3.setInputName("eventLogEnabled");
    _jspx_th_fs_label_3.setMessageKey("xmlPolicy.logging.eventLogEnabled");
    _jspx_th_fs_label_3.doStartTag();
    if (_jspx_th_fs_label_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_withColon_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
    return false;
  }

  /**
   * Row with the filterEvents checkbox and its label, indented in the first cell, and the
   * httpCodes text area with its error in the second.
   */
  private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_9 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_9.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
    if (_jspx_eval_fs_tr_9 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // The align-top and indented classes set this cell apart as nested under the event log
        // setting.
        out.write("<td class=\"align-top indented\">\n          ");
        if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_9, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_9, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_textarea_1(_jspx_th_fs_tr_9, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_9, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
    return false;
  }

  /**
   * Writes the filterEvents checkbox; its id is set explicitly because the script looks it up with
   * jQuery('#filterEvents').
   */
  private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_6 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_9);
    _jspx_th_fs_input_6.setId("filterEvents");
    _jspx_th_fs_input_6.setType("checkbox");
    _jspx_th_fs_input_6.setName("filterEvents");
    _jspx_th_fs_input_6.setClassAttribute("text-align__text_top");
    // toggleFilterEvents enables httpCodes only while this box is both enabled and checked.
    _jspx_th_fs_input_6.setOnChange("toggleFilterEvents()");
    _jspx_th_fs_input_6.doStartTag();
    if (_jspx_th_fs_input_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onChange_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_6);
    return false;
  }

  /**
   * Writes the label for filterEvents, the only label here that also sets a title key.
   */
  private boolean _jspx_meth_fs_label_4(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_4 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_9);
    // titleKey supplies a separate message key, xmlPolicy.logging.excludeHttpCodes.title,
    // alongside the visible message key.
    _jspx_th_fs_label_4.setTitleKey("xmlPolicy.logging.excludeHttpCodes.title");
    _jspx_th_fs_label_4.setInputName("filterEvents");
    _jspx_th_fs_label_4.setMessageKey("xmlPolicy.logging.excludeHttpCodes");
    _jspx_th_fs_label_4.doStartTag();
    if (_jspx_th_fs_label_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
    return false;
  }

  /**
   * Writes the httpCodes text area, 5 rows by 40 columns, with a placeholder taken from a message
   * key.
   */
  private boolean _jspx_meth_fs_textarea_1(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:textarea
    com.ralreza.web.taglib.TextareaTag _jspx_th_fs_textarea_1 = (com.ralreza.web.taglib.TextareaTag) _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.get(com.ralreza.web.taglib.TextareaTag.class);
    _jspx_th_fs_textarea_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_textarea_1.setParent(_jspx_th_fs_tr_9);
    _jspx_th_fs_textarea_1.setName("httpCodes");
    _jspx_th_fs_textarea_1.setRows(5);
    _jspx_th_fs_textarea_1.setColumns(40);
    // The placeholder text is looked up by key, so it follows the bundle rather than being fixed
    // in the page.
    _jspx_th_fs_textarea_1.setPlaceholderMessageKey("xmlPolicy.logging.excludeHttpCodes.placeHolder");
    _jspx_th_fs_textarea_1.doStartTag();
    if (_jspx_th_fs_textarea_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.reuse(_jspx_th_fs_textarea_1);
    return false;
  }

  /**
   * Writes any validation error for httpCodes, placed below the text area rather than beside its
   * caption.
   */
  private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_1 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_9);
    _jspx_th_fs_error_1.setInputName("httpCodes");
    _jspx_th_fs_error_1.doStartTag();
    if (_jspx_th_fs_error_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
    return false;
  }

  private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_10 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
    if (_jspx_eval_fs_tr_10 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td>\n                ");
        if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n            ");
        out.write("</td>\n            ");
        out.write("<td>\n                ");
        if (_jspx_meth_fs_select_2(_jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n                ");
        if (_jspx_meth_fs_error_2(_jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n            ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
    return false;
  }

  private boolean _jspx_meth_fs_input_7(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_7 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_input_7.setId("obfuscateLogs");
    _jspx_th_fs_input_7.setType("checkbox");
    _jspx_th_fs_input_7.setName("obfuscateLogs");
    // The script disables this checkbox together with the other fields when overrideLogSettings is
    // unchecked, but the pattern toggle reads only this box's checked state.
    _jspx_th_fs_input_7.setOnClick("toggleObfuscationPatternMatch()");
    _jspx_th_fs_input_7.setClassAttribute("text-align__text_top");
    _jspx_th_fs_input_7.doStartTag();
    if (_jspx_th_fs_input_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_id_classAttribute_nobody.reuse(_jspx_th_fs_input_7);
    return false;
  }

  private boolean _jspx_meth_fs_label_5(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_5 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_label_5.setInputName("obfuscateLogs");
    _jspx_th_fs_label_5.setMessageKey("xmlPolicy.logging.obfuscateLogs");
    _jspx_th_fs_label_5.doStartTag();
    if (_jspx_th_fs_label_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
    return false;
  }

  private boolean _jspx_meth_fs_select_2(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_2 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_select_2.setName("obfuscatePatternMatch");
    _jspx_th_fs_select_2.setCollection("${xmlLoggingForm.regexpDropdown}");
    _jspx_th_fs_select_2.setValueProperty("first");
    _jspx_th_fs_select_2.setLabelProperty("second");
    _jspx_th_fs_select_2.setNullMessageKey("common.option.none");
    _jspx_th_fs_select_2.setEditHref("/showFilterPolicy.do?name=");
    _jspx_th_fs_select_2.doStartTag();
    if (_jspx_th_fs_select_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_2);
    return false;
  }

  private boolean _jspx_meth_fs_error_2(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_2 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_error_2.setInputName("obfuscateLogs");
    _jspx_th_fs_error_2.doStartTag();
    if (_jspx_th_fs_error_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
    return false;
  }

  /**
   * Row holding a link that opens the current log in the frame named main.
   */
  private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_11 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_11.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
    if (_jspx_eval_fs_tr_11 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td colspan=\"2\">\n              ");
        // The href is assembled across three writes: the fixed prefix, the log file name from
        // c:out, the policy parameter name, then the policy name from c:out.
        out.write("<a target=\"main\" href=\"showLog.do?fileName=");
        if (_jspx_meth_c_out_0(_jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("&policy=");
        if (_jspx_meth_c_out_1(_jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("\">");
        if (_jspx_meth_fmt_message_5(_jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("</a>\n          ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
    return false;
  }

  /**
   * Writes the bean's todaySystemLogFileName into the fileName query parameter; JSTL c:out escapes
   * XML special characters by default.
   */
  private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_0 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent(_jspx_th_fs_tr_11);
    _jspx_th_c_out_0.setValue("${xmlLoggingForm.todaySystemLogFileName}");
    _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Writes the bean's policyName into the policy query parameter, escaped by c:out in the same
   * way.
   */
  private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:out
    org.apache.taglibs.standard.tag.el.core.OutTag _jspx_th_c_out_1 = (org.apache.taglibs.standard.tag.el.core.OutTag) _jspx_tagPool_c_out_value_nobody.get(org.apache.taglibs.standard.tag.el.core.OutTag.class);
    _jspx_th_c_out_1.setPageContext(_jspx_page_context);
    _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_11);
    _jspx_th_c_out_1.setValue("${xmlLoggingForm.policyName}");
    _jspx_th_c_out_1.doStartTag();
    if (_jspx_th_c_out_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
    return false;
  }

  /**
   * Writes the link text from the xmlPolicy.logging.showLogs key.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_5 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_5.setKey("xmlPolicy.logging.showLogs");
    _jspx_th_fmt_message_5.doStartTag();
    if (_jspx_th_fmt_message_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
    return false;
  }

  /**
   * Renders the footer, which may buffer its body like the page and form tags, and holds the save
   * button.
   */
  private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    com.ralreza.web.taglib.FooterTag _jspx_th_fs_footer_0 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);
    _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
    if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // When FooterTag asks for a buffer, the button markup is captured in a BodyContent instead
      // of going straight to the table's writer.
      if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        BodyContent _jspx_body_content = _jspx_page_context.pushBody();
        out = _jspx_body_content;
        _jspx_th_fs_footer_0.setBodyContent(_jspx_body_content);
        _jspx_th_fs_footer_0.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Pops the footer's buffer, if one was pushed, before doEndTag so the table's writer is
      // current again.
      if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
    return false;
  }

  /**
   * Writes the save button: its action is saveXmlLogging.do, its label comes from
   * common.button.save and its access key from common.accessKey.save.
   */
  private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
    _jspx_th_fs_button_0.setAction("saveXmlLogging.do");
    _jspx_th_fs_button_0.setMessageKey("common.button.save");
    // The access key is given as a message key, so the shortcut letter comes from the bundle.
    _jspx_th_fs_button_0.setAccessKey("common.accessKey.save");
    _jspx_th_fs_button_0.doStartTag();
    if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }
}
