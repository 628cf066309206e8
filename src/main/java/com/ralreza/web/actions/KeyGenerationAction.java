package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.server.security.pki.FSKeyGenerator;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KeyGenerationForm;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This class handles the Key Generation based on the information that the 
 * user provided from the JSP(s).
 */
public class KeyGenerationAction extends Action
{

    private static final TypedLogger logger =
        LoggingManager.getInstance().getAuditLogger();

    /**
     * The Field-error map.
     */
    private static final Map<Integer, String> FIELD_ERROR_MAP = new TreeMap<>();
    
	/**
	 * The maximum seed length.
	 */
    private static final int MAX_SEED_LENGTH = 255;

	// Maps validation error codes to form field names.
	static
	{
	    // Maps validation error codes to form fields. For example, code 2 is shown under
	    // "keySizeCustom". Codes not listed here get no field mapping.
	    FIELD_ERROR_MAP.put(0, "name");
	    FIELD_ERROR_MAP.put(1, "algorithm");
	    FIELD_ERROR_MAP.put(2, "keySizeCustom");
	}

    /**
     * This method handles key generation based on the desired parameters
     * that the user states on the web page.  The generated key pair is
     * added to the PKIManager.  If the key generation fails, the errors are
     * shown to the user.
     *
     * @param  mapping The ActionMapping used to select this instance
     * @param  form The optional ActionForm bean for this request (if any)
     * @param  request The HTTP Request we are processing
     * @param  response The HTTP Response we are processing
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    {

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        KeyGenerationForm keyGenForm = (KeyGenerationForm) form; 
        String name;
        String seedEntry;
        String algorithm;
        int keySize = 0;
        
		// Invalid key sizes are reported as a form error.
        try
        {
            // "custom" selects the free-text size. Otherwise the drop-down value itself is parsed.
            if ("custom".equals(keyGenForm.getKeySize()))
            {
            	keySize = Integer.parseInt(keyGenForm.getKeySizeCustom());
            }
            else
            {
    	        keySize = Integer.parseInt(keyGenForm.getKeySize());
            }
        }
        catch (NumberFormatException nfe)
        {
        	// A bad drop-down value is also reported under "keySizeCustom". keySize stays 0 but is
        	// unused because generation is skipped.
        	errors.add("keySizeCustom", 
        		new ActionMessage("keyGeneration.error.keySize"));
        }
        
        // Get the PKIManager
        PKIManager pkiManager = PKIManager.getInstance();
        FSKeyGenerator hsmManager = pkiManager.getHsmManager();

        // Get the information that the user passed in from the form
        name = keyGenForm.getName();
        // A name can collect both "in use" and "required" errors in the same pass.
        if (pkiManager.getFSTrusted(name) != null)
        {
        	errors.add("name", 
        		new ActionMessage("keyGeneration.error.nameInUse"));
        }
        if (StringUtils.isEmpty((CharSequence) name))
        {
        	errors.add("name", 
       			new ActionMessage("common.error.required"));
        }
        
        seedEntry = keyGenForm.getSeedEntry();
        // The length is counted in characters. A null seed passes and means no seeding.
        if (seedEntry != null && seedEntry.length() > MAX_SEED_LENGTH)
        {
        	errors.add("seedEntry", new ActionMessage("common.error.length", 
            	"0", Integer.toString(MAX_SEED_LENGTH)));
        }
        
        // Get the label list from the form.
        List<String> labelList = WebUtils.getLabelList(keyGenForm.getLabels());

        // Check key generation parameters.
        try
        {
        	// Validate the labels by setting them on a throwaway key pair.
        	new FSTrustedKeyPair().setLabels(labelList);
        }
        catch (ValidationException ve)
        {
        	// The labels are checked on a throwaway key pair so that invalid labels are caught
        	// before any key is generated.
        	WebUtils.addError(errors, "labels", ve);
        }

        algorithm = keyGenForm.getAlgorithm();

        // EC keys can't be generated on a protected default key store
        // without EC support.
        if (SecurityWorldManager.isDefaultKeyStoreProtected() 
        	&& "EC".equals(algorithm))
        {
            // The EC check applies only when the default key store is protected.
            if (!SecurityWorldManager.isEcKeyFactorySupported())
            {
            	errors.add("algorithm", 
               		new ActionMessage("common.error.license.ec"));
            }
        }

        // Generation runs only when every check above passed, so all form errors are shown
        // together first.
        if (errors.isEmpty())
        {
            try
            {
            	// Seed the random number generator, if user has supplied one.
                if (!StringUtils.isEmpty((CharSequence) seedEntry))
                {
                    // getBytes() uses the platform default charset, so the same seed text can give
                    // different bytes on different platforms.
                    hsmManager.seedRandom(seedEntry.getBytes());
                }

                // Generate a keypair with the information that the user passed
                // in.
                logger.finer("Generating key pair: " + name);
                FSTrustedKeyPair key = hsmManager.generateKeyPair(name, 
                	labelList, algorithm, keySize);
                logger.finer("Generated key pair: " + name);

                // Add the generated key pair.
                logger.finer("Adding key pair: " + name);
                // The key is added only after generation succeeds. An add failure surfaces as a
                // ManagerException below.
                pkiManager.addFSTrusted(key);
                logger.finer("Added key pair: " + name);
            }
            catch (MultiFieldValidationException mfve)
            {
                logger.error(mfve.getMessage(), mfve);
                // Field-specific errors are placed on the form fields through FIELD_ERROR_MAP.
                WebUtils.handleMultiFieldValidationException(mfve, errors, 
                	FIELD_ERROR_MAP);
            }
            catch (ManagerException mex)
            {
                logger.error(mex.getMessage(), mex);
                // Target's the message for display at the top of the page.
                errors.add(ActionErrors.GLOBAL_MESSAGE, 
                	new ActionMessage("common.msg", mex.getMessage()));
            }
        }

        // The target page depends on whether any errors were collected.
        return WebUtils.findForward(request, mapping, errors);
    }
}
