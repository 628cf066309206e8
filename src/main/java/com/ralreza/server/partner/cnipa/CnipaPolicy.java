/*
 * Singleton partner policy type with no fields of its own.
 */
package com.ralreza.server.partner.cnipa;

import com.ralreza.server.partner.AbstractPartnerPolicy;

/**
 * The policy of the CNIPA eGov module, which has no settings beyond being enabled.
 */
@com.ralreza.annotation.ObjectType(displayKey = "PARTM_POLICY_TYPE", isSingleton = true)
public class CnipaPolicy extends AbstractPartnerPolicy
{
	@Override
	public CnipaPolicy clone()
	{
		// Narrows the inherited clone to this type; the cast holds because no fields are added.
		return (CnipaPolicy)super.clone();
	}
}
