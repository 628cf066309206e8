package com.ralreza.web.jsp;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;

/**
 * Page servlet that keeps one tag handler pool per field, so handlers are reused across requests
 * instead of being created for every tag use. Every pool declared here must also be released in
 * _jspDestroy.
 */
public class system_jsp extends HttpJspBase {
    private static java.util.Vector _jspx_includes;

    /**
     * Each pool serves a single tag used with one exact set of attributes, as spelled in the field
     * name. A new tag usage with a different attribute set needs its own pool field, plus a
     * matching release call in _jspDestroy.
     */
    private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_ifMessages_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_required_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_c_if_test = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_id_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_columns_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_name_autocomplete_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_input_type_onClick_name_id_nobody = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool();
    private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new TagHandlerPool();

    /**
     * Returns the static list itself rather than a copy, so every instance of this page hands back
     * the same object.
     */
    public java.util.List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Runs when the page is unloaded and releases every pool, so the pooled handlers have
     * release() called on them. The pools are independent of each other, so the call order does
     * not matter. A pool left out of this list would keep its handlers unreleased.
     */
    public void _jspDestroy() {
        _jspx_tagPool_fs_page_reloadUrl_onLoad_checkAccess.release();
        _jspx_tagPool_c_out_value_nobody.release();
        _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
        _jspx_tagPool_fs_ifErrors_nobody.release();
        _jspx_tagPool_fs_ifMessages_nobody.release();
        _jspx_tagPool_fs_form_name.release();
        _jspx_tagPool_fs_input_type_name_nobody.release();
        _jspx_tagPool_fs_table_width_form.release();
        _jspx_tagPool_fs_tr_header.release();
        _jspx_tagPool_fmt_message_key_nobody.release();
        _jspx_tagPool_fs_tr.release();
        _jspx_tagPool_fs_label_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_size_name_nobody.release();
        _jspx_tagPool_fs_error_inputName_nobody.release();
        _jspx_tagPool_fs_select_nullMessageKey_name_editHref_collection_nobody.release();
        _jspx_tagPool_fs_select_valueProperty_name_labelProperty_editHref_collection_nobody.release();
        _jspx_tagPool_fs_label_wrap_required_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_label_messageKey_nobody.release();
        _jspx_tagPool_c_forEach_varStatus_var_items.release();
        _jspx_tagPool_fs_checkbox_value_name_nobody.release();
        _jspx_tagPool_c_if_test.release();
        _jspx_tagPool_fs_tableRowSpacer_nobody.release();
        _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_nobody.release();
        _jspx_tagPool_fs_label_withColon_titleKey_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_id_disabled_nobody.release();
        _jspx_tagPool_fs_input_type_name_id_nobody.release();
        _jspx_tagPool_fs_textarea_rows_name_columns_nobody.release();
        _jspx_tagPool_fs_label_wrap_messageKey_inputName_nobody.release();
        _jspx_tagPool_fs_input_type_name_autocomplete_nobody.release();
        _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
        _jspx_tagPool_fs_input_type_onClick_name_id_nobody.release();
        _jspx_tagPool_fs_footer.release();
        _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.release();
    }
}
