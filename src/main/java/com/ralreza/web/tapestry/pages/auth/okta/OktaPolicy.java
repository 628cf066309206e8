/*
 * Page that edits the one web-admin Okta policy, always named "WebAdminOktaPolicy". On activation
 * it loads the stored policy when one exists. The name is set again on every render, and new
 * objects are created with it. The test action starts an Okta interaction using this page's
 * callback URL and then exchanges the handle for a token. A successful exchange is reported as a
 * failure. A ProcessException with the exact invalid-or-expired interaction-code text counts as
 * success, and any other ProcessException message is shown as an error. Reset removes the stored
 * policy through the provider.
 */
package com.ralreza.web.tapestry.pages.auth.okta;

import com.ralreza.auth.okta.OktaInteractContext;
import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.auth.okta.OktaPolicyProvider;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;
import com.ralreza.web.tapestry.pages.login.OktaCallback;
import com.ralreza.web.tapestry.services.OktaService;

import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.FieldValidatorSource;
import org.apache.tapestry5.services.PageRenderLinkSource;
import org.apache.tapestry5.services.Response;

public class OktaPolicy extends AbstractPolicyPage<com.ralreza.auth.okta.OktaPolicy> {
	
	@Inject
	private Response _response;
	
	@Inject
	private FieldValidatorSource _fieldValidatorSource;
	
	@Inject
	private OktaService _oktaService;
	
	@Inject
	private PageRenderLinkSource _pageRenderLinkSource;
	
	@SuppressWarnings("unused")
	@SetupRender
	@Override
	protected void setupRender() {
		
		super.setupRender();
		
		// This is the same fixed name that isNewPolicy, onSelectedFromReset and
		// createNewManagedObject use.
		this.setName("WebAdminOktaPolicy");
	}
	
	@SuppressWarnings("unused")
	@OnEvent(value = org.apache.tapestry5.EventConstants.ACTIVATE)
	void onActivate() {
		// When a stored policy exists, it replaces the page's managed object on every activation;
		// otherwise the current object is left alone.
		if (!isNewPolicy())
			setManagedObject(OktaPolicyManager.getInstance().getWebAdminOktaPolicy());
	}
	
	@Override
	public boolean isNewPolicy() {
		// The answer is looked up afresh on each call, so it changes after the policy is stored or
		// reset.
		return OktaPolicyManager.getInstance().getOktaPolicy("WebAdminOktaPolicy") == null;
	}

	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#test()
	 */
	@Override
	public void test() {
		try {
			// Absolute URL of the OktaCallback page, passed to the interaction as its callback.
			String callbackUrl = _pageRenderLinkSource.createPageRenderLink(OktaCallback.class).toAbsoluteURI();
			com.ralreza.auth.okta.OktaPolicy policy = this.getOktaPolicy();
			OktaInteractContext context = _oktaService.interact(policy, callbackUrl);
			
			// The exchange runs on a fresh handle that no user has signed in with; reaching the
			// next line means it did not throw, which this page reports as a failed test.
			_oktaService.exchangeCodeForToken(context.getInteractionHandle(), context.getCodeVerifier(), policy);

			addError("global", "common.error.testFailed", "");
		} catch(ProcessException e) {
			// Success depends on this exact wording; any other message text, even a slight
			// rewording, is shown as an error.
			if (e.getMessage().equals("The interaction code is invalid or has expired."))
				addMessage("common.msg.testSucceeded");
			else
				addError("global", e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#clear()
	 */
	@Override
	public void clear() {}
	
	@OnEvent(value="selected", component="reset")
	public void onSelectedFromReset() {
		try {
			// Removes the stored policy under the fixed name; ManagerException or
			// DependencyException messages replace the reset message with a global error.
			this.getAdapter().remove("WebAdminOktaPolicy");
			
			this.addMessage("policy.reset");
		} catch(ManagerException | DependencyException e) {
			this.addError("global", e.getMessage());
		}
	}
	
	@OnEvent(value="selected", component="test")
	public void onSelectedFromTest() {
		// Only records TEST as the selected action; test() is not called here.
		setSelectedAction(Action.TEST);
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#createNewManagedObject()
	 */
	@Override
	public com.ralreza.auth.okta.OktaPolicy createNewManagedObject() {
		// New objects get the fixed name at creation.
		return ManagedObjectUtil.createWithName(new com.ralreza.auth.okta.OktaPolicy(), "WebAdminOktaPolicy");
	}

	@Override
	public ManagedObjectStore<com.ralreza.auth.okta.OktaPolicy> getAdapter() {
		return new OktaPolicyProvider();
	}
	
    public com.ralreza.auth.okta.OktaPolicy getOktaPolicy() {
    	return getManagedObject();
    }
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#getSaveForward()
	 */
	@Override
	public Object getSaveForward() {
		// After saving, the page forwards back to itself.
		return OktaPolicy.class;
	}

	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#saveInternal
	 */
	@Override
	public void saveInternal(com.ralreza.auth.okta.OktaPolicy object) {}
	
	@Override
	public String getReloadUrl() {
		return "/webadmin/auth/okta/oktaPolicy";
	}
}
