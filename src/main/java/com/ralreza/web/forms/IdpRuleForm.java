/*
 * Holds one IDP rule for its edit page: a criterion id, value, period and multiplier, the names of
 * an action, schedule and group policy, an abort message, and flags for enforcing by IP, by user
 * or within a group policy. The caller also sets four dropdown lists: criteria, group policies,
 * actions and schedules. Each Criterion row says whether that criterion needs a value, period or
 * multiplier and whether it is enforceable by group. The form itself never checks the submitted
 * fields against those flags.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiGroupPolicy;
import com.ralreza.web.uiobjects.UiIdpAction;
import com.ralreza.web.uiobjects.UiIdpSchedule;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class IdpRuleForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _abortMessage;
	/**
	 * A boxed Integer, so it can be null when no criterion is set, unlike the primitive period and
	 * multiplier, which start at 0.
	 */
	private Integer _criterion;
	private String _description;
	private String _displayName;
	private String _groupPolicy;
	private String _idpAction;
	private String _idpSchedule;
	/**
	 * A long, while _period is an int; both start at 0 and neither is range-checked in this form.
	 */
	private long _multiplier;
	private int _period;
	private String _referenceId;
	/**
	 * Kept as submitted text; nothing here parses it, whatever the criterion.
	 */
	private String _value;
	private boolean _enforceByIp;
	private boolean _enforceByUser;
	/**
	 * Cleared in reset like the checkboxes, so it is true only when the request itself sends it.
	 */
	private boolean _newIdpRule;
	private boolean _restrictToGroupPolicy;
	private String _criterionDescription;
	/**
	 * The criteria the page can choose from; filled through the setter and not cleared by reset.
	 */
	private List<Criterion> _criterionDropdown;

	public String getAbortMessage() {
		return _abortMessage;
	}

	public void setAbortMessage(String abortMessage) {
		_abortMessage = abortMessage;
	}

	public Integer getCriterion() {
		return _criterion;
	}

	public void setCriterion(Integer criterion) {
		_criterion = criterion;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getGroupPolicy() {
		return _groupPolicy;
	}

	public void setGroupPolicy(String groupPolicy) {
		_groupPolicy = groupPolicy;
	}

	public String getIdpAction() {
		return _idpAction;
	}

	public void setIdpAction(String idpAction) {
		_idpAction = idpAction;
	}

	public String getIdpSchedule() {
		return _idpSchedule;
	}

	public void setIdpSchedule(String idpSchedule) {
		_idpSchedule = idpSchedule;
	}

	public long getMultiplier() {
		return _multiplier;
	}

	public void setMultiplier(long multiplier) {
		_multiplier = multiplier;
	}

	public int getPeriod() {
		return _period;
	}

	public void setPeriod(int period) {
		_period = period;
	}

	public String getReferenceId() {
		return _referenceId;
	}

	public void setReferenceId(String referenceId) {
		_referenceId = referenceId;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public boolean isEnforceByIp() {
		return _enforceByIp;
	}

	public void setEnforceByIp(boolean enforceByIp) {
		_enforceByIp = enforceByIp;
	}

	public boolean isEnforceByUser() {
		return _enforceByUser;
	}

	public void setEnforceByUser(boolean enforceByUser) {
		_enforceByUser = enforceByUser;
	}

	public boolean isNewIdpRule() {
		return _newIdpRule;
	}

	public void setNewIdpRule(boolean newIdpRule) {
		_newIdpRule = newIdpRule;
	}

	public boolean isRestrictToGroupPolicy() {
		return _restrictToGroupPolicy;
	}

	public void setRestrictToGroupPolicy(boolean restrictToGroupPolicy) {
		_restrictToGroupPolicy = restrictToGroupPolicy;
	}

	public String getCriterionDescription() {
		return _criterionDescription;
	}

	public void setCriterionDescription(String criterionDescription) {
		_criterionDescription = criterionDescription;
	}

	public List<Criterion> getCriterionDropdown() {
		return _criterionDropdown;
	}

	public void setCriterionDropdown(List<Criterion> criterionDropdown) {
		_criterionDropdown = criterionDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_enforceByIp = false;
		_enforceByUser = false;
		_newIdpRule = false;
		_restrictToGroupPolicy = false;
	}

	/**
	 * One row of the criterion dropdown: a plain bean with an int id, a description and four
	 * flags, saying whether the criterion needs a value, a period or a multiplier and whether it
	 * is enforceable by group. Nothing in this class links a row to the selected _criterion.
	 */
	public static class Criterion {
		private String _description;
		private boolean _enforceableByGroup;
		private int _id;
		private boolean _multiplierNeeded;
		private boolean _periodNeeded;
		private boolean _valueNeeded;

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			_description = description;
		}

		public boolean isEnforceableByGroup() {
			return _enforceableByGroup;
		}

		public void setEnforceableByGroup(boolean enforceableByGroup) {
			_enforceableByGroup = enforceableByGroup;
		}

		public int getId() {
			return _id;
		}

		public void setId(int id) {
			_id = id;
		}

		public boolean isMultiplierNeeded() {
			return _multiplierNeeded;
		}

		public void setMultiplierNeeded(boolean multiplierNeeded) {
			_multiplierNeeded = multiplierNeeded;
		}

		public boolean isPeriodNeeded() {
			return _periodNeeded;
		}

		public void setPeriodNeeded(boolean periodNeeded) {
			_periodNeeded = periodNeeded;
		}

		public boolean isValueNeeded() {
			return _valueNeeded;
		}

		public void setValueNeeded(boolean valueNeeded) {
			_valueNeeded = valueNeeded;
		}
	}

	/**
	 * This list and the two dropdown lists below are set by the caller and left alone by reset, so
	 * each keeps whatever its setter last stored.
	 */
	private List<UiGroupPolicy> _groupPolicyDropdown;

	public List<UiGroupPolicy> getGroupPolicyDropdown() {
		return _groupPolicyDropdown;
	}

	public void setGroupPolicyDropdown(List<UiGroupPolicy> groupPolicyDropdown) {
		_groupPolicyDropdown = groupPolicyDropdown;
	}

	private List<UiIdpAction> _idpActionDropdown;

	public List<UiIdpAction> getIdpActionDropdown() {
		return _idpActionDropdown;
	}

	public void setIdpActionDropdown(List<UiIdpAction> idpActionDropdown) {
		_idpActionDropdown = idpActionDropdown;
	}

	private List<UiIdpSchedule> _idpScheduleDropdown;

	public List<UiIdpSchedule> getIdpScheduleDropdown() {
		return _idpScheduleDropdown;
	}

	public void setIdpScheduleDropdown(List<UiIdpSchedule> idpScheduleDropdown) {
		_idpScheduleDropdown = idpScheduleDropdown;
	}

	private boolean _systemDefault;

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}
}
