package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders the form rows for converting an XML node: digest algorithm, signature policy, encoder
 * and charset encoder selects, a multiple-values checkbox, a required delimiter field, and the
 * header row of the header-filters table. Each tag handler is borrowed from the pool that matches
 * its set of attributes and goes back to that same pool.
 */
public class taskConvertXmlNode_jsp extends HttpJspBase {
  // <fmt:message>
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();

  // <fs:tr>
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool();

  // <fs:tr>
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();

  // <fs:label>
  private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();

  // <fs:input>
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();

  // <fs:error>
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();

  // <fs:label>
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();

  // <fs:select>
  private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody = new TagHandlerPool();

  // <fs:select>
  private TagHandlerPool _jspx_tagPool_fs_select_name_collection_nobody = new TagHandlerPool();

  // <fs:input>
  private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new TagHandlerPool();


  /**
   * Writes the digest-algorithm row inside the section tag passed in as parent. Returns true only
   * when some tag asked to skip the rest of the page. Every caller must then stop writing and
   * return true itself, so the skip reaches the page's top level.
   */
  private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_10.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
    // The cells are written only if doStartTag asks for the body. With SKIP_BODY the row still
    // gets doEndTag, but it has no label, select or error cell.
    if (_jspx_eval_fs_tr_10 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        // A true result from a nested tag means the page is being skipped. Returning at once
        // leaves the closing </td> and the rest of the row unwritten.
        if (_jspx_meth_fs_label_8((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_3((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_4((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_10, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        // The body is written again as long as doAfterBody returns EVAL_BODY_AGAIN. Any other
        // value ends the loop, so a tag that always returned EVAL_BODY_AGAIN would never finish.
        int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // On SKIP_PAGE this returns before reuse, so the handler never goes back to the pool on that
    // path. The early returns inside the loop behave the same way.
    if (_jspx_th_fs_tr_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // Release the handler only after doEndTag has finished. After reuse it may be handed to
    // another caller, so this method must not touch it again.
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
    return false;
  }

  private boolean _jspx_meth_fs_label_8(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_label_8.setMessageKey("taskConvertValue.digestAlgorithm");
    // The label, the select and the error tag for this row all use the input name
    // "digestAlgorithm". Renaming one without the others breaks the link between them.
    _jspx_th_fs_label_8.setInputName("digestAlgorithm");
    _jspx_th_fs_label_8.doStartTag();
    if (_jspx_th_fs_label_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
    return false;
  }

  private boolean _jspx_meth_fs_select_3(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_select_3.setName("digestAlgorithm");
    // The collection is passed as an unevaluated EL string. Whatever null handling applies is up
    // to the select tag when it resolves the expression.
    _jspx_th_fs_select_3.setCollection("${taskConvertXmlNodeForm.digestDropdown}");
    _jspx_th_fs_select_3.doStartTag();
    if (_jspx_th_fs_select_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_3);
    return false;
  }

  private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_10);
    _jspx_th_fs_error_4.setInputName("digestAlgorithm");
    _jspx_th_fs_error_4.doStartTag();
    if (_jspx_th_fs_error_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
    return false;
  }

  /**
   * Writes the signature-policy row. Unlike the other select rows, it has no error tag, so a
   * validation message for "signaturePolicy" is not shown next to this field.
   */
  private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_11.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
    if (_jspx_eval_fs_tr_11 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_9((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_4((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_11, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
    return false;
  }

  private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_11);
    // The label points at "signaturePolicy", which matches the name set on the select in the same
    // row.
    _jspx_th_fs_label_9.setMessageKey("taskConvertValue.signaturePolicy");
    _jspx_th_fs_label_9.setInputName("signaturePolicy");
    _jspx_th_fs_label_9.doStartTag();
    if (_jspx_th_fs_label_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
    return false;
  }

  private boolean _jspx_meth_fs_select_4(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_11);
    _jspx_th_fs_select_4.setName("signaturePolicy");
    _jspx_th_fs_select_4.setCollection("${taskConvertXmlNodeForm.sigPolicyDropdown}");
    // Unlike the other selects, this one names the value and label properties and an edit link
    // prefix. The other selects leave these unset.
    _jspx_th_fs_select_4.setValueProperty("name");
    _jspx_th_fs_select_4.setLabelProperty("displayName");
    _jspx_th_fs_select_4.setEditHref("/showXmlSignature.do?name=");
    // The "empty" operator in EL is true for null and for an empty collection. So the select is
    // disabled whether sigPolicyDropdown is missing or has no entries.
    _jspx_th_fs_select_4.setDisabled("${empty taskConvertXmlNodeForm.sigPolicyDropdown}");
    _jspx_th_fs_select_4.doStartTag();
    if (_jspx_th_fs_select_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_fs_select_4);
    return false;
  }

  private boolean _jspx_meth_fs_tr_12(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_12.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
    if (_jspx_eval_fs_tr_12 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_10((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_12, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_5((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_12, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_5((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_12, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
    return false;
  }

  private boolean _jspx_meth_fs_label_10(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_10 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_10.setParent(_jspx_th_fs_tr_12);
    // The label's message key and input name, the select and the error tag all refer to "encoder".
    // They need to change together.
    _jspx_th_fs_label_10.setMessageKey("taskConvertValue.encoder");
    _jspx_th_fs_label_10.setInputName("encoder");
    _jspx_th_fs_label_10.doStartTag();
    if (_jspx_th_fs_label_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_10);
    return false;
  }

  private boolean _jspx_meth_fs_select_5(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_5 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_5.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_select_5.setName("encoder");
    _jspx_th_fs_select_5.setCollection("${taskConvertXmlNodeForm.encoderDropdown}");
    _jspx_th_fs_select_5.doStartTag();
    if (_jspx_th_fs_select_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_5);
    return false;
  }

  private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_12);
    _jspx_th_fs_error_5.setInputName("encoder");
    _jspx_th_fs_error_5.doStartTag();
    if (_jspx_th_fs_error_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
    return false;
  }

  private boolean _jspx_meth_fs_tr_13(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_13.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_13.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
    if (_jspx_eval_fs_tr_13 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_11((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_13, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_select_6((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_13, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_6((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_13, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_13);
    return false;
  }

  private boolean _jspx_meth_fs_label_11(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_11.setParent(_jspx_th_fs_tr_13);
    // The same rule applies here with "charsetEncoder" across the label, the select and the error
    // tag.
    _jspx_th_fs_label_11.setMessageKey("taskConvertValue.charsetEncoder");
    _jspx_th_fs_label_11.setInputName("charsetEncoder");
    _jspx_th_fs_label_11.doStartTag();
    if (_jspx_th_fs_label_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_11);
    return false;
  }

  private boolean _jspx_meth_fs_select_6(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:select
    SelectTag _jspx_th_fs_select_6 = (SelectTag) _jspx_tagPool_fs_select_name_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_6.setParent(_jspx_th_fs_tr_13);
    _jspx_th_fs_select_6.setName("charsetEncoder");
    _jspx_th_fs_select_6.setCollection("${taskConvertXmlNodeForm.charsetEncoderDropdown}");
    _jspx_th_fs_select_6.doStartTag();
    if (_jspx_th_fs_select_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_name_collection_nobody.reuse(_jspx_th_fs_select_6);
    return false;
  }

  private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_13);
    _jspx_th_fs_error_6.setInputName("charsetEncoder");
    _jspx_th_fs_error_6.doStartTag();
    if (_jspx_th_fs_error_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
    return false;
  }

  private boolean _jspx_meth_fs_tr_14(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_14.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_14.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
    if (_jspx_eval_fs_tr_14 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // A single cell spans three columns, because this row holds only the checkbox and its
        // caption.
        out.write("<td class=\"nowrap\" colspan=\"3\">\n          ");
        if (_jspx_meth_fs_input_29((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_14, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fmt_message_24((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_14, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_14);
    return false;
  }

  private boolean _jspx_meth_fs_input_29(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:input
    InputTag _jspx_th_fs_input_29 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_29.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_29.setParent(_jspx_th_fs_tr_14);
    _jspx_th_fs_input_29.setType("checkbox");
    _jspx_th_fs_input_29.setName("multipleValues");
    // The click handler is the script call "changeOperation()" given as a plain string. The page
    // that contains this row has to define that function.
    _jspx_th_fs_input_29.setOnClick("changeOperation()");
    _jspx_th_fs_input_29.doStartTag();
    if (_jspx_th_fs_input_29.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_29);
    return false;
  }

  private boolean _jspx_meth_fmt_message_24(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fmt:message
    MessageTag _jspx_th_fmt_message_24 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_24.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_24.setParent(_jspx_th_fs_tr_14);
    // The caption comes from the message bundle under this key. Renaming the key here means the
    // bundle entry has to be renamed as well.
    _jspx_th_fmt_message_24.setKey("taskConvertValue.multipleValues");
    _jspx_th_fmt_message_24.doStartTag();
    if (_jspx_th_fmt_message_24.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_24);
    return false;
  }

  private boolean _jspx_meth_fs_tr_15(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_15 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_15.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_15.setParent(_jspx_th_fs_section_1);
    int _jspx_eval_fs_tr_15 = _jspx_th_fs_tr_15.doStartTag();
    if (_jspx_eval_fs_tr_15 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_label_12((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_15, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td class=\"nowrap\">\n          ");
        if (_jspx_meth_fs_input_30((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_15, _jspx_page_context))
          return true;
        out.write("\n          ");
        if (_jspx_meth_fs_error_7((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_15, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_15.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_15);
    return false;
  }

  private boolean _jspx_meth_fs_label_12(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:label
    LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_12.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_label_12.setMessageKey("taskConvertValue.delimiter");
    // Of these labels, only the delimiter label is marked required. For that reason it uses the
    // pool keyed with the extra "required" attribute.
    _jspx_th_fs_label_12.setRequired("yes");
    _jspx_th_fs_label_12.setInputName("delimiter");
    _jspx_th_fs_label_12.doStartTag();
    if (_jspx_th_fs_label_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_12);
    return false;
  }

  private boolean _jspx_meth_fs_input_30(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:input
    InputTag _jspx_th_fs_input_30 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_30.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_30.setParent(_jspx_th_fs_tr_15);
    _jspx_th_fs_input_30.setType("text");
    _jspx_th_fs_input_30.setName("delimiter");
    // The size is passed as the string "8", not as a number. Here that means a text box about
    // eight characters wide.
    _jspx_th_fs_input_30.setSize("8");
    _jspx_th_fs_input_30.doStartTag();
    if (_jspx_th_fs_input_30.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_30);
    return false;
  }

  private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fs:error
    ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_15);
    // Shows any validation message stored for "delimiter", so it must match the input name set on
    // the delimiter field.
    _jspx_th_fs_error_7.setInputName("delimiter");
    _jspx_th_fs_error_7.doStartTag();
    if (_jspx_th_fs_error_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
    return false;
  }

  /**
   * The header-filters caption is a direct child of the section, not of a row, so it is written
   * outside any table cell that fs:tr produces.
   */
  private boolean _jspx_meth_fmt_message_25(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // fmt:message
    MessageTag _jspx_th_fmt_message_25 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_25.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_25.setParent(_jspx_th_fs_section_1);
    _jspx_th_fmt_message_25.setKey("taskConvertValue.headerFilters");
    _jspx_th_fmt_message_25.doStartTag();
    if (_jspx_th_fmt_message_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_25);
    return false;
  }

  /**
   * Writes the header row of the header-filters table. The first narrow cell holds a checkbox,
   * followed by four message headings, five columns in all.
   */
  private boolean _jspx_meth_fs_tr_16(Tag _jspx_th_fs_section_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // fs:tr
    TrTag _jspx_th_fs_tr_16 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_16.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_16.setParent(_jspx_th_fs_section_1);
    // Header rows come from their own pool, separate from plain rows. A handler that had setHeader
    // called never returns to the pool used by plain rows.
    _jspx_th_fs_tr_16.setHeader("yes");
    int _jspx_eval_fs_tr_16 = _jspx_th_fs_tr_16.doStartTag();
    if (_jspx_eval_fs_tr_16 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th width=\"18\">\n          ");
        if (_jspx_meth_fs_checkbox_0((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n        ");
        // No whitespace is written between <th> and the message, so the heading text sits directly
        // inside the cell.
        out.write("<th>");
        if (_jspx_meth_fmt_message_26((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_27((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_28((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th class=\"center\">\n          ");
        if (_jspx_meth_fmt_message_29((javax.servlet.jsp.tagext.Tag) _jspx_th_fs_tr_16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_16.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_16.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_16);
    return false;
  }
}
