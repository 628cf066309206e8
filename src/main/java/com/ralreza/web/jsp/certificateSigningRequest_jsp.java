/*
 * Renders the certificate signing request page as a servlet. _jspService opens a page context,
 * emits inline JavaScript, then drives a tree of tag handlers (page, breadcrumbs, error summary,
 * form, table rows, inputs, selects, footer button). Together they build a form named csrForm
 * whose button posts to generateCSR.do. Each nested tag is rendered by its own private _jspx_meth_
 * helper: it takes a handler from a TagHandlerPool field keyed by tag and attribute set, sets
 * parent and attributes, runs the tag life cycle, and returns true only when some doEndTag asked
 * to skip the rest of the page, which makes every caller return at once. Helpers write through
 * pageContext.getOut(), so their text lands in whatever body buffer an enclosing tag has pushed.
 * The layout branches on csrForm.containsCsr, csrForm.subjectDn and csrForm.caKeyPairDropdown, and
 * _jspDestroy releases the pools.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.IfErrorsTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TextareaTag;
import com.ralreza.web.taglib.TrTag;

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
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;
import org.apache.taglibs.standard.tag.el.fmt.ParamTag;

/**
 * HttpJspBase routes each request to _jspService and servlet teardown to _jspDestroy. The instance
 * fields below are handler pools that every request served by this servlet instance draws from.
 */
public class certificateSigningRequest_jsp extends HttpJspBase {

    /**
     * Static include list handed out by getIncludes; nothing in this class assigns it, so callers
     * receive null.
     */
    private static Vector _jspx_includes;

    /**
     * Each pool keeps at most five idle handlers of one tag class for one exact set of attributes;
     * the field name lists the tag and the attributes set on it, and a trailing nobody marks tags
     * used without a body. JSP handler reuse is only allowed for the same attribute set, so the
     * same tag used with different attributes gets separate pools. This pool serves only the
     * outermost fs:page handler.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new TagHandlerPool(5);
    /**
     * Shared by all ten c:out uses: the eight values written into the inline script and the key
     * and value cells of each csrInfoList row.
     */
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
    /**
     * Shared by the seven c:choose blocks; a handler returns here after each block's doEndTag
     * completes normally.
     */
    private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
    /**
     * Holds c:when handlers whose only attribute is test; every c:when on this page sets just
     * that.
     */
    private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
    /**
     * Serves the five c:if blocks: the csrInfoList section in _jspService and the helpers
     * _jspx_meth_c_if_0, _2, _3 and _4.
     */
    private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
    /**
     * Breadcrumbs come in three shapes, each with its own pool: link with message key, link whose
     * text comes from the body, and message key without link.
     */
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_href = new TagHandlerPool(5);
    /**
     * fmt:message handlers that get a body, used where a nested fmt:param supplies an argument;
     * plain keyed messages use _jspx_tagPool_fmt_message_key_nobody instead.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key = new TagHandlerPool(5);
    /**
     * fmt:param with a value attribute; the two params whose value comes from a nested input use
     * _jspx_tagPool_fmt_param instead.
     */
    private TagHandlerPool _jspx_tagPool_fmt_param_value_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
    /**
     * The most shared input pool: hidden fields, plain text fields and checkboxes that set only
     * type and name all come from here.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_c_forEach_var_items = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool(5);
    /**
     * Label pools differ by the extra attribute set: required, titleKey or useJqx. A label with
     * none of those uses _jspx_tagPool_fs_label_messageKey_inputName_nobody.
     */
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
    /**
     * The three select pools match the three select shapes: country with value and label
     * properties plus nullMessageKey, hash algorithm with only collection and value, and CA key
     * pair with an edit function.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_value_nullMessageKey_name_labelProperty_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody = new TagHandlerPool(5);
    /**
     * Only the keyUsageDataEncryption checkbox sets disabled, so it needs its own pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_disabled_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_value_name_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_nobody = new TagHandlerPool(5);
    /**
     * Radio buttons with id and onClick (registeringAuthority, generateCertificate, selfSign); the
     * localCaKeyPair radio also sets disabled and so uses
     * _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fmt_param = new TagHandlerPool(5);
    /**
     * Used twice for the four-character certificateValidityDays field, once in each of the two
     * mutually exclusive places it can appear.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_label_useJqx_messageKey_inputName_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_type_tagIt_name_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_value_name_labelProperty_editFunction_collection_nobody = new TagHandlerPool(5);
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
    /**
     * Holds the single footer button handler, which sets action, messageKey, accessKey and
     * onSubmit.
     */
    private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

    /**
     * The container may ask for the page's include dependencies through this method.
     */
    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Called when the servlet is taken out of service. Each of the forty pools drops its idle
     * handlers, and the pool releases those handlers in turn. The calls are independent, so their
     * order carries no meaning.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fs_breadcrumbTrail.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
        _jspx_tagPool_fs_breadcrumb_href.release();
        _jspx_tagPool_fmt_message_key.release();
        _jspx_tagPool_fmt_param_value_nobody.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_c_forEach_var_items.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_fs_tableRowSpacer_nobody.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_value_nullMessageKey_name_labelProperty_collection_nobody.release();
        _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.release();
        _jspx_tagPool_fs_input_type_name_disabled_nobody.release();
        _jspx_tagPool_fs_select_value_name_collection_nobody.release();
        _jspx_tagPool_fs_input_value_type_name_nobody.release();
        _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.release();
        _jspx_tagPool_fmt_param.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_label_useJqx_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_tagIt_name_nobody.release();
        _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_value_name_labelProperty_editFunction_collection_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.release();
    }

    /**
     * Handles every request. It obtains a page context and writer, writes the script block, then
     * walks the tag tree in document order so the output matches the page layout. A helper
     * returning true means a tag asked to skip the rest of the page, so the method returns at that
     * point. The finally block still releases the page context. Any throwable is routed to the
     * page context's exception handling after the unflushed buffer is discarded.
     */
    public  void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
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
            // The content type and charset are set before the page context creates its writer, so
            // every later write is encoded as ISO-8859-1.
            response.setContentType("text/html;charset=ISO-8859-1");
            // The arguments give no error page URL, ask for a session, an 8192-character output
            // buffer and auto-flush when that buffer fills.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                        null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            // Keeps the top-level writer so the catch block can still reach it after out has been
            // swapped for a pushed body buffer.
            _jspx_out = out;
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      //  fs:page
      PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad.get(PageTag.class);
      _jspx_th_fs_page_0.setPageContext(pageContext);
      _jspx_th_fs_page_0.setParent(null);
      _jspx_th_fs_page_0.setReloadUrl("showKeyList.do");
      _jspx_th_fs_page_0.setOnLoad("onLoad()");
      int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
      // SKIP_BODY would drop the whole page body including the form. EVAL_BODY_INCLUDE writes the
      // body straight to out. Any other result makes the code below push a BodyContent, so
      // everything up to the popBody near the end is captured for the page tag to handle in
      // doEndTag.
      if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY) {
        if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.pushBody();
          _jspx_th_fs_page_0.setBodyContent((BodyContent) out);
          _jspx_th_fs_page_0.doInitBody();
        }
        // The body is emitted again each time doAfterBody returns EVAL_BODY_AGAIN; otherwise the
        // loop runs once.
        do {
          out.write("\n    ");
          // Starts the inline script. confirmWebAdminRestartWithSelfSigned compares the
          // enrollmentMethod field, read through radioValue, with the emGenCert value written
          // next. On a match it returns whatever confirmModifyWebAdminListener returns. Otherwise
          // it returns true. The footer button names this function as its onSubmit handler.
          out.write("<script type=\"text/javascript\">\n    function confirmWebAdminRestartWithSelfSigned() {\n        if (radioValue(document.csrForm.enrollmentMethod) == \"");
          // Any helper returning true ends the request here; later script and form markup are
          // never written, and only the finally block runs.
          if (_jspx_meth_c_out_0(_jspx_th_fs_page_0, pageContext)) return;
          // The usedByWebAdminListener value is written as a bare argument rather than inside
          // quotes, so it must render as a valid script expression.
          out.write("\") {\n            return confirmModifyWebAdminListener(");
          if (_jspx_meth_c_out_1(_jspx_th_fs_page_0, pageContext)) return;
          // onLoad, called through the page's onLoad attribute, runs changeEnrollmentMethod once
          // so the initial enabled state matches the prerendered selections. Each script function
          // declares its own EM_GEN_CERT, CGM_CA_SIGN and CGM_SELF_SIGN locals from csrForm. The
          // radios and hidden inputs take their values from the same csrForm properties, so the
          // string comparisons line up.
          out.write(");\n        } else {\n            return true;\n        }\n    }\n    \n    function onLoad() {\n        changeEnrollmentMethod();\n    }\n    \n    function changeEnrollmentMethod() {\n        var EM_GEN_CERT = \"");
          if (_jspx_meth_c_out_2(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\";\n        var CGM_CA_SIGN = \"");
          if (_jspx_meth_c_out_3(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\";\n        var CGM_SELF_SIGN = \"");
          if (_jspx_meth_c_out_4(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\";\n        \n        var enrollmentMethod;\n        ");
          // Writes exactly one assignment to enrollmentMethod, chosen on the server by
          // csrForm.containsCsr.
          if (_jspx_meth_c_choose_0(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\n        \n        var radioInput = document.csrForm.certificateGenerationMethod;\n        for (var i = 0; i ");
          // The chained assignment disables each certificateGenerationMethod element unless
          // enrollmentMethod equals EM_GEN_CERT; value just receives the same boolean. When
          // containsCsr holds, that field is a single hidden input, so radioInput.length is
          // undefined, 0 < undefined is false, and the loop body never runs.
          out.write("< radioInput.length; i++) {\n            var value = radioInput[i].disabled = enrollmentMethod != EM_GEN_CERT;\n\n            ");
          // Adds an extra block inside the loop only when csrForm.caKeyPairDropdown is empty; it
          // must run after the chained assignment so it can override that assignment for the
          // CA-sign radio.
          if (_jspx_meth_c_if_0(_jspx_th_fs_page_0, pageContext)) return;
          // Disables certificateName, certificateValidityDays and labels with the same rule. It
          // also greys out and clears the jQuery tag elements found by class, or restores them.
          // changeCertificateGenerationMethod is called last so that the caKeyPair state follows
          // the radios just changed.
          out.write("\n        }\n        \n        document.csrForm.certificateName.disabled = enrollmentMethod != EM_GEN_CERT;\n        document.csrForm.certificateValidityDays.disabled = enrollmentMethod != EM_GEN_CERT;\n        document.csrForm.labels.disabled = enrollmentMethod != EM_GEN_CERT;\n        if(enrollmentMethod != EM_GEN_CERT){\n            jQuery('.ui-autocomplete-input').prop('disabled', true).val('');\n            jQuery('.tagit-choice').remove();\n            jQuery('.ui-widget-content').css('opacity','.2'); \n        } else {\n            jQuery('.ui-widget-content').css('opacity','1');\n            jQuery('.ui-autocomplete-input').prop('disabled', false);    \n        }\n        changeCertificateGenerationMethod();\n    }\n    \n    function changeCertificateGenerationMethod() {\n        var EM_GEN_CERT = \"");
          // The constants are emitted a second time because each function holds them as its own
          // locals.
          if (_jspx_meth_c_out_5(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\";\n        var CGM_CA_SIGN = \"");
          if (_jspx_meth_c_out_6(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\";\n        var CGM_SELF_SIGN = \"");
          if (_jspx_meth_c_out_7(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\";\n        var enrollmentMethod;\n        var certificateGenerationMethod;\n        ");
          // Emits either fixed values for both methods (containsCsr) or reads both from the
          // radios.
          if (_jspx_meth_c_choose_1(_jspx_th_fs_page_0, pageContext)) return;
          // Example: enrollment EM_GEN_CERT with generation CGM_CA_SIGN gives false || false, so
          // caKeyPair is enabled; any other pair disables it.
          out.write("\n        \n        document.csrForm.caKeyPair.disabled\n            = enrollmentMethod != EM_GEN_CERT || certificateGenerationMethod != CGM_CA_SIGN;\n    }\n");
          out.write("</script>\n");
          // The breadcrumb trail and error summary are rendered after the script and before the
          // form.
          if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\n");
          if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext)) return;
          out.write("\n");
          //  fs:form
          FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
          _jspx_th_fs_form_0.setPageContext(pageContext);
          _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
          _jspx_th_fs_form_0.setName("csrForm");
          int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
          // Same three-way body handling as for fs:page; a buffered form body is popped after the
          // loop.
          if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY) {
            if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.pushBody();
              _jspx_th_fs_form_0.setBodyContent((BodyContent) out);
              _jspx_th_fs_form_0.doInitBody();
            }
            do {
              out.write("\n");
              // Three hidden inputs, named name, usedByWebAdminListener and csr, are written
              // before the table so they are submitted with every post of the form.
              if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext)) return;
              out.write("\n");
              if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, pageContext)) return;
              out.write("\n");
              if (_jspx_meth_fs_input_2(_jspx_th_fs_form_0, pageContext)) return;
              out.write("\n");
              //  fs:table
              TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
              _jspx_th_fs_table_0.setPageContext(pageContext);
              _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_table_0.setWidth("50%");
              _jspx_th_fs_table_0.setForm("yes");
              int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
              if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY) {
                do {
                  out.write("\n    ");
                  //  c:if
                  IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
                  _jspx_th_c_if_0.setPageContext(pageContext);
                  _jspx_th_c_if_0.setParent(_jspx_th_fs_table_0);
                  _jspx_th_c_if_0.setTest("${csrForm.containsCsr}");
                  int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
                  if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
                    do {
                      out.write("\n        ");
                      if (_jspx_meth_fs_tr_0(_jspx_th_c_if_0, pageContext)) return;
                      out.write("\n        ");
                      //  c:forEach
                      ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
                      _jspx_th_c_forEach_0.setPageContext(pageContext);
                      _jspx_th_c_forEach_0.setParent(_jspx_th_c_if_0);
                      _jspx_th_c_forEach_0.setVar("mapEntry");
                      _jspx_th_c_forEach_0.setItems("${csrForm.csrInfoList}");
                      // One-element array so the counter of bodies pushed inside the loop can be
                      // passed by reference into fs_tr_1 and its c:out helpers; the catch below
                      // pops that many bodies.
                      int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
                      try {
                        // A null or empty csrInfoList makes doStartTag return SKIP_BODY, leaving
                        // just the header row.
                        int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                        if (_jspx_eval_c_forEach_0 != Tag.SKIP_BODY) {
                          do {
                            out.write("\n            ");
                            if (_jspx_meth_fs_tr_1(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0)) return;
                            out.write("\n        ");
                            // doAfterBody moves mapEntry to the next element and asks for another
                            // pass while elements remain.
                            int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
                          } while (true);
                        }
                        // Returning here still runs the finally block, so unlike other tags the
                        // forEach handler goes back to its pool even on the skip-page path.
                        if (_jspx_th_c_forEach_0.doEndTag() == Tag.SKIP_PAGE) return;
                      } catch (Throwable _jspx_exception) {
                        // Pops any bodies pushed inside the loop before the handler sees the
                        // throwable, so out again refers to the writer that was current when the
                        // loop started.
                        while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
                          out = pageContext.popBody();
                        // ForEachTag takes part in try-catch-finally handling, so the throwable is
                        // handed to its doCatch, which decides whether it reaches the outer catch.
                        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
                      } finally {
                        // doFinally lets the handler reset its iteration state before the handler
                        // is handed back to the pool.
                        _jspx_th_c_forEach_0.doFinally();
                        _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
                      }
                      out.write("\n    ");
                      // A c:if body is written once; doAfterBody does not ask to repeat it.
                      int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
                      if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
                    } while (true);
                  }
                  if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) return;
                  // The if handler is handed back only after a normal doEndTag, so the early
                  // return above leaves it out of the pool.
                  _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
                  out.write("\n    ");
                  // Rows below are written in fixed order: subject fields, alternative names, key
                  // usage checkboxes, certificate generation settings, CA key pair and footer.
                  if (_jspx_meth_fs_tableRowSpacer_0(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // Subject block: one whole-DN textarea when csrForm.subjectDn has a value,
                  // otherwise six separate fields.
                  if (_jspx_meth_c_choose_2(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tableRowSpacer_1(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // Subject alternative names header, followed by the email row and the domain
                  // names row.
                  if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n\n    ");
                  if (_jspx_meth_fs_tr_11(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n\n    ");
                  if (_jspx_meth_fs_tr_12(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // Key usage header followed by four checkbox rows, of which only the data
                  // encryption one has a disabled binding.
                  if (_jspx_meth_fs_tr_13(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_14(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_15(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_16(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_17(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tableRowSpacer_2(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // Header text depends on containsCsr; the signature hash algorithm row and the
                  // enrollment method choice follow it.
                  if (_jspx_meth_fs_tr_18(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_19(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // With containsCsr the enrollment method becomes a fixed hidden value; otherwise
                  // the registering-authority and generate-certificate radios are offered.
                  if (_jspx_meth_c_choose_4(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // certificateName and labels rows are always written, because the script sets
                  // their disabled flags in both branches.
                  if (_jspx_meth_fs_tr_23(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_24(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // Validity days appear here only for containsCsr; without it, the same field is
                  // embedded in the generate-certificate radio's label above.
                  if (_jspx_meth_c_if_3(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_26(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // The self-signed radio exists only without containsCsr, which is why the
                  // script's CGM_SELF_SIGN branch only matters then.
                  if (_jspx_meth_c_if_4(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n    ");
                  // The footer with the Next button closes the table body.
                  if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, pageContext)) return;
                  out.write("\n");
                  // fs:table repeats its rows only when doAfterBody returns EVAL_BODY_AGAIN.
                  int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                  if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
                } while (true);
              }
              // The table handler goes back to its pool only after a normal doEndTag.
              if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE) return;
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
              out.write("\n");
              int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
            } while (true);
            // Restores the writer that was current before the form pushed a body; without this the
            // page's remaining output would land in the form's buffer.
            if (_jspx_eval_fs_form_0 != Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.popBody();
            }
          }
          // A SKIP_PAGE from the form stops the page before its closing newline and before the
          // page tag's end processing.
          if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE) return;
          _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
          out.write("\n");
          int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
        } while (true);
        // Mirrors the push at the start of fs:page; the body stack must be balanced before
        // doEndTag runs.
        if (_jspx_eval_fs_page_0 != Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.popBody();
        }
      }
      // The page tag's end processing is the last tag step; its handler is reused only after it
      // completes normally.
      if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE) return;
      _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
      out.write("\n");
    } catch (Throwable t) {
      // out may point at a pushed body at this point, so it is reset to the top-level writer
      // before clearing.
      out = _jspx_out;
      // clearBuffer is only called when the writer is buffered; with a zero-size buffer there is
      // nothing held back to discard.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // The page context turns the throwable into the container's error response; if the context
      // was never created, the throwable is dropped.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on every exit, including the early returns, so the page context and its writer are
      // always handed back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Writes csrForm.emGenCert into the quoted string that confirmWebAdminRestartWithSelfSigned
   * compares with the selected enrollment method. The value passes through c:out, which escapes
   * markup characters by default.
   */
  private boolean _jspx_meth_c_out_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_0.setPageContext(pageContext);
    _jspx_th_c_out_0.setParent(_jspx_th_fs_page_0);
    // The value is an expression string that the handler evaluates against the page's scoped
    // attributes.
    _jspx_th_c_out_0.setValue("${csrForm.emGenCert}");
    _jspx_th_c_out_0.doStartTag();
    // On a SKIP_PAGE this helper returns true and the handler is not handed back to the pool,
    // since the page ends anyway.
    if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    // The normal path returns the handler to the shared c:out pool and reports false so the caller
    // keeps rendering.
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Writes csrForm.usedByWebAdminListener as the unquoted argument of
   * confirmModifyWebAdminListener. For example, a value that renders as true produces
   * confirmModifyWebAdminListener(true) in the script.
   */
  private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_1.setPageContext(pageContext);
    _jspx_th_c_out_1.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_1.setValue("${csrForm.usedByWebAdminListener}");
    _jspx_th_c_out_1.doStartTag();
    if (_jspx_th_c_out_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
    return false;
  }

  /**
   * Fills EM_GEN_CERT inside changeEnrollmentMethod from the same property as the
   * generate-certificate radio's value, so a selected radio compares equal.
   */
  private boolean _jspx_meth_c_out_2(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_2.setPageContext(pageContext);
    _jspx_th_c_out_2.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_2.setValue("${csrForm.emGenCert}");
    _jspx_th_c_out_2.doStartTag();
    if (_jspx_th_c_out_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
    return false;
  }

  /**
   * Fills CGM_CA_SIGN inside changeEnrollmentMethod from the property that also sets the
   * localCaKeyPair radio and the hidden generation input.
   */
  private boolean _jspx_meth_c_out_3(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_3.setPageContext(pageContext);
    _jspx_th_c_out_3.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_3.setValue("${csrForm.cgmCaSign}");
    _jspx_th_c_out_3.doStartTag();
    if (_jspx_th_c_out_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
    return false;
  }

  /**
   * Fills CGM_SELF_SIGN inside changeEnrollmentMethod from the property that sets the selfSign
   * radio's value.
   */
  private boolean _jspx_meth_c_out_4(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_4.setPageContext(pageContext);
    _jspx_th_c_out_4.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_4.setValue("${csrForm.cgmSelfSign}");
    _jspx_th_c_out_4.doStartTag();
    if (_jspx_th_c_out_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
    return false;
  }

  /**
   * Picks how changeEnrollmentMethod obtains enrollmentMethod. The choose handler lets only the
   * first c:when whose test holds emit its body, and the c:otherwise body appears only when none
   * did.
   */
  private boolean _jspx_meth_c_choose_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(pageContext);
    _jspx_th_c_choose_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        // The when and otherwise helpers get the choose handler as parent, which is how they learn
        // whether an earlier branch already ran.
        if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
  }

  /**
   * When csrForm.containsCsr is true, enrollmentMethod is fixed to EM_GEN_CERT. In that case the
   * page renders enrollmentMethod as a hidden input, so there is no radio to read.
   */
  private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_0.setPageContext(pageContext);
    _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
    _jspx_th_c_when_0.setTest("${csrForm.containsCsr}");
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n                enrollmentMethod = EM_GEN_CERT;\n            ");
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
    return false;
  }

  /**
   * Without containsCsr, enrollmentMethod is read from the enrollmentMethod radios through
   * radioValue.
   */
  private boolean _jspx_meth_c_otherwise_0(Tag _jspx_th_c_choose_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(pageContext);
    _jspx_th_c_otherwise_0.setParent(_jspx_th_c_choose_0);
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n                enrollmentMethod = radioValue(document.csrForm.enrollmentMethod);\n            ");
        int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
    return false;
  }

  /**
   * When csrForm.caKeyPairDropdown is empty, emits code inside the radio loop that disables the
   * CA-sign radio and checks the self-sign radio. Example: with EM_GEN_CERT selected, the chained
   * assignment first enables both radios, then this block disables the CA-sign one, leaving
   * self-sign enabled and checked. EL empty is true for null as well as for an empty collection or
   * string.
   */
  private boolean _jspx_meth_c_if_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:if
    IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_1.setPageContext(pageContext);
    _jspx_th_c_if_1.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_if_1.setTest("${empty csrForm.caKeyPairDropdown}");
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != Tag.SKIP_BODY) {
      do {
        out.write("            \n                if (radioInput[i].value == CGM_CA_SIGN) {\n                    radioInput[i].disabled = true;\n                } else if (radioInput[i].value == CGM_SELF_SIGN) {\n                    radioInput[i].checked = true;\n                }\n            ");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Fills EM_GEN_CERT inside changeCertificateGenerationMethod; the value is the same as in
   * changeEnrollmentMethod because both read csrForm.emGenCert.
   */
  private boolean _jspx_meth_c_out_5(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_5 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_5.setPageContext(pageContext);
    _jspx_th_c_out_5.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_5.setValue("${csrForm.emGenCert}");
    _jspx_th_c_out_5.doStartTag();
    if (_jspx_th_c_out_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_5);
    return false;
  }

  /**
   * Fills CGM_CA_SIGN, the only generation method under which caKeyPair stays enabled.
   */
  private boolean _jspx_meth_c_out_6(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_6 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_6.setPageContext(pageContext);
    _jspx_th_c_out_6.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_6.setValue("${csrForm.cgmCaSign}");
    _jspx_th_c_out_6.doStartTag();
    if (_jspx_th_c_out_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_6);
    return false;
  }

  /**
   * Fills CGM_SELF_SIGN; changeCertificateGenerationMethod declares it but its final expression
   * compares only against CGM_CA_SIGN.
   */
  private boolean _jspx_meth_c_out_7(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_7 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_7.setPageContext(pageContext);
    _jspx_th_c_out_7.setParent(_jspx_th_fs_page_0);
    _jspx_th_c_out_7.setValue("${csrForm.cgmSelfSign}");
    _jspx_th_c_out_7.doStartTag();
    if (_jspx_th_c_out_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_7);
    return false;
  }

  /**
   * Picks how changeCertificateGenerationMethod obtains both methods, using the same containsCsr
   * test as c_choose_0.
   */
  private boolean _jspx_meth_c_choose_1(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_1.setPageContext(pageContext);
    _jspx_th_c_choose_1.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
    if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_c_when_1(_jspx_th_c_choose_1, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_c_otherwise_1(_jspx_th_c_choose_1, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
    return false;
  }

  /**
   * With containsCsr, both methods are fixed to EM_GEN_CERT and CGM_CA_SIGN, matching the two
   * hidden inputs written in that case. caKeyPair is therefore left enabled.
   */
  private boolean _jspx_meth_c_when_1(Tag _jspx_th_c_choose_1, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_1.setPageContext(pageContext);
    _jspx_th_c_when_1.setParent(_jspx_th_c_choose_1);
    _jspx_th_c_when_1.setTest("${csrForm.containsCsr}");
    int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
    if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n                enrollmentMethod = EM_GEN_CERT;\n                certificateGenerationMethod = CGM_CA_SIGN;\n            ");
        int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
    return false;
  }

  /**
   * Reads both methods from their radios. Example: the generate-certificate radio plus the
   * selfSign radio give certificateGenerationMethod == CGM_SELF_SIGN, so caKeyPair is disabled.
   */
  private boolean _jspx_meth_c_otherwise_1(Tag _jspx_th_c_choose_1, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_1.setPageContext(pageContext);
    _jspx_th_c_otherwise_1.setParent(_jspx_th_c_choose_1);
    int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
    if (_jspx_eval_c_otherwise_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n                enrollmentMethod = radioValue(document.csrForm.enrollmentMethod);\n                certificateGenerationMethod = radioValue(document.csrForm.certificateGenerationMethod);\n            ");
        int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
    return false;
  }

  /**
   * Renders the navigation trail: key list, the current key, then this page. The trail may ask for
   * a buffered body; the three breadcrumb helpers then write into that buffer and name the trail
   * as their parent.
   */
  private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumbTrail
    BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumbTrail_0.setParent(_jspx_th_fs_page_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_breadcrumbTrail_0, pageContext)) return true;
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_1(_jspx_th_fs_breadcrumbTrail_0, pageContext)) return true;
        out.write("\n    ");
        if (_jspx_meth_fs_breadcrumb_2(_jspx_th_fs_breadcrumbTrail_0, pageContext)) return true;
        out.write("\n");
        int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      // Pops the trail's buffer before doEndTag, matching the push above.
      if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
  }

  /**
   * First breadcrumb: the keyList.title text linking to showKeyList.do, the same target as the
   * page's reloadUrl.
   */
  private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_0.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_0.setMessageKey("keyList.title");
    _jspx_th_fs_breadcrumb_0.setHref("showKeyList.do");
    _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * Second breadcrumb links to showKey.do with the key's name. The href is passed as a raw
   * expression string, so substituting csrForm.name is up to the breadcrumb handler. Its text
   * comes from the nested fmt:message.
   */
  private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_href.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_1.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_1.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_1.setHref("showKey.do?name=${csrForm.name}");
    int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
    if (_jspx_eval_fs_breadcrumb_1 != Tag.SKIP_BODY) {
      // A buffered breadcrumb body captures the message text written by the helper below.
      if (_jspx_eval_fs_breadcrumb_1 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fs_breadcrumb_1.setBodyContent((BodyContent) out);
        _jspx_th_fs_breadcrumb_1.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_fmt_message_0(_jspx_th_fs_breadcrumb_1, pageContext)) return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_breadcrumb_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fs_breadcrumb_1 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fs_breadcrumb_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_href.reuse(_jspx_th_fs_breadcrumb_1);
    return false;
  }

  /**
   * Formats csr.key.title. The message handler takes a body so that the nested fmt:param can
   * attach csrForm.name as an argument.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_breadcrumb_1, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(pageContext);
    _jspx_th_fmt_message_0.setParent(_jspx_th_fs_breadcrumb_1);
    _jspx_th_fmt_message_0.setKey("csr.key.title");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_eval_fmt_message_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fmt_message_0.setBodyContent((BodyContent) out);
        _jspx_th_fmt_message_0.doInitBody();
      }
      do {
        out.write("\n            ");
        // The param helper reads pageContext.getOut() itself, so it sees the buffer pushed above.
        if (_jspx_meth_fmt_param_0(_jspx_th_fmt_message_0, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_fmt_message_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fmt_message_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Supplies csrForm.name as the message argument through the value attribute, registering it with
   * the enclosing fmt:message.
   */
  private boolean _jspx_meth_fmt_param_0(Tag _jspx_th_fmt_message_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:param
    ParamTag _jspx_th_fmt_param_0 = (ParamTag) _jspx_tagPool_fmt_param_value_nobody.get(ParamTag.class);
    _jspx_th_fmt_param_0.setPageContext(pageContext);
    _jspx_th_fmt_param_0.setParent(_jspx_th_fmt_message_0);
    _jspx_th_fmt_param_0.setValue("${csrForm.name}");
    _jspx_th_fmt_param_0.doStartTag();
    if (_jspx_th_fmt_param_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_param_value_nobody.reuse(_jspx_th_fmt_param_0);
    return false;
  }

  /**
   * Last breadcrumb: the csr.title text with no href, marking the current page.
   */
  private boolean _jspx_meth_fs_breadcrumb_2(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_2 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_2.setPageContext(pageContext);
    _jspx_th_fs_breadcrumb_2.setParent(_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_2.setMessageKey("csr.title");
    _jspx_th_fs_breadcrumb_2.doStartTag();
    if (_jspx_th_fs_breadcrumb_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_2);
    return false;
  }

  /**
   * Error summary tag with no attributes. It sits between the trail and the form, so form-wide
   * errors show above the fields.
   */
  private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:ifErrors
    IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(pageContext);
    _jspx_th_fs_ifErrors_0.setParent(_jspx_th_fs_page_0);
    _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * Hidden input named name, the first field inside csrForm.
   */
  private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_0.setPageContext(pageContext);
    _jspx_th_fs_input_0.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("name");
    _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * Hidden input for usedByWebAdminListener. The script does not read this field; its confirm
   * function gets the value written directly into the script instead.
   */
  private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_form_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_1.setPageContext(pageContext);
    _jspx_th_fs_input_1.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("usedByWebAdminListener");
    _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * Hidden input named csr, submitted with the other two hidden fields.
   */
  private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_form_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_2.setPageContext(pageContext);
    _jspx_th_fs_input_2.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_2.setType("hidden");
    _jspx_th_fs_input_2.setName("csr");
    _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
    return false;
  }

  /**
   * Header row for the csrInfoList section. Its single th spans both columns of the
   * label-and-field layout used by the other rows.
   */
  private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_c_if_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(pageContext);
    _jspx_th_fs_tr_0.setParent(_jspx_th_c_if_0);
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    if (_jspx_eval_fs_tr_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_0, pageContext)) return true;
        out.write("</th>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
    return false;
  }

  /**
   * Writes the csr.csrInformation text inside the header cell.
   */
  private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_tr_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(pageContext);
    _jspx_th_fmt_message_1.setParent(_jspx_th_fs_tr_0);
    _jspx_th_fmt_message_1.setKey("csr.csrInformation");
    _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * One row per csrInfoList element, with key and value cells. It receives the forEach's push-body
   * counter and passes it to both cell helpers.
   */
  private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_c_forEach_0, PageContext pageContext, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_1.setPageContext(pageContext);
    _jspx_th_fs_tr_1.setParent(_jspx_th_c_forEach_0);
    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
    if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>");
        if (_jspx_meth_c_out_8(_jspx_th_fs_tr_1, pageContext, _jspx_push_body_count_c_forEach_0)) return true;
        out.write("</td>\n                ");
        out.write("<td>");
        if (_jspx_meth_c_out_9(_jspx_th_fs_tr_1, pageContext, _jspx_push_body_count_c_forEach_0)) return true;
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
    return false;
  }

  /**
   * Key cell of the current mapEntry; the element changes on each forEach pass while this helper
   * stays the same.
   */
  private boolean _jspx_meth_c_out_8(Tag _jspx_th_fs_tr_1, PageContext pageContext, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_8 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_8.setPageContext(pageContext);
    _jspx_th_c_out_8.setParent(_jspx_th_fs_tr_1);
    _jspx_th_c_out_8.setValue("${mapEntry.key}");
    _jspx_th_c_out_8.doStartTag();
    if (_jspx_th_c_out_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_8);
    return false;
  }

  /**
   * Value cell of the current mapEntry, escaped by c:out like the key.
   */
  private boolean _jspx_meth_c_out_9(Tag _jspx_th_fs_tr_1, PageContext pageContext, int[] _jspx_push_body_count_c_forEach_0)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:out
    OutTag _jspx_th_c_out_9 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_9.setPageContext(pageContext);
    _jspx_th_c_out_9.setParent(_jspx_th_fs_tr_1);
    _jspx_th_c_out_9.setValue("${mapEntry.value}");
    _jspx_th_c_out_9.doStartTag();
    if (_jspx_th_c_out_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_9);
    return false;
  }

  /**
   * Spacer between the csrInfoList section and the identifying information header; it is written
   * whether or not that section appeared.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_0.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tableRowSpacer_0.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
    return false;
  }

  /**
   * Header row opening the identifying information section.
   */
  private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_2.setPageContext(pageContext);
    _jspx_th_fs_tr_2.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_2.setHeader("yes");
    int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
    if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_2, pageContext)) return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_2);
    return false;
  }

  /**
   * Writes the csr.identifyingInformation header text.
   */
  private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(pageContext);
    _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_2);
    _jspx_th_fmt_message_2.setKey("csr.identifyingInformation");
    _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Chooses between a single subjectDn textarea and six separate subject fields.
   */
  private boolean _jspx_meth_c_choose_2(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_2 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_2.setPageContext(pageContext);
    _jspx_th_c_choose_2.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_c_choose_2 = _jspx_th_c_choose_2.doStartTag();
    if (_jspx_eval_c_choose_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_c_when_2(_jspx_th_c_choose_2, pageContext)) return true;
        out.write("\n        ");
        if (_jspx_meth_c_otherwise_2(_jspx_th_c_choose_2, pageContext)) return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_choose_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_2);
    return false;
  }

  /**
   * Test is !empty csrForm.subjectDn, so both null and an empty string fall through to the
   * six-field branch.
   */
  private boolean _jspx_meth_c_when_2(Tag _jspx_th_c_choose_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_2 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_2.setPageContext(pageContext);
    _jspx_th_c_when_2.setParent(_jspx_th_c_choose_2);
    _jspx_th_c_when_2.setTest("${!empty csrForm.subjectDn}");
    int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
    if (_jspx_eval_c_when_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_fs_tr_3(_jspx_th_c_when_2, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
    return false;
  }

  /**
   * Whole-DN row: a required label, a 5 by 50 textarea and the error line for subjectDn.
   */
  private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_c_when_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_3.setPageContext(pageContext);
    _jspx_th_fs_tr_3.setParent(_jspx_th_c_when_2);
    int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
    if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_3, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_3, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_3, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
    return false;
  }

  /**
   * Label for subjectDn, marked required; inputName ties it to the textarea below.
   */
  private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(pageContext);
    _jspx_th_fs_label_0.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_label_0.setMessageKey("csr.subjectDn");
    _jspx_th_fs_label_0.setInputName("subjectDn");
    _jspx_th_fs_label_0.setRequired("yes");
    _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
    return false;
  }

  /**
   * Five rows by fifty columns for the whole subject DN text.
   */
  private boolean _jspx_meth_fs_textarea_0(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:textarea
    TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(TextareaTag.class);
    _jspx_th_fs_textarea_0.setPageContext(pageContext);
    _jspx_th_fs_textarea_0.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_textarea_0.setName("subjectDn");
    _jspx_th_fs_textarea_0.setRows(5);
    _jspx_th_fs_textarea_0.setColumns(50);
    _jspx_th_fs_textarea_0.doStartTag();
    if (_jspx_th_fs_textarea_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(_jspx_th_fs_textarea_0);
    return false;
  }

  /**
   * Shows any error recorded for subjectDn under the textarea.
   */
  private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_0.setPageContext(pageContext);
    _jspx_th_fs_error_0.setParent(_jspx_th_fs_tr_3);
    _jspx_th_fs_error_0.setInputName("subjectDn");
    _jspx_th_fs_error_0.doStartTag();
    if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
    return false;
  }

  /**
   * Six subject rows in fixed order: common name, organizational units, organizations, locality,
   * state or province, country.
   */
  private boolean _jspx_meth_c_otherwise_2(Tag _jspx_th_c_choose_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_2 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_2.setPageContext(pageContext);
    _jspx_th_c_otherwise_2.setParent(_jspx_th_c_choose_2);
    int _jspx_eval_c_otherwise_2 = _jspx_th_c_otherwise_2.doStartTag();
    if (_jspx_eval_c_otherwise_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_fs_tr_4(_jspx_th_c_otherwise_2, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_5(_jspx_th_c_otherwise_2, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_6(_jspx_th_c_otherwise_2, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_7(_jspx_th_c_otherwise_2, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_8(_jspx_th_c_otherwise_2, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_9(_jspx_th_c_otherwise_2, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_otherwise_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_2);
    return false;
  }

  /**
   * Common name row: label, text input and error line for subjectDnCommonName.
   */
  private boolean _jspx_meth_fs_tr_4(Tag _jspx_th_c_otherwise_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_4.setPageContext(pageContext);
    _jspx_th_fs_tr_4.setParent(_jspx_th_c_otherwise_2);
    int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
    if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_4, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_4, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_4, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
    return false;
  }

  /**
   * Of the six split subject fields, only common name sets the required attribute on its label.
   */
  private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(pageContext);
    _jspx_th_fs_label_1.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fs_label_1.setMessageKey("csr.subjectDnCommonName");
    _jspx_th_fs_label_1.setInputName("subjectDnCommonName");
    _jspx_th_fs_label_1.setRequired("yes");
    _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
    return false;
  }

  /**
   * Plain text input for subjectDnCommonName.
   */
  private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_3.setPageContext(pageContext);
    _jspx_th_fs_input_3.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fs_input_3.setType("text");
    _jspx_th_fs_input_3.setName("subjectDnCommonName");
    _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
    return false;
  }

  /**
   * Error line for subjectDnCommonName under its input.
   */
  private boolean _jspx_meth_fs_error_1(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_1.setPageContext(pageContext);
    _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_4);
    _jspx_th_fs_error_1.setInputName("subjectDnCommonName");
    _jspx_th_fs_error_1.doStartTag();
    if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
    return false;
  }

  /**
   * Organizational units row: label, text input and error line.
   */
  private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_c_otherwise_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_5.setPageContext(pageContext);
    _jspx_th_fs_tr_5.setParent(_jspx_th_c_otherwise_2);
    int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
    if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_5, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_5, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_2(_jspx_th_fs_tr_5, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
    return false;
  }

  /**
   * Label for subjectDnOrganizationalUnits, without the required attribute.
   */
  private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_2.setPageContext(pageContext);
    _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_label_2.setMessageKey("csr.subjectDnOrganizationalUnits");
    _jspx_th_fs_label_2.setInputName("subjectDnOrganizationalUnits");
    _jspx_th_fs_label_2.doStartTag();
    if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
    return false;
  }

  /**
   * Single text input for subjectDnOrganizationalUnits.
   */
  private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_4.setPageContext(pageContext);
    _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_input_4.setType("text");
    _jspx_th_fs_input_4.setName("subjectDnOrganizationalUnits");
    _jspx_th_fs_input_4.doStartTag();
    if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_4);
    return false;
  }

  /**
   * Error line for subjectDnOrganizationalUnits.
   */
  private boolean _jspx_meth_fs_error_2(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_2.setPageContext(pageContext);
    _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_5);
    _jspx_th_fs_error_2.setInputName("subjectDnOrganizationalUnits");
    _jspx_th_fs_error_2.doStartTag();
    if (_jspx_th_fs_error_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
    return false;
  }

  /**
   * Organizations row: label, text input and error line.
   */
  private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_c_otherwise_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_6.setPageContext(pageContext);
    _jspx_th_fs_tr_6.setParent(_jspx_th_c_otherwise_2);
    int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
    if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_3(_jspx_th_fs_tr_6, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_6, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_3(_jspx_th_fs_tr_6, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
    return false;
  }

  /**
   * Label for subjectDnOrganizations.
   */
  private boolean _jspx_meth_fs_label_3(Tag _jspx_th_fs_tr_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_3 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_3.setPageContext(pageContext);
    _jspx_th_fs_label_3.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fs_label_3.setMessageKey("csr.subjectDnOrganizations");
    _jspx_th_fs_label_3.setInputName("subjectDnOrganizations");
    _jspx_th_fs_label_3.doStartTag();
    if (_jspx_th_fs_label_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_3);
    return false;
  }

  /**
   * Text input for subjectDnOrganizations.
   */
  private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_tr_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_5.setPageContext(pageContext);
    _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fs_input_5.setType("text");
    _jspx_th_fs_input_5.setName("subjectDnOrganizations");
    _jspx_th_fs_input_5.doStartTag();
    if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
    return false;
  }

  /**
   * Error line for subjectDnOrganizations.
   */
  private boolean _jspx_meth_fs_error_3(Tag _jspx_th_fs_tr_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_3 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_3.setPageContext(pageContext);
    _jspx_th_fs_error_3.setParent(_jspx_th_fs_tr_6);
    _jspx_th_fs_error_3.setInputName("subjectDnOrganizations");
    _jspx_th_fs_error_3.doStartTag();
    if (_jspx_th_fs_error_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_3);
    return false;
  }

  /**
   * Locality row: label, text input and error line.
   */
  private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_c_otherwise_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_7.setPageContext(pageContext);
    _jspx_th_fs_tr_7.setParent(_jspx_th_c_otherwise_2);
    int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
    if (_jspx_eval_fs_tr_7 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_7, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_7, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_4(_jspx_th_fs_tr_7, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
    return false;
  }

  /**
   * Label for subjectDnLocality.
   */
  private boolean _jspx_meth_fs_label_4(Tag _jspx_th_fs_tr_7, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_4.setPageContext(pageContext);
    _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_label_4.setMessageKey("csr.subjectDnLocality");
    _jspx_th_fs_label_4.setInputName("subjectDnLocality");
    _jspx_th_fs_label_4.doStartTag();
    if (_jspx_th_fs_label_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
    return false;
  }

  /**
   * Text input for subjectDnLocality.
   */
  private boolean _jspx_meth_fs_input_6(Tag _jspx_th_fs_tr_7, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_6 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_6.setPageContext(pageContext);
    _jspx_th_fs_input_6.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_input_6.setType("text");
    _jspx_th_fs_input_6.setName("subjectDnLocality");
    _jspx_th_fs_input_6.doStartTag();
    if (_jspx_th_fs_input_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_6);
    return false;
  }

  /**
   * Error line for subjectDnLocality.
   */
  private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_7, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_4.setPageContext(pageContext);
    _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_7);
    _jspx_th_fs_error_4.setInputName("subjectDnLocality");
    _jspx_th_fs_error_4.doStartTag();
    if (_jspx_th_fs_error_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
    return false;
  }

  /**
   * State or province row: label, text input and error line.
   */
  private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_c_otherwise_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_8.setPageContext(pageContext);
    _jspx_th_fs_tr_8.setParent(_jspx_th_c_otherwise_2);
    int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
    if (_jspx_eval_fs_tr_8 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_8, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_8, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_5(_jspx_th_fs_tr_8, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_8);
    return false;
  }

  /**
   * Label for subjectDnStateOrProvince.
   */
  private boolean _jspx_meth_fs_label_5(Tag _jspx_th_fs_tr_8, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_5 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_5.setPageContext(pageContext);
    _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_8);
    _jspx_th_fs_label_5.setMessageKey("csr.subjectDnStateOrProvince");
    _jspx_th_fs_label_5.setInputName("subjectDnStateOrProvince");
    _jspx_th_fs_label_5.doStartTag();
    if (_jspx_th_fs_label_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
    return false;
  }

  /**
   * Text input for subjectDnStateOrProvince.
   */
  private boolean _jspx_meth_fs_input_7(Tag _jspx_th_fs_tr_8, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_7 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_7.setPageContext(pageContext);
    _jspx_th_fs_input_7.setParent(_jspx_th_fs_tr_8);
    _jspx_th_fs_input_7.setType("text");
    _jspx_th_fs_input_7.setName("subjectDnStateOrProvince");
    _jspx_th_fs_input_7.doStartTag();
    if (_jspx_th_fs_input_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_7);
    return false;
  }

  /**
   * Error line for subjectDnStateOrProvince.
   */
  private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_8, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_5.setPageContext(pageContext);
    _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_8);
    _jspx_th_fs_error_5.setInputName("subjectDnStateOrProvince");
    _jspx_th_fs_error_5.doStartTag();
    if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
    return false;
  }

  /**
   * Country row, the only subject field that uses a select instead of a text input.
   */
  private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_c_otherwise_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_9.setPageContext(pageContext);
    _jspx_th_fs_tr_9.setParent(_jspx_th_c_otherwise_2);
    int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
    if (_jspx_eval_fs_tr_9 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_label_6(_jspx_th_fs_tr_9, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n                ");
        out.write("<td>\n                    ");
        if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_9, pageContext)) return true;
        out.write("\n                    ");
        if (_jspx_meth_fs_error_6(_jspx_th_fs_tr_9, pageContext)) return true;
        out.write("\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
    return false;
  }

  /**
   * Label for subjectDnCountry.
   */
  private boolean _jspx_meth_fs_label_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_6 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_6.setPageContext(pageContext);
    _jspx_th_fs_label_6.setParent(_jspx_th_fs_tr_9);
    _jspx_th_fs_label_6.setMessageKey("csr.subjectDnCountry");
    _jspx_th_fs_label_6.setInputName("subjectDnCountry");
    _jspx_th_fs_label_6.doStartTag();
    if (_jspx_th_fs_label_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_6);
    return false;
  }

  /**
   * Options come from csrForm.subjectDnCountryDropdown. Each option's value is read from the
   * element's isoCode property and its text from displayString. The current selection comes from
   * csrForm.subjectDnCountry, and nullMessageKey is set to common.option.none.
   */
  private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_9, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:select
    SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_value_nullMessageKey_name_labelProperty_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_0.setPageContext(pageContext);
    _jspx_th_fs_select_0.setParent(_jspx_th_fs_tr_9);
    _jspx_th_fs_select_0.setName("subjectDnCountry");
    _jspx_th_fs_select_0.setCollection("${csrForm.subjectDnCountryDropdown}");
    _jspx_th_fs_select_0.setValue("${csrForm.subjectDnCountry}");
    _jspx_th_fs_select_0.setValueProperty("isoCode");
    _jspx_th_fs_select_0.setLabelProperty("displayString");
    _jspx_th_fs_select_0.setNullMessageKey("common.option.none");
    _jspx_th_fs_select_0.doStartTag();
    if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_value_nullMessageKey_name_labelProperty_collection_nobody.reuse(_jspx_th_fs_select_0);
    return false;
  }

  /**
   * Error line for subjectDnCountry under the select.
   */
  private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_6.setPageContext(pageContext);
    _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_9);
    _jspx_th_fs_error_6.setInputName("subjectDnCountry");
    _jspx_th_fs_error_6.doStartTag();
    if (_jspx_th_fs_error_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
    return false;
  }

  /**
   * Spacer ahead of the subject alternative names section, written in both subject branches.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_1(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_1 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_1.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_1.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tableRowSpacer_1.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_1);
    return false;
  }

  /**
   * Header row for the subject alternative names section.
   */
  private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_10.setPageContext(pageContext);
    _jspx_th_fs_tr_10.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_10.setHeader("yes");
    int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
    if (_jspx_eval_fs_tr_10 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_10, pageContext)) return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_10);
    return false;
  }

  /**
   * Writes the csr.subjectAlternativeNames header text.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_10, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_3.setPageContext(pageContext);
    _jspx_th_fmt_message_3.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fmt_message_3.setKey("csr.subjectAlternativeNames");
    _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
  }

  /**
   * Email row. The second cell holds the email input, then a subject-DN checkbox only when
   * subjectDn is empty, then the email error line.
   */
  private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_11.setPageContext(pageContext);
    _jspx_th_fs_tr_11.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
    if (_jspx_eval_fs_tr_11 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_7(_jspx_th_fs_tr_11, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_8(_jspx_th_fs_tr_11, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_c_if_2(_jspx_th_fs_tr_11, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_7(_jspx_th_fs_tr_11, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
    return false;
  }

  /**
   * Label for emailAddress.
   */
  private boolean _jspx_meth_fs_label_7(Tag _jspx_th_fs_tr_11, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_7.setPageContext(pageContext);
    _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fs_label_7.setMessageKey("csr.emailAddress");
    _jspx_th_fs_label_7.setInputName("emailAddress");
    _jspx_th_fs_label_7.doStartTag();
    if (_jspx_th_fs_label_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
    return false;
  }

  /**
   * Text input for emailAddress.
   */
  private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_11, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_8 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_8.setPageContext(pageContext);
    _jspx_th_fs_input_8.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fs_input_8.setType("text");
    _jspx_th_fs_input_8.setName("emailAddress");
    _jspx_th_fs_input_8.doStartTag();
    if (_jspx_th_fs_input_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_8);
    return false;
  }

  /**
   * Writes the subjectDnIncludeEmailAddress label and checkbox only when csrForm.subjectDn is
   * empty, the same case that shows the six separate subject fields.
   */
  private boolean _jspx_meth_c_if_2(Tag _jspx_th_fs_tr_11, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:if
    IfTag _jspx_th_c_if_2 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_2.setPageContext(pageContext);
    _jspx_th_c_if_2.setParent(_jspx_th_fs_tr_11);
    _jspx_th_c_if_2.setTest("${empty csrForm.subjectDn}");
    int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
    if (_jspx_eval_c_if_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_fs_label_8(_jspx_th_c_if_2, pageContext)) return true;
        out.write("\n                ");
        if (_jspx_meth_fs_input_9(_jspx_th_c_if_2, pageContext)) return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_c_if_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_if_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
    return false;
  }

  /**
   * Label for the subjectDnIncludeEmailAddress checkbox, placed in the email cell rather than a
   * cell of its own.
   */
  private boolean _jspx_meth_fs_label_8(Tag _jspx_th_c_if_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_8.setPageContext(pageContext);
    _jspx_th_fs_label_8.setParent(_jspx_th_c_if_2);
    _jspx_th_fs_label_8.setMessageKey("csr.subjectDnIncludeEmailAddress");
    _jspx_th_fs_label_8.setInputName("subjectDnIncludeEmailAddress");
    _jspx_th_fs_label_8.doStartTag();
    if (_jspx_th_fs_label_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
    return false;
  }

  /**
   * Checkbox named subjectDnIncludeEmailAddress.
   */
  private boolean _jspx_meth_fs_input_9(Tag _jspx_th_c_if_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_9.setPageContext(pageContext);
    _jspx_th_fs_input_9.setParent(_jspx_th_c_if_2);
    _jspx_th_fs_input_9.setType("checkbox");
    _jspx_th_fs_input_9.setName("subjectDnIncludeEmailAddress");
    _jspx_th_fs_input_9.doStartTag();
    if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_9);
    return false;
  }

  /**
   * Error line for emailAddress, written after the optional checkbox.
   */
  private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_11, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_7.setPageContext(pageContext);
    _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fs_error_7.setInputName("emailAddress");
    _jspx_th_fs_error_7.doStartTag();
    if (_jspx_th_fs_error_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
    return false;
  }

  /**
   * Domain names row: label with a title, textarea with a placeholder, and error line.
   */
  private boolean _jspx_meth_fs_tr_12(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_12.setPageContext(pageContext);
    _jspx_th_fs_tr_12.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
    if (_jspx_eval_fs_tr_12 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_9(_jspx_th_fs_tr_12, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_textarea_1(_jspx_th_fs_tr_12, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_8(_jspx_th_fs_tr_12, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
    return false;
  }

  /**
   * Uses csr.san.placeholder as titleKey, the same key the textarea below uses for its
   * placeholder.
   */
  private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_12, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_9.setPageContext(pageContext);
    _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_label_9.setMessageKey("csr.domainNames");
    _jspx_th_fs_label_9.setInputName("domainNames");
    _jspx_th_fs_label_9.setTitleKey("csr.san.placeholder");
    _jspx_th_fs_label_9.doStartTag();
    if (_jspx_th_fs_label_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
    return false;
  }

  /**
   * Two rows by forty columns for domainNames, with the placeholder text from csr.san.placeholder.
   */
  private boolean _jspx_meth_fs_textarea_1(Tag _jspx_th_fs_tr_12, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:textarea
    TextareaTag _jspx_th_fs_textarea_1 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.get(TextareaTag.class);
    _jspx_th_fs_textarea_1.setPageContext(pageContext);
    _jspx_th_fs_textarea_1.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_textarea_1.setName("domainNames");
    _jspx_th_fs_textarea_1.setPlaceholderMessageKey("csr.san.placeholder");
    _jspx_th_fs_textarea_1.setRows(2);
    _jspx_th_fs_textarea_1.setColumns(40);
    _jspx_th_fs_textarea_1.doStartTag();
    if (_jspx_th_fs_textarea_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_textarea_rows_placeholderMessageKey_name_columns_nobody.reuse(_jspx_th_fs_textarea_1);
    return false;
  }

  /**
   * Error line for domainNames.
   */
  private boolean _jspx_meth_fs_error_8(Tag _jspx_th_fs_tr_12, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_8 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_8.setPageContext(pageContext);
    _jspx_th_fs_error_8.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_error_8.setInputName("domainNames");
    _jspx_th_fs_error_8.doStartTag();
    if (_jspx_th_fs_error_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_8);
    return false;
  }

  /**
   * Header row opening the key usage section.
   */
  private boolean _jspx_meth_fs_tr_13(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_13.setPageContext(pageContext);
    _jspx_th_fs_tr_13.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_13.setHeader("yes");
    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
    if (_jspx_eval_fs_tr_13 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_13, pageContext)) return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_13);
    return false;
  }

  /**
   * Writes the csr.keyUsage header text.
   */
  private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_13, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_4.setPageContext(pageContext);
    _jspx_th_fmt_message_4.setParent(_jspx_th_fs_tr_13);
    _jspx_th_fmt_message_4.setKey("csr.keyUsage");
    _jspx_th_fmt_message_4.doStartTag();
    if (_jspx_th_fmt_message_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
    return false;
  }

  /**
   * Client authentication row: label, checkbox and error line.
   */
  private boolean _jspx_meth_fs_tr_14(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_14.setPageContext(pageContext);
    _jspx_th_fs_tr_14.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
    if (_jspx_eval_fs_tr_14 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_10(_jspx_th_fs_tr_14, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_14, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_9(_jspx_th_fs_tr_14, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_14);
    return false;
  }

  /**
   * Label for keyUsageClientAuth.
   */
  private boolean _jspx_meth_fs_label_10(Tag _jspx_th_fs_tr_14, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_10 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_10.setPageContext(pageContext);
    _jspx_th_fs_label_10.setParent(_jspx_th_fs_tr_14);
    _jspx_th_fs_label_10.setMessageKey("csr.keyUsage.keyUsageClientAuth");
    _jspx_th_fs_label_10.setInputName("keyUsageClientAuth");
    _jspx_th_fs_label_10.doStartTag();
    if (_jspx_th_fs_label_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_10);
    return false;
  }

  /**
   * Checkbox named keyUsageClientAuth.
   */
  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_14, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_10.setPageContext(pageContext);
    _jspx_th_fs_input_10.setParent(_jspx_th_fs_tr_14);
    _jspx_th_fs_input_10.setType("checkbox");
    _jspx_th_fs_input_10.setName("keyUsageClientAuth");
    _jspx_th_fs_input_10.doStartTag();
    if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_10);
    return false;
  }

  /**
   * Error line for keyUsageClientAuth.
   */
  private boolean _jspx_meth_fs_error_9(Tag _jspx_th_fs_tr_14, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_9 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_9.setPageContext(pageContext);
    _jspx_th_fs_error_9.setParent(_jspx_th_fs_tr_14);
    _jspx_th_fs_error_9.setInputName("keyUsageClientAuth");
    _jspx_th_fs_error_9.doStartTag();
    if (_jspx_th_fs_error_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_9);
    return false;
  }

  /**
   * Server authentication row: label, checkbox and error line.
   */
  private boolean _jspx_meth_fs_tr_15(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_15.setPageContext(pageContext);
    _jspx_th_fs_tr_15.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
    if (_jspx_eval_fs_tr_15 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_11(_jspx_th_fs_tr_15, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_15, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_10(_jspx_th_fs_tr_15, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_15);
    return false;
  }

  /**
   * Label for keyUsageServerAuth.
   */
  private boolean _jspx_meth_fs_label_11(Tag _jspx_th_fs_tr_15, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_11.setPageContext(pageContext);
    _jspx_th_fs_label_11.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_label_11.setMessageKey("csr.keyUsage.keyUsageServerAuth");
    _jspx_th_fs_label_11.setInputName("keyUsageServerAuth");
    _jspx_th_fs_label_11.doStartTag();
    if (_jspx_th_fs_label_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_11);
    return false;
  }

  /**
   * Checkbox named keyUsageServerAuth.
   */
  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_15, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_11.setPageContext(pageContext);
    _jspx_th_fs_input_11.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_input_11.setType("checkbox");
    _jspx_th_fs_input_11.setName("keyUsageServerAuth");
    _jspx_th_fs_input_11.doStartTag();
    if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_11);
    return false;
  }

  /**
   * Error line for keyUsageServerAuth.
   */
  private boolean _jspx_meth_fs_error_10(Tag _jspx_th_fs_tr_15, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_10 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_10.setPageContext(pageContext);
    _jspx_th_fs_error_10.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_error_10.setInputName("keyUsageServerAuth");
    _jspx_th_fs_error_10.doStartTag();
    if (_jspx_th_fs_error_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_10);
    return false;
  }

  /**
   * Data signing row: label, checkbox and error line.
   */
  private boolean _jspx_meth_fs_tr_16(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_16 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_16.setPageContext(pageContext);
    _jspx_th_fs_tr_16.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_16 = _jspx_th_fs_tr_16.doStartTag();
    if (_jspx_eval_fs_tr_16 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_12(_jspx_th_fs_tr_16, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_12(_jspx_th_fs_tr_16, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_11(_jspx_th_fs_tr_16, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_16.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_16);
    return false;
  }

  /**
   * Label for keyUsageDataSigning.
   */
  private boolean _jspx_meth_fs_label_12(Tag _jspx_th_fs_tr_16, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_12.setPageContext(pageContext);
    _jspx_th_fs_label_12.setParent(_jspx_th_fs_tr_16);
    _jspx_th_fs_label_12.setMessageKey("csr.keyUsage.keyUsageDataSigning");
    _jspx_th_fs_label_12.setInputName("keyUsageDataSigning");
    _jspx_th_fs_label_12.doStartTag();
    if (_jspx_th_fs_label_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_12);
    return false;
  }

  /**
   * Checkbox named keyUsageDataSigning.
   */
  private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_tr_16, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_12.setPageContext(pageContext);
    _jspx_th_fs_input_12.setParent(_jspx_th_fs_tr_16);
    _jspx_th_fs_input_12.setType("checkbox");
    _jspx_th_fs_input_12.setName("keyUsageDataSigning");
    _jspx_th_fs_input_12.doStartTag();
    if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_12);
    return false;
  }

  /**
   * Error line for keyUsageDataSigning.
   */
  private boolean _jspx_meth_fs_error_11(Tag _jspx_th_fs_tr_16, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_11 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_11.setPageContext(pageContext);
    _jspx_th_fs_error_11.setParent(_jspx_th_fs_tr_16);
    _jspx_th_fs_error_11.setInputName("keyUsageDataSigning");
    _jspx_th_fs_error_11.doStartTag();
    if (_jspx_th_fs_error_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_11);
    return false;
  }

  /**
   * Data encryption row, the only key usage row whose checkbox has a disabled binding.
   */
  private boolean _jspx_meth_fs_tr_17(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_17 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_17.setPageContext(pageContext);
    _jspx_th_fs_tr_17.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_17 = _jspx_th_fs_tr_17.doStartTag();
    if (_jspx_eval_fs_tr_17 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_13(_jspx_th_fs_tr_17, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_13(_jspx_th_fs_tr_17, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_12(_jspx_th_fs_tr_17, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_17.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_17);
    return false;
  }

  /**
   * Label for keyUsageDataEncryption.
   */
  private boolean _jspx_meth_fs_label_13(Tag _jspx_th_fs_tr_17, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_13 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_13.setPageContext(pageContext);
    _jspx_th_fs_label_13.setParent(_jspx_th_fs_tr_17);
    _jspx_th_fs_label_13.setMessageKey("csr.keyUsage.keyUsageDataEncryption");
    _jspx_th_fs_label_13.setInputName("keyUsageDataEncryption");
    _jspx_th_fs_label_13.doStartTag();
    if (_jspx_th_fs_label_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_13);
    return false;
  }

  /**
   * The disabled attribute is bound to keyAlgorithmSupportsEncryption, a scoped attribute looked
   * up by name, not a property of csrForm.
   */
  private boolean _jspx_meth_fs_input_13(Tag _jspx_th_fs_tr_17, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_13 = (InputTag) _jspx_tagPool_fs_input_type_name_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_13.setPageContext(pageContext);
    _jspx_th_fs_input_13.setParent(_jspx_th_fs_tr_17);
    _jspx_th_fs_input_13.setType("checkbox");
    _jspx_th_fs_input_13.setName("keyUsageDataEncryption");
    _jspx_th_fs_input_13.setDisabled("${keyAlgorithmSupportsEncryption}");
    _jspx_th_fs_input_13.doStartTag();
    if (_jspx_th_fs_input_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_disabled_nobody.reuse(_jspx_th_fs_input_13);
    return false;
  }

  /**
   * Error line for keyUsageDataEncryption.
   */
  private boolean _jspx_meth_fs_error_12(Tag _jspx_th_fs_tr_17, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_12 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_12.setPageContext(pageContext);
    _jspx_th_fs_error_12.setParent(_jspx_th_fs_tr_17);
    _jspx_th_fs_error_12.setInputName("keyUsageDataEncryption");
    _jspx_th_fs_error_12.doStartTag();
    if (_jspx_th_fs_error_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_12);
    return false;
  }

  /**
   * Spacer between the key usage checkboxes and the certificate generation section.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_2(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_2 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_2.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_2.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tableRowSpacer_2.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_2);
    return false;
  }

  /**
   * Header row whose text is chosen by the nested c:choose.
   */
  private boolean _jspx_meth_fs_tr_18(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_18 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_18.setPageContext(pageContext);
    _jspx_th_fs_tr_18.setParent(_jspx_th_fs_table_0);
    _jspx_th_fs_tr_18.setHeader("yes");
    int _jspx_eval_fs_tr_18 = _jspx_th_fs_tr_18.doStartTag();
    if (_jspx_eval_fs_tr_18 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">\n            ");
        if (_jspx_meth_c_choose_3(_jspx_th_fs_tr_18, pageContext)) return true;
        out.write("\n        ");
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_18.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_18);
    return false;
  }

  /**
   * Picks the header text with the same containsCsr test used elsewhere on the page.
   */
  private boolean _jspx_meth_c_choose_3(Tag _jspx_th_fs_tr_18, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_3 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_3.setPageContext(pageContext);
    _jspx_th_c_choose_3.setParent(_jspx_th_fs_tr_18);
    int _jspx_eval_c_choose_3 = _jspx_th_c_choose_3.doStartTag();
    if (_jspx_eval_c_choose_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_c_when_3(_jspx_th_c_choose_3, pageContext)) return true;
        out.write("\n                ");
        if (_jspx_meth_c_otherwise_3(_jspx_th_c_choose_3, pageContext)) return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_c_choose_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_3);
    return false;
  }

  /**
   * With containsCsr the header reads csr.certificateGeneration.
   */
  private boolean _jspx_meth_c_when_3(Tag _jspx_th_c_choose_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_3 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_3.setPageContext(pageContext);
    _jspx_th_c_when_3.setParent(_jspx_th_c_choose_3);
    _jspx_th_c_when_3.setTest("${csrForm.containsCsr}");
    int _jspx_eval_c_when_3 = _jspx_th_c_when_3.doStartTag();
    if (_jspx_eval_c_when_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_fmt_message_5(_jspx_th_c_when_3, pageContext)) return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_c_when_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_3);
    return false;
  }

  /**
   * Writes csr.certificateGeneration, the key that fmt_message_9 also uses for its header in the
   * other branch.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_c_when_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_5.setPageContext(pageContext);
    _jspx_th_fmt_message_5.setParent(_jspx_th_c_when_3);
    _jspx_th_fmt_message_5.setKey("csr.certificateGeneration");
    _jspx_th_fmt_message_5.doStartTag();
    if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
    return false;
  }

  /**
   * Without containsCsr the header reads csr.requestCertificate.
   */
  private boolean _jspx_meth_c_otherwise_3(Tag _jspx_th_c_choose_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_3 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_3.setPageContext(pageContext);
    _jspx_th_c_otherwise_3.setParent(_jspx_th_c_choose_3);
    int _jspx_eval_c_otherwise_3 = _jspx_th_c_otherwise_3.doStartTag();
    if (_jspx_eval_c_otherwise_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_fmt_message_6(_jspx_th_c_otherwise_3, pageContext)) return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_c_otherwise_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_3);
    return false;
  }

  /**
   * Writes the csr.requestCertificate header text.
   */
  private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_c_otherwise_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_6.setPageContext(pageContext);
    _jspx_th_fmt_message_6.setParent(_jspx_th_c_otherwise_3);
    _jspx_th_fmt_message_6.setKey("csr.requestCertificate");
    _jspx_th_fmt_message_6.doStartTag();
    if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
    return false;
  }

  /**
   * Signature hash algorithm row: label, select and error line.
   */
  private boolean _jspx_meth_fs_tr_19(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_19 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_19.setPageContext(pageContext);
    _jspx_th_fs_tr_19.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_19 = _jspx_th_fs_tr_19.doStartTag();
    if (_jspx_eval_fs_tr_19 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_14(_jspx_th_fs_tr_19, pageContext)) return true;
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_19, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_13(_jspx_th_fs_tr_19, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_19.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_19);
    return false;
  }

  /**
   * Label for signatureHashAlgorithm, written directly in the first cell.
   */
  private boolean _jspx_meth_fs_label_14(Tag _jspx_th_fs_tr_19, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_14 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_14.setPageContext(pageContext);
    _jspx_th_fs_label_14.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fs_label_14.setMessageKey("csr.signatureHashAlgorithm");
    _jspx_th_fs_label_14.setInputName("signatureHashAlgorithm");
    _jspx_th_fs_label_14.doStartTag();
    if (_jspx_th_fs_label_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_14);
    return false;
  }

  /**
   * Options come from csrForm.signatureHashAlgorithmDropdown and the selection from
   * csrForm.signatureHashAlgorithm. No value or label property is set, so option rendering is left
   * to the select handler.
   */
  private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_19, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:select
    SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_value_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_1.setPageContext(pageContext);
    _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fs_select_1.setName("signatureHashAlgorithm");
    _jspx_th_fs_select_1.setCollection("${csrForm.signatureHashAlgorithmDropdown}");
    _jspx_th_fs_select_1.setValue("${csrForm.signatureHashAlgorithm}");
    _jspx_th_fs_select_1.doStartTag();
    if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_value_name_collection_nobody.reuse(_jspx_th_fs_select_1);
    return false;
  }

  /**
   * Error line for signatureHashAlgorithm.
   */
  private boolean _jspx_meth_fs_error_13(Tag _jspx_th_fs_tr_19, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_13 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_13.setPageContext(pageContext);
    _jspx_th_fs_error_13.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fs_error_13.setInputName("signatureHashAlgorithm");
    _jspx_th_fs_error_13.doStartTag();
    if (_jspx_th_fs_error_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_13);
    return false;
  }

  /**
   * Chooses between a fixed hidden enrollment method and the two enrollment radios.
   */
  private boolean _jspx_meth_c_choose_4(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_4 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_4.setPageContext(pageContext);
    _jspx_th_c_choose_4.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_c_choose_4 = _jspx_th_c_choose_4.doStartTag();
    if (_jspx_eval_c_choose_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_c_when_4(_jspx_th_c_choose_4, pageContext)) return true;
        out.write("\n        ");
        if (_jspx_meth_c_otherwise_4(_jspx_th_c_choose_4, pageContext)) return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_choose_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_4);
    return false;
  }

  /**
   * With containsCsr only the hidden input below is written and no new table row.
   */
  private boolean _jspx_meth_c_when_4(Tag _jspx_th_c_choose_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_4 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_4.setPageContext(pageContext);
    _jspx_th_c_when_4.setParent(_jspx_th_c_choose_4);
    _jspx_th_c_when_4.setTest("${csrForm.containsCsr}");
    int _jspx_eval_c_when_4 = _jspx_th_c_when_4.doStartTag();
    if (_jspx_eval_c_when_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_fs_input_14(_jspx_th_c_when_4, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_when_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_4);
    return false;
  }

  /**
   * Hidden enrollmentMethod set to csrForm.emGenCert. The confirm function reads it through
   * radioValue and so sees the generate-certificate value, which leads to the listener
   * confirmation.
   */
  private boolean _jspx_meth_fs_input_14(Tag _jspx_th_c_when_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_14 = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_14.setPageContext(pageContext);
    _jspx_th_fs_input_14.setParent(_jspx_th_c_when_4);
    _jspx_th_fs_input_14.setType("hidden");
    _jspx_th_fs_input_14.setName("enrollmentMethod");
    _jspx_th_fs_input_14.setValue("${csrForm.emGenCert}");
    _jspx_th_fs_input_14.doStartTag();
    if (_jspx_th_fs_input_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_14);
    return false;
  }

  /**
   * Writes the registering-authority radio row, the generate-certificate radio row, a spacer and
   * the certificate generation header.
   */
  private boolean _jspx_meth_c_otherwise_4(Tag _jspx_th_c_choose_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_4 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_4.setPageContext(pageContext);
    _jspx_th_c_otherwise_4.setParent(_jspx_th_c_choose_4);
    int _jspx_eval_c_otherwise_4 = _jspx_th_c_otherwise_4.doStartTag();
    if (_jspx_eval_c_otherwise_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_fs_tr_20(_jspx_th_c_otherwise_4, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_21(_jspx_th_c_otherwise_4, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tableRowSpacer_3(_jspx_th_c_otherwise_4, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_tr_22(_jspx_th_c_otherwise_4, pageContext)) return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_otherwise_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_4);
    return false;
  }

  /**
   * Registering-authority row: the radio and its label share one cell that spans both columns.
   */
  private boolean _jspx_meth_fs_tr_20(Tag _jspx_th_c_otherwise_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_20 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_20.setPageContext(pageContext);
    _jspx_th_fs_tr_20.setParent(_jspx_th_c_otherwise_4);
    int _jspx_eval_fs_tr_20 = _jspx_th_fs_tr_20.doStartTag();
    if (_jspx_eval_fs_tr_20 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td colspan=\"2\">\n                    ");
        if (_jspx_meth_fs_input_15(_jspx_th_fs_tr_20, pageContext)) return true;
        out.write("\n                    ");
        // The plain label element's for attribute must match the radio id registeringAuthority so
        // that clicking the text selects the radio.
        out.write("<label for=\"registeringAuthority\">\n                        ");
        if (_jspx_meth_fmt_message_7(_jspx_th_fs_tr_20, pageContext)) return true;
        out.write("\n                    ");
        out.write("</label>\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_20.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_20);
    return false;
  }

  /**
   * Radio with value csrForm.emGenCsr, the only use of that property. The script has no constant
   * for it; any value other than EM_GEN_CERT disables the generation fields. Clicking it reruns
   * changeEnrollmentMethod.
   */
  private boolean _jspx_meth_fs_input_15(Tag _jspx_th_fs_tr_20, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_15.setPageContext(pageContext);
    _jspx_th_fs_input_15.setParent(_jspx_th_fs_tr_20);
    _jspx_th_fs_input_15.setType("radio");
    _jspx_th_fs_input_15.setId("registeringAuthority");
    _jspx_th_fs_input_15.setName("enrollmentMethod");
    _jspx_th_fs_input_15.setValue("${csrForm.emGenCsr}");
    _jspx_th_fs_input_15.setOnClick("changeEnrollmentMethod()");
    _jspx_th_fs_input_15.doStartTag();
    if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_15);
    return false;
  }

  /**
   * Text for the registering-authority radio label.
   */
  private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_tr_20, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_7.setPageContext(pageContext);
    _jspx_th_fmt_message_7.setParent(_jspx_th_fs_tr_20);
    _jspx_th_fmt_message_7.setKey("csr.enrollmentMethod.registeringAuthority");
    _jspx_th_fmt_message_7.doStartTag();
    if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
    return false;
  }

  /**
   * Generate-certificate row: radio plus a label that embeds the validity days field.
   */
  private boolean _jspx_meth_fs_tr_21(Tag _jspx_th_c_otherwise_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_21 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_21.setPageContext(pageContext);
    _jspx_th_fs_tr_21.setParent(_jspx_th_c_otherwise_4);
    int _jspx_eval_fs_tr_21 = _jspx_th_fs_tr_21.doStartTag();
    if (_jspx_eval_fs_tr_21 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<td colspan=\"2\">\n                    ");
        if (_jspx_meth_fs_input_16(_jspx_th_fs_tr_21, pageContext)) return true;
        out.write("\n                    ");
        out.write("<label for=\"generateCertificate\">\n                        ");
        if (_jspx_meth_fmt_message_8(_jspx_th_fs_tr_21, pageContext)) return true;
        out.write("\n                    ");
        out.write("</label>\n                ");
        out.write("</td>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_21.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_21);
    return false;
  }

  /**
   * Radio with value csrForm.emGenCert; clicking it reruns changeEnrollmentMethod, which enables
   * the generation fields.
   */
  private boolean _jspx_meth_fs_input_16(Tag _jspx_th_fs_tr_21, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_16 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_16.setPageContext(pageContext);
    _jspx_th_fs_input_16.setParent(_jspx_th_fs_tr_21);
    _jspx_th_fs_input_16.setType("radio");
    _jspx_th_fs_input_16.setName("enrollmentMethod");
    _jspx_th_fs_input_16.setId("generateCertificate");
    _jspx_th_fs_input_16.setValue("${csrForm.emGenCert}");
    _jspx_th_fs_input_16.setOnClick("changeEnrollmentMethod()");
    _jspx_th_fs_input_16.doStartTag();
    if (_jspx_th_fs_input_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_16);
    return false;
  }

  /**
   * Formats csr.enrollmentMethod.generateCertificate with one argument. The handler takes a body
   * so the nested fmt:param can register that argument.
   */
  private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_fs_tr_21, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_8 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
    _jspx_th_fmt_message_8.setPageContext(pageContext);
    _jspx_th_fmt_message_8.setParent(_jspx_th_fs_tr_21);
    _jspx_th_fmt_message_8.setKey("csr.enrollmentMethod.generateCertificate");
    int _jspx_eval_fmt_message_8 = _jspx_th_fmt_message_8.doStartTag();
    if (_jspx_eval_fmt_message_8 != Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_8 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fmt_message_8.setBodyContent((BodyContent) out);
        _jspx_th_fmt_message_8.doInitBody();
      }
      do {
        out.write("\n                            ");
        if (_jspx_meth_fmt_param_1(_jspx_th_fmt_message_8, pageContext)) return true;
        out.write("\n                        ");
        int evalDoAfterBody = _jspx_th_fmt_message_8.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fmt_message_8 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_8);
    return false;
  }

  /**
   * This fmt:param has no value attribute, so its value is its buffered body: the markup of the
   * validity days input written below. The input therefore appears inside the localized sentence.
   */
  private boolean _jspx_meth_fmt_param_1(Tag _jspx_th_fmt_message_8, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:param
    ParamTag _jspx_th_fmt_param_1 = (ParamTag) _jspx_tagPool_fmt_param.get(ParamTag.class);
    _jspx_th_fmt_param_1.setPageContext(pageContext);
    _jspx_th_fmt_param_1.setParent(_jspx_th_fmt_message_8);
    int _jspx_eval_fmt_param_1 = _jspx_th_fmt_param_1.doStartTag();
    if (_jspx_eval_fmt_param_1 != Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_param_1 != Tag.EVAL_BODY_INCLUDE) {
        // Pushing a body here captures the input markup instead of writing it directly into the
        // label.
        out = pageContext.pushBody();
        _jspx_th_fmt_param_1.setBodyContent((BodyContent) out);
        _jspx_th_fmt_param_1.doInitBody();
      }
      do {
        out.write("\n                                ");
        if (_jspx_meth_fs_input_17(_jspx_th_fmt_param_1, pageContext)) return true;
        out.write("\n                            ");
        int evalDoAfterBody = _jspx_th_fmt_param_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fmt_param_1 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fmt_param_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_param.reuse(_jspx_th_fmt_param_1);
    return false;
  }

  /**
   * Four-character text input for certificateValidityDays. Its parent is the fmt:param, so its
   * markup becomes the message argument.
   */
  private boolean _jspx_meth_fs_input_17(Tag _jspx_th_fmt_param_1, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_17 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_17.setPageContext(pageContext);
    _jspx_th_fs_input_17.setParent(_jspx_th_fmt_param_1);
    _jspx_th_fs_input_17.setType("text");
    _jspx_th_fs_input_17.setName("certificateValidityDays");
    _jspx_th_fs_input_17.setSize("4");
    _jspx_th_fs_input_17.doStartTag();
    if (_jspx_th_fs_input_17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_17);
    return false;
  }

  /**
   * Spacer between the enrollment radios and the certificate generation header.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_3(Tag _jspx_th_c_otherwise_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_3 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_3.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_3.setParent(_jspx_th_c_otherwise_4);
    _jspx_th_fs_tableRowSpacer_3.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_3);
    return false;
  }

  /**
   * Header row for the certificate generation settings that follow.
   */
  private boolean _jspx_meth_fs_tr_22(Tag _jspx_th_c_otherwise_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_22 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_22.setPageContext(pageContext);
    _jspx_th_fs_tr_22.setParent(_jspx_th_c_otherwise_4);
    _jspx_th_fs_tr_22.setHeader("yes");
    int _jspx_eval_fs_tr_22 = _jspx_th_fs_tr_22.doStartTag();
    if (_jspx_eval_fs_tr_22 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_9(_jspx_th_fs_tr_22, pageContext)) return true;
        out.write("</th>\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_22.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_22);
    return false;
  }

  /**
   * Writes csr.certificateGeneration, the same key used in the containsCsr header branch.
   */
  private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_fs_tr_22, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_9 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(pageContext);
    _jspx_th_fmt_message_9.setParent(_jspx_th_fs_tr_22);
    _jspx_th_fmt_message_9.setKey("csr.certificateGeneration");
    _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * Certificate name row, always written; the script disables certificateName whenever enrollment
   * is not EM_GEN_CERT.
   */
  private boolean _jspx_meth_fs_tr_23(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_23 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_23.setPageContext(pageContext);
    _jspx_th_fs_tr_23.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_23 = _jspx_th_fs_tr_23.doStartTag();
    if (_jspx_eval_fs_tr_23 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_15(_jspx_th_fs_tr_23, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_18(_jspx_th_fs_tr_23, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_14(_jspx_th_fs_tr_23, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_23.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_23.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_23);
    return false;
  }

  /**
   * Label text from csr.enrollmentMethod.certificateGeneration.certificatePolicyName for the
   * certificateName input.
   */
  private boolean _jspx_meth_fs_label_15(Tag _jspx_th_fs_tr_23, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_15 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_15.setPageContext(pageContext);
    _jspx_th_fs_label_15.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_label_15.setMessageKey("csr.enrollmentMethod.certificateGeneration.certificatePolicyName");
    _jspx_th_fs_label_15.setInputName("certificateName");
    _jspx_th_fs_label_15.doStartTag();
    if (_jspx_th_fs_label_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_15);
    return false;
  }

  /**
   * Text input named certificateName, referenced by document.csrForm.certificateName in the
   * script.
   */
  private boolean _jspx_meth_fs_input_18(Tag _jspx_th_fs_tr_23, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_18 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_18.setPageContext(pageContext);
    _jspx_th_fs_input_18.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_input_18.setType("text");
    _jspx_th_fs_input_18.setName("certificateName");
    _jspx_th_fs_input_18.doStartTag();
    if (_jspx_th_fs_input_18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_18);
    return false;
  }

  /**
   * Error line for certificateName.
   */
  private boolean _jspx_meth_fs_error_14(Tag _jspx_th_fs_tr_23, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_14 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_14.setPageContext(pageContext);
    _jspx_th_fs_error_14.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_error_14.setInputName("certificateName");
    _jspx_th_fs_error_14.doStartTag();
    if (_jspx_th_fs_error_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_14);
    return false;
  }

  /**
   * Labels row, with the label cell vertically centred beside the tag input.
   */
  private boolean _jspx_meth_fs_tr_24(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_24 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_24.setPageContext(pageContext);
    _jspx_th_fs_tr_24.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_24 = _jspx_th_fs_tr_24.doStartTag();
    if (_jspx_eval_fs_tr_24 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td style=\"vertical-align: middle\">\n            ");
        if (_jspx_meth_fs_label_16(_jspx_th_fs_tr_24, pageContext)) return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_19(_jspx_th_fs_tr_24, pageContext)) return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_15(_jspx_th_fs_tr_24, pageContext)) return true;
        out.write("\n          ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_24.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_24.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_24);
    return false;
  }

  /**
   * Label for labels with useJqx set to true.
   */
  private boolean _jspx_meth_fs_label_16(Tag _jspx_th_fs_tr_24, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_16 = (LabelTag) _jspx_tagPool_fs_label_useJqx_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_16.setPageContext(pageContext);
    _jspx_th_fs_label_16.setParent(_jspx_th_fs_tr_24);
    _jspx_th_fs_label_16.setUseJqx(true);
    _jspx_th_fs_label_16.setMessageKey("common.labels");
    _jspx_th_fs_label_16.setInputName("labels");
    _jspx_th_fs_label_16.doStartTag();
    if (_jspx_th_fs_label_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_useJqx_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_16);
    return false;
  }

  /**
   * Text input named labels with tagIt set. The script toggles document.csrForm.labels together
   * with the jQuery elements it selects by class.
   */
  private boolean _jspx_meth_fs_input_19(Tag _jspx_th_fs_tr_24, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_19 = (InputTag) _jspx_tagPool_fs_input_type_tagIt_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_19.setPageContext(pageContext);
    _jspx_th_fs_input_19.setParent(_jspx_th_fs_tr_24);
    _jspx_th_fs_input_19.setType("text");
    _jspx_th_fs_input_19.setName("labels");
    _jspx_th_fs_input_19.setTagIt("true");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_tagIt_name_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

  /**
   * Error line for labels.
   */
  private boolean _jspx_meth_fs_error_15(Tag _jspx_th_fs_tr_24, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_15 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_15.setPageContext(pageContext);
    _jspx_th_fs_error_15.setParent(_jspx_th_fs_tr_24);
    _jspx_th_fs_error_15.setInputName("labels");
    _jspx_th_fs_error_15.doStartTag();
    if (_jspx_th_fs_error_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_15);
    return false;
  }

  /**
   * With containsCsr, writes a row holding the validity-days sentence, because the
   * generate-certificate radio that normally embeds it is not rendered.
   */
  private boolean _jspx_meth_c_if_3(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:if
    IfTag _jspx_th_c_if_3 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_3.setPageContext(pageContext);
    _jspx_th_c_if_3.setParent(_jspx_th_fs_table_0);
    _jspx_th_c_if_3.setTest("${csrForm.containsCsr}");
    int _jspx_eval_c_if_3 = _jspx_th_c_if_3.doStartTag();
    if (_jspx_eval_c_if_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_25(_jspx_th_c_if_3, pageContext)) return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_if_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_if_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_3);
    return false;
  }

  /**
   * One cell spanning both columns holds the formatted sentence.
   */
  private boolean _jspx_meth_fs_tr_25(Tag _jspx_th_c_if_3, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_25 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_25.setPageContext(pageContext);
    _jspx_th_fs_tr_25.setParent(_jspx_th_c_if_3);
    int _jspx_eval_fs_tr_25 = _jspx_th_fs_tr_25.doStartTag();
    if (_jspx_eval_fs_tr_25 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td colspan=\"2\">\n                ");
        if (_jspx_meth_fmt_message_10(_jspx_th_fs_tr_25, pageContext)) return true;
        out.write("\n            ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_25.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_25.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_25);
    return false;
  }

  /**
   * Same key as fmt_message_8. Only one of the two is written per request, so the
   * certificateValidityDays input is never duplicated.
   */
  private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_fs_tr_25, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_10 = (MessageTag) _jspx_tagPool_fmt_message_key.get(MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(pageContext);
    _jspx_th_fmt_message_10.setParent(_jspx_th_fs_tr_25);
    _jspx_th_fmt_message_10.setKey("csr.enrollmentMethod.generateCertificate");
    int _jspx_eval_fmt_message_10 = _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_eval_fmt_message_10 != Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_message_10 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fmt_message_10.setBodyContent((BodyContent) out);
        _jspx_th_fmt_message_10.doInitBody();
      }
      do {
        out.write("\n                    ");
        if (_jspx_meth_fmt_param_2(_jspx_th_fmt_message_10, pageContext)) return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_fmt_message_10.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fmt_message_10 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fmt_message_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * Body-valued param like fmt_param_1; the input markup written inside it becomes the message
   * argument.
   */
  private boolean _jspx_meth_fmt_param_2(Tag _jspx_th_fmt_message_10, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:param
    ParamTag _jspx_th_fmt_param_2 = (ParamTag) _jspx_tagPool_fmt_param.get(ParamTag.class);
    _jspx_th_fmt_param_2.setPageContext(pageContext);
    _jspx_th_fmt_param_2.setParent(_jspx_th_fmt_message_10);
    int _jspx_eval_fmt_param_2 = _jspx_th_fmt_param_2.doStartTag();
    if (_jspx_eval_fmt_param_2 != Tag.SKIP_BODY) {
      if (_jspx_eval_fmt_param_2 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fmt_param_2.setBodyContent((BodyContent) out);
        _jspx_th_fmt_param_2.doInitBody();
      }
      do {
        out.write("\n                        ");
        if (_jspx_meth_fs_input_20(_jspx_th_fmt_param_2, pageContext)) return true;
        out.write("\n                    ");
        int evalDoAfterBody = _jspx_th_fmt_param_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fmt_param_2 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fmt_param_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_param.reuse(_jspx_th_fmt_param_2);
    return false;
  }

  /**
   * Same name and size as fs_input_17. The containsCsr test decides which of the two ends up on
   * the page.
   */
  private boolean _jspx_meth_fs_input_20(Tag _jspx_th_fmt_param_2, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_20 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_20.setPageContext(pageContext);
    _jspx_th_fs_input_20.setParent(_jspx_th_fmt_param_2);
    _jspx_th_fs_input_20.setType("text");
    _jspx_th_fs_input_20.setName("certificateValidityDays");
    _jspx_th_fs_input_20.setSize("4");
    _jspx_th_fs_input_20.doStartTag();
    if (_jspx_th_fs_input_20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_20);
    return false;
  }

  /**
   * CA key pair row. The first cell holds the generation-method control and its label, the second
   * either a note or the caKeyPair select.
   */
  private boolean _jspx_meth_fs_tr_26(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_26 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_26.setPageContext(pageContext);
    _jspx_th_fs_tr_26.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_26 = _jspx_th_fs_tr_26.doStartTag();
    if (_jspx_eval_fs_tr_26 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_c_choose_5(_jspx_th_fs_tr_26, pageContext)) return true;
        out.write("\n            ");
        // This label's for attribute targets localCaKeyPair, which only exists as a radio when
        // containsCsr is false.
        out.write("<label for=\"localCaKeyPair\">\n                ");
        if (_jspx_meth_fmt_message_11(_jspx_th_fs_tr_26, pageContext)) return true;
        out.write("\n            ");
        out.write("</label>\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_c_choose_6(_jspx_th_fs_tr_26, pageContext)) return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_26.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_26.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_26);
    return false;
  }

  /**
   * Chooses between a hidden generation method and the localCaKeyPair radio.
   */
  private boolean _jspx_meth_c_choose_5(Tag _jspx_th_fs_tr_26, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_5 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_5.setPageContext(pageContext);
    _jspx_th_c_choose_5.setParent(_jspx_th_fs_tr_26);
    int _jspx_eval_c_choose_5 = _jspx_th_c_choose_5.doStartTag();
    if (_jspx_eval_c_choose_5 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_c_when_5(_jspx_th_c_choose_5, pageContext)) return true;
        out.write("\n                ");
        if (_jspx_meth_c_otherwise_5(_jspx_th_c_choose_5, pageContext)) return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_c_choose_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_5);
    return false;
  }

  /**
   * With containsCsr the generation method is fixed by a hidden input rather than a radio.
   */
  private boolean _jspx_meth_c_when_5(Tag _jspx_th_c_choose_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_5 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_5.setPageContext(pageContext);
    _jspx_th_c_when_5.setParent(_jspx_th_c_choose_5);
    _jspx_th_c_when_5.setTest("${csrForm.containsCsr}");
    int _jspx_eval_c_when_5 = _jspx_th_c_when_5.doStartTag();
    if (_jspx_eval_c_when_5 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_fs_input_21(_jspx_th_c_when_5, pageContext)) return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_c_when_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_5);
    return false;
  }

  /**
   * Hidden certificateGenerationMethod set to csrForm.cgmCaSign. It is the single element that
   * makes the script's radio loop skip its body.
   */
  private boolean _jspx_meth_fs_input_21(Tag _jspx_th_c_when_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_21 = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_21.setPageContext(pageContext);
    _jspx_th_fs_input_21.setParent(_jspx_th_c_when_5);
    _jspx_th_fs_input_21.setType("hidden");
    _jspx_th_fs_input_21.setName("certificateGenerationMethod");
    _jspx_th_fs_input_21.setValue("${csrForm.cgmCaSign}");
    _jspx_th_fs_input_21.doStartTag();
    if (_jspx_th_fs_input_21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_21);
    return false;
  }

  /**
   * Without containsCsr a CA-sign radio is offered instead.
   */
  private boolean _jspx_meth_c_otherwise_5(Tag _jspx_th_c_choose_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_5 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_5.setPageContext(pageContext);
    _jspx_th_c_otherwise_5.setParent(_jspx_th_c_choose_5);
    int _jspx_eval_c_otherwise_5 = _jspx_th_c_otherwise_5.doStartTag();
    if (_jspx_eval_c_otherwise_5 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_fs_input_22(_jspx_th_c_otherwise_5, pageContext)) return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_c_otherwise_5.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_5);
    return false;
  }

  /**
   * The radio's disabled attribute is bound to an empty caKeyPairDropdown, the same condition
   * under which the script disables this radio and checks selfSign. Clicking it reruns
   * changeCertificateGenerationMethod.
   */
  private boolean _jspx_meth_fs_input_22(Tag _jspx_th_c_otherwise_5, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_22 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_22.setPageContext(pageContext);
    _jspx_th_fs_input_22.setParent(_jspx_th_c_otherwise_5);
    _jspx_th_fs_input_22.setType("radio");
    _jspx_th_fs_input_22.setId("localCaKeyPair");
    _jspx_th_fs_input_22.setName("certificateGenerationMethod");
    _jspx_th_fs_input_22.setValue("${csrForm.cgmCaSign}");
    _jspx_th_fs_input_22.setDisabled("${empty csrForm.caKeyPairDropdown}");
    _jspx_th_fs_input_22.setOnClick("changeCertificateGenerationMethod()");
    _jspx_th_fs_input_22.doStartTag();
    if (_jspx_th_fs_input_22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_22);
    return false;
  }

  /**
   * Text for the label that targets the localCaKeyPair radio.
   */
  private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_fs_tr_26, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_11 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(pageContext);
    _jspx_th_fmt_message_11.setParent(_jspx_th_fs_tr_26);
    _jspx_th_fmt_message_11.setKey("csr.certificateGenerationMethod.localCAKeyPair");
    _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * Chooses between a note and the key pair select, by whether csrForm.caKeyPairDropdown is empty.
   */
  private boolean _jspx_meth_c_choose_6(Tag _jspx_th_fs_tr_26, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_6 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_6.setPageContext(pageContext);
    _jspx_th_c_choose_6.setParent(_jspx_th_fs_tr_26);
    int _jspx_eval_c_choose_6 = _jspx_th_c_choose_6.doStartTag();
    if (_jspx_eval_c_choose_6 != Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_c_when_6(_jspx_th_c_choose_6, pageContext)) return true;
        out.write("\n                ");
        if (_jspx_meth_c_otherwise_6(_jspx_th_c_choose_6, pageContext)) return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_c_choose_6.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_choose_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_6);
    return false;
  }

  /**
   * With no key pairs to offer, a label with csr.enrollmentType.localCAKeyPair text is written
   * instead of a select.
   */
  private boolean _jspx_meth_c_when_6(Tag _jspx_th_c_choose_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_6 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_6.setPageContext(pageContext);
    _jspx_th_c_when_6.setParent(_jspx_th_c_choose_6);
    _jspx_th_c_when_6.setTest("${empty csrForm.caKeyPairDropdown}");
    int _jspx_eval_c_when_6 = _jspx_th_c_when_6.doStartTag();
    if (_jspx_eval_c_when_6 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        out.write("<label for=\"localCaKeyPair\">\n                        ");
        if (_jspx_meth_fmt_message_12(_jspx_th_c_when_6, pageContext)) return true;
        out.write("\n                    ");
        out.write("</label>\n                ");
        int evalDoAfterBody = _jspx_th_c_when_6.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_when_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_6);
    return false;
  }

  /**
   * Note text shown when the key pair list is empty.
   */
  private boolean _jspx_meth_fmt_message_12(Tag _jspx_th_c_when_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_12 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_12.setPageContext(pageContext);
    _jspx_th_fmt_message_12.setParent(_jspx_th_c_when_6);
    _jspx_th_fmt_message_12.setKey("csr.enrollmentType.localCAKeyPair");
    _jspx_th_fmt_message_12.doStartTag();
    if (_jspx_th_fmt_message_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
    return false;
  }

  /**
   * With at least one key pair, the caKeyPair select is written.
   */
  private boolean _jspx_meth_c_otherwise_6(Tag _jspx_th_c_choose_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_6 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_6.setPageContext(pageContext);
    _jspx_th_c_otherwise_6.setParent(_jspx_th_c_choose_6);
    int _jspx_eval_c_otherwise_6 = _jspx_th_c_otherwise_6.doStartTag();
    if (_jspx_eval_c_otherwise_6 != Tag.SKIP_BODY) {
      do {
        out.write("\n                    ");
        if (_jspx_meth_fs_select_2(_jspx_th_c_otherwise_6, pageContext)) return true;
        out.write("\n                ");
        int evalDoAfterBody = _jspx_th_c_otherwise_6.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_6);
    return false;
  }

  /**
   * Options come from csrForm.caKeyPairDropdown, with text from displayName and values from
   * referenceId. The selection comes from csrForm.caKeyPair and editFunction names getLinkUrl. The
   * script enables this select only for EM_GEN_CERT combined with CGM_CA_SIGN.
   */
  private boolean _jspx_meth_fs_select_2(Tag _jspx_th_c_otherwise_6, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:select
    SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_value_name_labelProperty_editFunction_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_2.setPageContext(pageContext);
    _jspx_th_fs_select_2.setParent(_jspx_th_c_otherwise_6);
    _jspx_th_fs_select_2.setName("caKeyPair");
    _jspx_th_fs_select_2.setCollection("${csrForm.caKeyPairDropdown}");
    _jspx_th_fs_select_2.setLabelProperty("displayName");
    _jspx_th_fs_select_2.setValueProperty("referenceId");
    _jspx_th_fs_select_2.setEditFunction("getLinkUrl");
    _jspx_th_fs_select_2.setValue("${csrForm.caKeyPair}");
    _jspx_th_fs_select_2.doStartTag();
    if (_jspx_th_fs_select_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_value_name_labelProperty_editFunction_collection_nobody.reuse(_jspx_th_fs_select_2);
    return false;
  }

  /**
   * Test is the negation of containsCsr, so the self-signed row appears exactly when the
   * generation radios are real radios.
   */
  private boolean _jspx_meth_c_if_4(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  c:if
    IfTag _jspx_th_c_if_4 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_4.setPageContext(pageContext);
    _jspx_th_c_if_4.setParent(_jspx_th_fs_table_0);
    _jspx_th_c_if_4.setTest("${!csrForm.containsCsr}");
    int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
    if (_jspx_eval_c_if_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_27(_jspx_th_c_if_4, pageContext)) return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_if_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_c_if_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_4);
    return false;
  }

  /**
   * Self-signed row: the radio and its label share a cell spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_27(Tag _jspx_th_c_if_4, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_27 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_27.setPageContext(pageContext);
    _jspx_th_fs_tr_27.setParent(_jspx_th_c_if_4);
    int _jspx_eval_fs_tr_27 = _jspx_th_fs_tr_27.doStartTag();
    if (_jspx_eval_fs_tr_27 != Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td colspan=\"2\">\n                ");
        if (_jspx_meth_fs_input_23(_jspx_th_fs_tr_27, pageContext)) return true;
        out.write("\n                    ");
        // The for attribute must match the selfSign radio id so that clicking the text selects it.
        out.write("<label for=\"selfSign\">\n                        ");
        if (_jspx_meth_fmt_message_13(_jspx_th_fs_tr_27, pageContext)) return true;
        out.write("\n                    ");
        out.write("</label>\n            ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_27.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
    }
    if (_jspx_th_fs_tr_27.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_27);
    return false;
  }

  /**
   * Radio with value csrForm.cgmSelfSign. The script checks it when no CA key pairs exist, and
   * clicking it reruns changeCertificateGenerationMethod, which disables caKeyPair.
   */
  private boolean _jspx_meth_fs_input_23(Tag _jspx_th_fs_tr_27, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_23 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_23.setPageContext(pageContext);
    _jspx_th_fs_input_23.setParent(_jspx_th_fs_tr_27);
    _jspx_th_fs_input_23.setType("radio");
    _jspx_th_fs_input_23.setId("selfSign");
    _jspx_th_fs_input_23.setName("certificateGenerationMethod");
    _jspx_th_fs_input_23.setValue("${csrForm.cgmSelfSign}");
    _jspx_th_fs_input_23.setOnClick("changeCertificateGenerationMethod()");
    _jspx_th_fs_input_23.doStartTag();
    if (_jspx_th_fs_input_23.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_23);
    return false;
  }

  /**
   * Text for the self-signed certificate radio label.
   */
  private boolean _jspx_meth_fmt_message_13(Tag _jspx_th_fs_tr_27, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_13 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_13.setPageContext(pageContext);
    _jspx_th_fmt_message_13.setParent(_jspx_th_fs_tr_27);
    _jspx_th_fmt_message_13.setKey("csr.certificateGenerationMethod.selfSignedCert");
    _jspx_th_fmt_message_13.doStartTag();
    if (_jspx_th_fmt_message_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_13);
    return false;
  }

  /**
   * Footer holding the Next button. Its body may be buffered like the page body, and is popped
   * before doEndTag.
   */
  private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:footer
    FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
    _jspx_th_fs_footer_0.setPageContext(pageContext);
    _jspx_th_fs_footer_0.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
    if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
      if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
        _jspx_th_fs_footer_0.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_button_0(_jspx_th_fs_footer_0, pageContext)) return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
      } while (true);
      if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
    return false;
  }

  /**
   * The Next button targets generateCSR.do with onSubmit set to
   * confirmWebAdminRestartWithSelfSigned(). For example, with the generate-certificate radio
   * selected, the listener confirmation runs first. With the registering-authority radio selected,
   * the function returns true without asking.
   */
  private boolean _jspx_meth_fs_button_0(Tag _jspx_th_fs_footer_0, PageContext pageContext)
          throws Throwable {
    JspWriter out = pageContext.getOut();
    //  fs:button
    ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(pageContext);
    _jspx_th_fs_button_0.setParent(_jspx_th_fs_footer_0);
    _jspx_th_fs_button_0.setAction("generateCSR.do");
    _jspx_th_fs_button_0.setMessageKey("common.button.next");
    _jspx_th_fs_button_0.setAccessKey("common.accessKey.next");
    _jspx_th_fs_button_0.setOnSubmit("confirmWebAdminRestartWithSelfSigned()");
    _jspx_th_fs_button_0.doStartTag();
    if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }
}
