/*
 * Lists the two ways a hit can name the requested page.
 */
package com.ralreza.server.monitoring.ga;

/**
 * How a hit names the requested page: by host name and path, or by the full URL.
 */
public enum PathType
{
   DOCUMENT_HOST_NAME_AND_PATH,
   DOCUMENT_URL
}
