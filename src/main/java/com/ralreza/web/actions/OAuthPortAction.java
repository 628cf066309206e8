/*
 * Handles the admin page for one port node, a virtual directory node in the namespace, through a
 * single form. The mapping parameter picks the step: "new" only defaults the form to enabled,
 * while "save" and "apply" call save. save validates the form into a copy of the node and persists
 * that copy only if no errors were collected. The node is then reloaded by id. With no errors the
 * form is refilled from the stored node; otherwise the user's submitted values are kept and only
 * the dropdowns are rebuilt. The request's shared errors object is filled by save and
 * validateAndSetCredentials and then decides the forward.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.OAuthPortForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class OAuthPortAction extends Action {
	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form,
			                      HttpServletRequest request, HttpServletResponse response ) {

		OAuthPortForm f = (OAuthPortForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors( request );
		ActionMessages msgs = WebUtils.getOrCreateMessages( request );
		// The mapping's parameter, not a request field, selects the step; any other value just
		// displays the node.
		final String action = mapping.getParameter();

		// node id handed over as a request attribute overrides the form's id
		final Integer oaCallerNodeId = (Integer) request.getAttribute( "portNodeID" ) ;
		// The attribute's id replaces the form's id before save and the reload both read it.
		if ( oaCallerNodeId != null ) {
			f.setId( oaCallerNodeId );
		}

		// Nothing is persisted for "new"; the reload below still uses whatever id the form holds.
		if ( "new".equals( action ) ) {
			// Default it to enabled
			f.setEnabled( true );
		} else if ( ( "save".equals( action ) ) || ( "apply".equals( action ) ) ) {
			// save reports failure only by adding to errors, which the checks below read.
			save( f, errors, msgs );
		}

		// reload saved object for viewing and editing
		NamespaceManager mgr = NamespaceManager.getInstance();
		// Reloading after save makes the form show what was actually stored, including an enabled
		// flag that save may have turned off.
		FSVirtualDirectoryNode node = (FSVirtualDirectoryNode) mgr.getNodeById( f.getId(), false );
		if ( errors.isEmpty() ) {
			populateForm( f, node );
		} else {
			// Dropdown lists are not submitted with the form, so they must be rebuilt even when
			// the user's input is kept for correction.
			populateDropdowns( f );
		}

		return WebUtils.findForward( request, mapping, errors );
	}

	/**
	 * Copies each stored node property into the form, and builds the dropdowns last because
	 * populateDropdowns reads the listener policy set here.
	 */
	private static void populateForm( OAuthPortForm f, FSVirtualDirectoryNode node ) {
		try {
			// If the node is not bound to a project, UnboundNodeException leaves the form's policy
			// id unchanged.
			f.setOauthPolicyId( NamespaceManager.getInstance().getProjectOf( node ).getId() );
		} catch ( UnboundNodeException e ) { /* ignored */ }
		f.setPortName( node.getDisplayName() );
		f.setDescription( node.getDescription() );
		f.setListenerPolicy( node.getListenerPolicyName() );

		f.setEnableVirtualHostRegExp( node.isEnableVirtualHostRegExp() );
		f.setVirtualPathCaseInsensitive( node.isVirtualPathCaseInsensitive() );
		f.setVirtualHost( node.getVirtualHost() );
		f.setVirtualPath( node.getPath() );
		f.setFilterExpression( node.getFilterExpression() );

		f.setUseBasicAuth( node.isUseBasicAuth() );
		f.setUseCookieAuth( node.isUseCookieAuth() );
		f.setUseDigestAuth( node.isUseDigestAuth() );
		f.setUseListenerAuth( node.isUseListenerAuth() );
		f.setUsernameParameter( node.getUsernameParameter() );
		f.setPasswordParameter( node.getPasswordParameter() );
		f.setUseFormAuth( node.isUseFormAuth() );
		f.setUseKerberosAuth( node.isUseKerberosAuth() );
		f.setRequireAuth( node.isRequireAuth() );
		f.setPasswordAuthRealm( node.getPasswordAuthRealm() );

		f.setIpAcl( node.getIpAclPolicyName() );
		f.setHostAcl( node.getHostAclPolicyName() );
		f.setAcl( node.getAclPolicyName() );
		f.setRedirectPolicy( node.getRedirectPolicyName() );
		f.setErrorTemplate( node.getErrorTemplateName() );
		f.setGoogleAnalyticPolicy( node.getGAPolicyReferenceName() );

		populateDropdowns( f );
	}

	/**
	 * Assumes the rest of the object properties have already been populated
	 */
	private static void populateDropdowns( OAuthPortForm f ) {
		CommunicationManager commMgr = CommunicationManager.getInstance();
		ListenerEndpoint[] listeners = commMgr.getListenerInfos();
		List<OAuthPortForm.Listener> listenerDropdown = new ArrayList<OAuthPortForm.Listener>( listeners.length );
		String listenerPolicy = f.getListenerPolicy();
		// True means the form's policy has not been matched yet; it becomes false once a listener
		// with that name is seen. Example: form policy "lp1" with listeners "lp1" and "lp2" clears
		// it; form policy "old" keeps it true.
		boolean listenerPolicyFound = true;
		for ( ListenerEndpoint ci : listeners ) {
			String name = ci.getName();
			UiAbstractNetworkPolicy listenerPolicyObj;
			try {
				listenerPolicyObj = (UiAbstractNetworkPolicy) UiManagedObjectFactory
					.createUiManagedObject( commMgr.getNetworkPolicy( name ) );
			} catch ( PolicyNotFoundException e ) {
				// skip listeners whose policy no longer exists
				continue;
			}
			String status = ci.getUrl();
			if ( listenerPolicyFound && name.equals( listenerPolicy ) ) {
				listenerPolicyFound = false;
			}
			// The listener name serves as both value and label, and its URL is the status.
			listenerDropdown.add( new OAuthPortForm.Listener( name, name, status, listenerPolicyObj.getLinkUrl() ) );
		}
		// Sorting happens before the insert below so the invalid entry stays first.
		WebUtils.sortByProperty( listenerDropdown, OAuthPortForm.Listener.class, "name", true );
		// An empty policy name adds nothing, since no selection is not an invalid one.
		if ( listenerPolicyFound && !StringUtils.isEmpty( (CharSequence) listenerPolicy ) ) { // virtual service has a listener policy that doesn't yet exist ==> put it at the beginning
			listenerDropdown.add( 0, new OAuthPortForm.Listener( listenerPolicy, WebUtils.lookupMessage( "common.option.invalid", new Object[] { listenerPolicy } ), "???", "" ) );
		}
		f.setListenerPolicyDropdown( listenerDropdown );
		f.setIpAclDropdown( IpAclListAction.getIpAclDropdown() );
		f.setAclDropdown( AclListAction.getAclPolicyDropdown() );
		f.setRedirectPolicyDropdown( WebUtils.getDropdown( commMgr.getRedirectPolicies() ) );
		List<String> templateNames = ErrorManager.getInstance().listTemplateNames();
		Collections.sort( templateNames, NaturalOrderComparator.NATURAL );
		f.setErrorTemplateDropdown( templateNames );

		MonitoringManager monitorMgr = MonitoringManager.getInstance();
		f.setGoogleAnalyticPoliciesDropdown( WebUtils.getDropdown( monitorMgr.getGAPolicies() ) );
	}

	/**
	 * The name is checked first; node fields are copied only if it passes, further field errors
	 * can still be added, and the node is persisted only if no error was recorded.
	 */
	private void save( OAuthPortForm f, ActionErrors errors, ActionMessages msgs ) {
		try {
			NamespaceManager mgr = NamespaceManager.getInstance();

			// check name supplied by the form
			String now = StringUtils.trimToNull( f.getPortName() );

			// get our current node
			FSVirtualDirectoryNode orig = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy( f.getId(), false );

			// check for duplicate name
			Node checkNode = mgr.findChildByName( mgr.getParentId( f.getId() ), now );
			if ( checkNode != null && !checkNode.getId().equals( orig.getId() ) ) {
				errors.add( "portName", new ActionMessage( "common.error.nameAlreadyInUse" ) );
			}

			// Default-name rules apply only when the name changed, so an unchanged name is not
			// checked again.
			if ( !orig.getDisplayName().equals( now ) ) {
				try {
					ManagedObjectUtil.validateDefaultName( now );
				} catch ( ValidationException e ) {
					WebUtils.addError( errors, "portName", e );
				}
			}

			// if no errors found, update node
			if ( errors.isEmpty() ) {
				// set name and description
				orig.setDisplayName( now );
				orig.setDescription( f.getDescription() );
				orig.setListenerPolicyName( f.getListenerPolicy() );

				// set routing info
				orig.setEnableVirtualHostRegExp( f.isEnableVirtualHostRegExp() );
				// The host is set on the copy even if this adds an error; the check before
				// persisting keeps it from being stored.
				WebUtils.validateVirtualHost( errors, f.getVirtualHost(), f.isEnableVirtualHostRegExp() );
				orig.setVirtualHost( f.getVirtualHost() );

				orig.setVirtualPathCaseInsensitive( f.isVirtualPathCaseInsensitive() );
				try {
					// Each field's ValidationException is caught on its own, so all bad fields are
					// reported in one pass.
					orig.setPath( f.getVirtualPath() );
				} catch ( ValidationException e ) {
					errors.add( "virtualPath", new ActionMessage("common.msg", e.getMessage() ) );
				}
				try {
					orig.setFilterExpression( f.getFilterExpression() );					
				} catch ( ValidationException e ) {
					String err = WebUtils.lookupMessage( "wa.bad.filter.exp",
							new Object[] { f.getFilterExpression() } );
					errors.add( "filterExpression", new ActionMessage("common.msg", err ) );				
				}

				validateAndSetCredentials( errors, orig, f.isUseListenerAuth(), f.isUseFormAuth(), f.getUsernameParameter(), f.getPasswordParameter() );
				orig.setUseListenerAuth( f.isUseListenerAuth() );
				orig.setUseBasicAuth( f.isUseBasicAuth() );
				orig.setUseDigestAuth( f.isUseDigestAuth() );
				orig.setUseCookieAuth( f.isUseCookieAuth() );
				orig.setUseFormAuth( f.isUseFormAuth() );
				orig.setUseKerberosAuth( f.isUseKerberosAuth() );
				orig.setRequireAuth( f.isRequireAuth() );
				orig.setPasswordAuthRealm( f.getPasswordAuthRealm() );

				orig.setIpAclPolicyName( f.getIpAcl() );
				orig.setHostAclPolicyName( f.getHostAcl() );
				orig.setAclPolicyName( f.getAcl() );
				orig.setRedirectPolicyName( f.getRedirectPolicy() );
				orig.setErrorTemplateName( f.getErrorTemplate() );
				// Analytics is enabled exactly when a policy reference is chosen.
				String gaPolicyRef = f.getGoogleAnalyticPolicy();
				orig.setGAPolicyReferenceName( gaPolicyRef );
				orig.setGAEnabled( !StringUtils.isEmpty( (CharSequence) gaPolicyRef ) );

				// The form can only turn the node on; an unchecked box leaves its current state.
				if( f.isEnabled() ) {
					orig.setEnabled( true );
				}
				// Enabled without a listener policy is switched off with a message, not an error,
				// so the save still persists. Example: a "new" form left enabled but with no
				// listener saves as disabled.
				if( orig.isEnabled() && StringUtils.isEmpty( (CharSequence) orig.getListenerPolicyName() ) ) {
					msgs.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("oauthPort.message.cannotEnable" ) );
					orig.setEnabled( false );
				}
			}

			// Checked again because the setters in the block above can add errors.
			if ( errors.isEmpty() ) {
				mgr.persistNode( orig );
			}
		} catch ( Exception e ) {
			// Any other failure, including a failed cast, becomes a general error and nothing is
			// persisted.
			WebUtils.addError( errors, e );
		}
	}

	/**
	 * Only form auth without listener auth needs the parameter names: each empty one gets a
	 * required error, each non-empty one is written to the node. In every other case the node's
	 * parameters stay as they are.
	 */
	static void validateAndSetCredentials( final ActionErrors errors, final FSVirtualDirectoryNode orig, 
										   final boolean useListenerAuth, final boolean useFormAuth, final String userParam, final String passParam ) {
		if ( !useListenerAuth && useFormAuth ) {
			if ( StringUtils.isEmpty( (CharSequence) userParam ) ) {
				errors.add( "usernameParameter", new ActionMessage("common.error.required") );
			} else {
				orig.setUsernameParameter( userParam );
			}
			if ( StringUtils.isEmpty( (CharSequence) passParam ) ) {
				errors.add( "passwordParameter", new ActionMessage("common.error.required") );
			} else {
				orig.setPasswordParameter( passParam );
			}
		}
	}
}
