/*
 * Holds a Struts list page's data for SSL initiation and termination policies: the two policy
 * lists, a Pager for each kind and the values ticked on each side. Each kind has its own fields,
 * so the two tables never share state.
 */
package com.ralreza.web.forms;

import com.ralreza.web.Pager;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;
import com.ralreza.web.uiobjects.UiSslTerminationPolicy;

import java.util.List;

public class SslListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * No reset clears these arrays. When no box is ticked the request binds nothing, and the array
	 * keeps whatever it held before; it is null only until first set.
	 */
	private String[] _selectedInitiation;
	private String[] _selectedTermination;
	/**
	 * Both pagers are created with the form, so their getters return a Pager rather than null
	 * unless a setter is given null.
	 */
	private Pager<UiSslInitiationPolicy> _uiSslInitiationPolicyPager = new Pager<>();
	private Pager<UiSslTerminationPolicy> _uiSslTerminationPolicyPager = new Pager<>();
	private List<UiSslInitiationPolicy> _sslInitiationPolicyList;
	private List<UiSslTerminationPolicy> _sslTerminationPolicyList;

	public String[] getSelectedInitiation() {
		return _selectedInitiation;
	}

	public void setSelectedInitiation(String[] selectedInitiation) {
		_selectedInitiation = selectedInitiation;
	}

	public String[] getSelectedTermination() {
		return _selectedTermination;
	}

	public void setSelectedTermination(String[] selectedTermination) {
		_selectedTermination = selectedTermination;
	}

	public Pager<UiSslInitiationPolicy> getUiSslInitiationPolicyPager() {
		return _uiSslInitiationPolicyPager;
	}

	public void setUiSslInitiationPolicyPager(Pager<UiSslInitiationPolicy> uiSslInitiationPolicyPager) {
		_uiSslInitiationPolicyPager = uiSslInitiationPolicyPager;
	}

	public Pager<UiSslTerminationPolicy> getUiSslTerminationPolicyPager() {
		return _uiSslTerminationPolicyPager;
	}

	public void setUiSslTerminationPolicyPager(Pager<UiSslTerminationPolicy> uiSslTerminationPolicyPager) {
		_uiSslTerminationPolicyPager = uiSslTerminationPolicyPager;
	}

	public List<UiSslInitiationPolicy> getSslInitiationPolicyList() {
		return _sslInitiationPolicyList;
	}

	public void setSslInitiationPolicyList(List<UiSslInitiationPolicy> sslInitiationPolicyList) {
		_sslInitiationPolicyList = sslInitiationPolicyList;
	}

	public List<UiSslTerminationPolicy> getSslTerminationPolicyList() {
		return _sslTerminationPolicyList;
	}

	public void setSslTerminationPolicyList(List<UiSslTerminationPolicy> sslTerminationPolicyList) {
		_sslTerminationPolicyList = sslTerminationPolicyList;
	}
}
