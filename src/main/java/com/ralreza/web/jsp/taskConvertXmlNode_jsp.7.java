package com.ralreza.web.jsp;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.CheckboxTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.StatusLightTag;
import com.ralreza.web.taglib.TrTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * JSP servlet class for the convert-value-in-xml-node task page,
 * with its filter list table and footer buttons.
 */
public class taskConvertXmlNode_jsp extends HttpJspBase {

    /**
     * Each pool hands out handlers for one tag class and one set of attributes. A handler goes
     * back through reuse only after its doEndTag has returned something other than SKIP_PAGE.
     */
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(); 
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool();
    /**
     * The master and row checkboxes share the name "selectedFilters" but use separate pools,
     * because one sets master and the other sets value.
     */
    private TagHandlerPool _jspx_tagPool_fs_checkbox_name_master_nobody = new TagHandlerPool(); 
    private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(); 
    private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool(); 
    private TagHandlerPool _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody = new TagHandlerPool(); 
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(); 
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody = new TagHandlerPool(); 

    /**
     * Renders the master checkbox in the filter list header row. Returns true when the page must
     * stop, and every caller then returns true at once without writing more.
     */
    private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:checkbox (master checkbox of the filter list)
        CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_nobody.get(CheckboxTag.class);
        _jspx_th_fs_checkbox_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_checkbox_0.setParent(_jspx_th_fs_tr_0);
        // This name is the same one the row checkboxes set in _jspx_meth_fs_checkbox_1. Change
        // both together or the master and rows stop belonging to one field.
        _jspx_th_fs_checkbox_0.setName("selectedFilters");
        _jspx_th_fs_checkbox_0.setMaster("yes");
        _jspx_th_fs_checkbox_0.doStartTag();
        // On SKIP_PAGE the handler is left out of the pool and true goes up the call chain. Every
        // _jspx_meth_ method in this class follows the same rule.
        if (_jspx_th_fs_checkbox_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_checkbox_name_master_nobody.reuse(_jspx_th_fs_checkbox_0);
        return false;
    }

    /**
     * Header labels _26 to _29 come in column order: index, type, header name, enabled. The cells
     * written per row in _jspx_meth_fs_tr_18 follow the same order, so reordering one means
     * reordering the other.
     */
    private boolean _jspx_meth_fmt_message_26(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_26 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_26.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_26.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_26.setKey("taskConvertValue.filterIndex");
        _jspx_th_fmt_message_26.doStartTag();
        if (_jspx_th_fmt_message_26.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_26);
        return false;
    }

    private boolean _jspx_meth_fmt_message_27(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_27 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_27.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_27.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_27.setKey("taskConvertValue.filterType");
        _jspx_th_fmt_message_27.doStartTag();
        if (_jspx_th_fmt_message_27.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_27);
        return false;
    }

    private boolean _jspx_meth_fmt_message_28(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_28 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_28.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_28.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_28.setKey("taskConvertValue.headerName");
        _jspx_th_fmt_message_28.doStartTag();
        if (_jspx_th_fmt_message_28.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_28);
        return false;
    }

    private boolean _jspx_meth_fmt_message_29(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_29 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_29.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_29.setParent(_jspx_th_fs_tr_0);
        _jspx_th_fmt_message_29.setKey("taskConvertValue.filterEnabled");
        _jspx_th_fmt_message_29.doStartTag();
        if (_jspx_th_fmt_message_29.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_29);
        return false;
    }

    /**
     * Renders the empty-list row when the form has no header filters. Its test is the same
     * expression as _jspx_meth_c_when_1 in the footer. Keep the two equal so the table and the
     * buttons agree on whether the list is empty.
     */
    private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_0.setPageContext(_jspx_page_context);
        _jspx_th_c_when_0.setParent(_jspx_th_c_choose_0);
        _jspx_th_c_when_0.setTest("${empty taskConvertXmlNodeForm.headerFilters}");
        int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
        // The body runs at least once unless doStartTag returns SKIP_BODY. It repeats only while
        // doAfterBody returns EVAL_BODY_AGAIN.
        if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                // A true result from a nested tag means the page is being skipped. The when
                // handler is then returned neither to its pool nor finished with doEndTag.
                if (_jspx_meth_fs_tr_17(_jspx_th_c_when_0, _jspx_page_context))
                    return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
        return false;
    }

    /**
     * A single row whose one cell holds the common.emptyList message.
     */
    private boolean _jspx_meth_fs_tr_17(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_1.setParent(_jspx_th_c_when_0);
        int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
        if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                out.write("<td colspan=\"8\">");
                if (_jspx_meth_fmt_message_30(_jspx_th_fs_tr_1, _jspx_page_context))
                    return true;
                out.write("</td>\n          ");
                int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_fs_tr_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
        return false;
    }

    private boolean _jspx_meth_fmt_message_30(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fmt:message
        MessageTag _jspx_th_fmt_message_30 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
        _jspx_th_fmt_message_30.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_30.setParent(_jspx_th_fs_tr_1);
        _jspx_th_fmt_message_30.setKey("common.emptyList");
        _jspx_th_fmt_message_30.doStartTag();
        if (_jspx_th_fmt_message_30.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_30);
        return false;
    }

    /**
     * Writes one table row per header filter. Its expressions read `filter` and `status`, so both
     * must be in scope from the enclosing iteration that is passed in as the parent. Cells are
     * checkbox, link, filter type, header name and status light.
     */
    private boolean _jspx_meth_fs_tr_18(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  fs:tr
        TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
        _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_tr_2.setParent(_jspx_th_c_forEach_0);
        int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
        if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY) {
            do {
                out.write("\n              ");
                out.write("<td>\n                ");
                // Each nested call may end the page. The row stops writing at the first one that
                // returns true.
                if (_jspx_meth_fs_checkbox_1(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                // The link carries the zero-based filterIndex together with the form's
                // taskReferenceName and index. Its visible text is one-based: the third filter
                // links with filterIndex=2 and shows 3.
                out.write("<a href=\"showConvertValueFilter.do?filterIndex=");
                // These values are written through c:out, which escapes XML special characters by
                // default.
                if (_jspx_meth_c_out_1(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("&taskReferenceName=");
                if (_jspx_meth_c_out_2(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("&index=");
                if (_jspx_meth_c_out_3(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\">");
                if (_jspx_meth_c_out_4(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("</a>\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_c_out_5(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td>\n                ");
                if (_jspx_meth_c_out_6(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n              ");
                out.write("<td class=\"center\">\n                ");
                if (_jspx_meth_fs_statusLight_0(_jspx_th_fs_tr_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
                    return true;
                out.write("\n              ");
                out.write("</td>\n            ");
                int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_2);
        return false;
    }

    /**
     * The row checkbox value is the same zero-based status.index used for filterIndex in the row
     * link. A selected value and a link index therefore name the same list position.
     */
    private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:checkbox
        CheckboxTag _jspx_th_fs_checkbox_1 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_nobody.get(CheckboxTag.class);
        _jspx_th_fs_checkbox_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_checkbox_1.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_checkbox_1.setName("selectedFilters");
        // This expression is set as a plain string. Resolving it is left to CheckboxTag.
        _jspx_th_fs_checkbox_1.setValue("${status.index}");
        _jspx_th_fs_checkbox_1.doStartTag();
        if (_jspx_th_fs_checkbox_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_checkbox_value_name_nobody.reuse(_jspx_th_fs_checkbox_1);
        return false;
    }

    private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_1.setPageContext(_jspx_page_context);
        _jspx_th_c_out_1.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_1.setValue("${status.index}");
        _jspx_th_c_out_1.doStartTag();
        if (_jspx_th_c_out_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
        return false;
    }

    private boolean _jspx_meth_c_out_2(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_2.setPageContext(_jspx_page_context);
        _jspx_th_c_out_2.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_2.setValue("${taskConvertXmlNodeForm.taskReferenceName}");
        _jspx_th_c_out_2.doStartTag();
        if (_jspx_th_c_out_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
        return false;
    }

    private boolean _jspx_meth_c_out_3(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_3.setPageContext(_jspx_page_context);
        _jspx_th_c_out_3.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_3.setValue("${taskConvertXmlNodeForm.index}");
        _jspx_th_c_out_3.doStartTag();
        if (_jspx_th_c_out_3.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
        return false;
    }

    private boolean _jspx_meth_c_out_4(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_4.setPageContext(_jspx_page_context);
        _jspx_th_c_out_4.setParent(_jspx_th_fs_tr_2);
        // Adds one to the zero-based loop index for display, so a loop index of 0 shows as 1.
        _jspx_th_c_out_4.setValue("${status.index + 1}");
        _jspx_th_c_out_4.doStartTag();
        if (_jspx_th_c_out_4.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
        return false;
    }

    private boolean _jspx_meth_c_out_5(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_5 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_5.setPageContext(_jspx_page_context);
        _jspx_th_c_out_5.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_5.setValue("${filter.filterType}");
        _jspx_th_c_out_5.doStartTag();
        if (_jspx_th_c_out_5.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_5);
        return false;
    }

    private boolean _jspx_meth_c_out_6(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  c:out
        OutTag _jspx_th_c_out_6 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
        _jspx_th_c_out_6.setPageContext(_jspx_page_context);
        _jspx_th_c_out_6.setParent(_jspx_th_fs_tr_2);
        _jspx_th_c_out_6.setValue("${filter.headerName}");
        _jspx_th_c_out_6.doStartTag();
        if (_jspx_th_c_out_6.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_6);
        return false;
    }

    /**
     * Shows the filter state. ${filter.enabled} is the green condition, and the two message keys
     * label the enabled and disabled states.
     */
    private boolean _jspx_meth_fs_statusLight_0(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:statusLight
        StatusLightTag _jspx_th_fs_statusLight_0 = (StatusLightTag) _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.get(StatusLightTag.class);
        _jspx_th_fs_statusLight_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_statusLight_0.setParent(_jspx_th_fs_tr_2);
        _jspx_th_fs_statusLight_0.setGreenTest("${filter.enabled}");
        _jspx_th_fs_statusLight_0.setGreenMessageKey("common.status.enabled");
        _jspx_th_fs_statusLight_0.setRedMessageKey("common.status.disabled");
        _jspx_th_fs_statusLight_0.doStartTag();
        if (_jspx_th_fs_statusLight_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_statusLight_redMessageKey_greenTest_greenMessageKey_nobody.reuse(_jspx_th_fs_statusLight_0);
        return false;
    }

    /**
     * Renders the footer with its conditional action buttons and the button from
     * _jspx_meth_fs_button_6. The parent is passed in from the caller.
     */
    private boolean _jspx_meth_fs_footer_0(Tag _jspx_push_tag1, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  fs:footer
        FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
        _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_footer_0.setParent(_jspx_push_tag1);
        int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
        if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY) {
            // The body is buffered only when doStartTag returns neither SKIP_BODY nor
            // EVAL_BODY_INCLUDE. With EVAL_BODY_INCLUDE the body goes straight to the current
            // writer.
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                // pushBody makes the new BodyContent the page context's current out. Nested
                // methods call getOut themselves, so they write into this buffer and not into the
                // page.
                BodyContent _jspx_body_content = _jspx_page_context.pushBody();
                // The local out must follow the pushed body as well, or this method's own literal
                // writes would bypass the buffer.
                out = _jspx_body_content;
                _jspx_th_fs_footer_0.setBodyContent(_jspx_body_content);
                // setBodyContent and doInitBody must run after pushBody and before the first body
                // write, as the BodyTag lifecycle requires.
                _jspx_th_fs_footer_0.doInitBody();
            }
            do {
                out.write("\n        ");
                // The choose block comes first and the last button second, so the last button is
                // always rendered after the conditional group, whatever its branch.
                if (_jspx_meth_c_choose_1(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n          ");
                if (_jspx_meth_fs_button_6(_jspx_th_fs_footer_0, _jspx_page_context))
                    return true;
                out.write("\n      ");
                int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // This condition must be the same one that guarded pushBody. Each pushBody needs
            // exactly one popBody, or later output goes to the wrong writer.
            if (_jspx_eval_fs_footer_0 != Tag.EVAL_BODY_INCLUDE) {
                _jspx_page_context.popBody();
            }
        }

        // doEndTag runs after popBody, once the page context's out is the enclosing writer again.
        if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
        return false;
    }

    /**
     * Picks one set of three buttons. The when branch applies to an empty filter list and the
     * otherwise branch to any other case.
     */
    private boolean _jspx_meth_c_choose_1(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:choose
        ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        _jspx_th_c_choose_1.setPageContext(_jspx_page_context);
        _jspx_th_c_choose_1.setParent(_jspx_th_fs_footer_0);
        int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
        if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n          ");
                if (_jspx_meth_c_when_1(_jspx_th_c_choose_1, _jspx_page_context))
                    return true;
                out.write("\n          ");
                if (_jspx_meth_c_otherwise_1(_jspx_th_c_choose_1, _jspx_page_context))
                    return true;
                out.write("\n        ");
                int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        // The choose handler goes back to its pool only after both branches have been offered and
        // doEndTag has not asked to skip the page.
        if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
        return false;
    }

    /**
     * With an empty filter list, the enable, disable and remove buttons are rendered with disabled
     * set, since there is no filter to act on.
     */
    private boolean _jspx_meth_c_when_1(Tag _jspx_th_c_choose_1, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:when
        WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        _jspx_th_c_when_1.setPageContext(_jspx_page_context);
        _jspx_th_c_when_1.setParent(_jspx_th_c_choose_1);
        // This must match the test in _jspx_meth_c_when_0. Otherwise the empty-list row and the
        // disabled buttons could appear independently of each other.
        _jspx_th_c_when_1.setTest("${empty taskConvertXmlNodeForm.headerFilters}");
        int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
        if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                if (_jspx_meth_fs_button_0(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_1(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_2(_jspx_th_c_when_1, _jspx_page_context))
                    return true;
                out.write("\n          ");
                int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
        return false;
    }

    private boolean _jspx_meth_fs_button_0(Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_0.setParent(_jspx_th_c_when_1);
        // Disabled is passed as the string "true", not a boolean.
        _jspx_th_fs_button_0.setDisabled("true");
        _jspx_th_fs_button_0.setMessageKey("common.button.enable");
        // Each button takes its access key from a message key, not a literal character, so the key
        // can vary with the resolved message bundle.
        _jspx_th_fs_button_0.setAccessKey("common.accessKey.enable");
        _jspx_th_fs_button_0.doStartTag();
        if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.reuse(_jspx_th_fs_button_0);
        return false;
    }

    private boolean _jspx_meth_fs_button_1(Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_1.setParent(_jspx_th_c_when_1);
        _jspx_th_fs_button_1.setDisabled("true");
        _jspx_th_fs_button_1.setMessageKey("common.button.disable");
        _jspx_th_fs_button_1.setAccessKey("common.accessKey.disable");
        _jspx_th_fs_button_1.doStartTag();
        if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.reuse(_jspx_th_fs_button_1);
        return false;
    }

    private boolean _jspx_meth_fs_button_2(Tag _jspx_th_c_when_1, PageContext _jspx_page_context)
                throws Throwable {
        _jspx_page_context.getOut();
        //  fs:button
        ButtonTag _jspx_th_fs_button_2 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.get(ButtonTag.class);
        _jspx_th_fs_button_2.setPageContext(_jspx_page_context);
        _jspx_th_fs_button_2.setParent(_jspx_th_c_when_1);
        _jspx_th_fs_button_2.setDisabled("true");
        _jspx_th_fs_button_2.setMessageKey("common.button.remove");
        _jspx_th_fs_button_2.setAccessKey("common.accessKey.remove");
        _jspx_th_fs_button_2.doStartTag();
        if (_jspx_th_fs_button_2.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_fs_button_messageKey_disabled_accessKey_nobody.reuse(_jspx_th_fs_button_2);
        return false;
    }

    /**
     * Runs when the when test is false, that is, when the form has at least one header filter. It
     * renders the buttons from _jspx_meth_fs_button_3 to _jspx_meth_fs_button_5 in that order.
     */
    private boolean _jspx_meth_c_otherwise_1(Tag _jspx_th_c_choose_1, PageContext _jspx_page_context)
                throws Throwable {
        JspWriter out = _jspx_page_context.getOut();
        //  c:otherwise
        OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
        _jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
        _jspx_th_c_otherwise_1.setParent(_jspx_th_c_choose_1);
        int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
        if (_jspx_eval_c_otherwise_1 != Tag.SKIP_BODY) {
            do {
                out.write("\n            ");
                if (_jspx_meth_fs_button_3(_jspx_th_c_otherwise_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_4(_jspx_th_c_otherwise_1, _jspx_page_context))
                    return true;
                out.write("\n            ");
                if (_jspx_meth_fs_button_5(_jspx_th_c_otherwise_1, _jspx_page_context))
                    return true;
                out.write("\n          ");
                int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
                if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
        }

        // The otherwise handler is returned to its pool only when doEndTag does not return
        // SKIP_PAGE. This matches every other handler here.
        if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE) {
            return true;
        }
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
        return false;
    }

}
