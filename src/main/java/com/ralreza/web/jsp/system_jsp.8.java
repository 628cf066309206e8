package com.ralreza.web.jsp;

/**
 * Renders part of the system settings form: the SMTP SSL option, SMTP user and password, a
 * test-mail button and the proxy settings. Every helper returns true only when a tag ended with
 * SKIP_PAGE. Callers then return true at once and write nothing more, so the rest of the page is
 * dropped.
 */
public class system_jsp extends org.apache.jasper.runtime.HttpJspBase {

  /**
   * Handlers are pooled per tag class and per exact set of attributes. A handler taken from one
   * pool is therefore only ever given the same setters again, so each attribute is overwritten
   * before every use. A tag use with a different attribute set needs its own pool, not one of
   * these.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr_header = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  /**
   * This is the only pool whose InputTag handlers get setDisabled. Plain inputs come from the
   * other pools and never receive a handler that has a disabled value set.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_autocomplete_nobody = new org.apache.jasper.runtime.TagHandlerPool();
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_nobody = new org.apache.jasper.runtime.TagHandlerPool();

  private boolean _jspx_meth_fs_tr_33(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_33 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_33.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_33.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_33 = _jspx_th_fs_tr_33.doStartTag();
    // SKIP_BODY leaves the row with no cells. Otherwise the body is written, and it is written
    // again each time doAfterBody returns EVAL_BODY_AGAIN.
    if (_jspx_eval_fs_tr_33 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        // A true result means SKIP_PAGE was reached further down. Return without closing the cell
        // or the row.
        if (_jspx_meth_fs_input_18(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("\n            ");
        // The for value must equal the id set on the checkbox in _jspx_meth_fs_input_18. Otherwise
        // clicking the text no longer toggles the box.
        out.write("<label for=\"smtpEnableSsl\">");
        if (_jspx_meth_fmt_message_9(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_select_10(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_24(_jspx_th_fs_tr_33, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_33.doAfterBody();
        // Any result other than EVAL_BODY_AGAIN, such as SKIP_BODY, ends the loop after one pass.
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // SKIP_PAGE from doEndTag means nothing after this tag may be evaluated. Returning true
    // carries that up through every caller. The reuse call below is reached only when the page
    // goes on.
    if (_jspx_th_fs_tr_33.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    // Returns the handler to the pool it came from. A row handler must go back to
    // _jspx_tagPool_fs_tr, never to the header pool.
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_33);
    return false;
  }

  private boolean _jspx_meth_fs_input_18(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_18 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_18.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_18.setParent(_jspx_th_fs_tr_33);
    _jspx_th_fs_input_18.setType("checkbox");
    _jspx_th_fs_input_18.setId("smtpEnableSsl");
    _jspx_th_fs_input_18.setName("smtpEnableSsl");
    // toggleSmtpSslDropdown must exist as a script function on the page. Renaming it on either
    // side silently breaks the checkbox.
    _jspx_th_fs_input_18.setOnClick("toggleSmtpSslDropdown()");
    // The expression is handed to InputTag as text. Under EL, empty is true for null and for an
    // empty collection. That is exactly the case where the select beside this checkbox has no
    // policy to offer.
    _jspx_th_fs_input_18.setDisabled("${empty systemForm.sslInitiationPolicyDropdown}");
    _jspx_th_fs_input_18.doStartTag();
    if (_jspx_th_fs_input_18.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_18);
    return false;
  }

  private boolean _jspx_meth_fmt_message_9(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_9 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent(_jspx_th_fs_tr_33);
    _jspx_th_fmt_message_9.setKey("system.smtpEnableSsl");
    _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  private boolean _jspx_meth_fs_select_10(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:select
    com.ralreza.web.taglib.SelectTag _jspx_th_fs_select_10 = (com.ralreza.web.taglib.SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(com.ralreza.web.taglib.SelectTag.class);
    _jspx_th_fs_select_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_10.setParent(_jspx_th_fs_tr_33);
    // Must match the input name given to _jspx_meth_fs_error_24. Otherwise validation messages for
    // this select are shown nowhere.
    _jspx_th_fs_select_10.setName("smtpSslInitiationPolicy");
    // This reads the same systemForm property that the disabled test on the checkbox checks, so
    // both follow one list.
    _jspx_th_fs_select_10.setCollection("${systemForm.sslInitiationPolicyDropdown}");
    _jspx_th_fs_select_10.setValueProperty("referenceId");
    _jspx_th_fs_select_10.setLabelProperty("displayName");
    // The link ends in "referenceId=", so an id has to be appended to it. The valueProperty set
    // above names referenceId as the option value.
    _jspx_th_fs_select_10.setEditHref("/showSslInitiationPolicy.do?referenceId=");
    _jspx_th_fs_select_10.doStartTag();
    if (_jspx_th_fs_select_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_10);
    return false;
  }

  private boolean _jspx_meth_fs_error_24(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_33, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_24 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_24.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_24.setParent(_jspx_th_fs_tr_33);
    // Only messages for smtpSslInitiationPolicy appear here, directly under the select.
    _jspx_th_fs_error_24.setInputName("smtpSslInitiationPolicy");
    _jspx_th_fs_error_24.doStartTag();
    if (_jspx_th_fs_error_24.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_24);
    return false;
  }

  private boolean _jspx_meth_fs_tr_34(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_34 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_34.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_34.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_34 = _jspx_th_fs_tr_34.doStartTag();
    if (_jspx_eval_fs_tr_34 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_25(_jspx_th_fs_tr_34, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_19(_jspx_th_fs_tr_34, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_25(_jspx_th_fs_tr_34, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_34.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_34.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_34);
    return false;
  }

  private boolean _jspx_meth_fs_label_25(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_34, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_25 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_25.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_25.setParent(_jspx_th_fs_tr_34);
    _jspx_th_fs_label_25.setMessageKey("system.smtpUser");
    _jspx_th_fs_label_25.setInputName("smtpUser");
    _jspx_th_fs_label_25.doStartTag();
    if (_jspx_th_fs_label_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_25);
    return false;
  }

  private boolean _jspx_meth_fs_input_19(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_34, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_19 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_autocomplete_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_19.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_19.setParent(_jspx_th_fs_tr_34);
    _jspx_th_fs_input_19.setType("text");
    // Must match the input name in _jspx_meth_fs_label_25 and _jspx_meth_fs_error_25, so the label
    // and the error text belong to this field.
    _jspx_th_fs_input_19.setName("smtpUser");
    // "new-password" tells browsers not to fill a saved login into the SMTP user field.
    _jspx_th_fs_input_19.setAutocomplete("new-password");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_autocomplete_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

  private boolean _jspx_meth_fs_error_25(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_34, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_25 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_25.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_25.setParent(_jspx_th_fs_tr_34);
    // Only errors recorded for smtpUser are shown in this cell.
    _jspx_th_fs_error_25.setInputName("smtpUser");
    _jspx_th_fs_error_25.doStartTag();
    if (_jspx_th_fs_error_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_25);
    return false;
  }

  private boolean _jspx_meth_fs_tr_35(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_35 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_35.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_35.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_35 = _jspx_th_fs_tr_35.doStartTag();
    if (_jspx_eval_fs_tr_35 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_26(_jspx_th_fs_tr_35, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_20(_jspx_th_fs_tr_35, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_26(_jspx_th_fs_tr_35, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_35.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_35.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_35);
    return false;
  }

  private boolean _jspx_meth_fs_label_26(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_35, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_26 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_26.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_26.setParent(_jspx_th_fs_tr_35);
    _jspx_th_fs_label_26.setMessageKey("system.smtpPassword");
    _jspx_th_fs_label_26.setInputName("smtpPassword");
    _jspx_th_fs_label_26.doStartTag();
    if (_jspx_th_fs_label_26.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_26);
    return false;
  }

  private boolean _jspx_meth_fs_input_20(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_35, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_20 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_20.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_20.setParent(_jspx_th_fs_tr_35);
    // A password type keeps the typed value masked. The name smtpPassword is shared with
    // _jspx_meth_fs_label_26 and _jspx_meth_fs_error_26.
    _jspx_th_fs_input_20.setType("password");
    _jspx_th_fs_input_20.setName("smtpPassword");
    _jspx_th_fs_input_20.doStartTag();
    if (_jspx_th_fs_input_20.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_20);
    return false;
  }

  private boolean _jspx_meth_fs_error_26(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_35, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_26 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_26.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_26.setParent(_jspx_th_fs_tr_35);
    // Only errors recorded for smtpPassword are shown in this cell.
    _jspx_th_fs_error_26.setInputName("smtpPassword");
    _jspx_th_fs_error_26.doStartTag();
    if (_jspx_th_fs_error_26.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_26);
    return false;
  }

  /**
   * Writes the test-mail button straight into the table. It is not wrapped in a row by this
   * method.
   */
  private boolean _jspx_meth_fs_button_0(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_0.setParent(_jspx_th_fs_table_0);
    // The button targets sendTestEmail.do, not the action of the enclosing form.
    _jspx_th_fs_button_0.setAction("sendTestEmail.do");
    _jspx_th_fs_button_0.setMessageKey("system.button.sendTestEmail");
    _jspx_th_fs_button_0.setAccessKey("system.accessKey.sendTestEmail");
    _jspx_th_fs_button_0.doStartTag();
    if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }

  /**
   * The parent can be any enclosing tag. The spacer has no body, so only its start and end tags
   * run.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_2(javax.servlet.jsp.tagext.Tag _jspx_th_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:tableRowSpacer
    com.ralreza.web.taglib.TableRowSpacerTag _jspx_th_fs_tableRowSpacer_2 = (com.ralreza.web.taglib.TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(com.ralreza.web.taglib.TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_tableRowSpacer_2.setParent(_jspx_th_parent);
    _jspx_th_fs_tableRowSpacer_2.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_2);
    return false;
  }

  /**
   * A header row comes from its own pool because it is the only fs:tr use here that calls
   * setHeader.
   */
  private boolean _jspx_meth_fs_tr_36(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_36 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_36.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_36.setParent(_jspx_th_fs_table_0);
    // The header attribute is passed as the string "yes", not as a boolean.
    _jspx_th_fs_tr_36.setHeader("yes");
    int _jspx_eval_fs_tr_36 = _jspx_th_fs_tr_36.doStartTag();
    if (_jspx_eval_fs_tr_36 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // colspan 2 makes the heading span both the label and the field column used by the other
        // rows.
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_10(_jspx_th_fs_tr_36, _jspx_page_context))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_36.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_36.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_36);
    return false;
  }

  private boolean _jspx_meth_fmt_message_10(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_36, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_10 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent(_jspx_th_fs_tr_36);
    // This heading opens the proxy section. The useProxy row and the indented host rows follow it.
    _jspx_th_fmt_message_10.setKey("system.proxySettings");
    _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  private boolean _jspx_meth_fs_tr_37(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_37 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_37.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_37.setParent(_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_37 = _jspx_th_fs_tr_37.doStartTag();
    if (_jspx_eval_fs_tr_37 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // The checkbox and its label share one cell that spans both columns, unlike the
        // label/field rows.
        out.write("<td colspan=\"2\">\n            ");
        if (_jspx_meth_fs_input_21(_jspx_th_fs_tr_37, _jspx_page_context))
          return true;
        out.write("\n            ");
        // The for value must equal the id "useProxy" set in _jspx_meth_fs_input_21.
        out.write("<label for=\"useProxy\">");
        if (_jspx_meth_fmt_message_11(_jspx_th_fs_tr_37, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_37.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_37.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_37);
    return false;
  }

  private boolean _jspx_meth_fs_input_21(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_37, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_21 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_21.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_21.setParent(_jspx_th_fs_tr_37);
    _jspx_th_fs_input_21.setType("checkbox");
    _jspx_th_fs_input_21.setId("useProxy");
    _jspx_th_fs_input_21.setName("useProxy");
    // toggleProxy must exist as a script function on the page. Unlike the SSL checkbox, this one
    // has no disabled expression.
    _jspx_th_fs_input_21.setOnClick("toggleProxy()");
    _jspx_th_fs_input_21.doStartTag();
    if (_jspx_th_fs_input_21.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_21);
    return false;
  }

  private boolean _jspx_meth_fmt_message_11(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_37, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_11 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent(_jspx_th_fs_tr_37);
    _jspx_th_fmt_message_11.setKey("system.proxy.useProxy");
    _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * Takes any parent tag, not only the table, so this row can sit inside another tag.
   */
  private boolean _jspx_meth_fs_tr_38(javax.servlet.jsp.tagext.Tag _jspx_th_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_38 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_38.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_38.setParent(_jspx_th_parent);
    int _jspx_eval_fs_tr_38 = _jspx_th_fs_tr_38.doStartTag();
    if (_jspx_eval_fs_tr_38 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // The 40px left padding indents this label under the useProxy checkbox. nowrap keeps the
        // label text on one line.
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_27(_jspx_th_fs_tr_38, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_22(_jspx_th_fs_tr_38, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_27(_jspx_th_fs_tr_38, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_38.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_38.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_38);
    return false;
  }

  private boolean _jspx_meth_fs_label_27(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_38, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:label
    com.ralreza.web.taglib.LabelTag _jspx_th_fs_label_27 = (com.ralreza.web.taglib.LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(com.ralreza.web.taglib.LabelTag.class);
    _jspx_th_fs_label_27.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_27.setParent(_jspx_th_fs_tr_38);
    _jspx_th_fs_label_27.setMessageKey("system.proxy.host");
    _jspx_th_fs_label_27.setInputName("proxyHost");
    // "yes" makes this label the only one in this section with required set. That is why it comes
    // from its own pool.
    _jspx_th_fs_label_27.setRequired("yes");
    _jspx_th_fs_label_27.doStartTag();
    if (_jspx_th_fs_label_27.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_27);
    return false;
  }

  private boolean _jspx_meth_fs_input_22(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_38, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_22 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_22.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_22.setParent(_jspx_th_fs_tr_38);
    _jspx_th_fs_input_22.setType("text");
    // Must match the input name in _jspx_meth_fs_label_27 and _jspx_meth_fs_error_27.
    _jspx_th_fs_input_22.setName("proxyHost");
    _jspx_th_fs_input_22.doStartTag();
    if (_jspx_th_fs_input_22.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_22);
    return false;
  }

  private boolean _jspx_meth_fs_error_27(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_38, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:error
    com.ralreza.web.taglib.ErrorTag _jspx_th_fs_error_27 = (com.ralreza.web.taglib.ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(com.ralreza.web.taglib.ErrorTag.class);
    _jspx_th_fs_error_27.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_27.setParent(_jspx_th_fs_tr_38);
    // Only errors recorded for proxyHost are shown in this cell.
    _jspx_th_fs_error_27.setInputName("proxyHost");
    _jspx_th_fs_error_27.doStartTag();
    if (_jspx_th_fs_error_27.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_27);
    return false;
  }

  /**
   * Same layout as _jspx_meth_fs_tr_38: an indented label cell, then a cell with the field and its
   * error text.
   */
  private boolean _jspx_meth_fs_tr_39(javax.servlet.jsp.tagext.Tag _jspx_th_parent, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_39 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_39.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_39.setParent(_jspx_th_parent);
    int _jspx_eval_fs_tr_39 = _jspx_th_fs_tr_39.doStartTag();
    if (_jspx_eval_fs_tr_39 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // Uses the same indentation as the proxy host row, so both read as part of the proxy
        // options.
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_28(_jspx_th_fs_tr_39, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_23(_jspx_th_fs_tr_39, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_28(_jspx_th_fs_tr_39, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_39.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_39.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_39);
    return false;
  }

}
