/*
 * The set of operations each cloud provider implements for a cloud policy. Callers list the
 * running instances, launch or terminate them by public address, and fill in choices for the
 * policy's settings from the list methods. Each list method gives (label, value) pairs, and every
 * call that reaches the provider can throw CloudException.
 */
package com.ralreza.server.cloud;

import com.ralreza.util.Pair;

import java.util.List;

/**
 * The operations on one cloud provider for a cloud policy: the running instances of the policy's
 * image (by public address), launching and terminating them, and the choices the provider offers
 * for the policy's settings, each as (label, value) pairs.
 */
public interface CloudPolicyHandler
{
    /** Reads the state of the policy's instances again from the provider. */
    void refreshInstances(CloudPolicy policy) throws CloudException;

    /** @return the public addresses of the running instances of the policy. */
    List<String> listInstanceAddresses(CloudPolicy policy) throws CloudException;

    /** Launches an instance; @return the public addresses of the launched instances. */
    List<String> launchInstances(CloudPolicy policy) throws CloudException;

    /** Terminates the instances with the given public addresses. */
    void terminateInstances(CloudPolicy policy, List<String> instances) throws CloudException;

    /** Sets the provider's default region and instance type on the policy. */
    void applyDefaults(CloudPolicy policy);

    /**
     * The images the policy may use; GoGridPolicyHandler uses the image id as the value and the id
     * with a name as the label.
     */
    List<Pair<String, String>> listImages(CloudPolicy policy) throws CloudException;

    /**
     * A provider without regions returns an empty list, as GoGridPolicyHandler does.
     */
    List<Pair<String, String>> listRegions(CloudPolicy policy) throws CloudException;

    List<Pair<String, String>> listKeyPairs(CloudPolicy policy) throws CloudException;

    /**
     * As with the other lists, a provider with no such notion returns an empty list rather than
     * throwing.
     */
    List<Pair<String, String>> listSecurityGroups(CloudPolicy policy) throws CloudException;

    List<Pair<String, String>> listAvailabilityZones(CloudPolicy policy) throws CloudException;

    /**
     * GoGridPolicyHandler offers its RAM sizes here, and the chosen value is later used as the
     * instance type when launching.
     */
    List<Pair<String, String>> listInstanceTypes(CloudPolicy policy) throws CloudException;

    List<Pair<String, String>> listKernels(CloudPolicy policy) throws CloudException;

    List<Pair<String, String>> listRamdisks(CloudPolicy policy) throws CloudException;
}
