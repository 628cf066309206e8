/*
 * Defines group types, each holding a fixed set of IdpCriterion integer ids that acceptCriterion
 * checks by membership. The sets are built once, when the enum initialises. getSystemCriteria
 * lists every criterion, and each other builder starts from a fresh copy of it, or of the XML or
 * JSON set, then removes what that group type excludes. toString gives a localized label, while
 * name() stays the constant name.
 */
package com.ralreza.server.idp;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashSet;
import java.util.Set;

public enum IdpGroupType implements IdentifiableEnum<IdpGroupType>
{
	SYSTEM(0, getSystemCriteria(), "SYSTEM_GROUP"),
	
	WSDL_POLICY(1, getWsdlCriteria(), "DEFAULT_WSDL_POLICY_GROUP"),
	WSDL_OPERATION(2, getWsdlCriteria(), "DEFAULT_OPERATION_GROUP"),
	XML_POLICY(3, getXmlPolicyCriteria(), "DEFAULT_XML_POLICY_GROUP"),
	HTML_POLICY(4, getHtmlPolicyCriteria(), "DEFAULT_HTML_POLICY_GROUP"),
	JSON_POLICY(5, getJsonPolicyCriteria(), "DEFAULT_JSON_POLICY_GROUP"),
	REST_POLICY(6, getRestPolicyCriteria(), "DEFAULT_REST_POLICY_GROUP"),
	
	OPENAPI_POLICY(7, getOpenApiCriteria(), "DEFAULT_OPENAPI_POLICY_GROUP"),
	;

	private final int _id;
	/**
	 * Each constant owns its own HashSet, and only acceptCriterion reads it, so it stays as built.
	 */
	private final Set<Integer> _criteria;
	private String _defaultGroupName;

	IdpGroupType(int id, Set<Integer> criteria, String aDefaultGroupName)
	{
		_id = id;
		_criteria = criteria;
		_defaultGroupName = aDefaultGroupName;
	}

	@Override
	public int getId()
	{
		return _id;
	}

	/**
	 * Matches on Integer equality of criterion ids; for example, IdpCriterion.EVT_WAF.getId() is
	 * accepted for SYSTEM and OPENAPI_POLICY but not for WSDL_POLICY.
	 */
	public boolean acceptCriterion(Integer criterionId)
	{
		return _criteria.contains(criterionId);
	}

	/**
	 * Adds all 31 criterion ids, including EVT_NO_PATTERN_MATCH, which IdpCriterion.getAllCriteria
	 * leaves out. Each call returns a new set, so the removals in the other builders never reach
	 * another constant's set.
	 */
	private static Set<Integer> getSystemCriteria()
	{
		Set<Integer> r = new HashSet<Integer>();
		r.add(IdpCriterion.MIN_DOCUMENT_SIZE.getId());
		r.add(IdpCriterion.MAX_PAYLOAD_SIZE.getId());
		r.add(IdpCriterion.MAX_ELEMENT_DEPTH.getId());
		r.add(IdpCriterion.MAX_ELEMENT_CHILDREN.getId());
		r.add(IdpCriterion.MAX_ELEMENT_COUNT.getId());
		r.add(IdpCriterion.MAX_DOCUMENT_COUNT.getId());
		r.add(IdpCriterion.MAX_BYTE_COUNT.getId());
		r.add(IdpCriterion.EVT_NO_HTTP_FILTER_MATCH.getId());
		r.add(IdpCriterion.EVT_PROCESS_ERROR.getId());
		r.add(IdpCriterion.EVT_EXTERNAL_REFERENCE.getId());
		r.add(IdpCriterion.EVT_AUTHENTICATION_ERROR.getId());
		r.add(IdpCriterion.NEW_USER.getId());
		r.add(IdpCriterion.NEW_SOURCE.getId());
		r.add(IdpCriterion.NEW_OPERATION.getId());
		r.add(IdpCriterion.EVT_NO_WSDL_MATCH.getId());
		r.add(IdpCriterion.EVT_NO_DOCQUERY_MATCH.getId());
		r.add(IdpCriterion.EVT_PATTERN_MATCH.getId());
		r.add(IdpCriterion.EVT_NO_PATTERN_MATCH.getId());
		r.add(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId());
		r.add(IdpCriterion.EVT_VIRUS.getId());
		r.add(IdpCriterion.MAX_XML_SIZE.getId());
		r.add(IdpCriterion.MAX_ATTACHMENTS_COUNT.getId());
		r.add(IdpCriterion.MAX_ARCHIVE_RECURSION.getId());
		r.add(IdpCriterion.MAX_ZIP_PAYLOAD.getId());
		r.add(IdpCriterion.EVT_SOAP_FAULT.getId());
		r.add(IdpCriterion.EVT_UNKNOWN_SOAP_FAULT.getId());
		r.add(IdpCriterion.EVT_INT_REF_EXPANSION.getId());
		r.add(IdpCriterion.EVT_WAF.getId());
		r.add(IdpCriterion.MAX_USER_LOGIN_FAILURES.getId());
		r.add(IdpCriterion.MAX_RESPONSE_TIME.getId());
		r.add(IdpCriterion.EVT_NO_OPENAPI_MATCH.getId());
		
		return r;
	}

	/**
	 * WSDL_POLICY and WSDL_OPERATION each get their own copy with the same contents.
	 */
	private static Set<Integer> getWsdlCriteria()
	{
		Set<Integer> r = getSystemCriteria();
		r.remove(IdpCriterion.EVT_WAF.getId());
		r.remove(IdpCriterion.EVT_NO_OPENAPI_MATCH.getId());
		return r;
	}

	private static Set<Integer> getXmlPolicyCriteria()
	{
		Set<Integer> r = getSystemCriteria();
		r.remove(IdpCriterion.EVT_NO_WSDL_MATCH.getId());
		r.remove(IdpCriterion.EVT_SOAP_FAULT.getId());
		r.remove(IdpCriterion.EVT_UNKNOWN_SOAP_FAULT.getId());
		r.remove(IdpCriterion.EVT_NO_OPENAPI_MATCH.getId());
		return r;
	}

	/**
	 * Starts from the XML set, so it also lacks the WSDL match, SOAP fault and OpenAPI match
	 * criteria.
	 */
	private static Set<Integer> getHtmlPolicyCriteria()
	{
		Set<Integer> r = getXmlPolicyCriteria();
		r.remove(IdpCriterion.EVT_EXTERNAL_REFERENCE.getId());
		r.remove(IdpCriterion.NEW_OPERATION.getId());
		r.remove(IdpCriterion.EVT_INT_REF_EXPANSION.getId());
		return r;
	}

	private static Set<Integer> getJsonPolicyCriteria()
	{
		Set<Integer> r = getXmlPolicyCriteria();
		r.remove(IdpCriterion.NEW_OPERATION.getId());
		return r;
	}
	
	/**
	 * Same contents as JSON_POLICY, but in a separate set instance.
	 */
	private static Set<Integer> getRestPolicyCriteria()
	{
		return getJsonPolicyCriteria();
	}
	
	private static Set<Integer> getOpenApiCriteria()
	{
		Set<Integer> r = getSystemCriteria();
		r.remove(IdpCriterion.EVT_NO_WSDL_MATCH.getId());
		r.remove(IdpCriterion.EVT_SOAP_FAULT.getId());
		r.remove(IdpCriterion.EVT_UNKNOWN_SOAP_FAULT.getId());
		return r;
	}

	/**
	 * Localized label from the key IDPGROUP_IDP_GROUP_TYPE_<name>; valueOf still needs the
	 * constant name, not this text.
	 */
	@Override
	public String toString()
	{
		String k = "IDPGROUP_IDP_GROUP_TYPE_" + name();
		return ResourceBundleWrapper.LOGGING.getString(k);
	}

	public static final IdpGroupType getById(int id)
	{
		return EnumUtils.findById(IdpGroupType.class, id);
	}

	/**
	 * Returns the constructor string as given, with no bundle lookup.
	 */
	public String getDefaultGroupName()
	{
		return _defaultGroupName;
	}
}
