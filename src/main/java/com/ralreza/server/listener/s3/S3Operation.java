/*
 * Maps an incoming S3-style request to an operation object, using the HTTP method, the names of
 * the query parameters, one request header and a multipart marker held in the process state. Each
 * operation also describes the query parameters, request and response headers and XML element
 * names that go with it. forRequest is the entry point: it picks one nested subclass, and each
 * subclass fixes a single S3OperationType and overrides only the getters whose sets differ from
 * the base class's empty defaults. A request that matches no branch yields UnknownOperation rather
 * than null. Every getter returns a static field, so every call hands out the same set instance.
 */
package com.ralreza.server.listener.s3;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class S3Operation
{
   /**
    * Query parameter names are compared against the keys of the query map. forRequest checks only
    * whether a name is present and never reads its value.
    */
   private static final String ACL_PARAM = "acl";
   private static final String CORS_PARAM = "cors";
   private static final String DELETE_PARAM = "delete";
   private static final String KEY_MARKER_PARAM = "key-marker";
   private static final String LIFECYCLE_PARAM = "lifecycle";
   private static final String LOCATION_PARAM = "location";
   private static final String LOGGING_PARAM = "logging";
   private static final String MARKER_PARAM = "marker";
   private static final String NOTIFICATION_PARAM = "notification";
   public static final String PART_NUMBER_PARAM = "partNumber";
   private static final String POLICY_PARAM = "policy";
   private static final String PREFIX_PARAM = "prefix";
   private static final String REQUEST_PAYMENT_PARAM = "requestPayment";
   private static final String RESTORE_PARAM = "restore";
   private static final String TAGGING_PARAM = "tagging";
   private static final String TORRENT_PARAM = "torrent";
   /**
    * UPLOADS_PARAM and UPLOAD_ID_PARAM are public because S3MultipartUploadCleaner builds its list
    * and abort query strings from them.
    */
   public static final String UPLOADS_PARAM = "uploads";
   public static final String UPLOAD_ID_PARAM = "uploadId";
   private static final String VERSIONING_PARAM = "versioning";
   private static final String VERSIONS_PARAM = "versions";
   private static final String WEBSITE_PARAM = "website";

   /**
    * When this request header is present, a PUT on an object becomes a copy, either of a whole
    * object or of a part.
    */
   public static final String COPY_SOURCE_HEADER = "x-amz-copy-source";

   /**
    * Empty sets returned by the base getters. Several constants name empty sets, and EMPTY_SET_3
    * is the same instance as EMPTY_SET_2.
    */
   private static final Set<String> EMPTY_SET = Collections.emptySet();
   /**
    * Query parameter sets for listings. UPLOADS_QUERY_PARAMS holds the same two names as
    * PREFIX_KEY_MARKER_PARAMS but is a separate set object.
    */
   private static final Set<String> PREFIX_MARKER_PARAMS = new HashSet<String>(Arrays.asList(PREFIX_PARAM, MARKER_PARAM));
   private static final Set<String> PREFIX_KEY_MARKER_PARAMS = new HashSet<String>(Arrays.asList(PREFIX_PARAM, KEY_MARKER_PARAM));
   private static final Set<String> UPLOADS_QUERY_PARAMS = new HashSet<String>(Arrays.asList(PREFIX_PARAM, KEY_MARKER_PARAM));
   private static final Set<String> EMPTY_SET_2 = Collections.emptySet();
   private static final Set<String> EMPTY_SET_3 = EMPTY_SET_2;
   private static final Set<String> LOCATION_HEADER = new HashSet<String>(Collections.singletonList("Location"));
   private static final Set<String> COPY_SOURCE_HEADER_SET = new HashSet<String>(Collections.singletonList(COPY_SOURCE_HEADER));
   private static final Set<String> EMPTY_SET_4 = Collections.emptySet();
   /**
    * getBucketKeyNames returns this set for every operation, because no subclass overrides that
    * getter.
    */
   private static final Set<String> BUCKET_KEY_RESOURCE_NAMES = new HashSet<String>(Arrays.asList("BucketName", "Key", "Resource"));
   /**
    * Element name sets returned by getXmlElements or getRequiredElements. Several are shared
    * between operations; for example, LOGGING_TARGET_ELEMENTS serves both the bucket logging get
    * and the bucket logging put.
    */
   private static final Set<String> NAME_ELEMENT = new HashSet<String>(Collections.singletonList("Name"));
   private static final Set<String> LIST_BUCKET_ELEMENTS = new HashSet<String>(Arrays.asList("Name", "Key", "Prefix", "Marker", "NextMarker"));
   private static final Set<String> PREFIX_ELEMENT = new HashSet<String>(Collections.singletonList("Prefix"));
   private static final Set<String> LOGGING_TARGET_ELEMENTS = new HashSet<String>(Arrays.asList("TargetBucket", "TargetPrefix"));
   private static final Set<String> LIST_VERSIONS_ELEMENTS = new HashSet<String>(Arrays.asList("Name", "Prefix", "Key", "KeyMarker", "NextKeyMarker"));
   private static final Set<String> WEBSITE_ROUTING_ELEMENTS = new HashSet<String>(Arrays.asList("Suffix", "Key", "KeyPrefixEquals", "ReplaceKeyPrefixWith", "ReplaceKeyWith"));
   private static final Set<String> MULTI_UPLOAD_ELEMENTS = new HashSet<String>(Arrays.asList("Bucket", "Key", "Prefix", "KeyMarker", "NextKeyMarker"));
   private static final Set<String> KEY_ELEMENT = new HashSet<String>(Collections.singletonList("Key"));
   private static final Set<String> BUCKET_KEY_ELEMENTS = new HashSet<String>(Arrays.asList("Bucket", "Key"));
   private static final Set<String> COMPLETE_UPLOAD_ELEMENTS = new HashSet<String>(Arrays.asList("Bucket", "Key", "Location"));

   /**
    * Set only by the constructor; this class has no setter for it.
    */
   private S3OperationType operationType;

   /**
    * Private, so only the nested classes can extend S3Operation. Outside code gets instances from
    * forRequest or from the public constructors of the three public nested classes.
    */
   private S3Operation(S3OperationType operationType)
   {
      this.operationType = operationType;
   }

   public S3OperationType getOperationType()
   {
      return operationType;
   }

   /**
    * Base defaults: every getter returns an empty set except getBucketKeyNames. Subclasses
    * override only the getters they need.
    */
   public Set<String> getQueryParams()
   {
      return EMPTY_SET;
   }

   public Set<String> getRequestHeaders()
   {
      return EMPTY_SET_2;
   }

   public Set<String> getResponseHeaders()
   {
      return EMPTY_SET_2;
   }

   public Set<String> getOptionalElements()
   {
      return EMPTY_SET_3;
   }

   public Set<String> getRequiredElements()
   {
      return EMPTY_SET_4;
   }

   public Set<String> getXmlElements()
   {
      return EMPTY_SET_4;
   }

   public Set<String> getBucketKeyNames()
   {
      return BUCKET_KEY_RESOURCE_NAMES;
   }

   /**
    * The base version collects nothing and returns false. Only GetServiceOperation overrides it.
    */
   public boolean collectResult(Element element, boolean newContainer, List<Node> nodeList)
   {
      return false;
   }

   /**
    * The order of decisions matters. The multipart marker in the state wins over everything, then
    * object requests, then requests that name no bucket, then bucket requests. Within each method
    * branch the query parameters are tested in a fixed order and the first one present wins, so
    * GET /b?acl&uploads yields GetBucketAclOperation, not GetMultipartUploadsOperation.
    */
   public static final S3Operation forRequest(S3ResourceLocation resLoc, Map<String, List<String>> queryParamMap, ProcessState state)
   {
      S3Operation operation = null;
      String httpMethod = state.getHttpMethod();
      // The header map is consulted only for the copy-source header on object PUTs.
      MultiMap headerMap = state.getRequestHeadersOrCreate();
      // When the multipart marker is set, the resource, method and query are ignored. The value
      // initialize gives the initiate operation and part gives a part upload. Any other value,
      // including null, gives the complete operation.
      if (state.hasState(ProcessStateKey.S3_MULTIPART))
      {
         Object multiPartState = state.getStateValue(ProcessStateKey.S3_MULTIPART);
         if ("initialize".equals(multiPartState))
         {
            operation = new InitiateMultipartUploadOperation();
         }
         else if ("part".equals(multiPartState))
         {
            operation = new PutPartOperation();
         }
         else
         {
            operation = new CompleteMultipartUploadOperation();
         }
      }
      else if (resLoc.isObjectRequest())
      {
         // Object GET checks acl, then torrent, then uploadId, so GET /b/k?acl&uploadId=1 is an
         // ACL read. With none of them present it is a plain object read.
         if ("GET".equals(httpMethod))
         {
            if (queryParamMap.containsKey(ACL_PARAM))
            {
               operation = new GetObjectAclOperation();
            }
            else if (queryParamMap.containsKey(TORRENT_PARAM))
            {
               operation = new GetObjectTorrentOperation();
            }
            else if (queryParamMap.containsKey(UPLOAD_ID_PARAM))
            {
               operation = new GetPartsOperation();
            }
            else
            {
               operation = new GetObjectOperation();
            }
         }
         else if ("PUT".equals(httpMethod))
         {
            // acl is checked first. After that, uploadId separates part uploads from whole-object
            // puts, and the copy-source header then picks the copy variant within each branch.
            if (queryParamMap.containsKey(ACL_PARAM))
            {
               operation = new PutObjectAclOperation();
            }
            else if (queryParamMap.containsKey(UPLOAD_ID_PARAM))
            {
               if (headerMap.contains(COPY_SOURCE_HEADER))
               {
                  operation = new PutPartCopyOperation();
               }
               else
               {
                  operation = new PutPartOperation();
               }
            }
            else
            {
               if (headerMap.contains(COPY_SOURCE_HEADER))
               {
                  operation = new PutObjectCopyOperation();
               }
               else
               {
                  operation = new PutObjectOperation();
               }
            }
         }
         else if ("POST".equals(httpMethod))
         {
            // POST on an object checks delete, restore, uploads and uploadId in that order.
            // uploads starts a multipart upload and uploadId completes one; with none present the
            // request falls back to PostObjectOperation.
            if (queryParamMap.containsKey(DELETE_PARAM))
            {
               operation = new DeleteMultipleObjectsOperation();
            }
            else if (queryParamMap.containsKey(RESTORE_PARAM))
            {
               operation = new PostObjectRestoreOperation();
            }
            else if (queryParamMap.containsKey(UPLOADS_PARAM))
            {
               operation = new InitiateMultipartUploadOperation();
            }
            else if (queryParamMap.containsKey(UPLOAD_ID_PARAM))
            {
               operation = new CompleteMultipartUploadOperation();
            }
            else
            {
               operation = new PostObjectOperation();
            }
         }
         else if ("DELETE".equals(httpMethod))
         {
            // DELETE with uploadId has the same shape as the abort request that
            // S3MultipartUploadCleaner.abortUpload builds.
            if (queryParamMap.containsKey(UPLOAD_ID_PARAM))
            {
               operation = new DeleteMultipartUploadOperation();
            }
            else
            {
               operation = new DeleteObjectOperation();
            }
         }
         else if ("HEAD".equals(httpMethod))
         {
            // HEAD and OPTIONS on an object never look at the query parameters.
            operation = new HeadObjectOperation();
         }
         else if ("OPTIONS".equals(httpMethod))
         {
            operation = new OptionsObjectOperation();
         }
      }
      else if (StringUtils.isEmpty(resLoc.getBucket()))
      {
         // When no bucket is named, only GET has a mapping. Any other method falls through to
         // UnknownOperation.
         if ("GET".equals(httpMethod))
         {
            operation = new GetServiceOperation();
         }
      }
      else
      {
         // Bucket GET tests thirteen query parameters in order before falling back to listing the
         // bucket. uploads is tested last, so GET /b?uploads, the request the cleaner sends, lists
         // multipart uploads only when no earlier parameter is also present.
         if ("GET".equals(httpMethod))
         {
            if (queryParamMap.containsKey(ACL_PARAM))
            {
               operation = new GetBucketAclOperation();
            }
            else if (queryParamMap.containsKey(CORS_PARAM))
            {
               operation = new GetBucketCorsOperation();
            }
            else if (queryParamMap.containsKey(LIFECYCLE_PARAM))
            {
               operation = new GetBucketLifecycleOperation();
            }
            else if (queryParamMap.containsKey(POLICY_PARAM))
            {
               operation = new GetBucketPolicyOperation();
            }
            else if (queryParamMap.containsKey(LOCATION_PARAM))
            {
               operation = new GetBucketLocationOperation();
            }
            else if (queryParamMap.containsKey(LOGGING_PARAM))
            {
               operation = new GetBucketLoggingOperation();
            }
            else if (queryParamMap.containsKey(NOTIFICATION_PARAM))
            {
               operation = new GetBucketNotificationOperation();
            }
            else if (queryParamMap.containsKey(TAGGING_PARAM))
            {
               operation = new GetBucketTaggingOperation();
            }
            else if (queryParamMap.containsKey(VERSIONS_PARAM))
            {
               operation = new GetBucketVersionsOperation();
            }
            else if (queryParamMap.containsKey(REQUEST_PAYMENT_PARAM))
            {
               operation = new GetBucketRequestPaymentOperation();
            }
            else if (queryParamMap.containsKey(VERSIONING_PARAM))
            {
               operation = new GetBucketVersioningOperation();
            }
            else if (queryParamMap.containsKey(WEBSITE_PARAM))
            {
               operation = new GetBucketWebsiteOperation();
            }
            else if (queryParamMap.containsKey(UPLOADS_PARAM))
            {
               operation = new GetMultipartUploadsOperation();
            }
            else
            {
               operation = new GetBucketOperation();
            }
         }
         else if ("PUT".equals(httpMethod))
         {
            // Bucket PUT uses the same order as GET but without location, versions and uploads.
            // With no recognised parameter it maps to PutBucketOperation.
            if (queryParamMap.containsKey(ACL_PARAM))
            {
               operation = new PutBucketAclOperation();
            }
            else if (queryParamMap.containsKey(CORS_PARAM))
            {
               operation = new PutBucketCorsOperation();
            }
            else if (queryParamMap.containsKey(LIFECYCLE_PARAM))
            {
               operation = new PutBucketLifecycleOperation();
            }
            else if (queryParamMap.containsKey(POLICY_PARAM))
            {
               operation = new PutBucketPolicyOperation();
            }
            else if (queryParamMap.containsKey(LOGGING_PARAM))
            {
               operation = new PutBucketLoggingOperation();
            }
            else if (queryParamMap.containsKey(NOTIFICATION_PARAM))
            {
               operation = new PutBucketNotificationOperation();
            }
            else if (queryParamMap.containsKey(TAGGING_PARAM))
            {
               operation = new PutBucketTaggingOperation();
            }
            else if (queryParamMap.containsKey(REQUEST_PAYMENT_PARAM))
            {
               operation = new PutBucketRequestPaymentOperation();
            }
            else if (queryParamMap.containsKey(VERSIONING_PARAM))
            {
               operation = new PutBucketVersioningOperation();
            }
            else if (queryParamMap.containsKey(WEBSITE_PARAM))
            {
               operation = new PutBucketWebsiteOperation();
            }
            else
            {
               operation = new PutBucketOperation();
            }
         }
         else if ("DELETE".equals(httpMethod))
         {
            // Bucket DELETE recognises only cors, lifecycle, policy, tagging and website. Any
            // other parameter, acl included, maps to DeleteBucketOperation.
            if (queryParamMap.containsKey(CORS_PARAM))
            {
               operation = new DeleteBucketCorsOperation();
            }
            else if (queryParamMap.containsKey(LIFECYCLE_PARAM))
            {
               operation = new DeleteBucketLifecycleOperation();
            }
            else if (queryParamMap.containsKey(POLICY_PARAM))
            {
               operation = new DeleteBucketPolicyOperation();
            }
            else if (queryParamMap.containsKey(TAGGING_PARAM))
            {
               operation = new DeleteBucketTaggingOperation();
            }
            else if (queryParamMap.containsKey(WEBSITE_PARAM))
            {
               operation = new DeleteBucketWebsiteOperation();
            }
            else
            {
               operation = new DeleteBucketOperation();
            }
         }
         else if ("HEAD".equals(httpMethod))
         {
            // HEAD on a bucket ignores the query. POST and OPTIONS on a bucket have no branch and
            // end as UnknownOperation.
            operation = new HeadBucketOperation();
         }
      }
      // A null operation here means no branch matched, so callers never receive null.
      if (operation == null)
      {
         operation = new UnknownOperation();
      }
      return operation;
   }

   /**
    * Public, and keeps every base default: empty sets and no result collection.
    */
   public static final class UnknownOperation
      extends S3Operation
   {
      public UnknownOperation()
      {
         super(S3OperationType.UNKNOWN);
      }
   }

   /**
    * Chosen only for a GET that is not an object request and names no bucket.
    */
   private static final class GetServiceOperation
      extends S3Operation
   {
      public GetServiceOperation()
      {
         super(S3OperationType.GET_SERVICE);
      }

      @Override
      public Set<String> getXmlElements()
      {
         return NAME_ELEMENT;
      }

      /**
       * When newContainer is false, adds the given element's parent node to nodeList and returns
       * true. When newContainer is true, nothing is added and false is returned.
       */
      @Override
      public boolean collectResult(Element element, boolean newContainer, List<Node> nodeList)
      {
         boolean collected = false;
         if (!newContainer)
         {
            nodeList.add(element.getParentNode());
            collected = true;
         }
         return collected;
      }
   }

   /**
    * The fallback for a bucket DELETE, also reached when the only parameter present is one the
    * DELETE branch does not test.
    */
   private static final class DeleteBucketOperation
      extends S3Operation
   {
      public DeleteBucketOperation()
      {
         super(S3OperationType.DELETE_BUCKET);
      }
   }

   private static final class DeleteBucketCorsOperation
      extends S3Operation
   {
      public DeleteBucketCorsOperation()
      {
         super(S3OperationType.DELETE_BUCKET_CORS);
      }
   }

   private static final class DeleteBucketLifecycleOperation
      extends S3Operation
   {
      public DeleteBucketLifecycleOperation()
      {
         super(S3OperationType.DELETE_BUCKET_LIFECYCLE);
      }
   }

   private static final class DeleteBucketPolicyOperation
      extends S3Operation
   {
      public DeleteBucketPolicyOperation()
      {
         super(S3OperationType.DELETE_BUCKET_POLICY);
      }
   }

   private static final class DeleteBucketTaggingOperation
      extends S3Operation
   {
      public DeleteBucketTaggingOperation()
      {
         super(S3OperationType.DELETE_BUCKET_TAGGING);
      }
   }

   private static final class DeleteBucketWebsiteOperation
      extends S3Operation
   {
      public DeleteBucketWebsiteOperation()
      {
         super(S3OperationType.DELETE_BUCKET_WEBSITE);
      }
   }

   /**
    * The fallback for a bucket GET. It lists prefix and marker as query parameters, while the
    * versions and uploads listings use key-marker in place of marker.
    */
   private static final class GetBucketOperation
      extends S3Operation
   {
      public GetBucketOperation()
      {
         super(S3OperationType.GET_BUCKET);
      }

      @Override
      public Set<String> getQueryParams()
      {
         return PREFIX_MARKER_PARAMS;
      }

      @Override
      public Set<String> getXmlElements()
      {
         return LIST_BUCKET_ELEMENTS;
      }
   }

   private static final class GetBucketAclOperation
      extends S3Operation
   {
      public GetBucketAclOperation()
      {
         super(S3OperationType.GET_BUCKET_ACL);
      }
   }

   private static final class GetBucketCorsOperation
      extends S3Operation
   {
      public GetBucketCorsOperation()
      {
         super(S3OperationType.GET_BUCKET_CORS);
      }
   }

   private static final class GetBucketLifecycleOperation
      extends S3Operation
   {
      public GetBucketLifecycleOperation()
      {
         super(S3OperationType.GET_BUCKET_LIFECYCLE);
      }

      /**
       * A lifecycle read lists Prefix as an XML element, whereas the lifecycle put lists the same
       * set as required elements.
       */
      @Override
      public Set<String> getXmlElements()
      {
         return PREFIX_ELEMENT;
      }
   }

   private static final class GetBucketPolicyOperation
      extends S3Operation
   {
      public GetBucketPolicyOperation()
      {
         super(S3OperationType.GET_BUCKET_POLICY);
      }
   }

   private static final class GetBucketLocationOperation
      extends S3Operation
   {
      public GetBucketLocationOperation()
      {
         super(S3OperationType.GET_BUCKET_LOCATION);
      }
   }

   private static final class GetBucketLoggingOperation
      extends S3Operation
   {
      public GetBucketLoggingOperation()
      {
         super(S3OperationType.GET_BUCKET_LOGGING);
      }

      /**
       * The logging read and the logging put share the same target-element set, listed here
       * through getXmlElements and in the put through getRequiredElements.
       */
      @Override
      public Set<String> getXmlElements()
      {
         return LOGGING_TARGET_ELEMENTS;
      }
   }

   private static final class GetBucketNotificationOperation
      extends S3Operation
   {
      public GetBucketNotificationOperation()
      {
         super(S3OperationType.GET_BUCKET_NOTIFICATION);
      }
   }

   private static final class GetBucketTaggingOperation
      extends S3Operation
   {
      public GetBucketTaggingOperation()
      {
         super(S3OperationType.GET_BUCKET_TAGGING);
      }
   }

   private static final class GetBucketVersionsOperation
      extends S3Operation
   {
      public GetBucketVersionsOperation()
      {
         super(S3OperationType.GET_BUCKET_VERSIONS);
      }

      /**
       * Versions use key-marker rather than marker, which matches the KeyMarker and NextKeyMarker
       * element names that follow.
       */
      @Override
      public Set<String> getQueryParams()
      {
         return PREFIX_KEY_MARKER_PARAMS;
      }

      @Override
      public Set<String> getXmlElements()
      {
         return LIST_VERSIONS_ELEMENTS;
      }
   }

   private static final class GetBucketRequestPaymentOperation
      extends S3Operation
   {
      public GetBucketRequestPaymentOperation()
      {
         super(S3OperationType.GET_BUCKET_REQUEST_PAYMENT);
      }
   }

   private static final class GetBucketVersioningOperation
      extends S3Operation
   {
      public GetBucketVersioningOperation()
      {
         super(S3OperationType.GET_BUCKET_VERSIONING);
      }
   }

   private static final class GetBucketWebsiteOperation
      extends S3Operation
   {
      public GetBucketWebsiteOperation()
      {
         super(S3OperationType.GET_BUCKET_WEBSITE);
      }

      @Override
      public Set<String> getXmlElements()
      {
         return WEBSITE_ROUTING_ELEMENTS;
      }
   }

   private static final class HeadBucketOperation
      extends S3Operation
   {
      public HeadBucketOperation()
      {
         super(S3OperationType.HEAD_BUCKET);
      }
   }

   /**
    * Reached by GET ?uploads on a bucket. Its elements name the Bucket rather than Name, unlike
    * the plain bucket listing.
    */
   private static final class GetMultipartUploadsOperation
      extends S3Operation
   {
      public GetMultipartUploadsOperation()
      {
         super(S3OperationType.GET_MULTIPART_UPLOADS);
      }

      @Override
      public Set<String> getQueryParams()
      {
         return UPLOADS_QUERY_PARAMS;
      }

      @Override
      public Set<String> getXmlElements()
      {
         return MULTI_UPLOAD_ELEMENTS;
      }
   }

   private static final class PutBucketOperation
      extends S3Operation
   {
      public PutBucketOperation()
      {
         super(S3OperationType.PUT_BUCKET);
      }

      /**
       * Location is the only response header any operation lists, and only the bucket create,
       * request payment and versioning puts list it.
       */
      @Override
      public Set<String> getResponseHeaders()
      {
         return LOCATION_HEADER;
      }
   }

   private static final class PutBucketAclOperation
      extends S3Operation
   {
      public PutBucketAclOperation()
      {
         super(S3OperationType.PUT_BUCKET_ACL);
      }
   }

   private static final class PutBucketCorsOperation
      extends S3Operation
   {
      public PutBucketCorsOperation()
      {
         super(S3OperationType.PUT_BUCKET_CORS);
      }
   }

   private static final class PutBucketLifecycleOperation
      extends S3Operation
   {
      public PutBucketLifecycleOperation()
      {
         super(S3OperationType.PUT_BUCKET_LIFECYCLE);
      }

      /**
       * The put lists Prefix only through getRequiredElements, and getXmlElements stays empty.
       */
      @Override
      public Set<String> getRequiredElements()
      {
         return PREFIX_ELEMENT;
      }
   }

   private static final class PutBucketPolicyOperation
      extends S3Operation
   {
      public PutBucketPolicyOperation()
      {
         super(S3OperationType.PUT_BUCKET_POLICY);
      }
   }

   private static final class PutBucketLoggingOperation
      extends S3Operation
   {
      public PutBucketLoggingOperation()
      {
         super(S3OperationType.PUT_BUCKET_LOGGING);
      }

      @Override
      public Set<String> getRequiredElements()
      {
         return LOGGING_TARGET_ELEMENTS;
      }
   }

   private static final class PutBucketNotificationOperation
      extends S3Operation
   {
      public PutBucketNotificationOperation()
      {
         super(S3OperationType.PUT_BUCKET_NOTIFICATION);
      }
   }

   private static final class PutBucketTaggingOperation
      extends S3Operation
   {
      public PutBucketTaggingOperation()
      {
         super(S3OperationType.PUT_BUCKET_TAGGING);
      }
   }

   private static final class PutBucketRequestPaymentOperation
      extends S3Operation
   {
      public PutBucketRequestPaymentOperation()
      {
         super(S3OperationType.PUT_BUCKET_REQUEST_PAYMENT);
      }

      @Override
      public Set<String> getResponseHeaders()
      {
         return LOCATION_HEADER;
      }
   }

   private static final class PutBucketVersioningOperation
      extends S3Operation
   {
      public PutBucketVersioningOperation()
      {
         super(S3OperationType.PUT_BUCKET_VERSIONING);
      }

      @Override
      public Set<String> getResponseHeaders()
      {
         return LOCATION_HEADER;
      }
   }

   private static final class PutBucketWebsiteOperation
      extends S3Operation
   {
      public PutBucketWebsiteOperation()
      {
         super(S3OperationType.PUT_BUCKET_WEBSITE);
      }

      /**
       * Website routing names are required on the put and merely listed, through getXmlElements,
       * on the get.
       */
      @Override
      public Set<String> getRequiredElements()
      {
         return WEBSITE_ROUTING_ELEMENTS;
      }
   }

   private static final class DeleteObjectOperation
      extends S3Operation
   {
      public DeleteObjectOperation()
      {
         super(S3OperationType.DELETE_OBJECT);
      }
   }

   private static final class DeleteMultipleObjectsOperation
      extends S3Operation
   {
      public DeleteMultipleObjectsOperation()
      {
         super(S3OperationType.DELETE_MULTIPLE_OBJECTS);
      }

      /**
       * This is the only operation whose getRequiredElements and getXmlElements return the same
       * set.
       */
      @Override
      public Set<String> getRequiredElements()
      {
         return KEY_ELEMENT;
      }

      @Override
      public Set<String> getXmlElements()
      {
         return KEY_ELEMENT;
      }
   }

   /**
    * A plain object GET, chosen when none of acl, torrent or uploadId is in the query.
    */
   private static final class GetObjectOperation
      extends S3Operation
   {
      public GetObjectOperation()
      {
         super(S3OperationType.GET_OBJECT);
      }
   }

   private static final class GetObjectAclOperation
      extends S3Operation
   {
      public GetObjectAclOperation()
      {
         super(S3OperationType.GET_OBJECT_ACL);
      }
   }

   private static final class GetObjectTorrentOperation
      extends S3Operation
   {
      public GetObjectTorrentOperation()
      {
         super(S3OperationType.GET_OBJECT_TORRENT);
      }
   }

   private static final class HeadObjectOperation
      extends S3Operation
   {
      public HeadObjectOperation()
      {
         super(S3OperationType.HEAD_OBJECT);
      }
   }

   private static final class OptionsObjectOperation
      extends S3Operation
   {
      public OptionsObjectOperation()
      {
         super(S3OperationType.OPTIONS_OBJECT);
      }
   }

   private static final class PostObjectOperation
      extends S3Operation
   {
      public PostObjectOperation()
      {
         super(S3OperationType.POST_OBJECT);
      }
   }

   private static final class PostObjectRestoreOperation
      extends S3Operation
   {
      public PostObjectRestoreOperation()
      {
         super(S3OperationType.POST_OBJECT_RESTORE);
      }
   }

   /**
    * A whole-object PUT, chosen when acl and uploadId are both absent and there is no copy-source
    * header.
    */
   private static final class PutObjectOperation
      extends S3Operation
   {
      public PutObjectOperation()
      {
         super(S3OperationType.PUT_OBJECT);
      }
   }

   private static final class PutObjectAclOperation
      extends S3Operation
   {
      public PutObjectAclOperation()
      {
         super(S3OperationType.PUT_OBJECT_ACL);
      }
   }

   private static final class PutObjectCopyOperation
      extends S3Operation
   {
      public PutObjectCopyOperation()
      {
         super(S3OperationType.PUT_OBJECT_COPY);
      }

      /**
       * Both copy variants list the copy-source header, the same header forRequest tests to choose
       * them.
       */
      @Override
      public Set<String> getRequestHeaders()
      {
         return COPY_SOURCE_HEADER_SET;
      }
   }

   /**
    * Public. Chosen either by the initialize state marker or by POST ?uploads on an object.
    */
   public static final class InitiateMultipartUploadOperation
      extends S3Operation
   {
      public InitiateMultipartUploadOperation()
      {
         super(S3OperationType.POST_INITIATE_MULTIPART_UPLOAD);
      }

      @Override
      public Set<String> getXmlElements()
      {
         return BUCKET_KEY_ELEMENTS;
      }
   }

   /**
    * Reached by PUT ?uploadId on an object without a copy-source header, or by the part state
    * marker. It keeps all base defaults.
    */
   private static final class PutPartOperation
      extends S3Operation
   {
      public PutPartOperation()
      {
         super(S3OperationType.PUT_PART);
      }
   }

   private static final class PutPartCopyOperation
      extends S3Operation
   {
      public PutPartCopyOperation()
      {
         super(S3OperationType.PUT_PART_COPY);
      }

      @Override
      public Set<String> getRequestHeaders()
      {
         return COPY_SOURCE_HEADER_SET;
      }
   }

   /**
    * Public. Chosen by POST ?uploadId on an object, or by any multipart state marker other than
    * initialize and part.
    */
   public static final class CompleteMultipartUploadOperation
      extends S3Operation
   {
      public CompleteMultipartUploadOperation()
      {
         super(S3OperationType.POST_COMPLETE_MULTIPART_UPLOAD);
      }

      @Override
      public Set<String> getXmlElements()
      {
         return COMPLETE_UPLOAD_ELEMENTS;
      }
   }

   /**
    * Keeps all base defaults and carries only its operation type.
    */
   private static final class DeleteMultipartUploadOperation
      extends S3Operation
   {
      public DeleteMultipartUploadOperation()
      {
         super(S3OperationType.DELETE_MULTIPART_UPLOAD);
      }
   }

   /**
    * Chosen by GET ?uploadId on an object when neither acl nor torrent is also present. It shares
    * its element set with InitiateMultipartUploadOperation.
    */
   private static final class GetPartsOperation
      extends S3Operation
   {
      public GetPartsOperation()
      {
         super(S3OperationType.GET_PARTS);
      }

      @Override
      public Set<String> getXmlElements()
      {
         return BUCKET_KEY_ELEMENTS;
      }
   }
}
