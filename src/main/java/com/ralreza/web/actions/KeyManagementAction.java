/*
 * Shows and saves the key management policy: advance-alert values for PGP and PKCS, a daily time,
 * and email settings. On "save", each field is validated on its own and problems are recorded
 * against that field. The policy is stored only when the request holds no errors. The form is then
 * repopulated from the policy on every request.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.security.KeyManagementPolicy;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.util.DateHelper;
import com.ralreza.util.StringUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KeyManagementForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/** 
 * Handles the viewing and saving of the key management policy.
 */ 
public class KeyManagementAction extends Action 
{ 
    /** 
     * Saves the key management policy when requested and populates the form with it. 
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, 
        HttpServletRequest request, HttpServletResponse response) 
        throws Exception 
    {
        KeyManagementForm keyManagementForm = (KeyManagementForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        String action = mapping.getParameter();
        if ("save".equals(action))
            save(keyManagementForm, errors, messages);
        // This runs on every request, after saving when "save" was requested.
        populateForm(keyManagementForm);
        
        return WebUtils.findForward(request, mapping, errors) ; 
    }
    
    private void populateForm(KeyManagementForm form)
    {
        KeyManagementPolicy keyManagementPolicy = KeyManagementPolicy.getKeyManagementPolicy();
        
        form.setPgpAdvanceAlert(Integer.toString(keyManagementPolicy.getPgpAdvanceAlert()));
        form.setPkcsAdvanceAlert(Integer.toString(keyManagementPolicy.getPkcsAdvanceAlert()));        
        form.setPgpKeyCount(PgpManager.getInstance().getPolicyMapCount());
        
        Date date;
        try
        {
            // The stored time text is placed on tomorrow's date. If it cannot be parsed,
            // DateHelper's tomorrow is used instead.
            date = DateHelper.tomorrowAt(keyManagementPolicy.getTime());
        }
        catch (ParseException e)
        {
            date = DateHelper.tomorrow();
        }
        // "KK" is the 0–11 hour, so 2:30 PM shows "02:30" with period 1 and 12:30 PM shows
        // "00:30". The AM/PM choice travels separately in timePeriod.
        form.setTime(new SimpleDateFormat("KK:mm").format(date));
        
        Calendar cal = Calendar.getInstance(); 
        cal.setTime(date);
        form.setTimePeriod(cal.get(Calendar.AM_PM));
        
        form.setSingleEmail(keyManagementPolicy.isSingleEmail());
        form.setEmailAddress(keyManagementPolicy.getEmailAddress());
    }

    private void save(KeyManagementForm form, ActionErrors errors, ActionMessages messages)
    {
        KeyManagementPolicy kmp = KeyManagementPolicy.getKeyManagementPolicy();

        try
        {
            int pgpAdvanceAlert = Integer.parseInt(form.getPgpAdvanceAlert());
            kmp.setPgpAdvanceAlert(pgpAdvanceAlert);
        }
        catch (NumberFormatException ex)
        {
            WebUtils.addError(errors, "pgpAdvanceAlert", "common.error.positiveInt", ex);
        }
        catch (ValidationException e)
        {
            WebUtils.addError(errors, "pgpAdvanceAlert", e);
        }
        
        try
        {
            int pkcsAdvanceAlert = Integer.parseInt(form.getPkcsAdvanceAlert());
            kmp.setPkcsAdvanceAlert(pkcsAdvanceAlert);
        }
        catch (NumberFormatException ex)
        {
            WebUtils.addError(errors, "pkcsAdvanceAlert", "common.error.positiveInt", ex);
        }
        catch (ValidationException e)
        {
            WebUtils.addError(errors, "pkcsAdvanceAlert", e);
        }

        try
        {
            int timeOfDay = form.getTimePeriod();
            // The period indexes the AM/PM strings, 0 for AM and 1 for PM, so "02:30" with period
            // 1 is sent as "02:30" plus the PM string.
            kmp.setTime(form.getTime() + " " + WebUtils.getAmPmStrings()[timeOfDay]);
        }
        catch (ValidationException e)
        {
            WebUtils.addError(errors, "time", e);
        }

        kmp.setSingleEmail(form.isSingleEmail());

        String emailAddress = form.getEmailAddress();
        // An empty address is accepted as is. A non-empty address is stored only when it is valid,
        // so an invalid one leaves the policy's current address unchanged.
        if (!StringUtils.isEmpty(emailAddress) && !AddressValidator.isValidEmailAddress(emailAddress))
        {
            errors.add("emailAddress", new ActionMessage("common.error.emailFormat"));
        }
        else
        {
            kmp.setEmailAddress(emailAddress);
        }
        
        // Saving depends on the request's whole error list, so an error already recorded before
        // save also prevents storing the policy.
        if (errors.isEmpty())
        {
            try
            {
                KeyManagementPolicy.setKeyManagementPolicy(kmp);
                messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("keyManagement.saveSucceeded"));
            }
            catch (Exception e)
            {
                WebUtils.addError(errors, e);
            }
        }
    }
}
