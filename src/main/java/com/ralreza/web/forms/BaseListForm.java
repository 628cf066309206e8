package com.ralreza.web.forms;

import com.ralreza.web.WebUtils;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Holds the list shown, the entries chosen from it, and the search state kept in cookies.
 */
public class BaseListForm<E> extends ActionForm implements ListForm<E>  {
	private static final long serialVersionUID = 1L;

	private List<E> _list;
	private String[] _selected;
	private String _labelTags;
	private String _searchScope;
	private String _search;
	private boolean _locked;
	
	public final List<E> getList() {
		return _list;
	}
	
	public final void setList(List<E> list) {
		_list = list;
	}
	
	public final String[] getSelected() {
		return _selected;
	}
	
	public final void setSelected(String[] selected) {
		_selected = selected;
	}
	
	public final String getSearchScope() {
		return _searchScope;
	}
	
	public final void setSearchScope(String searchScope) {
		_searchScope = searchScope;
	}
	
	/**
	 * Provides label tags for display when the list form is used
	 * for display purposes.
	 * @return tag label
	 */
	public final String getLabelTags() {
		return _labelTags;
	}
	
	/**
	 * Used to set label tags for display purposes. Users can set this if the 
	 * list form is used to display a list.
	 * @param labelTags
	 */
	public final void setLabelTags(String labelTags) {
		_labelTags = labelTags;
	}
	
	/**
	 * Struts sends no value for an empty selection, so clearing here before populate leaves
	 * _selected null and validation then fails. The list, search, scope and labels keep their
	 * values.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_selected = null;
		_locked = false;
	}

	public void validateSelected(ActionErrors errors) {
		// A null array and an empty array both count as nothing selected.
		if (_selected == null || _selected.length == 0) {
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("common.error.nothingSelected"));
		}
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		validateSelected(errors);
		return errors;
	}

	/**
	 * @return the search
	 */
	public String getSearch() {
		return _search;
	}

	/**
	 * @param search the search to set
	 */
	public void setSearch(String search) {
		_search = search;
	}

	/**
	 * Stores the search and search scope in cookies when they are set,
	 * otherwise restores them from the cookies (or empty when no cookie exists).
	 */
	public void setSearchCookies(HttpServletRequest req, HttpServletResponse res, String paramName,
						String searchScopeParamName) {

		// Both values are read before the setters below run. A value restored from a cookie is
		// therefore not written back as a cookie in the same call.
		String search = getSearch();
		String searchScope = getSearchScope();

		Cookie sCookie = WebUtils.getCookie(paramName, req);
		Cookie ssCookie = WebUtils.getCookie(searchScopeParamName, req);

		// Only null falls back to the cookie. A submitted empty scope is stored as it is. With no
		// cookie the scope becomes "", so afterwards neither field is null.
		if (searchScope != null) {
			WebUtils.addCookie(searchScopeParamName, searchScope, res);
		} else {
			if (ssCookie == null) {
				this.setSearchScope("");
			} else {
				this.setSearchScope(ssCookie.getValue());
			}
		}
		// Same rule as the scope: store what was submitted, else restore from the cookie, else "".
		if (search != null) {
			WebUtils.addCookie(paramName, search, res);
		} else {
			if (sCookie == null) {
				this.setSearch("");
			} else {
				this.setSearch(sCookie.getValue());
			}
		}

	}

	/**
	 * @return the locked
	 */
	public boolean isLocked() {
		return _locked;
	}

	/**
	 * @param locked the locked to set
	 */
	public void setLocked(boolean locked) {
		_locked = locked;
	}

}
