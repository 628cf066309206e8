package com.ralreza.web.jsp;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;

// Compiled page of the convert XML node task: tag-handler pools and the helper methods
// that render the buttons, table rows, checkboxes, inputs and footer.
public class taskConvertXmlNode_jsp extends HttpJspBase {

  /**
   * Each pool holds handlers of one tag class set up with one fixed set of attributes, as the
   * field name lists. A handler taken from a pool only ever gets that same set of setters called
   * on it.
   */
  private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_checkbox_name_master_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool();
  /**
   * Buttons that also set onSubmit have their own pool. A handler that had setOnSubmit called is
   * never handed to a button that leaves it unset.
   */
  private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new TagHandlerPool();

  /**
   * Renders the enable button inside the form. Like every render helper in this class, it returns
   * true when a tag's doEndTag asked to skip the rest of the page. The caller must then return at
   * once without writing more.
   */
  private boolean _jspx_meth_fs_button_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_3 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_3.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_3.setAction(
            "enableConvertValueFilters.do");
    _jspx_th_fs_button_3.setMessageKey(
            "common.button.enable");
    _jspx_th_fs_button_3.setAccessKey("common.accessKey.enable");
    _jspx_th_fs_button_3.doStartTag();
    // After SKIP_PAGE the handler is not returned to its pool. Handlers go back only after a
    // normal end.
    if (_jspx_th_fs_button_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    // The handler goes back to the pool only once doEndTag has run, so the next render gets it
    // after this one is finished with it.
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_3);
    return false;
  }

  /**
   * Renders the disable button inside the form. It uses the same pool and the same attribute set
   * as the enable button.
   */
  private boolean _jspx_meth_fs_button_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_4 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_4.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_4.setAction(
            "disableConvertValueFilters.do");
    _jspx_th_fs_button_4.setMessageKey(
            "common.button.disable");
    _jspx_th_fs_button_4.setAccessKey("common.accessKey.disable");
    _jspx_th_fs_button_4.doStartTag();
    if (_jspx_th_fs_button_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_4);
    return false;
  }

  private boolean _jspx_meth_fs_button_5(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_5 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_5.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_5.setAction(
            "deleteConvertValueFilters.do");
    _jspx_th_fs_button_5.setMessageKey(
            "common.button.remove");
    _jspx_th_fs_button_5.setAccessKey("common.accessKey.remove");
    // Only the delete button passes confirmDelete() as its submit hook. That is why it is drawn
    // from the onSubmit pool and not the plain button pool.
    _jspx_th_fs_button_5.setOnSubmit("confirmDelete()");
    _jspx_th_fs_button_5.doStartTag();
    if (_jspx_th_fs_button_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_5);
    return false;
  }

  /**
   * Renders the new-filter button inside the form, with no submit hook.
   */
  private boolean _jspx_meth_fs_button_6(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_6 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_6.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_button_6.setAction("newConvertValueFilter.do");
    _jspx_th_fs_button_6.setMessageKey("common.button.new");
    _jspx_th_fs_button_6.setAccessKey("common.accessKey.new");
    _jspx_th_fs_button_6.doStartTag();
    if (_jspx_th_fs_button_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_6);
    return false;
  }

  /**
   * Renders a form table at 60% width whose body is the single header row with the select-elements
   * caption.
   */
  private boolean _jspx_meth_fs_table_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:table
    com.ralreza.web.taglib.TableTag _jspx_th_fs_table_2 = (com.ralreza.web.taglib.TableTag) _jspx_tagPool_fs_table_width_form.get(com.ralreza.web.taglib.TableTag.class);
    _jspx_th_fs_table_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_table_2.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_table_2.setForm("yes");
    _jspx_th_fs_table_2.setWidth("60%");
    int _jspx_eval_fs_table_2 = _jspx_th_fs_table_2.doStartTag();
    // SKIP_BODY from doStartTag leaves the table body out. Any other value renders the body at
    // least once.
    if (_jspx_eval_fs_table_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        if (_jspx_meth_fs_tr_19(_jspx_th_fs_table_2, _jspx_page_context))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_table_2.doAfterBody();
        // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN. Any other
        // value ends the loop.
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_table_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_2);
    return false;
  }

  /**
   * Header row holding one cell with the text under taskConvertValue.selectElements.
   */
  private boolean _jspx_meth_fs_tr_19(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_19 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_19.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_19.setParent(_jspx_th_fs_table_2);
    _jspx_th_fs_tr_19.setHeader("yes");
    int _jspx_eval_fs_tr_19 = _jspx_th_fs_tr_19.doStartTag();
    if (_jspx_eval_fs_tr_19 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th>\n          ");
        if (_jspx_meth_fmt_message_31(_jspx_th_fs_tr_19, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_19.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_19.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_19);
    return false;
  }

  private boolean _jspx_meth_fmt_message_31(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_31 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_31.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_31.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fmt_message_31.setKey("taskConvertValue.selectElements");
    _jspx_th_fmt_message_31.doStartTag();
    if (_jspx_th_fmt_message_31.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_31);
    return false;
  }

  /**
   * Looks up taskConvertValue.elementFilters in the message bundle. It takes the enclosing header
   * row as its parent tag.
   */
  private boolean _jspx_meth_fmt_message_32(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_19, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_32 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_32.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_32.setParent(_jspx_th_fs_tr_19);
    _jspx_th_fmt_message_32.setKey("taskConvertValue.elementFilters");
    _jspx_th_fmt_message_32.doStartTag();
    if (_jspx_th_fmt_message_32.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_32);
    return false;
  }

  /**
   * Column header row of the expression list: the master checkbox, the path caption, then a cell
   * with id sourceTypeLabel.
   */
  private boolean _jspx_meth_fs_tr_21(javax.servlet.jsp.tagext.Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_21 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr_header.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_21.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_21.setParent(_jspx_th_fs_table_2);
    _jspx_th_fs_tr_21.setHeader("yes");
    int _jspx_eval_fs_tr_21 = _jspx_th_fs_tr_21.doStartTag();
    if (_jspx_eval_fs_tr_21 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th width=\"18\">\n          ");
        if (_jspx_meth_fs_checkbox_2(_jspx_th_fs_tr_21, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_33(_jspx_th_fs_tr_21, _jspx_page_context))
          return true;
        out.write("</th>\n        ");
        out.write("<th id=\"sourceTypeLabel\">");

        out.write("</th>\n      ");
        int evalDoAfterBody = _jspx_th_fs_tr_21.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_21.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_21);
    return false;
  }

  /**
   * Master checkbox in the column header row.
   */
  private boolean _jspx_meth_fs_checkbox_2(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:checkbox
    com.ralreza.web.taglib.CheckboxTag _jspx_th_fs_checkbox_2 = (com.ralreza.web.taglib.CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_nobody.get(com.ralreza.web.taglib.CheckboxTag.class);
    _jspx_th_fs_checkbox_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_2.setParent(_jspx_th_fs_tr_21);
    // Shares the name selectedExpressions with the checkbox in every data row. setMaster("yes")
    // marks this one as the header box of that group.
    _jspx_th_fs_checkbox_2.setName("selectedExpressions");
    _jspx_th_fs_checkbox_2.setMaster("yes");
    _jspx_th_fs_checkbox_2.doStartTag();
    if (_jspx_th_fs_checkbox_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_name_master_nobody.reuse(_jspx_th_fs_checkbox_2);
    return false;
  }

  private boolean _jspx_meth_fmt_message_33(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_21, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_33 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_33.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_33.setParent(_jspx_th_fs_tr_21);
    _jspx_th_fmt_message_33.setKey("taskConvertValue.path");
    _jspx_th_fmt_message_33.doStartTag();
    if (_jspx_th_fmt_message_33.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_33);
    return false;
  }

  /**
   * Branch of a choose block, taken when taskConvertXmlNodeForm.expressionList is empty. It writes
   * a single row with the empty-list message in place of data rows.
   */
  private boolean _jspx_meth_c_when_2(javax.servlet.jsp.tagext.Tag _jspx_th_c_choose_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    org.apache.taglibs.standard.tag.el.core.WhenTag _jspx_th_c_when_2 = (org.apache.taglibs.standard.tag.el.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.el.core.WhenTag.class);
    _jspx_th_c_when_2.setPageContext(_jspx_page_context);
    _jspx_th_c_when_2.setParent(_jspx_th_c_choose_2);
    // EL empty is true for null as well as for an empty collection. A missing list therefore
    // renders the same as a list with no entries.
    _jspx_th_c_when_2.setTest(
            "${empty taskConvertXmlNodeForm.expressionList}");
    int _jspx_eval_c_when_2 = _jspx_th_c_when_2.doStartTag();
    if (_jspx_eval_c_when_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_fs_tr_22(_jspx_th_c_when_2, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_when_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_c_when_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_2);
    return false;
  }

  private boolean _jspx_meth_fs_tr_22(javax.servlet.jsp.tagext.Tag _jspx_th_c_when_2, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_22 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_22.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_22.setParent(_jspx_th_c_when_2);
    int _jspx_eval_fs_tr_22 = _jspx_th_fs_tr_22.doStartTag();
    if (_jspx_eval_fs_tr_22 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td colspan=\"4\">");
        if (_jspx_meth_fmt_message_34(_jspx_th_fs_tr_22, _jspx_page_context))
          return true;
        out.write("</td>\n          ");
        int evalDoAfterBody = _jspx_th_fs_tr_22.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_22.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_22);
    return false;
  }

  private boolean _jspx_meth_fmt_message_34(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_22, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_34 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);
    _jspx_th_fmt_message_34.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_34.setParent(_jspx_th_fs_tr_22);
    _jspx_th_fmt_message_34.setKey("common.emptyList");
    _jspx_th_fmt_message_34.doStartTag();
    if (_jspx_th_fmt_message_34.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_34);
    return false;
  }

  /**
   * One data row per forEach iteration: a selection checkbox, an editable XPath field and a hidden
   * namespaces field. All three are keyed by the loop's status.index.
   */
  private boolean _jspx_meth_fs_tr_23(javax.servlet.jsp.tagext.Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    com.ralreza.web.taglib.TrTag _jspx_th_fs_tr_23 = (com.ralreza.web.taglib.TrTag) _jspx_tagPool_fs_tr.get(com.ralreza.web.taglib.TrTag.class);
    _jspx_th_fs_tr_23.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_23.setParent(_jspx_th_c_forEach_1);
    int _jspx_eval_fs_tr_23 = _jspx_th_fs_tr_23.doStartTag();
    if (_jspx_eval_fs_tr_23 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n              ");
        out.write("<td>\n                ");
        if (_jspx_meth_fs_checkbox_3(_jspx_th_fs_tr_23, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n              ");
        out.write("</td>\n              ");
        out.write("<td>\n                ");
        if (_jspx_meth_fs_input_31(_jspx_th_fs_tr_23, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n              ");
        out.write("</td>\n              ");
        if (_jspx_meth_fs_input_32(_jspx_th_fs_tr_23, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_fs_tr_23.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_fs_tr_23.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_23);
    return false;
  }

  private boolean _jspx_meth_fs_checkbox_3(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:checkbox
    com.ralreza.web.taglib.CheckboxTag _jspx_th_fs_checkbox_3 = (com.ralreza.web.taglib.CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(com.ralreza.web.taglib.CheckboxTag.class);
    _jspx_th_fs_checkbox_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_3.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_checkbox_3.setName("selectedExpressions");
    // The checkbox value is the row index, so selectedExpressions submits the indices of the
    // ticked rows. Ticking the first and third rows sends 0 and 2.
    _jspx_th_fs_checkbox_3.setValue("${status.index}");
    _jspx_th_fs_checkbox_3.doStartTag();
    if (_jspx_th_fs_checkbox_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_3);
    return false;
  }

  /**
   * Large text input for a row's XPath expression.
   */
  private boolean _jspx_meth_fs_input_31(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_31 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_31.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_31.setParent(_jspx_th_fs_tr_23);
    // Indexed name: for status.index 2 the field is named xpath[2]. It must use the same index as
    // the row's checkbox value and its namespaces field, or a selected index would point at a
    // different row's data.
    _jspx_th_fs_input_31.setName(
            "xpath[${status.index}]");
    _jspx_th_fs_input_31.setType("text");
    _jspx_th_fs_input_31.setSize("large");
    _jspx_th_fs_input_31.doStartTag();
    if (_jspx_th_fs_input_31.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_31);
    return false;
  }

  /**
   * Hidden input carrying a row's namespaces value.
   */
  private boolean _jspx_meth_fs_input_32(javax.servlet.jsp.tagext.Tag _jspx_th_fs_tr_23, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    com.ralreza.web.taglib.InputTag _jspx_th_fs_input_32 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(com.ralreza.web.taglib.InputTag.class);
    _jspx_th_fs_input_32.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_32.setParent(_jspx_th_fs_tr_23);
    _jspx_th_fs_input_32.setType("hidden");
    // Hidden field, so each row's namespaces value goes back with the form without being shown.
    // Its index has to match the xpath field in the same row.
    _jspx_th_fs_input_32.setName(
            "namespaces[${status.index}]");
    _jspx_th_fs_input_32.doStartTag();
    if (_jspx_th_fs_input_32.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_32);
    return false;
  }

  /**
   * Footer of the form. It shows the remove button only when the expression list has entries, then
   * always shows apply and save.
   */
  private boolean _jspx_meth_fs_footer_1(javax.servlet.jsp.tagext.Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    com.ralreza.web.taglib.FooterTag _jspx_th_fs_footer_1 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);
    _jspx_th_fs_footer_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_footer_1.setParent(_jspx_th_fs_form_0);
    int _jspx_eval_fs_footer_1 = _jspx_th_fs_footer_1.doStartTag();
    if (_jspx_eval_fs_footer_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // Any start result other than SKIP_BODY or EVAL_BODY_INCLUDE means the tag wants its body
      // buffered. The footer's output then goes into a pushed BodyContent that the tag receives.
      // EVAL_BODY_INCLUDE writes straight to the enclosing writer.
      if (_jspx_eval_fs_footer_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_fs_footer_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_footer_1.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_c_if_4(_jspx_th_fs_footer_1, _jspx_page_context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_button_8(_jspx_th_fs_footer_1, _jspx_page_context))
          return true;
        out.write("\n        \n        ");
        if (_jspx_meth_fs_button_9(_jspx_th_fs_footer_1, _jspx_page_context))
          return true;
        out.write("\n      ");
        int evalDoAfterBody = _jspx_th_fs_footer_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
      // popBody brings back the enclosing writer. It is paired with the pushBody above, so later
      // output lands on the page and not in the footer's buffer.
      if (_jspx_eval_fs_footer_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) out = _jspx_page_context.popBody();
    }
    if (_jspx_th_fs_footer_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_1);
    return false;
  }

  private boolean _jspx_meth_c_if_4(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_1, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.el.core.IfTag _jspx_th_c_if_4 = (org.apache.taglibs.standard.tag.el.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.el.core.IfTag.class);
    _jspx_th_c_if_4.setPageContext(_jspx_page_context);
    _jspx_th_c_if_4.setParent(_jspx_th_fs_footer_1);
    // This is the opposite of the empty test behind the empty-list row. Remove shows up exactly
    // when there are data rows, and so checkboxes, to select.
    _jspx_th_c_if_4.setTest(
            "${!empty taskConvertXmlNodeForm.expressionList}");
    int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
    if (_jspx_eval_c_if_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n          ");
        if (_jspx_meth_fs_button_7(_jspx_th_c_if_4, _jspx_page_context))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_if_4.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      }
      while (true);
    }
    if (_jspx_th_c_if_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_4);
    return false;
  }

  /**
   * Remove button posting to removeConvertXmlNode.do. It is only rendered from inside the
   * non-empty test in _jspx_meth_c_if_4.
   */
  private boolean _jspx_meth_fs_button_7(javax.servlet.jsp.tagext.Tag _jspx_th_c_if_4, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_7 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_7.setParent(_jspx_th_c_if_4);
    _jspx_th_fs_button_7.setAction(
            "removeConvertXmlNode.do");
    _jspx_th_fs_button_7.setMessageKey(
            "common.button.remove");
    _jspx_th_fs_button_7.setAccessKey("common.accessKey.remove");
    _jspx_th_fs_button_7.doStartTag();
    if (_jspx_th_fs_button_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_7);
    return false;
  }

  /**
   * Apply button in the footer. Unlike remove, it renders whether or not the list has entries.
   */
  private boolean _jspx_meth_fs_button_8(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_8 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_8.setParent(_jspx_th_fs_footer_1);
    _jspx_th_fs_button_8.setAction(
            "applyConvertXmlNode.do");
    _jspx_th_fs_button_8.setMessageKey(
            "common.button.apply");
    _jspx_th_fs_button_8.setAccessKey("common.accessKey.apply");
    _jspx_th_fs_button_8.doStartTag();
    if (_jspx_th_fs_button_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_8);
    return false;
  }

  /**
   * Save button in the footer, always rendered after apply.
   */
  private boolean _jspx_meth_fs_button_9(javax.servlet.jsp.tagext.Tag _jspx_th_fs_footer_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:button
    com.ralreza.web.taglib.ButtonTag _jspx_th_fs_button_9 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);
    _jspx_th_fs_button_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_9.setParent(_jspx_th_fs_footer_1);
    // The action sends the form's taskListReferenceName as the referenceName query parameter along
    // with the save request.
    _jspx_th_fs_button_9.setAction(
            "saveConvertXmlNode.do?referenceName=${taskConvertXmlNodeForm.taskListReferenceName}");
    _jspx_th_fs_button_9.setMessageKey(
            "common.button.save");
    _jspx_th_fs_button_9.setAccessKey("common.accessKey.save");
    _jspx_th_fs_button_9.doStartTag();
    if (_jspx_th_fs_button_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_9);
    return false;
  }
}
