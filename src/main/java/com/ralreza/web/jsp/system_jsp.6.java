package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders rows of the system settings form through custom fs tags and JSTL tags. Each _jspx_meth_
 * method renders one tag and returns true only when that tag's doEndTag returned SKIP_PAGE. Every
 * caller must then return true at once, so no more output is written for the page.
 */
public class system_jsp extends HttpJspBase {

  /**
   * One handler pool per tag class and attribute combination. A handler taken with get() goes back
   * with reuse() only after its doEndTag completes without SKIP_PAGE. Several methods share the
   * fs_tr and fs_error pools, so a handler must not be touched after it has been handed back.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody = new TagHandlerPool();
  
  /**
   * Writes the validation message for the sessionTimeout field inside the row handler passed in.
   * Returns true if the rest of the page must be skipped.
   */
  private boolean _jspx_meth_fs_error_14(Tag _jspx_th_fs_tr_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        // Page context and parent are set before any attribute and before doStartTag, as the JSP
        // tag lifecycle requires. The handler may be a pooled instance still holding values from
        // an earlier use.
        _jspx_th_fs_error_1.setPageContext(pageContext);
        _jspx_th_fs_error_1.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fs_error_1.setInputName("sessionTimeout");
        // The tag has no body, so the doStartTag result does not decide anything. Only doEndTag
        // can stop the page.
        int _jspx_eval_fs_error_1 = _jspx_th_fs_error_1.doStartTag();
        // On SKIP_PAGE the method returns before reuse(), so this handler is not handed back to
        // the pool.
        if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
        return false;
  }
  
  /**
   * Renders the login-attempts row, with the enable checkbox and its label in the first cell and
   * the count box and its error in the second. The parent is the enclosing c:if handler, so this
   * row appears only when that test passed.
   */
  private boolean _jspx_meth_fs_tr_20(Tag _jspx_th_c_if_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(pageContext);
        _jspx_th_fs_tr_1.setParent(_jspx_th_c_if_1);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        // The body is written only if doStartTag did not return SKIP_BODY. Otherwise the method
        // goes straight to doEndTag.
        if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>\n            ");
            // If a nested tag asks to skip the page, return at once. The closing cell markup and
            // doEndTag of this row are then never reached.
            if (_jspx_meth_fs_input_8(_jspx_th_fs_tr_1,
                    pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_label_16(
                    _jspx_th_fs_tr_1, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_input_9(
                    _jspx_th_fs_tr_1, pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_error_15(
                    _jspx_th_fs_tr_1, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            // Repeats the whole cell markup for as long as the row tag returns EVAL_BODY_AGAIN.
            // Any other value ends the loop after one pass.
            int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        // doEndTag runs after the body loop on both paths, including when the body was skipped.
        if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
        return false;
  }
  
  /**
   * Checkbox named enableLoginAttempts. Its name is the key that the label in
   * _jspx_meth_fs_label_16 points to.
   */
  private boolean _jspx_meth_fs_input_8(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_1.setPageContext(pageContext);
        _jspx_th_fs_input_1.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_input_1.setType("checkbox");
        _jspx_th_fs_input_1.setName("enableLoginAttempts");
        // The onClick string is passed through to the tag unchanged.
        _jspx_th_fs_input_1.setOnClick("toggleLoginAttempts()");
        int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
        if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_onClick_name_nobody.reuse(_jspx_th_fs_input_1);
        return false;
  }
  
  /**
   * Label for the enableLoginAttempts checkbox, with a separate title message key.
   */
  private boolean _jspx_meth_fs_label_16(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_2.setPageContext(pageContext);
        _jspx_th_fs_label_2.setParent(_jspx_th_fs_tr_1);
        // inputName must equal the checkbox name set in _jspx_meth_fs_input_8, or the label points
        // at nothing.
        _jspx_th_fs_label_2.setInputName("enableLoginAttempts");
        // The label sits after the checkbox in the same cell and is written without a colon.
        _jspx_th_fs_label_2.setWithColon(false);
        _jspx_th_fs_label_2.setMessageKey("system.enableLoginAttempts");
        _jspx_th_fs_label_2.setTitleKey("system.enableLoginAttempts.title");
        int _jspx_eval_fs_label_2 = _jspx_th_fs_label_2.doStartTag();
        if (_jspx_th_fs_label_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_2);
        return false;
  }
  
  /**
   * Text box for the loginAttempts value, in the cell next to the checkbox.
   */
  private boolean _jspx_meth_fs_input_9(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_2.setPageContext(pageContext);
        _jspx_th_fs_input_2.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fs_input_2.setType("text");
        _jspx_th_fs_input_2.setName("loginAttempts");
        // The size attribute is a String here, "2", not a number.
        _jspx_th_fs_input_2.setSize("2");
        int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
        if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2);
        return false;
  }
  
  /**
   * Validation message for loginAttempts.
   */
  private boolean _jspx_meth_fs_error_15(Tag _jspx_th_fs_tr_1, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_2 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_2.setPageContext(pageContext);
        _jspx_th_fs_error_2.setParent(_jspx_th_fs_tr_1);
        // Must match the input name in _jspx_meth_fs_input_9 so the message lines up with that
        // field.
        _jspx_th_fs_error_2.setInputName("loginAttempts");
        int _jspx_eval_fs_error_2 = _jspx_th_fs_error_2.doStartTag();
        if (_jspx_th_fs_error_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_2);
        return false;
  }
  
  /**
   * Renders the system-name row only when the test expression is true. The parent is the fs:tab
   * handler passed in.
   */
  private boolean _jspx_meth_c_if_3(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  c:if
        IfTag _jspx_th_c_if_2 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
        _jspx_th_c_if_2.setPageContext(pageContext);
        _jspx_th_c_if_2.setParent(_jspx_th_fs_tab_0);
        // The EL text is passed as a literal string, and the IfTag evaluates it against systemForm
        // when doStartTag runs. When it is false, doStartTag returns SKIP_BODY and no row is
        // written.
        _jspx_th_c_if_2.setTest("${systemForm.softwarePort}");
        int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
        if (_jspx_eval_c_if_2 != Tag.SKIP_BODY) {
          do {
            out.write("\n      ");
            // The row's parent is this c:if handler, not the tab.
            if (_jspx_meth_fs_tr_21(_jspx_th_c_if_2,
                    pageContext)) {
              return true;
            }
            out.write("\n    ");
            int evalDoAfterBody = _jspx_th_c_if_2.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_c_if_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
        return false;
  }
  
  /**
   * Renders the label, text box and error for systemName in two cells.
   */
  private boolean _jspx_meth_fs_tr_21(Tag _jspx_th_c_if_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(pageContext);
        _jspx_th_fs_tr_2.setParent(_jspx_th_c_if_2);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>\n          ");
            if (_jspx_meth_fs_label_17(_jspx_th_fs_tr_2,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n          ");
            if (_jspx_meth_fs_input_10(_jspx_th_fs_tr_2,
                    pageContext)) {
              return true;
            }
            out.write("\n          ");
            if (_jspx_meth_fs_error_16(_jspx_th_fs_tr_2,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n      ");
            int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
        return false;
  }
  
  /**
   * Label for systemName with no colon or required options, so it uses its own pool.
   */
  private boolean _jspx_meth_fs_label_17(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_4.setPageContext(pageContext);
        _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_label_4.setMessageKey("system.name");
        // Must equal the input name in _jspx_meth_fs_input_10 and the error inputName in
        // _jspx_meth_fs_error_16.
        _jspx_th_fs_label_4.setInputName("systemName");
        int _jspx_eval_fs_label_4 = _jspx_th_fs_label_4.doStartTag();
        if (_jspx_th_fs_label_4.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
        return false;
  }
  
  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_5.setPageContext(pageContext);
        _jspx_th_fs_input_5.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_input_5.setType("text");
        _jspx_th_fs_input_5.setName("systemName");
        int _jspx_eval_fs_input_5 = _jspx_th_fs_input_5.doStartTag();
        if (_jspx_th_fs_input_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_5);
        return false;
  }
  
  private boolean _jspx_meth_fs_error_16(Tag _jspx_th_fs_tr_2, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(pageContext);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_error_5.setInputName("systemName");
        int _jspx_eval_fs_error_5 = _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
        return false;
  }
  
  /**
   * Renders the SSL termination policy row: a required label, a dropdown and its error.
   */
  private boolean _jspx_meth_fs_tr_22(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_3.setPageContext(pageContext);
        _jspx_th_fs_tr_3.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
        if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>");
            if (_jspx_meth_fs_label_18(_jspx_th_fs_tr_3,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_select_7(
                    _jspx_th_fs_tr_3, pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_error_17(
                    _jspx_th_fs_tr_3, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_3.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
        return false;
  }
  
  private boolean _jspx_meth_fs_label_18(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_7.setPageContext(pageContext);
        _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_3);
        // Required is given as the string "yes", not a boolean.
        _jspx_th_fs_label_7.setRequired("yes");
        _jspx_th_fs_label_7.setInputName("sslTerminationPolicy");
        _jspx_th_fs_label_7.setMessageKey("system.sslTerminationPolicy");
        int _jspx_eval_fs_label_7 = _jspx_th_fs_label_7.doStartTag();
        if (_jspx_th_fs_label_7.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
        return false;
  }
  
  /**
   * Dropdown for sslTerminationPolicy, filled from systemForm.sslTerminationPolicyDropdown.
   */
  private boolean _jspx_meth_fs_select_7(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_1.setPageContext(pageContext);
        _jspx_th_fs_select_1.setParent(_jspx_th_fs_tr_3);
        // The name is shared with the label in _jspx_meth_fs_label_18 and the error in
        // _jspx_meth_fs_error_17. Rename all three together.
        _jspx_th_fs_select_1.setName("sslTerminationPolicy");
        _jspx_th_fs_select_1.setCollection("${systemForm.sslTerminationPolicyDropdown}");
        // valueProperty is referenceId, and the edit link ends in "referenceId=". Keep the
        // property and the link parameter in step.
        _jspx_th_fs_select_1.setValueProperty("referenceId");
        _jspx_th_fs_select_1.setLabelProperty("displayName");
        _jspx_th_fs_select_1.setEditHref("/showSslTerminationPolicy.do?referenceId=");
        int _jspx_eval_fs_select_1 = _jspx_th_fs_select_1.doStartTag();
        if (_jspx_th_fs_select_1.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_1);
        return false;
  }
  
  private boolean _jspx_meth_fs_error_17(Tag _jspx_th_fs_tr_3, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_7.setPageContext(pageContext);
        _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_3);
        _jspx_th_fs_error_7.setInputName("sslTerminationPolicy");
        int _jspx_eval_fs_error_7 = _jspx_th_fs_error_7.doStartTag();
        if (_jspx_th_fs_error_7.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
        return false;
  }
  
  /**
   * Renders the SSL initiation policy row with a required label and a dropdown. No error tag is
   * written for this field.
   */
  private boolean _jspx_meth_fs_tr_23(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_4.setPageContext(pageContext);
        _jspx_th_fs_tr_4.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
        if (_jspx_eval_fs_tr_4 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>");
            if (_jspx_meth_fs_label_19(_jspx_th_fs_tr_4,
                    pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_select_8(
                    _jspx_th_fs_tr_4, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_4.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
        return false;
  }
  
  private boolean _jspx_meth_fs_label_19(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:label
        LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_9.setPageContext(pageContext);
        _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_label_9.setRequired("yes");
        _jspx_th_fs_label_9.setInputName("sslInitiationPolicy");
        _jspx_th_fs_label_9.setMessageKey("system.sslInitiationPolicy");
        int _jspx_eval_fs_label_9 = _jspx_th_fs_label_9.doStartTag();
        if (_jspx_th_fs_label_9.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_9);
        return false;
  }
  
  /**
   * Dropdown for sslInitiationPolicy. It is built the same way as the termination one, from
   * systemForm.sslInitiationPolicyDropdown.
   */
  private boolean _jspx_meth_fs_select_8(Tag _jspx_th_fs_tr_4, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_2.setPageContext(pageContext);
        _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_4);
        _jspx_th_fs_select_2.setName("sslInitiationPolicy");
        _jspx_th_fs_select_2.setCollection("${systemForm.sslInitiationPolicyDropdown}");
        _jspx_th_fs_select_2.setValueProperty("referenceId");
        _jspx_th_fs_select_2.setLabelProperty("displayName");
        _jspx_th_fs_select_2.setEditHref("/showSslInitiationPolicy.do?referenceId=");
        int _jspx_eval_fs_select_2 = _jspx_th_fs_select_2.doStartTag();
        if (_jspx_th_fs_select_2.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_2);
        return false;
  }
  
  /**
   * Renders the configuration database row: checkbox and plain label in the first cell, policy
   * dropdown and error in the second.
   */
  private boolean _jspx_meth_fs_tr_24(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_5.setPageContext(pageContext);
        _jspx_th_fs_tr_5.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
        if (_jspx_eval_fs_tr_5 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_input_11(_jspx_th_fs_tr_5,
                    pageContext)) {
              return true;
            }
            out.write("\n            ");
            // The for attribute must match the id set on the checkbox in _jspx_meth_fs_input_11,
            // "useConfigurationDatabase".
            out.write("<label for=\"useConfigurationDatabase\">");
            if (_jspx_meth_fmt_message_5(
                    _jspx_th_fs_tr_5, pageContext)) {
              return true;
            }
            out.write("</label>\n        ");
            out.write("</td>\n        ");
            out.write("<td>\n            ");
            if (_jspx_meth_fs_select_9(
                    _jspx_th_fs_tr_5, pageContext)) {
              return true;
            }
            out.write("\n            ");
            if (_jspx_meth_fs_error_18(
                    _jspx_th_fs_tr_5, pageContext)) {
              return true;
            }
            out.write("\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
        return false;
  }
  
  /**
   * Checkbox that turns the configuration database on. It carries an explicit id so the plain HTML
   * label written after it can refer to it.
   */
  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:input
        InputTag _jspx_th_fs_input_9 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody
                .get(InputTag.class);
        _jspx_th_fs_input_9.setPageContext(pageContext);
        _jspx_th_fs_input_9.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_input_9.setType("checkbox");
        _jspx_th_fs_input_9.setId("useConfigurationDatabase");
        _jspx_th_fs_input_9.setName("useConfigurationDatabase");
        _jspx_th_fs_input_9.setOnClick("toggleConfigDb()");
        // EL empty is true for a null or empty collection. The checkbox is then disabled, because
        // the dropdown in _jspx_meth_fs_select_9 reads the same systemForm.databasePolicyDropdown
        // and would have no options.
        _jspx_th_fs_input_9.setDisabled("${empty systemForm.databasePolicyDropdown}");
        int _jspx_eval_fs_input_9 = _jspx_th_fs_input_9.doStartTag();
        if (_jspx_th_fs_input_9.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_9);
        return false;
  }
  
  /**
   * Writes the localized text for system.useConfigurationDatabase inside the label element opened
   * by the caller.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody
                .get(MessageTag.class);
        _jspx_th_fmt_message_5.setPageContext(pageContext);
        _jspx_th_fmt_message_5.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fmt_message_5.setKey("system.useConfigurationDatabase");
        int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
        if (_jspx_th_fmt_message_5.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
        return false;
  }
  
  /**
   * Dropdown named configurationDatabasePolicy over systemForm.databasePolicyDropdown.
   */
  private boolean _jspx_meth_fs_select_9(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:select
        SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(pageContext);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_5);
        _jspx_th_fs_select_3.setName("configurationDatabasePolicy");
        _jspx_th_fs_select_3.setCollection("${systemForm.databasePolicyDropdown}");
        // Options are read from each element's first and second properties, not referenceId and
        // displayName as in the SSL dropdowns.
        _jspx_th_fs_select_3.setValueProperty("first");
        _jspx_th_fs_select_3.setLabelProperty("second");
        // This edit link ends in "referenceName=", unlike the referenceId links of the SSL
        // dropdowns.
        _jspx_th_fs_select_3.setEditHref("/showDataSource.do?referenceName=");
        int _jspx_eval_fs_select_3 = _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3);
        return false;
  }
  
  private boolean _jspx_meth_fs_error_18(Tag _jspx_th_fs_tr_5, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:error
        ErrorTag _jspx_th_fs_error_9 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_9.setPageContext(pageContext);
        _jspx_th_fs_error_9.setParent(_jspx_th_fs_tr_5);
        // Must match the dropdown name set in _jspx_meth_fs_select_9.
        _jspx_th_fs_error_9.setInputName("configurationDatabasePolicy");
        int _jspx_eval_fs_error_9 = _jspx_th_fs_error_9.doStartTag();
        if (_jspx_th_fs_error_9.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_9);
        return false;
  }
  
  /**
   * Renders the required-authentication row as a single cell spanning both columns.
   */
  private boolean _jspx_meth_fs_tr_25(Tag _jspx_th_fs_tab_0, PageContext pageContext)
          throws Throwable {
        JspWriter out = pageContext.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        _jspx_th_fs_tr_6.setParent(_jspx_th_fs_tab_0);
        int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
        if (_jspx_eval_fs_tr_6 != Tag.SKIP_BODY) {
          do {
            out.write("\n        ");
            // colspan 2 keeps this row aligned with the two-cell rows above it.
            out.write("<td colspan=\"2\">\n            ");
            if (_jspx_meth_fs_input_12(
                    _jspx_th_fs_tr_6, pageContext)) {
              return true;
            }
            out.write("\n            ");
            // The for attribute must match the id given to the input written just before it by
            // _jspx_meth_fs_input_12.
            out.write("<label for=\"requiredAuthentication\">");
            if (_jspx_meth_fmt_message_6(
                    _jspx_th_fs_tr_6, pageContext)) {
              return true;
            }
            out.write("</label>\n        ");
            out.write("</td>\n    ");
            int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE)
          return true;
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
  }
}
