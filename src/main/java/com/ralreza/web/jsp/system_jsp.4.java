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
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * This class implements compiled system view
 */
public class system_jsp extends HttpJspBase {

    /**
     * Each pool holds handlers of one tag class that are always set up with the same attributes,
     * and the field name lists those attributes. A handler taken from a pool may still hold the
     * values set on its last use. So every user of a pool must call the same setters, and a tag
     * used with a different attribute set needs its own pool.
     */
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
    /**
     * Used by the domain selects and the authorized-keys select. All three set nullMessageKey and
     * none sets valueProperty or labelProperty.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody = new TagHandlerPool();
    /**
     * Used by the two IP ACL selects. They set valueProperty and labelProperty but no
     * nullMessageKey, so sharing the pool above could hand them a stale empty-option key.
     */
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool();


    /**
     * Writes the gdmDomain row: a label cell, then a cell with the select and its error message.
     * Returns true only when a nested tag or the row asked for SKIP_PAGE. Callers must then stop
     * writing and return true themselves.
     */
    private boolean _jspx_meth_fs_tr_6(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        // This pool is shared by every plain row. The header row uses another pool because it also
        // sets header.
        TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_6.setPageContext(pageContext);
        // The parent link lets the nested label, select and error tags reach this row.
        _jspx_th_fs_tr_6.setParent(_jspx_parent);

        // 0 is Tag.SKIP_BODY. Any other result means the cells are written.
        if (_jspx_th_fs_tr_6.doStartTag() != 0) {
            // The cells are written at least once and again each time doAfterBody returns
            // EVAL_BODY_AGAIN.
            do {
                out.write("\n        ");
                out.write("<td>");
                // On true the page ends here: the closing cell markup is not written and the row
                // handler stays out of its pool.
                if (_jspx_meth_fs_label_4(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_2(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_4(_jspx_th_fs_tr_6, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_6.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        // Handed back only after doEndTag has run, so a later get may give this same instance to
        // another row.
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_6);
        return false;
    }

    /**
     * Label for gdmDomain. Its inputName matches the select's name and the error tag's inputName,
     * so all three refer to the same field.
     */
    private boolean _jspx_meth_fs_label_4(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_4 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_4.setPageContext(pageContext);
        _jspx_th_fs_label_4.setParent(_jspx_th_fs_tr_6);
        // The attribute takes the text "yes", not a boolean.
        _jspx_th_fs_label_4.setRequired("yes");
        _jspx_th_fs_label_4.setInputName("gdmDomain");
        _jspx_th_fs_label_4.setMessageKey("system.gdmDomainPolicy");
        // The tag has no body, so the doStartTag result is not checked and doEndTag follows
        // directly.
        _jspx_th_fs_label_4.doStartTag();
        if (_jspx_th_fs_label_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_4);
        return false;
    }

    /**
     * Select for gdmDomain, filled from the domain policy dropdown.
     */
    private boolean _jspx_meth_fs_select_2(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_2.setPageContext(pageContext);
        _jspx_th_fs_select_2.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_select_2.setName("gdmDomain");
        // The expression is passed to the tag as text and is not evaluated here. The SSH domain
        // select reads the same dropdown.
        _jspx_th_fs_select_2.setCollection("${systemForm.domainPolicyDropdown}");
        _jspx_th_fs_select_2.setEditHref("/showDomain.do?name=");
        // Key for the option shown when no domain is chosen. The SSH domain select uses the same
        // key.
        _jspx_th_fs_select_2.setNullMessageKey("common.option.domain.allowAll");
        _jspx_th_fs_select_2.doStartTag();
        if (_jspx_th_fs_select_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_2);
        return false;
    }

    /**
     * Shows any error recorded for gdmDomain beside its select.
     */
    private boolean _jspx_meth_fs_error_4(Tag _jspx_th_fs_tr_6, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_4 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_4.setPageContext(pageContext);
        _jspx_th_fs_error_4.setParent(_jspx_th_fs_tr_6);
        _jspx_th_fs_error_4.setInputName("gdmDomain");
        _jspx_th_fs_error_4.doStartTag();
        if (_jspx_th_fs_error_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_4);
        return false;
    }

    /**
     * Writes the gdmIpAclPolicy row with the same layout as the gdmDomain row. The same
     * true-means-skip-page rule applies.
     */
    private boolean _jspx_meth_fs_tr_7(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_7.setPageContext(pageContext);
        _jspx_th_fs_tr_7.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_7.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_5(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_3(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_5(_jspx_th_fs_tr_7, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_7.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_7.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
        return false;
    }

    private boolean _jspx_meth_fs_label_5(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_5 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_5.setPageContext(pageContext);
        _jspx_th_fs_label_5.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_label_5.setRequired("yes");
        // Label, select and error tag all use gdmIpAclPolicy as the field name.
        _jspx_th_fs_label_5.setInputName("gdmIpAclPolicy");
        _jspx_th_fs_label_5.setMessageKey("system.gdmIpAclPolicy");
        _jspx_th_fs_label_5.doStartTag();
        if (_jspx_th_fs_label_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_5);
        return false;
    }

    private boolean _jspx_meth_fs_select_3(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        // Comes from the pool without nullMessageKey, so this select gets no empty-option key.
        SelectTag _jspx_th_fs_select_3 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_3.setPageContext(pageContext);
        _jspx_th_fs_select_3.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_select_3.setName("gdmIpAclPolicy");
        _jspx_th_fs_select_3.setCollection("${systemForm.ipAclPolicyDropdown}");
        _jspx_th_fs_select_3.setEditHref("/showIpAcl.do?name=");
        // Each option takes its value from the item's referenceId and its visible text from
        // displayName.
        _jspx_th_fs_select_3.setValueProperty("referenceId");
        _jspx_th_fs_select_3.setLabelProperty("displayName");
        _jspx_th_fs_select_3.doStartTag();
        if (_jspx_th_fs_select_3.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_3);
        return false;
    }

    private boolean _jspx_meth_fs_error_5(Tag _jspx_th_fs_tr_7, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_5 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_5.setPageContext(pageContext);
        _jspx_th_fs_error_5.setParent(_jspx_th_fs_tr_7);
        _jspx_th_fs_error_5.setInputName("gdmIpAclPolicy");
        _jspx_th_fs_error_5.doStartTag();
        if (_jspx_th_fs_error_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_5);
        return false;
    }

    /**
     * Writes the heading row that opens the SSH settings.
     */
    private boolean _jspx_meth_fs_tr_8(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
        _jspx_th_fs_tr_8.setPageContext(pageContext);
        _jspx_th_fs_tr_8.setParent(_jspx_parent);
        // Setting header is the reason this row uses its own pool.
        _jspx_th_fs_tr_8.setHeader("yes");

        if (_jspx_th_fs_tr_8.doStartTag() != 0) {
            do {
                out.write("\n        ");
                // Spans both columns, the label cell and the field cell, of the rows below.
                out.write("<th colspan=\"2\">");
                if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_8, pageContext)) {
                    return true;
                }
                out.write("</th>\n    ");
            } while (_jspx_th_fs_tr_8.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_8.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_8);
        return false;
    }

    private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_8, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        // A JSTL fmt:message tag. The key is looked up in the page's localization bundle.
        MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_2.setPageContext(pageContext);
        _jspx_th_fmt_message_2.setParent(_jspx_th_fs_tr_8);
        _jspx_th_fmt_message_2.setKey("system.ssh.settings");
        _jspx_th_fmt_message_2.doStartTag();
        if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
        return false;
    }

    /**
     * Writes the SSH port row: label, text input and error message.
     */
    private boolean _jspx_meth_fs_tr_9(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_9.setPageContext(pageContext);
        _jspx_th_fs_tr_9.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_9.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>\n            ");
                // The label cell keeps its line break and indent before the label, unlike the
                // other rows.
                if (_jspx_meth_fs_label_6(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_6(_jspx_th_fs_tr_9, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_9.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_9.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
        return false;
    }

    private boolean _jspx_meth_fs_label_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        // Comes from the label pool with wrap, because this label also sets wrap.
        LabelTag _jspx_th_fs_label_6 = (LabelTag) _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_6.setPageContext(pageContext);
        _jspx_th_fs_label_6.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_label_6.setRequired("yes");
        _jspx_th_fs_label_6.setWrap("yes");
        // Label, input and error tag all use sshPort as the field name.
        _jspx_th_fs_label_6.setInputName("sshPort");
        _jspx_th_fs_label_6.setMessageKey("system.sshAdminPort");
        _jspx_th_fs_label_6.doStartTag();
        if (_jspx_th_fs_label_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_6);
        return false;
    }

    private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
        _jspx_th_fs_input_4.setPageContext(pageContext);
        _jspx_th_fs_input_4.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_input_4.setName("sshPort");
        // Five characters fit the largest TCP port, 65535.
        _jspx_th_fs_input_4.setSize("5");
        // A plain text input, so the browser accepts any characters.
        _jspx_th_fs_input_4.setType("text");
        _jspx_th_fs_input_4.doStartTag();
        if (_jspx_th_fs_input_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_4);
        return false;
    }

    private boolean _jspx_meth_fs_error_6(Tag _jspx_th_fs_tr_9, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_6 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_6.setPageContext(pageContext);
        _jspx_th_fs_error_6.setParent(_jspx_th_fs_tr_9);
        _jspx_th_fs_error_6.setInputName("sshPort");
        _jspx_th_fs_error_6.doStartTag();
        if (_jspx_th_fs_error_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_6);
        return false;
    }

    /**
     * Writes the SSH domain row with the same layout as the gdmDomain row.
     */
    private boolean _jspx_meth_fs_tr_10(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_10.setPageContext(pageContext);
        _jspx_th_fs_tr_10.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_10.doStartTag() != 0) {
            do {
                out.write("\n        ");
                out.write("<td>");
                if (_jspx_meth_fs_label_7(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_4(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_7(_jspx_th_fs_tr_10, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_10.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_10.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
        return false;
    }

    private boolean _jspx_meth_fs_label_7(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_7 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_7.setPageContext(pageContext);
        _jspx_th_fs_label_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_label_7.setRequired("yes");
        // Field name sshDomain, shared with the select and error tag below.
        _jspx_th_fs_label_7.setInputName("sshDomain");
        _jspx_th_fs_label_7.setMessageKey("system.sshAdminDomainPolicy");
        _jspx_th_fs_label_7.doStartTag();
        if (_jspx_th_fs_label_7.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_7);
        return false;
    }

    private boolean _jspx_meth_fs_select_4(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_4 = (SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_4.setPageContext(pageContext);
        _jspx_th_fs_select_4.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_select_4.setName("sshDomain");
        // Same dropdown and allow-all key as the gdmDomain select, but this value is stored under
        // sshDomain.
        _jspx_th_fs_select_4.setCollection("${systemForm.domainPolicyDropdown}");
        _jspx_th_fs_select_4.setEditHref("/showDomain.do?name=");
        _jspx_th_fs_select_4.setNullMessageKey("common.option.domain.allowAll");
        _jspx_th_fs_select_4.doStartTag();
        if (_jspx_th_fs_select_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_4);
        return false;
    }

    private boolean _jspx_meth_fs_error_7(Tag _jspx_th_fs_tr_10, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_7 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_7.setPageContext(pageContext);
        _jspx_th_fs_error_7.setParent(_jspx_th_fs_tr_10);
        _jspx_th_fs_error_7.setInputName("sshDomain");
        _jspx_th_fs_error_7.doStartTag();
        if (_jspx_th_fs_error_7.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_7);
        return false;
    }

    /**
     * Writes the SSH IP ACL row with the same layout as the gdmIpAclPolicy row.
     */
    private boolean _jspx_meth_fs_tr_11(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_11.setPageContext(pageContext);
        _jspx_th_fs_tr_11.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_11.doStartTag() != 0) {
            do {
                out.write("\n     ");
                out.write("<td>");
                if (_jspx_meth_fs_label_8(_jspx_th_fs_tr_11, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n            ");
                if (_jspx_meth_fs_select_5(_jspx_th_fs_tr_11, pageContext)) {
                    return true;
                }
                out.write("\n            ");
                if (_jspx_meth_fs_error_8(_jspx_th_fs_tr_11, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n    ");
            } while (_jspx_th_fs_tr_11.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_11.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
        return false;
    }

    private boolean _jspx_meth_fs_label_8(Tag _jspx_th_fs_tr_11, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        LabelTag _jspx_th_fs_label_8 = (LabelTag) _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.get(LabelTag.class);
        _jspx_th_fs_label_8.setPageContext(pageContext);
        _jspx_th_fs_label_8.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_label_8.setRequired("yes");
        // Field name sshIpAclPolicy, shared with the select and error tag below.
        _jspx_th_fs_label_8.setInputName("sshIpAclPolicy");
        _jspx_th_fs_label_8.setMessageKey("system.sshAdminIpAclPolicy");
        _jspx_th_fs_label_8.doStartTag();
        if (_jspx_th_fs_label_8.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_8);
        return false;
    }

    private boolean _jspx_meth_fs_select_5(Tag _jspx_th_fs_tr_11, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        SelectTag _jspx_th_fs_select_5 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_5.setPageContext(pageContext);
        _jspx_th_fs_select_5.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_select_5.setName("sshIpAclPolicy");
        // Same dropdown, value property and label property as the gdmIpAclPolicy select.
        _jspx_th_fs_select_5.setCollection("${systemForm.ipAclPolicyDropdown}");
        _jspx_th_fs_select_5.setEditHref("/showIpAcl.do?name=");
        _jspx_th_fs_select_5.setValueProperty("referenceId");
        _jspx_th_fs_select_5.setLabelProperty("displayName");
        _jspx_th_fs_select_5.doStartTag();
        if (_jspx_th_fs_select_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.reuse(_jspx_th_fs_select_5);
        return false;
    }

    private boolean _jspx_meth_fs_error_8(Tag _jspx_th_fs_tr_11, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();
        ErrorTag _jspx_th_fs_error_8 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
        _jspx_th_fs_error_8.setPageContext(pageContext);
        _jspx_th_fs_error_8.setParent(_jspx_th_fs_tr_11);
        _jspx_th_fs_error_8.setInputName("sshIpAclPolicy");
        _jspx_th_fs_error_8.doStartTag();
        if (_jspx_th_fs_error_8.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_8);
        return false;
    }

    /**
     * Writes the authorized-keys row. It has no error tag, so only the label and the select are
     * written.
     */
    private boolean _jspx_meth_fs_tr_12(Tag _jspx_parent, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();

        TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_12.setPageContext(pageContext);
        _jspx_th_fs_tr_12.setParent(_jspx_parent);

        if (_jspx_th_fs_tr_12.doStartTag() != 0) {
            do {
                out.write("\n    ");
                out.write("<td>");
                if (_jspx_meth_fs_label_9(_jspx_th_fs_tr_12, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n        ");
                out.write("<td>\n          ");
                if (_jspx_meth_fs_select_6(_jspx_th_fs_tr_12, pageContext)) {
                    return true;
                }
                out.write("\n        ");
                out.write("</td>\n      ");
            } while (_jspx_th_fs_tr_12.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        if (_jspx_th_fs_tr_12.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
        return false;
    }

    private boolean _jspx_meth_fs_label_9(Tag _jspx_th_fs_tr_12, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        // Only messageKey is set, so this label comes from a pool without required or inputName.
        // That keeps the required marker and field name of earlier labels off it.
        LabelTag _jspx_th_fs_label_9 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
        _jspx_th_fs_label_9.setPageContext(pageContext);
        _jspx_th_fs_label_9.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_label_9.setMessageKey("system.sshAuthorizedKeys");
        _jspx_th_fs_label_9.doStartTag();
        if (_jspx_th_fs_label_9.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_9);
        return false;
    }

    private boolean _jspx_meth_fs_select_6(Tag _jspx_th_fs_tr_12, PageContext pageContext)
            throws Throwable {
        pageContext.getOut();

        // Shares the nullMessageKey pool with the domain selects. All of them set the same four
        // attributes, so every value is replaced on reuse.
        SelectTag _jspx_th_fs_select_6 = (SelectTag) _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.get(SelectTag.class);
        _jspx_th_fs_select_6.setPageContext(pageContext);
        _jspx_th_fs_select_6.setParent(_jspx_th_fs_tr_12);
        _jspx_th_fs_select_6.setName("sshAuthorizedKeys");
        // The expression is passed to the tag as text and is not evaluated here.
        _jspx_th_fs_select_6.setCollection("${systemForm.sshAuthKeysDropdown}");
        _jspx_th_fs_select_6.setEditHref("showAuthSshKeys.do?name=");
        // The empty choice uses common.option.none here, not the allow-all key of the domain
        // selects.
        _jspx_th_fs_select_6.setNullMessageKey("common.option.none");
        _jspx_th_fs_select_6.doStartTag();
        if (_jspx_th_fs_select_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.reuse(_jspx_th_fs_select_6);
        return false;
    }
}
