/*
 * Checks the client host of a process against a named IP access-list policy through AclManager.
 * When the store-as-attribute option is on, the task records "success" or "fail" in a state
 * attribute and the process continues either way. Otherwise a denied host stops the process with a
 * ProcessException. The display map shows the policy, the store option, and the attribute name
 * only when that option is on.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

@ObjectType(displayKey = "TL_TYPE")
@TaskLink(url = IpACL.LINK_URL)
public class IpACL extends AbstractTask
{
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    /**
     * The two placeholders are filled with the task list reference name and the task's index.
     */
    public static final String LINK_URL = "/showTaskIpFilter.do?taskListReferenceName=%s&index=%s";

    private String _ipAclPolicy;
    private boolean _storeAsAttribute = false;
    private String _userAttributeName;

    public String getUserAttributeName()
    {
        return _userAttributeName;
    }

    public void setUserAttributeName(String userAttributeName)
    {
        this._userAttributeName = userAttributeName;
    }

    public boolean isStoreAsAttribute()
    {
        return _storeAsAttribute;
    }

    public void setStoreAsAttribute(boolean storeAsAttribute)
    {
        this._storeAsAttribute = storeAsAttribute;
    }

    @DependsOn(type = IpAclPolicy.class)
    public String getIpAclPolicy()
    {
        return _ipAclPolicy;
    }

    public void setIpAclPolicy(String ipAclPolicy)
    {
    	_ipAclPolicy = ipAclPolicy;
    }

	@Override
	public final Map<String, String> getDisplayParameterMap()
	{
		final Map<String, String> p = super.getDisplayParameterMap();
		// The configured policy name is shown by its resolved display name, not the raw stored
		// name.
		String scheduleIdParamV = ManagedObjectUtil.resolveDisplayName(IpAclPolicy.class, _ipAclPolicy);
		p.put(ResourceBundleWrapper.LOGGING.getString("TASK_IP_ACL"),scheduleIdParamV);
		p.put(ResourceBundleWrapper.LOGGING.getString("TASK_IP_ACL_STORE_USER_ATTRIBUTE"),LogUtils.yesNo(_storeAsAttribute));
		// The attribute name is listed only when it is used, that is, when the verdict is stored.
		if(_storeAsAttribute)
		{
			p.put(ResourceBundleWrapper.LOGGING.getString("TASK_IP_ACL_USER_ATTRIBUTE"), _userAttributeName);
		}
		return p;
	}

    @Override
    public void execute(final DataFunnel filterData, final ProcessState state) throws ProcessException
    {
        final String userIp = state.getClientHost();
		// Built before the check, but used only when the host is denied and the verdict is not
		// being stored.
		final String invalidMsg = ResourceBundleWrapper.LOGGING.getString("TASK_IP_ACL_INVALID", userIp);
        final boolean allowed = AclManager.getInstance().matchesIpAcl(getIpAclPolicy(), userIp);
		
		// Storing the verdict replaces the exception: a denied host only records FAIL, and later
		// tasks must read the attribute to act on it.
		if(isStoreAsAttribute())
		{
		    final String verdict = allowed ? SUCCESS : FAIL; 
		    state.setAttribute(getUserAttributeName(), (Object) verdict);
		}
		else if(!allowed)
		{
		    throw new ProcessException(invalidMsg);
		}
	}

	@Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_IP_ACL");
    }

	@Override
	public boolean supportsStreaming()
	{
		// The verdict depends only on the client host and never reads the funnel's data, so
		// streaming content does not affect this task.
		return true;
	}

	@Override
	public IpACL clone()
	{
		return (IpACL) super.clone();
	}
}
