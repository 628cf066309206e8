/*
 * Backs the key list page: an items-per-page count, a displaytag PaginatedList holding the current
 * page of rows, and the Key bean each row is made of. Rows hold dates and size as strings, so any
 * formatting happens before they are set. Each row also has flags for expired, expiring, system
 * default, PGP and SSH.
 */
package com.ralreza.web.forms;

import java.util.List;

import org.displaytag.pagination.PaginatedList;

public class KeyListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 until set; nothing in this form ties it to the PaginatedList's own page size.
	 */
	private int _itemsPerPage;

	public int getItemsPerPage() {
		return _itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		_itemsPerPage = itemsPerPage;
	}

	/**
	 * One table row as a plain bean. _labels is a list that stays null until set, and the text
	 * fields are kept exactly as given.
	 */
	public static class Key {
		private String _createdImported;
		private String _descriptor;
		private String _email;
		private String _expiration;
		private List<String> _labels;
		private String _lastUsed;
		private String _link;
		private String _name;
		private String _statusMessageKey;
		private String _typeMessageKey;
		/**
		 * _expired and _expiring are separate flags set by the caller; nothing here stops both
		 * from being true.
		 */
		private boolean _expired;
		private boolean _expiring;
		private boolean _systemDefault;
		private boolean _pgp;
		private String _size;
		private boolean _ssh;

		public String getCreatedImported() {
			return _createdImported;
		}

		public void setCreatedImported(String createdImported) {
			_createdImported = createdImported;
		}

		public String getDescriptor() {
			return _descriptor;
		}

		public void setDescriptor(String descriptor) {
			_descriptor = descriptor;
		}

		public String getEmail() {
			return _email;
		}

		public void setEmail(String email) {
			_email = email;
		}

		public String getExpiration() {
			return _expiration;
		}

		public void setExpiration(String expiration) {
			_expiration = expiration;
		}

		public List<String> getLabels() {
			return _labels;
		}

		public void setLabels(List<String> labels) {
			_labels = labels;
		}

		public String getLastUsed() {
			return _lastUsed;
		}

		public void setLastUsed(String lastUsed) {
			_lastUsed = lastUsed;
		}

		public String getLink() {
			return _link;
		}

		public void setLink(String link) {
			_link = link;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public String getStatusMessageKey() {
			return _statusMessageKey;
		}

		public void setStatusMessageKey(String statusMessageKey) {
			_statusMessageKey = statusMessageKey;
		}

		public String getTypeMessageKey() {
			return _typeMessageKey;
		}

		public void setTypeMessageKey(String typeMessageKey) {
			_typeMessageKey = typeMessageKey;
		}

		public boolean isExpired() {
			return _expired;
		}

		public void setExpired(boolean expired) {
			_expired = expired;
		}

		public boolean isExpiring() {
			return _expiring;
		}

		public void setExpiring(boolean expiring) {
			_expiring = expiring;
		}

		public boolean isSystemDefault() {
			return _systemDefault;
		}

		public void setSystemDefault(boolean systemDefault) {
			_systemDefault = systemDefault;
		}

		public boolean isPgp() {
			return _pgp;
		}

		public void setPgp(boolean pgp) {
			_pgp = pgp;
		}

		public String getSize() {
			return _size;
		}

		public void setSize(String size) {
			_size = size;
		}

		public boolean isSsh() {
			return _ssh;
		}

		public void setSsh(boolean ssh) {
			_ssh = ssh;
		}
	}

	/**
	 * Displaytag's PaginatedList interface carries one page of rows together with the full list
	 * size, page number and sort settings. This lets the table page through a list the form does
	 * not hold in full.
	 */
	private PaginatedList _paginatedList;

	public PaginatedList getPaginatedList() {
		return _paginatedList;
	}

	public void setPaginatedList(PaginatedList paginatedList) {
		_paginatedList = paginatedList;
	}
}
