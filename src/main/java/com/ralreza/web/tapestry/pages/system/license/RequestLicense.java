/*
 * Tracks whether the license changes while the page renders. The license read at render start is
 * kept in a session-persisted field. After rendering, a fresh license is compared with it, and a
 * change loads a client script module. Resetting the page drops the persisted value.
 */
package com.ralreza.web.tapestry.pages.system.license;

import com.ralreza.license.License;
import com.ralreza.license.LicenseManagerFactory;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.BeginRender;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class RequestLicense {

	@Inject
	private JavaScriptSupport _javaScriptSupport;
	@Persist
	private License _license;
	@Inject
	private ComponentResources _componentResources; 
	
	@BeginRender
	void beginRender() {
		_license = getLicense();
	}

	private License getLicense() {
		return LicenseManagerFactory.getLicenseManagerInstance().getLicense();
	}

	@AfterRender
	void afterRender() {
		// A fresh read is compared with the snapshot taken in beginRender. If the two are not
		// equal, the "fs/reloadFrames" module is requested for the response.
		if (!getLicense().equals(_license))
			_javaScriptSupport.require("fs/reloadFrames");
	}

	@PageReset
	void onPageReset() {
		_componentResources.discardPersistentFieldChanges();
	}

}
