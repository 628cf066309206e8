/*
 * Gives the request and response process names and types that a managed object applies to the
 * traffic passing through it.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.process.task.ProcessType;

/**
 * A managed object that names the processes run on the requests and responses passing through it.
 */
public interface ProcessingPolicy extends ManagedObject
{
    String getRequestProcessName();

    ProcessType getRequestProcessType();

    String getResponseProcessName();

    ProcessType getResponseProcessType();
}
