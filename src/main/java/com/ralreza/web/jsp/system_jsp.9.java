package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders the proxy settings rows of the system page. Every private method draws one tag and
 * returns true when that tag ended with SKIP_PAGE, meaning the caller must stop writing and return
 * true as well.
 */
public class system_jsp extends HttpJspBase {

  /**
   * Handlers are pooled per tag type and per set of attributes. A handler must go back to the pool
   * it came from, because later callers of that pool set only that pool's attributes.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool();
  /**
   * Handlers in this pool have autocomplete set. If one went back to the plain type and name pool,
   * a later plain text input would inherit that value, since those methods never set it.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_type_name_autocomplete_nobody = new TagHandlerPool();

  /**
   * Label for the proxy port field. Returns true only when doEndTag asked to skip the rest of the
   * page.
   */
  private boolean _jspx_meth_fs_label_28(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    // The page context and the parent must be set before any attribute and before doStartTag, so
    // the handler can reach the output and its enclosing row.
    LabelTag _jspx_th_label_005frequired_005f1 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005frequired_005f1.setPageContext(_jspx_page_context);
    _jspx_th_label_005frequired_005f1.setParent(((Tag) parentTag));
    _jspx_th_label_005frequired_005f1.setMessageKey("system.proxy.port");
    _jspx_th_label_005frequired_005f1.setInputName("proxyPort");
    // Only this label sets required, so it uses the required pool. Putting it in the plain label
    // pool would mark the next optional label as required.
    _jspx_th_label_005frequired_005f1.setRequired("yes");
    _jspx_th_label_005frequired_005f1.doStartTag();
    // SKIP_PAGE returns at once, before the handler is handed back to the pool.
    if (_jspx_th_label_005frequired_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    // A handler is returned to the pool only after a normal end.
    _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_label_005frequired_005f1);
    return false;
  }

  /**
   * Text input for the proxy port. Its name must equal the inputName given to its label and its
   * error tag, or they no longer refer to this field.
   */
  private boolean _jspx_meth_fs_input_23(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f1.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f1.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f1.setType("text");
    _jspx_th_input_005ftypeName_005f1.setName("proxyPort");
    _jspx_th_input_005ftypeName_005f1.doStartTag();
    if (_jspx_th_input_005ftypeName_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f1);
    return false;
  }

  /**
   * Error slot for the proxy port field. It is keyed by the same name as the input.
   */
  private boolean _jspx_meth_fs_error_28(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f1.setPageContext(_jspx_page_context);
    _jspx_th_error_005f1.setParent(((Tag) parentTag));
    _jspx_th_error_005f1.setInputName("proxyPort");
    _jspx_th_error_005f1.doStartTag();
    if (_jspx_th_error_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f1);
    return false;
  }

  /**
   * One table row for the HTTPS proxy host: a label cell, then an input cell with its error slot.
   * A true from any nested call returns at once, and the row's doEndTag is then not called.
   */
  private boolean _jspx_meth_fs_tr_40(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f16 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f16.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f16.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f16 = _jspx_th_tr_005f16.doStartTag();
    // SKIP_BODY from the row writes no cells at all but still runs doEndTag below.
    if (_jspx_eval_tr_005f16 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_29(_jspx_th_tr_005f16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_24(_jspx_th_tr_005f16, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_29(_jspx_th_tr_005f16, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        // The cells are written again for as long as the row returns EVAL_BODY_AGAIN. Any other
        // value ends the loop after one pass.
        int evalDoAfterBody = _jspx_th_tr_005f16.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The row's own SKIP_PAGE is passed up like a nested one, and the row handler is then not
    // reused.
    if (_jspx_th_tr_005f16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f16);
    return false;
  }

  /**
   * Optional label for the HTTPS proxy host. Without required it comes from the plain label pool.
   */
  private boolean _jspx_meth_fs_label_29(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f19 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f19.setPageContext(_jspx_page_context);
    _jspx_th_label_005f19.setParent(((Tag) parentTag));
    _jspx_th_label_005f19.setMessageKey("system.proxy.httpsHost");
    _jspx_th_label_005f19.setInputName("httpsProxyHost");
    _jspx_th_label_005f19.doStartTag();
    if (_jspx_th_label_005f19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f19);
    return false;
  }

  /**
   * Text input for the HTTPS proxy host, named to match the label and error tags of this row.
   */
  private boolean _jspx_meth_fs_input_24(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f3.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f3.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f3.setType("text");
    _jspx_th_input_005ftypeName_005f3.setName("httpsProxyHost");
    _jspx_th_input_005ftypeName_005f3.doStartTag();
    if (_jspx_th_input_005ftypeName_005f3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f3);
    return false;
  }

  /**
   * Error slot keyed to httpsProxyHost.
   */
  private boolean _jspx_meth_fs_error_29(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f3 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f3.setPageContext(_jspx_page_context);
    _jspx_th_error_005f3.setParent(((Tag) parentTag));
    _jspx_th_error_005f3.setInputName("httpsProxyHost");
    _jspx_th_error_005f3.doStartTag();
    if (_jspx_th_error_005f3.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f3);
    return false;
  }

  /**
   * Row for the HTTPS proxy port, with the same layout and early return rules as the host row.
   */
  private boolean _jspx_meth_fs_tr_41(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f17 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f17.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f17.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f17 = _jspx_th_tr_005f17.doStartTag();
    if (_jspx_eval_tr_005f17 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_30(_jspx_th_tr_005f17, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_25(_jspx_th_tr_005f17, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_30(_jspx_th_tr_005f17, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f17.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f17);
    return false;
  }

  /**
   * Optional label for the HTTPS proxy port.
   */
  private boolean _jspx_meth_fs_label_30(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f20 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f20.setPageContext(_jspx_page_context);
    _jspx_th_label_005f20.setParent(((Tag) parentTag));
    _jspx_th_label_005f20.setMessageKey("system.proxy.httpsPort");
    _jspx_th_label_005f20.setInputName("httpsProxyPort");
    _jspx_th_label_005f20.doStartTag();
    if (_jspx_th_label_005f20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f20);
    return false;
  }

  /**
   * Text input for the HTTPS proxy port. The name has to stay in step with the label and error of
   * this row.
   */
  private boolean _jspx_meth_fs_input_25(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f4 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f4.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f4.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f4.setType("text");
    _jspx_th_input_005ftypeName_005f4.setName("httpsProxyPort");
    _jspx_th_input_005ftypeName_005f4.doStartTag();
    if (_jspx_th_input_005ftypeName_005f4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f4);
    return false;
  }

  /**
   * Error slot keyed to httpsProxyPort.
   */
  private boolean _jspx_meth_fs_error_30(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f4.setPageContext(_jspx_page_context);
    _jspx_th_error_005f4.setParent(((Tag) parentTag));
    _jspx_th_error_005f4.setInputName("httpsProxyPort");
    _jspx_th_error_005f4.doStartTag();
    if (_jspx_th_error_005f4.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f4);
    return false;
  }

  /**
   * Row for the proxy user. Its input comes from the autocomplete pool.
   */
  private boolean _jspx_meth_fs_tr_42(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f18 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f18.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f18.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f18 = _jspx_th_tr_005f18.doStartTag();
    if (_jspx_eval_tr_005f18 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_31(_jspx_th_tr_005f18, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_26(_jspx_th_tr_005f18, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_31(_jspx_th_tr_005f18, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f18.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f18);
    return false;
  }

  /**
   * Optional label for the proxy user field.
   */
  private boolean _jspx_meth_fs_label_31(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f21 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f21.setPageContext(_jspx_page_context);
    _jspx_th_label_005f21.setParent(((Tag) parentTag));
    _jspx_th_label_005f21.setMessageKey("system.proxy.user");
    _jspx_th_label_005f21.setInputName("proxyUser");
    _jspx_th_label_005f21.doStartTag();
    if (_jspx_th_label_005f21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f21);
    return false;
  }

  /**
   * Text input for the proxy user, the only input here that sets autocomplete.
   */
  private boolean _jspx_meth_fs_input_26(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    // Taken from the autocomplete pool and returned to it below. Mixing pools would carry this
    // attribute onto other inputs.
    InputTag _jspx_th_input_005ftypeName_005f5 = (InputTag) _jspx_tagPool_fs_input_type_name_autocomplete_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f5.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f5.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f5.setType("text");
    _jspx_th_input_005ftypeName_005f5.setName("proxyUser");
    _jspx_th_input_005ftypeName_005f5.setAutocomplete("new-password");
    _jspx_th_input_005ftypeName_005f5.doStartTag();
    if (_jspx_th_input_005ftypeName_005f5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_autocomplete_nobody.reuse(_jspx_th_input_005ftypeName_005f5);
    return false;
  }

  /**
   * Error slot keyed to proxyUser.
   */
  private boolean _jspx_meth_fs_error_31(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f5.setPageContext(_jspx_page_context);
    _jspx_th_error_005f5.setParent(((Tag) parentTag));
    _jspx_th_error_005f5.setInputName("proxyUser");
    _jspx_th_error_005f5.doStartTag();
    if (_jspx_th_error_005f5.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f5);
    return false;
  }

  /**
   * Row for the proxy password.
   */
  private boolean _jspx_meth_fs_tr_43(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f19 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f19.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f19.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f19 = _jspx_th_tr_005f19.doStartTag();
    if (_jspx_eval_tr_005f19 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_32(_jspx_th_tr_005f19, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_27(_jspx_th_tr_005f19, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_32(_jspx_th_tr_005f19, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f19.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f19);
    return false;
  }

  /**
   * Optional label for the proxy password field.
   */
  private boolean _jspx_meth_fs_label_32(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f22 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f22.setPageContext(_jspx_page_context);
    _jspx_th_label_005f22.setParent(((Tag) parentTag));
    _jspx_th_label_005f22.setMessageKey("system.proxy.password");
    _jspx_th_label_005f22.setInputName("proxyPassword");
    _jspx_th_label_005f22.doStartTag();
    if (_jspx_th_label_005f22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f22);
    return false;
  }

  /**
   * Password input. It shares the plain pool with the text inputs, so type is set on every use.
   */
  private boolean _jspx_meth_fs_input_27(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f6 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f6.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f6.setParent(((Tag) parentTag));
    // The type must be set on each use, because a pooled handler may still hold "text" from an
    // earlier input.
    _jspx_th_input_005ftypeName_005f6.setType("password");
    _jspx_th_input_005ftypeName_005f6.setName("proxyPassword");
    _jspx_th_input_005ftypeName_005f6.doStartTag();
    if (_jspx_th_input_005ftypeName_005f6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f6);
    return false;
  }

  /**
   * Error slot keyed to proxyPassword.
   */
  private boolean _jspx_meth_fs_error_32(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f6.setPageContext(_jspx_page_context);
    _jspx_th_error_005f6.setParent(((Tag) parentTag));
    _jspx_th_error_005f6.setInputName("proxyPassword");
    _jspx_th_error_005f6.doStartTag();
    if (_jspx_th_error_005f6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f6);
    return false;
  }

  /**
   * Row for the list of hosts that bypass the proxy.
   */
  private boolean _jspx_meth_fs_tr_44(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f20 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f20.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f20.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f20 = _jspx_th_tr_005f20.doStartTag();
    if (_jspx_eval_tr_005f20 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td style=\"padding-left:40px;white-space:nowrap\">\n            ");
        if (_jspx_meth_fs_label_33(_jspx_th_tr_005f20, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_28(_jspx_th_tr_005f20, _jspx_page_context))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_33(_jspx_th_tr_005f20, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f20.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f20);
    return false;
  }

  /**
   * Optional label for the non-proxy hosts field.
   */
  private boolean _jspx_meth_fs_label_33(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    LabelTag _jspx_th_label_005f23 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_label_005f23.setPageContext(_jspx_page_context);
    _jspx_th_label_005f23.setParent(((Tag) parentTag));
    _jspx_th_label_005f23.setMessageKey("system.proxy.nonProxy");
    _jspx_th_label_005f23.setInputName("nonProxyHosts");
    _jspx_th_label_005f23.doStartTag();
    if (_jspx_th_label_005f23.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_label_005f23);
    return false;
  }

  /**
   * Text input holding the non-proxy host list, named to match its label and error tags.
   */
  private boolean _jspx_meth_fs_input_28(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    InputTag _jspx_th_input_005ftypeName_005f7 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f7.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f7.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f7.setType("text");
    _jspx_th_input_005ftypeName_005f7.setName("nonProxyHosts");
    _jspx_th_input_005ftypeName_005f7.doStartTag();
    if (_jspx_th_input_005ftypeName_005f7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_input_005ftypeName_005f7);
    return false;
  }

  /**
   * Error slot keyed to nonProxyHosts.
   */
  private boolean _jspx_meth_fs_error_33(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    ErrorTag _jspx_th_error_005f7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_error_005f7.setPageContext(_jspx_page_context);
    _jspx_th_error_005f7.setParent(((Tag) parentTag));
    _jspx_th_error_005f7.setInputName("nonProxyHosts");
    _jspx_th_error_005f7.doStartTag();
    if (_jspx_th_error_005f7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_error_005f7);
    return false;
  }

  /**
   * Hint row under the non-proxy hosts field. It has a single cell and no input.
   */
  private boolean _jspx_meth_fs_tr_45(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f21 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f21.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f21.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f21 = _jspx_th_tr_005f21.doStartTag();
    if (_jspx_eval_tr_005f21 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        // colspan 2 makes the one cell cover both the label and input columns of the rows above.
        // The padding matches the label cells.
        out.write("<td colspan=\"2\" style=\"padding-left:40px;white-space:nowrap\">\n          ");
        if (_jspx_meth_fmt_message_12(_jspx_th_tr_005f21, _jspx_page_context))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f21.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f21);
    return false;
  }

  /**
   * Writes the localized hint text found under its key.
   */
  private boolean _jspx_meth_fmt_message_12(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    MessageTag _jspx_th_message_005f1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_message_005f1.setPageContext(_jspx_page_context);
    _jspx_th_message_005f1.setParent(((Tag) parentTag));
    _jspx_th_message_005f1.setKey("system.proxy.nonProxyExample");
    _jspx_th_message_005f1.doStartTag();
    if (_jspx_th_message_005f1.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_message_005f1);
    return false;
  }

  /**
   * Row with the add X-Forwarded-For checkbox and its clickable caption.
   */
  private boolean _jspx_meth_fs_tr_46(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    TrTag _jspx_th_tr_005f22 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_tr_005f22.setPageContext(_jspx_page_context);
    _jspx_th_tr_005f22.setParent(((Tag) parentTag));
    int _jspx_eval_tr_005f22 = _jspx_th_tr_005f22.doStartTag();
    if (_jspx_eval_tr_005f22 != Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td colspan=\"2\">\n            ");
        if (_jspx_meth_fs_input_29(_jspx_th_tr_005f22, _jspx_page_context))
          return true;
        out.write("\n            ");
        // The for value must equal the checkbox id set in _jspx_meth_fs_input_29. Otherwise
        // clicking the caption no longer toggles the box.
        out.write("<label for=\"addXForwardedFor\">");
        if (_jspx_meth_fmt_message_13(_jspx_th_tr_005f22, _jspx_page_context))
          return true;
        out.write("</label>\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_tr_005f22.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_tr_005f22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_tr_005f22);
    return false;
  }

  /**
   * Checkbox for X-Forwarded-For. It sets an id, so it uses the id pool.
   */
  private boolean _jspx_meth_fs_input_29(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    // Only handlers with an id set live in this pool. A plain input taken from here would keep
    // this id.
    InputTag _jspx_th_input_005ftypeName_005f8 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
    _jspx_th_input_005ftypeName_005f8.setPageContext(_jspx_page_context);
    _jspx_th_input_005ftypeName_005f8.setParent(((Tag) parentTag));
    _jspx_th_input_005ftypeName_005f8.setType("checkbox");
    // This id is what the label written in _jspx_meth_fs_tr_46 points to.
    _jspx_th_input_005ftypeName_005f8.setId("addXForwardedFor");
    _jspx_th_input_005ftypeName_005f8.setName("addXForwardedFor");
    _jspx_th_input_005ftypeName_005f8.doStartTag();
    if (_jspx_th_input_005ftypeName_005f8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_input_005ftypeName_005f8);
    return false;
  }

  /**
   * Caption text for the X-Forwarded-For checkbox, written inside the label element.
   */
  private boolean _jspx_meth_fmt_message_13(Tag parentTag, PageContext _jspx_page_context) throws Throwable {
    _jspx_page_context.getOut();
    MessageTag _jspx_th_message_005f2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_message_005f2.setPageContext(_jspx_page_context);
    _jspx_th_message_005f2.setParent(((Tag) parentTag));
    _jspx_th_message_005f2.setKey("system.addXForwardedFor");
    _jspx_th_message_005f2.doStartTag();
    if (_jspx_th_message_005f2.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_message_005f2);
    return false;
  }

}
