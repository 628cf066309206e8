package com.ralreza.web.forms;

public class CloudPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _availabilityZone;
	private String _displayName;
	private String _imageId;
	private String _instanceType;
	private String _kernelId;
	private String _keyName;
	private int _maxServers;
	private int _minServers;
	private String _password;
	private String _ramDiskId;
	private String _referenceName;
	private String _region;
	private String _securityGroup;
	private short _type;
	private String _userData;
	private String _userName;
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
}
