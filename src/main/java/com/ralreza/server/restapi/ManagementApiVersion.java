/*
 * Each constant carries a major and a minor number from which both the version string and the URL
 * path are built.
 */
package com.ralreza.server.restapi;

/**
 * The versions of the management REST API.
 */
public enum ManagementApiVersion implements ApiVersion
   {
   V_1_0(1, 0);

   private final int major;
   private final int minor;

   ManagementApiVersion(int major, int minor)
      {
      this.major = major;
      this.minor = minor;
      }

   @Override
   public String getPath()
      {
      // For V_1_0 this gives "/restApi/v1.0".
      return "/restApi/v" + getVersionString();
      }

   @Override
   public String getVersionString()
      {
      // Example: major 1 and minor 0 give "1.0".
      return major + "." + minor;
      }

   @Override
   public int getVersionMajor()
      {
      return major;
      }

   @Override
   public int getVersionMinor()
      {
      return minor;
      }
   }
