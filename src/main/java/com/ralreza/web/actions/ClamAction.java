/*
 * Struts action for the ClamAV virus-scanning settings page. The mapping parameter picks the work.
 * "update" writes the form into the ClamPolicy and, if no error occurred, reloads the form.
 * "files" installs uploaded signature database files, and "test" scans an uploaded file and shows
 * the result. Any other value only fills the form from the policy and the module. Both the policy
 * and the module are fetched from PartnerManager by ClamAVModule's key name on every call. Errors
 * and messages collect in the request-scoped collections, and the forward is chosen from them.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.partner.ClamAVModule;
import com.ralreza.server.partner.ClamAVTempDir;
import com.ralreza.server.partner.ClamPolicy;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ClamFileForm;
import com.ralreza.web.forms.ClamForm;
import com.ralreza.web.forms.ClamScanForm;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

public class ClamAction extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        String param = mapping.getParameter();
        if ("update".equals(param)) {
            update((ClamForm) form, errors, messages);
            // The form is reloaded only after a clean save, so on error the user's submitted
            // values stay on the page and are not replaced by stored ones.
            if (errors.isEmpty()) {
                populateForm((ClamForm) form, errors);
            }
        } else if ("files".equals(param)) {
            fileUpload((ClamFileForm) form, errors);
        } else if ("test".equals(param)) {
            test((ClamScanForm) form);
        } else {
            populateForm((ClamForm) form, errors);
        }
        return WebUtils.findForward(request, mapping, errors);
    }

    ClamPolicy getClamPolicy() {
        return (ClamPolicy) PartnerManager.getInstance().getPartnerPolicy(ClamAVModule.getKeyName());
    }
    
    private ClamAVModule getClamModule() {
        return (ClamAVModule) PartnerManager.getInstance().getModule(ClamAVModule.getKeyName());
    }

    void update(ClamForm form, ActionErrors errors, ActionMessages messages) {
        ClamPolicy cp = getClamPolicy();
        // With no policy, only the noSave flag is set and no error is added here. populateForm, by
        // contrast, reports the missing policy as an error.
        if (cp == null) {
            // No clam policy; return without saving anything.
            form.setNoSave(true);
            return;
        }

        cp.setEnabled(form.isEnabled());

        boolean autoUpdate = form.isAutoUpdate();
        cp.setAutoUpdate(autoUpdate);

        if (autoUpdate) {
            // The interval is parsed only when auto update is on. A non-numeric interval or socket
            // makes Integer.parseInt throw NumberFormatException, which propagates out of execute.
            cp.setUpdateInterval(Integer.parseInt(form.getUpdateInterval()));
        }
        cp.setSocket(Integer.parseInt(form.getSocket()));
        cp.setBase64ScanningEnabled(form.isBase64ScanningEnabled());
        cp.setAddScannedHeader(form.isAddScannedHeader());
        cp.setAction(VirusScan.Action.valueOf(form.getClamAction()));
        cp.setReplaceContent(form.getReplaceContent());

        // HTTP update can be on only when auto update is also on. When HTTP update is off, the
        // stored URL and timeouts are left as they were.
        cp.setHttpUpdate(autoUpdate && form.isHttpUpdate());
        if (cp.isHttpUpdate()) {
            cp.setHttpUpdateUrl(form.getHttpUrl());

            TimeUnit timeUnit = TimeUnit.SECONDS;
            // The form holds seconds and the policy holds milliseconds, so 30 becomes 30000 before
            // the cast to int.
            cp.setConnectTimeout((int) timeUnit.toMillis(form.getConnectTimeout()));
            cp.setReadTimeout((int) timeUnit.toMillis(form.getReadTimeout()));

        }
        cp.setMaxScanSize(form.getMaxScanSize());
        cp.setMaxRecursion(form.getMaxRecursion());
        cp.setBlockEncryptedArchive(form.isBlockEncryptedArchive());

        cp.setMultiScan(form.isMultiScan());

        // The temporary directory is only read from the form on an appliance. Elsewhere the policy
        // keeps its current value.
        if (SystemUtil.isAppliance()) {
            setTemporaryDirectory(form, errors, cp);
        }

        // The proxy flag is stored at once, but the policy name is stored only when it is
        // non-empty and names an existing proxy policy. When the proxy is off, the stored name is
        // not touched.
        boolean proxyEnabled = form.isProxyEnabled();
        cp.setProxyEnabled(proxyEnabled);
        String policyName = form.getProxyPolicyName();
        if (proxyEnabled) {
            if (StringUtils.isEmpty((CharSequence) policyName)) {
                errors.add("proxyPolicyName", new ActionMessage("common.error.required"));
            } else {
                CommunicationManager cmm = CommunicationManager.getInstance();
                if (cmm.getProxyPolicy(policyName) == null) {
                    errors.add("proxyPolicyName", new ActionMessage("common.policy.notExist"));
                } else {
                    cp.setProxyPolicyName(policyName);
                }
            }
        }

        // The save is skipped if any error was recorded, whether by this method or earlier. A
        // ManagerException from the save becomes a form error rather than a success message.
        if (errors.isEmpty()) {
            try {
                PartnerManager.getInstance().modifyPartnerPolicy(cp);
                messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("clam.saved"));
            } catch (ManagerException me) {
                WebUtils.addError(errors, me);
            }
        }
    }

    static void setTemporaryDirectory(final ClamForm form, final ActionErrors errors,
                                      final ClamPolicy cp) {
        String temporaryDirectory = form.getTemporaryDirectory();
        try {
            // Enum valueOf throws for a null or unknown name. The catch below reports that as an
            // invalid temporary directory, echoing the submitted value.
            ClamAVTempDir clamAVTempDir = ClamAVTempDir.valueOf(temporaryDirectory);
            // a RAM disk directory must be mounted before it can be used
            if (clamAVTempDir.isRamDisk() && !LinuxUtils.isMountPoint(clamAVTempDir.getDirectory())) {
                errors.add("temporaryDirectory", new ActionMessage("clam"));
                return;
            }
            // The directory is stored only when it parsed and, if it is a RAM disk, its directory
            // is currently a mount point.
            cp.setTemporaryDirectory(clamAVTempDir);
        } catch (Exception ex) {
            errors.add("temporaryDirectory",
                    new ActionMessage("clam.invalidTemporaryDirectory", temporaryDirectory)
            );
        }
    }

    private void fileUpload(ClamFileForm form, ActionErrors errors) {
        PartnerManager pm = PartnerManager.getInstance();

        ClamAVModule clamAV = (ClamAVModule) pm.getModule(ClamAVModule.getKeyName());
        // Without the module the upload is silently ignored. All three files are read before
        // installUpdate, so an IOException on any of them installs nothing.
        if (clamAV != null) {
            try {
                byte[] mainFile = form.getMainFile().getFileData();
                byte[] dailyFile = form.getDailyFile().getFileData();
                byte[] byteCodeFile = form.getByteCodeFile().getFileData();
                clamAV.installUpdate(mainFile, dailyFile, byteCodeFile);
            } catch (IOException io) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("clam.fileError", io.getMessage()));
            }
        }
    }

    private void test(ClamScanForm form) {
        FormFile ff = form.getTestFile();
        try {
            PartnerManager pm = PartnerManager.getInstance();
            ClamAVModule clamAV = (ClamAVModule) pm.getModule(ClamAVModule.getKeyName());
            if (clamAV != null) {
                // A null scan result is shown as "OK", and any exception shows "no result". If the
                // module is missing, the previous test result is left unchanged.
                String result = clamAV.scanBytes(ff.getFileData());
                if (result == null) {
                    result = "OK";
                }
                form.setTestResult(result);
            }
        } catch (Exception ex) {
            form.setTestResult("no result");
        }
    }

    void populateForm(ClamForm form, ActionErrors errors) {
        ClamAVModule clamAV = getClamModule();
        // The version is refreshed first so that getVersion below reports the module's current
        // version.
        clamAV.refreshVersion();

        ClamPolicy cp = getClamPolicy();
        String ver = clamAV.getVersion();
        String engVer = "";
        String dailyVer = "";
        if ("".equals(ver)) {
            engVer = WebUtils.lookupMessage("clam.empty.version");
        } else {
            // The version is split on "/". For a value such as "a/b/c", the engine text gets "a"
            // and the daily version message gets b and c. Fewer than three parts, like an empty
            // string, shows the empty-version message.
            String[] verParts = ver.split("/");
            if (verParts.length >= 3) {
                engVer = WebUtils.lookupMessage("clam.engine.desc") + verParts[0];
                String[] params = new String[]{verParts[1], verParts[2]};
                dailyVer = WebUtils.lookupMessage("clam.daily.version", params);
            } else {
                engVer = WebUtils.lookupMessage("clam.empty.version");
            }
        }
        form.setClamVersion(engVer);
        form.setDailyVersion(dailyVer);
        if (cp != null) { // shouldn't die if null.
            form.setUpdateInterval(cp.getUpdateInterval() + "");
            form.setEnabled(cp.isEnabled());
            form.setAutoUpdate(cp.isAutoUpdate());
            form.setSocket(cp.getSocket() + "");
            form.setBase64ScanningEnabled(cp.isBase64ScanningEnabled());
            form.setAddScannedHeader(cp.isAddScannedHeader());
            form.setMultiScan(cp.isMultiScan());
            form.setClamAction(cp.getAction().name());
            form.setReplaceContent(cp.getReplaceContent());
            // This mirrors update: HTTP update is shown as on only when auto update is also on.
            form.setHttpUpdate(cp.isAutoUpdate() && cp.isHttpUpdate());
            form.setHttpUrl(cp.getHttpUpdateUrl());
            
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            // Milliseconds are converted to whole seconds with truncation, so 30500 ms is shown as
            // 30.
            form.setConnectTimeout((int) timeUnit.toSeconds(cp.getConnectTimeout()));
            form.setReadTimeout((int) timeUnit.toSeconds(cp.getReadTimeout()));

            form.setMaxScanSize(cp.getMaxScanSize());
            form.setBlockEncryptedArchive(cp.isBlockEncryptedArchive());
            form.setMaxRecursion(cp.getMaxRecursion());
            form.setTemporaryDirectory(cp.getTemporaryDirectory().name());
            form.setProxyEnabled(cp.isProxyEnabled());
            form.setProxyPolicyName(cp.getProxyPolicyName());
        } else {
            // There is no clam policy.  Do not try to save clam data and
            //     report an error.
            form.setNoSave(true);
            // The missing policy is shown as a page error, and noSave tells the page not to offer
            // saving.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("clam.noPolicyError"));
        }

    }
}
