/*
 * List page for backup policies, built on the generic policies page. It supplies a
 * BackupPolicyRepository, the policy class and the injected single-policy page. Its
 * updateManagedObject and clear hooks do nothing. getTarget gives the localized message value of
 * the current row's target. After rendering, the page loads the "fs/master" JavaScript module.
 */
package com.ralreza.web.tapestry.pages.backup;

import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.repository.BackupPolicyRepository;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class BackupPolicies extends AbstractPoliciesPage<com.ralreza.server.repository.BackupPolicy> {
	
    /**
     * Injected instance of the single-policy editor, handed to the base class through
     * getPolicyPage.
     */
    @InjectPage
    private com.ralreza.web.tapestry.pages.backup.BackupPolicy policyPage;
    
    @Environmental
    private JavaScriptSupport javaScriptSupport;
    
	@Override
	public void updateManagedObject(com.ralreza.server.repository.BackupPolicy managedObject, Action selectedAction) {}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPoliciesPage#getAdapter()
	 */
	@Override
	public ManagedObjectStore<com.ralreza.server.repository.BackupPolicy> getAdapter() {
		return new BackupPolicyRepository();
	}

	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPoliciesPage#getClassType()
	 */
	@Override
	public Class<com.ralreza.server.repository.BackupPolicy> getClassType() {
		return com.ralreza.server.repository.BackupPolicy.class;
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPoliciesPage#getPolicyPage()
	 */
	@Override
	public AbstractPolicyPage<com.ralreza.server.repository.BackupPolicy> getPolicyPage() {
		return policyPage;
	}

	public String getTarget() {
		// Reads the row policy that getPolicy exposes; the policy must have a target set.
		return this.getPolicy().getTarget().getMessageValue();
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPoliciesPage#clear(String)
	 */
	@Override
	public void clear(String source) {}
	
	@AfterRender
	void addJavaScript() {
		// Runs in the after-render phase and calls the module's exported "master" function with
		// "selected" as its argument.
		javaScriptSupport.require("fs/master").with("master", "selected");
	}
}
