/*
 * Implementations supply the path and version numbers of one API, and ApiServiceContext serves its
 * context under getPath.
 */
package com.ralreza.server.restapi;

/**
 * A version of one of the server's HTTP APIs: its version number and the path it is served under.
 */
public interface ApiVersion
{
   /**
    * @return the path the version is served under, for example "/restApi/v1.0"
    */
   String getPath();

   /**
    * @return the version, for example "1.0"
    */
   String getVersionString();

   int getVersionMajor();

   int getVersionMinor();
}
