/*
 * Drives the setup screen for a task that checks XML signatures. When a task is shown, its
 * settings are copied into the form, its policy is checked and its Signature paths are inspected.
 * When a task is saved, the form settings go back into the task, newly chosen Signature elements
 * are added, and the expression lists are rebuilt into the task's XPath arrays. `checkSignature`
 * has two modes. In policy mode it checks the signatures' algorithms and transforms against the
 * chosen verification policy. In insert mode it resolves each reference URI and adds the
 * referenced node paths to the signed expression list.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.AbstractSecurityTask;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.Verification;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskVerifyForm;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import org.jaxen.JaxenException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Supplies the verification-specific hooks of the XML chooser: node selection, policy dropdown,
 * expression tables and the algorithm checks.
 */
public class TaskVerifyAction extends AbstractSecurityXmlChooser {

    @Override
    protected AbstractTask createTask(TaskForm taskForm, ActionErrors actionErrors) {
        // Each call yields a new `Verification` with its default settings; the form values are
        // applied later in `saveTask`.
        return new Verification();
    }

    @Override
    public final void populateTask(TaskForm taskForm, ActionErrors actionErrors, 
                                   HttpServletRequest request, AbstractTask abstractTask)
      throws Exception {
        TaskVerifyForm form = (TaskVerifyForm)taskForm;
        Verification task = (Verification)abstractTask;

        // Errors are captured before anything below adds its own, so the final signature check
        // depends only on the state the request arrived with.
        boolean noErrors = actionErrors.isEmpty();

        // With no task, the form keeps whatever values it already holds.
        if (task == null)
            return;

        // Populate the form.
        form.setVerificationPolicy(task.getPolicy());
        // The policy check is skipped when earlier errors exist, so its messages do not pile on
        // top of them.
        if (actionErrors.isEmpty())
            checkVerificationPolicy(form, actionErrors);
        populateDropdown(form);

        form.setRemoveSignature(task.isRemoveSignature());
        form.setVerifyAttachments(task.isVerifyAttachments());
        form.setAllowXpathAndXslt(task.isAllowXpathAndXslt());
        form.setSaveThumbprint(task.isSaveThumbprint());
        // An empty string stands for "any canonicalization algorithm". `saveTask` reads an empty
        // string back as allow-any, so the setting survives a round trip.
        form.setC14nAlgorithms(task.isAllowAnyC14nAlgorithm() ? "" :
                               StringUtils.join(task.getC14nAlgorithms()));
        populateExpressionBuilder(form, actionErrors, request, task);

        if (noErrors)
            checkSignature(form, actionErrors, request, task, task.getXPaths(), false);
    }

    /**
     * Collects the algorithms of every Signature element matched by `xPaths`. In policy mode
     * (`insertReferencedPaths` false) it checks them against the task's policy and the XPath/XSLT
     * rule. In insert mode it only adds referenced paths, and `task` may then be null because the
     * policy lookup is skipped.
     */
    private final void checkSignature(TaskVerifyForm taskForm, ActionErrors actionErrors,
                                HttpServletRequest request, Verification task,
                                XPath[] xPaths, boolean insertReferencedPaths)
      throws Exception {
        // Paths resolved in insert mode are added to the list returned here.
        List<XmlChooserForm.XPathElement> signedExpressionList = taskForm.getSignedExpressionList();

        // Get the message to process.
        byte[] source = processDocument(taskForm, actionErrors, request);

        // Check the message algorithms.
        if (source != null) {
            // Parse the document.
            Document doc = XmlUtils.parseXml(source);

            // Select all nodes matched by the given xpaths.
            List selectedNodes = new ArrayList();
            // Matches from all expressions are merged; a node matched twice only repeats URIs that
            // the sets below collapse.
            for (XPath xpath : xPaths) {
                String stringXPath = xpath.getXPath();
                Map namespaces = xpath.getNamespaces();
                try {
                    //noinspection unchecked
                    selectedNodes.addAll(XmlUtils.selectNodes(doc, stringXPath, namespaces));
                } catch (JaxenException e) {
                    // Skip if invalid xpath.
                }
            }

            Iterator i = selectedNodes.iterator();
            // Sets keep each distinct URI once across all selected signatures, so a policy message
            // is raised per distinct algorithm, not per signature.
            Set<String> m_signatureMethods = new HashSet<String>();
            Set<String> m_digestMethods = new HashSet<String>();
            Set<String> m_c14nMethods = new HashSet<String>();
            Set<String> m_transformMethods = new HashSet<String>();
            Set<String> m_referenceURIs = new HashSet<String>();
            while (i.hasNext()) {
                Node signatureNode = (Node)i.next();
                // Matches that are not elements, such as attributes or text, are ignored.
                if (signatureNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Create a signature from the node to read its algorithms and references.
                    XMLSignature signature = new XMLSignature((Element)signatureNode, "");
                    SignedInfo signedInfo = signature.getSignedInfo();
                    // Loops over each `Reference` in the `SignedInfo`, gathering its URI, digest
                    // method and transform URIs.
                    int signedInfoLength = signedInfo.getLength();
                    m_c14nMethods.add(signedInfo.getCanonicalizationMethodURI());
                    m_signatureMethods.add(signedInfo.getSignatureMethodURI());
                    for (int k = 0; k < signedInfoLength; k++) {
                        Reference reference = signedInfo.item(k);
                        MessageDigestAlgorithm digestAlgo = reference.getMessageDigestAlgorithm();
                        Transforms transforms = reference.getTransforms();
                        // A reference without a `Transforms` child counts as having zero
                        // transforms.
                        int transformLength = (transforms == null) ? 0 : transforms.getLength();
                        m_referenceURIs.add(reference.getURI());
                        if (digestAlgo != null)
                            m_digestMethods.add(digestAlgo.getAlgorithmURI());
                        for (int l = 0; l < transformLength; l++) {
                            Transform transform = transforms.item(l);
                            m_transformMethods.add(transform.getURI());
                        }
                    }
                }
            }

            // Check the verification policy.
            VerificationPolicy verificationPolicy = null;
            boolean foundBadTransform = false;
            // The resolver takes an `Attr`, so one detached `Reference` element is built and its
            // `URI` attribute is reused for each URI below.
            ResolverFragment resolver = new ResolverFragment();
            Element refElement = doc.createElement("Reference");
            refElement.setAttributeNS(null,"URI","");
            Attr uriAttr = refElement.getAttributeNodeNS(null,"URI");

            // In insert mode the policy stays null, which skips every policy check that follows.
            if (!insertReferencedPaths) {
                verificationPolicy = SecurityPolicyManager
                        .getInstance().getVerificationPolicy(task.getPolicy());
            }

            if (verificationPolicy != null) {
                // Make sure each canonicalization algorithm is allowed.
                String c14nListStr = taskForm.getC14nAlgorithms();
                // An empty list allows any canonicalization. Otherwise names are mapped to URIs:
                // for example, with "a,b" a signature whose canonicalization URI is neither mapped
                // URI gets `reqC14nAlgorithm`.
                if (!StringUtils.isEmpty(c14nListStr)) {
                    Set<String> c14nList = ArrayUtils.toSet(c14nListStr.split(","));
                    Set<String> c14nUris = new HashSet<String>(c14nList.size());
                    for (String s : c14nList)
                        c14nUris.add(SecurityPolicyManager.getC14nUri(s));
                    for (String c14nMethod : m_c14nMethods) {
                        if (!c14nUris.contains(c14nMethod))
                            actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
                              new ActionMessage("taskVerify.reqC14nAlgorithm", c14nMethod));
                    }
                }

                // Verify the signature algorithms.
                for (String signatureMethod : m_signatureMethods) {
                    // Make sure this is the correct algorithm.
                    if (verificationPolicy.isAllowAnyAlgorithm()) {
                        // With any algorithm allowed, only the key type is checked. For example, a
                        // symmetric policy meeting an RSA URI gives `isHmac` false, and true !=
                        // false raises `algorithmMismatch`; an HMAC URI under an asymmetric policy
                        // fails the same way.
                        boolean isHmac = signatureMethod.contains("hmac");
                        if (verificationPolicy.isSymmetricKey() != isHmac)
                            actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
                              new ActionMessage("taskVerify.algorithmMismatch", signatureMethod));
                    } else {
                        Set<String> algos = verificationPolicy.getAlgorithmIds();
                        // A restricted policy requires the exact URI; the message lists every
                        // allowed ID.
                        if (!algos.contains(signatureMethod)) {
                            String algoList = StringUtils.join(algos, ",");
                            actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
                              new ActionMessage("taskVerify.reqAlgorithm", algoList));
                        }
                    }
                }

                // Verify the required digest method.
                if (!verificationPolicy.isAllowAnyDigestAlgorithm()) {
                    // Each distinct digest URI not in the policy's digest IDs adds one message.
                    Set<String> policyDigestMethods = verificationPolicy.getDigestAlgorithmIds();
                    for (String digestMethod : m_digestMethods) {
                        if (!policyDigestMethods.contains(digestMethod))
                            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
                                    "taskVerify.reqAlgorithm", policyDigestMethods));
                    }
                }
            }

            // Evaluate the transforms.
            for (String m_transformMethod: m_transformMethods) {
                // These URIs name the XSLT, XPath Filter 2.0 and XPath transforms; any one of them
                // sets the flag.
                if ("http://www.w3.org/TR/1999/REC-xslt-19991116".equals(m_transformMethod)
                  || "http://www.w3.org/2002/06/xmldsig-filter2".equals(m_transformMethod)
                  || "http://www.w3.org/TR/1999/REC-xpath-19991116".equals(m_transformMethod)) {
                    // The flag is only acted on after the reference loop, and only in policy mode.
                    foundBadTransform = true;
                }
            }

            // Add the referenced nodes to the signed expression list.
            for (String m_referenceURI : m_referenceURIs) {
                // The shared attribute is overwritten for each URI before the resolver is asked.
                uriAttr.setValue(m_referenceURI);
                // URIs the fragment resolver does not accept are silently passed over.
                if (resolver.engineCanResolve(uriAttr,"")) {
                    if (insertReferencedPaths) {
                        XMLSignatureInput xmlSigInput = null;
                        xmlSigInput = resolver.engineResolve(uriAttr,"");
                        // The resolved node is turned into an expression plus namespaces and
                        // becomes a new signed expression row.
                        XPath signedXPath = new XPath(xmlSigInput.getSubNode());
                        signedExpressionList.add(new XmlChooserForm.XPathElement(
                          signedXPath.getXPath(), signedXPath.getNamespaces()));
                    }
                }
            }

            // Deny the use of bad transforms if we are not allowing XPath or XSLT.
            if (!insertReferencedPaths) {
                // The message is raised only when a listed transform was found and the form
                // disallows XPath and XSLT.
                if (foundBadTransform && !taskForm.isAllowXpathAndXslt())
                    WebUtils.addMessage(actionErrors, "taskVerify.badXpathOrXslt");
            }
        }
    }

    @Override
    protected void populateDropdown(XmlChooserForm form) {
        // Both verification and MAC policies are offered in one dropdown.
        VerificationPolicy[] policies = SecurityPolicyManager.getInstance()
                .getVerificationAndMacPolicies();
        List<XmlChooserForm.Policy> verificationPolicys = getDropdown(policies);
        // Entries are ordered by their `displayName` property.
        WebUtils.sortByProperty(verificationPolicys, XmlChooserForm.Policy.class, "displayName", true);
        ((TaskVerifyForm)form).setVerPolicyDropdown(verificationPolicys);
    }

    /**
     * Builds one entry per policy: the plain reference name plus a label with an algorithm
     * summary. For example, policy "P" restricted to signature algorithms {A, B} and digest {D}
     * becomes "P (A..., D)", where A is whichever name the set iterates first.
     */
    public static List<XmlChooserForm.Policy> getDropdown(VerificationPolicy[] policies) {
         List<XmlChooserForm.Policy> dropDownList = new ArrayList<XmlChooserForm.Policy>();
         for (VerificationPolicy policy : policies) {
             String displayName = policy.getReferenceName();
             String name = displayName;

             // Add the algorithm(s).
             String algosSuffix = getAlgorithmsSuffix(
               policy.isAllowAnyAlgorithm(), policy.getAlgorithms());

             // Add the digest algorithm(s).
             if (!policy.isAllowAnyDigestAlgorithm()) {
                 // The separator is added only when a signature-algorithm part already exists.
                 if (!StringUtils.isEmpty(algosSuffix)) algosSuffix += ", ";
                 Set<String> digestAlgos = policy.getDigestAlgorithms();
                 algosSuffix += digestAlgos.iterator().next();
                 // Only the first digest name is shown; "..." marks that there are more.
                 if (digestAlgos.size() > 1) algosSuffix += "...";
             }

             // Policies allowing any algorithm and any digest keep the bare name with no
             // parentheses.
             if (!StringUtils.isEmpty(algosSuffix))
                 name += " (" + algosSuffix + ")";

             dropDownList.add(new XmlChooserForm.Policy(displayName, name));
         }
         return dropDownList;
    }

    @Override
    protected final void saveTask(TaskForm taskForm, ActionErrors actionErrors,
                                  HttpServletRequest request, TaskList list,
                                  AbstractTask abstractTask)
      throws Exception {
        TaskVerifyForm form = (TaskVerifyForm)taskForm;
        Verification task = (Verification)abstractTask;
        // With a null task, field copying and the policy check are skipped, but elements and
        // expressions are still processed below.
        if (task != null) {
            task.setRemoveSignature(form.isRemoveSignature());
            task.setVerifyAttachments(form.isVerifyAttachments());
            task.setAllowXpathAndXslt(form.isAllowXpathAndXslt());
            task.setSaveThumbprint(form.isSaveThumbprint());
            task.setPolicy(form.getVerificationPolicy());
            String c14nAlgoListStr = form.getC14nAlgorithms();
            // An empty list means any canonicalization is allowed, mirroring `populateTask`.
            boolean allowAny = StringUtils.isEmpty(c14nAlgoListStr);
            task.setAllowAnyC14nAlgorithm(allowAny);
            if (!allowAny) {
                try {
                    // The split does not trim, so "a, b" gives "a" and " b". A
                    // `ValidationException` from the setter is reported against the
                    // `c14nAlgorithms` field instead of aborting the save.
                    task.setC14nAlgorithms(ArrayUtils.toSet(c14nAlgoListStr.split(",")));
                } catch (ValidationException e) {
                    WebUtils.addError(actionErrors, "c14nAlgorithms", e);
                }
            }
            // Runs after the fields are copied so the form's thumbprint flag is checked against
            // the chosen policy.
            checkVerificationPolicy(form, actionErrors);
        }
        // New selections must reach the expression lists before `modifyExpressions` rebuilds the
        // task's arrays from them; `false` makes that rebuild run even with nothing selected.
        addElements(form, actionErrors, request);
        modifyExpressions(form, list, task, actionErrors, request, false);
        super.saveTask(taskForm, actionErrors, request, list, task);
    }

    /**
     * Checks the form's policy choice: no policies at all gives a single message and stops; an
     * empty name passes; an unknown name is reported; a symmetric-key policy cannot be combined
     * with saving a thumbprint.
     */
    private void checkVerificationPolicy(TaskVerifyForm form, ActionErrors actionErrors) {
        SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();
        if (policyManager.getVerificationAndMacPolicies().length == 0) {
            WebUtils.addMessage(actionErrors, "taskVerify.noVerifyPolicies");
            return;
        }

        String policyName = form.getVerificationPolicy();
        if (!StringUtils.isEmpty(policyName)) {
            VerificationPolicy policy = policyManager.getVerificationPolicy(policyName);
            if (policy == null)
                actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
                  new ActionMessage("taskVerify.noVerifyPolicy", policyName));
            else {
                if (policy.isSymmetricKey() && form.isSaveThumbprint()) {
                    actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
                      new ActionMessage("taskVerify.saveThumbprintNotSupported"));
                }
            }
        }
    }    

    /**
     * Only elements named `Signature` in the XML-DSig namespace can be chosen; matching uses the
     * local name, so any prefix works.
     */
    public boolean isSelectable(Node node) {
        String localName = node.getLocalName();
        String namespaceUri = node.getNamespaceURI();
        return "Signature".equals(localName)
                && "http://www.w3.org/2000/09/xmldsig#".equals(namespaceUri);
    }

    @Override
    protected boolean isSelectable(Object o) {
        // Objects that are not DOM nodes are never selectable.
        return (o instanceof Node) && isSelectable((Node)o);
    }

    @Override
    protected void populateExpressionBuilder(XmlChooserForm form,
                                             ActionErrors actionErrors,
                                             HttpServletRequest request,
                                             AbstractSecurityTask abstractTask)
      throws Exception {
        Verification task = (Verification)abstractTask;
        XPath[] xPaths, signedXPaths;

        // Process the incoming file.
        byte[] source = processDocument(form, actionErrors, request);

        // When no task is passed, it is looked up from the form's task list; if none is found,
        // empty arrays leave both tables with no saved rows.
        if (task == null)
            task = (Verification)getTask(form, actionErrors, getTaskList(form));
        if (task != null) {
            xPaths = task.getXPaths();
            signedXPaths = task.getSignedXPaths();
        } else {
            xPaths = new XPath[0];
            signedXPaths = new XPath[0];
        }

        // The node tree, the Signature expressions and the signed expressions are filled from the
        // same source and task.
        populateNodeTask(form, source, xPaths, actionErrors);
        populateExpressionTable(form, xPaths);
        populateSignedExpressionTable(form, signedXPaths);
    }

    @Override
    protected void addElements(XmlChooserForm form, ActionErrors actionErrors,
                               HttpServletRequest request) {
        // Any exception, including one from parsing a signature, is reported as an action error
        // and not rethrown.
        try {
            TaskVerifyForm taskForm = (TaskVerifyForm)form;
            List expressionList = form.getExpressionList();
            byte[] source = processDocument(form, actionErrors, request);

            if (source != null) {
                // Retrieve the selected nodes.
                List list = getSelectedXPaths(form, source);

                //noinspection SuspiciousToArrayCall
                XPath[] xPaths = (XPath[])list.toArray(new XPath[0]);

                // Add the new xpaths to the list.
                for (Object aList : list) {
                    // Each chosen Signature path is added as a row with its namespaces.
                    XPath xPath = (XPath)aList;
                    expressionList.add(new XmlChooserForm.XPathElement(
                      xPath.getXPath(), xPath.getNamespaces()));
                }

                // Add the paths referenced by the selected signatures.
                checkSignature(taskForm, actionErrors, request, null, xPaths, true);
            }
        } catch (Exception e) {
            WebUtils.addError(actionErrors, e);
        }
    }

    @Override
    protected void modifyExpressions(XmlChooserForm form, TaskList taskList, AbstractTask abstractTask,
                                     ActionErrors actionErrors, HttpServletRequest request, boolean b) {
        TaskVerifyForm verForm = (TaskVerifyForm)form;
        // Null selections from the request are treated as empty lists.
        List<String> selectedExpressions = verForm.getSelectedExpressions() == null 
                ? Collections.<String>emptyList() 
                : Arrays.asList(verForm.getSelectedExpressions());
        List<String> selectedSignedExpressions = verForm.getSelectedSignedExpressions() == null 
                ? Collections.<String>emptyList() 
                : Arrays.asList(verForm.getSelectedSignedExpressions());

        // When `b` is true and nothing is ticked, only a message is added and the task is left
        // unchanged; with `b` false the arrays are always rebuilt.
        if (b && selectedExpressions.isEmpty() && selectedSignedExpressions.isEmpty()) {
            WebUtils.addMessage(actionErrors, "common.error.nothingSelected");
        } else {
            AbstractTask task = abstractTask;
            TaskList list = taskList;
            try {
                // Without a task list, the task comes from the form's own list and the
                // `abstractTask` argument is not used.
                if (list == null)
                    task = getTask(verForm, actionErrors, getTaskList(verForm));

                Verification verTask = (Verification)task;
                List<XPath> xPaths = new ArrayList<XPath>();
                createNewXPaths(b, selectedExpressions, xPaths, verForm.getExpressionList());
                // The task's Signature expressions are replaced by a new array.
                verTask.setXPaths(xPaths.toArray(new XPath[0]));

                xPaths = new ArrayList<XPath>();
                createNewXPaths(b, selectedSignedExpressions, xPaths, verForm.getSignedExpressionList());
                // The signed expressions are rebuilt separately from their own list and
                // selections, then replace the old array.
                verTask.setSignedXPaths(xPaths.toArray(new XPath[0]));
            } catch (Exception e) {
                WebUtils.addError(actionErrors, e);
            }
        }
    }

    private void populateSignedExpressionTable(XmlChooserForm form, XPath[] signedXpath) {
        TaskVerifyForm taskForm = (TaskVerifyForm)form;

        // Saved signed paths are sorted by expression. The blank row is appended after sorting so
        // it stays last, and only in advanced mode.
        List dropDownList = new ArrayList(signedXpath.length);
        for (XPath xPath : signedXpath) {
            dropDownList.add(new XmlChooserForm.XPathElement(
              xPath.getXPath(), xPath.getNamespaces()));
        }
        WebUtils.sortByProperty(dropDownList, XmlChooserForm.XPathElement.class, "xPath", true);

        // Add a blank row for an expression.
        if (isAdvancedXpath())
            dropDownList.add(new XmlChooserForm.XPathElement("", new HashMap()));

        taskForm.setSignedExpressionList(dropDownList);
    }

    /**
     * Returns "" when any algorithm is allowed or the set is null or empty; otherwise the first
     * name, plus "..." if there are more. For example, (false, {X, Y}) gives "X...", and (true,
     * {X}) gives "".
     */
    public static String getAlgorithmsSuffix(boolean algosAllowed, Set<String> algos) {
        String algosSuffix = "";
        if (!algosAllowed && algos != null) {
            int algosSize = algos.size();
            if (algosSize > 0) {
                algosSuffix = algos.iterator().next();
                if (algosSize > 1) algosSuffix += "...";
            }
        }
        return algosSuffix;
    }

}
