package com.ralreza.web.forms;

import java.util.List;

public class SslListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private List<String> _selectedInitiation;
	private List<String> _selectedTermination;
	private String _uiSslInitiationPolicyPager;
	private String _uiSslTerminationPolicyPager;

	public List<String> getSelectedInitiation() {
		return _selectedInitiation;
	}

	public void setSelectedInitiation(List<String> selectedInitiation) {
		_selectedInitiation = selectedInitiation;
	}

	public List<String> getSelectedTermination() {
		return _selectedTermination;
	}

	public void setSelectedTermination(List<String> selectedTermination) {
		_selectedTermination = selectedTermination;
	}

	public String getUiSslInitiationPolicyPager() {
		return _uiSslInitiationPolicyPager;
	}

	public void setUiSslInitiationPolicyPager(String uiSslInitiationPolicyPager) {
		_uiSslInitiationPolicyPager = uiSslInitiationPolicyPager;
	}

	public String getUiSslTerminationPolicyPager() {
		return _uiSslTerminationPolicyPager;
	}

	public void setUiSslTerminationPolicyPager(String uiSslTerminationPolicyPager) {
		_uiSslTerminationPolicyPager = uiSslTerminationPolicyPager;
	}
}
