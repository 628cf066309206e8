package com.ralreza.web.jsp;

import com.ralreza.web.taglib.CheckboxTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders parts of the system settings form: checkbox grids for SSH ciphers, MACs and key
 * exchanges, a header row, and rows for the NTP server, clock skew and session timeout. Each
 * helper returns true when a tag asked to skip the rest of the page, and every caller then returns
 * true at once, so no more output is written.
 */
public class system_jsp extends HttpJspBase
{
  /**
   * There is one pool per tag class and attribute set. A handler is only ever configured with the
   * setters matching its pool's name, so it must go back to the pool it came from.
   */
  private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
  /**
   * This pool, the messageKey-only pool and the messageKey-plus-inputName pool are kept apart even
   * though all three hold LabelTag. A handler reused from one pool keeps only the attributes that
   * pool's users always set again.
   */
  private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();

  /**
   * Writes the caption for the SSH cipher checkbox group. It has no inputName, so it is not bound
   * to a single field.
   */
  private boolean _jspx_meth_fs_label_10(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_11 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    // The page context and parent must be set before any attribute or doStartTag, because the tag
    // reads them while it runs.
    _jspx_th_fs_label_11.setPageContext(pageContext);
    _jspx_th_fs_label_11.setParent(_jspx_parent);
      _jspx_th_fs_label_11.setMessageKey("system.sshEnabledCiphers");
    _jspx_th_fs_label_11.doStartTag();
    // On SKIP_PAGE the method returns before reuse, so that handler is not put back into the pool.
    if (_jspx_th_fs_label_11.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_11);
    return false;
  }

  /**
   * Writes one cipher checkbox. It must run inside the loop that defines "cipher", because the
   * value expression is resolved against that loop variable.
   */
  private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_0.setPageContext(pageContext);
    _jspx_th_fs_checkbox_0.setParent(_jspx_parent);
      // Every box in the group shares this name, so the submitted form carries one
      // "enabledCiphers" value for each checked box.
      _jspx_th_fs_checkbox_0.setName("enabledCiphers");
    _jspx_th_fs_checkbox_0.setValue("${cipher}");
    _jspx_th_fs_checkbox_0.doStartTag();
    if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_0);
    return false;
  }

  /**
   * Prints the cipher's text beside its checkbox. By default c:out escapes XML characters in the
   * value.
   */
  private boolean _jspx_meth_c_out_2(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    OutTag _jspx_th_c_out_20 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_20.setPageContext(pageContext);
    _jspx_th_c_out_20.setParent(_jspx_parent);
      _jspx_th_c_out_20.setValue("${cipher.cipher}");
    _jspx_th_c_out_20.doStartTag();
    if (_jspx_th_c_out_20.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_20);
    return false;
  }

  /**
   * Closes the current table row and opens a new one after every fourth cipher. With a 1-based
   * status.count, breaks fall after items 4, 8 and 12, giving rows of four.
   */
  private boolean _jspx_meth_c_if_0(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_21 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_21.setPageContext(pageContext);
    _jspx_th_c_if_21.setParent(_jspx_parent);
      _jspx_th_c_if_21.setTest("${status.count % 4 == 0}");
    // The body runs only when the test holds. For a plain if tag, doAfterBody does not ask for
    // another pass, so the two tags are written at most once.
    if (_jspx_th_c_if_21.doStartTag() != Tag.SKIP_BODY) {
      do {
          out.write("</tr>");
          out.write("<tr>");
      } while (_jspx_th_c_if_21.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_c_if_21.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_21);
    return false;
  }

  /**
   * Shows validation errors for the cipher group under the key "sshEnabledCiphers". That key
   * differs from the checkbox name "enabledCiphers", so any change must keep it in line with
   * whatever code records the error.
   */
  private boolean _jspx_meth_fs_error_9(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_11 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_11.setPageContext(pageContext);
    _jspx_th_fs_error_11.setParent(_jspx_parent);
      _jspx_th_fs_error_11.setInputName("sshEnabledCiphers");
    _jspx_th_fs_error_11.doStartTag();
    if (_jspx_th_fs_error_11.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_11);
    return false;
  }

  /**
   * Writes the caption for the SSH MAC checkbox group.
   */
  private boolean _jspx_meth_fs_label_11(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_12 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_12.setPageContext(pageContext);
    _jspx_th_fs_label_12.setParent(_jspx_parent);
      _jspx_th_fs_label_12.setMessageKey("system.sshEnabledMacs");
    _jspx_th_fs_label_12.doStartTag();
    if (_jspx_th_fs_label_12.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_12);
    return false;
  }

  /**
   * Writes one MAC checkbox for the current "mac" loop variable. The shared name "enabledMacs"
   * collects every checked value.
   */
  private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    CheckboxTag _jspx_th_fs_checkbox_1 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_1.setPageContext(pageContext);
    _jspx_th_fs_checkbox_1.setParent(_jspx_parent);
      _jspx_th_fs_checkbox_1.setName("enabledMacs");
    _jspx_th_fs_checkbox_1.setValue("${mac}");
    _jspx_th_fs_checkbox_1.doStartTag();
    if (_jspx_th_fs_checkbox_1.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_1);
    return false;
  }

  /**
   * Looks up the display text for a MAC by building the key from its name. For example, a MAC
   * named "abc" uses the key "system.hmac.abc", so each name needs a matching entry in the message
   * bundle.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    MessageTag _jspx_th_fmt_message_31 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_31.setPageContext(pageContext);
    _jspx_th_fmt_message_31.setParent(_jspx_parent);
      _jspx_th_fmt_message_31.setKey("system.hmac.${mac.name}");
    _jspx_th_fmt_message_31.doStartTag();
    if (_jspx_th_fmt_message_31.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_31);
    return false;
  }

  /**
   * Breaks the MAC grid into rows of four, the same way as the cipher grid: a new row starts after
   * items 4, 8 and so on.
   */
  private boolean _jspx_meth_c_if_1(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_32 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_32.setPageContext(pageContext);
    _jspx_th_c_if_32.setParent(_jspx_parent);
      _jspx_th_c_if_32.setTest("${status.count % 4 == 0}");
    if (_jspx_th_c_if_32.doStartTag() != Tag.SKIP_BODY) {
      do {
          out.write("</tr>");
          out.write("<tr>");
      } while (_jspx_th_c_if_32.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_c_if_32.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_32);
    return false;
  }

  /**
   * Shows validation errors for the MAC group under the key "sshEnabledMacs".
   */
  private boolean _jspx_meth_fs_error_10(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_12 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_12.setPageContext(pageContext);
    _jspx_th_fs_error_12.setParent(_jspx_parent);
      _jspx_th_fs_error_12.setInputName("sshEnabledMacs");
    _jspx_th_fs_error_12.doStartTag();
    if (_jspx_th_fs_error_12.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_12);
    return false;
  }

  /**
   * Writes a spacer row that separates the SSH groups from the fields that follow.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_0.setPageContext(pageContext);
    _jspx_th_fs_tableRowSpacer_0.setParent(_jspx_parent);
    _jspx_th_fs_tableRowSpacer_0.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
    return false;
  }

  /**
   * Writes the caption for the SSH key exchange checkbox group.
   */
  private boolean _jspx_meth_fs_label_12(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_13 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_13.setPageContext(pageContext);
    _jspx_th_fs_label_13.setParent(_jspx_parent);
      _jspx_th_fs_label_13.setMessageKey("system.sshEnabledKeyExchanges");
    _jspx_th_fs_label_13.doStartTag();
    if (_jspx_th_fs_label_13.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_13);
    return false;
  }

  /**
   * Writes one key exchange checkbox for the current "keyExchange" loop variable. All boxes share
   * the name "enabledKeyExchanges".
   */
  private boolean _jspx_meth_fs_checkbox_2(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    CheckboxTag _jspx_th_fs_checkbox_2 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_2.setPageContext(pageContext);
    _jspx_th_fs_checkbox_2.setParent(_jspx_parent);
      _jspx_th_fs_checkbox_2.setName("enabledKeyExchanges");
    _jspx_th_fs_checkbox_2.setValue("${keyExchange}");
    _jspx_th_fs_checkbox_2.doStartTag();
    if (_jspx_th_fs_checkbox_2.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_2);
    return false;
  }

  /**
   * Prints the key exchange's text beside its checkbox, escaped by default like the cipher text.
   */
  private boolean _jspx_meth_c_out_3(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    pageContext.getOut();
    OutTag _jspx_th_c_out_33 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_33.setPageContext(pageContext);
    _jspx_th_c_out_33.setParent(_jspx_parent);
      _jspx_th_c_out_33.setValue("${keyExchange.keyExchange}");
    _jspx_th_c_out_33.doStartTag();
    if (_jspx_th_c_out_33.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_33);
    return false;
  }

  /**
   * Key exchanges use rows of two instead of four. With count values 2, 4 and 6, the row closes
   * after every second item.
   */
  private boolean _jspx_meth_c_if_2(Tag _jspx_parent,
                                            PageContext pageContext, int []_jspx_result)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    IfTag _jspx_th_c_if_34 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_34.setPageContext(pageContext);
    _jspx_th_c_if_34.setParent(_jspx_parent);
      _jspx_th_c_if_34.setTest("${status.count % 2 == 0}");
    if (_jspx_th_c_if_34.doStartTag() != Tag.SKIP_BODY) {
      do {
          out.write("</tr>");
          out.write("<tr>");
      } while (_jspx_th_c_if_34.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_c_if_34.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_34);
    return false;
  }

  /**
   * Unlike the cipher and MAC groups, this error key matches the checkbox name,
   * "enabledKeyExchanges".
   */
  private boolean _jspx_meth_fs_error_11(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_13 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_13.setPageContext(pageContext);
    _jspx_th_fs_error_13.setParent(_jspx_parent);
      _jspx_th_fs_error_13.setInputName("enabledKeyExchanges");
    _jspx_th_fs_error_13.doStartTag();
    if (_jspx_th_fs_error_13.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_13);
    return false;
  }

  /**
   * Writes the section header row. The cell spans two columns because every field row below has a
   * label cell and a value cell.
   */
  private boolean _jspx_meth_fs_tr_16(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_25 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_25.setPageContext(pageContext);
    _jspx_th_fs_tr_25.setParent(_jspx_parent);
      _jspx_th_fs_tr_25.setHeader("yes");
    if (_jspx_th_fs_tr_25.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
            out.write("<th colspan=\"2\">");
            // The header cell is passed as the parent so the message tag is nested inside this
            // row. A skip-page result stops the row at once.
            if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_25, pageContext))
          return true;
          out.write("</th>\n    ");
      } while (_jspx_th_fs_tr_25.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_25.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_25);
    return false;
  }

  private boolean _jspx_meth_fmt_message_4(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    MessageTag _jspx_th_fmt_message_41 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_41.setPageContext(pageContext);
    _jspx_th_fmt_message_41.setParent(_jspx_parent);
      _jspx_th_fmt_message_41.setKey("system.header");
    _jspx_th_fmt_message_41.doStartTag();
    if (_jspx_th_fmt_message_41.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_41);
    return false;
  }

  /**
   * Writes the NTP server row: a label cell, then a cell with the input followed by its error
   * text.
   */
  private boolean _jspx_meth_fs_tr_17(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_27 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_27.setPageContext(pageContext);
    _jspx_th_fs_tr_27.setParent(_jspx_parent);
    if (_jspx_th_fs_tr_27.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
                     out.write("<td>\n            ");
            // The label, input and error all use "ntpServer" as their field name. Renaming one
            // without the others would unlink the label and the error from the input.
            if (_jspx_meth_fs_label_13(_jspx_th_fs_tr_27, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_27, pageContext))
          return true;
                        out.write("\n            ");
            if (_jspx_meth_fs_error_12(_jspx_th_fs_tr_27, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n    ");
      } while (_jspx_th_fs_tr_27.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_27.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_27);
    return false;
  }

  /**
   * The label names its input "ntpServer" and is not marked required, so an empty value is treated
   * as optional here.
   */
  private boolean _jspx_meth_fs_label_13(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_15 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_15.setPageContext(pageContext);
    _jspx_th_fs_label_15.setParent(_jspx_parent);
      _jspx_th_fs_label_15.setMessageKey("system.ntpServer");
    _jspx_th_fs_label_15.setInputName("ntpServer");
    _jspx_th_fs_label_15.doStartTag();
    if (_jspx_th_fs_label_15.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_15);
    return false;
  }

  /**
   * This is a plain text field with no size attribute, so it uses this pool instead of the
   * sized-input pool.
   */
  private boolean _jspx_meth_fs_input_5(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_15.setPageContext(pageContext);
    _jspx_th_fs_input_15.setParent(_jspx_parent);
      _jspx_th_fs_input_15.setType("text");
    _jspx_th_fs_input_15.setName("ntpServer");
    _jspx_th_fs_input_15.doStartTag();
    if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_15);
    return false;
  }

  /**
   * Prints any validation message recorded for "ntpServer" right after the input.
   */
  private boolean _jspx_meth_fs_error_12(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_15 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_15.setPageContext(pageContext);
    _jspx_th_fs_error_15.setParent(_jspx_parent);
      _jspx_th_fs_error_15.setInputName("ntpServer");
    _jspx_th_fs_error_15.doStartTag();
    if (_jspx_th_fs_error_15.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_15);
    return false;
  }

  /**
   * Writes the clock skew row, with the same two-cell layout as the NTP row.
   */
  private boolean _jspx_meth_fs_tr_18(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_29 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_29.setPageContext(pageContext);
    _jspx_th_fs_tr_29.setParent(_jspx_parent);
    if (_jspx_th_fs_tr_29.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_label_14(_jspx_th_fs_tr_29, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_input_6(_jspx_th_fs_tr_29, pageContext))
          return true;
                        out.write("\n            ");
            if (_jspx_meth_fs_error_13(_jspx_th_fs_tr_29, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n    ");
      } while (_jspx_th_fs_tr_29.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_29.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_29);
    return false;
  }

  /**
   * Marks the clock skew label as required. The label only shows this; any check on the value
   * happens elsewhere.
   */
  private boolean _jspx_meth_fs_label_14(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_17 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_17.setPageContext(pageContext);
    _jspx_th_fs_label_17.setParent(_jspx_parent);
      _jspx_th_fs_label_17.setRequired("yes");
    _jspx_th_fs_label_17.setMessageKey("system.clockSkew");
    _jspx_th_fs_label_17.setInputName("clockSkew");
    _jspx_th_fs_label_17.doStartTag();
    if (_jspx_th_fs_label_17.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_17);
    return false;
  }

  /**
   * Sets the clock skew field to 3 characters wide. This sets the visible width only and does not
   * limit the length of the value.
   */
  private boolean _jspx_meth_fs_input_6(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    InputTag _jspx_th_fs_input_17 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_17.setPageContext(pageContext);
    _jspx_th_fs_input_17.setParent(_jspx_parent);
      _jspx_th_fs_input_17.setType("text");
    _jspx_th_fs_input_17.setName("clockSkew");
    _jspx_th_fs_input_17.setSize("3");
    _jspx_th_fs_input_17.doStartTag();
    if (_jspx_th_fs_input_17.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_17);
    return false;
  }

  /**
   * Prints any validation message recorded for "clockSkew" right after its input.
   */
  private boolean _jspx_meth_fs_error_13(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    ErrorTag _jspx_th_fs_error_17 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_17.setPageContext(pageContext);
    _jspx_th_fs_error_17.setParent(_jspx_parent);
      _jspx_th_fs_error_17.setInputName("clockSkew");
    _jspx_th_fs_error_17.doStartTag();
    if (_jspx_th_fs_error_17.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_17);
    return false;
  }

  /**
   * Writes the session timeout row, with the same two-cell layout.
   */
  private boolean _jspx_meth_fs_tr_19(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    JspWriter out = pageContext.getOut();
    TrTag _jspx_th_fs_tr_33 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_33.setPageContext(pageContext);
    _jspx_th_fs_tr_33.setParent(_jspx_parent);
    if (_jspx_th_fs_tr_33.doStartTag() != Tag.SKIP_BODY) {
      do {
            out.write("\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_label_15(_jspx_th_fs_tr_33, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n        ");
                     out.write("<td>\n            ");
            if (_jspx_meth_fs_input_7(_jspx_th_fs_tr_33, pageContext))
          return true;
                        out.write("\n            ");
            if (_jspx_meth_fs_error_14(_jspx_th_fs_tr_33, pageContext))
          return true;
                        out.write("\n        ");
                             out.write("</td>\n    ");
      } while (_jspx_th_fs_tr_33.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
    }
    if (_jspx_th_fs_tr_33.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_33);
    return false;
  }

  /**
   * Marks the session timeout label as required and ties it to the "sessionTimeout" input.
   */
  private boolean _jspx_meth_fs_label_15(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    LabelTag _jspx_th_fs_label_19 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_19.setPageContext(pageContext);
    _jspx_th_fs_label_19.setParent(_jspx_parent);
      _jspx_th_fs_label_19.setRequired("yes");
    _jspx_th_fs_label_19.setMessageKey("system.sessionTimeout");
    _jspx_th_fs_label_19.setInputName("sessionTimeout");
    _jspx_th_fs_label_19.doStartTag();
    if (_jspx_th_fs_label_19.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_19);
    return false;
  }

  /**
   * Sets the session timeout field to 3 characters wide, like clock skew, and takes it from the
   * same sized-input pool.
   */
  private boolean _jspx_meth_fs_input_7(Tag _jspx_parent,
                                            PageContext pageContext)
    throws Throwable
  {
    pageContext.getOut();
    InputTag _jspx_th_fs_input_19 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_19.setPageContext(pageContext);
    _jspx_th_fs_input_19.setParent(_jspx_parent);
      _jspx_th_fs_input_19.setType("text");
    _jspx_th_fs_input_19.setName("sessionTimeout");
    _jspx_th_fs_input_19.setSize("3");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == Tag.SKIP_PAGE)
      return true;
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

}
