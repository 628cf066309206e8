/*
 * Backs the web pages that add or edit one task in a task list, and supplies the catalog of task
 * types those pages offer. When the class is first loaded, a static initializer builds nine
 * category lists of Task descriptors, each pairing a task's name with an action path, a message
 * key and an optional license feature, and sorts each list by name. These lists are static and
 * shared by every form instance, while the instance fields hold the state of the one task being
 * edited: names, position, error handling, the document and task-list details. Licensing is
 * decided in two ways: most gated entries stay listed and answer isLicensed when asked, but one
 * entry is left out entirely at load time if its feature is missing.
 */
package com.ralreza.web.forms;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.process.task.Abort;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.AddXmlNode;
import com.ralreza.server.process.task.Alert;
import com.ralreza.server.process.task.Archive;
import com.ralreza.server.process.task.As2;
import com.ralreza.server.process.task.Cache;
import com.ralreza.server.process.task.ConvertCopybook;
import com.ralreza.server.process.task.ConvertCsv;
import com.ralreza.server.process.task.ConvertXmlNode;
import com.ralreza.server.process.task.Decryption;
import com.ralreza.server.process.task.Delay;
import com.ralreza.server.process.task.DisplayWsdlsUris;
import com.ralreza.server.process.task.Ebms;
import com.ralreza.server.process.task.Encryption;
import com.ralreza.server.process.task.EnrichMessage;
import com.ralreza.server.process.task.ExecuteJavaScript;
import com.ralreza.server.process.task.ForLoop;
import com.ralreza.server.process.task.GeneratePassword;
import com.ralreza.server.process.task.GenerateQRCode;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.IpACL;
import com.ralreza.server.process.task.Json;
import com.ralreza.server.process.task.JweEncryptionTask;
import com.ralreza.server.process.task.Log;
import com.ralreza.server.process.task.LogTransactionProperties;
import com.ralreza.server.process.task.Logout;
import com.ralreza.server.process.task.MapToDoc;
import com.ralreza.server.process.task.MapXml;
import com.ralreza.server.process.task.MappingTable;
import com.ralreza.server.process.task.Match;
import com.ralreza.server.process.task.Pgp;
import com.ralreza.server.process.task.ProcessAttachments;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.QueryDataSource;
import com.ralreza.server.process.task.QueryLdap;
import com.ralreza.server.process.task.ReceiveConfirmation;
import com.ralreza.server.process.task.Redirect;
import com.ralreza.server.process.task.RemoveHeader;
import com.ralreza.server.process.task.RemoveWss;
import com.ralreza.server.process.task.RemoveXmlNode;
import com.ralreza.server.process.task.ReplaceDocument;
import com.ralreza.server.process.task.Route;
import com.ralreza.server.process.task.Saml;
import com.ralreza.server.process.task.SendConfirmation;
import com.ralreza.server.process.task.Signature;
import com.ralreza.server.process.task.SoapConverter;
import com.ralreza.server.process.task.SpectrumSender;
import com.ralreza.server.process.task.Transformation;
import com.ralreza.server.process.task.ValidateBankline;
import com.ralreza.server.process.task.ValidateJson;
import com.ralreza.server.process.task.ValidateTOTP;
import com.ralreza.server.process.task.ValidateX509;
import com.ralreza.server.process.task.Validation;
import com.ralreza.server.process.task.Verification;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.task.WSSecureConversation;
import com.ralreza.server.process.task.WSSecurity;
import com.ralreza.server.process.task.Xkms;
import com.ralreza.server.process.task.Zip;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class TaskForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    /**
     * The nine category lists are filled only inside the static initializer below and never
     * copied; their getters hand out these same objects, so any change a caller makes to one is
     * seen by every form instance from then on.
     */
    private static final List<Task> CONDITIONAL_IDENTIFICATION = new LinkedList<Task>();
    private static final List<Task> USER_ID_AND_ACCESS_CONTROL = new LinkedList<Task>();
    private static final List<Task> CREDENTIAL_GENERATION = new LinkedList<Task>();
    private static final List<Task> MEDIATION_AND_TRANSFORMATION = new LinkedList<Task>();
    private static final List<Task> FLOW_CONTROL = new LinkedList<Task>();
    private static final List<Task> VALIDATION_AND_CONFORMANCE = new LinkedList<Task>();
    private static final List<Task> SECURITY_PROCESSING = new LinkedList<Task>();
    private static final List<Task> ATTRIBUTE_MAPPING = new LinkedList<Task>();
    private static final List<Task> LOGGING_AND_ARCHIVING = new LinkedList<Task>();

    static {
        // Conditional identification tasks
        Task task = createTask(new Identify(), "newTaskIdentify.do", "taskNew.identify");
        // Only this entry has its identify flag set; the flag lives on the shared Task object, so
        // it is the same for every form that lists it.
        task.setIdentify(true);
        CONDITIONAL_IDENTIFICATION.add(task);
        // Each category is sorted by the Task name property after it is filled, so the order of
        // the add calls does not decide display order; the names come from each task's
        // getTaskName. Sorting this one-element list leaves it as it is.
        WebUtils.sortByProperty(CONDITIONAL_IDENTIFICATION, Task.class, "name", true);

        // Identity and access control tasks
        LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();
        // The license manager fetched above is read only once in this block, by the data-source
        // query check in the attribute-mapping group; every other gated entry defers its check to
        // Task.isLicensed.
        USER_ID_AND_ACCESS_CONTROL.add(createTask(
                new Identity(), "newTaskIdentity.do", "taskNew.identity"));
        USER_ID_AND_ACCESS_CONTROL.add(createTask(
                new Logout(), "newTaskLogout.do", "taskNew.logout"));
        USER_ID_AND_ACCESS_CONTROL.add(createTask(
                new IpACL(), "newTaskIpFilter.do", "taskNew.ipACL"));
        WebUtils.sortByProperty(USER_ID_AND_ACCESS_CONTROL, Task.class, "name", true);

        // Credential generation tasks
        CREDENTIAL_GENERATION.add(createTask(
                new Saml(), "newTaskSaml.do", "taskNew.saml"));
        CREDENTIAL_GENERATION.add(createTask(
                new WSSecurity(), "newTaskWss.do", "taskNew.wss"));
        CREDENTIAL_GENERATION.add(createTask(
                new GeneratePassword(), "newTaskGeneratePassword.do", "taskNew.generatePassword"));
        // The action string is stored verbatim, so this entry keeps an absolute path while most
        // others keep a relative name ending in .do; the same holds for the TOTP validation entry.
        CREDENTIAL_GENERATION.add(createTask(
                new GenerateQRCode(), "/webadmin/task/generateQRCode", "taskNew.generateQRCode"));
        WebUtils.sortByProperty(CREDENTIAL_GENERATION, Task.class, "name", true);

        // Mediation and Transformation tasks
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new As2(), "newTaskAs2.do", "taskNew.as2"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new AddXmlNode(), "newTaskAddXmlNode.do", "taskNew.addXml"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new ConvertCsv(), "newTaskConvertCsv.do", "taskNew.convertCsv"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new Json(), "newTaskJson.do", "taskNew.json"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new SoapConverter(), "newTaskSoapConverter.do", "taskNew.soapConverter"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new ConvertXmlNode(), "newTaskConvertXmlNode.do", "taskNew.xmlNode"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new Ebms(), "newTaskEbms.do", "taskNew.ebms"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new ProcessAttachments(), "newTaskProcessAttachments.do", "taskNew.processAtts"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new EnrichMessage(), "newTaskEnrichMessage.do", "taskNew.enrich"));
        // Passing a Feature does not remove the entry when the license lacks it; the entry is
        // always listed, and isLicensed on the Task asks the license manager each time it is
        // called, so here it returns whatever supportsFeature(Feature.JAVASCRIPT) returns at that
        // moment.
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new ExecuteJavaScript(), "newTaskExecuteJS.do", "taskNew.executeJavaScript", Feature.JAVASCRIPT));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new ReplaceDocument(), "newTaskReplaceDocument.do", "taskNew.replaceDocument"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new RemoveHeader(), "newTaskRemoveHeader.do", "taskNew.removeHeader"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new RemoveWss(), "newTaskRemoveWss.do", "taskNew.removeWss"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new RemoveXmlNode(), "newTaskRemoveXmlNode.do", "taskNew.removeXmlNode"));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new SpectrumSender(), "newTaskSpectrumSender.do", "taskNew.spectrumSender", Feature.SPECTRUM));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new Transformation(), "newTaskTransform.do", "taskNew.transform", Feature.TRANSFORMATION));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new Zip(), "newTaskZip.do", "taskNew.zip", Feature.ZIP));
        MEDIATION_AND_TRANSFORMATION.add(createTask(
                new ConvertCopybook(), "newTaskConvertCopybook.do", "taskNew.convertCopybook"));
        WebUtils.sortByProperty(MEDIATION_AND_TRANSFORMATION, Task.class, "name", true);

        // Flow control tasks
        FLOW_CONTROL.add(createTask(
                new Abort(), "newTaskAbort.do", "taskNew.abort"));
        FLOW_CONTROL.add(createTask(
                new Cache(), "newTaskCache.do", "taskNew.cache", Feature.CACHE));
        FLOW_CONTROL.add(createTask(
                new Delay(), "newTaskDelay.do", "taskNew.delay"));
        FLOW_CONTROL.add(createTask(
                new ForLoop(), "newTaskForLoop.do", "taskNew.forLoop"));
        FLOW_CONTROL.add(createTask(
                new Redirect(), "newTaskRedirect.do", "taskNew.redirect"));
        FLOW_CONTROL.add(createTask(
                new Route(), "newTaskRoute.do", "taskNew.route"));
        FLOW_CONTROL.add(createTask(
                new WSAddressing(), "newTaskWsa.do", "taskNew.wsAddressing"));
        WebUtils.sortByProperty(FLOW_CONTROL, Task.class, "name", true);

        // Validation and conformance tasks
        VALIDATION_AND_CONFORMANCE.add(createTask(
                new Validation(), "newTaskValidate.do", "taskNew.validation", Feature.VALIDATION));
        VALIDATION_AND_CONFORMANCE.add(createTask(
                new ValidateJson(), "newTaskValidateJson.do", "taskNew.validateJson"));
        VALIDATION_AND_CONFORMANCE.add(createTask(
                new ValidateX509(), "newTaskX509.do", "taskNew.validateX509", Feature.XML_SECURITY));
        VALIDATION_AND_CONFORMANCE.add(createTask(
                new ValidateBankline(), "newTaskValidateBankline.do", "taskNew.validateBankline", Feature.BANKLINE));
        VALIDATION_AND_CONFORMANCE.add(createTask(
                new ValidateTOTP(), "/webadmin/task/validateTOTP", "taskNew.validateTOTP"));
        WebUtils.sortByProperty(VALIDATION_AND_CONFORMANCE, Task.class, "name", true);

        // Security processing tasks
        SECURITY_PROCESSING.add(createTask(
                new Decryption(), "newTaskDecrypt.do", "taskNew.decryption", Feature.XML_SECURITY));
        SECURITY_PROCESSING.add(createTask(
                new Encryption(), "newTaskEncrypt.do", "taskNew.encryption", Feature.XML_SECURITY));
        SECURITY_PROCESSING.add(createTask(
                new JweEncryptionTask(), "newTaskJweEncryption.do", "taskNew.jweEncryption"));
        SECURITY_PROCESSING.add(createTask(
                new Pgp(), "newTaskPgp.do", "taskNew.pgp"));
        SECURITY_PROCESSING.add(createTask(
                new Match(), "newTaskMatch.do", "taskNew.match"));
        SECURITY_PROCESSING.add(createTask(
                new ReceiveConfirmation(), "newTaskRecvConf.do", "taskNew.recvConf"));
        SECURITY_PROCESSING.add(createTask(
                new SendConfirmation(), "newTaskSendConf.do", "taskNew.sendConf"));
        SECURITY_PROCESSING.add(createTask(
                new Signature(), "newTaskSign.do", "taskNew.sign", Feature.XML_SECURITY));
        SECURITY_PROCESSING.add(createTask(
                new Verification(), "newTaskVerify.do", "taskNew.verify", Feature.XML_SECURITY));
        SECURITY_PROCESSING.add(createTask(
                new VirusScan(), "newTaskVirus.do", "taskNew.virusScan"));
        SECURITY_PROCESSING.add(createTask(
                new WSSecureConversation(), "newTaskWssc.do", "taskNew.wssConversation", Feature.WS_SECURE_CONVERSATION));
        SECURITY_PROCESSING.add(createTask(
                new Xkms(), "newTaskXkms.do", "taskNew.xkms", Feature.XML_SECURITY));
        WebUtils.sortByProperty(SECURITY_PROCESSING, Task.class, "name", true);

        // attribute Mapping Tasks
        ATTRIBUTE_MAPPING.add(createTask(
                new MapToDoc(), "newTaskMapToDoc.do", "taskNew.mapToDoc"));
        ATTRIBUTE_MAPPING.add(createTask(
                new MapXml(), "newTaskMap.do", "taskNew.mapXml"));
        ATTRIBUTE_MAPPING.add(createTask(
                new ProtocolHeaderMapper(), "newTaskHeaderMapper.do", "taskNew.mapHeaders"));
        ATTRIBUTE_MAPPING.add(createTask(
                new MappingTable(), "newTaskMappingTable.do", "taskNew.mappingTable"));
        // Unlike the feature-tagged entries, this check runs once when the class is initialized:
        // without the ARCHIVING feature at that moment the query-data-source entry is absent from
        // the list, and a later license change does not add it back. The Task itself carries no
        // feature, so isLicensed on it returns true.
        if (licenseManager.supportsFeature(Feature.ARCHIVING)) {
            ATTRIBUTE_MAPPING.add(createTask(
                    new QueryDataSource(), "newTaskQueryDb.do", "taskNew.queryDb"));
        }      
        ATTRIBUTE_MAPPING.add(createTask(
                new QueryLdap(), "newTaskQueryLdap.do", "taskNew.queryLdap"));
        WebUtils.sortByProperty(ATTRIBUTE_MAPPING, Task.class, "name", true);

        // Logging and archiving tasks
        LOGGING_AND_ARCHIVING.add(createTask(
                new Alert(), "newTaskAlert.do", "taskNew.alert"));
        // Archive shares the ARCHIVING feature with the data-source entry above but is always
        // listed, relying on isLicensed instead of being left out.
        LOGGING_AND_ARCHIVING.add(createTask(
                new Archive(), "newTaskArchive.do", "taskNew.archive", Feature.ARCHIVING));
        LOGGING_AND_ARCHIVING.add(createTask(
                new DisplayWsdlsUris(), "newTaskDisplayWsdlsUris.do", "taskNew.displayUris"));
        LOGGING_AND_ARCHIVING.add(createTask(
                new Log(), "newTaskLog.do", "taskNew.log"));
        LOGGING_AND_ARCHIVING.add(createTask(
                new LogTransactionProperties(), "newTaskLogTransactionProperties.do", "taskNew.logTransactionProperties"));
        WebUtils.sortByProperty(LOGGING_AND_ARCHIVING, Task.class, "name", true);
    }

    /**
     * The three-argument form passes a null feature, which makes isLicensed return true for that
     * entry. Only the task's name is taken from the AbstractTask instance; the instance is not
     * kept.
     */
    private static Task createTask(AbstractTask task, String action, String key) {
        return createTask(task, action, key, null);
    }

    private static Task createTask(AbstractTask task, String action, String key, Feature feature) {
        return new Task(task.getTaskName(), action, key, feature);
    }

    /**
     * Returns the task's link with any query string cut off at the first '?':
     * "newTaskLog.do?index=2" gives "newTaskLog.do", and a link without '?' comes back unchanged.
     * A null link makes the contains call throw NullPointerException.
     */
    public static String getAction(AbstractTask task) {
        String link = task.getLink();
        if (link.contains("?")) {
            return link.substring(0, link.indexOf('?'));
        } else {
            return link;
        }
    }

    /**
     * Per-instance state for the task being edited; unlike the static lists above, these values
     * belong to one form object. The int fields default to 0 and the references to null until a
     * setter runs.
     */
    private String _taskReferenceName;
    private String _taskDisplayName;
    private int _index;
    private int _onError;
    private String _strErrorTemplate;
    private List<String> _errorTemplateDropdown;
    private String _taskType;
    private boolean _isNew;
    /**
     * Without a leading underscore, unlike its neighbours; the bean property name is still
     * "selected" through its getter and setter, which is the name Struts uses when it fills the
     * form from request parameters.
     */
    private String[] selected;

    /**
     * The byte array is stored and returned by reference, with no copy on either side.
     */
    private byte[] _document;
    private boolean _processedDocument;
    private String _referenceName;
    private String _displayName;
    private boolean _hasIdentifyTask;

    public String getTaskDisplayName() {
        return _taskDisplayName;
    }

    public void setTaskDisplayName(String taskDisplayName) {
        _taskDisplayName = taskDisplayName;
    }

    public String getTaskReferenceName() {
        return _taskReferenceName;
    }

    public void setTaskReferenceName(String taskReferenceName) {
        _taskReferenceName = taskReferenceName;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }

    public String getTaskType() {
        return _taskType;
    }

    public void setTaskType(String taskType) {
        _taskType = taskType;
    }

    public int getOnError() {
        return _onError;
    }

    public void setOnError(int onError) {
        _onError = onError;
    }

    public String getErrorTemplateName() {
        return _strErrorTemplate;
    }

    /**
     * A null argument is ignored, so the previous value stays: with "default" already set, calling
     * this with null leaves "default" in place. As a result, this setter cannot clear the template
     * name back to null once it has a value.
     */
    public void setErrorTemplateName(String templateName) {
        if (templateName != null) {
            _strErrorTemplate = templateName;
        }
    }

    public List<String> getErrorTemplateDropdown() {
        return _errorTemplateDropdown;
    }

    public void setErrorTemplateDropdown(List<String> errorTemplateDropdown) {
        _errorTemplateDropdown = errorTemplateDropdown;
    }

    /**
     * Together with setNew this forms a bean property named "new", read through isNew.
     */
    public boolean isNew() {
        return _isNew;
    }

    public void setNew(boolean isNew) {
        _isNew = isNew;
    }

    public final byte[] getDocument() {
        return _document;
    }

    public final void setDocument(byte[] document) {
        _document = document;
    }

    public final boolean isProcessedDocument() {
        return _processedDocument;
    }

    public final void setProcessedDocument(boolean processedDocument) {
        _processedDocument = processedDocument;
    }

    public final String getTaskListReferenceName() {
        return _referenceName;
    }

    public final void setTaskListReferenceName(String referenceName) {
        _referenceName = referenceName;
    }

    public final String getTaskListDisplayName() {
        return _displayName;
    }

    public final void setTaskListDisplayName(String displayName) {
        _displayName = displayName;
    }

    /**
     * The "is" plus "Has" naming gives a bean property called "hasIdentifyTask".
     */
    public final boolean isHasIdentifyTask() {
        return _hasIdentifyTask;
    }

    public final void setHasIdentifyTask(boolean hasIdentifyTask) {
        _hasIdentifyTask = hasIdentifyTask;
    }

    /**
     * Always returns the shared WebUtils.EMPTY_ACTION_ERRORS, so Struts never rejects input for
     * this form at this level; the enrich-message and loop forms in this package inherit this
     * method without overriding it.
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        return WebUtils.EMPTY_ACTION_ERRORS;
    }

    /**
     * Like the other category getters, returns the static list itself, so views iterate the same
     * shared objects that the static initializer built.
     */
    public List<Task> getConditionalIdentification() {
        return CONDITIONAL_IDENTIFICATION;
    }

    public List<Task> getUserIdentityAndAccessControl() {
        return USER_ID_AND_ACCESS_CONTROL;
    }

    public List<Task> getCredentialGeneration() {
        return CREDENTIAL_GENERATION;
    }

    public List<Task> getMediationAndTransformation() {
        return MEDIATION_AND_TRANSFORMATION;
    }

    public List<Task> getFlowControl() {
        return FLOW_CONTROL;
    }

    public List<Task> getSecurityProcessing() {
        return SECURITY_PROCESSING;
    }

    public List<Task> getValidationAndConformance() {
        return VALIDATION_AND_CONFORMANCE;
    }

    public List<Task> getAttributeMapping() {
        return ATTRIBUTE_MAPPING;
    }

    public List<Task> getLoggingAndArchiving() {
        return LOGGING_AND_ARCHIVING;
    }

    public String[] getSelected() {
        return selected;
    }

    public void setSelected(String[] selected) {
        this.selected = selected;
    }

    /**
     * Describes one entry in a category list: a display name, an action path, a message key, an
     * optional license feature and an id built from the name. Everything is final except the
     * identify flag, so an entry can be shared safely only as long as nobody changes that flag.
     */
    public static class Task {

        private final String _name;
        private final String _key;
        private final String _action;
        private final Feature _feature;
        private final String _id;
        /**
         * Starts false; in this class only the Identify entry sets it to true.
         */
        private boolean _identify;

        public Task(final String name, final String action, final String key) {
            this(name, action, key, null);
        }

        /**
         * Parameters come in the order name, action, key, feature, while the fields are assigned
         * in a different order; callers such as createTask rely on this parameter order, so
         * swapping action and key at a call site would go unnoticed by the compiler because both
         * are Strings.
         */
        public Task(final String name, final String action, final String key, final Feature feature) {
            _name = name;
            _key = key;
            _action = action;
            _feature = feature;
            // replaceAll takes a regex, but "&" has no special meaning there, so every literal '&'
            // is removed from the result of StringUtils.removeAllWhitespace(name). For example, "A&B" becomes "AB".
            _id = StringUtils.removeAllWhitespace(name).replaceAll("&", "");
        }

        public String getName() {
            return _name;
        }

        public String getAction() {
            return _action;
        }

        public String getKey() {
            return _key;
        }

        /**
         * Computed on every call rather than cached: a null feature means licensed, otherwise the
         * answer comes from the license manager the factory returns at that moment, so a change in
         * licensing shows the next time this is called.
         */
        public boolean isLicensed() {
            boolean licensed = true;
            if (_feature != null) {
                licensed = LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(_feature);
            }
            return licensed;
        }

        public boolean isIdentify() {
            return _identify;
        }

        public void setIdentify(boolean identify) {
            _identify = identify;
        }

        /**
         * Because every '&' is removed when the id is built, names that differ only by '&' map to
         * the same id: "A&B" and "AB" both give "AB".
         */
        public String getId() {
            return _id;
        }
    }
}
