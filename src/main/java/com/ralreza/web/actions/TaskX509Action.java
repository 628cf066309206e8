/*
 * Edits ValidateX509 tasks, whose data is a list of XPath expressions selecting X.509 data in a
 * sample document. Built on AbstractXmlChooserAction: the isSelectable overloads decide which
 * nodes of the processed document may be picked. Saving appends the XPaths of newly picked nodes
 * to the form's expression list, rebuilds the task's list from the non-blank expressions, and
 * stores the chosen CA group. The "removeX509Element" mapping parameter instead drops the checked
 * expressions by index, repopulates the form, and saves only if no errors arose. The signer group
 * dropdown lists CA group names from PKIManager in natural order.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.ValidateX509;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskX509Form;
import com.ralreza.web.forms.XmlChooserForm.XPathElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Struts action to assist with populating and saving {@link TaskX509Form}s.
 */
public class TaskX509Action extends AbstractXmlChooserAction {

    /**
     * The string to look for in an element name that tells us to select it.
     */
    private static final String NS_X509DATA_TAG = ":X509Data";
    /**
     * Element text must be longer than this many characters before it is tested as a certificate.
     */
    private static final int MIN_CERTIFICATE_SIZE = 512;

    public final ActionForward execute(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        // The mapping parameter selects the removal branch; every other mapping falls through to
        // the superclass.
        final String p = mapping.getParameter();

        final TaskX509Form x509Form = (TaskX509Form)form;

        if ("removeX509Element".equals(p)) {
            // get the task and modify it
            TaskList tl = getTaskList(x509Form);
            AbstractTask task = getTask(x509Form, errors, tl);
            // The order matters: the task is rebuilt without the checked entries first, so the
            // form repopulated from it no longer shows them.
            modifyExpressions(x509Form, tl, task, errors, true);
            populateInternal(x509Form, task, tl);
            populateExpressionBuilder((TaskX509Form)form, errors, request, task);
            populateDropdowns(x509Form);
            populateTaskDropdowns(x509Form, errors, request);
            // super.saveTask is called directly, skipping this class's saveTask, so no document
            // nodes are added during a removal.
            if (errors.isEmpty()) super.saveTask(x509Form, errors, request, tl, task);

            return WebUtils.findForward(request, mapping, errors);
        } else {
            return super.execute(mapping, form, request, response);
        }
    }

    protected void populateTaskDropdowns(TaskForm taskForm, ActionErrors errors, HttpServletRequest request) {
        super.populateTaskDropdowns(taskForm, errors, request);

        List groups = Arrays.asList( PKIManager.getInstance().getCAGroupNames() );
        // Natural ordering sorts "group2" before "group10", unlike plain string order.
        Collections.sort(groups, NaturalOrderComparator.NATURAL);
        ((TaskX509Form)taskForm).setSignerGroupDropdown(groups);
    }

    /**
     * If a processed document is available, appends an XPathElement for each selected node to the
     * form's expression list; any exception becomes an error instead of escaping.
     */
    private void addElements(TaskX509Form form, ActionErrors errors, HttpServletRequest request) {
        // then add in the selected elements if any
        try {
            byte[] document = processDocument(form, errors, request);
            if (document != null) {
                List<XPath> selected = getSelectedXPaths(form, document);
                List<XPathElement> expressionList = form.getExpressionList();

                for (final XPath xpathElement : selected) {
                    final String xpath = xpathElement.getXPath();
                    expressionList.add(new XPathElement(xpath, xpathElement.getNamespaces()));
                }
            }
        } catch (Exception ex) {
            WebUtils.addError(errors, ex);
        }
    }

    /**
     * With required set, this is the removal path: the checked indices are dropped, and it stops
     * with a "nothing selected" message if none were checked. Otherwise it keeps every non-blank
     * expression. Either way, the task's X.509 element list is replaced by a new one.
     */
    private void modifyExpressions(TaskX509Form form, TaskList tl, AbstractTask t, final ActionErrors errors, boolean required) {
        try {
            final List<String> selected;

            if (form.getSelectedExpressions() == null) {
                selected = Collections.emptyList();
            } else {
                selected = Arrays.asList(form.getSelectedExpressions());
            }

            if (required && selected.isEmpty()) { // if none were selected for deleting, error
                WebUtils.addMessage(errors, "common.error.nothingSelected");
                return;
            }

            // With no task list supplied, the task is looked up again from the form.
            final ValidateX509 vx509 = (ValidateX509)(tl == null ? getTask(form, errors, getTaskList(form)) : t);

            final ArrayList<XPath> x509Elements = new ArrayList<XPath>();
            populateExpressions(required, selected, x509Elements, form.getExpressionList());
            vx509.setX509Elements( x509Elements );

        } catch (Exception ex) { WebUtils.addError(errors, ex); }
    }

    /**
     * Selected entries are positions in the list written as strings. For example, expressions
     * ["a", "", "b"] with selected ["0"] give ["b"] when required is true and ["a", "b"] when it
     * is false; blank ones are always skipped.
     */
    static void populateExpressions(boolean required, List<String> selected, List<XPath> x509Elements, List<XPathElement> vexpressions) {
        for (int i = 0; i < vexpressions.size(); i++) {

            // if they did select elements, we should not add those selected
            // also, don't add blank ones
            if ((required && selected.contains(String.valueOf(i)))) {
                continue;
            }

            final XPathElement e = vexpressions.get(i);
            final String xpath = e.getXPath();
            final Map namespaces = e.getNamespaces();
            if (!StringUtils.isBlank(xpath)) {
                x509Elements.add(new XPath(xpath, namespaces));
            }
        }
    }

    protected boolean isSelectable(Node node) {
        String name = node.getNodeName();
        // Matches an unprefixed X509Data element or one in any namespace prefix, such as
        // "ds:X509Data".
        if ("X509Data".equals(name) || name.endsWith(NS_X509DATA_TAG)) {
            return true;
        } else if ( node instanceof Element ) {
            final String eltext = XmlUtils.getElementText((Element)node);
            // Only long Base64 text is parsed as a certificate, so short or non-Base64 elements
            // are rejected without attempting a parse.
            if ( eltext.length() > MIN_CERTIFICATE_SIZE && Base64Codec.isBase64(StringUtils.getUtf8Bytes(eltext))) {
                return CertificateUtils.isParsableCertificate(eltext);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isSelectable(Object obj) {
        // Only DOM nodes can be offered for selection; the Node overload then makes the finer
        // check.
        return obj instanceof Node;
    }

    protected final void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList tl, AbstractTask task) throws Exception {

        final TaskX509Form x509Form = (TaskX509Form) form;
        final ValidateX509 valueX509 = (ValidateX509)task;

        // Newly picked nodes are added before the task list is rebuilt, so they are included in
        // what gets saved.
        addElements(x509Form, errors, request);
        modifyExpressions(x509Form, tl, task, errors, false);
        valueX509.setCAGroupAlias(x509Form.getSignerGroup());

        super.saveTask(form, errors, request, tl, task);
    }


    protected final void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask t, TaskList tl) throws Exception {
        TaskX509Form tc = (TaskX509Form) form;
        ValidateX509 tc509 = (ValidateX509) t;
        tc.setSignerGroup(tc509.getCAGroupAlias());
        populateExpressionBuilder(form, errors, request, t);
    }

    private void populateExpressionBuilder(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask t) throws Exception {
        TaskX509Form tc = (TaskX509Form) form;

        List<XPathElement> elementList = new ArrayList<XPathElement>();
        List<XPath> expressionList = new ArrayList<XPath>();

        // With no task passed in, the task is fetched through the form's task list.
        ValidateX509 tc509 = (ValidateX509) (t == null ? getTask(tc, errors, getTaskList(tc)) : t);

        for (XPath x509Element : tc509.getX509Elements()) {
            expressionList.add(x509Element);
            XPathElement e = new XPathElement(x509Element.getXPath(), x509Element.getNamespaces());
            elementList.add(e);
        }
        WebUtils.sortByProperty(elementList, XPathElement.class, "xPath", true);

        // In advanced XPath mode a blank row is appended for typing a new expression;
        // populateExpressions skips it on save while it stays blank.
        if (isAdvancedXpath())
            elementList.add(new XPathElement("", new HashMap()));
        tc.setExpressionList(elementList);
        // The task's current expressions are passed alongside the processed document so the node
        // chooser can reflect what is already selected.
        populateNodeTask(tc, processDocument(tc, errors, request), expressionList.toArray(new XPath[]{}), errors);
    }

    /**
     * Creates a new, empty {@link ValidateX509} task.
     */
    protected AbstractTask createTask(TaskForm taskForm, ActionErrors errors) throws Exception {
        return new ValidateX509();
    }
}
