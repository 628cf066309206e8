/*
 * Page that generates a new SSH key. Each render starts from a fresh SshKey with DSA selected at
 * its largest key size. Choosing another algorithm fires an event that switches the key type,
 * keeps the key size only if the new type supports it, and re-renders the zone on Ajax requests.
 * Form validation stores labels on the key and checks that passphrase and confirmation match. On
 * success the key manager generates the key and the response redirects to the key list, while page
 * reset discards the persisted key and size.
 */
package com.ralreza.web.tapestry.pages.keys.ssh;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.server.security.ssh.SshKeyType;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.components.TagIt;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.Field;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.RequestParameter;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.Response;
import org.apache.tapestry5.services.SelectModelFactory;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class SshKeyGeneration
{
    @Property
    @Persist
    private SshKey sshKey;

    @Inject
    private SelectModelFactory selectModeFactory;

    @InjectComponent
    private TagIt labels;

    @InjectComponent( value = "algorithm" )
    private Field algorithmField;

    @Property
    private String[] labelsValue;

    @Environmental
    private ValidationTracker _tracker;

    @Property
    private String algorithm;

    @Property
    private SshKeyType sshKeyType;

    @Property
    @Persist
    private int keySize;

    @Property
    private String passphrase;

    @Property
    private String confirmPassphrase;

    @InjectComponent
    private Zone zone;

    @Inject
    private AjaxResponseRenderer ajaxResponseRenderer;

    @Environmental
    private JavaScriptSupport javaScriptSupport;

    @Inject
    private Request request;

    @Property
    private OptionModel optionModel;

    @Inject
    private ComponentResources componentResources;

    @Component
    private Form sshKeyForm;

    @InjectComponent ( value = "confirmPassphrase" )
    private Field confirmField;

    @InjectComponent(value="labels")
    private Field labelsField;

    @Inject
    private Response _response;

    @SetupRender
    void setupRender()
    {
        // Each render replaces the persisted key with a new one, so a reload starts from empty
        // fields.
        sshKey = new SshKey();

        List labels = sshKey.getLabels();
        // The labels list becomes an array for the tag component; a null list becomes an empty
        // array.
        labelsValue = labels == null ? new String[0] : (String[]) labels.toArray( new String[0] );
        sshKeyType = SshKeyType.SSH2_DSA;
        keySize = sshKeyType.getMaxSize();
    }

    @OnEvent(value = "validate", component="labels")    
    void onValidateFromLabels(String[] labels)    
    {    
        try
        {
            List< String > labelList = new ArrayList<>();
            // A null or empty label array becomes an empty list rather than null; a label set the
            // key refuses is recorded against the labels field.
            if (ArrayUtils.isEmpty( labels ) == false) labelList = Arrays.asList( labels );
            sshKey.setLabels( labelList );
            
        }
        catch( ValidationException ex )
        {
            _tracker.recordError( (this.labels), ex.getMessage() );
        }    
    }

    public SelectModel getAlgorithmsModel()
    {
        // all supported ssh key types - SSH1_RSA

        final EnumSet<SshKeyType> unsupported = EnumSet.of( SshKeyType.SSH1_RSA );

        final EnumSet<SshKeyType> supported = EnumSet.complementOf( unsupported );

        final SshKeyType[] keyTypes = supported.toArray( new SshKeyType[0] );

        return new LocalizableSelectModel<SshKeyType>( "sshKeyGeneration", keyTypes );
    }

    public SelectModel getKeySizeModel()
    {
        // The current type's key sizes are boxed into a list for the select model factory.
        return selectModeFactory.create( Arrays.stream( sshKeyType.getKeySizes()).boxed().collect( Collectors.toList()));
    }

    @OnEvent( component = "algorithm", value = "algorithmSelected" )
    boolean onAlgorithmSelected( @RequestParameter( value = "algorithm" ) String name )
    {
        // Convert name to ssh key type
        try {
            sshKeyType = SshKeyType.valueOf( name );
            // Keeps the chosen size when the new type supports it; otherwise it falls back to the
            // new type's largest size.
            if ( !sshKeyType.isKeySizeSupported( keySize )) {
                keySize = sshKeyType.getMaxSize();
            }
        } catch ( IllegalArgumentException e ) {
            // An unknown name is treated as a programming error, not a user input error.
            throw new AssertionError( "Invalid algorithm: " + name );
        }

        if ( request.isXHR()) {
            // Only Ajax requests re-render the zone; returning true marks the event as handled.
            ajaxResponseRenderer.addRender( zone );
        }

        return true;
    }


    @OnEvent( component = "sshKeyForm", value = "validate" )
    void onValidateSshKeyForm()
    {
        // Compared only once field validation passed; both values are trimmed and blanks become
        // null, so two empty fields match, and "abc " matches "abc".
        if ( sshKeyForm.isValid()) {
            if ( !DeepObjects.deepEquals( StringUtils.trimToNull( passphrase ), StringUtils.trimToNull( confirmPassphrase ))) {
                _tracker.recordError( confirmField,
                                      ResourceBundleWrapper.WEBADMIN.getString( "common.error.confirmPasswordWrong" ));
            }
        }
    }

    @OnEvent( value = "success", component = "sshKeyForm" )
    Object onSuccessFromLicenseForm()
    {
        if ( sshKeyForm.isValid()) {
            SshKeyManager manager = SshKeyManager.getInstance();
            try {
                manager.generateKey( sshKeyType, keySize, sshKey.getReferenceName(), sshKey.getLabels(), passphrase, false );
                // Any of the listed failures is recorded as a form-level error instead of
                // redirecting.
                _response.sendRedirect("/showKeyList.do");
            } catch ( IOException | ManagerException | SshException | ValidationException e ) {
                _tracker.recordError( e.getMessage());
            }
        }

        return null;
    }

    @PageReset
    void resetPage()
    {
        // Runs on page reset, dropping the persisted key and key size.
        componentResources.discardPersistentFieldChanges();
    }

    public boolean isSupported()
    {
        // Key generation is supported only outside FIPS mode and when the license includes the
        // SFTP feature.
        return !FipsManager.getInstance().isFipsMode() &&
               LicenseManagerFactory.getLicenseManagerInstance().supportsFeature( Feature.SFTP );
    }
}
