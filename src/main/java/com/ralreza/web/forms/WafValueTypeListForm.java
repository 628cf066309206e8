package com.ralreza.web.forms;

import java.util.List;

public class WafValueTypeListForm extends BaseListForm<Object> {
	private static final long serialVersionUID = 1L;

	private String _category;
	private String _pager;
	private List<String> _categoryDropdown;

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public String getPager() {
		return _pager;
	}

	public void setPager(String pager) {
		_pager = pager;
	}

	public List<String> getCategoryDropdown() {
		return _categoryDropdown;
	}

	public void setCategoryDropdown(List<String> categoryDropdown) {
		_categoryDropdown = categoryDropdown;
	}

	public static class ValueType {
	}
}
