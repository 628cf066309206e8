/*
 * Lists policy operations; PolicyAccess defaults to all of them except GET_OPEN_API.
 */
package com.ralreza.server.restapi.jaxrs.model.annotation;

public enum PolicyOperation
{
	GET_POLICY_LIST,
	GET_POLICY,
	CREATE_POLICY,
	UPDATE_POLICY,
	CREATE_POLICY_COPY,
	REMOVE_POLICY,
	EXPORT_FSG,
	TRANSFER_FSG,
	GET_OPEN_API
}
