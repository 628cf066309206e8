/*
 * Declares only accessors, so each implementing form stores the flag and the id array itself and
 * decides how the two combine.
 */
package com.ralreza.web.forms;

/**
 * A list form whose rows can be expanded to show their details: all at once, or row by row by id.
 */
public interface ExpandableForm {
	boolean isShowExpanded();

	void setShowExpanded(boolean showExpanded);

	String[] getExpandedRowIds();

	void setExpandedRowIds(String[] expandedRowIds);
}
