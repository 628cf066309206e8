package com.ralreza.web.forms;

import java.util.List;

public class SslListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String[] _selectedInitiation;
	private String[] _selectedTermination;
	private String _uiSslInitiationPolicyPager;
	private String _uiSslTerminationPolicyPager;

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
