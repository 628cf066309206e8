package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * Renders the form rows for a task that converts an XML node. Each helper runs one tag through the
 * classic tag lifecycle. A helper returns true only when that tag's doEndTag asks to skip the rest
 * of the page, so every caller must stop writing and return true at once.
 */
public class taskConvertXmlNode_jsp extends HttpJspBase {
    /**
     * Handlers are pooled by tag class and by the exact set of attributes the page sets. A pooled
     * handler is therefore only ever re-armed through the same setters. Adding an attribute to one
     * use of a tag means moving that use to a pool for the new attribute set.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_nobody = new TagHandlerPool();

    private boolean _jspx_meth_fmt_message_3(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fmt:message
        MessageTag messageTag = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(tag);
        // If the key is not in the resource bundle for the page, fmt:message prints the key
        // wrapped in question marks ("???key???") instead of failing.
        messageTag.setKey("taskConvertValue.title");
        messageTag.doStartTag();
        // 5 is Tag.SKIP_PAGE. On that path the method returns before reuse, so this handler does
        // not go back into the pool.
        if (messageTag.doEndTag() == 5) {
            return true;
        }
        // The handler goes back to the pool only after doEndTag returns normally. A later get on
        // the same pool may hand out this instance again.
        _jspx_tagPool_fmt_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Read-only row showing the task type. It has no input field, so the type is never posted back
     * from this row.
     */
    private boolean _jspx_meth_fs_tr_1(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        // 0 is Tag.SKIP_BODY. When the row tag declines its body, neither cell is written and only
        // doEndTag runs.
        if (trTag.doStartTag() != 0) {
            // The body is written straight to the page writer on every pass. It repeats while
            // doAfterBody returns 2, which is IterationTag.EVAL_BODY_AGAIN.
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                // Nested tags get trTag as their parent, so they can reach the enclosing row
                // through getParent.
                if (_jspx_meth_fs_label_0(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_c_out_0(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    private boolean _jspx_meth_fs_label_0(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        // Label with a message key only and no inputName. It points at no field, since this row
        // has no input.
        labelTag.setMessageKey("task.taskType");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_nobody.reuse(labelTag);
        return false;
    }

    private boolean _jspx_meth_c_out_0(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  c:out
        OutTag outTag = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        outTag.setPageContext(context);
        outTag.setParent(tag);
        // The value is an EL expression evaluated at run time. By default c:out escapes
        // XML-special characters, so markup in taskType is shown as text.
        outTag.setValue("${taskConvertXmlNodeForm.taskType}");
        outTag.doStartTag();
        if (outTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(outTag);
        return false;
    }

    /**
     * Editable name row. The label, the text field and the error message all use the input name
     * taskDisplayName. Renaming it in one place breaks the link between them.
     */
    private boolean _jspx_meth_fs_tr_2(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_fs_label_1(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_input_7(trTag, context)) {
                    return true;
                }
                out.write("\n          ");
                if (_jspx_meth_fs_error_0(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    private boolean _jspx_meth_fs_label_1(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("task.name");
        // Passed as the string "yes". How a required label is rendered is up to LabelTag.
        labelTag.setRequired("yes");
        labelTag.setInputName("taskDisplayName");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(labelTag);
        return false;
    }

    private boolean _jspx_meth_fs_input_7(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:input
        InputTag inputTag = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        inputTag.setPageContext(context);
        inputTag.setParent(tag);
        inputTag.setType("text");
        inputTag.setName("taskDisplayName");
        // Size is passed as the word "large", not a column count. LabelTag and InputTag receive
        // strings and interpret them themselves.
        inputTag.setSize("large");
        inputTag.doStartTag();
        if (inputTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(inputTag);
        return false;
    }

    private boolean _jspx_meth_fs_error_0(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:error
        ErrorTag errorTag = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        errorTag.setPageContext(context);
        errorTag.setParent(tag);
        // Must match the name set on the text field, or errors for that field are not shown here.
        errorTag.setInputName("taskDisplayName");
        errorTag.doStartTag();
        if (errorTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(errorTag);
        return false;
    }

    /**
     * Error-handling row. Two radio buttons share the name onError, so a browser submits at most
     * one of "0" or "1". If neither is checked, the field is absent from the request.
     */
    private boolean _jspx_meth_fs_tr_3(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                if (_jspx_meth_fs_label_2(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                // A nested table keeps each radio button next to its message.
                out.write("<table>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_8(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                if (_jspx_meth_fmt_message_4(trTag, context)) {
                    return true;
                }
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_9(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                if (_jspx_meth_fmt_message_5(trTag, context)) {
                    return true;
                }
                out.write("\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n          ");
                out.write("</table>\n        ");
                out.write("</td>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    private boolean _jspx_meth_fs_label_2(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("task.onError");
        // Same pool as the operation label, because both set messageKey and inputName and nothing
        // else.
        labelTag.setInputName("onError");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(labelTag);
        return false;
    }

    private boolean _jspx_meth_fs_input_8(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:input
        InputTag inputTag = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
        inputTag.setPageContext(context);
        inputTag.setParent(tag);
        // Both radio buttons come from one pool because each sets type, name and value. A fourth
        // attribute would need its own pool.
        inputTag.setType("radio");
        inputTag.setName("onError");
        // Value "0" goes with the task.logHalt message written right after this input.
        inputTag.setValue("0");
        inputTag.doStartTag();
        if (inputTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_nobody.reuse(inputTag);
        return false;
    }

    private boolean _jspx_meth_fmt_message_4(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fmt:message
        MessageTag messageTag = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(tag);
        messageTag.setKey("task.logHalt");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(messageTag);
        return false;
    }

    private boolean _jspx_meth_fs_input_9(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:input
        InputTag inputTag = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
        inputTag.setPageContext(context);
        inputTag.setParent(tag);
        inputTag.setType("radio");
        inputTag.setName("onError");
        // Value "1" goes with the task.logContinue message written right after this input.
        inputTag.setValue("1");
        inputTag.doStartTag();
        if (inputTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_input_value_type_name_nobody.reuse(inputTag);
        return false;
    }

    private boolean _jspx_meth_fmt_message_5(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fmt:message
        MessageTag messageTag = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        messageTag.setPageContext(context);
        messageTag.setParent(tag);
        messageTag.setKey("task.logContinue");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(messageTag);
        return false;
    }

    /**
     * Operation grid with eight table rows. The first row holds three choices and each later row
     * holds two, for seventeen inputs (10 to 26), each followed by its own message (6 to 22). If
     * any nested tag skips the page, the table is left unclosed, but nothing further is written
     * anyway.
     */
    private boolean _jspx_meth_fs_tr_4(Tag tag, PageContext context) throws Throwable {
        JspWriter out = context.getOut();
        //  fs:tr
        TrTag trTag = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        trTag.setPageContext(context);
        trTag.setParent(tag);
        if (trTag.doStartTag() != 0) {
            do {
                out.write("\n        ");
                // Middle alignment keeps the label level with the tall grid of choices beside it.
                out.write("<td class=\"nowrap\" valign=\"middle\">\n          ");
                if (_jspx_meth_fs_label_3(trTag, context)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td class=\"nowrap\">\n          ");
                out.write("<table>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_10(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                // This HTML label points at the element whose id is base64Encode. Clicking the
                // text selects that input only if the input carries that id.
                out.write("<label for=\"base64Encode\">");
                if (_jspx_meth_fmt_message_6(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_11(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"base64Decode\">");
                if (_jspx_meth_fmt_message_7(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                  ");
                if (_jspx_meth_fs_input_12(trTag, context)) {
                    return true;
                }
                out.write("\n                  ");
                // Unlike its neighbours, this label's text sits on its own line inside the label
                // element. The extra whitespace adds no visible text.
                out.write("<label for=\"base64EncodeNoWrap\">\n                          ");
                if (_jspx_meth_fmt_message_8(trTag, context)) {
                    return true;
                }
                out.write("\n                  ");
                out.write("</label>\n                ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Second grid row: hexadecimal encode and decode.
                if (_jspx_meth_fs_input_13(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"hexEncode\">");
                if (_jspx_meth_fmt_message_9(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_14(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"hexDecode\">");
                if (_jspx_meth_fmt_message_10(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Third grid row: URL encode and decode.
                if (_jspx_meth_fs_input_15(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"urlEncode\">");
                if (_jspx_meth_fmt_message_11(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_16(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"urlDecode\">");
                if (_jspx_meth_fmt_message_12(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Fourth grid row: encrypt and decrypt.
                if (_jspx_meth_fs_input_17(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"encrypt\">");
                if (_jspx_meth_fmt_message_13(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_18(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"decrypt\">");
                if (_jspx_meth_fmt_message_14(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Fifth grid row: digest and sign.
                if (_jspx_meth_fs_input_19(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"digest\">");
                if (_jspx_meth_fmt_message_15(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_20(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"sign\">");
                if (_jspx_meth_fmt_message_16(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Sixth grid row. The label texts come from fmt_message_17 and fmt_message_18.
                if (_jspx_meth_fs_input_21(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"uppercase\">");
                if (_jspx_meth_fmt_message_17(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_22(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"uppercase\">");
                if (_jspx_meth_fmt_message_18(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Seventh grid row: split and aggregate.
                if (_jspx_meth_fs_input_23(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"split\">");
                if (_jspx_meth_fmt_message_19(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_24(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"aggregate\">");
                if (_jspx_meth_fmt_message_20(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n            ");
                out.write("<tr>\n              ");
                out.write("<td>\n                ");
                // Eighth grid row: parent and pseudonym.
                if (_jspx_meth_fs_input_25(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"parent\">");
                if (_jspx_meth_fmt_message_21(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_fs_input_26(trTag, context)) {
                    return true;
                }
                out.write("\n                ");
                out.write("<label for=\"pseudonym\">");
                if (_jspx_meth_fmt_message_22(trTag, context)) {
                    return true;
                }
                out.write("</label>\n              ");
                out.write("</td>\n            ");
                out.write("</tr>\n          ");
                out.write("</table>\n      ");
            } while (trTag.doAfterBody() == 2);
        }
        if (trTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(trTag);
        return false;
    }

    private boolean _jspx_meth_fs_label_3(Tag tag, PageContext context) throws Throwable {
        context.getOut();
        //  fs:label
        LabelTag labelTag = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        labelTag.setPageContext(context);
        labelTag.setParent(tag);
        labelTag.setMessageKey("taskConvertValue.operation");
        // The label targets the input name "operation". The choices in the grid are what populate
        // that field.
        labelTag.setInputName("operation");
        labelTag.doStartTag();
        if (labelTag.doEndTag() == 5) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(labelTag);
        return false;
    }
}
