/*
 * Page for editing and testing the ICAP partner policy. On first render it loads the policy from
 * the partner manager and keeps it in the session. The save and test buttons record which one
 * submitted the form, and onSuccess dispatches on that. Both actions first validate host, port and
 * service URL into the errors map and go on only when it is empty. After each render, messages and
 * errors are cleared so they show once; a successful test stores the service name the partner
 * reports.
 */
package com.ralreza.web.tapestry.pages.icap;

import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.icap.IcapOptions;
import com.ralreza.server.partner.icap.IcapPartner;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

@SuppressWarnings( "unused" )
public class IcapPolicy
{
    // Ui fields

    @Property
    private final Map<String, ResourceMessage> errors = new HashMap<>();

    @Property
    private final List<ResourceMessage> messages = new ArrayList<>();

    @Property
    @Persist
    private String service;

    @Property
    @Persist
    private com.ralreza.server.partner.icap.IcapPolicy icapPolicy;

    @Environmental
    private JavaScriptSupport javaScriptSupport;

    /**
     * Set by the button selection events before onSuccess runs in the same request; if it stays
     * null, onSuccess does nothing.
     */
    private Action action;

    // EVENT HANDLERS

    @OnEvent( value = "selected", component = "save" )
    void onSelectedFromSave()
    {
        action = Action.SAVE;
    }

    @OnEvent( value = "selected", component = "test" )
    void onSelectedFromTest()
    {
        action = Action.TEST;
    }

    // LIFECYCLE METHODS

    @AfterRender
    void afterRender()
    {
        // Cleared after rendering, so each message and error appears in one render and does not
        // carry into the next request.
        errors.clear();
        messages.clear();

        // Hands the REPLACE action's name to the client-side module.
        javaScriptSupport.require( "icapPolicy" ).with( VirusScan.Action.REPLACE.name());
    }

    @SuppressWarnings( "UnusedDeclaration" )
    protected void onSuccess()
    {
        if ( Action.SAVE == action ) {
            save();
        } else if ( Action.TEST == action ) {
            test();
        }
    }

    @SetupRender
    void setupRender()
    {
        final PartnerManager partnerManager = PartnerManager.getInstance();
        final String partnerName = IcapPartner.getKeyName();

        // Loads only when nothing is persisted, so edits kept in the session are not overwritten
        // on re-render.
        if ( icapPolicy == null ) {
            icapPolicy = (com.ralreza.server.partner.icap.IcapPolicy) partnerManager.getPartnerPolicy( partnerName );
        }
    }

    // HELPER METHODS

    private void save()
    {
        validate();

        // Saves only when validate found nothing; an exception from the manager is logged and
        // shown as a global error carrying its message.
        if ( errors.isEmpty()) {
            try {
                final PartnerManager partnerManager = PartnerManager.getInstance();
                partnerManager.modifyPartnerPolicy( icapPolicy );
                messages.add( new ResourceMessage( "icap.saveSucceeded" ));
            } catch ( Exception e ) {
                WebUtils.log( e );
                errors.put( "global", new ResourceMessage( e.getMessage()));
            }
        }
    }

    private void test()
    {
        validate();

        if ( errors.isEmpty()) {
            try {
                final PartnerManager partnerManager = PartnerManager.getInstance();
                final IcapPartner partner = (IcapPartner) partnerManager.getModule( IcapPartner.getKeyName());

                // A null options result and a ProcessException both end in the same testFailed
                // error; other exception types are not caught here.
                final IcapOptions options = partner.fetchOptions( icapPolicy );
                if ( options == null ) {
                    errors.put( "global", new ResourceMessage( "icap.testFailed" ));
                } else {
                    service = options.getService();
                    messages.add( new ResourceMessage( "icap.testSucceeded" ));
                }
            } catch ( ProcessException e ) {
                WebUtils.log( e );
                errors.put( "global", new ResourceMessage( "icap.testFailed" ));
            }
        }
    }

    private void validate()
    {
        // Host
        String host = icapPolicy.getHost();
        // An empty host records "required" and skips the address check, so this step sets at most
        // one host error.
        if ( StringUtils.isEmpty( (CharSequence) host )) {
            errors.put( "host", new ResourceMessage( "common.error.required" ));
        } else {
            if ( !AddressValidator.isHostOrAddress( host )) {
                errors.put( "host", new ResourceMessage( "common.error.invalidHost" ));
            }
        }

        // Port
        if ( !AddressValidator.isValidPort( icapPolicy.getPort())) {
            errors.put( "port", new ResourceMessage( "common.error.positiveInt" ));
        }

        // Service Url
        if ( StringUtils.isEmpty( (CharSequence) icapPolicy.getServiceUrl())) {
            errors.put( "serviceUrl", new ResourceMessage( "common.error.required" ));
        } else {
            try {
                // Called only to see whether the host and service URL form a valid URI; the
                // returned value is unused.
                icapPolicy.getIcapUri();
            } catch ( URISyntaxException e ) {
                WebUtils.log( e );

                // Both the host and path are embedded into the same URI. Do some crude parsing to
                // determine which one is bad.
                if ( e.getMessage().contains( "in hostname" )) {
                    errors.put( "host", new ResourceMessage( "common.error.invalidHost" ));
                } else {
                    errors.put( "serviceUrl", new ResourceMessage( "common.error.invalidPath" ));
                }
            }
        }
    }

    // OTHER

    public VirusScan.Action getBlock()
    {
        // These getters expose the virus-scan action constants to the page template.
        return VirusScan.Action.BLOCK;
    }

    public VirusScan.Action getReplace()
    {
        return VirusScan.Action.REPLACE;
    }

    public VirusScan.Action getRemove()
    {
        return VirusScan.Action.REMOVE;
    }

    public VirusScan.Action getFlag()
    {
        return VirusScan.Action.FLAG;
    }
}
