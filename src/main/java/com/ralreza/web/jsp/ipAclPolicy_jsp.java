/*
 * Renders the HTML form for creating or editing one IP access-control policy. It shows a
 * breadcrumb trail, any form errors, hidden oldName and newPolicy fields, and a two-column table.
 * The table holds the policy name, help text with a fixed list of range examples, a select and
 * textarea for the ranges, and a footer with either a create or a save button. Each tag handler is
 * taken from a pool keyed by tag and attribute set, configured, driven through doStartTag, body
 * and doEndTag, then handed back. Every helper returns true when a tag's doEndTag asks to skip the
 * page or a nested helper returned true, and that true travels up to _jspService, which then stops
 * writing.
 */
package com.ralreza.web.jsp;

import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.ErrorTag;
import com.ralreza.web.taglib.FooterTag;
import com.ralreza.web.taglib.FormTag;
import com.ralreza.web.taglib.IfErrorsTag;
import com.ralreza.web.taglib.InputTag;
import com.ralreza.web.taglib.LabelTag;
import com.ralreza.web.taglib.PageTag;
import com.ralreza.web.taglib.SelectTag;
import com.ralreza.web.taglib.TableRowSpacerTag;
import com.ralreza.web.taglib.TableTag;
import com.ralreza.web.taglib.TextareaTag;
import com.ralreza.web.taglib.TrTag;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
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
 * The container calls _jspService once per request and _jspDestroy when the page is unloaded. All
 * per-request state lives in the PageContext and local writers, so the only instance state is the
 * handler pools below.
 */
public class ipAclPolicy_jsp extends HttpJspBase
{
	/**
	 * Nothing in this class assigns this static field, so it keeps its default of null and
	 * getIncludes returns null.
	 */
	private static Vector<java.lang.String> _jspx_includes;

	/**
	 * Each pool keeps up to five idle handlers of one tag class for one attribute combination. get
	 * hands out an idle handler or a new one, and reuse stores it back. Handlers drawn from one
	 * pool are reset only by the setters each helper calls, so every helper must set every
	 * attribute its pool name lists.
	 */
	private TagHandlerPool _jspx_tagPool_fs_page_reloadUrl = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
	/**
	 * Shared by the three hidden inputs oldName, newPolicy and the hidden name field, which all
	 * set only type and name.
	 */
	private TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_table_width_form = new TagHandlerPool(5);
	/**
	 * Shared by the two header rows, the policy heading and the IP ranges heading, each calling
	 * setHeader("yes").
	 */
	private TagHandlerPool _jspx_tagPool_fs_tr_header = new TagHandlerPool(5);
	/**
	 * Shared by all four fmt:message helpers, which differ only in the key they set before
	 * doStartTag.
	 */
	private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_tr = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new TagHandlerPool(5);
	/**
	 * Used by both choose blocks, the one around the name field and the one around the footer
	 * button. c_when_test and c_otherwise are shared the same way.
	 */
	private TagHandlerPool _jspx_tagPool_c_choose = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_c_when_test = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new TagHandlerPool(5);
	/**
	 * Serves both error tags, for the name input and for the ipRanges textarea.
	 */
	private TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_c_otherwise = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_c_out_value_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_disabled_collection_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_textarea_rows_name_disabled_columns_nobody = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
	private TagHandlerPool _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody = new TagHandlerPool(5);

	/**
	 * Returns the static include list, which stays null here because nothing in this class fills
	 * it.
	 */
	public List getIncludes()
	{
		return _jspx_includes;
	}

	/**
	 * Releases all twenty-four pools, one call per pool field. Once this has run, no helper should
	 * draw from a pool again, so it belongs only at the end of the page's life.
	 */
	public void _jspDestroy() {
		_jspx_tagPool_fs_page_reloadUrl.release();
		_jspx_tagPool_fs_breadcrumbTrail.release();
		_jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
		_jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
		_jspx_tagPool_fs_ifErrors_nobody.release();
		_jspx_tagPool_fs_form_name.release();
		_jspx_tagPool_fs_input_type_name_nobody.release();
		_jspx_tagPool_fs_table_width_form.release();
		_jspx_tagPool_fs_tr_header.release();
		_jspx_tagPool_fmt_message_key_nobody.release();
		_jspx_tagPool_fs_tr.release();
		_jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
		_jspx_tagPool_c_choose.release();
		_jspx_tagPool_c_when_test.release();
		_jspx_tagPool_fs_input_type_size_name_nobody.release();
		_jspx_tagPool_fs_error_inputName_nobody.release();
		_jspx_tagPool_c_otherwise.release();
		_jspx_tagPool_c_out_value_nobody.release();
		_jspx_tagPool_fs_tableRowSpacer_nobody.release();
		_jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody.release();
		_jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_disabled_collection_nobody.release();
		_jspx_tagPool_fs_textarea_rows_name_disabled_columns_nobody.release();
		_jspx_tagPool_fs_footer.release();
		_jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.release();
	}

	/**
	 * Per-request entry point. It obtains a PageContext from the default JspFactory, writes a few
	 * newlines, and hands the rest of the page to the fs:page helper, which nests every other tag.
	 * Any Throwable is routed to the page context's exception handling, and the context is
	 * released in every case.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException
	{
		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		JspWriter out = null;
		JspWriter _jspx_out = null;


		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			// The content type and charset must be set before the page context creates its writer,
			// because the response charset can no longer change once a writer has been obtained.
			response.setContentType("text/html;charset=ISO-8859-1");
			// The arguments are no error page URL, session required, an 8192-character buffer, and
			// auto-flush on. The buffer size is what lets the catch block below discard partial
			// output.
			pageContext = _jspxFactory.getPageContext(this, request, response,
						null, true, 8192, true);
			// These three results are discarded. The session was already requested by the true
			// argument to getPageContext.
			pageContext.getServletContext();
			pageContext.getServletConfig();
			pageContext.getSession();
			out = pageContext.getOut();
			// Kept as the page-level writer. The catch block switches back to it before clearing
			// the buffer, so the clear always acts on the page-level writer.
			_jspx_out = out;

			out.write("\n");
			out.write("\n");
			out.write("\n");
			out.write("\n");
			out.write("\n");
			// True means some tag's doEndTag returned SKIP_PAGE, so no more output is written. The
			// finally block still releases the page context.
			if (_jspx_meth_fs_page_0(pageContext)) {
				return;
			}
			out.write("\n");
		} catch (Throwable t) {
			out = _jspx_out;
			// Drops whatever partial HTML is still buffered so the exception handling starts from
			// an empty buffer. The size check avoids clearing an unbuffered writer. Here the size
			// is 8192, unless the buffer was already flushed.
			if (out != null && out.getBufferSize() != 0)
				out.clearBuffer();
			// handlePageException forwards to the configured error page if there is one, and
			// otherwise rethrows wrapped as a ServletException. The pageContext null check covers
			// a failure inside getPageContext itself.
			if (pageContext != null) pageContext.handlePageException(t);
		} finally {
			// Runs on success, early return and exception alike, so each PageContext taken from
			// the factory is handed back exactly once.
			if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
		}
	}

	/**
	 * Drives the outermost fs:page tag with reloadUrl showIpAclList.do. In order it nests the
	 * breadcrumb trail, the error block and the form, and returns true as soon as any of them
	 * reports a page skip.
	 */
	private boolean _jspx_meth_fs_page_0(PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:page
		PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl.get(PageTag.class);
		_jspx_th_fs_page_0.setPageContext(pageContext);
		_jspx_th_fs_page_0.setParent(null);
		_jspx_th_fs_page_0.setReloadUrl("showIpAclList.do");
		int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
		// SKIP_BODY leaves out the whole body. EVAL_BODY_INCLUDE writes the body straight into the
		// current writer. Any other start result buffers it: a BodyContent is pushed, given to the
		// tag and initialised before the first pass.
		if (_jspx_eval_fs_page_0 != Tag.SKIP_BODY){
			if (_jspx_eval_fs_page_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.pushBody();
				_jspx_th_fs_page_0.setBodyContent((BodyContent) out);
				_jspx_th_fs_page_0.doInitBody();
			}
			// The body is written once and then repeated for as long as doAfterBody returns
			// EVAL_BODY_AGAIN. Any other result ends the loop.
			do {
				out.write("\n");
				if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext))
					return true;
				out.write("\n");
				if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext))
					return true;
				out.write("\n");
				if (_jspx_meth_fs_form_0(_jspx_th_fs_page_0, pageContext))
					return true;
				out.write("\n");
				int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			// popBody restores the enclosing writer. It has to mirror the pushBody above under the
			// same condition, or later output would go into a stale BodyContent.
			if (_jspx_eval_fs_page_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.popBody();
			}
		}
		// A SKIP_PAGE from doEndTag ends the whole page. The true result makes every caller up to
		// _jspService return without writing further.
		if (_jspx_th_fs_page_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		// The handler goes back to its pool only on the normal path, after doEndTag has finished
		// with it.
		_jspx_tagPool_fs_page_reloadUrl.reuse(_jspx_th_fs_page_0);
		return false;
	}

	/**
	 * Drives fs:breadcrumbTrail, a body tag that can buffer its content, around two breadcrumbs:
	 * the list page with a link, and this page's title without one.
	 */
	private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:breadcrumbTrail
		BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(BreadcrumbTrailTag.class);
		_jspx_th_fs_breadcrumbTrail_0.setPageContext(pageContext);
		_jspx_th_fs_breadcrumbTrail_0.setParent((Tag) _jspx_th_fs_page_0);
		int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
		if (_jspx_eval_fs_breadcrumbTrail_0 != Tag.SKIP_BODY){
			if (_jspx_eval_fs_breadcrumbTrail_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.pushBody();
				_jspx_th_fs_breadcrumbTrail_0.setBodyContent((BodyContent) out);
				_jspx_th_fs_breadcrumbTrail_0.doInitBody();
			}
			do {
				out.write("\n    ");
				if (_jspx_meth_fs_breadcrumb_0(_jspx_th_fs_breadcrumbTrail_0, pageContext))
					return true;
				out.write("\n    ");
				if (_jspx_meth_fs_breadcrumb_1(_jspx_th_fs_breadcrumbTrail_0, pageContext))
					return true;
				out.write("\n");
				int evalDoAfterBody = _jspx_th_fs_breadcrumbTrail_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_fs_breadcrumbTrail_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.popBody();
			}
		}
		if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
		return false;
	}

	/**
	 * First crumb: message key ipAclList.title linked to showIpAclList.do, the same URL fs:page
	 * uses as its reloadUrl.
	 */
	private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:breadcrumb
		BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
		_jspx_th_fs_breadcrumb_0.setPageContext(pageContext);
		_jspx_th_fs_breadcrumb_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_breadcrumb_0.setMessageKey("ipAclList.title");
		_jspx_th_fs_breadcrumb_0.setHref("showIpAclList.do");
		// The tag has no body, so the start result is stored but never tested, and only doEndTag's
		// result decides whether the page goes on.
		int _jspx_eval_fs_breadcrumb_0 = _jspx_th_fs_breadcrumb_0.doStartTag();
		if (_jspx_th_fs_breadcrumb_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
		return false;
	}

	/**
	 * Second crumb for the current page. It comes from a separate pool because it sets no href, so
	 * a handler that still held an href could never be handed out here.
	 */
	private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:breadcrumb
		BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(BreadcrumbTag.class);
		_jspx_th_fs_breadcrumb_1.setPageContext(pageContext);
		_jspx_th_fs_breadcrumb_1.setParent((Tag) _jspx_parent);
		_jspx_th_fs_breadcrumb_1.setMessageKey("ipAclPolicy.title");
		int _jspx_eval_fs_breadcrumb_1 = _jspx_th_fs_breadcrumb_1.doStartTag();
		if (_jspx_th_fs_breadcrumb_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_1);
		return false;
	}

	/**
	 * Drives fs:ifErrors, a bodyless tag placed between the breadcrumbs and the form, with no
	 * attributes set.
	 */
	private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:ifErrors
		IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
		_jspx_th_fs_ifErrors_0.setPageContext(pageContext);
		_jspx_th_fs_ifErrors_0.setParent((Tag) _jspx_th_fs_page_0);
		int _jspx_eval_fs_ifErrors_0 = _jspx_th_fs_ifErrors_0.doStartTag();
		if (_jspx_th_fs_ifErrors_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
		return false;
	}

	/**
	 * Drives fs:form named ipAclPolicyForm. The EL expressions further down read
	 * ipAclPolicyForm.newPolicy, .name, .systemDefault and .ipRangeMeaningChoices, so renaming the
	 * form means changing them all. The body holds the two hidden inputs followed by the table.
	 */
	private boolean _jspx_meth_fs_form_0(Tag _jspx_th_fs_page_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:form
		FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
		_jspx_th_fs_form_0.setPageContext(pageContext);
		_jspx_th_fs_form_0.setParent((Tag) _jspx_th_fs_page_0);
		_jspx_th_fs_form_0.setName("ipAclPolicyForm");
		int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
		if (_jspx_eval_fs_form_0 != Tag.SKIP_BODY){
			if (_jspx_eval_fs_form_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.pushBody();
				_jspx_th_fs_form_0.setBodyContent((BodyContent) out);
				_jspx_th_fs_form_0.doInitBody();
			}
			do {
				out.write("\n");
				if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext))
					return true;
				out.write("\n");
				if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, pageContext))
					return true;
				out.write("\n");
				if (_jspx_meth_fs_table_0(_jspx_th_fs_form_0, pageContext))
					return true;
				out.write("\n");
				int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_fs_form_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.popBody();
			}
		}
		if (_jspx_th_fs_form_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
		return false;
	}

	/**
	 * Hidden input named oldName. Only type and name are set, so the value comes from whatever the
	 * input tag reads for that name.
	 */
	private boolean _jspx_meth_fs_input_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:input
		InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
		_jspx_th_fs_input_0.setPageContext(pageContext);
		_jspx_th_fs_input_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_input_0.setType("hidden");
		_jspx_th_fs_input_0.setName("oldName");
		int _jspx_eval_fs_input_0 = _jspx_th_fs_input_0.doStartTag();
		if (_jspx_th_fs_input_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
		return false;
	}

	/**
	 * Hidden input named newPolicy. It is written into the form in every case, while newPolicy is
	 * also the test for the two choose blocks below.
	 */
	private boolean _jspx_meth_fs_input_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:input
		InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
		_jspx_th_fs_input_1.setPageContext(pageContext);
		_jspx_th_fs_input_1.setParent((Tag) _jspx_parent);
		_jspx_th_fs_input_1.setType("hidden");
		_jspx_th_fs_input_1.setName("newPolicy");
		int _jspx_eval_fs_input_1 = _jspx_th_fs_input_1.doStartTag();
		if (_jspx_th_fs_input_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_1);
		return false;
	}

	/**
	 * Drives fs:table with form yes and width 50%. Unlike fs:page, fs:form and fs:footer, this
	 * helper never pushes a BodyContent, so any non-SKIP_BODY start result writes the rows
	 * straight into the current writer. The fs:tr, c:choose, c:when and c:otherwise helpers work
	 * the same way.
	 */
	private boolean _jspx_meth_fs_table_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:table
		TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
		_jspx_th_fs_table_0.setPageContext(pageContext);
		_jspx_th_fs_table_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_table_0.setForm("yes");
		_jspx_th_fs_table_0.setWidth("50%");
		int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
		if (_jspx_eval_fs_table_0 != Tag.SKIP_BODY){
			// Fixed row order: policy heading, name row, spacer, ranges heading, a help cell,
			// lined spacer, the select and textarea row, and the footer.
			do {
				out.write("\n    ");
				if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n    ");
				if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n    ");
				if (_jspx_meth_fs_tableRowSpacer_0(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n    ");
				if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n        ");
				// This cell is written inside the table body without an fs:tr helper of its own,
				// so no row tag wraps it here. It spans both columns and holds the instructions,
				// the examples heading and the list below.
				out.write("<td colspan=\"2\">\n            ");
				if (_jspx_meth_fmt_message_2(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n            ");
				out.write("<br/>\n            ");
				if (_jspx_meth_fmt_message_3(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n            ");
				// The range examples are literal markup and are not looked up by message key like
				// the headings, so they read the same in every locale. The list mixes IPv4 ranges,
				// wildcards, netmasks and CIDR blocks with IPv6 prefixes.
				out.write("<ul style=\"margin-top:0;margin-bottom:0\">\n                ");
				out.write("<li>1.2.3.4-1.2.255.255");
				out.write("</li>\n                ");
				out.write("<li>127.0.0.0-255");
				out.write("</li>\n                ");
				out.write("<li>10.0.0.0/8");
				out.write("</li>\n                ");
				out.write("<li>1.*.1-3.1-4");
				out.write("</li>\n                ");
				out.write("<li>1.2.*.*");
				out.write("</li>\n                ");
				out.write("<li>1.*.2-3.4/255.255.255.0");
				out.write("</li>\n                ");
				out.write("<li>*.*");
				out.write("</li>\n                ");
				out.write("<li>*:*");
				out.write("</li>\n                ");
				out.write("<li>::/0");
				out.write("</li>\n                ");
				out.write("<li>::1/128");
				out.write("</li>\n                ");
				out.write("<li>fe80::/10");
				out.write("</li>\n                ");
				out.write("<li>2001:db8::/32");
				out.write("</li>\n                ");
				out.write("<li>ff00::/8");
				out.write("</li>\n                ");
				out.write("<li>2001:0db8:1234::/48");
				out.write("</li>\n                ");
				out.write("<li>2001:db8:abed::/48");
				out.write("</li>\n                ");
				out.write("<li>2001:db8::1/128");
				out.write("</li>\n            ");
				out.write("</ul>\n        ");
				out.write("</td>\n    ");
				// Lined spacer spanning two columns, between the help cell and the editing row.
				if (_jspx_meth_fs_tableRowSpacer_1(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n    ");
				if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n    ");
				// The footer is the last child of the table, so the buttons come after every
				// input.
				if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_0, pageContext))
					return true;
				out.write("\n");
				int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_fs_table_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
		return false;
	}

	/**
	 * Header row for the policy section: one th spanning both columns, holding the
	 * ipAclPolicy.policy message.
	 */
	private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:tr
		TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
		_jspx_th_fs_tr_0.setPageContext(pageContext);
		_jspx_th_fs_tr_0.setParent((Tag) _jspx_th_fs_table_0);
		_jspx_th_fs_tr_0.setHeader("yes");
		int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
		if (_jspx_eval_fs_tr_0 != Tag.SKIP_BODY){
			do {
				out.write("\n        ");
				out.write("<th colspan=\"2\">");
				if (_jspx_meth_fmt_message_0(_jspx_th_fs_tr_0, pageContext))
					return true;
				out.write("</th>\n    ");
				int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_fs_tr_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
		return false;
	}

	/**
	 * Writes the message for key ipAclPolicy.policy. As with the other fmt:message helpers, only
	 * the key differs from its pool mates.
	 */
	private boolean _jspx_meth_fmt_message_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fmt:message
		MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_0.setPageContext(pageContext);
		_jspx_th_fmt_message_0.setParent((Tag) _jspx_parent);
		_jspx_th_fmt_message_0.setKey("ipAclPolicy.policy");
		int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
		if (_jspx_th_fmt_message_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
		return false;
	}

	/**
	 * Name row: a label cell on the left, and on the right a choose that gives an editable field
	 * for a new policy and a fixed one otherwise.
	 */
	private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:tr
		TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
		_jspx_th_fs_tr_1.setPageContext(pageContext);
		_jspx_th_fs_tr_1.setParent((Tag) _jspx_th_fs_table_0);
		int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
		if (_jspx_eval_fs_tr_1 != Tag.SKIP_BODY){
			do {
				out.write("\n        ");
				out.write("<td>");
				if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, pageContext))
					return true;
				out.write("</td>\n        ");
				out.write("<td>\n            ");
				if (_jspx_meth_c_choose_0(_jspx_th_fs_tr_1, pageContext))
					return true;
				out.write("\n        ");
				out.write("</td>\n    ");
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

	/**
	 * Label with message key ipAclPolicy.name tied to input name. Both branches of the choose
	 * below produce an input with that name.
	 */
	private boolean _jspx_meth_fs_label_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:label
		LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
		_jspx_th_fs_label_0.setPageContext(pageContext);
		_jspx_th_fs_label_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_label_0.setMessageKey("ipAclPolicy.name");
		_jspx_th_fs_label_0.setInputName("name");
		int _jspx_eval_fs_label_0 = _jspx_th_fs_label_0.doStartTag();
		if (_jspx_th_fs_label_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
		return false;
	}

	/**
	 * JSTL choose renders only the first c:when whose test is true. The c:otherwise renders only
	 * when no c:when did. With newPolicy true the editable text field appears, and with it false
	 * the hidden field and the escaped text appear.
	 */
	private boolean _jspx_meth_c_choose_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  c:choose
		ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
		_jspx_th_c_choose_0.setPageContext(pageContext);
		_jspx_th_c_choose_0.setParent((Tag) _jspx_parent);
		int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
		if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY){
			do {
				out.write("\n                ");
				if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext))
					return true;
				out.write("\n                ");
				if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, pageContext))
					return true;
				out.write("\n            ");
				int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
		return false;
	}

	/**
	 * Branch for a new policy: a text input for the name followed by its error tag.
	 */
	private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  c:when
		WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
		_jspx_th_c_when_0.setPageContext(pageContext);
		_jspx_th_c_when_0.setParent((Tag) _jspx_th_c_choose_0);
        // The EL string is stored here and evaluated by the when tag during doStartTag. A true
        // result lets the body run, and false returns SKIP_BODY.
        _jspx_th_c_when_0.setTest("${ipAclPolicyForm.newPolicy}");
		int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
		if (_jspx_eval_c_when_0 != Tag.SKIP_BODY){
			do {
				out.write("\n                    ");
				if (_jspx_meth_fs_input_2(_jspx_th_c_when_0, pageContext))
					return true;
				out.write("\n                    ");
				if (_jspx_meth_fs_error_0(_jspx_th_c_when_0, pageContext))
					return true;
				out.write("\n                ");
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
	 * Visible text input called name with size 32. It draws from its own pool because it also sets
	 * size.
	 */
	private boolean _jspx_meth_fs_input_2(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:input
		InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
		_jspx_th_fs_input_2.setPageContext(pageContext);
		_jspx_th_fs_input_2.setParent((Tag) _jspx_parent);
		_jspx_th_fs_input_2.setType("text");
		_jspx_th_fs_input_2.setName("name");
		_jspx_th_fs_input_2.setSize("32");
		int _jspx_eval_fs_input_2 = _jspx_th_fs_input_2.doStartTag();
		if (_jspx_th_fs_input_2.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_2);
		return false;
	}

	/**
	 * Error output for input name, placed right after the text field in the new-policy branch.
	 */
	private boolean _jspx_meth_fs_error_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:error
		ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
		_jspx_th_fs_error_0.setPageContext(pageContext);
		_jspx_th_fs_error_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_error_0.setInputName("name");
		int _jspx_eval_fs_error_0 = _jspx_th_fs_error_0.doStartTag();
		if (_jspx_th_fs_error_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
		return false;
	}

	/**
	 * Branch for an existing policy: the name is kept in a hidden input and shown as text, so it
	 * cannot be edited here.
	 */
	private boolean _jspx_meth_c_otherwise_0(Tag _jspx_th_c_choose_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  c:otherwise
		OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
		_jspx_th_c_otherwise_0.setPageContext(pageContext);
		_jspx_th_c_otherwise_0.setParent((Tag) _jspx_th_c_choose_0);
		int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
		if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY){
			do {
				out.write("\n                    ");
				if (_jspx_meth_fs_input_3(_jspx_th_c_otherwise_0, pageContext))
					return true;
				out.write("\n                    ");
				if (_jspx_meth_c_out_0(_jspx_th_c_otherwise_0, pageContext))
					return true;
				out.write("\n                ");
				int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
		return false;
	}

	/**
	 * Hidden input keeps name in the submitted form even though the user only sees it as text. It
	 * shares a pool with the oldName and newPolicy inputs.
	 */
	private boolean _jspx_meth_fs_input_3(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:input
		InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
		_jspx_th_fs_input_3.setPageContext(pageContext);
		_jspx_th_fs_input_3.setParent((Tag) _jspx_parent);
		_jspx_th_fs_input_3.setType("hidden");
		_jspx_th_fs_input_3.setName("name");
		int _jspx_eval_fs_input_3 = _jspx_th_fs_input_3.doStartTag();
		if (_jspx_th_fs_input_3.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_3);
		return false;
	}

	/**
	 * Prints the current name as text next to the hidden field.
	 */
	private boolean _jspx_meth_c_out_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  c:out
		OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
		_jspx_th_c_out_0.setPageContext(pageContext);
		_jspx_th_c_out_0.setParent((Tag) _jspx_parent);
        // c:out escapes XML characters by default, so a stored name such as a<b is written as
        // a&lt;b rather than read as markup.
        _jspx_th_c_out_0.setValue("${ipAclPolicyForm.name}");
		int _jspx_eval_c_out_0 = _jspx_th_c_out_0.doStartTag();
		if (_jspx_th_c_out_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
		return false;
	}

	/**
	 * Plain spacer with no line or colspan, separating the name row from the ranges heading.
	 */
	private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:tableRowSpacer
		TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
		_jspx_th_fs_tableRowSpacer_0.setPageContext(pageContext);
		_jspx_th_fs_tableRowSpacer_0.setParent((Tag) _jspx_parent);
		int _jspx_eval_fs_tableRowSpacer_0 = _jspx_th_fs_tableRowSpacer_0.doStartTag();
		if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
		return false;
	}

	/**
	 * Header row for the ranges section. It reuses the header pool from the first heading, with
	 * key ipAclPolicy.ipRanges.
	 */
	private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:tr
		TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
		_jspx_th_fs_tr_2.setPageContext(pageContext);
		_jspx_th_fs_tr_2.setParent((Tag) _jspx_th_fs_table_0);
		_jspx_th_fs_tr_2.setHeader("yes");
		int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
		if (_jspx_eval_fs_tr_2 != Tag.SKIP_BODY){
			do {
				out.write("\n        ");
				out.write("<th colspan=\"2\">");
				if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_2, pageContext))
					return true;
				out.write("</th>\n    ");
				int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_fs_tr_2.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_2);
		return false;
	}

	/**
	 * Writes the ipAclPolicy.ipRanges message inside the ranges header cell. The same key is used
	 * for the textarea's label.
	 */
	private boolean _jspx_meth_fmt_message_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fmt:message
		MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_1.setPageContext(pageContext);
		_jspx_th_fmt_message_1.setParent((Tag) _jspx_parent);
		_jspx_th_fmt_message_1.setKey("ipAclPolicy.ipRanges");
		int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
		if (_jspx_th_fmt_message_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
		return false;
	}

	/**
	 * Writes the ipAclPolicy.ipRanges.instructions message at the top of the help cell, before the
	 * line break.
	 */
	private boolean _jspx_meth_fmt_message_2(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fmt:message
		MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_2.setPageContext(pageContext);
		_jspx_th_fmt_message_2.setParent((Tag) _jspx_parent);
		_jspx_th_fmt_message_2.setKey("ipAclPolicy.ipRanges.instructions");
		int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
		if (_jspx_th_fmt_message_2.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
		return false;
	}

	/**
	 * Writes the ipAclPolicy.ipRanges.examples message right above the literal example list.
	 */
	private boolean _jspx_meth_fmt_message_3(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fmt:message
		MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
		_jspx_th_fmt_message_3.setPageContext(pageContext);
		_jspx_th_fmt_message_3.setParent((Tag) _jspx_parent);
		_jspx_th_fmt_message_3.setKey("ipAclPolicy.ipRanges.examples");
		int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
		if (_jspx_th_fmt_message_3.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
		return false;
	}

	/**
	 * Spacer with a line and colspan 2, matching the two-column layout used by the th and td cells
	 * around it.
	 */
	private boolean _jspx_meth_fs_tableRowSpacer_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:tableRowSpacer
		TableRowSpacerTag _jspx_th_fs_tableRowSpacer_1 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody.get(TableRowSpacerTag.class);
		_jspx_th_fs_tableRowSpacer_1.setPageContext(pageContext);
		_jspx_th_fs_tableRowSpacer_1.setParent((Tag) _jspx_parent);
		_jspx_th_fs_tableRowSpacer_1.setLine("yes");
		_jspx_th_fs_tableRowSpacer_1.setColspan(2);
		int _jspx_eval_fs_tableRowSpacer_1 = _jspx_th_fs_tableRowSpacer_1.doStartTag();
		if (_jspx_th_fs_tableRowSpacer_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_tableRowSpacer_line_colspan_nobody.reuse(_jspx_th_fs_tableRowSpacer_1);
		return false;
	}

	/**
	 * Editing row: the left cell holds the meaning select and the ipRanges label, and the right
	 * cell holds the ranges textarea and its error.
	 */
	private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:tr
		TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
		_jspx_th_fs_tr_3.setPageContext(pageContext);
		_jspx_th_fs_tr_3.setParent((Tag) _jspx_th_fs_table_0);
		int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
		if (_jspx_eval_fs_tr_3 != Tag.SKIP_BODY){
			do {
				out.write("\n        ");
				out.write("<td>\n            ");
				if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_3, pageContext))
					return true;
				out.write("\n            ");
				if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_3, pageContext))
					return true;
				out.write("\n        ");
				out.write("</td>\n        ");
				out.write("<td>\n            ");
				if (_jspx_meth_fs_textarea_0(_jspx_th_fs_tr_3, pageContext))
					return true;
				out.write("\n            ");
				if (_jspx_meth_fs_error_1(_jspx_th_fs_tr_3, pageContext))
					return true;
				out.write("\n        ");
				out.write("</td>\n    ");
				int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_fs_tr_3.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
		return false;
	}

	/**
	 * Select named ipRangeMeansDeny. Its options come from the form's ipRangeMeaningChoices, with
	 * each option value read from the item's first property and its label message key from second.
	 */
	private boolean _jspx_meth_fs_select_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:select
		SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_disabled_collection_nobody.get(SelectTag.class);
		_jspx_th_fs_select_0.setPageContext(pageContext);
		_jspx_th_fs_select_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_select_0.setName("ipRangeMeansDeny");
        _jspx_th_fs_select_0.setCollection("${ipAclPolicyForm.ipRangeMeaningChoices}");
		_jspx_th_fs_select_0.setValueProperty("first");
		_jspx_th_fs_select_0.setLabelMessageKeyProperty("second");
        // When systemDefault is true the select is disabled. The textarea below uses the same
        // expression, so the two lock and unlock together.
        _jspx_th_fs_select_0.setDisabled("${ipAclPolicyForm.systemDefault}");
		int _jspx_eval_fs_select_0 = _jspx_th_fs_select_0.doStartTag();
		if (_jspx_th_fs_select_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_select_valueProperty_name_labelMessageKeyProperty_disabled_collection_nobody.reuse(_jspx_th_fs_select_0);
		return false;
	}

	/**
	 * Label with message key ipAclPolicy.ipRanges tied to input ipRanges, the same name the
	 * textarea and its error tag use.
	 */
	private boolean _jspx_meth_fs_label_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:label
		LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
		_jspx_th_fs_label_1.setPageContext(pageContext);
		_jspx_th_fs_label_1.setParent((Tag) _jspx_parent);
		_jspx_th_fs_label_1.setMessageKey("ipAclPolicy.ipRanges");
		_jspx_th_fs_label_1.setInputName("ipRanges");
		int _jspx_eval_fs_label_1 = _jspx_th_fs_label_1.doStartTag();
		if (_jspx_th_fs_label_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_1);
		return false;
	}

	/**
	 * Textarea named ipRanges, 6 rows by 40 columns, disabled under the same systemDefault test as
	 * the select.
	 */
	private boolean _jspx_meth_fs_textarea_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:textarea
		TextareaTag _jspx_th_fs_textarea_0 = (TextareaTag) _jspx_tagPool_fs_textarea_rows_name_disabled_columns_nobody.get(TextareaTag.class);
		_jspx_th_fs_textarea_0.setPageContext(pageContext);
		_jspx_th_fs_textarea_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_textarea_0.setName("ipRanges");
		_jspx_th_fs_textarea_0.setRows(6);
		_jspx_th_fs_textarea_0.setColumns(40);
        _jspx_th_fs_textarea_0.setDisabled("${ipAclPolicyForm.systemDefault}");
		int _jspx_eval_fs_textarea_0 = _jspx_th_fs_textarea_0.doStartTag();
		if (_jspx_th_fs_textarea_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_textarea_rows_name_disabled_columns_nobody.reuse(_jspx_th_fs_textarea_0);
		return false;
	}

	/**
	 * Error output for ipRanges, placed right below the textarea.
	 */
	private boolean _jspx_meth_fs_error_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:error
		ErrorTag _jspx_th_fs_error_1 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
		_jspx_th_fs_error_1.setPageContext(pageContext);
		_jspx_th_fs_error_1.setParent((Tag) _jspx_parent);
		_jspx_th_fs_error_1.setInputName("ipRanges");
		int _jspx_eval_fs_error_1 = _jspx_th_fs_error_1.doStartTag();
		if (_jspx_th_fs_error_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_1);
		return false;
	}

	/**
	 * Drives fs:footer, which may buffer its body like fs:page and fs:form, around a choose that
	 * picks one of two buttons.
	 */
	private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_0, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  fs:footer
		FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
		_jspx_th_fs_footer_0.setPageContext(pageContext);
		_jspx_th_fs_footer_0.setParent((Tag) _jspx_th_fs_table_0);
		int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
		if (_jspx_eval_fs_footer_0 != Tag.SKIP_BODY){
			if (_jspx_eval_fs_footer_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.pushBody();
				_jspx_th_fs_footer_0.setBodyContent((BodyContent) out);
				_jspx_th_fs_footer_0.doInitBody();
			}
			do {
				out.write("\n        ");
				if (_jspx_meth_c_choose_1(_jspx_th_fs_footer_0, pageContext))
					return true;
				out.write("\n    ");
				int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_fs_footer_0 != BodyTag.EVAL_BODY_INCLUDE) {
				out = pageContext.popBody();
			}
		}
		if (_jspx_th_fs_footer_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
		return false;
	}

	/**
	 * A second choose on newPolicy. It follows the name choose above, so an editable name comes
	 * with the create button and a fixed name with the save button.
	 */
	private boolean _jspx_meth_c_choose_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  c:choose
		ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
		_jspx_th_c_choose_1.setPageContext(pageContext);
		_jspx_th_c_choose_1.setParent((Tag) _jspx_parent);
		int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
		if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY){
			do {
				out.write("\n            ");
				if (_jspx_meth_c_when_1(_jspx_th_c_choose_1, pageContext))
					return true;
				out.write("\n            ");
				if (_jspx_meth_c_otherwise_1(_jspx_th_c_choose_1, pageContext))
					return true;
				out.write("\n        ");
				int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
		return false;
	}

	/**
	 * Uses the same newPolicy test as the name field's c:when. If the two ever differ, the name
	 * input and the button no longer match.
	 */
	private boolean _jspx_meth_c_when_1(Tag _jspx_th_c_choose_1, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  c:when
		WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
		_jspx_th_c_when_1.setPageContext(pageContext);
		_jspx_th_c_when_1.setParent((Tag) _jspx_th_c_choose_1);
        _jspx_th_c_when_1.setTest("${ipAclPolicyForm.newPolicy}");
		int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
		if (_jspx_eval_c_when_1 != Tag.SKIP_BODY){
			do {
				out.write("\n                ");
				if (_jspx_meth_fs_button_0(_jspx_th_c_when_1, pageContext))
					return true;
				out.write("\n            ");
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

	/**
	 * Create button with action createIpAclPolicy.do, message key common.button.create and access
	 * key common.accessKey.create.
	 */
	private boolean _jspx_meth_fs_button_0(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:button
		ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
		_jspx_th_fs_button_0.setPageContext(pageContext);
		_jspx_th_fs_button_0.setParent((Tag) _jspx_parent);
		_jspx_th_fs_button_0.setAction("createIpAclPolicy.do");
		_jspx_th_fs_button_0.setMessageKey("common.button.create");
		_jspx_th_fs_button_0.setAccessKey("common.accessKey.create");
		int _jspx_eval_fs_button_0 = _jspx_th_fs_button_0.doStartTag();
		if (_jspx_th_fs_button_0.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
		return false;
	}

	/**
	 * Runs when newPolicy is false and writes the save button. Like the other otherwise branch, it
	 * has no test of its own.
	 */
	private boolean _jspx_meth_c_otherwise_1(Tag _jspx_th_c_choose_1, PageContext pageContext)
				throws Throwable
	{
		JspWriter out = pageContext.getOut();
		//  c:otherwise
		OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
		_jspx_th_c_otherwise_1.setPageContext(pageContext);
		_jspx_th_c_otherwise_1.setParent((Tag) _jspx_th_c_choose_1);
		int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
		if (_jspx_eval_c_otherwise_1 != Tag.SKIP_BODY){
			do {
				out.write("\n                ");
				if (_jspx_meth_fs_button_1(_jspx_th_c_otherwise_1, pageContext))
					return true;
				out.write("\n            ");
				int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
		}
		if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
		return false;
	}

	/**
	 * Save button with action saveIpAclPolicy.do. It shares its pool with the create button and
	 * overwrites all three attributes, so no value carries over between them.
	 */
	private boolean _jspx_meth_fs_button_1(Tag _jspx_parent, PageContext pageContext)
				throws Throwable
	{
		PageContext p = pageContext;
		JspWriter out = p.getOut();
		//  fs:button
		ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.get(ButtonTag.class);
		_jspx_th_fs_button_1.setPageContext(pageContext);
		_jspx_th_fs_button_1.setParent((Tag) _jspx_parent);
		_jspx_th_fs_button_1.setAction("saveIpAclPolicy.do");
		_jspx_th_fs_button_1.setMessageKey("common.button.save");
		_jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
		int _jspx_eval_fs_button_1 = _jspx_th_fs_button_1.doStartTag();
		if (_jspx_th_fs_button_1.doEndTag() == Tag.SKIP_PAGE) {
			return true;
		}
		_jspx_tagPool_fs_button_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
		return false;
	}
}
