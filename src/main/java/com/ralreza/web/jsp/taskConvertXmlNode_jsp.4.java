package com.ralreza.web.jsp;
import com.ralreza.web.taglib.InputTag;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

// Generated JSP page class. These helper methods build the radio inputs and message labels
// for the task-convert operation choices.
public class taskConvertXmlNode_jsp extends HttpJspBase {
  /**
   * Handler pools are keyed by the exact set of attributes a tag uses. A pooled handler keeps the
   * values from its last use, so every handler taken from one pool must have the same setters
   * called again before it runs.
   */
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody;
  /**
   * This pool is for radio inputs that never set disabled. An input that does set disabled must
   * not come from here, or its disabled value would carry over to the next input drawn from this
   * pool.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody;
  /**
   * This pool is for radio inputs whose disabled state depends on the form: encrypt, decrypt and
   * sign.
   */
  private TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody;

  {
    // Each page instance creates its own pools once, not once per request.
    _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody = new TagHandlerPool();
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody = new TagHandlerPool();
  }

  /**
   * Renders the BASE64_ENCODE radio button with the form handler as parent. Returns true only when
   * the tag asks for the rest of the page to be skipped; false means rendering continues.
   */
  private boolean _jspx_meth_fs_input_10(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_10 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    // The tag lifecycle sets the page context and parent first, then the attributes, then calls
    // doStartTag.
    _jspx_th_fs_input_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_10.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_10.setId("base64Encode");
    _jspx_th_fs_input_10.setType("radio");
    // Every option shares the name "operation", so the browser lets only one be checked and
    // submits its value, for example operation=BASE64_ENCODE.
    _jspx_th_fs_input_10.setName("operation");
    _jspx_th_fs_input_10.setValue("BASE64_ENCODE");
    // All options call the same script handler, so every change of operation goes through one
    // place.
    _jspx_th_fs_input_10.setOnClick("changeOperation()");
    // The tag has no body, so the result of doStartTag is not checked.
    _jspx_th_fs_input_10.doStartTag();
    // On SKIP_PAGE the method returns at once and the handler is not returned to the pool. An
    // exception from either call also leaves it out of the pool.
    if (_jspx_th_fs_input_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    // The handler goes back to the pool it came from. The next get may hand out this same object
    // with its attribute values still set.
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_10);
    return false;
  }

  /**
   * Writes the localized label for the base64 encode option. Its parent is the input handler, so
   * the label is nested under that input tag rather than directly under the form.
   */
  private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_input_10, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_6.setParent(_jspx_th_fs_input_10);
    // The key is looked up in the page's resource bundle. JSTL renders a missing key as
    // ???taskConvertValue.base64Encode??? rather than failing.
    _jspx_th_fmt_message_6.setKey("taskConvertValue.base64Encode");
    _jspx_th_fmt_message_6.doStartTag();
    if (_jspx_th_fmt_message_6.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
    return false;
  }

  /**
   * Renders the BASE64_DECODE radio button. The label for input method N is message method N minus
   * four, so 11 pairs with 7.
   */
  private boolean _jspx_meth_fs_input_11(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_11 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_11.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_11.setId("base64Decode");
    _jspx_th_fs_input_11.setType("radio");
    _jspx_th_fs_input_11.setName("operation");
    _jspx_th_fs_input_11.setValue("BASE64_DECODE");
    _jspx_th_fs_input_11.setOnClick("changeOperation()");
    _jspx_th_fs_input_11.doStartTag();
    if (_jspx_th_fs_input_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_11);
    return false;
  }

  /**
   * Writes the label for the base64 decode option, nested under input 11.
   */
  private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_input_11, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_7.setParent(_jspx_th_fs_input_11);
    _jspx_th_fmt_message_7.setKey("taskConvertValue.base64Decode");
    _jspx_th_fmt_message_7.doStartTag();
    if (_jspx_th_fmt_message_7.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
    return false;
  }

  /**
   * Renders the BASE64_ENCODE_NO_WRAP radio button. The id base64EncodeNoWrap identifies the
   * element in the page, while BASE64_ENCODE_NO_WRAP is the value submitted.
   */
  private boolean _jspx_meth_fs_input_12(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_12 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_12.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_12.setId("base64EncodeNoWrap");
    _jspx_th_fs_input_12.setType("radio");
    _jspx_th_fs_input_12.setName("operation");
    _jspx_th_fs_input_12.setValue("BASE64_ENCODE_NO_WRAP");
    _jspx_th_fs_input_12.setOnClick("changeOperation()");
    _jspx_th_fs_input_12.doStartTag();
    if (_jspx_th_fs_input_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_12);
    return false;
  }

  /**
   * Writes the label for the no-wrap base64 option, nested under input 12.
   */
  private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_fs_input_12, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_8 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_8.setParent(_jspx_th_fs_input_12);
    _jspx_th_fmt_message_8.setKey("taskConvertValue.base64EncodeNoWrap");
    _jspx_th_fmt_message_8.doStartTag();
    if (_jspx_th_fmt_message_8.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
    return false;
  }

  /**
   * Renders the HEX_BINARY_ENCODE radio button. The id leaves out "Binary" while the value and the
   * label key include it; the three strings are set independently.
   */
  private boolean _jspx_meth_fs_input_13(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_13 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_13.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_13.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_13.setId("hexEncode");
    _jspx_th_fs_input_13.setType("radio");
    _jspx_th_fs_input_13.setName("operation");
    _jspx_th_fs_input_13.setValue("HEX_BINARY_ENCODE");
    _jspx_th_fs_input_13.setOnClick("changeOperation()");
    _jspx_th_fs_input_13.doStartTag();
    if (_jspx_th_fs_input_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_13);
    return false;
  }

  /**
   * Writes the label for the hex encode option, nested under input 13.
   */
  private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_fs_input_13, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_9 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent(_jspx_th_fs_input_13);
    _jspx_th_fmt_message_9.setKey("taskConvertValue.hexBinaryEncode");
    _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * Renders the HEX_BINARY_DECODE radio button, with the same id and value naming split as hex
   * encode.
   */
  private boolean _jspx_meth_fs_input_14(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_14 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_14.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_14.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_14.setId("hexDecode");
    _jspx_th_fs_input_14.setType("radio");
    _jspx_th_fs_input_14.setName("operation");
    _jspx_th_fs_input_14.setValue("HEX_BINARY_DECODE");
    _jspx_th_fs_input_14.setOnClick("changeOperation()");
    _jspx_th_fs_input_14.doStartTag();
    if (_jspx_th_fs_input_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_14);
    return false;
  }

  /**
   * Writes the label for the hex decode option, nested under input 14.
   */
  private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_fs_input_14, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_10 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent(_jspx_th_fs_input_14);
    _jspx_th_fmt_message_10.setKey("taskConvertValue.hexBinaryDecode");
    _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * Renders the URL_ENCODE radio button.
   */
  private boolean _jspx_meth_fs_input_15(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_15 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_15.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_15.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_15.setId("urlEncode");
    _jspx_th_fs_input_15.setType("radio");
    _jspx_th_fs_input_15.setName("operation");
    _jspx_th_fs_input_15.setValue("URL_ENCODE");
    _jspx_th_fs_input_15.setOnClick("changeOperation()");
    _jspx_th_fs_input_15.doStartTag();
    if (_jspx_th_fs_input_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_15);
    return false;
  }

  /**
   * Writes the label for the URL encode option, nested under input 15.
   */
  private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_fs_input_15, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_11 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent(_jspx_th_fs_input_15);
    _jspx_th_fmt_message_11.setKey("taskConvertValue.urlEncode");
    _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * Renders the URL_DECODE radio button.
   */
  private boolean _jspx_meth_fs_input_16(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_16 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_16.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_16.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_16.setId("urlDecode");
    _jspx_th_fs_input_16.setType("radio");
    _jspx_th_fs_input_16.setName("operation");
    _jspx_th_fs_input_16.setValue("URL_DECODE");
    _jspx_th_fs_input_16.setOnClick("changeOperation()");
    _jspx_th_fs_input_16.doStartTag();
    if (_jspx_th_fs_input_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_16);
    return false;
  }

  /**
   * Writes the label for the URL decode option, nested under input 16.
   */
  private boolean _jspx_meth_fmt_message_12(Tag _jspx_th_fs_input_16, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_12 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_12.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_12.setParent(_jspx_th_fs_input_16);
    _jspx_th_fmt_message_12.setKey("taskConvertValue.urlDecode");
    _jspx_th_fmt_message_12.doStartTag();
    if (_jspx_th_fmt_message_12.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
    return false;
  }

  /**
   * Renders the ENCRYPT radio button. It is drawn from the disabled-aware pool because it sets
   * disabled.
   */
  private boolean _jspx_meth_fs_input_17(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_17 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_17.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_17.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_17.setId("encrypt");
    _jspx_th_fs_input_17.setType("radio");
    _jspx_th_fs_input_17.setName("operation");
    _jspx_th_fs_input_17.setValue("ENCRYPT");
    _jspx_th_fs_input_17.setOnClick("changeOperation()");
    // The expression is passed as raw text and is not evaluated in this method. EL "empty" is true
    // for null and for empty strings or collections. The whole expression is true, which disables
    // encryption, only when both the encryption policy dropdown and the symmetric key are empty;
    // either one being present enables it. The newline and spaces come from the page source and do
    // not change the result.
    _jspx_th_fs_input_17.setDisabled("${empty taskConvertXmlNodeForm.encPolicyDropdown\n                    && empty taskConvertXmlNodeForm.symmetricKey}");
    _jspx_th_fs_input_17.doStartTag();
    if (_jspx_th_fs_input_17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_17);
    return false;
  }

  /**
   * Writes the label for the encrypt option, nested under input 17.
   */
  private boolean _jspx_meth_fmt_message_13(Tag _jspx_th_fs_input_17, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_13 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_13.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_13.setParent(_jspx_th_fs_input_17);
    _jspx_th_fmt_message_13.setKey("taskConvertValue.encrypt");
    _jspx_th_fmt_message_13.doStartTag();
    if (_jspx_th_fmt_message_13.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_13);
    return false;
  }

  /**
   * Renders the DECRYPT radio button. It follows the same rule as encrypt but checks the
   * decryption policy dropdown.
   */
  private boolean _jspx_meth_fs_input_18(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_18 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_18.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_18.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_18.setId("decrypt");
    _jspx_th_fs_input_18.setType("radio");
    _jspx_th_fs_input_18.setName("operation");
    _jspx_th_fs_input_18.setValue("DECRYPT");
    _jspx_th_fs_input_18.setOnClick("changeOperation()");
    // Decrypt is disabled only when decPolicyDropdown and symmetricKey are both empty. The
    // symmetric key also appears in the encrypt rule, so a key alone enables both options.
    _jspx_th_fs_input_18.setDisabled("${empty taskConvertXmlNodeForm.decPolicyDropdown\n                           && empty taskConvertXmlNodeForm.symmetricKey}");
    _jspx_th_fs_input_18.doStartTag();
    if (_jspx_th_fs_input_18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_18);
    return false;
  }

  /**
   * Writes the label for the decrypt option, nested under input 18.
   */
  private boolean _jspx_meth_fmt_message_14(Tag _jspx_th_fs_input_18, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_14 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_14.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_14.setParent(_jspx_th_fs_input_18);
    _jspx_th_fmt_message_14.setKey("taskConvertValue.decrypt");
    _jspx_th_fmt_message_14.doStartTag();
    if (_jspx_th_fmt_message_14.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
    return false;
  }

  /**
   * Renders the DIGEST radio button. It comes from the plain pool because it is never disabled,
   * unlike encrypt, decrypt and sign.
   */
  private boolean _jspx_meth_fs_input_19(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_19 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_19.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_19.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_19.setId("digest");
    _jspx_th_fs_input_19.setType("radio");
    _jspx_th_fs_input_19.setName("operation");
    _jspx_th_fs_input_19.setValue("DIGEST");
    _jspx_th_fs_input_19.setOnClick("changeOperation()");
    _jspx_th_fs_input_19.doStartTag();
    if (_jspx_th_fs_input_19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_19);
    return false;
  }

  /**
   * Writes the label for the digest option, nested under input 19.
   */
  private boolean _jspx_meth_fmt_message_15(Tag _jspx_th_fs_input_19, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_15 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_15.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_15.setParent(_jspx_th_fs_input_19);
    _jspx_th_fmt_message_15.setKey("taskConvertValue.digest");
    _jspx_th_fmt_message_15.doStartTag();
    if (_jspx_th_fmt_message_15.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
    return false;
  }

  /**
   * Renders the SIGN radio button, drawn from the disabled-aware pool.
   */
  private boolean _jspx_meth_fs_input_20(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_20 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_20.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_20.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_20.setId("sign");
    _jspx_th_fs_input_20.setType("radio");
    _jspx_th_fs_input_20.setName("operation");
    _jspx_th_fs_input_20.setValue("SIGN");
    _jspx_th_fs_input_20.setOnClick("changeOperation()");
    // Sign depends on the signing policy dropdown alone; a symmetric key does not enable it.
    _jspx_th_fs_input_20.setDisabled("${empty taskConvertXmlNodeForm.sigPolicyDropdown}");
    _jspx_th_fs_input_20.doStartTag();
    if (_jspx_th_fs_input_20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_input_20);
    return false;
  }

  /**
   * Writes the label for the sign option, nested under input 20.
   */
  private boolean _jspx_meth_fmt_message_16(Tag _jspx_th_fs_input_20, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_16 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_16.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_16.setParent(_jspx_th_fs_input_20);
    _jspx_th_fmt_message_16.setKey("taskConvertValue.sign");
    _jspx_th_fmt_message_16.doStartTag();
    if (_jspx_th_fmt_message_16.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
    return false;
  }

  /**
   * Renders the UPPERCASE radio button.
   */
  private boolean _jspx_meth_fs_input_21(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_21 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_21.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_21.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_21.setId("uppercase");
    _jspx_th_fs_input_21.setType("radio");
    _jspx_th_fs_input_21.setName("operation");
    _jspx_th_fs_input_21.setValue("UPPERCASE");
    _jspx_th_fs_input_21.setOnClick("changeOperation()");
    _jspx_th_fs_input_21.doStartTag();
    if (_jspx_th_fs_input_21.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_21);
    return false;
  }

  /**
   * Writes the label for the uppercase option, nested under input 21.
   */
  private boolean _jspx_meth_fmt_message_17(Tag _jspx_th_fs_input_21, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_17 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_17.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_17.setParent(_jspx_th_fs_input_21);
    _jspx_th_fmt_message_17.setKey("taskConvertValue.uppercase");
    _jspx_th_fmt_message_17.doStartTag();
    if (_jspx_th_fmt_message_17.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_17);
    return false;
  }

  /**
   * Renders the LOWERCASE radio button.
   */
  private boolean _jspx_meth_fs_input_22(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_22 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_22.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_22.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_22.setId("lowercase");
    _jspx_th_fs_input_22.setType("radio");
    _jspx_th_fs_input_22.setName("operation");
    _jspx_th_fs_input_22.setValue("LOWERCASE");
    _jspx_th_fs_input_22.setOnClick("changeOperation()");
    _jspx_th_fs_input_22.doStartTag();
    if (_jspx_th_fs_input_22.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_22);
    return false;
  }

  /**
   * Writes the label for the lowercase option, nested under input 22.
   */
  private boolean _jspx_meth_fmt_message_18(Tag _jspx_th_fs_input_22, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_18 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_18.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_18.setParent(_jspx_th_fs_input_22);
    _jspx_th_fmt_message_18.setKey("taskConvertValue.lowercase");
    _jspx_th_fmt_message_18.doStartTag();
    if (_jspx_th_fmt_message_18.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_18);
    return false;
  }

  /**
   * Renders the SPLIT radio button.
   */
  private boolean _jspx_meth_fs_input_23(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_23 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_23.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_23.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_23.setId("split");
    _jspx_th_fs_input_23.setType("radio");
    _jspx_th_fs_input_23.setName("operation");
    _jspx_th_fs_input_23.setValue("SPLIT");
    _jspx_th_fs_input_23.setOnClick("changeOperation()");
    _jspx_th_fs_input_23.doStartTag();
    if (_jspx_th_fs_input_23.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_23);
    return false;
  }

  /**
   * Writes the label for the split option, nested under input 23.
   */
  private boolean _jspx_meth_fmt_message_19(Tag _jspx_th_fs_input_23, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_19 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_19.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_19.setParent(_jspx_th_fs_input_23);
    _jspx_th_fmt_message_19.setKey("taskConvertValue.split");
    _jspx_th_fmt_message_19.doStartTag();
    if (_jspx_th_fmt_message_19.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_19);
    return false;
  }

  /**
   * Renders the AGGREGATE radio button, the last option in this group.
   */
  private boolean _jspx_meth_fs_input_24(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_24 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.get(InputTag.class);
    _jspx_th_fs_input_24.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_24.setParent(_jspx_th_fs_form_0);
    _jspx_th_fs_input_24.setId("aggregate");
    _jspx_th_fs_input_24.setType("radio");
    _jspx_th_fs_input_24.setName("operation");
    _jspx_th_fs_input_24.setValue("AGGREGATE");
    _jspx_th_fs_input_24.setOnClick("changeOperation()");
    _jspx_th_fs_input_24.doStartTag();
    if (_jspx_th_fs_input_24.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_24);
    return false;
  }

  /**
   * Writes the label for the aggregate option, nested under input 24.
   */
  private boolean _jspx_meth_fmt_message_20(Tag _jspx_th_fs_input_24, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_20 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_20.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_20.setParent(_jspx_th_fs_input_24);
    _jspx_th_fmt_message_20.setKey("taskConvertValue.aggregate");
    _jspx_th_fmt_message_20.doStartTag();
    if (_jspx_th_fmt_message_20.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_20);
    return false;
  }

}
