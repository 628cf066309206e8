/*
 * Implements the cloud policy operations against Amazon EC2 through the AWS SDK: launching,
 * listing and terminating instances, and listing images, regions, key pairs, security groups,
 * zones, kernels and ramdisks as label-value choices. Every call gets its client from
 * getClientEntry, which keys a shared expiring cache on the policy's user name, password and
 * region, so policies with the same credentials and endpoint reuse one client and its per-filter
 * image lists. Instances are identified to callers by public IP address, and terminateInstances
 * maps those back to instance IDs. SDK client errors are turned into CloudException by
 * toCloudException.
 */
package com.ralreza.server.cloud;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesRequest;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeRegionsRequest;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Ec2CloudProvider implements CloudPolicyHandler
{
    /**
     * Used as both min and max count, so each launch requests exactly one instance.
     */
    private static final int DEFAULT_INSTANCE_COUNT = 1;

    private static final long CACHE_SIZE = 10;

    /**
     * Derived from CACHE_SIZE read as minutes: 10 minutes gives 600 seconds, used both as the
     * cache's expiry and as each entry's TTL.
     */
    private static final int CACHE_TTL_SECONDS = (int)TimeUnit.MINUTES
            .toSeconds(CACHE_SIZE);

    /**
     * Longest description kept in a choice label before truncateDescription cuts it and appends
     * "...".
     */
    private static final int MAX_DESCRIPTION_LENGTH = 60;

    /**
     * Set as the policy region by applyDefaults; getClientEntry passes the region string on as the
     * endpoint URL.
     */
    private static final String DEFAULT_EC2_ENDPOINT = "https://ec2.us-east-1.amazonaws.com";

    private static final String DEFAULT_INSTANCE_TYPE = "m1.small";

    // Constants
    private static final String OWNER_SELF = "self";

    // AMI States
    private static final String STATE_AVAILABLE = "available";

    // Instance States
    private static final String STATE_RUNNING = "running";

    private static final String IMAGE_ID_PREFIX = "ami-";

    /**
     * Wildcard values for the image-id filter used by listKernels and listRamdisks.
     */
    private static final String KERNEL_ID_FILTER = "aki-*";

    private static final String RAMDISK_ID_FILTER = "ari-*";

    /**
     * Exact SDK message that toCloudException replaces with a localized, region-specific text.
     */
    private static final String INTERNAL_ERROR_MESSAGE = "Internal Error";

    /**
     * Fixed choice list built once in the static block; labels come from makeImagePair, e.g.
     * "m1.small (Small)" with value "m1.small".
     */
    private static final List<Pair<String, String>> INSTANCE_TYPES;

    /**
     * Created lazily by getEntryCache; holds one ClientEntry per credentials-and-region key.
     */
    private static TimedCache<String, ClientEntry> sharedCache;

    static
    {
        INSTANCE_TYPES = new ArrayList<Pair<String, String>>();
        INSTANCE_TYPES.add(makeImagePair("Small", "m1.small"));
        INSTANCE_TYPES.add(makeImagePair("Large", "m1.large"));
        INSTANCE_TYPES.add(makeImagePair("Extra Large", "m1.xlarge"));
        INSTANCE_TYPES.add(makeImagePair("High-CPU Medium", "c1.medium"));
        INSTANCE_TYPES.add(makeImagePair("High-CPU Extra Large", "c1.xlarge"));
        INSTANCE_TYPES.add(makeImagePair("High-Memory Double Extra Large", "m2.2xlarge"));
        INSTANCE_TYPES.add(makeImagePair("High-Memory Quadruple Extra Large", "m2.4xlarge"));
    }

    /**
     * Fetches the running instances and discards them; the only effects are the service call,
     * client caching and any CloudException.
     */
    @Override
    public final void refreshInstances(CloudPolicy policy)
        throws CloudException
    {
        listRunningInstances(policy);
    }
    
    /**
     * Returns one public IP per running instance of the policy's image, in the order the service
     * lists them.
     */
    @Override
    public final List<String> listInstanceAddresses(CloudPolicy policy)
        throws CloudException
    {
        List<String> addresses = new ArrayList<String>();

        for (Instance instance : listRunningInstances(policy))
        {
            // Return the public IP address of a running instance
            addresses.add(instance.getPublicIpAddress());
        }

        return addresses;
    }

    /**
     * Builds a one-instance run request from the policy's image ID, adding each optional setting
     * only when its policy value is non-blank, and returns the public IP addresses of the launched
     * instances rather than their IDs.
     */
    @Override
    public final List<String> launchInstances(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);
            RunInstancesRequest request = new RunInstancesRequest();
            List<String> sgroups = new ArrayList<String>();
            List<String> instanceIdList = new ArrayList<String>();

            request.setImageId(policy.getImageId());
            request.setMinCount(DEFAULT_INSTANCE_COUNT);
            request.setMaxCount(DEFAULT_INSTANCE_COUNT);

            // Set a number of optional attributes
            if (!StringUtils.isBlank(policy.getKeyName()))
            {
                request.setKeyName(policy.getKeyName());
            }

            if (!StringUtils.isBlank(policy.getSecurityGroup()))
            {
                // The single policy security group is sent by name as a one-element list.
                sgroups.add(policy.getSecurityGroup());
                request.setSecurityGroups(sgroups);
            }

            if (!StringUtils.isBlank(policy.getAvailabilityZone()))
            {
                request.setPlacement(new Placement().withAvailabilityZone(policy
                        .getAvailabilityZone()));
            }

            if (!StringUtils.isBlank(policy.getInstanceType()))
            {
                request.setInstanceType(policy.getInstanceType());
            }

            if (!StringUtils.isBlank(policy.getKernelId()))
            {
                request.setKernelId(policy.getKernelId());
            }

            if (!StringUtils.isBlank(policy.getRamDiskId()))
            {
                request.setRamdiskId(policy.getRamDiskId());
            }

            if (!StringUtils.isBlank(policy.getUserData()))
            {
                request.setUserData(policy.getUserData());
            }

            RunInstancesResult runResult = client.runInstances(request);

            // Collect the public IP addresses of the launched instances
            for (Instance instance : runResult.getReservation().getInstances())
            {
                instanceIdList.add(instance.getPublicIpAddress());
            }

            return instanceIdList;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    /**
     * Callers pass public IP addresses, each matched against the running instances of the policy's
     * image; an address matching none of them contributes no ID to the request.
     */
    @Override
    public final void terminateInstances(CloudPolicy policy, List<String> instances)
        throws CloudException
    {
        try
        {
            List<Instance> runningInstances = listRunningInstances(policy);
            List<String> instanceIds = new ArrayList<String>();
            AmazonEC2 ec2 = getClient(policy);
            TerminateInstancesRequest request = new TerminateInstancesRequest();

            // Because terminate instances take a list of instance IDs, we
            // need to grab a reference to the instances we want to terminate
            // since all we have are the public IP addresses.
            for (String instance : instances)
            {
                for (Instance runningInstance : runningInstances)
                {
                    if (instance.equals(runningInstance.getPublicIpAddress()))
                    {
                        instanceIds.add(runningInstance.getInstanceId());
                    }
                }
            }

            request.setInstanceIds(instanceIds);
            ec2.terminateInstances(request);
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    /**
     * Overwrites the policy's region with the default endpoint URL and its instance type with
     * m1.small.
     */
    @Override
    public final void applyDefaults(CloudPolicy policy)
    {
        policy.setRegion(DEFAULT_EC2_ENDPOINT);
        policy.setInstanceType(DEFAULT_INSTANCE_TYPE);
    }

    @Override
    public final List<Pair<String, String>> listImages(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);
            DescribeImagesRequest request = new DescribeImagesRequest();
            List<String> owners = new ArrayList<String>();

            // Get all the AMI images that belong to the user
            owners.add(OWNER_SELF);
            request.setOwners(owners);

            DescribeImagesResult describeImages = client.describeImages(request);
            List<Pair<String, String>> images = new ArrayList<Pair<String, String>>();

            for (Image image : describeImages.getImages())
            {
                // Only images whose ID starts with "ami-" and whose state is "available" are kept;
                // each label is the ID beside the truncated image location.
                if (image.getImageId().startsWith(IMAGE_ID_PREFIX)
                        && STATE_AVAILABLE.equals(image.getState()))
                {
                    images.add(makeImagePair(image.getImageLocation(),
                            image.getImageId()));
                }
            }

            return images;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    @Override
    public final List<Pair<String, String>> listRegions(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);
            DescribeRegionsResult describeRegions = client
                    .describeRegions(new DescribeRegionsRequest());

            List<Pair<String, String>> regions = new ArrayList<Pair<String, String>>();

            for (Region region : describeRegions.getRegions())
            {
                String endpoint = "https://" + region.getEndpoint();

                regions.add(new Pair<String, String>(region.getRegionName(), endpoint));
            }

            return regions;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    @Override
    public final List<Pair<String, String>> listKeyPairs(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);
            DescribeKeyPairsResult describeKeyPairs = client
                    .describeKeyPairs(new DescribeKeyPairsRequest());

            List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();

            for (KeyPairInfo keyPairInfo : describeKeyPairs.getKeyPairs())
            {
                // Key names serve as both label and value.
                pairs.add(new Pair<String, String>(keyPairInfo.getKeyName(),
                        keyPairInfo.getKeyName()));
            }

            return pairs;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    @Override
    public final List<Pair<String, String>> listSecurityGroups(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);
            DescribeSecurityGroupsResult describeSecurityGroups = client
                    .describeSecurityGroups(new DescribeSecurityGroupsRequest());

            List<SecurityGroup> securityGroups = describeSecurityGroups
                    .getSecurityGroups();

            List<Pair<String, String>> groups = new ArrayList<Pair<String, String>>();

            for (SecurityGroup securityGroup : securityGroups)
            {
                // The label is the group name plus the truncated description; the value is the
                // group name, which launchInstances sends as the security group.
                groups.add(makeImagePair(securityGroup.getDescription(),
                        securityGroup.getGroupName()));
            }

            return groups;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    @Override
    public final List<Pair<String, String>> listAvailabilityZones(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);

            DescribeAvailabilityZonesRequest request = new DescribeAvailabilityZonesRequest();

            DescribeAvailabilityZonesResult result = client
                    .describeAvailabilityZones(request);

            List<Pair<String, String>> zonelist = new ArrayList<Pair<String, String>>();

            for (AvailabilityZone zone : result.getAvailabilityZones())
            {
                // Zone names serve as both label and value.
                zonelist.add(new Pair<String, String>(zone.getZoneName(), zone
                        .getZoneName()));
            }

            return zonelist;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    @Override
    public final List<Pair<String, String>> listInstanceTypes(CloudPolicy policy)
    {
        // Returns the shared static list itself, so any change a caller makes shows up in every
        // later call.
        return INSTANCE_TYPES;
    }

    @Override
    public final List<Pair<String, String>> listKernels(CloudPolicy policy)
        throws CloudException
    {
        return listImagesByFilter(policy, KERNEL_ID_FILTER);
    }

    /**
     * Lists images whose ID matches the wildcard filter as label-value pairs; results come from
     * the per-client cache, so repeated calls while the entry lives do not query the service
     * again.
     */
    public List<Pair<String, String>> listImagesByFilter(CloudPolicy policy, String filter)
        throws CloudException
    {
        try
        {
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            List<Image> images = findImagesById(policy, filter);

            for (Image image : images)
            {
                result.add(makeImagePair(image.getImageLocation(), image.getImageId()));
            }

            return result;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    @Override
    public final List<Pair<String, String>> listRamdisks(CloudPolicy policy)
        throws CloudException
    {
        return listImagesByFilter(policy, RAMDISK_ID_FILTER);
    }

    /**
     * Looks up the image list cached on the client entry under this filter string; on a miss it
     * queries with an image-id filter and stores the result. Once stored, the list is reused for
     * as long as the entry stays in the cache, so new images appear only after the entry expires.
     */
    private static List<Image> findImagesById(CloudPolicy policy, String filter)
        throws AmazonClientException
    {
        ClientEntry entry = getClientEntry(policy);
        List<Image> images = entry.getImages(filter);
        if (images == null)
        {
            AmazonEC2 client = entry.getClient();
            DescribeImagesRequest request = new DescribeImagesRequest();
            Filter idFilter = new Filter("image-id").withValues(filter);

            request.withFilters(idFilter);

            images = client.describeImages(request).getImages();
            entry.setImages(filter, images);
        }
        return images;
    }

    /**
     * Describes all instances and keeps those whose image ID equals the policy's and whose state
     * name is "running"; a null policy image ID matches none.
     */
    private static List<Instance> listRunningInstances(CloudPolicy policy)
        throws CloudException
    {
        try
        {
            AmazonEC2 client = getClient(policy);
            DescribeInstancesRequest request = new DescribeInstancesRequest();
            DescribeInstancesResult result = client.describeInstances(request);
            String imageId = policy.getImageId();
            List<Instance> running = new ArrayList<Instance>();

            for (Reservation reservation : result.getReservations())
            {
                for (Instance instance : reservation.getInstances())
                {
                    String instanceState = instance.getState().getName();

                    if (instance.getImageId().equals(imageId)
                            && instanceState.equals(STATE_RUNNING))
                    {
                        running.add(instance);
                    }
                }
            }

            return running;
        }
        catch (AmazonClientException ace)
        {
            throw toCloudException(ace, policy);
        }
    }

    private static AmazonEC2 getClient(CloudPolicy policy)
    {
        // Every public operation reaches the service through this client, shared by all policies
        // with the same cache key.
        return getClientEntry(policy).getClient();
    }

    /**
     * Returns the cached client entry for this user name, password and region, building and
     * caching a new client on a miss.
     */
    private static ClientEntry getClientEntry(CloudPolicy policy)
    {
        String apiKey = policy.getUserName();
        String secret = policy.getPassword();
        String region = policy.getRegion();
        // The key is the plain concatenation of the three strings, so null parts appear as "null".
        String key = apiKey + secret + region;
        TimedCache<String, ClientEntry> cache = getEntryCache();
        ClientEntry entry = cache.get(key);

        if (entry == null)
        {
            ClientConfiguration config = new ClientConfiguration();
            BasicAWSCredentials credentials = new BasicAWSCredentials(apiKey, secret);
            AmazonEC2ClientBuilder builder = AmazonEC2ClientBuilder.standard();
            builder.withCredentials(new AWSStaticCredentialsProvider(credentials));
            builder.withClientConfiguration(config);
            // A blank region leaves the endpoint configuration unset; otherwise the region string
            // is used as the endpoint URL with no signing region.
            if (!StringUtils.isBlank(region))
            {
                builder.setEndpointConfiguration(
                        new AwsClientBuilder.EndpointConfiguration(region, null));
            }

            entry = new ClientEntry(builder.build());
            try
            {
                // On LowMemoryException the new entry is still returned but not cached, so the
                // next call builds another client.
                cache.putWithExpiry(key, entry, CACHE_TTL_SECONDS);
            }
            catch (LowMemoryException ignored)
            {
                // ignored
            }
        }

        return entry;
    }

    /**
     * Synchronized so concurrent first calls create a single shared cache; after that it only
     * returns the field.
     */
    private static synchronized TimedCache<String, ClientEntry> getEntryCache()
    {
        if (sharedCache == null)
        {
            // Expiry is set both on the cache here and per entry in getClientEntry, each at
            // CACHE_TTL_SECONDS.
            sharedCache = new ExpiringCache<String, ClientEntry>("ec2", 1, CACHE_SIZE);
            sharedCache.setExpirationSeconds(CACHE_TTL_SECONDS);
        }

        return sharedCache;
    }

    /**
     * Uses the SDK message unless it is null or exactly "Internal Error", in which case the
     * localized CLOUD_EC2_INTERNAL_ERROR text with the policy region is used; the SDK exception is
     * kept as the cause.
     */
    private static CloudException toCloudException(AmazonClientException ace,
        CloudPolicy policy)
    {
        String aceMessage = ace.getMessage();
        String message = aceMessage == null || aceMessage.equals(INTERNAL_ERROR_MESSAGE)
                ? ResourceBundleWrapper.LOGGING.getString("CLOUD_EC2_INTERNAL_ERROR", policy.getRegion())
                : aceMessage;

        return new CloudException(message, ace);
    }

    /**
     * Builds a choice pair whose label is the ID followed by the truncated description in
     * parentheses and whose value is the ID, e.g. ("Large", "m1.large") gives "m1.large (Large)"
     * and "m1.large".
     */
    private static Pair<String, String> makeImagePair(String description, String imageId)
    {
        return new Pair<String, String>(imageId + " (" +
                truncateDescription(description) + ")", imageId);
    }

    /**
     * Descriptions over 60 characters keep their first 60 and gain "...", so a 75-character text
     * becomes 63 characters; shorter ones are returned unchanged.
     */
    private static String truncateDescription(String description)
    {
        return description.length() > MAX_DESCRIPTION_LENGTH
                ? description.substring(0, MAX_DESCRIPTION_LENGTH) + "..."
                : description;
    }

    /**
     * Cached value per credentials-and-region key: the EC2 client plus the image lists cached by
     * filter string.
     */
    private static final class ClientEntry
    {
        private final AmazonEC2 client;

        // cached image lists, one per image-id filter
        private final Map<String, List<Image>> images = new ConcurrentHashMap<String, List<Image>>();

        private ClientEntry(AmazonEC2 client)
        {
            this.client = client;
        }

        private AmazonEC2 getClient()
        {
            return client;
        }

        private List<Image> getImages(String filter)
        {
            return images.get(filter);
        }

        private void setImages(String filter, List<Image> images)
        {
            this.images.put(filter, images);
        }
    }
}
