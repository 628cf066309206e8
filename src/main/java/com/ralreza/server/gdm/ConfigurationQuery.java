/*
 * Holds the settings of one configuration search, fixed once Builder.build runs. The builder
 * collects values in any order. build passes the builder to the private constructor, which copies
 * the types array and fills in the default sort. A query therefore never changes after it is made,
 * and the same builder can build further queries. Getters hand out copies of the types, so the
 * fields stay final in effect as well as in name.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.gdm.GdmDatabaseAdapter.SortBy;
import com.ralreza.server.gdm.GdmDatabaseAdapter.SortOrder;

/**
 * A search for configuration records: the database to search, the types wanted (none means every
 * type but whole configurations), optional policy, agent, group and machine names, and the sort.
 * Made with {@link Builder}.
 */
public final class ConfigurationQuery
{
    private final DatabasePolicy policy;
    private final String[] types;
    private final String policyName;
    private final String agentName;
    private final String groupName;
    private final String machineName;
    private final SortBy sortBy;
    private final SortOrder sortOrder;

    private ConfigurationQuery(Builder builder)
    {
        this.policy = builder.policy;
        // The builder keeps the caller's array as given. Copying it here means a change to that
        // array after build is not seen by the query, while a null types list stays null.
        this.types = builder.types == null ? null : builder.types.clone();
        this.policyName = builder.policyName;
        this.agentName = builder.agentName;
        this.groupName = builder.groupName;
        this.machineName = builder.machineName;
        // An unset or null sort column becomes ID and an unset order becomes ascending, so
        // getSortBy and getSortOrder never return null.
        this.sortBy = builder.sortBy == null ? SortBy.ID : builder.sortBy;
        this.sortOrder = builder.sortOrder == null ? SortOrder.ASCENDING : builder.sortOrder;
    }

    public DatabasePolicy getPolicy()
    {
        return policy;
    }

    public String[] getTypes()
    {
        return types == null ? null : types.clone();
    }

    public String getPolicyName()
    {
        return policyName;
    }

    public String getAgentName()
    {
        return agentName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getMachineName()
    {
        return machineName;
    }

    /** @return the sort column, ID unless set. */
    public SortBy getSortBy()
    {
        return sortBy;
    }

    /** @return the sort order, ascending unless set. */
    public SortOrder getSortOrder()
    {
        return sortOrder;
    }

    /** Collects the settings of a {@link ConfigurationQuery}. */
    public static final class Builder
    {
        private DatabasePolicy policy;
        private String[] types;
        private String policyName;
        private String agentName;
        private String groupName;
        private String machineName;
        private SortBy sortBy;
        private SortOrder sortOrder;

        public Builder policy(DatabasePolicy value)
        {
            policy = value;
            return this;
        }

        public Builder types(String[] value)
        {
            // Stored without copying; the copy is made when build runs, so a change to the array
            // between this call and build is seen by the query.
            types = value;
            return this;
        }

        public Builder policyName(String value)
        {
            policyName = value;
            return this;
        }

        public Builder agentName(String value)
        {
            agentName = value;
            return this;
        }

        public Builder groupName(String value)
        {
            groupName = value;
            return this;
        }

        public Builder machineName(String value)
        {
            machineName = value;
            return this;
        }

        public Builder sortBy(SortBy value)
        {
            sortBy = value;
            return this;
        }

        public Builder sortOrder(SortOrder value)
        {
            sortOrder = value;
            return this;
        }

        public ConfigurationQuery build()
        {
            // Each call makes a new query from the current settings; the builder is not reset.
            return new ConfigurationQuery(this);
        }
    }
}
