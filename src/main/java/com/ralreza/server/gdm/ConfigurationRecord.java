/*
 * Carries one published configuration as a database task. The setters fill in the descriptive
 * fields and the packaged data, and the same class holds the fields when a record is read back.
 * The name arrays are copied on the way in and out, while the data array is passed by reference.
 * Its memory size is reported in kilobytes and grows with the length of the data.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.util.BinaryDataUnit;

/**
 * A configuration published to the configuration database: its id, name, version and type, the
 * domain, machine and appliance model it came from, who published it and when, the policies it
 * holds, the agents and the agent group it was published to, and the packaged data.
 * {@link GdmDatabaseAdapter} writes these records and reads them back; the reference name names the
 * database policy to write to.
 */
public class ConfigurationRecord extends BaseDatabaseTask
{
    private String id;
    private String name;
    private String version;
    private String type;
    private String domain;
    private String machine;
    private String model;
    private String publisher;
    private String description;
    private long created;
    private String[] policies;
    private String[] agents;
    private String agentGroup;
    private byte[] data;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * @return the type of the configuration ("fsx" for a whole configuration, else the policy type).
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    /**
     * @return the system name of the machine the configuration came from.
     */
    public String getMachine()
    {
        return machine;
    }

    public void setMachine(String machine)
    {
        this.machine = machine;
    }

    /**
     * @return the appliance model the configuration came from.
     */
    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    /**
     * @return the user who published the configuration.
     */
    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return when the configuration was published, in milliseconds since the epoch.
     */
    public long getCreated()
    {
        return created;
    }

    public void setCreated(long created)
    {
        // Milliseconds since the epoch, as getCreated states; 0 until set.
        this.created = created;
    }

    /**
     * @return the names of the policies in the configuration, or null.
     */
    public String[] getPolicies()
    {
        // A copy is returned, so changing it does not change the record; a null list stays null.
        return policies == null ? null : policies.clone();
    }

    public void setPolicies(String[] policies)
    {
        this.policies = policies == null ? null : policies.clone();
    }

    /**
     * @return the agents the configuration was published to, or null.
     */
    public String[] getAgents()
    {
        return agents == null ? null : agents.clone();
    }

    public void setAgents(String[] agents)
    {
        // Copied like the policies, so the caller's array and the record's never share changes.
        this.agents = agents == null ? null : agents.clone();
    }

    /**
     * @return the agent group the configuration was published to, or null.
     */
    public String getAgentGroup()
    {
        return agentGroup;
    }

    public void setAgentGroup(String agentGroup)
    {
        this.agentGroup = agentGroup;
    }

    /**
     * @return the packaged configuration.
     */
    public byte[] getData()
    {
        // The array itself is returned, and setData stores the caller's array itself. A change to
        // either array after the call shows in the record, and getMemorySize follows its current
        // length.
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return the size of the record in kilobytes, for the memory of the database thread pool.
     */
    @Override
    public long getMemorySize()
    {
        // Null data counts as zero bytes. The 10L makes the product a long, so it cannot overflow
        // int. With 4096 bytes of data the total is 4096 more than with none.
        long bytes = (data == null ? 0 : data.length) + DEFAULT_SIZE * 10L;
        return BinaryDataUnit.BYTES.toKilobytes(bytes);
    }

    @Override
    public String getSuccessMessageKey()
    {
        // A message key, not the message text itself.
        return "GD_DB_SAVE_SUCCEEDED";
    }
}
