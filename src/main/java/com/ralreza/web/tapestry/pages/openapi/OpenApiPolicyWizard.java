/*
 * Walks the user through creating or modifying an OpenAPI policy. The steps are: naming it,
 * choosing how the spec is imported (file, pasted text or URL), optional SSL and credentials for
 * URL fetches, editing the spec, and choosing or creating the listener and remote HTTP policies.
 * Most fields are persisted across the wizard's requests. validateStep runs on each submit and
 * dispatches on the current step, filling the editor text, the policy contents and the listener
 * and remote policy names. extractValues parses the edited spec and derives the remote host, port
 * and SSL settings. At finish, updateManagedObject saves the policy, applies the parsed spec
 * through the importer and turns importer log records into errors and an exception.
 */
package com.ralreza.web.tapestry.pages.openapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.openapi.OpenApiPolicy;
import com.ralreza.server.openapi.OpenApiServer;
import com.ralreza.server.openapi.ServerListReader;
import com.ralreza.server.openapi.OpenApiValidator;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.process.openapi.OpenApiImporter;
import com.ralreza.server.process.openapi.OpenApiException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.wizard.AbstractWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;
import com.ralreza.web.tapestry.components.wizard.step.Import;
import com.ralreza.web.tapestry.data.FileImport;
import com.ralreza.web.tapestry.data.PolicyType;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.LogRecord;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.PageRenderLinkSource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenApiPolicyWizard extends AbstractWizard<OpenApiPolicy> {

    /**
     * File name given to pasted content, which has no name of its own.
     */
    private static final String DEFAULT_FILENAME = "openapi.json";

    @Environmental
    private ValidationTracker _tracker;

    @Property
    private OpenApiPolicy openApiPolicy;

    @Property
    @Persist
    private FileImport fileImport;

    @Property
    @Persist
    private String editorContent;

    @Property
    @Persist
    private String sslInitiationPolicy;

    @Property
    @Persist
    private String username;

    @Property
    @Persist
    private String password;

    /**
     * Not persisted, unlike its neighbours, so it only holds a value within the request that set
     * it. createHttpListenerPolicy falls back to httpListenerPolicy's listener IP when it is null.
     */
    @Property
    private String listenerHost;

    @Property
    @Persist
    private HttpListenerPolicy httpListenerPolicy;

    @Property
    @Persist
    private HttpRemotePolicy httpRemotePolicy;

    @Property
    @Persist
    private String listenerPolicy;

    @Property
    @Persist
    private String remotePolicy;

    @Property
    @Persist
    private PolicyType listenerPolicyType;

    @Property
    @Persist
    private PolicyType remotePolicyType;

    @InjectComponent("form")
    private Form form;

    @Persist
    private String fileName;

    /**
     * Parsed form of the editor text from the SWAGGER_EDITOR step, kept so the import at finish
     * can reuse it without parsing again.
     */
    @Persist
    private OpenApiImporter.ParsedSpec swagger;

    @InjectComponent
    private Import _import;

    /**
     * Upload failure held across the redirect made by onUploadException, so the next activation
     * can show it on the form.
     */
    @Persist
    private FileUploadException _fileUploadException;

    @Inject
    private PageRenderLinkSource pageRenderLinkSource;

    @OnEvent(EventConstants.ACTIVATE)
    void onActivate() {
        // Defaults are created only once per persisted session. The listener's chunking setting
        // comes from the stored user preferences.
        if (httpListenerPolicy == null) {
            UserPreferences userPreferences =
                    UserPreferencesManager.getInstance().getUserPreferences("UserPreferences");
            httpListenerPolicy = new HttpListenerPolicy();
            httpListenerPolicy.setUseChunking(userPreferences.isUseResponseChunkingDefault());
        }

        if (httpRemotePolicy == null) {
            httpRemotePolicy = new HttpRemotePolicy();
        }

        // handle error if passed back from a prior call
        if (_fileUploadException != null) {
            form.recordError(ResourceBundleWrapper.WEBADMIN.getString("wizard.step.import.error.file",
                    _fileUploadException));
            // Cleared after it is recorded, so the error is shown only once.
            _fileUploadException = null;
        }
    }

    @Override
    protected void updateManagedObject(OpenApiPolicy managedObject) throws Exception {
        OpenApiManager manager = OpenApiManager.getInstance();
        LogRecord[] records;

        // A modified policy is saved and then imported. A new policy is added, imported and then
        // modified again, so it is stored with whatever the import applied to it.
        switch (getState()) {
            case MODIFY:
            case MODIFY_CONTINUATION:
                manager.modifyOpenApiPolicy(managedObject);
                records = importOpenApi(managedObject);
                break;
            default:
                manager.addOpenApiPolicy(managedObject);
                records = importOpenApi(managedObject);
                manager.modifyOpenApiPolicy(managedObject);
                break;
        }
        // Runs after the save, so a policy whose import produced records is already stored when
        // the exception is thrown.
        addMessages(records);
    }

    private void createHttpListenerPolicy() {
        CommunicationManager manager = CommunicationManager.getInstance();
        // The unique name is based on the policy's reference name. The flag is false here and true
        // in the remote variant.
        String policyName = manager.generateUniqueName(false, openApiPolicy.getReferenceName());
        try {
            HttpListenerPolicy httpListenerPolicy =
                    new HttpListenerPolicy.Builder(policyName)
                            .autoRemove(true)
                            .listenerHost(listenerHost == null ? this.httpListenerPolicy.getListenerIp() : listenerHost)
                            .useDeviceIp(this.httpListenerPolicy.isUseDeviceIp())
                            .listenerPort(Integer.parseInt(this.httpListenerPolicy.getListenerPortStr()))
                            .errorTemplateName(this.httpListenerPolicy.getErrorTemplateName())
                            .listenerSslPolicy(this.httpListenerPolicy.isListenerSSLEnabled() ? "factory_ssl_termination_policy" : null)
                            .build();
            manager.enableAndAdd(httpListenerPolicy);

            // Once created, the policy is treated as an existing one selected by name, so the next
            // step and setListenerPolicy see policyName.
            this.listenerPolicyType = PolicyType.EXISTING;
            this.listenerPolicy = policyName;
        } catch (Exception e) {
            // The failure is only recorded on the tracker. listenerPolicyType stays NEW and
            // listenerPolicy keeps its previous value.
            _tracker.recordError(e.getMessage());

            // clean up incomplete policy
            try {
                // Removes whatever may have been registered under the generated name. The listed
                // exceptions, including not-found when nothing was added, are swallowed.
                manager.removeHttpListenerPolicy(policyName);
            } catch (PolicyNotFoundException | ListenerException | DependencyException | ManagerException ef) {
                // ignore
            }
        }
    }

    private void createHttpRemotePolicyType() {
        CommunicationManager manager = CommunicationManager.getInstance();
        String policyName = manager.generateUniqueName(true, openApiPolicy.getReferenceName());
        try {
            manager.createRemotePolicy(
                    policyName,
                    this.httpRemotePolicy.getRemoteProtocolString() + ":/",
                    this.httpRemotePolicy.getRemoteServerIp(),
                    this.httpRemotePolicy.getRemoteServerPortStr());

            this.remotePolicyType = PolicyType.EXISTING;
            this.remotePolicy = policyName;
        } catch (Exception e) {
            _tracker.recordError(e.getMessage());

            // clean up incomplete policy
            try {
                manager.removeHttpRemotePolicy(policyName);
            } catch (PolicyNotFoundException | ListenerException | DependencyException | ManagerException ef) {
                // ignore
            }
        }
    }

    private LogRecord[] importOpenApi(OpenApiPolicy openApiPolicy) {
        OpenApiImporter importer = new OpenApiImporter();
        // fileName and swagger come from earlier steps. listenerPolicy and remotePolicy name the
        // policies chosen or created in the address steps.
        importer.applyOpenApiPolicy(openApiPolicy, fileName, false, swagger);
        importer.updateVirtualDirectories(openApiPolicy, listenerPolicy, remotePolicy);
        return importer.getLogRecords();
    }

    private void addMessages(LogRecord[] records) throws OpenApiException {
        LogRecord exceptionRecord = null;
        // Every record becomes a tracker error. The first record is kept as the one that may carry
        // the underlying throwable.
        for (LogRecord record : records) {
            _tracker.recordError(record.getMessage());
            if (exceptionRecord == null) {
                exceptionRecord = record;
            }
        }

        // wrap the known error (if any)
        if (_tracker.getHasErrors()) {
            // Any error on the tracker triggers the exception, including errors recorded before
            // these records, and its message is the tracker's first error.
            String msg = _tracker.getErrors().get(0);
            throw new OpenApiException(msg, getException(msg, exceptionRecord));
        }
    }

    private Exception getException(String msg, LogRecord record) {
        Exception ex = null;
        // The throwable is attached only when the first record's text equals the first tracker
        // error, which means no earlier error preceded the records. A throwable that is not an
        // Exception contributes its direct cause if that cause is one; otherwise the result is
        // null.
        if (record != null && record.getMessage().equals(msg)) {
            Throwable t = record.getThrown();
            if (t instanceof Exception) {
                ex = (Exception) t;
            } else if (t != null) {
                t = t.getCause();
                if (t instanceof Exception) {
                    ex = (Exception) t;
                }
            }
        }
        return ex;
    }

    @Override
    public void registerSummaries(SummaryModel model) {
    }

    @Override
    public void registerSteps(StepModel<OpenApiPolicy> steps) {
        // The order here is the wizard's sequence. SSL_INITIATION and CREDENTIALS are further
        // filtered by isStepAllowed.
        steps.registerSteps(Step.POLICY_NAME, Step.IMPORT_TYPE, Step.SSL_INITIATION, Step.CREDENTIALS, Step.SWAGGER_EDITOR, Step.APPLIANCE_ADDRESS, Step.VIRTUAL_DIRECTORY, Step.REMOTE_ADDRESS, Step.FINISH);
    }

    @Override
    public boolean isStepAllowed(Step step, OpenApiPolicy openApiPolicy) {
        // Until an import choice exists, both steps use the base rule. An https URL import gets
        // the SSL step, and a URL that answers 401 gets the credentials step.
        if (step == Step.SSL_INITIATION && fileImport != null) {
            return isURLImport() && fileImport.getUrl().startsWith("https");
        }
        if (step == Step.CREDENTIALS && fileImport != null) {
            return isURLImport() && requiresCredentials(fileImport.getUrl());
        }
        return super.isStepAllowed(step, openApiPolicy);
    }

    private boolean isURLImport() {
        return fileImport.getType().equals(FileImport.Type.URL);
    }

    private static boolean requiresCredentials(String urlAddress) {
        try {
            // Reading the response code issues a request to the URL. An IOException counts as
            // needing credentials only when its message contains "Unauthorized".
            HttpURLConnection connection = (HttpURLConnection) new URL(urlAddress).openConnection();
            return HttpURLConnection.HTTP_UNAUTHORIZED == connection.getResponseCode();
        } catch (IOException e) {
            return e.getMessage().contains("Unauthorized");
        }
    }

    @Override
    public OpenApiPolicy getManagedObject() {
        return openApiPolicy;
    }

    @Override
    public OpenApiPolicy createManagedObject() {
        return new OpenApiPolicy();
    }

    @Override
    protected void configureFipsMode(OpenApiPolicy openApiPolicy) {

    }

    @Override
    public Class<OpenApiPolicy> getManagedObjectClass() {
        return OpenApiPolicy.class;
    }

    @Override
    public void setManagedObject(OpenApiPolicy openApiPolicy) {
        this.openApiPolicy = openApiPolicy;
    }

    @OnEvent(value = "validate", component = "form")
    public void validateStep() {
        // Field-level errors already fail the submit, so step-specific work runs only on an
        // otherwise valid form.
        if(!form.isValid()) return;

        if (openApiPolicy == null) {
            _tracker.recordError(ResourceBundleWrapper.WEBADMIN.getString("wizard.step.import.error.noPolicy"));
            return;
        }

        // Steps with no case, such as POLICY_NAME, VIRTUAL_DIRECTORY and FINISH, do nothing here.
        Step step = getStep();
        switch (step) {
            case IMPORT_TYPE:
                extractContent();
                break;
            case APPLIANCE_ADDRESS:
                // A requested new listener is created first, so listenerPolicy holds its generated
                // name before it is set on the policy.
                if (listenerPolicyType == PolicyType.NEW) {
                    createHttpListenerPolicy();
                }
                openApiPolicy.setListenerPolicy(listenerPolicy);
                break;
            case SSL_INITIATION:
                // An https URL that needs credentials is left for the CREDENTIALS step, which
                // fetches it with the username and password.
                if (!requiresCredentials(fileImport.getUrl())) {
                    extractContentHttpsUrl();
                }
                break;
            case CREDENTIALS:
                extractContentHttpsUrlWithCredentials();
                break;
            case SWAGGER_EDITOR:
                try {
                    extractValues();
                } catch (ValidationException ve) {
                    _tracker.recordError(ve.getMessage());
                }
                break;
            case REMOTE_ADDRESS:
                if (remotePolicyType == PolicyType.NEW) {
                    createHttpRemotePolicyType();
                }
                openApiPolicy.setRemotePolicy(remotePolicy);
                break;
        }
    }

    public void extractValues() throws ValidationException {
        try {
            // Parsing also replaces the editor text with its normalized form, which the user then
            // sees and the policy stores.
            swagger = OpenApiValidator.parseOpenApi(editorContent, openApiPolicy);
            editorContent = swagger.getNormalizedText();
        } catch (IOException | JSONException e) {
            throw new ValidationException(
                    ResourceBundleWrapper.WEBADMIN.getString("openapi.unable.to.parse", e.getMessage()), e);
        }

        // From here on, any JSONException ends the method silently and keeps the settings made so
        // far; a non-string host or scheme entry is one such case.
        JSONObject json = swagger.getJson();
        try {
            if (json == null) {
                throw new ValidationException(
                        ResourceBundleWrapper.WEBADMIN.getString("openapi.error.invalidFormat"));
            }

            String swaggerVersion = OpenApiValidator.getSpecVersion(json);
            if (swaggerVersion == null) {
                throw new ValidationException(
                        ResourceBundleWrapper.WEBADMIN.getString("openapi.error.missingVersion"));
            }

            // Rejects any major version other than 2 or 3.
            checkVersion(swaggerVersion);

            String host = null;
            boolean isPortSet = false;

            // Swagger 2 gives the host in "host", possibly with a port. OpenAPI 3 uses the first
            // entry of its server list.
            if (OpenApiValidator.isSwagger2(json) && json.has("host")) {
                host = json.getString("host");

            } else if (OpenApiValidator.isOpenApi3(json)) {
                ServerListReader serverListReader = ServerListReader.fromJson(json);
                List<OpenApiServer> servers = serverListReader.getServers();
                if (!servers.isEmpty()) {
                    OpenApiServer server = servers.get(0);
                    try {
                        // Server variables are substituted before parsing. A relative server URL
                        // such as "/v1" makes the constructor throw.
                        URL url = new URL(server.resolveUrl(server.getUrl()));
                        httpRemotePolicy.setRemoteServerIp(url.getHost());

                        int port = url.getPort();
                        // -1 means the URL gave no explicit port, in which case configureSSL may
                        // set 443.
                        if (port != -1) {
                            httpRemotePolicy.setRemoteServerPort(port);
                            isPortSet = true;
                        }
                        // Check if the protocol is https and configure it on the appliance side
                        String protocol = url.getProtocol();
                        configureSSL(protocol, isPortSet);
                    } catch (MalformedURLException ex) {
                        // the server url is not absolute, fall back to the host of the import url
                        host = getHost(fileImport.getUrl());
                    }
                }

            } else {
                // Neither format was recognised, so the host is taken from the import URL; it is
                // null when that URL does not parse.
                host = getHost(fileImport.getUrl());
            }

            if (!StringUtils.isEmpty(host)) {
                // A value like "name:8080" yields port 8080 and the bare host. Without a valid
                // port, the whole string stays as the host.
                int port = AddressValidator.getPort(host, -1);
                if (AddressValidator.isValidPort(port)) {
                    isPortSet = true;
                    httpRemotePolicy.setRemoteServerPort(port);
                    host = AddressValidator.getHost(host);
                }
                httpRemotePolicy.setRemoteServerIp(host);
                // An existing remote policy whose address matches is preselected by name.
                setMatchingRemotePolicy(host);
            }

            // Contents are set from the normalized text before the scheme handling below, so they
            // stay set even if that part throws.
            openApiPolicy.setContents(StringUtils.getUtf8Bytes(editorContent));

            // Check the schemes array for https scheme
            if (json.has("schemes")) {
                JSONArray schemesArray = json.getJSONArray("schemes");
                for (int i = 0; i < schemesArray.length(); ++i) {
                    configureSSL(schemesArray.getString(i), isPortSet);
                    if (httpRemotePolicy.isRemoteServerSSLEnabled()) {
                        break;
                    }
                }
            }

        } catch (JSONException ignored) {

        }
    }

    private void configureSSL(String protocol, boolean isPortSet) throws ValidationException {
        // The check is case-insensitive. A match moves the listener to its default SSL port and
        // marks the remote as SSL; the remote port becomes 443 only when the spec gave none.
        if ("https".equalsIgnoreCase(protocol)) {
            httpListenerPolicy.setListenerSSLEnabled(true);
            httpListenerPolicy.setListenerPort(HttpListenerPolicy.DEFAULT_SSL_PORT);
            httpRemotePolicy.setRemoteServerSSLEnabled(true);
            if (!isPortSet) {
                httpRemotePolicy.setRemoteServerPort("443");
            }
        }
    }

    private void setMatchingRemotePolicy(String host) {
        CommunicationManager manager = CommunicationManager.getInstance();
        // The scheme follows the listener's SSL flag. An OpenAPI 3 server URL may already have set
        // that flag, but Swagger 2 schemes are read only after this call.
        String remoteServer = (httpListenerPolicy.isListenerSSLEnabled() ? "https" : "http") + "://" + host;
        manager.findMatchingRemotes(remoteServer).stream()
                .findFirst()
                .ifPresent(endpoint -> remotePolicy = endpoint.getName());
    }

    private String getHost(String urlString) {
        String host = null;
        try {
            URL url = new URL(urlString);
            host = url.getHost();
        } catch (MalformedURLException ignored) {
        }
        return host;
    }

    public static void checkVersion(String swaggerVersion) throws JSONException, ValidationException {
        // LOOSE parsing accepts short forms such as "2.0" that are not full three-part versions.
        Semver version = new Semver(swaggerVersion, Semver.SemverType.LOOSE);
        int major = version.getMajor();
        if (major != 2 && major != 3) {
            throw new ValidationException(
                    ResourceBundleWrapper.WEBADMIN.getString("openapi.error.unsupportedVersion", version.toString()));
        }
    }

    public void extractContent() {
        switch (fileImport.getType()) {
            case FILE:
                fileName = fileImport.getFile().getFileName();
                try (InputStream stream = fileImport.getFile().getStream()) {
                    editorContent = StringUtils.newStringUtf8(StreamUtils.readAll(stream));
                } catch (IOException e) {
                    _tracker.recordError(
                            ResourceBundleWrapper.WEBADMIN.getString("wizard.step.import.error.file", e));
                }
                break;
            case PASTE:
                fileName = DEFAULT_FILENAME;
                editorContent = fileImport.getContent();
                break;
            default:
                fileName = fileImport.getUrl();
                // Plain-http URLs that need no credentials are fetched now. https and protected
                // URLs are fetched in the SSL_INITIATION or CREDENTIALS step.
                if (!fileName.startsWith("https") && !requiresCredentials(fileName)) {
                    editorContent = extractContentFromUrl(fileName);
                }
        }

        // Contents are set only when no error has been recorded and there is text to store.
        if (!_tracker.getHasErrors() && editorContent != null) {
            openApiPolicy.setContents(StringUtils.getUtf8Bytes(editorContent));
        }
    }

    public void extractContentHttpsUrl() {
        editorContent = extractContentFromUrl(fileImport.getUrl());
    }

    /**
     * Same fetch as extractContentHttpsUrl; the credentials from the CREDENTIALS step reach it
     * through the persisted username and password fields.
     */
    public void extractContentHttpsUrlWithCredentials() {
        editorContent = extractContentFromUrl(fileImport.getUrl());
    }

    private String extractContentFromUrl(String url) {
        try {
            // On failure, records the error and returns null, which clears the caller's
            // editorContent.
            return StringUtils.newStringUtf8(WebUtils.getBytesFromURL(url, username, password, sslInitiationPolicy));
        } catch (IOException e) {
            _tracker.recordError(ResourceBundleWrapper.WEBADMIN.getString("wizard.step.import.error.url", e));
            return null;
        }
    }

    Object onUploadException(FileUploadException ex) {
        // Kept persistently because the returned link leads back to the IMPORT_TYPE step with the
        // same upload conversation id, where onActivate shows it.
        _fileUploadException = ex;
        return pageRenderLinkSource.createPageRenderLinkWithContext(OpenApiPolicyWizard.class, new Object[]{Step.IMPORT_TYPE.name(), _import.getUploadConversationId()});
    }

    @OnEvent(EventConstants.SUCCESS)
    void onSuccess() {
        if (Step.IMPORT_TYPE == getStep()) {
            // After a successful import-step submit, the import component is given the wizard's
            // conversation id.
            _import.setUploadConversationId(getConversationId());
        }
    }
}
