/*
 * Configures a Jersey ResourceConfig for the portal API. It registers the three portal resource
 * classes, PortalApiLoggingFilter, two exception mappers, a JSON writer, the MOXy and validation
 * features and the Swagger listing providers. It then turns off auto discovery and WADL so that
 * only these registrations take effect. The version and base path are only stored and returned.
 * The static getResourceModel scans the same resource classes independently of any instance.
 */
package com.ralreza.server.portalapi.jaxrs;

import com.ralreza.server.restapi.jaxrs.ApiDeclarationScanner;
import com.ralreza.server.restapi.jaxrs.ResourceMethodKey;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

import org.glassfish.jersey.server.model.Resource;
import com.ralreza.server.portalapi.jaxrs.resource.MeResource;
import com.ralreza.server.portalapi.jaxrs.resource.OrgsResource;
import com.ralreza.server.portalapi.jaxrs.resource.RegisterResource;
import com.ralreza.server.restapi.jaxrs.ConstraintViolationExceptionMapper;
import com.ralreza.server.restapi.jaxrs.ThrowableMapper;
import com.ralreza.server.restapi.jaxrs.writer.JsonEntityWriter;
import com.wordnik.swagger.jersey.listing.JerseyApiDeclarationProvider;
import com.wordnik.swagger.jersey.listing.JerseyResourceListingProvider;

import org.glassfish.jersey.moxy.json.MoxyJsonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.validation.ValidationFeature;

/**
 * The JAX-RS application of the developer portal API: the portal resources with the JSON writer,
 * the error mappers, validation, request logging and the Swagger listings.
 */
public class PortalApiApplication extends ResourceConfig {
   private final String apiVersion;
   private final String basePath;

   /**
    * @param apiVersion                   the version of the portal API, for example "1.0"
    * @param basePath                     the path the API is served under
    * @param disableMetaInfServiceLookup  false to turn off the lookup of META-INF services
    */
   public PortalApiApplication(final String apiVersion, final String basePath, final boolean disableMetaInfServiceLookup) {
      this.apiVersion = apiVersion;
      this.basePath = basePath;
      register(MeResource.class);
      register(OrgsResource.class);
      register(RegisterResource.class);
      register(PortalApiLoggingFilter.class);
      register(ThrowableMapper.class);
      register(ConstraintViolationExceptionMapper.class);
      register(JsonEntityWriter.class);
      register(JerseyApiDeclarationProvider.class);
      register(JerseyResourceListingProvider.class);
      register(MoxyJsonFeature.class);
      register(ValidationFeature.class);
      // The flag is inverted: passing false sets the Jersey property to true, and passing true
      // leaves the lookup on.
      property("jersey.config.disableMetainfServicesLookup", !disableMetaInfServiceLookup);
      // With auto discovery off, features act only if registered here, which is why the MOXy and
      // validation features are registered explicitly.
      property("jersey.config.disableAutoDiscovery", true);
      // No WADL document is generated for this API.
      property("jersey.config.server.wadl.disableWadl", true);
   }

   /** The portal's resource classes, in the order their resources are documented. */
   private static final Class<?>[] RESOURCE_CLASSES = { MeResource.class, OrgsResource.class, RegisterResource.class };

   /**
    * The JAX-RS resources the portal resource classes declare, with their documentation handlers
    * (first) and the response type of each method (second).
    */
   public static Pair<Map<Resource, AdminResource>, Map<ResourceMethodKey, Class<?>>> getResourceModel() {
      final Map<Resource, AdminResource> handlers = new LinkedHashMap<>();
      final Map<ResourceMethodKey, Class<?>> responseTypes = new LinkedHashMap<>();
      final ApiDeclarationScanner scanner = new ApiDeclarationScanner(handlers, responseTypes);
      // The LinkedHashMaps keep scan order, so the model lists resources in the order of this
      // array.
      for (Class<?> type : RESOURCE_CLASSES) {
         scanner.handle(null, type);
      }
      return new Pair<>(handlers, responseTypes);
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public String getBasePath() {
      return basePath;
   }
}
