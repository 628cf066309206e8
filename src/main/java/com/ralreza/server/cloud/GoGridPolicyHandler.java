/*
 * Implements the cloud operations against GoGrid through GoGridClient, making a new client from
 * the policy's user name and password on every call. Servers are tied to the policy by image id
 * and named by their public address, the "ip.ip" field of each server map. Launching takes the
 * first unassigned public address and uses the instance type as the RAM size. Every client failure
 * is wrapped in a CloudException that keeps the original cause, and the lists GoGrid has no match
 * for come back empty.
 */
package com.ralreza.server.cloud;

import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The GoGrid cloud: servers are made from the policy's image with the policy's instance type as
 * their RAM size, on a free public address. GoGrid has no regions, key pairs, security groups,
 * availability zones, kernels or RAM disks, so those lists are empty.
 */
public class GoGridPolicyHandler implements CloudPolicyHandler
{
    /**
     * Used both as the launch fallback when the instance type is blank and as the default set by
     * applyDefaults.
     */
    private static final String DEFAULT_RAM = "512MB";

    /**
     * A fresh client for each operation, so credentials changed on the policy take effect on the
     * next call.
     */
    private static GoGridClient client(CloudPolicy policy)
    {
        return new GoGridClient(policy.getUserName(), policy.getPassword());
    }

    /**
     * Any exception from the client, runtime ones included, is wrapped so callers only have to
     * handle CloudException.
     */
    private static List<Map<String, String>> servers(CloudPolicy policy) throws CloudException
    {
        try
        {
            return client(policy).listServers(null);
        }
        catch (Exception e)
        {
            throw new CloudException(e.getMessage(), e);
        }
    }

    @Override
    public void refreshInstances(CloudPolicy policy) throws CloudException
    {
        // The server list is fetched only so that a provider failure comes to light; the result is
        // dropped and nothing is cached here.
        servers(policy);
    }

    @Override
    public List<String> listInstanceAddresses(CloudPolicy policy) throws CloudException
    {
        List<String> addresses = new ArrayList<>();
        for (Map<String, String> server : servers(policy))
        {
            // A null image id on the policy becomes "", so it matches only a server whose
            // "image.id" is also "". Servers without a public address are left out.
            if (StringUtils.nullToEmpty(policy.getImageId()).equals(server.get("image.id")) && server.get("ip.ip") != null)
            {
                addresses.add(server.get("ip.ip"));
            }
        }
        return addresses;
    }

    @Override
    public List<String> launchInstances(CloudPolicy policy) throws CloudException
    {
        try
        {
            GoGridClient client = client(policy);
            List<Map<String, String>> freeIps = client.listIps("Public", "Unassigned");
            // With no free public address, the call fails before anything is sent to create a
            // server.
            if (freeIps.isEmpty())
            {
                throw new CloudException("No unassigned public address left to launch a server on.");
            }
            // Always takes the first address in the list GoGrid returns.
            String ip = freeIps.get(0).get("ip");
            // A blank instance type falls back to the default, so "" gives "512MB"; otherwise the
            // type is sent as the RAM size unchanged.
            String ram = StringUtils.isBlank(policy.getInstanceType()) ? DEFAULT_RAM : policy.getInstanceType();
            List<String> addresses = new ArrayList<>();
            for (Map<String, String> server : client.addServer(policy.getDisplayName(), policy.getImageId(), ram, ip,
                    policy.getReferenceName()))
            {
                // A returned server without "ip.ip" reports the address it was asked to use, so
                // each server returned gives exactly one entry.
                addresses.add(server.containsKey("ip.ip") ? server.get("ip.ip") : ip);
            }
            return addresses;
        }
        catch (CloudException e)
        {
            // Rethrown unchanged, so the no-free-address error is not wrapped a second time by the
            // general catch below.
            throw e;
        }
        catch (Exception e)
        {
            throw new CloudException(e.getMessage(), e);
        }
    }

    @Override
    public void terminateInstances(CloudPolicy policy, List<String> instances) throws CloudException
    {
        try
        {
            GoGridClient client = client(policy);
            // Servers are matched by public address alone, not by image, so any server of the
            // account whose address is in the list is deleted.
            for (Map<String, String> server : client.listServers(null))
            {
                if (instances.contains(server.get("ip.ip")))
                {
                    // A failure partway through stops the loop. Servers already deleted stay
                    // deleted, and the rest are left running.
                    client.deleteServer(server.get("id"));
                }
            }
        }
        catch (Exception e)
        {
            throw new CloudException(e.getMessage(), e);
        }
    }

    @Override
    public void applyDefaults(CloudPolicy policy)
    {
        // The region is cleared because GoGrid has none; the instance type gets the default RAM
        // size.
        policy.setRegion("");
        policy.setInstanceType(DEFAULT_RAM);
    }

    @Override
    public List<Pair<String, String>> listImages(CloudPolicy policy) throws CloudException
    {
        try
        {
            List<Pair<String, String>> images = new ArrayList<>();
            for (Map<String, String> image : client(policy).listImages())
            {
                // The label prefers friendlyName over name. For example, image "12" with
                // friendlyName "base" gives the label "12 (base)" and the value "12".
                String label = image.containsKey("friendlyName") ? image.get("friendlyName") : image.get("name");
                images.add(new Pair<>(image.get("id") + " (" + label + ")", image.get("id")));
            }
            return images;
        }
        catch (Exception e)
        {
            throw new CloudException(e.getMessage(), e);
        }
    }

    @Override
    public List<Pair<String, String>> listInstanceTypes(CloudPolicy policy) throws CloudException
    {
        try
        {
            List<Pair<String, String>> types = new ArrayList<>();
            for (Map<String, String> option : client(policy).listLookupOptions("server.ram"))
            {
                // Each RAM option's name serves as both label and value, which is the form
                // launchInstances passes on as the RAM size.
                types.add(new Pair<>(option.get("name"), option.get("name")));
            }
            return types;
        }
        catch (Exception e)
        {
            throw new CloudException(e.getMessage(), e);
        }
    }

    @Override
    public List<Pair<String, String>> listRegions(CloudPolicy policy)
    {
        // This and the other empty lists make no provider call and cannot fail, so they declare no
        // CloudException.
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> listKeyPairs(CloudPolicy policy)
    {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> listSecurityGroups(CloudPolicy policy)
    {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> listAvailabilityZones(CloudPolicy policy)
    {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> listKernels(CloudPolicy policy)
    {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<String, String>> listRamdisks(CloudPolicy policy)
    {
        return Collections.emptyList();
    }
}
