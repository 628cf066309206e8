package com.ralreza.web.forms;

public class GroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _fullName;
	private String _remainingPager;
	private String[] _selectedInGroup;
	private String _selectedPager;
	private String[] _selectedRemaining;
	private String _name;

	public String getFullName() {
		return _fullName;
	}

	public void setFullName(String fullName) {
		_fullName = fullName;
	}

	public String getRemainingPager() {
		return _remainingPager;
	}

	public void setRemainingPager(String remainingPager) {
		_remainingPager = remainingPager;
	}

	public String[] getSelectedInGroup() {
		return _selectedInGroup;
	}

	public void setSelectedInGroup(String[] selectedInGroup) {
		_selectedInGroup = selectedInGroup;
	}

	public String getSelectedPager() {
		return _selectedPager;
	}

	public void setSelectedPager(String selectedPager) {
		_selectedPager = selectedPager;
	}

	public String[] getSelectedRemaining() {
		return _selectedRemaining;
	}

	public void setSelectedRemaining(String[] selectedRemaining) {
		_selectedRemaining = selectedRemaining;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public static class User {
		private String _name;
		private String _link;
		private boolean _selected;

		public User(String name, String link, boolean selected) {
			_name = name;
			_link = link;
			_selected = selected;
		}


		public String getName() {
			return _name;
		}

		public String getLink() {
			return _link;
		}

		public boolean isSelected() {
			return _selected;
		}
	}
}
