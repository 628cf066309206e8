package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders table rows of the taskConvertXmlNode form from the taskConvertXmlNodeForm bean, read
 * through EL strings that the tags evaluate. Each helper returns true when a tag ended with
 * SKIP_PAGE. Every caller then returns true at once, so nothing more is written for the rest of
 * the page.
 */
public class taskConvertXmlNode_jsp extends HttpJspBase {
  /**
   * Handlers are pooled by tag and attribute set. A handler from one pool is always given the same
   * attributes, so every value it kept from its last use is overwritten. A tag that sets a
   * different set of attributes needs its own pool, as the required label and the two select
   * variants show.
   */
  private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_select_name_collection_nobody = new TagHandlerPool();

  /**
   * Writes the PARENT option of the operation radio group.
   */
  private boolean _jspx_meth_fs_input_25(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_html_checkbox_0 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    // setPageContext and setParent must be called before doStartTag. The parent is what lets a
    // handler reach the tag it is nested in.
    _jspx_th_html_checkbox_0.setPageContext(pageContext);
    _jspx_th_html_checkbox_0.setParent(parent);
    // Both radio buttons share the name "operation", so a browser submits only one of PARENT or
    // PSEUDONYM. The ids must stay distinct within the page.
    _jspx_th_html_checkbox_0.setId("parent");
    _jspx_th_html_checkbox_0.setType("radio");
    _jspx_th_html_checkbox_0.setName("operation");
    _jspx_th_html_checkbox_0.setValue("PARENT");
    _jspx_th_html_checkbox_0.setOnClick("changeOperation()");
    _jspx_th_html_checkbox_0.doStartTag();
    // A handler goes back to its pool only after a normal end. On SKIP_PAGE it is not reused and
    // true is passed up to the caller.
    if (_jspx_th_html_checkbox_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_html_checkbox_0);
    return false;
  }

  private boolean _jspx_meth_fmt_message_21(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    MessageTag _jspx_th_bean_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_bean_message_1.setPageContext(pageContext);
    _jspx_th_bean_message_1.setParent(parent);
    // The key is looked up in the resource bundle for the current locale.
    _jspx_th_bean_message_1.setKey("taskConvertValue.parent");
    _jspx_th_bean_message_1.doStartTag();
    if (_jspx_th_bean_message_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_bean_message_1);
    return false;
  }

  /**
   * Writes the PSEUDONYM option of the operation radio group.
   */
  private boolean _jspx_meth_fs_input_26(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_html_checkbox_2 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_html_checkbox_2.setPageContext(pageContext);
    _jspx_th_html_checkbox_2.setParent(parent);
    // Same group as the PARENT radio. Giving this one another name would let both be selected at
    // once and both be submitted.
    _jspx_th_html_checkbox_2.setId("pseudonym");
    _jspx_th_html_checkbox_2.setType("radio");
    _jspx_th_html_checkbox_2.setName("operation");
    _jspx_th_html_checkbox_2.setValue("PSEUDONYM");
    _jspx_th_html_checkbox_2.setOnClick("changeOperation()");
    _jspx_th_html_checkbox_2.doStartTag();
    if (_jspx_th_html_checkbox_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_html_checkbox_2);
    return false;
  }

  private boolean _jspx_meth_fmt_message_22(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    MessageTag _jspx_th_bean_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_bean_message_3.setPageContext(pageContext);
    _jspx_th_bean_message_3.setParent(parent);
    _jspx_th_bean_message_3.setKey("taskConvertValue.pseudonym");
    _jspx_th_bean_message_3.doStartTag();
    if (_jspx_th_bean_message_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_bean_message_3);
    return false;
  }

  /**
   * Row holding the encryption policy label and its select.
   */
  private boolean _jspx_meth_fs_tr_5(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_0 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_0.setPageContext(pageContext);
    _jspx_th_ib_tr_0.setParent(parent);
    int _jspx_eval_ib_tr_0 = _jspx_th_ib_tr_0.doStartTag();
    // The body is written only when doStartTag does not return SKIP_BODY.
    if (_jspx_eval_ib_tr_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_4(_jspx_th_ib_tr_0, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_select_0(_jspx_th_ib_tr_0, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        // The body is written again while doAfterBody returns EVAL_BODY_AGAIN. Any other result
        // ends the loop, and doEndTag runs next.
        int evalDoAfterBody = _jspx_th_ib_tr_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_0);
    return false;
  }

  private boolean _jspx_meth_fs_label_4(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_0.setPageContext(pageContext);
    _jspx_th_ib_label_0.setParent(parent);
    _jspx_th_ib_label_0.setMessageKey("taskConvertValue.encryptionPolicy");
    _jspx_th_ib_label_0.setInputName("encryptionPolicy");
    _jspx_th_ib_label_0.doStartTag();
    if (_jspx_th_ib_label_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_0);
    return false;
  }

  private boolean _jspx_meth_fs_select_0(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    SelectTag _jspx_th_ib_select_name_label_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_ib_select_name_label_0.setPageContext(pageContext);
    _jspx_th_ib_select_name_label_0.setParent(parent);
    _jspx_th_ib_select_name_label_0.setName("encryptionPolicy");
    // The options come from encPolicyDropdown. Each option's value is its name property and its
    // visible text is its displayName.
    _jspx_th_ib_select_name_label_0.setCollection("${taskConvertXmlNodeForm.encPolicyDropdown}");
    _jspx_th_ib_select_name_label_0.setValueProperty("name");
    _jspx_th_ib_select_name_label_0.setLabelProperty("displayName");
    _jspx_th_ib_select_name_label_0.setEditHref("/showXmlEncryptionPolicy.do?name=");
    // EL "empty" is true for a null or empty collection, so the select is disabled exactly when
    // there is nothing to pick. A disabled field is not submitted with the form.
    _jspx_th_ib_select_name_label_0.setDisabled("${empty taskConvertXmlNodeForm.encPolicyDropdown}");
    _jspx_th_ib_select_name_label_0.doStartTag();
    if (_jspx_th_ib_select_name_label_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_ib_select_name_label_0);
    return false;
  }

  /**
   * Row holding the decryption policy label and its select.
   */
  private boolean _jspx_meth_fs_tr_6(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_1.setPageContext(pageContext);
    _jspx_th_ib_tr_1.setParent(parent);
    int _jspx_eval_ib_tr_1 = _jspx_th_ib_tr_1.doStartTag();
    if (_jspx_eval_ib_tr_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_5(_jspx_th_ib_tr_1, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n          ");
        if (_jspx_meth_fs_select_1(_jspx_th_ib_tr_1, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_ib_tr_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_1);
    return false;
  }

  private boolean _jspx_meth_fs_label_5(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_1.setPageContext(pageContext);
    _jspx_th_ib_label_1.setParent(parent);
    _jspx_th_ib_label_1.setMessageKey("taskConvertValue.decryptionPolicy");
    _jspx_th_ib_label_1.setInputName("decryptionPolicy");
    _jspx_th_ib_label_1.doStartTag();
    if (_jspx_th_ib_label_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_1);
    return false;
  }

  private boolean _jspx_meth_fs_select_1(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    SelectTag _jspx_th_ib_select_name_label_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_ib_select_name_label_1.setPageContext(pageContext);
    _jspx_th_ib_select_name_label_1.setParent(parent);
    _jspx_th_ib_select_name_label_1.setName("decryptionPolicy");
    _jspx_th_ib_select_name_label_1.setCollection("${taskConvertXmlNodeForm.decPolicyDropdown}");
    _jspx_th_ib_select_name_label_1.setValueProperty("name");
    _jspx_th_ib_select_name_label_1.setLabelProperty("displayName");
    _jspx_th_ib_select_name_label_1.setEditHref("/showXmlDecryptionPolicy.do?name=");
    // Same rule as the encryption policy select, tested against decPolicyDropdown.
    _jspx_th_ib_select_name_label_1.setDisabled("${empty taskConvertXmlNodeForm.decPolicyDropdown}");
    _jspx_th_ib_select_name_label_1.doStartTag();
    if (_jspx_th_ib_select_name_label_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_ib_select_name_label_1);
    return false;
  }

  private boolean _jspx_meth_c_if_2(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    // Both conditional blocks draw from one pool because each one sets only test.
    IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_0.setPageContext(pageContext);
    _jspx_th_c_if_0.setParent(parent);
    // The algorithm row and the key row are both written only when the form holds a non-empty
    // symmetricKey. With a null or empty key, neither row is written, and neither are their error
    // messages.
    _jspx_th_c_if_0.setTest("${!empty taskConvertXmlNodeForm.symmetricKey}");
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_7(_jspx_th_c_if_0, pageContext))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_tr_8(_jspx_th_c_if_0, pageContext))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * Row for the encryption algorithm select and its error. It is only reached inside the
   * symmetricKey check.
   */
  private boolean _jspx_meth_fs_tr_7(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_2.setPageContext(pageContext);
    _jspx_th_ib_tr_2.setParent(parent);
    int _jspx_eval_ib_tr_2 = _jspx_th_ib_tr_2.doStartTag();
    if (_jspx_eval_ib_tr_2 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_label_6(_jspx_th_ib_tr_2, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_select_2(_jspx_th_ib_tr_2, pageContext))
          return true;
        out.write("\n            ");
        // The error for encryptionAlgorithm goes in the same cell as its select. Its inputName is
        // the same as the select's name.
        if (_jspx_meth_fs_error_1(_jspx_th_ib_tr_2, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_ib_tr_2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_2);
    return false;
  }

  private boolean _jspx_meth_fs_label_6(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    LabelTag _jspx_th_ib_label_2 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_2.setPageContext(pageContext);
    _jspx_th_ib_label_2.setParent(parent);
    _jspx_th_ib_label_2.setMessageKey("taskConvertValue.encryptionAlgorithm");
    _jspx_th_ib_label_2.setInputName("encryptionAlgorithm");
    _jspx_th_ib_label_2.doStartTag();
    if (_jspx_th_ib_label_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_2);
    return false;
  }

  private boolean _jspx_meth_fs_select_2(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    // Uses the pool without value, label, href or disabled attributes, so the options are built
    // from the collection alone.
    SelectTag _jspx_th_ib_select_name_collection_0 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_ib_select_name_collection_0.setPageContext(pageContext);
    _jspx_th_ib_select_name_collection_0.setParent(parent);
    _jspx_th_ib_select_name_collection_0.setName("encryptionAlgorithm");
    _jspx_th_ib_select_name_collection_0.setCollection("${taskConvertXmlNodeForm.encryptionDropdown}");
    _jspx_th_ib_select_name_collection_0.doStartTag();
    if (_jspx_th_ib_select_name_collection_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_ib_select_name_collection_0);
    return false;
  }

  private boolean _jspx_meth_fs_error_1(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    ErrorTag _jspx_th_ib_err_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_ib_err_0.setPageContext(pageContext);
    _jspx_th_ib_err_0.setParent(parent);
    _jspx_th_ib_err_0.setInputName("encryptionAlgorithm");
    _jspx_th_ib_err_0.doStartTag();
    if (_jspx_th_ib_err_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_ib_err_0);
    return false;
  }

  /**
   * Row for the symmetric key text input and its error. It is only reached inside the symmetricKey
   * check.
   */
  private boolean _jspx_meth_fs_tr_8(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_3.setPageContext(pageContext);
    _jspx_th_ib_tr_3.setParent(parent);
    int _jspx_eval_ib_tr_3 = _jspx_th_ib_tr_3.doStartTag();
    if (_jspx_eval_ib_tr_3 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_label_7(_jspx_th_ib_tr_3, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n          ");
        out.write("<td class=\"nowrap\">\n            ");
        if (_jspx_meth_fs_input_27(_jspx_th_ib_tr_3, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_2(_jspx_th_ib_tr_3, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_ib_tr_3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_3);
    return false;
  }

  private boolean _jspx_meth_fs_label_7(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    // Taken from the pool that also sets required, not the one the other labels use.
    LabelTag _jspx_th_ib_label_3 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_ib_label_3.setPageContext(pageContext);
    _jspx_th_ib_label_3.setParent(parent);
    _jspx_th_ib_label_3.setMessageKey("taskConvertValue.symmetricKey");
    // "required" is set only on the label. The key input itself gets no required attribute here.
    _jspx_th_ib_label_3.setRequired("yes");
    _jspx_th_ib_label_3.setInputName("symmetricKey");
    _jspx_th_ib_label_3.doStartTag();
    if (_jspx_th_ib_label_3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_ib_label_3);
    return false;
  }

  private boolean _jspx_meth_fs_input_27(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_ib_input_type_size_name_1 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_ib_input_type_size_name_1.setPageContext(pageContext);
    _jspx_th_ib_input_type_size_name_1.setParent(parent);
    _jspx_th_ib_input_type_size_name_1.setType("text");
    _jspx_th_ib_input_type_size_name_1.setName("symmetricKey");
    // In HTML, size sets the visible width in characters, not a length limit. No maxlength is set,
    // so longer keys can still be typed.
    _jspx_th_ib_input_type_size_name_1.setSize("32");
    _jspx_th_ib_input_type_size_name_1.doStartTag();
    if (_jspx_th_ib_input_type_size_name_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_ib_input_type_size_name_1);
    return false;
  }

  private boolean _jspx_meth_fs_error_2(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    ErrorTag _jspx_th_ib_err_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_ib_err_1.setPageContext(pageContext);
    _jspx_th_ib_err_1.setParent(parent);
    _jspx_th_ib_err_1.setInputName("symmetricKey");
    _jspx_th_ib_err_1.doStartTag();
    if (_jspx_th_ib_err_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_ib_err_1);
    return false;
  }

  private boolean _jspx_meth_c_if_3(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_1.setPageContext(pageContext);
    _jspx_th_c_if_1.setParent(parent);
    // The repeatable row is written only when enableRepeatable evaluates to true.
    _jspx_th_c_if_1.setTest("${taskConvertXmlNodeForm.enableRepeatable}");
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_9(_jspx_th_c_if_1, pageContext))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Row holding the repeatable checkbox, its caption and its error.
   */
  private boolean _jspx_meth_fs_tr_9(Tag parent, PageContext pageContext)
      throws Throwable {
    JspWriter out = pageContext.getOut();

    TrTag _jspx_th_ib_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_ib_tr_4.setPageContext(pageContext);
    _jspx_th_ib_tr_4.setParent(parent);
    int _jspx_eval_ib_tr_4 = _jspx_th_ib_tr_4.doStartTag();
    if (_jspx_eval_ib_tr_4 != Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        // A single cell spans three columns, unlike the two-cell label and value rows above.
        out.write("<td class=\"nowrap\" colspan=\"3\">\n            ");
        if (_jspx_meth_fs_input_28(_jspx_th_ib_tr_4, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fmt_message_23(_jspx_th_ib_tr_4, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_3(_jspx_th_ib_tr_4, pageContext))
          return true;
        out.write("\n          ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_ib_tr_4.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_ib_tr_4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_ib_tr_4);
    return false;
  }

  private boolean _jspx_meth_fs_input_28(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    InputTag _jspx_th_ib_input_type_name_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_ib_input_type_name_0.setPageContext(pageContext);
    _jspx_th_ib_input_type_name_0.setParent(parent);
    // A browser leaves an unchecked checkbox out of the submission entirely. So "repeatable" is
    // missing from the request, not false, when the box is left clear.
    _jspx_th_ib_input_type_name_0.setType("checkbox");
    _jspx_th_ib_input_type_name_0.setName("repeatable");
    _jspx_th_ib_input_type_name_0.doStartTag();
    if (_jspx_th_ib_input_type_name_0.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_ib_input_type_name_0);
    return false;
  }

  private boolean _jspx_meth_fmt_message_23(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    MessageTag _jspx_th_bean_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_bean_message_5.setPageContext(pageContext);
    _jspx_th_bean_message_5.setParent(parent);
    _jspx_th_bean_message_5.setKey("taskConvertValue.repeatable");
    _jspx_th_bean_message_5.doStartTag();
    if (_jspx_th_bean_message_5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_bean_message_5);
    return false;
  }

  private boolean _jspx_meth_fs_error_3(Tag parent, PageContext pageContext)
      throws Throwable {
    pageContext.getOut();

    ErrorTag _jspx_th_ib_err_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_ib_err_2.setPageContext(pageContext);
    _jspx_th_ib_err_2.setParent(parent);
    _jspx_th_ib_err_2.setInputName("repeatable");
    _jspx_th_ib_err_2.doStartTag();
    if (_jspx_th_ib_err_2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_ib_err_2);
    return false;
  }
}
