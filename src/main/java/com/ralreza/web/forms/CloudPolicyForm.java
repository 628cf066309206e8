/*
 * Struts form bean for a cloud server policy: the region, zone, image, kernel, RAM disk, instance
 * type, key name and security group chosen for it, server counts, credentials and user data. Each
 * chosen string has a matching list of Pair<String,String> options that feeds the page's
 * dropdowns. Those lists have no initial value, so each stays null until its setter runs. reset
 * clears only _newForm, so everything else survives from one binding to the next unless the
 * request or a setter overwrites it.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CloudPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _availabilityZone;
	private String _displayName;
	private String _imageId;
	private String _instanceType;
	private String _kernelId;
	private String _keyName;
	/**
	 * The two counts are bound as ints and default to 0. The form only stores them and imposes no
	 * range or ordering between them.
	 */
	private int _maxServers;
	private int _minServers;
	/**
	 * Held and returned as plain text, the same as every other string property.
	 */
	private String _password;
	private String _ramDiskId;
	private String _referenceName;
	private String _region;
	private String _securityGroup;
	/**
	 * Stored as a short. This form gives its values no names and does not check them.
	 */
	private short _type;
	private String _userData;
	private String _userName;
	/**
	 * Read through isNewForm. Because reset sets it to false before each binding, it is true only
	 * when the current request sets it.
	 */
	private boolean _newForm;

	public String getAvailabilityZone() {
		return _availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		_availabilityZone = availabilityZone;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getImageId() {
		return _imageId;
	}

	public void setImageId(String imageId) {
		_imageId = imageId;
	}

	public String getInstanceType() {
		return _instanceType;
	}

	public void setInstanceType(String instanceType) {
		_instanceType = instanceType;
	}

	public String getKernelId() {
		return _kernelId;
	}

	public void setKernelId(String kernelId) {
		_kernelId = kernelId;
	}

	public String getKeyName() {
		return _keyName;
	}

	public void setKeyName(String keyName) {
		_keyName = keyName;
	}

	public int getMaxServers() {
		return _maxServers;
	}

	public void setMaxServers(int maxServers) {
		_maxServers = maxServers;
	}

	public int getMinServers() {
		return _minServers;
	}

	public void setMinServers(int minServers) {
		_minServers = minServers;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getRamDiskId() {
		return _ramDiskId;
	}

	public void setRamDiskId(String ramDiskId) {
		_ramDiskId = ramDiskId;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getRegion() {
		return _region;
	}

	public void setRegion(String region) {
		_region = region;
	}

	public String getSecurityGroup() {
		return _securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		_securityGroup = securityGroup;
	}

	public short getType() {
		return _type;
	}

	public void setType(short type) {
		_type = type;
	}

	public String getUserData() {
		return _userData;
	}

	public void setUserData(String userData) {
		_userData = userData;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public boolean isNewForm() {
		return _newForm;
	}

	public void setNewForm(boolean newForm) {
		_newForm = newForm;
	}

	/**
	 * Each option list pairs with the field of the same stem, such as this list with
	 * _availabilityZone. reset leaves all of them alone, so once a list is set it stays on the
	 * form until it is replaced.
	 */
	private List<Pair<String,String>> _availabilityZoneList;

	/**
	 * Returns the stored list reference itself, so changes made through the result change the
	 * form's list.
	 */
	public List<Pair<String,String>> getAvailabilityZoneList() {
		return _availabilityZoneList;
	}

	public void setAvailabilityZoneList(List<Pair<String,String>> availabilityZoneList) {
		_availabilityZoneList = availabilityZoneList;
	}

	private List<Pair<String,String>> _imageIdList;

	public List<Pair<String,String>> getImageIdList() {
		return _imageIdList;
	}

	public void setImageIdList(List<Pair<String,String>> imageIdList) {
		_imageIdList = imageIdList;
	}

	private List<Pair<String,String>> _instanceTypeList;

	public List<Pair<String,String>> getInstanceTypeList() {
		return _instanceTypeList;
	}

	public void setInstanceTypeList(List<Pair<String,String>> instanceTypeList) {
		_instanceTypeList = instanceTypeList;
	}

	private List<Pair<String,String>> _kernelIdList;

	public List<Pair<String,String>> getKernelIdList() {
		return _kernelIdList;
	}

	public void setKernelIdList(List<Pair<String,String>> kernelIdList) {
		_kernelIdList = kernelIdList;
	}

	private List<Pair<String,String>> _keyNameList;

	public List<Pair<String,String>> getKeyNameList() {
		return _keyNameList;
	}

	public void setKeyNameList(List<Pair<String,String>> keyNameList) {
		_keyNameList = keyNameList;
	}

	private List<Pair<String,String>> _ramDiskIdList;

	public List<Pair<String,String>> getRamDiskIdList() {
		return _ramDiskIdList;
	}

	public void setRamDiskIdList(List<Pair<String,String>> ramDiskIdList) {
		_ramDiskIdList = ramDiskIdList;
	}

	private List<Pair<String,String>> _regionList;

	public List<Pair<String,String>> getRegionList() {
		return _regionList;
	}

	public void setRegionList(List<Pair<String,String>> regionList) {
		_regionList = regionList;
	}

	private List<Pair<String,String>> _securityGroupList;

	public List<Pair<String,String>> getSecurityGroupList() {
		return _securityGroupList;
	}

	public void setSecurityGroupList(List<Pair<String,String>> securityGroupList) {
		_securityGroupList = securityGroupList;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Strings, counts, _type and every option list keep their previous values here.
		_newForm = false;
	}
}
