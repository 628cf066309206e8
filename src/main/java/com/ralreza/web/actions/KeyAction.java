package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CertificateImportForm;
import com.ralreza.web.forms.KeyForm;
import com.ralreza.web.uiobjects.UiFSTrusted;
import com.ralreza.web.uiobjects.UiFSTrusted.UiCertificate;
import com.ralreza.web.uiobjects.UiFSTrusted.UiPublicKey;
import com.ralreza.web.uiobjects.UiFSTrustedCertificate;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This Struts Action class handles the Key information, and exports.
 */
public final class KeyAction extends Action
{

	/**
     * Path of the action that shows a key.
     */ 
	static final String SHOW_KEY_PATH = "/showKey.do";

	/**
	 * Constant for certificate import form.
	 */
	private final static String CERT_IMPORT_FORM_ATTR = "certImportForm";

	//**************************************************************************
	// Static Fields
	//**************************************************************************

	/**
	 * Class-level logger.
	 */
	private static final TypedLogger logger =
	    LoggingManager.getInstance().getAuditLogger();

	//**************************************************************************
	// Public Methods
	//**************************************************************************
	
	/**
	* <p>This method performs an info, export or save operation based on the
	* view that spawned this Action. An info or save operation populates the
	* form and forwards to the appropriate page. A successful export writes
	* the file to the response and does not forward.</p>
	*
	* @param mapping  The ActionMapping used to select this instance.
	* @param form  The optional Form bean for this request.
	* @param request  The HTTP request we are processing.
	* @param response  The HTTP response we are creating.
	* @return The ActionForward instance describing where and how control
	*         should be forwarded, or <code>null</code> after an export.
	*/
	@Override
	public ActionForward execute(ActionMapping mapping,
		    ActionForm form, HttpServletRequest request,
		    HttpServletResponse response)
	{
	    
	    boolean forward = true;               // Assume success
	    KeyForm keyForm = (KeyForm) form;    // The KeyForm being processed
	    
	    // Get the error collection from the request
	    ActionErrors errors = WebUtils.getOrCreateErrors(request);
	    
	    // Get the messages collection from the request
	    ActionMessages messages = WebUtils.getOrCreateMessages(request);
	    
	    // The view comes from the mapping parameter and is "info", "export" or "save". Any other
	    // value skips straight to populating the form and forwarding.
	    String view = mapping.getParameter();
	    
	    // Take the name from the form, or else from the certificate import form
	    String keyName = getName(request, keyForm);
	    
	    // Look up the trusted key by name
	    PKIManager pkiManager = PKIManager.getInstance();
	    FSTrusted key = pkiManager.getFSTrusted(keyName);
	    
	    if ("info".equals(view) || "export".equals(view))
	    {
	        // index as optionally specified in the parameter "index".
	        int index = getIndex(request.getParameter("index"));
	        String fieldName = request.getParameter("fieldName");
	        UiFSTrusted uiKey = 
	    		(UiFSTrusted) UiManagedObjectFactory.createUiManagedObject(key);
	        // The chosen field value is stored as a request attribute before export runs, because
	        // export reads it from that attribute and not from uiKey.
	        setCertificateContents(uiKey, request, index, fieldName);
	        
	        if ("export".equals(view))
	        {
	        	// Once the file is written, export returns false, so the form is neither populated
	        	// nor forwarded and the response is left as written.
	        	forward = export(request, response, errors, 
	        			fieldName, index, uiKey);
	        }
	    }
	    else if ("save".equals(view))
	    {
	        // Attempt to save the key.
	        save(keyForm, errors, messages);
	    }

	    // Populate the form from the trusted key (in case we are
	    // forwarding back to the input form)
	    if (forward)
	    {
	    	populateForm(key, keyForm);

	        // Forward control to the appropriate page
	        return WebUtils.findForward(request, mapping, errors);
	    }
	    else
	    {
	        // Returning null tells Struts the response is already complete.
	        return null; // exports the file, doesn't forward to a page
	    }
	}
	
	/**
	 * Returns the key name.  The key name will come from the
	 * Key Form.  If the name on the Key Form is null, the name will
	 * come from the Certificate Import Form.
	 * @param request The HttpServletRequest instance
	 * @param keyForm The KeyForm instance
	 * @return The name of the key
	 */
	public String getName(HttpServletRequest request, KeyForm keyForm)
	{
		String keyName = keyForm.getName();
		
		// Only null falls back to the import form. An empty name on the key form is kept as it is.
		if (keyName == null)
		{
			// getSession() creates a session if the request has none.
			HttpSession session = request.getSession();
			CertificateImportForm importForm = 
				(CertificateImportForm) session.getAttribute(CERT_IMPORT_FORM_ATTR);
			
			// With no import form in the session, the name stays null.
			if (importForm != null)
			{
				keyName = importForm.getName();
			}
		}
		
		return keyName;
	}

	/**
	 * Picks the certificate of the key at <code>index</code>, or, if there is
	 * none, the public key of a key pair, reads its property named
	 * <code>fieldName</code> and stores the value as the
	 * <code>"certificateContents"</code> request attribute.
	 * @param uiKey the UI version of the trusted key.
	 * @param request
	 * @param index the index of the certificate.
	 * @param fieldName the name of the field.
	 */
	public void setCertificateContents(
			UiFSTrusted uiKey, HttpServletRequest request, int index,
			String fieldName)
	{
		// For a key pair, index picks an entry from the chain. An index outside the chain yields
		// null, which falls back to the public key below.
		Object uiCertificate = getUiCertificate(index, uiKey);
		Class<?> clazz = null;
		
		if (uiCertificate != null)
		{
			// clazz must match the runtime type of uiCertificate so that the property resolves on
			// the right bean class.
			clazz = UiFSTrusted.UiCertificate.class;
		}
		else
		{
			if (uiKey instanceof UiFSTrustedKeyPair)
			{
				UiFSTrustedKeyPair uiKeyTmp = (UiFSTrustedKeyPair) uiKey;
				uiCertificate = uiKeyTmp.getUiPublicKey();
				clazz = UiPublicKey.class;
			}
		}
		
		// Null here means a key pair with no usable chain entry and no public key, or a type that
		// is neither a key pair nor a certificate.
		if (uiCertificate == null)
		{
			logger.finer("Invalid certificate");
		}
		else
		{
			try
			{
				// This constructor needs both a getter (get/is) and a setter for fieldName on
				// clazz. Otherwise it throws IntrospectionException.
				PropertyDescriptor pd = new PropertyDescriptor(
						fieldName, clazz);
				
				// A null argument array invokes the no-argument getter.
				Object valueObj = pd.getReadMethod().invoke(uiCertificate, 
						(Object[]) null);
				request.setAttribute("certificateContents", valueObj);
			}
			catch (IntrospectionException | IllegalArgumentException
					| InvocationTargetException | IllegalAccessException e)
			{
				// Failures are only logged. The attribute stays unset, so a later export writes an
				// empty file.
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Exports the key by writing the <code>"certificateContents"</code>
	 * request attribute to the response as a file download.
	 * @param request The HttpServletRequest instance.
	 * @param response The HttpServletResponse instance.
	 * @param errors The ActionErrors instance.
	 * @param fieldName the name of the field.
	 * @param index the index of the certificate.
	 * @param uiKey the key ui.
	 * @return <code>false</code> when the file was written; 
	 * <code>true</code> when writing failed and the page needs to be shown.
	 */
	public boolean export(
			HttpServletRequest request, HttpServletResponse response, 
			ActionErrors errors, String fieldName, int index, UiFSTrusted uiKey)
	{
		boolean forward = true;
		OutputStream aOutputStream =  null;
		
		try
		{
			aOutputStream = response.getOutputStream();
            
        	// Only the exact field name "der" gives a ".der" file. Every other field is saved as
        	// ".cer".
        	String extension = DeepObjects.deepEquals(fieldName, "der") ? "der" : "cer";
            Object objToWrite = request.getAttribute("certificateContents");
            WebUtils.setContentDisposition(response, 
            		getFilename(index, uiKey, extension));
            
            // With no contents, the download header is still set and an empty file is sent. That
            // still counts as written.
            if (objToWrite != null)
            {
                // Byte arrays are written raw. Any other value is written as the UTF-8 bytes of
                // its toString().
                if (objToWrite instanceof byte[])
                {
                    // der
                    byte[] contents = (byte[]) objToWrite;
                    aOutputStream.write(contents);
                }
                else
                {
                    // cer
                    String asString = objToWrite.toString();
                    aOutputStream.write(StringUtils.getUtf8Bytes(asString));
                }
            }
            // This is reached only when no IOException occurred. An IOException leaves forward
            // true so the page is shown instead.
            forward = false;
		}
		catch (IOException ioe)
		{
			logger.error(ioe.getMessage(), ioe);
		}
        finally
        {
            // The stream is closed only when the request holds no errors. Errors added earlier in
            // the request also skip the close.
            if (errors.isEmpty())
            {
            	try
            	{
       	         	if (aOutputStream != null)
		        	{
            			aOutputStream.close();
		        	}
	            }
	            catch (IOException ioe)
	            {
	    			logger.error(ioe.getMessage(), ioe);
	            }
            }
        }

		return forward;
	}

	/**
	 * Gets the name of the file that will be created as a result of 
	 * this operation.
	 * @param index the index of the certificate.
	 * @param uiKey the key ui.
	 * @param extension the extension of the file.
	 * @return the filename.
	 */
	public String getFilename(int index, UiFSTrusted uiKey, String extension)
	{
    	StringBuilder fName = new StringBuilder();
    	String displayName = uiKey.getDisplayName();
    	
        if (uiKey instanceof UiFSTrustedKeyPair)
        {
        	// Key pairs include the chain index. For example, display name "web", index 1 and
        	// extension "der" give "web_1.der". A certificate gives "web.der".
        	fName.append(displayName).append('_').append(index).append('.').append(extension);
        }
        else
        {
        	fName.append(displayName).append('.').append(extension);
        }

        return fName.toString();
	}
	
	/**
	 * Returns the index from the parameter.
	 * @param indexStr a String value of the index; can be empty or null.
	 * @return the index.
	 */
	public int getIndex(String indexStr)
	{
		// A null or empty parameter means index 0. A non-numeric value throws
		// NumberFormatException to the caller.
		return StringUtils.isEmpty((CharSequence) indexStr) ? 0 : Integer.parseInt(indexStr);
	}

	/**
	 * Returns the UI certificate of the key.
	 * @param uiKey the UI version of the trusted key.
	 * @param index The index of the certificate to return; only relevant if 
	 *	the UI key contains a certificate chain.
	 * @return the UI certificate object to query for the requested display 
	 *	attributes, or <code>null</code>.
	 */
	private static UiCertificate getUiCertificate(
		    int index, UiFSTrusted uiKey)
	{
		UiCertificate uiCertificate = null;
		
		// index is in effect only for key pairs.
	    if (uiKey != null)
	    {
	        // The index is used only for key pairs. A certificate entry has a single certificate.
	        if (uiKey instanceof UiFSTrustedKeyPair)
	        {
	            // Get this key as a key pair
	            UiFSTrustedKeyPair uiKeyPair = (UiFSTrustedKeyPair) uiKey;
	
	            UiCertificate[] uiCertificateChain = uiKeyPair
	                .getUiCertificateChain();
	            
	            if (uiCertificateChain != null)
	            {
	            	// An out-of-range or negative index returns null instead of throwing.
	            	if (index >= 0 && index < uiCertificateChain.length) 
	            	{
		                uiCertificate = uiCertificateChain[index];
	            	}
	            }
	        }
	        else if (uiKey instanceof UiFSTrustedCertificate)
	        {
	            UiFSTrustedCertificate uiTempKeyCert = 
	            		(UiFSTrustedCertificate) uiKey;
	            uiCertificate = uiTempKeyCert.getUiCertificate();
	        }
	    }

		return uiCertificate;
	}
	
    /**
     * Initializes the fields on the KeyForm.
     * @param key The FSTrusted for which to initialize
     * @param keyForm The form whose fields we want to initialize
     */
    private static void populateForm(FSTrusted key,
                                      KeyForm keyForm
                                      )
    {
        keyForm.setName(key.getReferenceName());
        keyForm.setUiFSTrusted(
        	(UiFSTrusted) UiManagedObjectFactory.createUiManagedObject(key));
        
        keyForm.setKeySize(key.getKeySize());
        keyForm.setSystemDefault(key.isSystemDefault());

        String labelList = null;
        
        // Null labels are shown as an empty string.
        if (key.getLabels() == null)
        {
        	labelList = "";
        }
        else
        {
        	labelList = StringUtils.join((Collection<?>) key.getLabels());
        }
        
        keyForm.setLabels(labelList);

        String messageKey;
        
        // Status codes 0 to 2 map to their messages. Any other code is shown as invalid.
        switch( key.getStatus() )
        {
        case 0:
            messageKey = "keyList.active";
            break;
            
        case 1:
            messageKey = "keyList.inactive";
            break;
            
        case 2:
            messageKey = "keyList.awaitingCertificate";
            break;
            
        default:
            messageKey = "keyList.invalid";
        }
        
        keyForm.setStatusMessageKey( messageKey );
        
        if (key instanceof FSTrustedX509Certificate)
        {
            // Get the certificate object for this certificate object
            FSTrustedX509Certificate tempKeyCert = 
            		(FSTrustedX509Certificate) key;
            X509Certificate cert = tempKeyCert.getX509Certificate();
            // Without an X.509 certificate, the algorithm, public key flag and fingerprints are
            // left unchanged on the form.
            if (cert != null)
            {
	            PublicKey publicKey = cert.getPublicKey();
	            
	            keyForm.setAlgorithm(publicKey.getAlgorithm());
	            keyForm.setPublicKeyPresent(true);
	            keyForm.setMd5PublicKeyFingerprint(
	            		PKIKeyStoreUtils.md5Fingerprint(publicKey));
	            keyForm.setSha1PublicKeyFingerprint(
	            		PKIKeyStoreUtils.sha1Fingerprint(publicKey));
            }
            // A certificate entry never carries a private key.
            keyForm.setPrivateKeyPresent(false);

            // Only key pairs are checked against the web admin listener. Certificates are always
            // reported as unused.
            keyForm.setUsedByWebAdminListener(false);

            keyForm.setOcspOverride(tempKeyCert.isOcspOverride());
            keyForm.setOcspUri(tempKeyCert.getOcspUri());
            
            keyForm.setCdpOverride(tempKeyCert.isCdpOverride());
            keyForm.setCdpUri(tempKeyCert.getCdpUri());



        }
        else if (key instanceof FSTrustedKeyPair)
        {
            FSTrustedKeyPair keyPair = (FSTrustedKeyPair) key;
            
            // Take the public key from the first certificate of the chain
            // if there is one, otherwise from the key pair.
            Certificate[] certChain = keyPair.getCertificateChain();
            PublicKey pubKey = null;
            
            // The first certificate of the chain is preferred. A null or empty chain falls back to
            // the key pair's own public key.
            if (certChain == null || certChain.length == 0)
            {
            	pubKey = keyPair.getPublicKey();
            }
            else
            {
            	pubKey = certChain[0].getPublicKey();
            }
            
            if (pubKey != null)
            {
            	keyForm.setAlgorithm(pubKey.getAlgorithm());
            }
            keyForm.setPublicKeyPresent(true);
            
            keyForm.setPrivateKeyPresent(true);
            if (pubKey != null)
            {
            	keyForm.setMd5PublicKeyFingerprint(
            		PKIKeyStoreUtils.md5Fingerprint(pubKey));
            	keyForm.setSha1PublicKeyFingerprint(
            		PKIKeyStoreUtils.sha1Fingerprint(pubKey));
            }

            keyForm.setUsedByWebAdminListener(
                WebUtils.isUsedByWebAdminListener(keyPair));
        }
        else
        {
            // Other types only get the name, labels, size, default flag and status set above.
            logger.finer("Can't view a key of type: " + 
                            key.getDisplayType());
        }
    }
    
	/**
	* Updates the trusted key with the key form data and saves it if
	* validation succeeds.
	* @param keyForm the key form.
	* @param errors the errors object.
	* @param messages the messages object.
    */
    private static void save(KeyForm keyForm, ActionErrors errors, 
    	ActionMessages messages)
    {
        // Get the PKIManager and the trusted key entry
    	PKIManager pkiMgr = PKIManager.getInstance();
        // The key is looked up again by the form name. The session import-form fallback used by
        // execute does not apply here.
        FSTrusted tempKey = pkiMgr.getFSTrusted(keyForm.getName());

        String labels = keyForm.getLabels();

        // Update the labels.
        try
        {
            // A label error is recorded, but processing continues so that URI errors are reported
            // in the same pass.
            tempKey.setLabels(WebUtils.getLabelList(labels));
        }
        catch (ValidationException ve)
        {
        	WebUtils.addError(errors, "labels", ve);
        }
        
        if (tempKey instanceof FSTrustedX509Certificate)
        {
        	FSTrustedX509Certificate tempKeyCert = (FSTrustedX509Certificate) tempKey;
        	
            // Parse out the OCSP URI and overridden boolean
            boolean ocspOverride = keyForm.isOcspOverride();
            
            // Parse out the CRL URI and overridden boolean
            boolean cdpOverride = keyForm.isCdpOverride();

            // The override flag is set even if the URI below fails validation. Any error then
            // blocks the save.
            tempKeyCert.setOcspOverride(ocspOverride);

            if (ocspOverride)
            {
                try
                {
	                String stringUrl = keyForm.getOcspUri();
	
	                // Ensure that the URL is well formed
	                URL url = new URL(stringUrl);
	
	                String protocol = url.getProtocol();
	
	                // The prefix test accepts "http", "https" and "ftp". Any other protocol is
	                // rejected.
	                if (protocol.startsWith("http")
	                		|| protocol.startsWith("ftp"))
	                {
  	                    tempKeyCert.setOcspUri(stringUrl);
	                }
	                else
	                {
		      			// Throwing here reuses the catch, so a malformed URL and a disallowed
		      			// protocol give the same field error.
		      			throw new MalformedURLException();
	                }
                }
                catch (MalformedURLException mue)
                {
                	errors.add("ocspUri", new ActionMessage(
                			"key.error.malformedUrl"));
                }
            }

            tempKeyCert.setCdpOverride(cdpOverride);

            if (cdpOverride)
            {
                try
                {
	                String stringUrl = keyForm.getCdpUri();
	
	                // Ensure that the URL is well formed
	                URL url = new URL(stringUrl);
	
	                String protocol = url.getProtocol();
	                
	                if (protocol.startsWith("http")
	                		|| protocol.startsWith("ftp"))
	                {
	                    tempKeyCert.setCdpUri(stringUrl);
	                }
	                else
	                {
		      			throw new MalformedURLException();
	                }
                }
                catch (MalformedURLException mue)
                {
                	errors.add("cdpUri", new ActionMessage(
                			"key.error.malformedUrl"));
                }
            }
        }

        try
        {
            // Perform the actual saving of the stored key
            if (errors.isEmpty())
            {
            	pkiMgr.modifyFSTrusted(tempKey);
            	messages.add(ActionMessages.GLOBAL_MESSAGE,
            		new ActionMessage("key.saveSucceeded"));
            }
        }
        catch (ManagerException mex)
        {
            // Service couldn't modify this trusted key entry
        	errors.add(ActionMessages.GLOBAL_MESSAGE, 
        		new ActionMessage("common.msg", mex.getMessage()));
        }
    }
}
