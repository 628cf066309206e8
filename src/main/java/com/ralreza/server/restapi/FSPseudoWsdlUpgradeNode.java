/*
 * Bean describing a WSDL source and the service, port, port type, binding and operation names
 * chosen from it. JAXB serializes it as wsdlPolicyUpgrade, and Swagger documents it through its
 * annotated getters. It adds these fields to FSBasePseudoWsdlNode. It is the parent of
 * FSPseudoWsdlNode, whose clone starts from the clone here.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.util.EnumLookup;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@ObjectType(displayKey = "FSWPR_TYPE")
@XmlRootElement(name = "wsdlPolicyUpgrade")
public class FSPseudoWsdlUpgradeNode extends FSBasePseudoWsdlNode {
	private String portInformation;
	private WsdlType wsdlSource;
	private String wsdlLibrary;
	private String wsdlNamespace;
	private String wsdlDefinitionName;
	private String wsdlServiceName;
	private String wsdlPortName;
	private String wsdlPortTypeName;
	private String wsdlBindingName;
	private List<String> operations;

	public FSPseudoWsdlUpgradeNode() {
		// Delegates with an empty display name.
		this("");
	}

	public FSPseudoWsdlUpgradeNode(final String name) {
		// If setDisplayName rejects the name, the ValidationException's stack trace is printed and
		// construction continues. The display name is then whatever the base class holds after the
		// failed call.
		try {
			setDisplayName(name);
		} catch (ValidationException e) {
			e.printStackTrace();
		}
		// The operation list starts empty and non-null.
		operations = new ArrayList<>();
	}

	@ApiModelProperty
	@XmlElement
	public String getPortInformation() {
		return portInformation;
	}

	public void setPortInformation(String portInfo) {
		this.portInformation = portInfo;
	}

	@ApiModelProperty(required = true)
	@XmlElement
	@EnumValue(value = WsdlType.class, displayMethodName = "getDisplayName")
	public WsdlType getWsdlSource() {
		return wsdlSource;
	}

	public void setWsdlSource(WsdlType wsdlSource) {
		this.wsdlSource = wsdlSource;
	}

	@ApiModelProperty
	@XmlElement
	@DependsOn(type = FSAggregateWsdlNode.class)
	public String getWsdlLibrary() {
		return wsdlLibrary;
	}

	public void setWsdlLibrary(String wsdlLibrary) {
		this.wsdlLibrary = wsdlLibrary;
	}

	@ApiModelProperty
	@XmlElement
	public String getWsdlNamespace() {
		return wsdlNamespace;
	}

	public void setWsdlNamespace(String wsdlNS) {
		this.wsdlNamespace = wsdlNS;
	}

	@ApiModelProperty
	@XmlElement
	public String getWsdlDefinitionName() {
		return wsdlDefinitionName;
	}

	public void setWsdlDefinitionName(String wsdlDefinitionName) {
		this.wsdlDefinitionName = wsdlDefinitionName;
	}

	@ApiModelProperty
	@XmlElement
	public String getWsdlServiceName() {
		return wsdlServiceName;
	}

	public void setWsdlServiceName(String wsdlServiceName) {
		this.wsdlServiceName = wsdlServiceName;
	}

	@ApiModelProperty
	@XmlElement
	public String getWsdlPortName() {
		return wsdlPortName;
	}

	public void setWsdlPortName(String wsdlPortName) {
		this.wsdlPortName = wsdlPortName;
	}

	@ApiModelProperty
	@XmlElement
	public String getWsdlBindingName() {
		return wsdlBindingName;
	}

	public void setWsdlBindingName(String wsdlBindingName) {
		this.wsdlBindingName = wsdlBindingName;
	}

	@ApiModelProperty
	@XmlElement
	public List<String> getOperations() {
		return operations;
	}

	/**
	 * Stores the caller's list without copying and accepts null; clone skips the copy when it is
	 * null.
	 */
	public void setOperations(List<String> operations) {
		this.operations = operations;
	}

	@ApiModelProperty
	@XmlElement
	public String getWsdlPortTypeName() {
		return wsdlPortTypeName;
	}

	public void setWsdlPortTypeName(String wsdlPortTypeName) {
		this.wsdlPortTypeName = wsdlPortTypeName;
	}

	@ApiModelProperty
	@XmlElement
	@Override
	public String getWsdlUrl() {
		return super.getWsdlUrl();
	}

	@Required
	@ApiModelProperty(position = -2)
	@XmlElement(name = "name")
	@Override
	public String getDisplayName() {
		return super.getDisplayName();
	}

	@Override
	public FSPseudoWsdlUpgradeNode clone() {
		// Gives the copy its own ArrayList of operation names, though the String elements are
		// shared. FSPseudoWsdlNode.clone builds on this result.
		FSPseudoWsdlUpgradeNode wsdl = (FSPseudoWsdlUpgradeNode) super.clone();
		if (operations != null) {
			wsdl.operations = new ArrayList<>();
			wsdl.operations.addAll(operations);
		}
		return wsdl;
	}

	/**
	 * Where the WSDL comes from: a stored library or a URL. The display text is the localized name
	 * from EnumLookup.
	 */
	public enum WsdlType {
		WSDL_LIBRARY, URL;

		public String getDisplayName() {
			return EnumLookup.localizedName(this);
		}
	}

}
