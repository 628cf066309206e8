package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

// Generated page for the system settings form: table rows for the client IP header,
// added headers, via and user-agent options, and the footer save button.
public class system_jsp extends HttpJspBase {
    /**
     * Each pool holds handlers for one attribute set. A handler taken from a pool must go back to
     * that same pool, so a reused handler only ever sees the setters of its own set.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool();
    /**
     * Only the client IP header checkbox comes from this pool, because it adds onClick. The other
     * checkboxes share the type/name/id pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new TagHandlerPool();

    /**
     * Writes the client IP header row: a checkbox with its label, the header-name text field, a
     * trailing message and that field's error. Returns true when some tag ended the page with
     * SKIP_PAGE; the caller must then stop writing. False means rendering goes on.
     */
    private boolean _jspx_meth_fs_tr_47(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_47 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        // Page context and parent are set before doStartTag, as the tag lifecycle requires.
        // Children get this row handler as their parent, so they can find their enclosing row.
        _jspx_th_fs_tr_47.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_47.setParent(parent);
        
        // No body is pushed here, so for any start result other than SKIP_BODY the cells go
        // straight to the current page writer.
        if (_jspx_th_fs_tr_47.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                // A true result from a child is passed up at once. The rest of the row is not
                // written, and this row handler is not returned to its pool.
                if (_jspx_meth_fs_input_30(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // This for value must equal the checkbox id set in _jspx_meth_fs_input_30, so the
                // label is tied to that box.
                out.write("<label for=\"useClientIpHeader\">");
                if (_jspx_meth_fmt_message_14(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("</label>\n            ");
                if (_jspx_meth_fs_input_31(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // The second message key follows the text field, while "system.useClientIpHeader1"
                // precedes it. Together the two texts surround the field.
                if (_jspx_meth_fmt_message_15(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // The error is tied to the text field "clientIpHeader", not to the checkbox, so
                // header validation messages show next to the header name.
                if (_jspx_meth_fs_error_34(_jspx_th_fs_tr_47, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                // EVAL_BODY_AGAIN writes the whole cell again; any other value ends the loop.
                int evalDoAfterBody = _jspx_th_fs_tr_47.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        // On SKIP_PAGE the method returns before reuse, so the handler goes back to the pool only
        // on the normal path.
        if (_jspx_th_fs_tr_47.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        // Reuse comes only after doEndTag, so the handler is never pooled while still in use.
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_47);
        return false;
    }

    /**
     * Checkbox whose id and name are both "useClientIpHeader". Its onClick calls
     * toggleClientIpHeader() in the page script. The id must stay equal to the label's for value
     * in the row.
     */
    private boolean _jspx_meth_fs_input_30(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_30 = (InputTag) _jspx_tagPool_fs_input_type_onClick_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_30.setPageContext(pageContext);
        _jspx_th_fs_input_30.setParent(parent);
        _jspx_th_fs_input_30.setType("checkbox");
        _jspx_th_fs_input_30.setId("useClientIpHeader");
        _jspx_th_fs_input_30.setName("useClientIpHeader");
        _jspx_th_fs_input_30.setOnClick("toggleClientIpHeader()");
        // The start result is not checked because these handlers come from a nobody pool and have
        // no body to evaluate.
        _jspx_th_fs_input_30.doStartTag();
        if (_jspx_th_fs_input_30.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_onClick_name_id_nobody.reuse(_jspx_th_fs_input_30);
        return false;
    }

    /**
     * Text for the label of the client IP header checkbox, from key "system.useClientIpHeader1".
     */
    private boolean _jspx_meth_fmt_message_14(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_14 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_14.setPageContext(pageContext);
        _jspx_th_fmt_message_14.setParent(parent);
        _jspx_th_fmt_message_14.setKey("system.useClientIpHeader1");
        _jspx_th_fmt_message_14.doStartTag();
        if (_jspx_th_fmt_message_14.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
        return false;
    }

    /**
     * Plain text field named "clientIpHeader". The error tag in _jspx_meth_fs_error_34 must use
     * the same name, or its messages will not match this field.
     */
    private boolean _jspx_meth_fs_input_31(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_31 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_31.setPageContext(pageContext);
        _jspx_th_fs_input_31.setParent(parent);
        _jspx_th_fs_input_31.setType("text");
        _jspx_th_fs_input_31.setName("clientIpHeader");
        _jspx_th_fs_input_31.doStartTag();
        if (_jspx_th_fs_input_31.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_31);
        return false;
    }

    private boolean _jspx_meth_fmt_message_15(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_15 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_15.setPageContext(pageContext);
        _jspx_th_fmt_message_15.setParent(parent);
        _jspx_th_fmt_message_15.setKey("system.useClientIpHeader2");
        _jspx_th_fmt_message_15.doStartTag();
        if (_jspx_th_fmt_message_15.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
        return false;
    }

    /**
     * Error output for the "clientIpHeader" field, placed last in its cell.
     */
    private boolean _jspx_meth_fs_error_34(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_34 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_34.setPageContext(pageContext);
        _jspx_th_fs_error_34.setParent(parent);
        _jspx_th_fs_error_34.setInputName("clientIpHeader");
        _jspx_th_fs_error_34.doStartTag();
        if (_jspx_th_fs_error_34.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_34);
        return false;
    }

    /**
     * Writes the row for the "addFsHeader" checkbox and its label. It returns true only when a tag
     * ends the page.
     */
    private boolean _jspx_meth_fs_tr_48(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_48 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_48.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_48.setParent(parent);
        
        if (_jspx_th_fs_tr_48.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_32(_jspx_th_fs_tr_48, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // Must match the id "addFsHeader" set in _jspx_meth_fs_input_32.
                out.write("<label for=\"addFsHeader\">");
                if (_jspx_meth_fmt_message_16(_jspx_th_fs_tr_48, _jspx_page_context))
                    return true;
                out.write("</label>\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_48.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_48.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_48);
        return false;
    }

    /**
     * Checkbox without onClick, so it is drawn from the type/name/id pool. Its id and name are
     * kept identical so the label and the submitted field agree.
     */
    private boolean _jspx_meth_fs_input_32(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_32 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_32.setPageContext(pageContext);
        _jspx_th_fs_input_32.setParent(parent);
        _jspx_th_fs_input_32.setType("checkbox");
        _jspx_th_fs_input_32.setId("addFsHeader");
        _jspx_th_fs_input_32.setName("addFsHeader");
        _jspx_th_fs_input_32.doStartTag();
        if (_jspx_th_fs_input_32.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_32);
        return false;
    }

    private boolean _jspx_meth_fmt_message_16(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_16 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_16.setPageContext(pageContext);
        _jspx_th_fmt_message_16.setParent(parent);
        _jspx_th_fmt_message_16.setKey("system.addFsHeader");
        _jspx_th_fmt_message_16.doStartTag();
        if (_jspx_th_fmt_message_16.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
        return false;
    }

    /**
     * Writes the row for the "addRequestVia" checkbox and its label. The return value follows the
     * same SKIP_PAGE rule as the other rows.
     */
    private boolean _jspx_meth_fs_tr_49(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_49 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_49.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_49.setParent(parent);
        
        if (_jspx_th_fs_tr_49.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_33(_jspx_th_fs_tr_49, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // Must match the id "addRequestVia" set in _jspx_meth_fs_input_33.
                out.write("<label for=\"addRequestVia\">");
                if (_jspx_meth_fmt_message_17(_jspx_th_fs_tr_49, _jspx_page_context))
                    return true;
                out.write("</label>\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_49.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_49.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_49);
        return false;
    }

    private boolean _jspx_meth_fs_input_33(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_33 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_33.setPageContext(pageContext);
        _jspx_th_fs_input_33.setParent(parent);
        _jspx_th_fs_input_33.setType("checkbox");
        _jspx_th_fs_input_33.setId("addRequestVia");
        _jspx_th_fs_input_33.setName("addRequestVia");
        _jspx_th_fs_input_33.doStartTag();
        if (_jspx_th_fs_input_33.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_33);
        return false;
    }

    private boolean _jspx_meth_fmt_message_17(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_17 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_17.setPageContext(pageContext);
        _jspx_th_fmt_message_17.setParent(parent);
        _jspx_th_fmt_message_17.setKey("system.addRequestVia");
        _jspx_th_fmt_message_17.doStartTag();
        if (_jspx_th_fmt_message_17.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_17);
        return false;
    }

    /**
     * Writes the row for the "addResponseVia" checkbox and its label. The return value follows the
     * same SKIP_PAGE rule.
     */
    private boolean _jspx_meth_fs_tr_50(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_50 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_50.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_50.setParent(parent);
        
        if (_jspx_th_fs_tr_50.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                out.write("<td colspan=\"2\">\n            ");
                if (_jspx_meth_fs_input_34(_jspx_th_fs_tr_50, _jspx_page_context))
                    return true;
                out.write("\n            ");
                // Must match the id "addResponseVia" set in _jspx_meth_fs_input_34.
                out.write("<label for=\"addResponseVia\">");
                if (_jspx_meth_fmt_message_18(_jspx_th_fs_tr_50, _jspx_page_context))
                    return true;
                out.write("</label>\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_50.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_50.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_50);
        return false;
    }

    private boolean _jspx_meth_fs_input_34(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_34 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_34.setPageContext(pageContext);
        _jspx_th_fs_input_34.setParent(parent);
        _jspx_th_fs_input_34.setType("checkbox");
        _jspx_th_fs_input_34.setId("addResponseVia");
        _jspx_th_fs_input_34.setName("addResponseVia");
        _jspx_th_fs_input_34.doStartTag();
        if (_jspx_th_fs_input_34.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_34);
        return false;
    }

    private boolean _jspx_meth_fmt_message_18(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_18 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_18.setPageContext(pageContext);
        _jspx_th_fmt_message_18.setParent(parent);
        _jspx_th_fmt_message_18.setKey("system.addResponseVia");
        _jspx_th_fmt_message_18.doStartTag();
        if (_jspx_th_fmt_message_18.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_18);
        return false;
    }

    /**
     * Writes the two-cell row for the "viaHostAlias" text field. The label is in the first cell;
     * the field and its error are in the second. The other rows instead use one cell spanning both
     * columns.
     */
    private boolean _jspx_meth_fs_tr_51(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_51 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_51.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_51.setParent(parent);
        
        if (_jspx_th_fs_tr_51.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n        ");
                // nowrap keeps the label text of the first column on a single line.
                out.write("<td style=\"white-space:nowrap\">\n            ");
                if (_jspx_meth_fs_label_34(_jspx_th_fs_tr_51, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_35(_jspx_th_fs_tr_51, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_error_35(_jspx_th_fs_tr_51, _jspx_page_context))
                    return true;
                out.write("\n        ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_51.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_51.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_51);
        return false;
    }

    /**
     * The label is bound to the field by inputName, not by a literal for attribute. "viaHostAlias"
     * must match the name used in _jspx_meth_fs_input_35 and _jspx_meth_fs_error_35.
     */
    private boolean _jspx_meth_fs_label_34(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        LabelTag _jspx_th_fs_label_34 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_34.setPageContext(pageContext);
        _jspx_th_fs_label_34.setParent(parent);
        _jspx_th_fs_label_34.setMessageKey("system.viaHostAlias");
        _jspx_th_fs_label_34.setInputName("viaHostAlias");
        _jspx_th_fs_label_34.doStartTag();
        if (_jspx_th_fs_label_34.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_34);
        return false;
    }

    /**
     * Text field named "viaHostAlias", from the same type/name pool as the client IP header field.
     */
    private boolean _jspx_meth_fs_input_35(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_35 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_35.setPageContext(pageContext);
        _jspx_th_fs_input_35.setParent(parent);
        _jspx_th_fs_input_35.setType("text");
        _jspx_th_fs_input_35.setName("viaHostAlias");
        _jspx_th_fs_input_35.doStartTag();
        if (_jspx_th_fs_input_35.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_35);
        return false;
    }

    private boolean _jspx_meth_fs_error_35(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_35 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_35.setPageContext(pageContext);
        _jspx_th_fs_error_35.setParent(parent);
        _jspx_th_fs_error_35.setInputName("viaHostAlias");
        _jspx_th_fs_error_35.doStartTag();
        if (_jspx_th_fs_error_35.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_35);
        return false;
    }

    /**
     * Writes the row for the "proxyClientUserAgent" checkbox and its label. The return value
     * follows the same SKIP_PAGE rule.
     */
    private boolean _jspx_meth_fs_tr_52(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_52 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_52.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_52.setParent(parent);
        
        if (_jspx_th_fs_tr_52.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                out.write("<td colspan=\"2\">\n        ");
                if (_jspx_meth_fs_input_36(_jspx_th_fs_tr_52, _jspx_page_context))
                    return true;
                out.write("\n        ");
                // Must match the id "proxyClientUserAgent" set in _jspx_meth_fs_input_36.
                out.write("<label for=\"proxyClientUserAgent\">");
                if (_jspx_meth_fmt_message_19(_jspx_th_fs_tr_52, _jspx_page_context))
                    return true;
                out.write("</label>\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_52.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_52.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_52);
        return false;
    }

    private boolean _jspx_meth_fs_input_36(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_36 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_36.setPageContext(pageContext);
        _jspx_th_fs_input_36.setParent(parent);
        _jspx_th_fs_input_36.setType("checkbox");
        _jspx_th_fs_input_36.setId("proxyClientUserAgent");
        _jspx_th_fs_input_36.setName("proxyClientUserAgent");
        _jspx_th_fs_input_36.doStartTag();
        if (_jspx_th_fs_input_36.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_36);
        return false;
    }

    private boolean _jspx_meth_fmt_message_19(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_19 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_19.setPageContext(pageContext);
        _jspx_th_fmt_message_19.setParent(parent);
        _jspx_th_fmt_message_19.setKey("system.proxyClientUserAgent");
        _jspx_th_fmt_message_19.doStartTag();
        if (_jspx_th_fmt_message_19.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_19);
        return false;
    }

    /**
     * Writes the row for the "proxyClientHost" checkbox and its label. The return value follows
     * the same SKIP_PAGE rule.
     */
    private boolean _jspx_meth_fs_tr_53(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        TrTag _jspx_th_fs_tr_53 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_53.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_53.setParent(parent);
        
        if (_jspx_th_fs_tr_53.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.write("\n      ");
                out.write("<td colspan=\"2\">\n        ");
                if (_jspx_meth_fs_input_37(_jspx_th_fs_tr_53, _jspx_page_context))
                    return true;
                out.write("\n        ");
                // Must match the id "proxyClientHost" set in _jspx_meth_fs_input_37.
                out.write("<label for=\"proxyClientHost\">");
                if (_jspx_meth_fmt_message_20(_jspx_th_fs_tr_53, _jspx_page_context))
                    return true;
                out.write("</label>\n      ");
                out.write("</td>\n    ");
                int evalDoAfterBody = _jspx_th_fs_tr_53.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }
        if (_jspx_th_fs_tr_53.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_53);
        return false;
    }

    private boolean _jspx_meth_fs_input_37(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        InputTag _jspx_th_fs_input_37 = (InputTag) _jspx_tagPool_fs_input_type_name_id_nobody.get(InputTag.class);
        _jspx_th_fs_input_37.setPageContext(pageContext);
        _jspx_th_fs_input_37.setParent(parent);
        _jspx_th_fs_input_37.setType("checkbox");
        _jspx_th_fs_input_37.setId("proxyClientHost");
        _jspx_th_fs_input_37.setName("proxyClientHost");
        _jspx_th_fs_input_37.doStartTag();
        if (_jspx_th_fs_input_37.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_name_id_nobody.reuse(_jspx_th_fs_input_37);
        return false;
    }

    private boolean _jspx_meth_fmt_message_20(Tag parent, PageContext pageContext) throws Throwable {
        pageContext.getOut();
        MessageTag _jspx_th_fmt_message_20 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_20.setPageContext(pageContext);
        _jspx_th_fmt_message_20.setParent(parent);
        _jspx_th_fmt_message_20.setKey("system.proxyClientHost");
        _jspx_th_fmt_message_20.doStartTag();
        if (_jspx_th_fmt_message_20.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_20);
        return false;
    }

    /**
     * Writes the footer with its save button. Unlike the rows, the footer body may be buffered, so
     * the writer can change inside this method.
     */
    private boolean _jspx_meth_fs_footer_0(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        JspWriter out = pageContext.getOut();
        
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_footer_0.setParent(parent);
        
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
            // A buffered body is written into a pushed BodyContent instead of the page writer
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                // From here until popBody, every write, including the button's output, goes into
                // the BodyContent the footer handler receives.
                out = pageContext.pushBody();
                _jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
                // doInitBody runs once, after the body content is set and before the first pass of
                // the body.
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n      ");
                if (_jspx_meth_fs_button_1(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n    ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // Pop uses the same test as the push, so the two stay paired. The pop comes before
            // doEndTag, so the end tag runs with the enclosing writer restored.
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE)
                out = pageContext.popBody();
        }
        if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE)
            return true;
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Save button that posts to "saveSystem.do". Its label and access key are passed as message
     * keys. The script call checkIfNeedWebAdminListenerRestart() is passed as its onSubmit
     * attribute.
     */
    private boolean _jspx_meth_fs_button_1(Tag parent, PageContext pageContext) throws Throwable {
        PageContext _jspx_page_context = pageContext;
        pageContext.getOut();
        
        ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_1.setParent(parent);
        _jspx_th_fs_button_1.setAction("saveSystem.do");
        _jspx_th_fs_button_1.setMessageKey("common.button.save");
        _jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
        _jspx_th_fs_button_1.setOnSubmit("checkIfNeedWebAdminListenerRestart()");
        
        _jspx_th_fs_button_1.doStartTag();
        if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
        return false;
    }
}
