/*
 * Enum of portal API versions; each derives its path from its version string, so V_1_0 gives "1.0"
 * and "/portalApi/v1.0".
 */
package com.ralreza.server.portalapi;

import com.ralreza.server.restapi.ApiVersion;

/**
 * The versions of the developer portal API.
 */
public enum PortalApiVersion implements ApiVersion {
   V_1_0(1, 0);

   private final int major;
   private final int minor;

   PortalApiVersion(int major, int minor) {
      this.major = major;
      this.minor = minor;
   }

   @Override
   public String getPath() {
      return "/portalApi/v" + getVersionString();
   }

   @Override
   public String getVersionString() {
      return major + "." + minor;
   }

   @Override
   public int getVersionMajor() {
      return major;
   }

   @Override
   public int getVersionMinor() {
      return minor;
   }
}
