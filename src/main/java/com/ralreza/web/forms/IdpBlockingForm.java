/*
 * Backs a view that lists IDP access restrictions grouped by restriction type, and receives the
 * rows the user ticked as block or throttle selections. Each row is a
 * UiIdpAccessRestrictionDescriptor whose identifying fields getSerializedId packs into a
 * '$'-separated string. The page submits that string, and the string constructor rebuilds a
 * descriptor from it. validate only checks that at least one block or throttle string was sent.
 * The display map is filled for rendering, while the two selection arrays come back from the
 * request; the two are independent.
 */
package com.ralreza.web.forms;

import com.ralreza.server.idp.IdpAccessRestriction;
import com.ralreza.server.idp.IdpAction.Restriction;
import com.ralreza.server.idp.Sensor.TriggerSource;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.web.uiobjects.UiManagedObject;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form for the Idp Blocking List view
 */
public class IdpBlockingForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * @return a map of restriction types to UiIdpAccessRestrictionDescriptor lists.
	 * @see com.ralreza.server.idp.IdpAction.Restriction
	 */
	public Map<String, List<UiIdpAccessRestrictionDescriptor>> getRestrictionTypeToListMap() {
		// Keys are restriction type names; the map is returned as stored, without a copy.
		return _restrictionTypeToListMap;
	}
	
	/**
	 * Set the Map of restrictions for the view to display.
	 * @param restrictionTypeToListMap - A map of restriction types to UiIdpAccessRestrictionDescriptor lists.
	 * @see com.ralreza.server.idp.IdpAction.Restriction
	 */
	public void setRestrictionTypeToListMap(Map<String, List<UiIdpAccessRestrictionDescriptor>> restrictionTypeToListMap) {
		this._restrictionTypeToListMap = restrictionTypeToListMap;
	}
	
	/**
	 * Get the list of selected Block restrictions
	 * @return String[] - list of UiIdpAccessRestrictionDescriptor serialized strings
	 */
	public String[] getSelectedBlockRestrictions() {
		return this._selectedBlockRestrictions;
	}

	/**
	 * Set the List of selected Block restrictions
	 * @param selectedBlockRestrictions - list of UiIdpAccessRestrictionDescriptor serialized strings
	 */
	public void setSelectedBlockRestrictions(String[] selectedBlockRestrictions) {
		this._selectedBlockRestrictions = selectedBlockRestrictions;
	}
	
	/**
	 * Get the list of selected Throttle restrictions
	 * @return String[] - list of UiIdpAccessRestrictionDescriptor serialized strings
	 */
	public String[] getSelectedThrottleRestrictions() {
		return this._selectedThrottleRestrictions;
	}

	/**
	 * Set the List of selected Throttle restrictions
	 * @param selectedThrottleRestrictions - list of UiIdpAccessRestrictionDescriptor serialized strings
	 */
	public void setSelectedThrottleRestrictions(String[] selectedThrottleRestrictions) {
		this._selectedThrottleRestrictions = selectedThrottleRestrictions;
	}
	
	/**
	 * Validates that either a selectedBlockRestrictions or selectedThrottleRestrictions was
	 * passed in
	 * @param errors the action errors to populate
	 */
	protected void validateSelected(ActionErrors errors) {
		// The error is added only when both arrays are null or empty; one non-empty array is
		// enough to pass. The strings themselves are not decoded here.
		if(	(_selectedBlockRestrictions == null || _selectedBlockRestrictions.length == 0) &&
			(_selectedThrottleRestrictions == null || _selectedThrottleRestrictions.length == 0) ){
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("idpBlocking.error.noRestrictionsSelected"));
		}
	}
	
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
	    // ActionForm's own validate is not called, so the errors start empty and hold only the
	    // selection check.
	    ActionErrors errors = new ActionErrors();
	    validateSelected(errors);
	    return errors;
	}
	
	/**
	 * This class serves to store the attributes and information required for a restriction
	 * and to encode / decode itself into compact string form.
	 */
	public static class UiIdpAccessRestrictionDescriptor {
		/**
		 * The fields from _nodeId through _source make up the serialized id; the optional
		 * attributes below are not part of it and are lost in a round trip through the string.
		 */
		private int _nodeId;
		private String _idpGroup;
		private boolean _request;
		private String _idpRule;
		private Restriction _accessRestriction;
		private EnumSet<TriggerSource> _sourceType;
		private String _source;
		
		// Optional data attributes
		private int _restrictedTransactionCount;
		/**
		 * These are set only through setters after construction. Neither constructor fills them,
		 * and getSerializedId leaves them out.
		 */
		private String _lastTriggerValue;
		private String _expirationDate;
		private UiManagedObject _uiIdpRule;
		private UiManagedObject _uiIdpGroup;
		private UiManagedObject _uiPolicy;
		
		/**
		 * StringTokenizer treats each character of this string as a delimiter, so a field value
		 * containing '$' would shift every field after it.
		 */
		private static final String DELIM = "$";
		
		public UiIdpAccessRestrictionDescriptor(String serializedId){
			_sourceType = EnumSet.noneOf(TriggerSource.class);
			
			// StringTokenizer skips empty tokens, so '$$' collapses and a blank field moves the
			// following values one place left. Exactly seven tokens are read, in the order
			// getSerializedId writes them, and any extra tokens are ignored.
			StringTokenizer tok = new StringTokenizer(serializedId, DELIM, false);
			try {
				setNodeId(Integer.parseInt(tok.nextToken()));
				setIdpGroup(tok.nextToken());
				// new Boolean(String) yields true only for "true" in any letter case; any other
				// token becomes false rather than failing.
				setRequest(new Boolean(tok.nextToken()).booleanValue());
				setIdpRule(tok.nextToken());
				// The token must equal a Restriction constant name exactly, or valueOf throws and
				// the catch below reports the format error.
				setAccessRestriction(Enum.valueOf(Restriction.class, tok.nextToken()));
				setSourceType(parseTriggerSourceSet(tok.nextToken()));
				setSource(tok.nextToken());
			} catch (Exception e) {
				IllegalArgumentException iae = 
					new IllegalArgumentException("Improper serializedId format");
				iae.initCause(e);
				throw iae;
			}
		}
		
		private final EnumSet<TriggerSource> parseTriggerSourceSet(String token) {
			return CollectionUtils.parseEnumSet(TriggerSource.class, token);
		}
		
		/**
		 * Copies only the identifying fields from the server-side restriction. The optional
		 * display attributes stay unset: 0 for the count, null for the rest.
		 */
		public UiIdpAccessRestrictionDescriptor(IdpAccessRestriction ifar){
			setNodeId(ifar.getNodeId());
			setIdpGroup(ifar.getIdpGroupName());
			setRequest(ifar.isRequest());
			setIdpRule(ifar.getIdpRuleName());
			setAccessRestriction(ifar.getAccessRestriction());
			setSourceType(ifar.getSourceType());
			setSource(ifar.getSource());
		}
		
		/**
		 * Encodes the node id, idp group, request flag, idp rule, access restriction,
		 * source type and source, separated by DELIM.
		 * @return the serialized id
		 */
		public String getSerializedId() {
			// Fields are joined in the order the string constructor reads them, and null fields
			// are written as the text "null". The restriction and the source-type set must produce
			// string forms that Enum.valueOf and CollectionUtils.parseEnumSet accept. Example:
			// node 3, group "grp" and request false start the id with "3$grp$false$".
			return _nodeId+DELIM+_idpGroup+DELIM+_request+DELIM+_idpRule+DELIM+_accessRestriction+DELIM+StringUtils.join(_sourceType)+DELIM+_source;
		}
		
		/**
		 * @return the _nodeId
		 */
		public int getNodeId() {
			return _nodeId;
		}
		/**
		 * @param nodeId the _nodeId to set
		 */
		public void setNodeId(int nodeId) {
			this._nodeId = nodeId;
		}
		/**
		 * @return the _idpGroup
		 */
		public String getIdpGroup() {
			return _idpGroup;
		}
		/**
		 * @param idpMessageGroupName the _idpGroup to set
		 */
		public void setIdpGroup(String idpMessageGroupName) {
			this._idpGroup = idpMessageGroupName;
		}
		/**
		 * @return the _request
		 */
		public boolean isRequest() {
			return _request;
		}
		/**
		 * @param req the _request to set
		 */
		public void setRequest(boolean req) {
			this._request = req;
		}
		/**
		 * @return the _idpRule
		 */
		public String getIdpRule() {
			return _idpRule;
		}
		/**
		 * @param idpRule the _idpRule to set
		 */
		public void setIdpRule(String idpRule) {
			this._idpRule = idpRule;
		}
		/**
		 * @return the _accessRestriction
		 */
		public Restriction getAccessRestriction() {
			return _accessRestriction;
		}
		/**
		 * @param accessRestriction the _accessRestriction to set
		 */
		public void setAccessRestriction(Restriction accessRestriction) {
			this._accessRestriction = accessRestriction;
		}
		/**
		 * @return the _sourceType
		 */
		public EnumSet<TriggerSource> getSourceType() {
			// Returns a clone, so callers cannot change the stored set.
			return _sourceType.clone();
		}
		/**
		 * @param sourceType the _sourceType to set
		 */
		public void setSourceType(EnumSet<TriggerSource> sourceType) {
			// A null argument becomes an empty set and any other set is cloned, so _sourceType is
			// never null and never shared with the caller.
			this._sourceType = (sourceType == null) ? 
				EnumSet.noneOf(TriggerSource.class) : sourceType.clone();
		}
		/**
		 * @return the _source
		 */
		public String getSource() {
			return _source;
		}
		/**
		 * @param source the _source to set
		 */
		public void setSource(String source) {
			this._source = source;
		}
		public String getDisplaySource() {
			String src = getSource();
			// Both conditions must hold: the literal address is shown as "Everyone" only when IP
			// is among the source types. Otherwise the raw source is returned, including null.
			if(getSourceType().contains(TriggerSource.IP) && 
					("255.255.255.255".equals(src))){
				return "Everyone";
			}
			else
				return src;  // do nothing special
		}
		/**
		 * @return the _restrictedTransactionCount
		 */
		public int getRestrictedTransactionCount() {
			return _restrictedTransactionCount;
		}
		/**
		 * @param restrictedTransactionCount the _restrictedTransactionCount to set
		 */
		public void setRestrictedTransactionCount(int restrictedTransactionCount) {
			this._restrictedTransactionCount = restrictedTransactionCount;
		}
		/**
		 * @return the _lastTriggerValue
		 */
		public String getLastTriggerValue() {
			return _lastTriggerValue;
		}
		/**
		 * @param lastTriggerValue the _lastTriggerValue to set
		 */
		public void setLastTriggerValue(String lastTriggerValue) {
			this._lastTriggerValue = lastTriggerValue;
		}
		/**
		 * @return the _expirationDate
		 */
		public String getExpirationDate() {
			return _expirationDate;
		}

		/**
		 * @param expirationDate the _expirationDate to set
		 */
		public void setExpirationDate(String expirationDate) {
			this._expirationDate = expirationDate;
		}

		/**
		 * @return the _uiIdpRule
		 */
		public UiManagedObject getUiIdpRule() {
			return _uiIdpRule;
		}

		/**
		 * @param idpRule the _uiIdpRule to set
		 */
		public void setUiIdpRule(UiManagedObject idpRule) {
			this._uiIdpRule = idpRule;
		}

		/**
		 * @return the _uiIdpGroup
		 */
		public UiManagedObject getUiIdpGroup() {
			return _uiIdpGroup;
		}

		/**
		 * @param idpGroup the _uiIdpGroup to set
		 */
		public void setUiIdpGroup(UiManagedObject idpGroup) {
			this._uiIdpGroup = idpGroup;
		}

		/**
		 * @return the _uiPolicy
		 */
		public UiManagedObject getUiPolicy() {
			return _uiPolicy;
		}

		/**
		 * @param policy the _uiPolicy to set
		 */
		public void setUiPolicy(UiManagedObject policy) {
			this._uiPolicy = policy;
		}
	}
	
	/**
	 * Filled for rendering only; validate never reads it.
	 */
	private Map<String, List<UiIdpAccessRestrictionDescriptor>> _restrictionTypeToListMap;
	private String[] _selectedBlockRestrictions;
	private String[] _selectedThrottleRestrictions;
}
