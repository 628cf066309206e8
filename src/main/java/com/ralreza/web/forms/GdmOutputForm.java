/*
 * Carries the managed-object keys chosen for a GDM output action, plus the optional bundle name,
 * passwords and database flag. Struts calls reset before it copies request parameters in, so each
 * submission starts with no selection, no passwords and the database box unchecked. Validate then
 * runs, and when the plain selection is empty it builds the selection from the Initiation and
 * Termination selections. After validation, actions can read getSelected and find the combined
 * keys there. isDatabaseDisabled asks SystemManager for the configuration database policy on every
 * call rather than storing the answer.
 */
package com.ralreza.web.forms;

import com.ralreza.server.SystemManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Form for actions on managed GDM output data.
 * This has a list of selected managed objects and, depending on the action,
 * may include the following as well:
 * <ul>
 * <li>{@link #getName()}</li>
 * <li>{@link #getPassword()}</li>
 * <li>{@link #getConfirmPassword()}</li>
 * </ul>
 */
public class GdmOutputForm extends BaseMutableManagedObjectForm {
    //- PUBLIC

	/**
	 * The list of managed objects (GDM) to apply the action to.
	 * @return the list of selected object keys
	 */
	public final String[] getSelected() {
	    return _selected;
	}

	/**
	 * Assigns the list of managed objects (GDM) to apply the action to.
	 * @param selected - the list of object keys to set
	 */
	public final void setSelected(String[] selected) {
	    _selected = selected;
	}
	
	/**
	 * Sets the key at the given index within the array of selected
	 * objects, growing the array if needed.
	 * 
	 * @param i
	 * 		Index of the array field.
	 * @param selectedKey
	 * 		Object key of the managed object.
	 */
	public final void setSelectedIndexed(int i, String selectedKey) {
	    // Indexed request parameters can arrive in any order, so the array is sized to hold index
	    // i rather than appended to. Example: a length-2 array and i = 4 give needed = 5;
	    // Arrays.copyOf keeps slots 0 and 1 and pads 2 and 3 with null until their own parameters
	    // arrive.
	    final int needed = i + 1;
	    if (_selected == null) {
	        _selected = new String[needed];
	    } else if (_selected.length < needed) {
	        _selected = Arrays.copyOf(_selected, needed);
	    }
	    // A negative i throws, either from the array creation above or from this store.
	    _selected[i] = selectedKey;
	}
	
	/**
	 * Gets the object key of the managed object at the nth index of selected objects.
	 * @param i  the index of the object requested
	 * @return  the object key at that index.
	 */
	public final String getSelectedIndexed(int i) {
	   // The array is not grown here. With no selection this throws NullPointerException, and an
	   // index at or past the length throws ArrayIndexOutOfBoundsException.
	   return _selected[i];
	}

	/**
	 * Reports whether the configuration database is unavailable.
	 * @return  true if {@link SystemManager} reports no available configuration database policy.
	 * @see SystemManager#getConfigurationDatabasePolicy()
	 */
	public final boolean isDatabaseDisabled() {
		// A null policy from SystemManager is the only signal taken for an unavailable database,
		// and it is looked up on each call, never cached.
		return (SystemManager.getConfigurationDatabasePolicy() == null);
	}
	
	/**
	 * Gets whether to store generated configuration bundle
	 * in the configuration database.
	 * @return  true if the bundle should be stored in the database, or <code>false</code> otherwise.
	 */
	public final boolean isUseDatabase() {
		return _useDatabase;
	}

	/**
	 * Sets whether generated configuration bundles should be stored in the configuration database.
	 * @param useDatabase  true if the bundle should be stored in the database, or <code>false</code> otherwise.
	 */
	public final void setUseDatabase(boolean useDatabase) {
		_useDatabase = useDatabase;
	}

	/**
	 * Gets the name to assign to a generated configuration bundle (if it is to be stored in the database).
	 * @return  the name to use
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * Sets the name to assign to a generated configuration bundle (if it is to be stored in the database).
	 * @param name  the name to use
	 */
	public final void setName(String name) {
		_name = name;
	}
	
	/**
	 * Gets the password for a generated configuration bundle.
	 * @return  the password to use
	 */
	public final String getPassword() {
		return _password;
	}

	/**
	 * Sets the password for a generated configuration bundle.
	 * @param password  the password to use
	 */
	public final void setPassword(String password) {
		_password = password;
	}
	
	/**
	 * @return the confirmPassword
	 */
	public final String getConfirmPassword() {
		return _confirmPassword;
	}

	/**
	 * @param confirmPassword the confirmPassword to set
	 */
	public final void setConfirmPassword(String confirmPassword) {
		_confirmPassword = confirmPassword;
	}

	/**
	 * Clears the list of selected objects. Clear out the password fields to enforce all passwords must be re-entered.
     * Clear out whether to export to the configuration database so it will default to unchecked.
     * @param mapping  the {@link ActionMapping} used to select this instance.
     * @param request  the servlet request we are processing.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	    // Unchecked checkboxes send nothing, so the selections and _useDatabase are cleared before
	    // population; otherwise values from an earlier request would survive. _name and
	    // _managedObjectClassName are left as they were.
	    _selected = null;
	    _selectedInitiation = null;
	    _selectedTermination = null;
	    _useDatabase = false;
	    _password = null;
	    _confirmPassword = null;
	}

	/**
	 * Returns the list of toplevel Initiation Objects selected.  
	 * @return String[]
	 */
	public String[] getSelectedInitiation() {
		return _selectedInitiation;
	}

	/**
	 * Sets the list of toplevel Initiation Objects selected.  
	 * @param selectedInitiation  the selected Initiation Objects
	 */
	public void setSelectedInitiation(String[] selectedInitiation) {
		_selectedInitiation = selectedInitiation;
	}

	/**
	 * Returns the list of toplevel Termination Objects selected.
	 * @return String[]
	 */
	public String[] getSelectedTermination() {
		return _selectedTermination;
	}

	/**
	 * Sets the list of toplevel Termination Objects selected.
	 * @param selectedTermination  the selected Termination Objects
	 */
	public void setSelectedTermination(String[] selectedTermination) {
		_selectedTermination = selectedTermination;
	}

	/**
	 * Validates the form. If nothing is selected, the selection is filled from the
	 * selected Initiation and Termination Objects.
	 * @param mapping  the {@link ActionMapping} used to select this instance.
	 * @param request  the servlet request to process.
	 * @return  the {@link ActionErrors} describing form validation issues.
	 */
	@Override
	public final ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
	    
		// Errors from the superclass are returned unchanged; this override adds none of its own
		// and only adjusts the selection.
		ActionErrors errors = super.validate(mapping, request);
	    // The fallback runs only when no plain selection came in; a non-empty _selected is never
	    // merged with the Initiation or Termination keys.
	    if (_selected == null || _selected.length == 0)  {
	    	// Initiation keys go first, then Termination keys. Example: Initiation {"a"} and
	    	// Termination {"b","c"} yield {"a","b","c"}. Duplicates are kept, and if both are null
	    	// the result is an empty array, not null.
	    	List<String> list = new ArrayList<String>();
	    	if(_selectedInitiation != null) list.addAll(Arrays.asList(_selectedInitiation));
	    	if(_selectedTermination != null) list.addAll(Arrays.asList(_selectedTermination));
	    	_selected = list.toArray(new String[list.size()]);	
	    }
	    return errors;
	}

    //- PRIVATE
	
	private static final long serialVersionUID = 1L;

	/** The keys of the managed objects to operate on. */
	private String[] _selected;
	
	/** Whether to store generated configuration bundles in the configuration database. */
	private boolean _useDatabase;
	
	/** The name to assign to a generated configuration bundle (if it is to be stored in the database). */
	private String _name;
	
	/** The password assigned to a generated configuration bundle. */
	private String _password;
	
	/** The confirmation password assigned to a generated configuration bundle (must match password). */
	private String _confirmPassword;

	/** Selected Initiation Object chosen for Deployment */
	private String[] _selectedInitiation;
	
	/** Selected Termination Object chosen for Deployment */
	private String[] _selectedTermination;

	/**
	 * Neither reset nor validate touches this field, so it keeps whatever value was last assigned.
	 */
	private String _managedObjectClassName;

	public String getManagedObjectClassName() {
		return _managedObjectClassName;
	}

	public void setManagedObjectClassName(String managedObjectClassName) {
		_managedObjectClassName = managedObjectClassName;
	}
}
