/*
 * Backs the page for editing a group's membership: the group's name and full name, one paged list
 * of members and one of users still outside, and the names checked on each side. Each side has its
 * own Pager, created empty with the form so neither is null before a setter runs. Selected names
 * come back as string arrays, one per side.
 */
package com.ralreza.web.forms;

import com.ralreza.web.Pager;

import java.util.List;

public class GroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _fullName;
	private Pager<User> _remainingPager = new Pager<>();
	private List<User> _remainingUsersList;
	private List<User> _groupUsersList;
	/**
	 * Both selection arrays start as null, and this form has no reset, so nothing clears them
	 * before binding.
	 */
	private String[] _selectedInGroup;
	private Pager<User> _selectedPager = new Pager<>();
	private String[] _selectedRemaining;
	private String _name;

	public String getFullName() {
		return _fullName;
	}

	public void setFullName(String fullName) {
		_fullName = fullName;
	}

	public Pager<User> getRemainingPager() {
		return _remainingPager;
	}

	public void setRemainingPager(Pager<User> remainingPager) {
		_remainingPager = remainingPager;
	}

	public String[] getSelectedInGroup() {
		return _selectedInGroup;
	}

	public void setSelectedInGroup(String[] selectedInGroup) {
		_selectedInGroup = selectedInGroup;
	}

	public Pager<User> getSelectedPager() {
		return _selectedPager;
	}

	public void setSelectedPager(Pager<User> selectedPager) {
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

	/**
	 * @return the members of the group, as the selected pager cut them
	 */
	public List<User> getGroupUsersList() {
		return _groupUsersList;
	}

	public void setGroupUsersList(List<User> groupUsersList) {
		_groupUsersList = groupUsersList;
	}

	/**
	 * @return the users that may still be added to the group, as the remaining pager cut them
	 */
	public List<User> getRemainingUsersList() {
		return _remainingUsersList;
	}

	public void setRemainingUsersList(List<User> remainingUsersList) {
		_remainingUsersList = remainingUsersList;
	}

	/**
	 * A user row of the group page; rows order by user name.
	 */
	public static class User implements Comparable<User> {
		private String _name;
		private String _link;
		private boolean _selected;

		/**
		 * selected is fixed here; there is no setter, so a changed choice needs a new row.
		 */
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

		@Override
		public int compareTo(User other) {
			// Plain String order, so it is case-sensitive and uppercase sorts first: Zed comes
			// before alice. A null name on either row throws NullPointerException.
			return _name.compareTo(other._name);
		}
	}
}
