/*
 * Renders the HTML form for creating or editing an SSL initiation policy. The form holds a name
 * field, key pair and signer group selectors, a hostname-verification checkbox, protocol
 * checkboxes, cipher-suite filters, and two draggable cipher tables, one for strong and one for
 * weak suites. _jspService writes the page top to bottom, taking each custom or JSTL tag through
 * its start, body and end calls. Each private _jspx_meth_* method drives one tag and returns true
 * when that tag ends the page, and its caller then returns at once. Tag handlers are borrowed from
 * pools held in instance fields, one pool per attribute set, and _jspDestroy releases those pools;
 * values come from the sslForm bean through EL, and the embedded JavaScript keeps the checkboxes
 * consistent in the browser.
 */
package com.ralreza.web.jsp;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.web.taglib.BreadcrumbTag;
import com.ralreza.web.taglib.BreadcrumbTrailTag;
import com.ralreza.web.taglib.ButtonTag;
import com.ralreza.web.taglib.CheckboxTag;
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
import com.ralreza.web.taglib.TrTag;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.el.core.ForEachTag;
import org.apache.taglibs.standard.tag.el.core.IfTag;
import org.apache.taglibs.standard.tag.el.core.OutTag;
import org.apache.taglibs.standard.tag.el.core.WhenTag;
import org.apache.taglibs.standard.tag.el.fmt.MessageTag;

/**
 * The container calls _jspService once for each request and _jspDestroy when the page is taken out
 * of service. Per-request state therefore lives in locals, while the pool fields below belong to
 * the instance and serve every request it handles.
 */
public class sslInitiationPolicy_jsp extends org.apache.jasper.runtime.HttpJspBase {
  private static java.util.Vector _jspx_includes;
  /**
   * Each TagHandlerPool keeps up to 5 idle handlers of one tag for one fixed attribute set. The
   * field name spells out the tag prefix, the tag name and the attributes set, and "nobody" marks
   * tags used without a body. Every use that borrows from a given pool calls the same setters, so
   * a recycled handler never carries a value that the next use would leave unset. If one use gains
   * an extra attribute, it needs its own pool.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_page_reloadUrl_onLoad = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_forEach_var_items = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_out_value_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_ifErrors_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_form_name = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_value_type_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_table_width_form = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr_header = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tr = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_size_name_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_error_inputName_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_tableRowSpacer_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_label_messageKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  /**
   * There are three select pools because the key-pair select and the two signer-group selects each
   * set a different combination of attributes. The FIPS-mode signer-group select leaves out
   * nullMessageKey, so it cannot share the pool of the non-FIPS one.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_disabled_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_onChange_nullMessageKey_name_editHref_disabled_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_select_onChange_name_editHref_disabled_collection_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_type_name_disabled_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_checkbox_name_master_disabled_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_checkbox_value_onClick_name_id_disabled_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_footer = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when_test = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_table_width_form_classAttribute = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_input_value_type_onClick_name_disabled_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_forEach_varStatus_var_items = new org.apache.jasper.runtime.TagHandlerPool(5);
  /**
   * Used by both the strong and the weak cipher-row checkboxes, which set exactly name, disabled
   * and value.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fs_checkbox_value_name_disabled_nobody = new org.apache.jasper.runtime.TagHandlerPool(5);

  /**
   * Returns the static _jspx_includes Vector through the List interface that Vector implements.
   * Being static, the value is the same for every instance of this class.
   */
  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Releases each pool so the handlers it holds get their release callbacks. Every pool field
   * declared above has a line here, so a new pool field needs a matching release call.
   */
  public void _jspDestroy() {
    _jspx_tagPool_fs_page_reloadUrl_onLoad.release();
    _jspx_tagPool_c_forEach_var_items.release();
    _jspx_tagPool_c_out_value_nobody.release();
    _jspx_tagPool_fmt_message_key_nobody.release();
    _jspx_tagPool_c_if_test.release();
    _jspx_tagPool_fs_breadcrumbTrail.release();
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
    _jspx_tagPool_fs_ifErrors_nobody.release();
    _jspx_tagPool_fs_form_name.release();
    _jspx_tagPool_fs_input_type_name_nobody.release();
    _jspx_tagPool_fs_input_value_type_name_nobody.release();
    _jspx_tagPool_fs_table_width_form.release();
    _jspx_tagPool_fs_tr_header.release();
    _jspx_tagPool_fs_tr.release();
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.release();
    _jspx_tagPool_fs_input_type_size_name_nobody.release();
    _jspx_tagPool_fs_error_inputName_nobody.release();
    _jspx_tagPool_fs_tableRowSpacer_nobody.release();
    _jspx_tagPool_fs_label_messageKey_nobody.release();
    _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_disabled_collection_nobody.release();
    _jspx_tagPool_fs_select_onChange_nullMessageKey_name_editHref_disabled_collection_nobody.release();
    _jspx_tagPool_fs_select_onChange_name_editHref_disabled_collection_nobody.release();
    _jspx_tagPool_fs_input_type_name_disabled_nobody.release();
    _jspx_tagPool_fs_checkbox_name_master_disabled_nobody.release();
    _jspx_tagPool_fs_checkbox_value_onClick_name_id_disabled_nobody.release();
    _jspx_tagPool_fs_footer.release();
    _jspx_tagPool_c_choose.release();
    _jspx_tagPool_c_when_test.release();
    _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.release();
    _jspx_tagPool_c_otherwise.release();
    _jspx_tagPool_fs_table_width_form_classAttribute.release();
    _jspx_tagPool_fs_input_value_type_onClick_name_disabled_nobody.release();
    _jspx_tagPool_c_forEach_varStatus_var_items.release();
    _jspx_tagPool_fs_checkbox_value_name_disabled_nobody.release();
  }

  /**
   * Renders one request. The page context supplies the writer. While a buffering body tag is open,
   * out points at that tag's BodyContent, and popBody restores the enclosing writer once the body
   * ends. An early return after SKIP_PAGE stops output at that point, but the finally block still
   * releases the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    Object page = this;
    JspWriter out = null;
    JspWriter _jspx_out = null;

    try {
      // Kept in a local that starts as null so the finally block can tell whether the factory was
      // obtained before it tries to release anything.
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the page context creates the writer, so the ISO-8859-1 charset applies to every
      // byte written afterwards.
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments are this servlet, the request and response, no error page URL, a required
      // session, an 8192-byte buffer and autoflush on. Because output is buffered, the catch block
      // can still discard what was written if the failure comes before the first flush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                  null, true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      // out is reassigned as body tags push and pop BodyContent. _jspx_out keeps the page-level
      // writer so the catch block can restore it no matter how deeply nested the failure was.
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      //  fs:page
      PageTag _jspx_th_fs_page_0 = (PageTag) _jspx_tagPool_fs_page_reloadUrl_onLoad.get(PageTag.class);
      // The outermost tag wraps the entire page. reloadUrl is given the SSL list action and onLoad
      // is given the toggleProtocols() call defined in the script below. Its parent is null
      // because nothing encloses it.
      _jspx_th_fs_page_0.setPageContext(pageContext);
      _jspx_th_fs_page_0.setParent(null);
      _jspx_th_fs_page_0.setReloadUrl("showSslList.do");
      _jspx_th_fs_page_0.setOnLoad("toggleProtocols()");
      // doStartTag picks how the body is handled. SKIP_BODY omits everything inside,
      // EVAL_BODY_INCLUDE writes the body straight through the current writer, and any other value
      // makes the body buffered.
      int _jspx_eval_fs_page_0 = _jspx_th_fs_page_0.doStartTag();
      if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          // In the buffered case, pushBody swaps out for a new BodyContent, which the tag receives
          // before doInitBody. The tag can then inspect its whole body before it reaches the
          // client. The matching popBody after the loop puts the enclosing writer back.
          out = pageContext.pushBody();
          _jspx_th_fs_page_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_fs_page_0.doInitBody();
        }
        // The body is written once and repeated only while doAfterBody returns EVAL_BODY_AGAIN.
        do {
          out.write("\n");
          out.write("<script type=\"text/javascript\" src=\"static/fsWidgets/fsDraggable.js\">");
          out.write("</script>\n");
          // Opens the inline script. weakCipherSuiteArray gets one push per entry of
          // sslForm.weakCipherSuites from the loop below. filter() later reads it to tell weak
          // suites from the others.
          out.write("<script type=\"text/javascript\">\n    const weakCipherSuiteArray = [];\n    ");
          //  c:forEach
          ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
          // Iterates sslForm.weakCipherSuites and exposes each entry as weakCipherSuite for the
          // c:out inside the JavaScript string. An empty collection gives no iterations and leaves
          // the array empty.
          _jspx_th_c_forEach_0.setPageContext(pageContext);
          _jspx_th_c_forEach_0.setParent(_jspx_th_fs_page_0);
          _jspx_th_c_forEach_0.setVar("weakCipherSuite");
          _jspx_th_c_forEach_0.setItems("${sslForm.weakCipherSuites}");
          // A one-element array lets the methods nested in this loop share and update the count of
          // bodies pushed inside it. If the body throws, the catch block pops exactly that many
          // writers.
          int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
          try {
            int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
            if (_jspx_eval_c_forEach_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
              do {
                // For a suite value X, each iteration emits the line
                // weakCipherSuiteArray.push("X"); with the closing quote and parenthesis written
                // just after the c:out call.
                out.write("\n    weakCipherSuiteArray.push(\"");
                if (_jspx_meth_c_out_0(_jspx_th_c_forEach_0, pageContext, _jspx_push_body_count_c_forEach_0))
                  return;
                out.write("\");\n    ");
                // On the loop tag, doAfterBody moves to the next item and returns EVAL_BODY_AGAIN
                // while items remain, so the body repeats once per weak suite.
                int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                  break;
              } while (true);
            }
            // SKIP_PAGE from an end tag stops the rest of the page. The finally block below still
            // returns the loop handler to its pool before the method exits.
            if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
              return;
            }
          } catch (Throwable _jspx_exception) {
            // Pops any BodyContent pushed inside the failed iteration so that out again points at
            // the writer that was current when the loop began. Only then is the throwable handed
            // to the loop tag's doCatch.
            while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
              out = pageContext.popBody();
            _jspx_th_c_forEach_0.doCatch(_jspx_exception);
          } finally {
            // Runs whether or not the body threw. doFinally lets the loop tag clear its per-use
            // state before the handler goes back to its pool for the next borrower.
            _jspx_th_c_forEach_0.doFinally();
            _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
          }
          // nullConfigured() scans every enabledCipherSuites checkbox and stops at the first one
          // that is checked, not disabled, and has a value containing "_NULL_". Disabled boxes are
          // skipped because the browser does not submit disabled controls, so they cannot put a
          // NULL suite into the saved policy.
          out.write("\n    \n    function nullConfigured() {\n        const cipherSuites = document.sslForm.enabledCipherSuites;\n        let configured = false;\n        for (let i = 0; i ");
          out.write("< cipherSuites.length; i++) {\n            if ((cipherSuites[i].value.indexOf(\"_NULL_\") >= 0) \n                 && !cipherSuites[i].disabled && cipherSuites[i].checked) {\n                configured = true;\n                break;\n            } \n        }\n        return configured;\n    }\n    \n    function displayWarning() {\n        if (nullConfigured()) {\n             return confirm('");
          // The localized warning text is written into the single-quoted argument of confirm().
          // displayWarning() therefore asks the user only when nullConfigured() is true and
          // otherwise returns true so the submission goes ahead.
          if (_jspx_meth_fmt_message_0(_jspx_th_fs_page_0, pageContext))
            return;
          // authenticateServer(form) copies the signer-group choice onto the hostname checkbox: an
          // empty value disables it, and checked is set to match only when the disabled state
          // flips. Choosing the empty option gives disabled=true, checked=true; picking a group
          // afterwards gives disabled=false, checked=false. toggleProtocols() then starts by
          // reading the checked, enabled protocol boxes, setting tls13Enabled for TLSv1.3 and
          // tlsEnabled for any other protocol.
          out.write("');\n        } else {\n            return true;\n        }\n    }\n \n    function authenticateServer(form) {\n        const disabled = (form.initiationSignerGroup.value === \"\");\n        const prevDisabled = form.ignoreServerHostnameVerification.disabled;\n        form.ignoreServerHostnameVerification.disabled = disabled;\n        if (disabled !== prevDisabled) {\n            form.ignoreServerHostnameVerification.checked = disabled;\n        }\n    }\n\n    function toggleProtocols() {\n        let tls13Enabled;\n        let tlsEnabled;\n        const protocols = Array.from(document.sslForm.enabledProtocols);\n        protocols.filter(protocol => protocol.checked && !protocol.disabled)\n            .forEach(protocol => {\n                if (protocol.value === \"TLSv1.3\") {\n                    tls13Enabled = true;\n                } else {\n                    tlsEnabled = true;\n                }\n            })\n\n        const ciphers = document.sslForm.enabledCipherSuites;\n        ciphers.forEach(cipher => {\n            const isTls13 = cipher.value.match(/TLS_AES_(256|128)_GCM_SHA(384|256)/g);\n");
          // In the rest of toggleProtocols(), a cipher matching TLS_AES_(256|128)_GCM_SHA(384|256)
          // is enabled only when TLSv1.3 is checked, and every other cipher only when some other
          // protocol is; enabled TLSv1.3 suites are also forced to checked. With only TLSv1.2
          // checked, TLS_AES_128_GCM_SHA256 is disabled and the rest stay enabled. toggleCiphers()
          // flips cipherSuitesDiv between hidden and shown and swaps the show and hide links to
          // match.
          out.write("            cipher.disabled = isTls13 ? !tls13Enabled : !tlsEnabled;\n            if (!cipher.disabled && isTls13) {\n                cipher.checked = true;\n            }\n        });\n    }\n\n    function toggleCiphers() {\n        const cipherSuitesDiv = document.getElementById(\"cipherSuitesDiv\");\n        const showCiphersDiv = document.getElementById(\"showCipherSuitesDiv\");\n        const hideCiphersDiv = document.getElementById(\"hideCipherSuitesDiv\");\n        const show = (cipherSuitesDiv.style.display === \"none\");\n        if (show) {\n            cipherSuitesDiv.style.display = \"inline\";\n            showCiphersDiv.style.display = \"none\";\n            hideCiphersDiv.style.display = \"inline\";\n        } else {\n            cipherSuitesDiv.style.display = \"none\";\n            showCiphersDiv.style.display = \"inline\";\n            hideCiphersDiv.style.display = \"none\";\n        }\n    }\n    function filter(checkbox) {\n        const form = document.sslForm;\n        const filters = form.filters;\n        const ciphers = form.enabledCipherSuites;\n");
          // filter(checkbox) serves both the master cipher box, whose value is 'ALL', and every
          // filter box. On the master path, each cipher missing from weakCipherSuiteArray takes
          // the master's checked state, whether or not that cipher is disabled. Weak suites are
          // left as they are.
          out.write("        const value = checkbox.value;\n        const allNonWeakCiphers = (value === 'ALL');\n        for (let i = 0; i ");
          out.write("< ciphers.length; i++) {\n            const cipher = ciphers[i];\n            if (allNonWeakCiphers) {\n               if ((weakCipherSuiteArray.indexOf(cipher.value) ");
          // For a filter box, a cipher changes only if three things hold. It is enabled. It
          // matches the filter: for '_WEAK_' that means being in weakCipherSuiteArray, for any
          // other value it means the filter text appears after the first character of the cipher
          // name. And its checked state differs from the box's new state.
          out.write("< 0)) {\n                   cipher.checked = checkbox.checked;\n               }\n            } else if (!cipher.disabled\n                    && (((value === '_WEAK_') && (weakCipherSuiteArray.indexOf(cipher.value) >= 0))\n                            || (cipher.value.indexOf(value) > 0))\n                    && (cipher.checked !== checkbox.checked)) {\n                let checked = checkbox.checked;\n                if (checked) {\n                    for (let j = 0; j ");
          // When the box is checked, the cipher is still left unchecked if any filter whose text
          // it contains is unchecked. Ticking _RSA_ while _3DES_ is off leaves
          // TLS_RSA_WITH_3DES_EDE_CBC_SHA unchecked. Unchecking a filter always clears the
          // matching ciphers. The onLoad() function body that opens here is filled in by the c:if
          // below.
          out.write("< filters.length; j++) {\n                        const filter = filters[j];\n                        if ((cipher.value.indexOf(filter.value) > 0)\n                            && !filter.checked) {\n                            checked = false;\n                        }\n                    }\n                }\n                cipher.checked = checked;\n            }\n        }\n    }\n\n    function onLoad() {\n        ");
          // Writes toggleProtocols(); into onLoad() only when the policy is not the system
          // default. For the system default the function body stays empty.
          if (_jspx_meth_c_if_0(_jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n    }\n");
          out.write("</script>\n");
          // The breadcrumb trail and the error summary come after the script and before the form,
          // inside the page tag's body.
          if (_jspx_meth_fs_breadcrumbTrail_0(_jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          if (_jspx_meth_fs_ifErrors_0(_jspx_th_fs_page_0, pageContext))
            return;
          out.write("\n");
          //  fs:form
          FormTag _jspx_th_fs_form_0 = (FormTag) _jspx_tagPool_fs_form_name.get(FormTag.class);
          // The form is named sslForm. The script reaches its fields through document.sslForm, so
          // renaming the form would break every JavaScript function above.
          _jspx_th_fs_form_0.setPageContext(pageContext);
          _jspx_th_fs_form_0.setParent(_jspx_th_fs_page_0);
          _jspx_th_fs_form_0.setName("sslForm");
          int _jspx_eval_fs_form_0 = _jspx_th_fs_form_0.doStartTag();
          if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.pushBody();
              _jspx_th_fs_form_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
              _jspx_th_fs_form_0.doInitBody();
            }
            do {
              out.write("\n");
              // Three hidden fields follow. newPolicy and referenceId are written with only type
              // and name set. sslPolicyType carries the literal value initiation.
              if (_jspx_meth_fs_input_0(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n");
              if (_jspx_meth_fs_input_1(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n");
              if (_jspx_meth_fs_input_2(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n");
              //  fs:table
              TableTag _jspx_th_fs_table_0 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
              // The first table holds the policy name and the two authentication selectors. This
              // table and the next two draw from one pool because each sets only form and width.
              _jspx_th_fs_table_0.setPageContext(pageContext);
              _jspx_th_fs_table_0.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_table_0.setForm("yes");
              _jspx_th_fs_table_0.setWidth("50%");
              int _jspx_eval_fs_table_0 = _jspx_th_fs_table_0.doStartTag();
              if (_jspx_eval_fs_table_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n    ");
                  // Each row method returns true when its tag asked to skip the page, and this
                  // method returns at once, abandoning the rest of the output.
                  if (_jspx_meth_fs_tr_0(_jspx_th_fs_table_0, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_1(_jspx_th_fs_table_0, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tableRowSpacer_0(_jspx_th_fs_table_0, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_2(_jspx_th_fs_table_0, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_3(_jspx_th_fs_table_0, pageContext))
                    return;
                  out.write("\n    ");
                  //  fs:tr
                  TrTag _jspx_th_fs_tr_4 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
                  // This row is driven inline rather than through a method of its own because its
                  // body contains a Java branch on FIPS mode.
                  _jspx_th_fs_tr_4.setPageContext(pageContext);
                  _jspx_th_fs_tr_4.setParent(_jspx_th_fs_table_0);
                  int _jspx_eval_fs_tr_4 = _jspx_th_fs_tr_4.doStartTag();
                  if (_jspx_eval_fs_tr_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                    do {
                      out.write("\n        ");
                      out.write("<td>");
                      if (_jspx_meth_fs_label_2(_jspx_th_fs_tr_4, pageContext))
                        return;
                      out.write("</td>\n        ");
                      out.write("<td>\n        ");
                      // Outside FIPS mode, the signer-group select offers a null choice labelled
                      // by ssl.noServerAuth. In FIPS mode it is built without nullMessageKey. Both
                      // variants call authenticateServer(this.form) on change.
                      if (!FipsManager.getInstance().isFipsMode()) {
                        out.write("\n            ");
                        if (_jspx_meth_fs_select_1(_jspx_th_fs_tr_4, pageContext))
                          return;
                        out.write("\n            ");
                      } else {
                        out.write("\n            ");
                        if (_jspx_meth_fs_select_2(_jspx_th_fs_tr_4, pageContext))
                          return;
                        out.write("\n            ");
                      }
                      out.write("\n        ");
                      out.write("</td>\n    ");
                      int evalDoAfterBody = _jspx_th_fs_tr_4.doAfterBody();
                      if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                    } while (true);
                  }
                  if (_jspx_th_fs_tr_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                    return;
                  }
                  // Returns the row handler to the shared fs:tr pool, which the other plain rows
                  // borrow from as well.
                  _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_4);
                  out.write("\n    ");
                  // The last row of the first table holds the hostname-verification checkbox,
                  // which sits directly under the signer-group select it depends on.
                  if (_jspx_meth_fs_tr_5(_jspx_th_fs_table_0, pageContext))
                    return;
                  out.write("\n");
                  int evalDoAfterBody = _jspx_th_fs_table_0.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_fs_table_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
              }
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_0);
              out.write("\n");
              //  fs:table
              TableTag _jspx_th_fs_table_1 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
              // The second table holds the protocol header with its master checkbox, one row per
              // supported protocol, and the footer that carries the submit button.
              _jspx_th_fs_table_1.setPageContext(pageContext);
              _jspx_th_fs_table_1.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_table_1.setForm("yes");
              _jspx_th_fs_table_1.setWidth("50%");
              int _jspx_eval_fs_table_1 = _jspx_th_fs_table_1.doStartTag();
              if (_jspx_eval_fs_table_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_6(_jspx_th_fs_table_1, pageContext))
                    return;
                  out.write("\n    ");
                  //  c:forEach
                  ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
                  // Iterates sslForm.supportedProtocols. Each value becomes the checkbox value,
                  // its id and the label target, so the "TLSv1.3" comparison in toggleProtocols()
                  // is made against the protocol string itself.
                  _jspx_th_c_forEach_1.setPageContext(pageContext);
                  _jspx_th_c_forEach_1.setParent(_jspx_th_fs_table_1);
                  _jspx_th_c_forEach_1.setVar("protocol");
                  _jspx_th_c_forEach_1.setItems("${sslForm.supportedProtocols}");
                  int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
                  try {
                    int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
                    if (_jspx_eval_c_forEach_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        if (_jspx_meth_fs_tr_7(_jspx_th_c_forEach_1, pageContext, _jspx_push_body_count_c_forEach_1))
                          return;
                        out.write("\n    ");
                        int evalDoAfterBody = _jspx_th_c_forEach_1.doAfterBody();
                        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                          break;
                      } while (true);
                    }
                    if (_jspx_th_c_forEach_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                      return;
                    }
                  } catch (Throwable _jspx_exception) {
                    while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
                      out = pageContext.popBody();
                    _jspx_th_c_forEach_1.doCatch(_jspx_exception);
                  } finally {
                    _jspx_th_c_forEach_1.doFinally();
                    _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_1);
                  }
                  out.write("\n    ");
                  // The footer comes after the protocol rows and decides between the create and
                  // save buttons.
                  if (_jspx_meth_fs_footer_0(_jspx_th_fs_table_1, pageContext))
                    return;
                  out.write("\n");
                  int evalDoAfterBody = _jspx_th_fs_table_1.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_fs_table_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
              }
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_1);
              out.write("\n");
              // The link runs toggleCiphers(). The show div starts visible and the hide div starts
              // hidden, matching the hidden cipherSuitesDiv below; toggleCiphers() reads that
              // div's display to decide which way to flip.
              out.write("<a href=\"javascript:toggleCiphers()\">\n  ");
              out.write("<div id=\"showCipherSuitesDiv\">\n    ");
              if (_jspx_meth_fmt_message_5(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n  ");
              out.write("</div>\n  ");
              out.write("<div id=\"hideCipherSuitesDiv\" style=\"display:none\">\n    ");
              if (_jspx_meth_fmt_message_6(_jspx_th_fs_form_0, pageContext))
                return;
              out.write("\n  ");
              out.write("</div>\n");
              out.write("</a>");
              out.write("<br/>");
              out.write("<br/>\n");
              // Everything up to the closing div starts hidden. The checkboxes inside still belong
              // to the form and are submitted while hidden, because display:none does not disable
              // form controls.
              out.write("<div id=\"cipherSuitesDiv\" style=\"display:none\">\n");
              //  fs:table
              TableTag _jspx_th_fs_table_2 = (TableTag) _jspx_tagPool_fs_table_width_form.get(TableTag.class);
              // The third table holds the filter checkboxes. They are all named filters and each
              // calls filter(this). They are plain HTML inputs rather than tags, so their initial
              // state is fixed and does not come from sslForm.
              _jspx_th_fs_table_2.setPageContext(pageContext);
              _jspx_th_fs_table_2.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_table_2.setForm("yes");
              _jspx_th_fs_table_2.setWidth("50%");
              int _jspx_eval_fs_table_2 = _jspx_th_fs_table_2.doStartTag();
              if (_jspx_eval_fs_table_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_8(_jspx_th_fs_table_2, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_9(_jspx_th_fs_table_2, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_10(_jspx_th_fs_table_2, pageContext))
                    return;
                  out.write("\n    ");
                  if (_jspx_meth_fs_tr_11(_jspx_th_fs_table_2, pageContext))
                    return;
                  out.write("\n    ");
                  // The NULL filter row is considered only outside FIPS mode, and even then only
                  // when sslForm.nullCiphersEnabled is true.
                  if (!FipsManager.getInstance().isFipsMode()) {
                    out.write("\n    ");
                    if (_jspx_meth_c_if_2(_jspx_th_fs_table_2, pageContext))
                      return;
                    out.write("\n    ");
                  }
                  out.write("\n");
                  int evalDoAfterBody = _jspx_th_fs_table_2.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_fs_table_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
              }
              _jspx_tagPool_fs_table_width_form.reuse(_jspx_th_fs_table_2);
              out.write("\n");
              //  fs:table
              TableTag _jspx_th_fs_table_3 = (TableTag) _jspx_tagPool_fs_table_width_form_classAttribute.get(TableTag.class);
              // The fourth table lists the cipher suites. Its class names, together with the
              // fsDragElement rows marked draggable, tie it to the fsDraggable.js script loaded at
              // the top. It has its own pool because it also sets classAttribute.
              _jspx_th_fs_table_3.setPageContext(pageContext);
              _jspx_th_fs_table_3.setParent(_jspx_th_fs_form_0);
              _jspx_th_fs_table_3.setClassAttribute("fsDragParent cipherTable");
              _jspx_th_fs_table_3.setForm("yes");
              _jspx_th_fs_table_3.setWidth("50%");
              int _jspx_eval_fs_table_3 = _jspx_th_fs_table_3.doStartTag();
              if (_jspx_eval_fs_table_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n    ");
                  out.write("<caption>");
                  // The caption holds the ssl.dragDrop message.
                  if (_jspx_meth_fmt_message_22(_jspx_th_fs_table_3, pageContext))
                    return;
                  out.write("</caption>\n    ");
                  if (_jspx_meth_fs_tr_13(_jspx_th_fs_table_3, pageContext))
                    return;
                  out.write("\n    ");
                  //  c:forEach
                  ForEachTag _jspx_th_c_forEach_2 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                  // The strong-suite loop. Its varStatus, myIndex, gives each row's zero-based
                  // position, which the row shows as a 1-based number.
                  _jspx_th_c_forEach_2.setPageContext(pageContext);
                  _jspx_th_c_forEach_2.setParent(_jspx_th_fs_table_3);
                  _jspx_th_c_forEach_2.setVar("cipherSuitePair");
                  _jspx_th_c_forEach_2.setItems("${sslForm.strongCipherSuitePairList}");
                  _jspx_th_c_forEach_2.setVarStatus("myIndex");
                  int[] _jspx_push_body_count_c_forEach_2 = new int[] { 0 };
                  try {
                    int _jspx_eval_c_forEach_2 = _jspx_th_c_forEach_2.doStartTag();
                    if (_jspx_eval_c_forEach_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        // The row id is "tr_" followed by the suite name, for example
                        // tr_TLS_AES_128_GCM_SHA256, so ids stay unique as long as suite names do.
                        out.write("<tr id=\"");
                        if (_jspx_meth_c_out_3(_jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                          return;
                        out.write("\" class=\"fsDragElement strongCiphers\" draggable=\"true\">\n            ");
                        out.write("<td class=\"leftTopBorder leftBottomBorder topBorder bottomBorder\">");
                        // The four cells hold the checkbox, the row number, the first value and
                        // the second value. They line up under the header, whose colspan=2 cell
                        // covers the checkbox and number columns.
                        if (_jspx_meth_fs_checkbox_2(_jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                          return;
                        out.write("</td>\n            ");
                        out.write("<td class=\"topBorder bottomBorder\">\n                ");
                        if (_jspx_meth_c_out_4(_jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                          return;
                        out.write("</td>\n            ");
                        out.write("<td class=\"topBorder bottomBorder\">\n                ");
                        if (_jspx_meth_c_out_5(_jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                          return;
                        out.write("\n            ");
                        out.write("</td>\n            ");
                        out.write("<td class=\"topBorder bottomBorder rightTopBorder rightBottomBorder\">\n                ");
                        if (_jspx_meth_c_out_6(_jspx_th_c_forEach_2, pageContext, _jspx_push_body_count_c_forEach_2))
                          return;
                        out.write("\n            ");
                        out.write("</td>\n        ");
                        out.write("</tr>\n    ");
                        int evalDoAfterBody = _jspx_th_c_forEach_2.doAfterBody();
                        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                          break;
                      } while (true);
                    }
                    if (_jspx_th_c_forEach_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                      return;
                    }
                  } catch (Throwable _jspx_exception) {
                    while (_jspx_push_body_count_c_forEach_2[0]-- > 0)
                      out = pageContext.popBody();
                    _jspx_th_c_forEach_2.doCatch(_jspx_exception);
                  } finally {
                    _jspx_th_c_forEach_2.doFinally();
                    _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_2);
                  }
                  // A spacer row with the lastItem class closes the strong group. Its single cell
                  // spans all four columns.
                  out.write("\n        ");
                  out.write("<tr class=\"fsDragElement strongCiphers lastItem\">");
                  out.write("<td colspan=\"4\">&nbsp;");
                  out.write("</td>");
                  out.write("</tr>\n    ");
                  // The weak group's header row, which carries its own _WEAK_ filter box.
                  if (_jspx_meth_fs_tr_14(_jspx_th_fs_table_3, pageContext))
                    return;
                  out.write("\n    ");
                  //  c:forEach
                  ForEachTag _jspx_th_c_forEach_3 = (ForEachTag) _jspx_tagPool_c_forEach_varStatus_var_items.get(ForEachTag.class);
                  // The weak-suite loop reuses the loop variable name cipherSuitePair but has its
                  // own varStatus, so weak rows are numbered again from 1.
                  _jspx_th_c_forEach_3.setPageContext(pageContext);
                  _jspx_th_c_forEach_3.setParent(_jspx_th_fs_table_3);
                  _jspx_th_c_forEach_3.setVar("cipherSuitePair");
                  _jspx_th_c_forEach_3.setItems("${sslForm.weakCipherSuitePairList}");
                  _jspx_th_c_forEach_3.setVarStatus("myIndex");
                  int[] _jspx_push_body_count_c_forEach_3 = new int[] { 0 };
                  try {
                    int _jspx_eval_c_forEach_3 = _jspx_th_c_forEach_3.doStartTag();
                    if (_jspx_eval_c_forEach_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                      do {
                        out.write("\n        ");
                        out.write("<tr id=\"");
                        if (_jspx_meth_c_out_7(_jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                          return;
                        out.write("\" class=\"fsDragElement weakCiphers\" draggable=\"true\">\n            ");
                        out.write("<td class=\"leftTopBorder leftBottomBorder topBorder bottomBorder\">");
                        if (_jspx_meth_fs_checkbox_3(_jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                          return;
                        out.write("</td>\n            ");
                        out.write("<td class=\"topBorder bottomBorder\">\n                ");
                        if (_jspx_meth_c_out_8(_jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                          return;
                        out.write("</td>\n            ");
                        out.write("<td class=\"topBorder bottomBorder\">\n                ");
                        if (_jspx_meth_c_out_9(_jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                          return;
                        out.write("\n            ");
                        out.write("</td>\n            ");
                        out.write("<td class=\"topBorder bottomBorder rightTopBorder rightBottomBorder\">\n                ");
                        if (_jspx_meth_c_out_10(_jspx_th_c_forEach_3, pageContext, _jspx_push_body_count_c_forEach_3))
                          return;
                        out.write("\n            ");
                        out.write("</td>\n        ");
                        out.write("</tr>\n    ");
                        int evalDoAfterBody = _jspx_th_c_forEach_3.doAfterBody();
                        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                          break;
                      } while (true);
                    }
                    if (_jspx_th_c_forEach_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                      return;
                    }
                  } catch (Throwable _jspx_exception) {
                    while (_jspx_push_body_count_c_forEach_3[0]-- > 0)
                      out = pageContext.popBody();
                    _jspx_th_c_forEach_3.doCatch(_jspx_exception);
                  } finally {
                    _jspx_th_c_forEach_3.doFinally();
                    _jspx_tagPool_c_forEach_varStatus_var_items.reuse(_jspx_th_c_forEach_3);
                  }
                  // A spacer row with the lastItem class closes the weak group, matching the one
                  // after the strong rows.
                  out.write("\n        ");
                  out.write("<tr class=\"fsDragElement weakCiphers lastItem\">");
                  out.write("<td colspan=\"4\">&nbsp;");
                  out.write("</td>");
                  out.write("</tr>\n");
                  int evalDoAfterBody = _jspx_th_fs_table_3.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
              }
              if (_jspx_th_fs_table_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
              }
              _jspx_tagPool_fs_table_width_form_classAttribute.reuse(_jspx_th_fs_table_3);
              out.write("\n");
              out.write("</div>\n");
              // The form's body runs once unless doAfterBody asks for another pass.
              int evalDoAfterBody = _jspx_th_fs_form_0.doAfterBody();
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
            // Pops the form's BodyContent only if one was pushed, that is, only when doStartTag
            // returned something other than EVAL_BODY_INCLUDE.
            if (_jspx_eval_fs_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
              out = pageContext.popBody();
          }
          if (_jspx_th_fs_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            return;
          }
          _jspx_tagPool_fs_form_name.reuse(_jspx_th_fs_form_0);
          out.write("\n");
          int evalDoAfterBody = _jspx_th_fs_page_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // Restores the page-level writer after a buffered page body, so doEndTag and the final
        // newline write through it.
        if (_jspx_eval_fs_page_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = pageContext.popBody();
      }
      if (_jspx_th_fs_page_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return;
      }
      // Puts the page handler back in its pool; this is skipped when doEndTag returned SKIP_PAGE.
      _jspx_tagPool_fs_page_reloadUrl_onLoad.reuse(_jspx_th_fs_page_0);
      out.write("\n");
    } catch (Throwable t) {
      // Restores the page-level writer, because the throw may have happened while out pointed at a
      // tag's BodyContent.
      out = _jspx_out;
      // Discards output still held in the buffer so the error handling starts from an empty
      // response. A zero-size buffer holds nothing back, so there is nothing to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // Passes the throwable to the page context for the container's error handling. The check is
      // needed because the failure may have come from getPageContext itself, before pageContext
      // was assigned.
      if (pageContext != null)
        pageContext.handlePageException(t);
    } finally {
      // Runs on every exit, including early returns after SKIP_PAGE, so the page context always
      // goes back to the factory that issued it.
      if (_jspxFactory != null)
        _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Writes one weak suite name from the loop variable weakCipherSuite into the JavaScript string.
   * Parenting on the loop tag resolves the value against the current iteration. Returns true only
   * when doEndTag asks to skip the rest of the page.
   */
  private boolean _jspx_meth_c_out_0(Tag _jspx_th_c_forEach_0, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_0)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_0 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_0.setPageContext(_jspx_page_context);
    _jspx_th_c_out_0.setParent((Tag)_jspx_th_c_forEach_0);
    _jspx_th_c_out_0.setValue("${weakCipherSuite}");
    _jspx_th_c_out_0.doStartTag();
    if (_jspx_th_c_out_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_0);
    return false;
  }

  /**
   * Writes the ssl.warn.nullCiphers text that displayWarning() passes to confirm(). Its parent is
   * the page tag because it sits in the script, outside any row or form.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_0 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent((Tag)_jspx_th_fs_page_0);
    _jspx_th_fmt_message_0.setKey("ssl.warn.nullCiphers");
    _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Tests !sslForm.systemDefault. The body is literal JavaScript, so the test only decides whether
   * onLoad() calls toggleProtocols(). With systemDefault false the output reads onLoad() {
   * toggleProtocols(); }.
   */
  private boolean _jspx_meth_c_if_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_0.setPageContext(_jspx_page_context);
    _jspx_th_c_if_0.setParent((Tag)_jspx_th_fs_page_0);
    _jspx_th_c_if_0.setTest("${!sslForm.systemDefault}");
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        toggleProtocols();\n        ");
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * The breadcrumb trail may buffer its body in the same way as the page tag. The pushBody and
   * popBody pair must bracket the loop so the enclosing writer is back before doEndTag. It holds
   * two crumbs: the list page as a link, then the current title.
   */
  private boolean _jspx_meth_fs_breadcrumbTrail_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumbTrail
    BreadcrumbTrailTag _jspx_th_fs_breadcrumbTrail_0 = (BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(BreadcrumbTrailTag.class);
    _jspx_th_fs_breadcrumbTrail_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumbTrail_0.setParent((Tag)_jspx_th_fs_page_0);
    int _jspx_eval_fs_breadcrumbTrail_0 = _jspx_th_fs_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fs_breadcrumbTrail_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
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
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fs_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = pageContext.popBody();
    }
    if (_jspx_th_fs_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_fs_breadcrumbTrail_0);
    return false;
  }

  /**
   * The first crumb uses key sslList.title and links to showSslList.do, the same action the page
   * tag receives as reloadUrl.
   */
  private boolean _jspx_meth_fs_breadcrumb_0(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_0 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_0.setParent((Tag)_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_0.setMessageKey("sslList.title");
    _jspx_th_fs_breadcrumb_0.setHref("showSslList.do");
    _jspx_th_fs_breadcrumb_0.doStartTag();
    if (_jspx_th_fs_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_fs_breadcrumb_0);
    return false;
  }

  /**
   * The second crumb sets no href and shows ssl.initiation.title, standing for the page being
   * viewed.
   */
  private boolean _jspx_meth_fs_breadcrumb_1(Tag _jspx_th_fs_breadcrumbTrail_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:breadcrumb
    BreadcrumbTag _jspx_th_fs_breadcrumb_1 = (BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(BreadcrumbTag.class);
    _jspx_th_fs_breadcrumb_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_breadcrumb_1.setParent((Tag)_jspx_th_fs_breadcrumbTrail_0);
    _jspx_th_fs_breadcrumb_1.setMessageKey("ssl.initiation.title");
    _jspx_th_fs_breadcrumb_1.doStartTag();
    if (_jspx_th_fs_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_fs_breadcrumb_1);
    return false;
  }

  /**
   * The error summary tag, with no attributes and no body; what it prints is up to IfErrorsTag.
   */
  private boolean _jspx_meth_fs_ifErrors_0(Tag _jspx_th_fs_page_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:ifErrors
    IfErrorsTag _jspx_th_fs_ifErrors_0 = (IfErrorsTag) _jspx_tagPool_fs_ifErrors_nobody.get(IfErrorsTag.class);
    _jspx_th_fs_ifErrors_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_ifErrors_0.setParent((Tag)_jspx_th_fs_page_0);
    _jspx_th_fs_ifErrors_0.doStartTag();
    if (_jspx_th_fs_ifErrors_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_ifErrors_nobody.reuse(_jspx_th_fs_ifErrors_0);
    return false;
  }

  /**
   * The hidden newPolicy field sets only type and name. The footer's create-or-save choice tests
   * the sslForm property of the same name.
   */
  private boolean _jspx_meth_fs_input_0(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_0 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_0.setParent((Tag)_jspx_th_fs_form_0);
    _jspx_th_fs_input_0.setType("hidden");
    _jspx_th_fs_input_0.setName("newPolicy");
    _jspx_th_fs_input_0.doStartTag();
    if (_jspx_th_fs_input_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_0);
    return false;
  }

  /**
   * The hidden sslPolicyType field holds the literal value initiation. Because it also sets value,
   * it draws from a different pool than the other two hidden fields.
   */
  private boolean _jspx_meth_fs_input_1(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_1 = (InputTag) _jspx_tagPool_fs_input_value_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_1.setParent((Tag)_jspx_th_fs_form_0);
    _jspx_th_fs_input_1.setType("hidden");
    _jspx_th_fs_input_1.setName("sslPolicyType");
    _jspx_th_fs_input_1.setValue("initiation");
    _jspx_th_fs_input_1.doStartTag();
    if (_jspx_th_fs_input_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_nobody.reuse(_jspx_th_fs_input_1);
    return false;
  }

  /**
   * The hidden referenceId field sets only type and name, so it shares newPolicy's pool.
   */
  private boolean _jspx_meth_fs_input_2(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_2 = (InputTag) _jspx_tagPool_fs_input_type_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_2.setParent((Tag)_jspx_th_fs_form_0);
    _jspx_th_fs_input_2.setType("hidden");
    _jspx_th_fs_input_2.setName("referenceId");
    _jspx_th_fs_input_2.doStartTag();
    if (_jspx_th_fs_input_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_nobody.reuse(_jspx_th_fs_input_2);
    return false;
  }

  /**
   * A header row whose single cell spans both columns and holds the ssl.sslPolicy heading.
   */
  private boolean _jspx_meth_fs_tr_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_0 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_0.setParent((Tag)_jspx_th_fs_table_0);
    _jspx_th_fs_tr_0.setHeader("yes");
    int _jspx_eval_fs_tr_0 = _jspx_th_fs_tr_0.doStartTag();
    if (_jspx_eval_fs_tr_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_1(_jspx_th_fs_tr_0, pageContext))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_0);
    return false;
  }

  /**
   * The heading text for the first table.
   */
  private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_fs_tr_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_1 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_1.setParent((Tag)_jspx_th_fs_tr_0);
    _jspx_th_fmt_message_1.setKey("ssl.sslPolicy");
    _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * The name row holds a label, a displayName text input and the field error for displayName. All
   * three use the same input name, so the label and the error attach to that field.
   */
  private boolean _jspx_meth_fs_tr_1(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_1 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_1.setParent((Tag)_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_1 = _jspx_th_fs_tr_1.doStartTag();
    if (_jspx_eval_fs_tr_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_0(_jspx_th_fs_tr_1, pageContext))
          return true;
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_3(_jspx_th_fs_tr_1, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fs_error_0(_jspx_th_fs_tr_1, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_1);
    return false;
  }

  /**
   * The label's inputName points at displayName so it is tied to the text input in the next cell.
   */
  private boolean _jspx_meth_fs_label_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_0 = (LabelTag) _jspx_tagPool_fs_label_messageKey_inputName_nobody.get(LabelTag.class);
    _jspx_th_fs_label_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_0.setParent((Tag)_jspx_th_fs_tr_1);
    _jspx_th_fs_label_0.setMessageKey("ssl.name");
    _jspx_th_fs_label_0.setInputName("displayName");
    _jspx_th_fs_label_0.doStartTag();
    if (_jspx_th_fs_label_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_inputName_nobody.reuse(_jspx_th_fs_label_0);
    return false;
  }

  /**
   * The text input is sized at 32 characters. The size attribute sets only the visible width, not
   * a length limit.
   */
  private boolean _jspx_meth_fs_input_3(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_3 = (InputTag) _jspx_tagPool_fs_input_type_size_name_nobody.get(InputTag.class);
    _jspx_th_fs_input_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_3.setParent((Tag)_jspx_th_fs_tr_1);
    _jspx_th_fs_input_3.setType("text");
    _jspx_th_fs_input_3.setName("displayName");
    _jspx_th_fs_input_3.setSize("32");
    _jspx_th_fs_input_3.doStartTag();
    if (_jspx_th_fs_input_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_size_name_nobody.reuse(_jspx_th_fs_input_3);
    return false;
  }

  /**
   * Shows any validation error recorded for displayName next to the input.
   */
  private boolean _jspx_meth_fs_error_0(Tag _jspx_th_fs_tr_1, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:error
    ErrorTag _jspx_th_fs_error_0 = (ErrorTag) _jspx_tagPool_fs_error_inputName_nobody.get(ErrorTag.class);
    _jspx_th_fs_error_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_error_0.setParent((Tag)_jspx_th_fs_tr_1);
    _jspx_th_fs_error_0.setInputName("displayName");
    _jspx_th_fs_error_0.doStartTag();
    if (_jspx_th_fs_error_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_error_inputName_nobody.reuse(_jspx_th_fs_error_0);
    return false;
  }

  /**
   * A spacer row separates the name from the authentication section.
   */
  private boolean _jspx_meth_fs_tableRowSpacer_0(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tableRowSpacer
    TableRowSpacerTag _jspx_th_fs_tableRowSpacer_0 = (TableRowSpacerTag) _jspx_tagPool_fs_tableRowSpacer_nobody.get(TableRowSpacerTag.class);
    _jspx_th_fs_tableRowSpacer_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_tableRowSpacer_0.setParent((Tag)_jspx_th_fs_table_0);
    _jspx_th_fs_tableRowSpacer_0.doStartTag();
    if (_jspx_th_fs_tableRowSpacer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tableRowSpacer_nobody.reuse(_jspx_th_fs_tableRowSpacer_0);
    return false;
  }

  /**
   * The header row opening the initiation settings, keyed ssl.sslInitiation.
   */
  private boolean _jspx_meth_fs_tr_2(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_2 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_2.setParent((Tag)_jspx_th_fs_table_0);
    _jspx_th_fs_tr_2.setHeader("yes");
    int _jspx_eval_fs_tr_2 = _jspx_th_fs_tr_2.doStartTag();
    if (_jspx_eval_fs_tr_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\">");
        if (_jspx_meth_fmt_message_2(_jspx_th_fs_tr_2, pageContext))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_2);
    return false;
  }

  private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_fs_tr_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_2 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_2.setParent((Tag)_jspx_th_fs_tr_2);
    _jspx_th_fmt_message_2.setKey("ssl.sslInitiation");
    _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * The key-pair row: a label in the first cell, the select in the second.
   */
  private boolean _jspx_meth_fs_tr_3(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_3 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_3.setParent((Tag)_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_3 = _jspx_th_fs_tr_3.doStartTag();
    if (_jspx_eval_fs_tr_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>");
        if (_jspx_meth_fs_label_1(_jspx_th_fs_tr_3, pageContext))
          return true;
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_select_0(_jspx_th_fs_tr_3, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_3.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_3);
    return false;
  }

  private boolean _jspx_meth_fs_label_1(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_1 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_1.setParent((Tag)_jspx_th_fs_tr_3);
    _jspx_th_fs_label_1.setMessageKey("ssl.authenticateAppliance");
    _jspx_th_fs_label_1.doStartTag();
    if (_jspx_th_fs_label_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_1);
    return false;
  }

  /**
   * Options come from sslForm.keyPairDropdown, each labelled by its displayName and valued by its
   * referenceId. A null choice is keyed ssl.noApplianceAuth. The select is disabled for the system
   * default, and editHref is the /showKey.do?name= prefix.
   */
  private boolean _jspx_meth_fs_select_0(Tag _jspx_th_fs_tr_3, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:select
    SelectTag _jspx_th_fs_select_0 = (SelectTag) _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_0.setParent((Tag)_jspx_th_fs_tr_3);
    _jspx_th_fs_select_0.setName("initiationKeyPair");
    _jspx_th_fs_select_0.setCollection("${sslForm.keyPairDropdown}");
    _jspx_th_fs_select_0.setNullMessageKey("ssl.noApplianceAuth");
    _jspx_th_fs_select_0.setLabelProperty("displayName");
    _jspx_th_fs_select_0.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_select_0.setValueProperty("referenceId");
    _jspx_th_fs_select_0.setEditHref("/showKey.do?name=");
    _jspx_th_fs_select_0.doStartTag();
    if (_jspx_th_fs_select_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_valueProperty_nullMessageKey_name_labelProperty_editHref_disabled_collection_nobody.reuse(_jspx_th_fs_select_0);
    return false;
  }

  /**
   * The label for the signer-group row, which is driven inline in _jspService because of the FIPS
   * branch.
   */
  private boolean _jspx_meth_fs_label_2(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:label
    LabelTag _jspx_th_fs_label_2 = (LabelTag) _jspx_tagPool_fs_label_messageKey_nobody.get(LabelTag.class);
    _jspx_th_fs_label_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_label_2.setParent((Tag)_jspx_th_fs_tr_4);
    _jspx_th_fs_label_2.setMessageKey("ssl.authenticateServer");
    _jspx_th_fs_label_2.doStartTag();
    if (_jspx_th_fs_label_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_label_messageKey_nobody.reuse(_jspx_th_fs_label_2);
    return false;
  }

  /**
   * The non-FIPS signer-group select. Options come from sslForm.signerGroupDropdown, and a null
   * choice is keyed ssl.noServerAuth. It is disabled for the system default, and its onChange
   * keeps the hostname checkbox in step.
   */
  private boolean _jspx_meth_fs_select_1(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:select
    SelectTag _jspx_th_fs_select_1 = (SelectTag) _jspx_tagPool_fs_select_onChange_nullMessageKey_name_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_1.setParent((Tag)_jspx_th_fs_tr_4);
    _jspx_th_fs_select_1.setName("initiationSignerGroup");
    _jspx_th_fs_select_1.setCollection("${sslForm.signerGroupDropdown}");
    _jspx_th_fs_select_1.setNullMessageKey("ssl.noServerAuth");
    _jspx_th_fs_select_1.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_select_1.setOnChange("authenticateServer(this.form)");
    _jspx_th_fs_select_1.setEditHref("/showSignerGroup.do?name=");
    _jspx_th_fs_select_1.doStartTag();
    if (_jspx_th_fs_select_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_onChange_nullMessageKey_name_editHref_disabled_collection_nobody.reuse(_jspx_th_fs_select_1);
    return false;
  }

  /**
   * The FIPS-mode signer-group select. It matches the non-FIPS one except that nullMessageKey is
   * not set, which is why it uses a separate pool.
   */
  private boolean _jspx_meth_fs_select_2(Tag _jspx_th_fs_tr_4, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:select
    SelectTag _jspx_th_fs_select_2 = (SelectTag) _jspx_tagPool_fs_select_onChange_name_editHref_disabled_collection_nobody.get(SelectTag.class);
    _jspx_th_fs_select_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_select_2.setParent((Tag)_jspx_th_fs_tr_4);
    _jspx_th_fs_select_2.setName("initiationSignerGroup");
    _jspx_th_fs_select_2.setCollection("${sslForm.signerGroupDropdown}");
    _jspx_th_fs_select_2.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_select_2.setOnChange("authenticateServer(this.form)");
    _jspx_th_fs_select_2.setEditHref("/showSignerGroup.do?name=");
    _jspx_th_fs_select_2.doStartTag();
    if (_jspx_th_fs_select_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_select_onChange_name_editHref_disabled_collection_nobody.reuse(_jspx_th_fs_select_2);
    return false;
  }

  /**
   * Row with an empty first cell, the hostname-verification checkbox, and its message text beside
   * it.
   */
  private boolean _jspx_meth_fs_tr_5(Tag _jspx_th_fs_table_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_5 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_5.setParent((Tag)_jspx_th_fs_table_0);
    int _jspx_eval_fs_tr_5 = _jspx_th_fs_tr_5.doStartTag();
    if (_jspx_eval_fs_tr_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<td>&nbsp;");
        out.write("</td>\n        ");
        out.write("<td>\n            ");
        if (_jspx_meth_fs_input_4(_jspx_th_fs_tr_5, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_fmt_message_3(_jspx_th_fs_tr_5, pageContext))
          return true;
        out.write("\n        ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_5.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_5);
    return false;
  }

  /**
   * Disabled when the signer group is empty or the policy is the system default. EL empty is true
   * for null or an empty string, which matches authenticateServer() disabling the box when the
   * select value is "". The newline and spaces inside the expression are just whitespace between
   * operands.
   */
  private boolean _jspx_meth_fs_input_4(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_4 = (InputTag) _jspx_tagPool_fs_input_type_name_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_4.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_4.setParent((Tag)_jspx_th_fs_tr_5);
    _jspx_th_fs_input_4.setType("checkbox");
    _jspx_th_fs_input_4.setName("ignoreServerHostnameVerification");
    _jspx_th_fs_input_4.setDisabled("${empty sslForm.initiationSignerGroup\n                                || sslForm.systemDefault}");
    _jspx_th_fs_input_4.doStartTag();
    if (_jspx_th_fs_input_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_type_name_disabled_nobody.reuse(_jspx_th_fs_input_4);
    return false;
  }

  /**
   * The text shown beside the hostname checkbox.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_fs_tr_5, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_3 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_3.setParent((Tag)_jspx_th_fs_tr_5);
    _jspx_th_fmt_message_3.setKey("ssl.ignoreServerHostnameVerification");
    _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
  }

  /**
   * The protocol header row: a master checkbox in the checkbox-width column, then the ssl.protocol
   * heading.
   */
  private boolean _jspx_meth_fs_tr_6(Tag _jspx_th_fs_table_1, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_6 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_6.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_6.setParent((Tag)_jspx_th_fs_table_1);
    _jspx_th_fs_tr_6.setHeader("yes");
    int _jspx_eval_fs_tr_6 = _jspx_th_fs_tr_6.doStartTag();
    if (_jspx_eval_fs_tr_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th class=\"checkbox-width\">");
        if (_jspx_meth_fs_checkbox_0(_jspx_th_fs_tr_6, pageContext))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_4(_jspx_th_fs_tr_6, pageContext))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_6.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_6);
    return false;
  }

  /**
   * The master checkbox is named enabledProtocols, set with master="yes", and disabled for the
   * system default, like the per-protocol boxes.
   */
  private boolean _jspx_meth_fs_checkbox_0(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:checkbox
    CheckboxTag _jspx_th_fs_checkbox_0 = (CheckboxTag) _jspx_tagPool_fs_checkbox_name_master_disabled_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_0.setParent((Tag)_jspx_th_fs_tr_6);
    _jspx_th_fs_checkbox_0.setName("enabledProtocols");
    _jspx_th_fs_checkbox_0.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_checkbox_0.setMaster("yes");
    _jspx_th_fs_checkbox_0.doStartTag();
    if (_jspx_th_fs_checkbox_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_name_master_disabled_nobody.reuse(_jspx_th_fs_checkbox_0);
    return false;
  }

  private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_fs_tr_6, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_4 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_4.setParent((Tag)_jspx_th_fs_tr_6);
    _jspx_th_fmt_message_4.setKey("ssl.protocol");
    _jspx_th_fmt_message_4.doStartTag();
    if (_jspx_th_fmt_message_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
    return false;
  }

  /**
   * One protocol row: the checkbox cell, then a label whose for attribute and text are both the
   * protocol string.
   */
  private boolean _jspx_meth_fs_tr_7(Tag _jspx_th_c_forEach_1, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_7 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_7.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_7.setParent((Tag)_jspx_th_c_forEach_1);
    int _jspx_eval_fs_tr_7 = _jspx_th_fs_tr_7.doStartTag();
    if (_jspx_eval_fs_tr_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td>");
        if (_jspx_meth_fs_checkbox_1(_jspx_th_fs_tr_7, pageContext, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("</td>\n            ");
        out.write("<td>\n                ");
        out.write("<label for=\"");
        if (_jspx_meth_c_out_1(_jspx_th_fs_tr_7, pageContext, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("\">");
        if (_jspx_meth_c_out_2(_jspx_th_fs_tr_7, pageContext, _jspx_push_body_count_c_forEach_1))
          return true;
        out.write("</label>\n            ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_7.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_7);
    return false;
  }

  /**
   * The id and value are both ${protocol}. onClick runs toggleProtocols(), so each click
   * recomputes which cipher rows are enabled.
   */
  private boolean _jspx_meth_fs_checkbox_1(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:checkbox
    CheckboxTag _jspx_th_fs_checkbox_1 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_onClick_name_id_disabled_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_1.setParent((Tag)_jspx_th_fs_tr_7);
    _jspx_th_fs_checkbox_1.setName("enabledProtocols");
    _jspx_th_fs_checkbox_1.setId("${protocol}");
    _jspx_th_fs_checkbox_1.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_checkbox_1.setOnClick("toggleProtocols()");
    _jspx_th_fs_checkbox_1.setValue("${protocol}");
    _jspx_th_fs_checkbox_1.doStartTag();
    if (_jspx_th_fs_checkbox_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_value_onClick_name_id_disabled_nobody.reuse(_jspx_th_fs_checkbox_1);
    return false;
  }

  /**
   * The label's for attribute matches the checkbox id, so clicking the protocol text toggles its
   * checkbox.
   */
  private boolean _jspx_meth_c_out_1(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_1 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_1.setPageContext(_jspx_page_context);
    _jspx_th_c_out_1.setParent((Tag)_jspx_th_fs_tr_7);
    _jspx_th_c_out_1.setValue("${protocol}");
    _jspx_th_c_out_1.doStartTag();
    if (_jspx_th_c_out_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_1);
    return false;
  }

  /**
   * The visible label text is the protocol string itself.
   */
  private boolean _jspx_meth_c_out_2(Tag _jspx_th_fs_tr_7, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_1)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_2 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_2.setPageContext(_jspx_page_context);
    _jspx_th_c_out_2.setParent((Tag)_jspx_th_fs_tr_7);
    _jspx_th_c_out_2.setValue("${protocol}");
    _jspx_th_c_out_2.doStartTag();
    if (_jspx_th_c_out_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_2);
    return false;
  }

  /**
   * The footer may buffer its body, like the page tag. It holds the choose that picks the button.
   */
  private boolean _jspx_meth_fs_footer_0(Tag _jspx_th_fs_table_1, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:footer
    FooterTag _jspx_th_fs_footer_0 = (FooterTag) _jspx_tagPool_fs_footer.get(FooterTag.class);
    _jspx_th_fs_footer_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_footer_0.setParent((Tag)_jspx_th_fs_table_1);
    int _jspx_eval_fs_footer_0 = _jspx_th_fs_footer_0.doStartTag();
    if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_fs_footer_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_fs_footer_0.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_c_choose_0(_jspx_th_fs_footer_0, pageContext))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_fs_footer_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_fs_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
        out = pageContext.popBody();
    }
    if (_jspx_th_fs_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_footer.reuse(_jspx_th_fs_footer_0);
    return false;
  }

  /**
   * When newPolicy is true the footer shows the create button. Otherwise it shows the save button,
   * but only when the policy is not the system default, so a system-default policy gets no submit
   * button at all.
   */
  private boolean _jspx_meth_c_choose_0(Tag _jspx_th_fs_footer_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
    _jspx_th_c_choose_0.setParent((Tag)_jspx_th_fs_footer_0);
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, pageContext))
          return true;
        out.write("\n            ");
        if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, pageContext))
          return true;
        out.write("\n        ");
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
  }

  /**
   * Tests sslForm.newPolicy. When this is true, choose skips the otherwise branch.
   */
  private boolean _jspx_meth_c_when_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:when
    WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    _jspx_th_c_when_0.setPageContext(_jspx_page_context);
    _jspx_th_c_when_0.setParent((Tag)_jspx_th_c_choose_0);
    _jspx_th_c_when_0.setTest("${sslForm.newPolicy}");
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_fs_button_0(_jspx_th_c_when_0, pageContext))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
    return false;
  }

  /**
   * Posts to createSslInitiationPolicy.do. onSubmit runs displayWarning(), so a checked, enabled
   * NULL suite triggers the confirm dialog first.
   */
  private boolean _jspx_meth_fs_button_0(Tag _jspx_th_c_when_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:button
    ButtonTag _jspx_th_fs_button_0 = (ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(ButtonTag.class);
    _jspx_th_fs_button_0.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_0.setParent((Tag)_jspx_th_c_when_0);
    _jspx_th_fs_button_0.setAction("createSslInitiationPolicy.do");
    _jspx_th_fs_button_0.setOnSubmit("displayWarning()");
    _jspx_th_fs_button_0.setMessageKey("common.button.create");
    _jspx_th_fs_button_0.setAccessKey("common.accessKey.create");
    _jspx_th_fs_button_0.doStartTag();
    if (_jspx_th_fs_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_0);
    return false;
  }

  /**
   * Reached only when newPolicy is false.
   */
  private boolean _jspx_meth_c_otherwise_0(Tag _jspx_th_c_choose_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
    _jspx_th_c_otherwise_0.setParent((Tag)_jspx_th_c_choose_0);
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n              ");
        if (_jspx_meth_c_if_1(_jspx_th_c_otherwise_0, pageContext))
          return true;
        out.write("\n            ");
        int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
    return false;
  }

  /**
   * A second test of !sslForm.systemDefault, here gating the save button.
   */
  private boolean _jspx_meth_c_if_1(Tag _jspx_th_c_otherwise_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_1.setPageContext(_jspx_page_context);
    _jspx_th_c_if_1.setParent((Tag)_jspx_th_c_otherwise_0);
    _jspx_th_c_if_1.setTest("${!sslForm.systemDefault}");
    int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n                ");
        if (_jspx_meth_fs_button_1(_jspx_th_c_if_1, pageContext))
          return true;
        out.write("\n              ");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Posts to saveSslInitiationPolicy.do, with the same displayWarning() check and the common save
   * label and access key.
   */
  private boolean _jspx_meth_fs_button_1(Tag _jspx_th_c_if_1, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:button
    ButtonTag _jspx_th_fs_button_1 = (ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.get(ButtonTag.class);
    _jspx_th_fs_button_1.setPageContext(_jspx_page_context);
    _jspx_th_fs_button_1.setParent((Tag)_jspx_th_c_if_1);
    _jspx_th_fs_button_1.setAction("saveSslInitiationPolicy.do");
    _jspx_th_fs_button_1.setOnSubmit("displayWarning()");
    _jspx_th_fs_button_1.setMessageKey("common.button.save");
    _jspx_th_fs_button_1.setAccessKey("common.accessKey.save");
    _jspx_th_fs_button_1.doStartTag();
    if (_jspx_th_fs_button_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_onSubmit_messageKey_action_accessKey_nobody.reuse(_jspx_th_fs_button_1);
    return false;
  }

  /**
   * Text of the link that reveals the cipher section.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_5 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_5.setParent((Tag)_jspx_th_fs_form_0);
    _jspx_th_fmt_message_5.setKey("ssl.showCipherSuites");
    _jspx_th_fmt_message_5.doStartTag();
    if (_jspx_th_fmt_message_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
    return false;
  }

  /**
   * Text of the link that hides the cipher section again, inside the div that starts hidden.
   */
  private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_fs_form_0, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_6 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_6.setParent((Tag)_jspx_th_fs_form_0);
    _jspx_th_fmt_message_6.setKey("ssl.hideCipherSuites");
    _jspx_th_fmt_message_6.doStartTag();
    if (_jspx_th_fmt_message_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
    return false;
  }

  /**
   * A header row spanning all four columns with the ssl.filters heading.
   */
  private boolean _jspx_meth_fs_tr_8(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_8 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_8.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_8.setParent((Tag)_jspx_th_fs_table_2);
    _jspx_th_fs_tr_8.setHeader("yes");
    int _jspx_eval_fs_tr_8 = _jspx_th_fs_tr_8.doStartTag();
    if (_jspx_eval_fs_tr_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"4\">");
        if (_jspx_meth_fmt_message_7(_jspx_th_fs_tr_8, pageContext))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_8.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_8);
    return false;
  }

  /**
   * The filters heading text.
   */
  private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_fs_tr_8, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_7 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_7.setParent((Tag)_jspx_th_fs_tr_8);
    _jspx_th_fmt_message_7.setKey("ssl.filters");
    _jspx_th_fmt_message_7.doStartTag();
    if (_jspx_th_fmt_message_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
    return false;
  }

  /**
   * The key-algorithm filters _RSA_, _DSS_ and _ECDSA_ start checked. The underscores on both
   * sides make matching exact, so _DSS_ does not match inside _ECDSA_.
   */
  private boolean _jspx_meth_fs_tr_9(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_9 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_9.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_9.setParent((Tag)_jspx_th_fs_table_2);
    int _jspx_eval_fs_tr_9 = _jspx_th_fs_tr_9.doStartTag();
    if (_jspx_eval_fs_tr_9 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        out.write("<td colspan=\"4\">\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"rsa\" value=\"_RSA_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"rsa\">");
        if (_jspx_meth_fmt_message_8(_jspx_th_fs_tr_9, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"dss\" value=\"_DSS_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"dss\">");
        if (_jspx_meth_fmt_message_9(_jspx_th_fs_tr_9, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"ecdsa\" value=\"_ECDSA_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"ecdsa\">");
        if (_jspx_meth_fmt_message_10(_jspx_th_fs_tr_9, pageContext))
          return true;
        out.write("</label>\n      ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_9.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_9);
    return false;
  }

  /**
   * The label text for the _RSA_ filter.
   */
  private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_8 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_8.setParent((Tag)_jspx_th_fs_tr_9);
    _jspx_th_fmt_message_8.setKey("ssl.filter.rsa");
    _jspx_th_fmt_message_8.doStartTag();
    if (_jspx_th_fmt_message_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
    return false;
  }

  /**
   * The label text for the _DSS_ filter.
   */
  private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_9 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent((Tag)_jspx_th_fs_tr_9);
    _jspx_th_fmt_message_9.setKey("ssl.filter.dss");
    _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * The label text for the _ECDSA_ filter.
   */
  private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_fs_tr_9, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_10 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent((Tag)_jspx_th_fs_tr_9);
    _jspx_th_fmt_message_10.setKey("ssl.filter.ecdsa");
    _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * The key-exchange filters _DHE_, _ECDH_ and _ECDHE_ start checked. _DHE_ does not match
   * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, because the character before DHE there is C, not an
   * underscore.
   */
  private boolean _jspx_meth_fs_tr_10(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_10 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_10.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_10.setParent((Tag)_jspx_th_fs_table_2);
    int _jspx_eval_fs_tr_10 = _jspx_th_fs_tr_10.doStartTag();
    if (_jspx_eval_fs_tr_10 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        out.write("<td colspan=\"4\">\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"dhe\" value=\"_DHE_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"dhe\">");
        if (_jspx_meth_fmt_message_11(_jspx_th_fs_tr_10, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"ecdh\" value=\"_ECDH_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"ecdh\">");
        if (_jspx_meth_fmt_message_12(_jspx_th_fs_tr_10, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"ecdhe\" value=\"_ECDHE_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"ecdhe\">");
        if (_jspx_meth_fmt_message_13(_jspx_th_fs_tr_10, pageContext))
          return true;
        out.write("</label>\n      ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_10.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_10);
    return false;
  }

  /**
   * The label text for the _DHE_ filter.
   */
  private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_11 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent((Tag)_jspx_th_fs_tr_10);
    _jspx_th_fmt_message_11.setKey("ssl.filter.dhe");
    _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * The label text for the _ECDH_ filter.
   */
  private boolean _jspx_meth_fmt_message_12(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_12 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_12.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_12.setParent((Tag)_jspx_th_fs_tr_10);
    _jspx_th_fmt_message_12.setKey("ssl.filter.ecdh");
    _jspx_th_fmt_message_12.doStartTag();
    if (_jspx_th_fmt_message_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
    return false;
  }

  /**
   * The label text for the _ECDHE_ filter.
   */
  private boolean _jspx_meth_fmt_message_13(Tag _jspx_th_fs_tr_10, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_13 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_13.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_13.setParent((Tag)_jspx_th_fs_tr_10);
    _jspx_th_fmt_message_13.setKey("ssl.filter.ecdhe");
    _jspx_th_fmt_message_13.doStartTag();
    if (_jspx_th_fmt_message_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_13);
    return false;
  }

  /**
   * The cipher and strength filters _AES_, _3DES_, _RC4_, _128_ and _256_ start checked, as does
   * every filter except weak and null. Take TLS_AES_128_GCM_SHA256: it matches both _AES_ and
   * _128_, so unticking either filter clears it.
   */
  private boolean _jspx_meth_fs_tr_11(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_11 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_11.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_11.setParent((Tag)_jspx_th_fs_table_2);
    int _jspx_eval_fs_tr_11 = _jspx_th_fs_tr_11.doStartTag();
    if (_jspx_eval_fs_tr_11 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n      ");
        out.write("<td colspan=\"4\">\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"aes\" value=\"_AES_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"aes\">");
        if (_jspx_meth_fmt_message_14(_jspx_th_fs_tr_11, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"3des\" value=\"_3DES_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"3des\">");
        if (_jspx_meth_fmt_message_15(_jspx_th_fs_tr_11, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"rc4\" value=\"_RC4_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"rc4\">");
        if (_jspx_meth_fmt_message_16(_jspx_th_fs_tr_11, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"128\" value=\"_128_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"128\">");
        if (_jspx_meth_fmt_message_17(_jspx_th_fs_tr_11, pageContext))
          return true;
        out.write("</label>\n        ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"256\" value=\"_256_\" checked=\"checked\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"256\">");
        if (_jspx_meth_fmt_message_18(_jspx_th_fs_tr_11, pageContext))
          return true;
        out.write("</label>\n        ");
        // The weak filter starts unchecked. Ticking it checks the enabled suites listed in
        // weakCipherSuiteArray, each still subject to the other-filter test in filter().
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"weak\" value=\"_WEAK_\"\n               onclick=\"filter(this)\"/>");
        out.write("<label for=\"weak\">");
        if (_jspx_meth_fmt_message_19(_jspx_th_fs_tr_11, pageContext))
          return true;
        out.write("</label>\n      ");
        out.write("</td>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_11.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_11);
    return false;
  }

  /**
   * The label text for the _AES_ filter.
   */
  private boolean _jspx_meth_fmt_message_14(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_14 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_14.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_14.setParent((Tag)_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_14.setKey("ssl.filter.aes");
    _jspx_th_fmt_message_14.doStartTag();
    if (_jspx_th_fmt_message_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
    return false;
  }

  /**
   * The label text for the _3DES_ filter.
   */
  private boolean _jspx_meth_fmt_message_15(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_15 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_15.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_15.setParent((Tag)_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_15.setKey("ssl.filter.3des");
    _jspx_th_fmt_message_15.doStartTag();
    if (_jspx_th_fmt_message_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
    return false;
  }

  /**
   * The label text for the _RC4_ filter.
   */
  private boolean _jspx_meth_fmt_message_16(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_16 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_16.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_16.setParent((Tag)_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_16.setKey("ssl.filter.rc4");
    _jspx_th_fmt_message_16.doStartTag();
    if (_jspx_th_fmt_message_16.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
    return false;
  }

  /**
   * The label text for the _128_ filter.
   */
  private boolean _jspx_meth_fmt_message_17(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_17 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_17.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_17.setParent((Tag)_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_17.setKey("ssl.filter.128");
    _jspx_th_fmt_message_17.doStartTag();
    if (_jspx_th_fmt_message_17.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_17);
    return false;
  }

  /**
   * The label text for the _256_ filter.
   */
  private boolean _jspx_meth_fmt_message_18(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_18 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_18.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_18.setParent((Tag)_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_18.setKey("ssl.filter.256");
    _jspx_th_fmt_message_18.doStartTag();
    if (_jspx_th_fmt_message_18.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_18);
    return false;
  }

  /**
   * The label text for the _WEAK_ filter.
   */
  private boolean _jspx_meth_fmt_message_19(Tag _jspx_th_fs_tr_11, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_19 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_19.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_19.setParent((Tag)_jspx_th_fs_tr_11);
    _jspx_th_fmt_message_19.setKey("ssl.filter.weak");
    _jspx_th_fmt_message_19.doStartTag();
    if (_jspx_th_fmt_message_19.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_19);
    return false;
  }

  /**
   * Tests sslForm.nullCiphersEnabled. It is reached only outside FIPS mode, so the NULL filter row
   * needs both conditions to appear.
   */
  private boolean _jspx_meth_c_if_2(Tag _jspx_th_fs_table_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_if_2 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    _jspx_th_c_if_2.setPageContext(_jspx_page_context);
    _jspx_th_c_if_2.setParent((Tag)_jspx_th_fs_table_2);
    _jspx_th_c_if_2.setTest("${sslForm.nullCiphersEnabled}");
    int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
    if (_jspx_eval_c_if_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        if (_jspx_meth_fs_tr_12(_jspx_th_c_if_2, pageContext))
          return true;
        out.write("\n    ");
        int evalDoAfterBody = _jspx_th_c_if_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
    return false;
  }

  /**
   * The NULL filter row holds an unchecked _NULL_ box, then an empty label whose title carries the
   * description, then the visible label tied to the box by id null.
   */
  private boolean _jspx_meth_fs_tr_12(Tag _jspx_th_c_if_2, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_12 = (TrTag) _jspx_tagPool_fs_tr.get(TrTag.class);
    _jspx_th_fs_tr_12.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_12.setParent((Tag)_jspx_th_c_if_2);
    int _jspx_eval_fs_tr_12 = _jspx_th_fs_tr_12.doStartTag();
    if (_jspx_eval_fs_tr_12 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n            ");
        out.write("<td colspan=\"4\">\n                ");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"null\" value=\"_NULL_\"\n                    onclick=\"filter(this)\"/>");
        out.write("<label title=\"");
        if (_jspx_meth_fmt_message_20(_jspx_th_fs_tr_12, pageContext))
          return true;
        out.write("\">");
        out.write("</label>\n                    ");
        out.write("<label for=\"null\">");
        if (_jspx_meth_fmt_message_21(_jspx_th_fs_tr_12, pageContext))
          return true;
        out.write("</label>\n            ");
        out.write("</td>\n        ");
        int evalDoAfterBody = _jspx_th_fs_tr_12.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr.reuse(_jspx_th_fs_tr_12);
    return false;
  }

  /**
   * The text for the title attribute of the empty label; it shows only as a hover tooltip.
   */
  private boolean _jspx_meth_fmt_message_20(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_20 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_20.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_20.setParent((Tag)_jspx_th_fs_tr_12);
    _jspx_th_fmt_message_20.setKey("ssl.filter.null.desc");
    _jspx_th_fmt_message_20.doStartTag();
    if (_jspx_th_fmt_message_20.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_20);
    return false;
  }

  /**
   * The visible text beside the NULL filter box.
   */
  private boolean _jspx_meth_fmt_message_21(Tag _jspx_th_fs_tr_12, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_21 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_21.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_21.setParent((Tag)_jspx_th_fs_tr_12);
    _jspx_th_fmt_message_21.setKey("ssl.filter.null");
    _jspx_th_fmt_message_21.doStartTag();
    if (_jspx_th_fmt_message_21.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_21);
    return false;
  }

  /**
   * The caption text for the cipher table.
   */
  private boolean _jspx_meth_fmt_message_22(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_22 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_22.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_22.setParent((Tag)_jspx_th_fs_table_3);
    _jspx_th_fmt_message_22.setKey("ssl.dragDrop");
    _jspx_th_fmt_message_22.doStartTag();
    if (_jspx_th_fmt_message_22.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_22);
    return false;
  }

  /**
   * The header row: a colspan=2 cell holding the master box, then the cipher-suite and
   * OpenSSL-name headings, four columns in all to match each row.
   */
  private boolean _jspx_meth_fs_tr_13(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_13 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_13.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_13.setParent((Tag)_jspx_th_fs_table_3);
    _jspx_th_fs_tr_13.setHeader("yes");
    int _jspx_eval_fs_tr_13 = _jspx_th_fs_tr_13.doStartTag();
    if (_jspx_eval_fs_tr_13 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\" class=\"checkbox-width\">");
        if (_jspx_meth_fs_input_5(_jspx_th_fs_tr_13, pageContext))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_23(_jspx_th_fs_tr_13, pageContext))
          return true;
        out.write("</th>\n        ");
        out.write("<th>");
        if (_jspx_meth_fmt_message_24(_jspx_th_fs_tr_13, pageContext))
          return true;
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_13.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_13);
    return false;
  }

  /**
   * The master cipher box is named enabledCipherSuites_master and given value ALL, so filter(this)
   * takes its master path. Its separate name keeps it out of form.enabledCipherSuites, the
   * collection that filter() and nullConfigured() walk.
   */
  private boolean _jspx_meth_fs_input_5(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:input
    InputTag _jspx_th_fs_input_5 = (InputTag) _jspx_tagPool_fs_input_value_type_onClick_name_disabled_nobody.get(InputTag.class);
    _jspx_th_fs_input_5.setPageContext(_jspx_page_context);
    _jspx_th_fs_input_5.setParent((Tag)_jspx_th_fs_tr_13);
    _jspx_th_fs_input_5.setType("checkbox");
    _jspx_th_fs_input_5.setName("enabledCipherSuites_master");
    _jspx_th_fs_input_5.setValue("ALL");
    _jspx_th_fs_input_5.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_input_5.setOnClick("filter(this)");
    _jspx_th_fs_input_5.doStartTag();
    if (_jspx_th_fs_input_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_onClick_name_disabled_nobody.reuse(_jspx_th_fs_input_5);
    return false;
  }

  /**
   * The heading over the first-value column.
   */
  private boolean _jspx_meth_fmt_message_23(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_23 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_23.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_23.setParent((Tag)_jspx_th_fs_tr_13);
    _jspx_th_fmt_message_23.setKey("ssl.cipherSuite");
    _jspx_th_fmt_message_23.doStartTag();
    if (_jspx_th_fmt_message_23.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_23);
    return false;
  }

  /**
   * The heading over the second-value column.
   */
  private boolean _jspx_meth_fmt_message_24(Tag _jspx_th_fs_tr_13, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_24 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_24.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_24.setParent((Tag)_jspx_th_fs_tr_13);
    _jspx_th_fmt_message_24.setKey("ssl.openSslName");
    _jspx_th_fmt_message_24.doStartTag();
    if (_jspx_th_fmt_message_24.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_24);
    return false;
  }

  /**
   * Builds the strong row's id from the literal tr_ and the first value of the current pair.
   */
  private boolean _jspx_meth_c_out_3(Tag _jspx_th_c_forEach_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_2)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_3 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_3.setPageContext(_jspx_page_context);
    _jspx_th_c_out_3.setParent((Tag)_jspx_th_c_forEach_2);
    _jspx_th_c_out_3.setValue("tr_${cipherSuitePair.first}");
    _jspx_th_c_out_3.doStartTag();
    if (_jspx_th_c_out_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_3);
    return false;
  }

  /**
   * The strong suite's checkbox submits the first value under enabledCipherSuites, the name the
   * script's cipher loops look up.
   */
  private boolean _jspx_meth_fs_checkbox_2(Tag _jspx_th_c_forEach_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_2)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:checkbox
    CheckboxTag _jspx_th_fs_checkbox_2 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_disabled_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_2.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_2.setParent((Tag)_jspx_th_c_forEach_2);
    _jspx_th_fs_checkbox_2.setName("enabledCipherSuites");
    _jspx_th_fs_checkbox_2.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_checkbox_2.setValue("${cipherSuitePair.first}");
    _jspx_th_fs_checkbox_2.doStartTag();
    if (_jspx_th_fs_checkbox_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_value_name_disabled_nobody.reuse(_jspx_th_fs_checkbox_2);
    return false;
  }

  /**
   * myIndex.index + 1 turns the zero-based position into the displayed number: the first row,
   * index 0, shows 1, and index 9 shows 10.
   */
  private boolean _jspx_meth_c_out_4(Tag _jspx_th_c_forEach_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_2)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_4 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_4.setPageContext(_jspx_page_context);
    _jspx_th_c_out_4.setParent((Tag)_jspx_th_c_forEach_2);
    _jspx_th_c_out_4.setValue("${myIndex.index + 1}");
    _jspx_th_c_out_4.doStartTag();
    if (_jspx_th_c_out_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_4);
    return false;
  }

  /**
   * Shows the first value, the same string the row's checkbox submits.
   */
  private boolean _jspx_meth_c_out_5(Tag _jspx_th_c_forEach_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_2)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_5 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_5.setPageContext(_jspx_page_context);
    _jspx_th_c_out_5.setParent((Tag)_jspx_th_c_forEach_2);
    _jspx_th_c_out_5.setValue("${cipherSuitePair.first}");
    _jspx_th_c_out_5.doStartTag();
    if (_jspx_th_c_out_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_5);
    return false;
  }

  /**
   * Shows the second value under the OpenSSL-name heading.
   */
  private boolean _jspx_meth_c_out_6(Tag _jspx_th_c_forEach_2, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_2)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_6 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_6.setPageContext(_jspx_page_context);
    _jspx_th_c_out_6.setParent((Tag)_jspx_th_c_forEach_2);
    _jspx_th_c_out_6.setValue("${cipherSuitePair.second}");
    _jspx_th_c_out_6.doStartTag();
    if (_jspx_th_c_out_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_6);
    return false;
  }

  /**
   * This _WEAK_ box has id weakFilter and shares the name filters with the one in the filter
   * table. filter() loops over form.filters and therefore sees both when it tests the other
   * filters.
   */
  private boolean _jspx_meth_fs_tr_14(Tag _jspx_th_fs_table_3, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:tr
    TrTag _jspx_th_fs_tr_14 = (TrTag) _jspx_tagPool_fs_tr_header.get(TrTag.class);
    _jspx_th_fs_tr_14.setPageContext(_jspx_page_context);
    _jspx_th_fs_tr_14.setParent((Tag)_jspx_th_fs_table_3);
    _jspx_th_fs_tr_14.setHeader("yes");
    int _jspx_eval_fs_tr_14 = _jspx_th_fs_tr_14.doStartTag();
    if (_jspx_eval_fs_tr_14 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n        ");
        out.write("<th colspan=\"2\" class=\"checkbox-width\">");
        out.write("<input type=\"checkbox\" name=\"filters\" id=\"weakFilter\" value=\"_WEAK_\"\n               onclick=\"filter(this)\"/>");
        out.write("</th>\n        ");
        out.write("<th colspan=\"2\">");
        out.write("<label for=\"weakFilter\">");
        if (_jspx_meth_fmt_message_25(_jspx_th_fs_tr_14, pageContext))
          return true;
        out.write("</label>");
        out.write("</th>\n    ");
        int evalDoAfterBody = _jspx_th_fs_tr_14.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_fs_tr_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_tr_header.reuse(_jspx_th_fs_tr_14);
    return false;
  }

  /**
   * The label text for the weak group's header box.
   */
  private boolean _jspx_meth_fmt_message_25(Tag _jspx_th_fs_tr_14, PageContext _jspx_page_context)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    MessageTag _jspx_th_fmt_message_25 = (MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(MessageTag.class);
    _jspx_th_fmt_message_25.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_25.setParent((Tag)_jspx_th_fs_tr_14);
    _jspx_th_fmt_message_25.setKey("ssl.weakCipherSuites");
    _jspx_th_fmt_message_25.doStartTag();
    if (_jspx_th_fmt_message_25.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_25);
    return false;
  }

  /**
   * Builds the weak row's id, tr_ plus the first value, in the same form as the strong rows.
   */
  private boolean _jspx_meth_c_out_7(Tag _jspx_th_c_forEach_3, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_3)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_7 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_7.setPageContext(_jspx_page_context);
    _jspx_th_c_out_7.setParent((Tag)_jspx_th_c_forEach_3);
    _jspx_th_c_out_7.setValue("tr_${cipherSuitePair.first}");
    _jspx_th_c_out_7.doStartTag();
    if (_jspx_th_c_out_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_7);
    return false;
  }

  /**
   * The weak suite's checkbox also uses the name enabledCipherSuites, so weak and strong rows are
   * submitted and scripted as one collection.
   */
  private boolean _jspx_meth_fs_checkbox_3(Tag _jspx_th_c_forEach_3, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_3)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fs:checkbox
    CheckboxTag _jspx_th_fs_checkbox_3 = (CheckboxTag) _jspx_tagPool_fs_checkbox_value_name_disabled_nobody.get(CheckboxTag.class);
    _jspx_th_fs_checkbox_3.setPageContext(_jspx_page_context);
    _jspx_th_fs_checkbox_3.setParent((Tag)_jspx_th_c_forEach_3);
    _jspx_th_fs_checkbox_3.setName("enabledCipherSuites");
    _jspx_th_fs_checkbox_3.setDisabled("${sslForm.systemDefault}");
    _jspx_th_fs_checkbox_3.setValue("${cipherSuitePair.first}");
    _jspx_th_fs_checkbox_3.doStartTag();
    if (_jspx_th_fs_checkbox_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_checkbox_value_name_disabled_nobody.reuse(_jspx_th_fs_checkbox_3);
    return false;
  }

  /**
   * The weak row number, 1-based from the weak loop's own myIndex.
   */
  private boolean _jspx_meth_c_out_8(Tag _jspx_th_c_forEach_3, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_3)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_8 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_8.setPageContext(_jspx_page_context);
    _jspx_th_c_out_8.setParent((Tag)_jspx_th_c_forEach_3);
    _jspx_th_c_out_8.setValue("${myIndex.index + 1}");
    _jspx_th_c_out_8.doStartTag();
    if (_jspx_th_c_out_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_8);
    return false;
  }

  /**
   * Shows the weak suite's first value, which is also its checkbox value.
   */
  private boolean _jspx_meth_c_out_9(Tag _jspx_th_c_forEach_3, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_3)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_9 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_9.setPageContext(_jspx_page_context);
    _jspx_th_c_out_9.setParent((Tag)_jspx_th_c_forEach_3);
    _jspx_th_c_out_9.setValue("${cipherSuitePair.first}");
    _jspx_th_c_out_9.doStartTag();
    if (_jspx_th_c_out_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_9);
    return false;
  }

  /**
   * Shows the weak suite's second value.
   */
  private boolean _jspx_meth_c_out_10(Tag _jspx_th_c_forEach_3, PageContext _jspx_page_context, int[] _jspx_push_body_count_c_forEach_3)
        throws Throwable {
    PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:out
    OutTag _jspx_th_c_out_10 = (OutTag) _jspx_tagPool_c_out_value_nobody.get(OutTag.class);
    _jspx_th_c_out_10.setPageContext(_jspx_page_context);
    _jspx_th_c_out_10.setParent((Tag)_jspx_th_c_forEach_3);
    _jspx_th_c_out_10.setValue("${cipherSuitePair.second}");
    _jspx_th_c_out_10.doStartTag();
    if (_jspx_th_c_out_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_c_out_value_nobody.reuse(_jspx_th_c_out_10);
    return false;
  }
}
