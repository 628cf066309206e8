/*
 * Creates and edits XML node conversion tasks from a Struts form. execute handles list operations
 * (removing expressions, deleting or toggling header filters) and then always defers to the parent
 * action. When saving, saveTask reads the operation, encoder and charset and adds newly chosen
 * nodes as XPath rows. It then stores the operation-specific settings (encryption policy or
 * symmetric key, delimiter, digest, signature policy) and rebuilds the task's XPaths from the
 * expression list. populateTask and populateDropdowns do the reverse, copying task values and
 * choices back into the form. Header filter rows are addressed by their position in the task's
 * filter list.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ConvertValueHeaderFilter;
import com.ralreza.server.process.task.ConvertXmlNode;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskConvertXmlNodeForm;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.xml.security.algorithms.JCEMapper;
import org.w3c.dom.Node;

/**
 * Handles creation and modification of the XMLNode Task
 */
@SuppressWarnings({"unchecked"})
public final class TaskConvertXmlNodeAction extends AbstractXmlChooserAction {
   // maps encoder names to enum instances
   private static final Map<String, ConvertXmlNode.Encoder> ENCODERS;

   // holds all the different encoder names
   private static final List<String> ENCODER_NAMES;

   static {
      // Both collections are filled from Encoder.values() in declaration order and keyed by
      // toString(), the same string populateTask writes to the form, so saveTask can look the form
      // value back up here.
      ENCODERS = new HashMap<>();
      ENCODER_NAMES = new ArrayList<>();
      for (ConvertXmlNode.Encoder encoder : ConvertXmlNode.Encoder.values()) {
         String encoderName = encoder.toString();
         ENCODER_NAMES.add(encoderName);
         ENCODERS.put(encoderName, encoder);
      }
   }

   /**
    * Handles requests to remove expressions and to delete, enable or disable header filters.
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      String parameter = mapping.getParameter();

      TaskConvertXmlNodeForm newForm = (TaskConvertXmlNodeForm) form;
      TaskList taskList;
      AbstractTask task;

      // Removing expressions rebuilds the XPaths without the selected rows and refreshes the form.
      // The task is saved only when no errors were recorded along the way.
      if ("removeConvertXmlNode".equals(parameter)) {
         int repopulateExpBuilderIdx = 1;
         taskList = getTaskList(newForm);
         task = getTask(newForm, errors, taskList);
         modifyExpressions(newForm, taskList, task, errors, true);
         populateInternal(newForm, task, taskList);
         populateExpressionBuilder(newForm, errors, request, task);
         if (errors.isEmpty()) {
            super.saveTask(newForm, errors, request, taskList, task);
         }
      } else if ("delete".equals(parameter)) {
         delete(newForm, errors);
      } else if ("enable".equals(parameter)) {
         enable(true, newForm, errors);
      } else if ("disable".equals(parameter)) {
         enable(false, newForm, errors);
      }
      // The parent action runs for every parameter, including unrecognised ones.
      return super.execute(mapping, form, request, response);
   }

   private void delete(TaskConvertXmlNodeForm form, ActionErrors errors) {
      try {
         TaskList list = getTaskList(form);
         ConvertXmlNode task = (ConvertXmlNode)getTask(form, errors, list);
         String[] selected = form.getSelectedFilters();
         // The TreeSet collects selected positions; a non-numeric entry makes the Integer
         // constructor throw, which the catch below turns into an error.
         Set<Integer> indexes = new TreeSet<Integer>();
         List<ConvertValueHeaderFilter> filters = task.getHeaderFilters();
         List<ConvertValueHeaderFilter> newEncryptedHeaders = new ArrayList<ConvertValueHeaderFilter>(filters.size());
         TaskListManager manager = TaskListManager.getInstance();

         // With nothing selected, an error is recorded and the task is left unmodified.
         if(selected == null || selected.length == 0) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
            return;
         }

         for (String index : selected) {
            indexes.add(new Integer(index));
         }

         // Filters whose position is not selected are kept in order. For example, with four
         // filters and selection {"1","3"}, filters 0 and 2 remain; selected positions beyond the
         // list are ignored.
         for (int i = 0; i < filters.size(); i++) {
            if (!indexes.contains(i)) {
               newEncryptedHeaders.add(filters.get(i));
            }
         }

         task.setHeaderFilters(newEncryptedHeaders);
         manager.modifyTask(task);
      } catch (Exception e) {
         WebUtils.addError(errors, e);
      }
   }

   private void enable(boolean enable, TaskConvertXmlNodeForm form, ActionErrors errors) {
      try {
         TaskList list = getTaskList(form);
         ConvertXmlNode task = (ConvertXmlNode)getTask(form, errors, list);
         String[] selected = form.getSelectedFilters();
         List<ConvertValueHeaderFilter> filters = task.getHeaderFilters();
         TaskListManager manager = TaskListManager.getInstance();

         if(selected == null || selected.length == 0) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
            return;
         }

         // Each selected position is parsed and used to index the filter list; a non-numeric or
         // out-of-range entry throws, and the catch below records it before modifyTask is reached.
         for(String index : selected) {
            filters.get(Integer.parseInt(index)).setEnabled(enable);
         }

         task.setHeaderFilters(filters);
         manager.modifyTask(task);
      } catch (Exception e) {
         WebUtils.addError(errors, e);
      }
   }

   private void addElements(TaskConvertXmlNodeForm form, ActionErrors errors, HttpServletRequest request) {
      try {
         // A null document means nothing is added to the expression list.
         byte[] document = processDocument(form, errors, request);

         if (document != null) {
            List<XPath> xPaths = getSelectedXPaths(form, document);
            List<XmlChooserForm.XPathElement> list = form.getExpressionList();

            // Each selected XPath is appended to the form's expression list as a MapXPathElement
            // with its namespaces, so modifyExpressions can later turn it into a task XPath.
            for (XPath xPath : xPaths) {
               String value = xPath.getXPath();
               list.add(new TaskConvertXmlNodeForm.MapXPathElement(value, xPath.getNamespaces()));
            }
         }
      } catch (Exception ex) {
         WebUtils.addError(errors, ex);
      }
   }

   private void modifyExpressions(TaskConvertXmlNodeForm form, TaskList list, AbstractTask task,
                                  ActionErrors errors, boolean remove) {
      try {
         // When the validated selection comes back null, the method returns without touching the
         // task.
         List<String> selectedElements = TaskIdentifyAction.getValidatedSelected(errors, remove, form);

         if (selectedElements == null) {
            return;
         }
         // With no task list supplied, the task is looked up again from the form.
         if (list == null) {
            task = getTask(form, errors, getTaskList(form));
         }

         ConvertXmlNode convertTask = (ConvertXmlNode)task;
         List<XPath> newXPaths = new ArrayList<XPath>();
         List<XmlChooserForm.XPathElement> expressionList = form.getExpressionList();

         // In save mode (remove false) every row is kept. In remove mode, rows whose index string
         // was selected are dropped. Rows with a blank XPath are always discarded. For example,
         // rows ["/a", "", "/b"] with selection ["0"] in remove mode leave only "/b".
         for (int idx = 0; idx < expressionList.size(); idx++) {
            if (!remove || !selectedElements.contains(String.valueOf(idx))) {
               XmlChooserForm.XPathElement bean = expressionList.get(idx);
               String value = bean.getXPath();
               Map<String, String> nsMap = bean.getNamespaces();

               if (!StringUtils.isBlank(value)) {
                  newXPaths.add(new XPath(value, nsMap));
               }
            }
         }
         convertTask.setXPaths(newXPaths.toArray(new XPath[0]));
      } catch (Exception ex) {
         WebUtils.addError(errors, ex);
      }
   }

   /**
    * Populates the bean to bind to the table in the JSP.
    */
   protected void populateExpressionTable(XmlChooserForm form, XPath[] xPaths) {
      List<XmlChooserForm.XPathElement> expressionList = new ArrayList<XmlChooserForm.XPathElement>(xPaths.length);

      for (XPath path : xPaths) {
         expressionList.add(new XmlChooserForm.XPathElement(path.getXPath(), path.getNamespaces()));
      }

      // Rows are sorted by XPath before the blank row is appended, so in advanced mode the empty
      // input row always stays last.
      WebUtils.sortByProperty(expressionList, XmlChooserForm.XPathElement.class, "xPath", true);
      if (isAdvancedXpath()) {
         expressionList.add(new XmlChooserForm.XPathElement("", new HashMap<String, String>()));
      }
      form.setExpressionList(expressionList);
   }

   /**
    * Returns true if the node can be selected.  Disallows the Envelope and Body elements.
    */
   protected boolean isSelectable(Node node) {
      String namespaceUri = node.getNamespaceURI();
      String localName = node.getLocalName();

      // Envelope and Body are refused only in the SOAP 1.1 or 1.2 namespace; elements with those
      // local names in any other namespace stay selectable.
      if ("Envelope".equals(localName) || "Body".equals(localName)) {
         return !(SoapMessage.soapNamespace.equals(namespaceUri) || SoapMessage.soap12Namespace.equals(namespaceUri));
      }

      return true;
   }

   /**
    * If it's a node, invokes isSelectable(Node).  Otherwise returns true.
    */
   @Override
   @SuppressWarnings({"RedundantIfStatement"})
   protected boolean isSelectable(Object object) {
      if (object instanceof Node) {
         return isSelectable((Node)object);
      } else {
         return true;
      }
   }

   @Override
   protected void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList list,
                           AbstractTask task) throws Exception {
      TaskConvertXmlNodeForm convertForm = (TaskConvertXmlNodeForm)form;
      ConvertXmlNode convertTask = (ConvertXmlNode)task;
      // Enum.valueOf throws if the form's operation string is null or not a constant name, and the
      // exception propagates out of saveTask.
      ConvertXmlNode.Operation operation = ConvertXmlNode.Operation.valueOf(convertForm.getOperation());
      ConvertXmlNode.Encoder encoder = null;

      if (!StringUtils.isEmpty(convertForm.getEncoder())) {
         encoder = ENCODERS.get(convertForm.getEncoder());
      }
      // An empty or unrecognised encoder name falls back to BASE64.
      if (encoder == null) {
         encoder = ConvertXmlNode.Encoder.BASE64;
      }

      String charset = convertForm.getCharsetEncoder();

      // When no charset is given, the task keeps its current charset encoder.
      if (!StringUtils.isEmpty(charset)) {
         convertTask.setCharsetEncoder(ConvertXmlNode.CharsetEncoding.getByEncoding(charset));
      }

      // Newly chosen nodes must be added to the expression list before modifyExpressions rebuilds
      // the XPaths below, or they would be left out of the saved task.
      addElements(convertForm, errors, request);

      convertTask.setOperation(operation);
      convertTask.setEncoder(encoder);

      // Operations not listed here store no extra settings.
      switch(operation) {
         case PSEUDONYM:
         case DECRYPT:
         case ENCRYPT:
            saveEncryption(convertForm, convertTask, errors);
            break;
         case PARENT:
         case SPLIT:
         case AGGREGATE:
            saveDelimiter(convertForm, convertTask, errors);
            break;
         case DIGEST:
            try {
               convertTask.setDigestAlgorithm(convertForm.getDigestAlgorithm());
            }
            catch (ValidationException ex) {
               WebUtils.addError(errors, "digestAlgorithm", ex);
            }
            break;
         case SIGN:
            convertTask.setSignaturePolicy(convertForm.getSignaturePolicy());
            break;
      }

      // SPLIT, AGGREGATE and PARENT already stored a delimiter above. The other operations need
      // one only when multiple values are enabled; ENCRYPT with multiple values, for example, then
      // requires a delimiter.
      if (operation != ConvertXmlNode.Operation.SPLIT
              && operation != ConvertXmlNode.Operation.AGGREGATE
              && operation != ConvertXmlNode.Operation.PARENT ) {
         boolean multipleValues = convertForm.isMultipleValues();
         convertTask.setMultipleValues(multipleValues);
         if (multipleValues) {
            saveDelimiter(convertForm, convertTask, errors);
         }
      }

      modifyExpressions(convertForm, list, task, errors, false);
      // The parent save runs after every field is set. If errors were recorded, the expression
      // builder is rebuilt so the page can be redisplayed with its node tree.
      super.saveTask(form, errors, request, list, task);

      if (!errors.isEmpty()) {
         populateExpressionBuilder(convertForm, errors, request, task);
      }
   }

   private static void saveEncryption(TaskConvertXmlNodeForm form, ConvertXmlNode task, ActionErrors errors) {
      SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();
      ConvertXmlNode.Operation operation = task.getOperation();
      String policyName;

      // DECRYPT uses the decryption policy field; ENCRYPT and PSEUDONYM both use the encryption
      // policy field.
      if (operation == ConvertXmlNode.Operation.DECRYPT) {
         policyName = form.getDecryptionPolicy();
         task.setDecryptionPolicy(policyName);
      } else {
         policyName = form.getEncryptionPolicy();
         task.setEncryptionPolicy(policyName);
      }

      boolean noPolicySelected = StringUtils.isEmpty(policyName);
      String algorithm = null;

      // PSEUDONYM always sets the digest to SHA-256, and uses AES-256 when no policy is chosen.
      // Its repeatable flag is left unchanged.
      if (operation == ConvertXmlNode.Operation.PSEUDONYM) {
         if (noPolicySelected) {
            algorithm = "AES-256";
         }
         try {
            task.setDigestAlgorithm("SHA-256");
         }
         catch (ValidationException ex) {  // ignored
         }
      } else {
         // Without a policy, the algorithm comes from the form. With a policy, it is the policy's
         // key wrapping algorithm, checked against the repeatable setting. If the named policy is
         // not found, the algorithm stays null.
         boolean repeatable = form.isRepeatable();
         if (noPolicySelected) {
            algorithm = form.getEncryptionAlgorithm();
         } else if (operation == ConvertXmlNode.Operation.ENCRYPT) {
            EncryptionPolicy encPolicy = policyManager.getEncryptionPolicy(policyName);

            if (encPolicy != null) {
               algorithm = encPolicy.getKeyWrappingAlgorithm();
               checkRepeatable(repeatable, algorithm, errors);
            }
         } else {
            DecryptionPolicy decPolicy = policyManager.getDecryptionPolicy(policyName);
            if (decPolicy != null) {
               algorithm = decPolicy.getKeyWrappingAlgorithm();
               checkRepeatable(repeatable, algorithm, errors);
            }
         }
         task.setRepeatable(repeatable);
      }

      // With no policy, a trimmed non-empty symmetric key is required. The required key length is
      // derived from the algorithm's cipher URI, and the 3DES key adjustment happens before the
      // length check.
      if (noPolicySelected) {
         String symmetricKey = StringUtils.trimToNull(form.getSymmetricKey());

         if (StringUtils.isEmpty(symmetricKey)) {
            errors.add("symmetricKey", new ActionMessage("common.error.required"));
         } else {
            try  {
               task.setEncryptionAlgorithm(algorithm);
            } catch (ValidationException e) {
               WebUtils.addError(errors, "encryptionAlgorithm", e);
            }
            String cipherUri = SecurityPolicyManager.getCipherUri(algorithm);
            int requiredKeyLength = JCEMapper.getKeyLengthFromURI(cipherUri);

            symmetricKey = KeyGenerationUtil.adjust3DesKey(symmetricKey, algorithm);

            if (KeyGenerationUtil.hasInvalidKeyLength(requiredKeyLength, symmetricKey)) {
               String[] params = new String[]{Integer.toString(requiredKeyLength)};
               errors.add("symmetricKey", new ActionMessage("xmlEncryption.error.badKeyLength", params));
            } else {
               task.setSymmetricKey(symmetricKey);
            }
         }
      } else {
         // a policy is selected, so no symmetric key is kept
         task.setSymmetricKey("");
      }
   }

   private static void checkRepeatable(boolean repeatable, String algorithm, ActionErrors errors) {
      // Repeatable output is rejected for the RSA and RSA-OAEP key wrapping algorithms. This only
      // records an error; the flag itself was already passed to the task by the caller.
      if (repeatable && ("RSA".equals(algorithm) || "RSA-OAEP".equals(algorithm))) {
         errors.add("repeatable", new ActionMessage("taskConvertValue.error.rsaNotRepeatable"));
      }
   }

   private static void saveDelimiter(TaskConvertXmlNodeForm form, ConvertXmlNode task, ActionErrors errors) {
      String delimiter = form.getDelimiter();

      // An empty delimiter records a required-field error and leaves the task's previous delimiter
      // in place.
      if (StringUtils.isEmpty(delimiter)) {
         errors.add("delimiter", new ActionMessage("common.error.required"));
      } else {
         task.setDelimiter(delimiter);
      }
   }

   @Override
   protected void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task,
                               TaskList list) throws Exception {
      TaskConvertXmlNodeForm taskForm = (TaskConvertXmlNodeForm)form;
      ConvertXmlNode convertTask = (ConvertXmlNode)task;

      // The operation is written with name(), matching the valueOf lookup in saveTask, and the
      // encoder with toString(), matching the ENCODERS keys.
      taskForm.setOperation(convertTask.getOperation().name());
      taskForm.setEncoder(convertTask.getEncoder().toString());
      taskForm.setEncryptionPolicy(convertTask.getEncryptionPolicy());
      taskForm.setDecryptionPolicy(convertTask.getDecryptionPolicy());
      taskForm.setEncryptionAlgorithm(convertTask.getEncryptionAlgorithm());
      taskForm.setSymmetricKey(convertTask.getSymmetricKey());
      taskForm.setRepeatable(convertTask.isRepeatable());
      taskForm.setDigestAlgorithm(convertTask.getDigestAlgorithm());
      taskForm.setSignaturePolicy(convertTask.getSignaturePolicy());
      taskForm.setMultipleValues(convertTask.isMultipleValues());
      taskForm.setDelimiter(convertTask.getDelimiter());
      taskForm.setCharsetEncoder(convertTask.getCharsetEncoder().getEncoding());

      populateExpressionBuilder(form, errors, request, task);
      populateHeaderTable(convertTask, taskForm);
   }

   @Override
   protected void populateDropdowns(TaskForm form) {
      TaskConvertXmlNodeForm convertForm = (TaskConvertXmlNodeForm)form;
      List<XmlChooserForm.Policy> encPolicyDropdown = TaskEncryptAction.getDropdown(getEncryptionPolicies());
      List<XmlChooserForm.Policy> decPolicyDropdown = TaskDecryptAction.getDropdown(getDecryptionPolicies());
      List<String> digestDropdown = new ArrayList<>(SecurityPolicyManager.getDigestAlgorithms());
      List<XmlChooserForm.Policy> sigPolicyDropdown = TaskSignAction.getDropdown(getSignaturePolicies());

      WebUtils.sortByProperty(encPolicyDropdown, XmlChooserForm.Policy.class, "displayName", true);
      WebUtils.sortByProperty(decPolicyDropdown, XmlChooserForm.Policy.class, "displayName", true);
      WebUtils.sortByProperty(sigPolicyDropdown, XmlChooserForm.Policy.class, "displayName", true);

      // The empty "none" policy option and the symmetric algorithm list appear only when the form
      // already holds a symmetric key. The option is inserted at index 0 after sorting, so it
      // stays first, and its empty value is what saveEncryption treats as no policy selected.
      if (!StringUtils.isEmpty(convertForm.getSymmetricKey())) {
         List<String> symmetricDropdown = new ArrayList<String>(SecurityPolicyManager.getSymmetricAlgorithms());
         String none = WebUtils.lookupMessage("common.option.none");

         encPolicyDropdown.add(0, new XmlChooserForm.Policy("", none));
         decPolicyDropdown.add(0, new XmlChooserForm.Policy("", none));
         convertForm.setEncryptionDropdown(symmetricDropdown);
      }

      convertForm.setEncPolicyDropdown(encPolicyDropdown);
      convertForm.setDecPolicyDropdown(decPolicyDropdown);
      convertForm.setDigestDropdown(digestDropdown);
      convertForm.setSigPolicyDropdown(sigPolicyDropdown);
      convertForm.setEncoderDropdown(ENCODER_NAMES);
   }

   private static EncryptionPolicy[] getEncryptionPolicies() {
      return SecurityPolicyManager.getInstance().getEncryptionPolicies();
   }

   private static DecryptionPolicy[] getDecryptionPolicies() {
      DecryptionPolicy[] policies = SecurityPolicyManager.getInstance().getDecryptionPolicies();
      List<DecryptionPolicy> dropdown = new ArrayList<DecryptionPolicy>();

      // Decryption policies that allow any algorithm or any key wrapping algorithm are left out of
      // the dropdown.
      for (DecryptionPolicy policy : policies) {
         if (policy.isAllowAnyAlgorithm() || policy.isAllowAnyKeyWrappingAlgorithm()) {
            continue;
         }
         dropdown.add(policy);
      }

      return dropdown.toArray(new DecryptionPolicy[]{});
   }

   private static SignaturePolicy[] getSignaturePolicies() {
      return SecurityPolicyManager.getInstance().getSignatureAndMacPolicies();
   }

   private void populateHeaderTable(ConvertXmlNode task, TaskConvertXmlNodeForm form) {
      // A null task leaves the form's header rows unchanged. Rows are built in the task's filter
      // order, so their positions match the indexes that delete and enable act on.
      if (task != null) {
         List<ConvertValueHeaderFilter> filters = task.getHeaderFilters();
         List<TaskConvertXmlNodeForm.HeaderFilter> newForms = new ArrayList<TaskConvertXmlNodeForm.HeaderFilter>();
         for (ConvertValueHeaderFilter filter : filters) {
            TaskConvertXmlNodeForm.HeaderFilter headerForm = new TaskConvertXmlNodeForm.HeaderFilter();
            headerForm.setFilterType(filter.getFilterType().toString());
            headerForm.setHeaderName(filter.getHeaderName());
            headerForm.setEnabled(filter.isEnabled());
            newForms.add(headerForm);
         }
         form.setHeaderFilters(newForms);
      }
   }

   private void populateExpressionBuilder(TaskForm form, ActionErrors errors, HttpServletRequest request,
                                          AbstractTask task) throws Exception {
      TaskConvertXmlNodeForm convertForm = (TaskConvertXmlNodeForm)form;

      // When no task is passed in, it is loaded from the form; if none is found, an empty XPath
      // array is used.
      if (task == null) {
         TaskList list = getTaskList(convertForm);
         task = getTask(convertForm, errors, list);
      }
      ConvertXmlNode convertTask = (ConvertXmlNode)task;

      XPath[] xpaths = new XPath[] {};
      if (convertTask != null) {
         xpaths = convertTask.getXPaths();
      }
      populateNodeTask(convertForm, processDocument(convertForm, errors, request), xpaths, errors);
      populateExpressionTable(convertForm, xpaths);
   }

   @Override
   protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
      // A new task starts with the ConvertXmlNode defaults; saveTask fills in its fields
      // afterwards.
      return new ConvertXmlNode();
   }
}
