/*
 * Renders the page where an administrator picks the kind of server to create next. The page is a
 * form named serverNewForm whose radio buttons all share the policyType group, and each button's
 * value is the URL of the following step. _jspService walks a tree of custom tags: page,
 * breadcrumb trail, form, three containers and a footer. It hands each leaf tag to a private
 * helper, which takes a handler from the TagHandlerPool for that tag and attribute set, configures
 * it, runs doStartTag/doEndTag and gives it back. Which radios appear is decided on every request
 * from FipsManager.isFipsMode() and LicenseManager.supportsFeature. Each helper returns true when
 * a tag asks to skip the rest of the page, and every caller then returns at once, so that signal
 * climbs back up to _jspService.
 */
package com.ralreza.web.jsp;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.fips.FipsManager;

import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.TagHandlerPool;

/**
 * As an HttpJspBase subclass, this servlet has _jspService called for each request and _jspDestroy
 * called when it is taken out of service. The pool fields below are instance state shared by every
 * request that this instance serves.
 */
public class serverNew_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Each pool holds reusable handlers for one tag used with one fixed set of attributes, sized for
   * 5 handlers. A handler is taken with get and returned with reuse after doEndTag. The InputTag
   * pool serves all seventeen radio helpers, the fmt message pool serves all seventeen label
   * helpers, and the ContainerTag pool serves all three containers.
   */
  private TagHandlerPool _jspx_tagPool_fs_page_onLoad = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumbTrail = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_form_name = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_input_value_type_name_id_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fmt_message_key_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_container_width_messageKey = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_breadcrumb_messageKey_nobody = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_footer = new TagHandlerPool(5);
  private TagHandlerPool _jspx_tagPool_fs_button_onSubmit_messageKey_accessKey_nobody = new TagHandlerPool(5);

  /**
   * Releases each of the ten tag pools declared above. A pool field added later must also be
   * released here, or its pooled handlers are never released.
   */
  public void _jspDestroy() {
    _jspx_tagPool_fs_page_onLoad.release();
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.release();
    _jspx_tagPool_fs_breadcrumbTrail.release();
    _jspx_tagPool_fs_form_name.release();
    _jspx_tagPool_fs_input_value_type_name_id_nobody.release();
    _jspx_tagPool_fmt_message_key_nobody.release();
    _jspx_tagPool_fs_container_width_messageKey.release();
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.release();
    _jspx_tagPool_fs_footer.release();
    _jspx_tagPool_fs_button_onSubmit_messageKey_accessKey_nobody.release();
  }

  /**
   * Builds the whole response by nesting tag invocations. Each tag gets doStartTag, then a
   * do-while over its body driven by doAfterBody, then doEndTag. When doEndTag returns SKIP_PAGE,
   * or a helper returns true, the method returns immediately, and the finally block still frees
   * the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;

    try {
      // The factory is kept in a local so that the finally block can release the page context
      // through the same factory, and skip that step if the factory was never obtained.
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type has to be set before getPageContext creates the page writer, because a
      // charset set afterwards does not affect a writer that already exists. Labels resolved by
      // the fmt message tags are therefore encoded as ISO-8859-1.
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments give no error page URL, a session that is created if needed, an
      // 8192-character output buffer, and autoflush switched on. Because of the buffer, the catch
      // block can discard partial output as long as fewer than 8192 characters have been flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      // These three results are discarded; the page keeps no reference to the servlet context,
      // config or session.
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();
      // _jspx_out keeps the outermost writer. out is reassigned whenever a tag pushes or pops a
      // body, so if an exception is thrown while out points at a BodyContent, the catch block
      // restores the real writer from this copy.
      _jspx_out = out;


      // These newlines are written before the page tag starts, so they lead the response ahead of
      // anything PageTag writes.
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      // The page tag is the outermost tag, so its parent is null. Every tag below names its
      // enclosing handler as parent, which lets a tag find its ancestors.
      com.ralreza.web.taglib.PageTag _jspx_th_pageTag_0 = (com.ralreza.web.taglib.PageTag) _jspx_tagPool_fs_page_onLoad.get(com.ralreza.web.taglib.PageTag.class);
      _jspx_th_pageTag_0.setPageContext(pageContext);
      _jspx_th_pageTag_0.setParent(null);
      // The onLoad attribute names the onLoad() function that the script block below defines. The
      // two must keep the same name.
      _jspx_th_pageTag_0.setOnLoad("onLoad()");
      int _jspx_eval_pageTag_0 = _jspx_th_pageTag_0.doStartTag();
      // SKIP_BODY leaves out the whole page body: the script, breadcrumbs and form. Only doEndTag
      // then runs.
      if (_jspx_eval_pageTag_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // Any result other than EVAL_BODY_INCLUDE (in practice EVAL_BODY_BUFFERED) redirects
        // output into a fresh BodyContent. The tag receives it before doInitBody, so the tag can
        // later process everything its body wrote.
        if (_jspx_eval_pageTag_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.pushBody();
          _jspx_th_pageTag_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_pageTag_0.doInitBody();
        }
        // The body is written at least once and is written again while doAfterBody returns
        // EVAL_BODY_AGAIN. That is why every child tag is fetched and returned to its pool inside
        // the loop.
        do {
          out.write("\n");
          out.write("<script type=\"text/javascript\">\n    function onLoad() {\n        if (!radioValue(document.serverNewForm.policyType)) {\n            selectRadioButton(document.serverNewForm.policyType,\n                              \"serverNewType.jsp?lnext=webadmin/http/httpListenerWizard\"+\n                              \"&rnext=webadmin/http/httpRemoteWizard\");\n        }\n    }\n\n    function onSubmit() {\n        location.href = radioValue(document.serverNewForm.policyType);\n        return false;\n    }\n");
          out.write("</script>\n");
          // The breadcrumb trail is written inside the page tag's body, before the form. A true
          // result means some tag requested SKIP_PAGE.
          if (_jspx_meth_breadcrumbTrail_0(_jspx_th_pageTag_0, pageContext))
            return;
          out.write("\n");
          // Form handlers come from their own pool, and the page tag's handler is set as parent.
          com.ralreza.web.taglib.FormTag _jspx_th_form_0 = (com.ralreza.web.taglib.FormTag) _jspx_tagPool_fs_form_name.get(com.ralreza.web.taglib.FormTag.class);
          _jspx_th_form_0.setPageContext(pageContext);
          _jspx_th_form_0.setParent(_jspx_th_pageTag_0);
          // The name must stay serverNewForm, because the script reaches the radios through
          // document.serverNewForm.policyType.
          _jspx_th_form_0.setName("serverNewForm");
          int _jspx_eval_form_0 = _jspx_th_form_0.doStartTag();
          if (_jspx_eval_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.pushBody();
              _jspx_th_form_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
              _jspx_th_form_0.doInitBody();
            }
            do {
              out.write("\n");

    /**
     * In FIPS mode only the HTTP protocol and the load balancing / failover
     * options are listed.
     */
    LicenseManager lm = LicenseManagerFactory.getLicenseManagerInstance();
    // Both managers are fetched anew on each pass through the form body. As locals of this do
    // block they are visible to both containers below, but not to the load-balancing helper, which
    // makes no licence or FIPS check.
    FipsManager fm = FipsManager.getInstance();

              out.write("\n");
              com.ralreza.web.taglib.ContainerTag _jspx_th_container_0 = (com.ralreza.web.taglib.ContainerTag) _jspx_tagPool_fs_container_width_messageKey.get(com.ralreza.web.taglib.ContainerTag.class);
              _jspx_th_container_0.setPageContext(pageContext);
              _jspx_th_container_0.setParent(_jspx_th_form_0);
              // The container is labelled by the serverNew.policyProtocol message key and drawn at
              // 50% width. The JMS and load-balancing containers use the same width.
              _jspx_th_container_0.setMessageKey("serverNew.policyProtocol");
              _jspx_th_container_0.setWidth("50%");
              int _jspx_eval_container_0 = _jspx_th_container_0.doStartTag();
              // Unlike the page, form and footer tags, the containers never push a body. Their
              // content goes straight to the current out, which is the form's BodyContent when the
              // form buffered, whatever value doStartTag returns besides SKIP_BODY.
              if (_jspx_eval_container_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n");

    // Each option in this block needs the non-FIPS case plus a licence for its feature. Each block
    // writes the radio through its li helper, then a label whose for attribute matches the id that
    // helper sets, then a line break.
    if (!fm.isFipsMode()) {
        if (lm.supportsFeature(Feature.CLOUD)) {

                  out.write("\n    ");
                  // Produces the S3 radio. If a tag asks to skip the page, the return leaves the
                  // container's body loop without its doEndTag or pool reuse running.
                  if (_jspx_meth_li_0(_jspx_th_container_0, pageContext))
                    return;
                  out.write("\n    ");
                  // The for value "s3" must match the id set in _jspx_meth_li_0, so that clicking
                  // the label selects that radio.
                  out.write("<label for=\"s3\">");
                  if (_jspx_meth_fmt_message_0(_jspx_th_container_0, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }
        // This is the AMQP10 option. Its label for value "amqp10" matches the id set in
        // _jspx_meth_li_1.
        if (lm.supportsFeature(Feature.AMQP10)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_1(_jspx_th_container_0, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"amqp10\">");
                  if (_jspx_meth_fmt_message_1(_jspx_th_container_0, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }
        // This is the FTP_PGP option. It renders the radio with id "ftp", whose value goes
        // straight to newFtpServer.do.
        if (lm.supportsFeature(Feature.FTP_PGP)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_2(_jspx_th_container_0, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"ftp\">");
                  if (_jspx_meth_fmt_message_2(_jspx_th_container_0, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }

        /** END -- check for fips mode */
        out.write("\n");
        // This HTML comment marker reaches the page only when FIPS mode is off, so the page source
        // shows which branch produced it.
        out.write("<!-- isFipsMode Check -->\n");
    }

                  out.write("\n");
                  // HTTP depends only on its licence, so it is the one protocol radio listed both
                  // in and out of FIPS mode. For example, with FIPS on and HTTP licensed, this
                  // container holds just the HTTP radio and its label, followed by the closing
                  // break.
                  if (lm.supportsFeature(Feature.HTTP)) {
                    out.write("\n    ");
                    out.write("\n    ");
                    if (_jspx_meth_li_3(_jspx_th_container_0, pageContext))
                      return;
                    out.write("\n    ");
                    out.write("<label for=\"http\">");
                    if (_jspx_meth_fmt_message_3(_jspx_th_container_0, pageContext))
                      return;
                    out.write("</label>\n    ");
                    out.write("<br/>\n");
                  }
                  // The rest of the container applies the same FIPS-plus-licence rule. For
                  // example, with FIPS off and only CLOUD, HTTP and SFTP licensed, the radios come
                  // out in the order s3, http, sftp, because HTTP sits between the two non-FIPS
                  // blocks.
                  if (!fm.isFipsMode()) {
                    // This is the NFS option. Its radio value leads straight to the NFS listener
                    // wizard, with no intermediate type page.
                    if (lm.supportsFeature(Feature.NFS)) {
                      out.write("\n    ");
                      if (_jspx_meth_li_4(_jspx_th_container_0, pageContext))
                        return;
                      out.write("\n    ");
                      out.write("<label for=\"nfs\">");
                      if (_jspx_meth_fmt_message_4(_jspx_th_container_0, pageContext))
                        return;
                      out.write("</label>\n    ");
                      out.write("<br/>\n");
                    }
                    // This is the AMQP option. Its label for value "amqp" matches the id set in
                    // _jspx_meth_li_5.
                    if (lm.supportsFeature(Feature.AMQP)) {
                      out.write("\n    ");
                      if (_jspx_meth_li_5(_jspx_th_container_0, pageContext))
                        return;
                      out.write("\n    ");
                      out.write("<label for=\"amqp\">");
                      if (_jspx_meth_fmt_message_5(_jspx_th_container_0, pageContext))
                        return;
                      out.write("</label>\n    ");
                      out.write("<br/>\n");
                    }
                    // This is the SFTP option. Its radio value is the only one that goes to
                    // sftpNewType.jsp with three next-step parameters.
                    if (lm.supportsFeature(Feature.SFTP)) {
                      out.write("\n    ");
                      if (_jspx_meth_li_6(_jspx_th_container_0, pageContext))
                        return;
                      out.write("\n    ");
                      out.write("<label for=\"sftp\">");
                      if (_jspx_meth_fmt_message_6(_jspx_th_container_0, pageContext))
                        return;
                      out.write("</label>\n    ");
                      out.write("<br/>\n");
                    }
                    // This is the SMTP option. Its label for value "smtp" matches the id set in
                    // _jspx_meth_li_7.
                    if (lm.supportsFeature(Feature.SMTP)) {
                      out.write("\n    ");
                      if (_jspx_meth_li_7(_jspx_th_container_0, pageContext))
                        return;
                      out.write("\n    ");
                      out.write("<label for=\"smtp\">");
                      if (_jspx_meth_fmt_message_7(_jspx_th_container_0, pageContext))
                        return;
                      out.write("</label>\n    ");
                      out.write("<br/>\n");
                    }
}
                  out.write("\n");
                  // A break follows the option list even when no option was written. With FIPS on
                  // and HTTP unlicensed, the container body holds only whitespace and this break.
                  out.write("<br/>\n");
                } while (_jspx_th_container_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
              }
              // When doEndTag returns SKIP_PAGE, the method returns before reuse, so this handler
              // is not given back to the pool.
              if (_jspx_th_container_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return;
              _jspx_tagPool_fs_container_width_messageKey.reuse(_jspx_th_container_0);
              out.write("\n");
              com.ralreza.web.taglib.ContainerTag _jspx_th_container_1 = (com.ralreza.web.taglib.ContainerTag) _jspx_tagPool_fs_container_width_messageKey.get(com.ralreza.web.taglib.ContainerTag.class);
              _jspx_th_container_1.setPageContext(pageContext);
              _jspx_th_container_1.setParent(_jspx_th_form_0);
              // This is the second container, labelled by serverNew.jmsProtocols. Its radios join
              // the same policyType group as those above, so across all containers only one option
              // can be selected.
              _jspx_th_container_1.setMessageKey("serverNew.jmsProtocols");
              _jspx_th_container_1.setWidth("50%");
              int _jspx_eval_container_1 = _jspx_th_container_1.doStartTag();
              if (_jspx_eval_container_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                  out.write("\n");

    // The whole JMS list sits inside the non-FIPS check. In FIPS mode the container is still
    // started and ended, but its body is only whitespace and the closing break.
    if (!fm.isFipsMode()) {
        // This is the ACTIVE_MQ option. Its radio's id "activeMq" matches this label's for value.
        if (lm.supportsFeature(Feature.ACTIVE_MQ)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_8(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"activeMq\">");
                  if (_jspx_meth_fmt_message_8(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }
        // This is the WEBSPHERE_MQ option. It uses the short id "mq", both on the radio and in the
        // label.
        if (lm.supportsFeature(Feature.WEBSPHERE_MQ)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_9(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"mq\">");
                  if (_jspx_meth_fmt_message_9(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }
        // This is the JBOSS option. Its label for value "jboss" matches the id set in
        // _jspx_meth_li_10.
        if (lm.supportsFeature(Feature.JBOSS)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_10(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"jboss\">");
                  if (_jspx_meth_fmt_message_10(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }
        // This is the SOLACE option. Its label for value "solace" matches the id set in
        // _jspx_meth_li_11.
        if (lm.supportsFeature(Feature.SOLACE)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_11(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"solace\">");
                  if (_jspx_meth_fmt_message_11(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }

        // This is the SUN_MQ option. Its radio id is "sunmq", while its wizard paths use the
        // folder sunMq.
        if (lm.supportsFeature(Feature.SUN_MQ)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_12(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"sunmq\">");
                  if (_jspx_meth_fmt_message_12(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }

        // This is the TIBCO_EMS option. Its radio id and label for value are both "tibems".
        if (lm.supportsFeature(Feature.TIBCO_EMS)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_13(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"tibems\">");
                  if (_jspx_meth_fmt_message_13(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }

        // This is the BEA_WEBLOGIC option. Its radio id "webLogic" matches this label's for value.
        if (lm.supportsFeature(Feature.BEA_WEBLOGIC)) {

                  out.write("\n    ");
                  if (_jspx_meth_li_14(_jspx_th_container_1, pageContext))
                    return;
                  out.write("\n    ");
                  out.write("<label for=\"webLogic\">");
                  if (_jspx_meth_fmt_message_14(_jspx_th_container_1, pageContext))
                    return;
                  out.write("</label>\n    ");
                  out.write("<br/>\n");
        }

    }

                  out.write(" \n");
                  out.write("<br/>\n");
                } while (_jspx_th_container_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
              }
              if (_jspx_th_container_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return;
              // This hands the container handler back before _jspx_meth_loadBalancingFailover_0
              // takes another one from the same pool.
              _jspx_tagPool_fs_container_width_messageKey.reuse(_jspx_th_container_1);
              out.write("\n");
              // The load-balancing/failover container, together with the footer's Next button, is
              // written whenever the form body runs. It has no licence or FIPS check.
              if (_jspx_meth_loadBalancingFailover_0(_jspx_th_form_0, pageContext))
                return;
              out.write("\n");
            } while (_jspx_th_form_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
            if (_jspx_eval_form_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
              out = pageContext.popBody();
            }
          }
          // On SKIP_PAGE the form handler is not given back to its pool. The finally block still
          // releases the page context.
          if (_jspx_th_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
            return;
          _jspx_tagPool_fs_form_name.reuse(_jspx_th_form_0);
          out.write("\n");
        } while (_jspx_th_pageTag_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
        if (_jspx_eval_pageTag_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = pageContext.popBody();
        }
      }
      if (_jspx_th_pageTag_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return;
      // The page handler goes back to its pool only when the page was not skipped. The final
      // newline then goes to the restored outer writer.
      _jspx_tagPool_fs_page_onLoad.reuse(_jspx_th_pageTag_0);
      out.write("\n");
    } catch (Throwable t) {
      // This restores the outermost writer first, because out may still point at a BodyContent
      // pushed by a tag whose body threw.
      out = _jspx_out;
      // Unflushed partial output is discarded so that it does not appear ahead of the error
      // output. A zero-size buffer means output went straight to the client and there is nothing
      // to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // The Throwable is handed to the page context. If getPageContext itself failed, pageContext
      // is still null and nothing is called.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // This runs on every path, including the early returns after SKIP_PAGE, so the page context
      // is always given back to the factory that produced it.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  /**
   * Writes the breadcrumb trail and its two crumbs, nested under the page tag. Returns true if the
   * trail or either crumb asks to skip the page, and false after the trail handler has gone back
   * to its pool.
   */
  private boolean _jspx_meth_breadcrumbTrail_0(Tag _jspx_th_pageTag_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    // getOut returns whatever writer is current at this moment, which is the page tag's
    // BodyContent if the page pushed one. The trail's own output therefore lands inside the page
    // body.
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.BreadcrumbTrailTag _jspx_th_breadcrumbTrail_0 = (com.ralreza.web.taglib.BreadcrumbTrailTag) _jspx_tagPool_fs_breadcrumbTrail.get(com.ralreza.web.taglib.BreadcrumbTrailTag.class);

    _jspx_th_breadcrumbTrail_0.setPageContext(_jspx_page_context);
    _jspx_th_breadcrumbTrail_0.setParent(_jspx_th_pageTag_0);
    int _jspx_eval_breadcrumbTrail_0 = _jspx_th_breadcrumbTrail_0.doStartTag();
    if (_jspx_eval_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_breadcrumbTrail_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_breadcrumbTrail_0.doInitBody();
      }
      do {
        out.write("\n    ");
        if (_jspx_meth_breadcrumb_0(_jspx_th_breadcrumbTrail_0, pageContext))
          return true;
        out.write("\n    ");
        if (_jspx_meth_breadcrumb_1(_jspx_th_breadcrumbTrail_0, pageContext))
          return true;
        out.write("\n");
      } while (_jspx_th_breadcrumbTrail_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_breadcrumbTrail_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    // On SKIP_PAGE the trail handler is not reused, and true passes the stop up to _jspService.
    if (_jspx_th_breadcrumbTrail_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumbTrail.reuse(_jspx_th_breadcrumbTrail_0);
    return false;
  }

  /**
   * Writes a bodiless breadcrumb whose text comes from key serverList.title and whose link is
   * showServerList.do. Because the tag has no body, only doStartTag and doEndTag run, and no body
   * is pushed.
   */
  private boolean _jspx_meth_breadcrumb_0(Tag _jspx_th_breadcrumbTrail_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_breadcrumb_0 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.get(com.ralreza.web.taglib.BreadcrumbTag.class);

    _jspx_th_breadcrumb_0.setPageContext(_jspx_page_context);
    _jspx_th_breadcrumb_0.setParent(_jspx_th_breadcrumbTrail_0);
    _jspx_th_breadcrumb_0.setMessageKey("serverList.title");
    _jspx_th_breadcrumb_0.setHref("showServerList.do");
    int _jspx_eval_breadcrumb_0 = _jspx_th_breadcrumb_0.doStartTag();
    // The value from doStartTag is ignored. Only doEndTag decides whether the rest of the page is
    // skipped.
    if (_jspx_th_breadcrumb_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_href_nobody.reuse(_jspx_th_breadcrumb_0);
    return false;
  }

  /**
   * Writes the last crumb, keyed serverNew.title. It uses a separate pool from
   * _jspx_meth_breadcrumb_0 because its handlers never have an href set.
   */
  private boolean _jspx_meth_breadcrumb_1(Tag _jspx_th_breadcrumbTrail_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.BreadcrumbTag _jspx_th_breadcrumb_1 = (com.ralreza.web.taglib.BreadcrumbTag) _jspx_tagPool_fs_breadcrumb_messageKey_nobody.get(com.ralreza.web.taglib.BreadcrumbTag.class);

    _jspx_th_breadcrumb_1.setPageContext(_jspx_page_context);
    _jspx_th_breadcrumb_1.setParent(_jspx_th_breadcrumbTrail_0);
    _jspx_th_breadcrumb_1.setMessageKey("serverNew.title");
    int _jspx_eval_breadcrumb_1 = _jspx_th_breadcrumb_1.doStartTag();
    if (_jspx_th_breadcrumb_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_breadcrumb_messageKey_nobody.reuse(_jspx_th_breadcrumb_1);
    return false;
  }

  /**
   * Writes the S3 radio. Its value sends the browser straight to webadmin/s3/s3RemoteWizard, with
   * no serverNewType.jsp step and so no listener choice. Returns true only when the tag asks to
   * skip the page.
   */
  private boolean _jspx_meth_li_0(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_0 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_0.setPageContext(_jspx_page_context);
    _jspx_th_li_0.setParent(_jspx_th_container_0);
    _jspx_th_li_0.setType("radio");
    // The shared name policyType puts this radio in the same group as every other option. The
    // script's radioValue and selectRadioButton calls read and set that group.
    _jspx_th_li_0.setName("policyType");
    _jspx_th_li_0.setId("s3");
    _jspx_th_li_0.setValue("webadmin/s3/s3RemoteWizard");
    int _jspx_eval_li_0 = _jspx_th_li_0.doStartTag();
    if (_jspx_th_li_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_0);
    return false;
  }

  /**
   * Writes the S3 label text using the JSTL fmt message tag. The tag looks up serverNew.s3 in the
   * localization bundle in effect for the request and writes the result inside the label element.
   */
  private boolean _jspx_meth_fmt_message_0(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_0.setKey("serverNew.s3");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Writes the AMQP10 radio, with id "amqp10". Its value leads to serverNewType.jsp, passing the
   * amqp10 listener wizard as lnext and the remote wizard as rnext.
   */
  private boolean _jspx_meth_li_1(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_1 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_1.setPageContext(_jspx_page_context);
    _jspx_th_li_1.setParent(_jspx_th_container_0);
    _jspx_th_li_1.setType("radio");
    _jspx_th_li_1.setName("policyType");
    _jspx_th_li_1.setId("amqp10");
    _jspx_th_li_1.setValue("serverNewType.jsp?lnext=webadmin/amqp10/amqp10ListenerWizard\n                     &rnext=webadmin/amqp10/amqp10RemoteWizard");
    int _jspx_eval_li_1 = _jspx_th_li_1.doStartTag();
    if (_jspx_th_li_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_1);
    return false;
  }

  /**
   * Writes the AMQP10 label from the key serverNew.amqp10. The handler goes back to the fmt
   * message pool unless the page is skipped.
   */
  private boolean _jspx_meth_fmt_message_1(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_1.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_1.setKey("serverNew.amqp10");
    int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_1);
    return false;
  }

  /**
   * Writes the FTP radio, with id "ftp". Its value is the newFtpServer.do action itself, with no
   * type-selection page in between.
   */
  private boolean _jspx_meth_li_2(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_2 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_2.setPageContext(_jspx_page_context);
    _jspx_th_li_2.setParent(_jspx_th_container_0);
    _jspx_th_li_2.setType("radio");
    _jspx_th_li_2.setName("policyType");
    _jspx_th_li_2.setId("ftp");
    _jspx_th_li_2.setValue("newFtpServer.do");
    int _jspx_eval_li_2 = _jspx_th_li_2.doStartTag();
    if (_jspx_th_li_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_2);
    return false;
  }

  private boolean _jspx_meth_fmt_message_2(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_2.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_2.setKey("serverNew.ftp");
    int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
    if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_2);
    return false;
  }

  /**
   * Writes the HTTP radio. Its value must stay identical to the string that onLoad passes to
   * selectRadioButton, otherwise the default selection no longer matches this radio.
   */
  private boolean _jspx_meth_li_3(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_3 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_3.setPageContext(_jspx_page_context);
    _jspx_th_li_3.setParent(_jspx_th_container_0);
    _jspx_th_li_3.setType("radio");
    _jspx_th_li_3.setName("policyType");
    _jspx_th_li_3.setId("http");
    _jspx_th_li_3.setValue("serverNewType.jsp?lnext=webadmin/http/httpListenerWizard&rnext=webadmin/http/httpRemoteWizard");
    int _jspx_eval_li_3 = _jspx_th_li_3.doStartTag();
    if (_jspx_th_li_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_3);
    return false;
  }

  /**
   * Writes the HTTP label from the key serverNew.http. This helper runs in FIPS mode too, whenever
   * HTTP is licensed.
   */
  private boolean _jspx_meth_fmt_message_3(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_3 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_3.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_3.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_3.setKey("serverNew.http");
    int _jspx_eval_fmt_message_3 = _jspx_th_fmt_message_3.doStartTag();
    if (_jspx_th_fmt_message_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_3);
    return false;
  }

  /**
   * Writes the NFS radio. It sets its id before its name, which makes no difference to the result.
   * Its value goes straight to webadmin/nfs/nfsListenerWizard, so NFS has no remote option on this
   * page.
   */
  private boolean _jspx_meth_li_4(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_4 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_4.setPageContext(_jspx_page_context);
    _jspx_th_li_4.setParent(_jspx_th_container_0);
    _jspx_th_li_4.setType("radio");
    _jspx_th_li_4.setId("nfs");
    _jspx_th_li_4.setName("policyType");
    _jspx_th_li_4.setValue("webadmin/nfs/nfsListenerWizard");
    int _jspx_eval_li_4 = _jspx_th_li_4.doStartTag();
    if (_jspx_th_li_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_4);
    return false;
  }

  /**
   * Writes the NFS label from the key serverNew.nfs, inside the label whose for value is "nfs".
   */
  private boolean _jspx_meth_fmt_message_4(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_4 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_4.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_4.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_4.setKey("serverNew.nfs");
    int _jspx_eval_fmt_message_4 = _jspx_th_fmt_message_4.doStartTag();
    if (_jspx_th_fmt_message_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_4);
    return false;
  }

  /**
   * Writes the AMQP radio, with id "amqp". Its value points at serverNewType.jsp with the amqp
   * listener wizard as lnext and the remote wizard as rnext.
   */
  private boolean _jspx_meth_li_5(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_5 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_5.setPageContext(_jspx_page_context);
    _jspx_th_li_5.setParent(_jspx_th_container_0);
    _jspx_th_li_5.setType("radio");
    _jspx_th_li_5.setName("policyType");
    _jspx_th_li_5.setId("amqp");
    _jspx_th_li_5.setValue("serverNewType.jsp?lnext=webadmin/amqp/amqpListenerWizard\n                     &rnext=webadmin/amqp/amqpRemoteWizard");
    int _jspx_eval_li_5 = _jspx_th_li_5.doStartTag();
    if (_jspx_th_li_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_5);
    return false;
  }

  /**
   * Writes the AMQP label from the key serverNew.amqp.
   */
  private boolean _jspx_meth_fmt_message_5(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_5 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_5.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_5.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_5.setKey("serverNew.amqp");
    int _jspx_eval_fmt_message_5 = _jspx_th_fmt_message_5.doStartTag();
    if (_jspx_th_fmt_message_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_5);
    return false;
  }

  /**
   * Writes the SFTP radio. Its value goes to sftpNewType.jsp and is the only one that carries
   * three next steps: lnext=newSftpListener.do, pnext=newSftpPolicy.do and rnext=newSftpRemote.do.
   */
  private boolean _jspx_meth_li_6(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_6 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_6.setPageContext(_jspx_page_context);
    _jspx_th_li_6.setParent(_jspx_th_container_0);
    _jspx_th_li_6.setType("radio");
    _jspx_th_li_6.setName("policyType");
    _jspx_th_li_6.setId("sftp");
    _jspx_th_li_6.setValue("sftpNewType.jsp?lnext=newSftpListener.do&pnext=newSftpPolicy.do&rnext=newSftpRemote.do");
    int _jspx_eval_li_6 = _jspx_th_li_6.doStartTag();
    if (_jspx_th_li_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_6);
    return false;
  }

  /**
   * Writes the SFTP label from the key serverNew.sftp, inside the label whose for value is "sftp".
   */
  private boolean _jspx_meth_fmt_message_6(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_6 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_6.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_6.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_6.setKey("serverNew.sftp");
    int _jspx_eval_fmt_message_6 = _jspx_th_fmt_message_6.doStartTag();
    if (_jspx_th_fmt_message_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_6);
    return false;
  }

  /**
   * Writes the SMTP radio, with id "smtp". Its value routes through serverNewType.jsp to the smtp
   * listener and remote wizards.
   */
  private boolean _jspx_meth_li_7(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_7 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_7.setPageContext(_jspx_page_context);
    _jspx_th_li_7.setParent(_jspx_th_container_0);
    _jspx_th_li_7.setType("radio");
    _jspx_th_li_7.setName("policyType");
    _jspx_th_li_7.setId("smtp");
    _jspx_th_li_7.setValue("serverNewType.jsp?lnext=webadmin/smtp/smtpListenerWizard&rnext=webadmin/smtp/smtpRemoteWizard");
    int _jspx_eval_li_7 = _jspx_th_li_7.doStartTag();
    if (_jspx_th_li_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_7);
    return false;
  }

  /**
   * Writes the SMTP label from the key serverNew.smtp.
   */
  private boolean _jspx_meth_fmt_message_7(Tag _jspx_th_container_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_7 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_7.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_7.setParent(_jspx_th_container_0);
    _jspx_th_fmt_message_7.setKey("serverNew.smtp");
    int _jspx_eval_fmt_message_7 = _jspx_th_fmt_message_7.doStartTag();
    if (_jspx_th_fmt_message_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_7);
    return false;
  }

  /**
   * Writes the ACTIVE_MQ radio, nested under the JMS container. Its value routes through
   * serverNewType.jsp to the webadmin/amq listener and remote wizards.
   */
  private boolean _jspx_meth_li_8(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_8 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_8.setPageContext(_jspx_page_context);
    _jspx_th_li_8.setParent(_jspx_th_container_1);
    _jspx_th_li_8.setType("radio");
    _jspx_th_li_8.setName("policyType");
    _jspx_th_li_8.setId("activeMq");
    _jspx_th_li_8.setValue("serverNewType.jsp?lnext=webadmin/amq/amqListenerWizard&rnext=webadmin/amq/amqRemoteWizard");
    int _jspx_eval_li_8 = _jspx_th_li_8.doStartTag();
    if (_jspx_th_li_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_8);
    return false;
  }

  /**
   * Writes the label text for the activeMq radio from the key serverNew.activeMq.
   */
  private boolean _jspx_meth_fmt_message_8(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_8 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_8.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_8.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_8.setKey("serverNew.activeMq");
    int _jspx_eval_fmt_message_8 = _jspx_th_fmt_message_8.doStartTag();
    if (_jspx_th_fmt_message_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_8);
    return false;
  }

  /**
   * Writes the WEBSPHERE_MQ radio, with id "mq". Its value routes through serverNewType.jsp to the
   * webadmin/mq listener and remote wizards.
   */
  private boolean _jspx_meth_li_9(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_9 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_9.setPageContext(_jspx_page_context);
    _jspx_th_li_9.setParent(_jspx_th_container_1);
    _jspx_th_li_9.setType("radio");
    _jspx_th_li_9.setName("policyType");
    _jspx_th_li_9.setId("mq");
    _jspx_th_li_9.setValue("serverNewType.jsp?lnext=webadmin/mq/mqListenerWizard&rnext=webadmin/mq/mqRemoteWizard");
    int _jspx_eval_li_9 = _jspx_th_li_9.doStartTag();
    if (_jspx_th_li_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_9);
    return false;
  }

  /**
   * Writes the label text for the mq radio from the key serverNew.mq.
   */
  private boolean _jspx_meth_fmt_message_9(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_9 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_9.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_9.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_9.setKey("serverNew.mq");
    int _jspx_eval_fmt_message_9 = _jspx_th_fmt_message_9.doStartTag();
    if (_jspx_th_fmt_message_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_9);
    return false;
  }

  /**
   * Writes the JBOSS radio, with id "jboss". Its value routes through serverNewType.jsp to the
   * webadmin/jboss listener and remote wizards.
   */
  private boolean _jspx_meth_li_10(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_10 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_10.setPageContext(_jspx_page_context);
    _jspx_th_li_10.setParent(_jspx_th_container_1);
    _jspx_th_li_10.setType("radio");
    _jspx_th_li_10.setName("policyType");
    _jspx_th_li_10.setId("jboss");
    _jspx_th_li_10.setValue("serverNewType.jsp?lnext=webadmin/jboss/jbossListenerWizard&rnext=webadmin/jboss/jbossRemoteWizard");
    int _jspx_eval_li_10 = _jspx_th_li_10.doStartTag();
    if (_jspx_th_li_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_10);
    return false;
  }

  /**
   * Writes the label text for the jboss radio from the key serverNew.jboss.
   */
  private boolean _jspx_meth_fmt_message_10(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_10 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_10.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_10.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_10.setKey("serverNew.jboss");
    int _jspx_eval_fmt_message_10 = _jspx_th_fmt_message_10.doStartTag();
    if (_jspx_th_fmt_message_10.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_10);
    return false;
  }

  /**
   * Writes the SOLACE radio, with id "solace". Its value routes through serverNewType.jsp to the
   * webadmin/solace listener and remote wizards.
   */
  private boolean _jspx_meth_li_11(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_11 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_11.setPageContext(_jspx_page_context);
    _jspx_th_li_11.setParent(_jspx_th_container_1);
    _jspx_th_li_11.setType("radio");
    _jspx_th_li_11.setName("policyType");
    _jspx_th_li_11.setId("solace");
    _jspx_th_li_11.setValue("serverNewType.jsp?lnext=webadmin/solace/solaceListenerWizard&rnext=webadmin/solace/solaceRemoteWizard");
    int _jspx_eval_li_11 = _jspx_th_li_11.doStartTag();
    if (_jspx_th_li_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_11);
    return false;
  }

  /**
   * Writes the label text for the solace radio from the key serverNew.solace.
   */
  private boolean _jspx_meth_fmt_message_11(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_11 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_11.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_11.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_11.setKey("serverNew.solace");
    int _jspx_eval_fmt_message_11 = _jspx_th_fmt_message_11.doStartTag();
    if (_jspx_th_fmt_message_11.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_11);
    return false;
  }

  /**
   * Writes the SUN_MQ radio, with id "sunmq". Its value routes through serverNewType.jsp to the
   * webadmin/sunMq listener and remote wizards.
   */
  private boolean _jspx_meth_li_12(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_12 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_12.setPageContext(_jspx_page_context);
    _jspx_th_li_12.setParent(_jspx_th_container_1);
    _jspx_th_li_12.setType("radio");
    _jspx_th_li_12.setName("policyType");
    _jspx_th_li_12.setId("sunmq");
    _jspx_th_li_12.setValue("serverNewType.jsp?lnext=webadmin/sunMq/sunMqListenerWizard&rnext=webadmin/sunMq/sunMqRemoteWizard");
    int _jspx_eval_li_12 = _jspx_th_li_12.doStartTag();
    if (_jspx_th_li_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_12);
    return false;
  }

  /**
   * Writes the label text for the sunmq radio from the key serverNew.sunmq.
   */
  private boolean _jspx_meth_fmt_message_12(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_12 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_12.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_12.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_12.setKey("serverNew.sunmq");
    int _jspx_eval_fmt_message_12 = _jspx_th_fmt_message_12.doStartTag();
    if (_jspx_th_fmt_message_12.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_12);
    return false;
  }

  /**
   * Writes the TIBCO_EMS radio, with id "tibems". Its value routes through serverNewType.jsp to
   * the webadmin/tibems listener and remote wizards.
   */
  private boolean _jspx_meth_li_13(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_13 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_13.setPageContext(_jspx_page_context);
    _jspx_th_li_13.setParent(_jspx_th_container_1);
    _jspx_th_li_13.setType("radio");
    _jspx_th_li_13.setName("policyType");
    _jspx_th_li_13.setId("tibems");
    _jspx_th_li_13.setValue("serverNewType.jsp?lnext=webadmin/tibems/tibemsListenerWizard&rnext=webadmin/tibems/tibemsRemoteWizard");
    int _jspx_eval_li_13 = _jspx_th_li_13.doStartTag();
    if (_jspx_th_li_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_13);
    return false;
  }

  /**
   * Writes the label text for the tibems radio from the key serverNew.tibems.
   */
  private boolean _jspx_meth_fmt_message_13(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_13 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_13.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_13.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_13.setKey("serverNew.tibems");
    int _jspx_eval_fmt_message_13 = _jspx_th_fmt_message_13.doStartTag();
    if (_jspx_th_fmt_message_13.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_13);
    return false;
  }

  /**
   * Writes the BEA_WEBLOGIC radio, with id "webLogic". Its value routes through serverNewType.jsp
   * to the webadmin/webLogic listener and remote wizards.
   */
  private boolean _jspx_meth_li_14(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_14 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_14.setPageContext(_jspx_page_context);
    _jspx_th_li_14.setParent(_jspx_th_container_1);
    _jspx_th_li_14.setType("radio");
    _jspx_th_li_14.setName("policyType");
    _jspx_th_li_14.setId("webLogic");
    _jspx_th_li_14.setValue("serverNewType.jsp?lnext=webadmin/webLogic/webLogicListenerWizard&rnext=webadmin/webLogic/webLogicRemoteWizard");
    int _jspx_eval_li_14 = _jspx_th_li_14.doStartTag();
    if (_jspx_th_li_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_14);
    return false;
  }

  /**
   * Writes the label text for the webLogic radio from the key serverNew.webLogic.
   */
  private boolean _jspx_meth_fmt_message_14(Tag _jspx_th_container_1, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_14 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_14.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_14.setParent(_jspx_th_container_1);
    _jspx_th_fmt_message_14.setKey("serverNew.webLogic");
    int _jspx_eval_fmt_message_14 = _jspx_th_fmt_message_14.doStartTag();
    if (_jspx_th_fmt_message_14.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_14);
    return false;
  }

  /**
   * Writes the third container, which holds the two group radios and the footer with the Next
   * button. It takes a handler from the same ContainerTag pool as the two protocol containers,
   * which both gave theirs back before this call.
   */
  private boolean _jspx_meth_loadBalancingFailover_0(Tag _jspx_th_form_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.ContainerTag _jspx_th_loadBalancingFailover_0 = (com.ralreza.web.taglib.ContainerTag) _jspx_tagPool_fs_container_width_messageKey.get(com.ralreza.web.taglib.ContainerTag.class);

    _jspx_th_loadBalancingFailover_0.setPageContext(_jspx_page_context);
    _jspx_th_loadBalancingFailover_0.setParent(_jspx_th_form_0);
    _jspx_th_loadBalancingFailover_0.setMessageKey("serverNew.loadBalancingFailover");
    _jspx_th_loadBalancingFailover_0.setWidth("50%");
    int _jspx_eval_loadBalancingFailover_0 = _jspx_th_loadBalancingFailover_0.doStartTag();
    // Like the other containers, this one writes its body to the current out without pushing a
    // BodyContent.
    if (_jspx_eval_loadBalancingFailover_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n    ");
        if (_jspx_meth_li_15(_jspx_th_loadBalancingFailover_0, pageContext))
          return true;
        out.write("\n    ");
        out.write("<label for=\"groupListener\">");
        if (_jspx_meth_fmt_message_15(_jspx_th_loadBalancingFailover_0, pageContext))
          return true;
        out.write("</label>\n    ");
        out.write("<br/>\n    ");
        if (_jspx_meth_li_16(_jspx_th_loadBalancingFailover_0, pageContext))
          return true;
        out.write("\n    ");
        out.write("<label for=\"groupRemote\">");
        if (_jspx_meth_fmt_message_16(_jspx_th_loadBalancingFailover_0, pageContext))
          return true;
        out.write("</label>\n    ");
        out.write("<br/>\n    ");
        // The footer sits inside this container, so the Next button comes after the group options.
        // It is rendered on every request where the form body runs.
        if (_jspx_meth_footer_0(_jspx_th_loadBalancingFailover_0, pageContext))
          return true;
        out.write("\n");
      } while (_jspx_th_loadBalancingFailover_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
    }
    // On SKIP_PAGE the container handler is not returned to the pool, and true stops the form and
    // the page.
    if (_jspx_th_loadBalancingFailover_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_container_width_messageKey.reuse(_jspx_th_loadBalancingFailover_0);
    return false;
  }

  private boolean _jspx_meth_li_15(Tag _jspx_th_loadBalancingFailover_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_15 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_15.setPageContext(_jspx_page_context);
    _jspx_th_li_15.setParent(_jspx_th_loadBalancingFailover_0);
    _jspx_th_li_15.setType("radio");
    _jspx_th_li_15.setId("groupListener");
    _jspx_th_li_15.setName("policyType");
    _jspx_th_li_15.setValue("webadmin/group/groupListenerWizard");
    int _jspx_eval_li_15 = _jspx_th_li_15.doStartTag();
    if (_jspx_th_li_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_15);
    return false;
  }

  /**
   * Writes the group listener label text from the key serverNew.groupListener.
   */
  private boolean _jspx_meth_fmt_message_15(Tag _jspx_th_loadBalancingFailover_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_15 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_15.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_15.setParent(_jspx_th_loadBalancingFailover_0);
    _jspx_th_fmt_message_15.setKey("serverNew.groupListener");
    int _jspx_eval_fmt_message_15 = _jspx_th_fmt_message_15.doStartTag();
    if (_jspx_th_fmt_message_15.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_15);
    return false;
  }

  private boolean _jspx_meth_li_16(Tag _jspx_th_loadBalancingFailover_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.InputTag _jspx_th_li_16 = (com.ralreza.web.taglib.InputTag) _jspx_tagPool_fs_input_value_type_name_id_nobody.get(com.ralreza.web.taglib.InputTag.class);

    _jspx_th_li_16.setPageContext(_jspx_page_context);
    _jspx_th_li_16.setParent(_jspx_th_loadBalancingFailover_0);
    _jspx_th_li_16.setType("radio");
    _jspx_th_li_16.setId("groupRemote");
    _jspx_th_li_16.setName("policyType");
    _jspx_th_li_16.setValue("webadmin/group/groupRemoteWizard");
    int _jspx_eval_li_16 = _jspx_th_li_16.doStartTag();
    if (_jspx_th_li_16.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_input_value_type_name_id_nobody.reuse(_jspx_th_li_16);
    return false;
  }

  /**
   * Writes the group remote label text from the key serverNew.groupRemote.
   */
  private boolean _jspx_meth_fmt_message_16(Tag _jspx_th_loadBalancingFailover_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    org.apache.taglibs.standard.tag.el.fmt.MessageTag _jspx_th_fmt_message_16 = (org.apache.taglibs.standard.tag.el.fmt.MessageTag) _jspx_tagPool_fmt_message_key_nobody.get(org.apache.taglibs.standard.tag.el.fmt.MessageTag.class);

    _jspx_th_fmt_message_16.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_16.setParent(_jspx_th_loadBalancingFailover_0);
    _jspx_th_fmt_message_16.setKey("serverNew.groupRemote");
    int _jspx_eval_fmt_message_16 = _jspx_th_fmt_message_16.doStartTag();
    if (_jspx_th_fmt_message_16.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fmt_message_key_nobody.reuse(_jspx_th_fmt_message_16);
    return false;
  }

  /**
   * Writes the footer around the Next button. When the footer's doStartTag asks for buffering, the
   * button writes into the footer's BodyContent, and the writer is restored with popBody before
   * the footer's doEndTag.
   */
  private boolean _jspx_meth_footer_0(Tag _jspx_th_loadBalancingFailover_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.FooterTag _jspx_th_footer_0 = (com.ralreza.web.taglib.FooterTag) _jspx_tagPool_fs_footer.get(com.ralreza.web.taglib.FooterTag.class);

    _jspx_th_footer_0.setPageContext(_jspx_page_context);
    _jspx_th_footer_0.setParent(_jspx_th_loadBalancingFailover_0);
    int _jspx_eval_footer_0 = _jspx_th_footer_0.doStartTag();
    if (_jspx_eval_footer_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // From here until popBody, getOut in _jspx_meth_button_0 returns this BodyContent, so the
        // button's output is captured by the footer.
        out = pageContext.pushBody();
        _jspx_th_footer_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_footer_0.doInitBody();
      }
      do {
        out.write("\n        ");
        if (_jspx_meth_button_0(_jspx_th_footer_0, pageContext))
          return true;
        out.write("\n    ");
      } while (_jspx_th_footer_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_footer_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_footer_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_footer.reuse(_jspx_th_footer_0);
    return false;
  }

  /**
   * Writes the Next button. Its label comes from common.button.next and its access key from
   * common.accessKey.next.
   */
  private boolean _jspx_meth_button_0(Tag _jspx_th_footer_0, PageContext pageContext)
          throws Throwable {
    PageContext _jspx_page_context = pageContext;
    JspWriter out = pageContext.getOut();
    com.ralreza.web.taglib.ButtonTag _jspx_th_button_0 = (com.ralreza.web.taglib.ButtonTag) _jspx_tagPool_fs_button_onSubmit_messageKey_accessKey_nobody.get(com.ralreza.web.taglib.ButtonTag.class);

    _jspx_th_button_0.setPageContext(_jspx_page_context);
    _jspx_th_button_0.setParent(_jspx_th_footer_0);
    _jspx_th_button_0.setMessageKey("common.button.next");
    _jspx_th_button_0.setAccessKey("common.accessKey.next");
    // "onSubmit()" names the script function that navigates to the selected radio's value and
    // returns false. The function in the script block must keep this name.
    _jspx_th_button_0.setOnSubmit("onSubmit()");
    int _jspx_eval_button_0 = _jspx_th_button_0.doStartTag();
    if (_jspx_th_button_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      return true;
    }
    _jspx_tagPool_fs_button_onSubmit_messageKey_accessKey_nobody.reuse(_jspx_th_button_0);
    return false;
  }
}
