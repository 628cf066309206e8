package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TextareaTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders parts of the system settings form. Every tag handler is borrowed from a pool and set up
 * in full before use. No handler keeps state between calls.
 */
public class system_jsp extends HttpJspBase {

  /**
   * Each pool holds handlers of one tag class with one fixed set of attributes. A handler goes
   * back to the pool it came from. The two TrTag pools are separate because only one of them sets
   * header.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody = new TagHandlerPool();

  // Each method renders one tag; it returns true when the tag asks to skip
  // the rest of the page (doEndTag() == 5), otherwise the handler goes back to its pool.
  private boolean _jspx_meth_fs_input_12(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
    // Page context and parent are set before any attribute and before doStartTag. The parent is
    // the enclosing row tag, or whatever tag the caller passes in.
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("checkbox");
    // The id and the name are both "requiredAuthentication". The id is what a label's for
    // attribute refers to, and the name is the form parameter, so changing one does not change the
    // other.
    tag1.setId("requiredAuthentication");
    tag1.setName("requiredAuthentication");
    // This tag has no body, so the doStartTag result is not checked.
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    // Reached only when the page goes on. After a skip-page result from doEndTag, the handler is
    // not handed back to the pool.
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fmt_message_6(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fmt:message
    MessageTag tag1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    // Only the key is set. The text comes from whichever bundle and locale the fmt tags resolve
    // for this page.
    tag1.setKey("system.requireAuthentication");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(tag1);
    return false;
  }

  /**
   * Share-sessions row: one cell spans both columns and holds the checkbox followed by a
   * hand-written label.
   */
  private boolean _jspx_meth_fs_tr_26(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    // A result of 0 skips the body. Any other value writes the body straight to the page writer,
    // with no buffered body content pushed.
    if (tag1.doStartTag() != 0) {
      // repeat the body while the tag returns EVAL_BODY_AGAIN (2)
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n            ");
        // A true result means a nested tag asked to skip the page. Returning at once means this
        // row's doAfterBody, doEndTag and pool return never run.
        if (_jspx_meth_fs_input_13(tag1, context))
          return true;
        out.write("\n            ");
        // This for attribute is plain markup. It must keep matching the id set on the checkbox in
        // _jspx_meth_fs_input_13, or the label no longer points at the box.
        out.write("<label for=\"shareSessions\">");
        if (_jspx_meth_fmt_message_7(tag1, context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_input_13(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("checkbox");
    tag1.setId("shareSessions");
    tag1.setName("shareSessions");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fmt_message_7(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fmt:message
    MessageTag tag1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setKey("system.shareSessions");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(tag1);
    return false;
  }

  /**
   * Login banner row: a label cell, then a cell with the textarea and its error message.
   */
  private boolean _jspx_meth_fs_tr_27(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n      ");
        out.write("<td>\n        ");
        if (_jspx_meth_fs_label_20(tag1, context))
          return true;
        out.write("\n      ");
        out.write("</td>\n      ");
        out.write("<td>\n        ");
        if (_jspx_meth_fs_textarea_0(tag1, context))
          return true;
        out.write("\n        ");
        if (_jspx_meth_fs_error_19(tag1, context))
          return true;
        out.write("\n      ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_label_20(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.loginBanner");
    // The label's inputName, the textarea's name and the error tag's inputName are all
    // "loginBanner". Change all three together so the label and the error stay tied to the field.
    tag1.setInputName("loginBanner");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_textarea_0(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:textarea
    TextareaTag tag1 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_columns_nobody.get(TextareaTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setName("loginBanner");
    // The banner field is shown as 15 rows by 80 columns.
    tag1.setRows(15);
    tag1.setColumns(80);
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_textarea_rows_name_columns_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_error_19(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("loginBanner");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Writes a spacer row between groups of settings. It has no attributes, so its handlers all look
   * the same.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_1(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag tag1 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(tag1);
    return false;
  }

  /**
   * Header row that opens the e-mail settings group.
   */
  private boolean _jspx_meth_fs_tr_28(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    // Setting header is what puts this handler in the header pool instead of the plain fs_tr pool.
    // Its body writes a th cell, not td cells.
    tag1.setHeader("yes");
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_8(tag1, context))
          return true;
        out.write("</th>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fmt_message_8(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fmt:message
    MessageTag tag1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setKey("system.emailSettings");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(tag1);
    return false;
  }

  /**
   * SMTP server row: a label cell, then a text input and its error message.
   */
  private boolean _jspx_meth_fs_tr_29(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_21(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_14(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_20(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_label_21(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.smtpServer");
    // "smtpServer" must match the input name and the error tag's inputName in the following
    // methods.
    tag1.setInputName("smtpServer");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_input_14(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("smtpServer");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_error_20(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("smtpServer");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * SMTP port row, laid out the same way as the server row.
   */
  private boolean _jspx_meth_fs_tr_30(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_22(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_15(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_21(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_label_22(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.smtpPort");
    tag1.setInputName("smtpPort");
    // Setting wrap means this handler comes from the wrap label pool, separate from labels set
    // without it.
    tag1.setWrap("yes");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_input_15(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("smtpPort");
    // A size of 5 matches the five digits of the largest port number, 65535.
    tag1.setSize("5");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_error_21(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("smtpPort");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Sender address row. The label is written inline between the td tags, with no line break.
   */
  private boolean _jspx_meth_fs_tr_31(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_23(tag1, context))
          return true;
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_16(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_22(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_label_23(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.fromEmail");
    // "fromEmail" must match the input name and the error tag's inputName below.
    tag1.setInputName("fromEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_input_16(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("fromEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_error_22(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("fromEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }

  /**
   * Alerts address row, laid out like the other text rows.
   */
  private boolean _jspx_meth_fs_tr_32(Tag tag, PageContext context)
          throws Throwable {
    JspWriter out = context.getOut();
    //  fs:tr
    TrTag tag1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    if (tag1.doStartTag() != 0) {
      do {
        out.write("\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_label_24(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_17(tag1, context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_23(tag1, context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
      } while (tag1.doAfterBody() == 2);
    }
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_label_24(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:label
    LabelTag tag1 = (LabelTag) _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.get(LabelTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setMessageKey("system.alertsEmail");
    // "alertsEmail" must match the input name and the error tag's inputName below.
    tag1.setInputName("alertsEmail");
    tag1.setWrap("true");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_input_17(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:input
    InputTag tag1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setType("text");
    tag1.setName("alertsEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(tag1);
    return false;
  }

  private boolean _jspx_meth_fs_error_23(Tag tag, PageContext context)
          throws Throwable {
    context.getOut();
    //  fs:error
    ErrorTag tag1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    tag1.setPageContext(context);
    tag1.setParent(tag);
    tag1.setInputName("alertsEmail");
    tag1.doStartTag();
    if (tag1.doEndTag() == 5) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(tag1);
    return false;
  }
}
