/*
 * Adapts the ReportingManager singleton to the ManagedObjectStore interface, passing each lookup,
 * listing and removal straight to it by reference name; save picks between adding and modifying a
 * configuration depending on whether one with the same reference name is already found.
 */
package com.ralreza.server.reporting;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/** Reporting Configuration Manager ManagedObjectStore
 */
public final class ReportingConfigService
implements ManagedObjectStore<ReportingConfig>
{
	@Override
	public final ReportingConfig get(String referenceName)
	{
		return (ReportingManager.getInstance()).findReportingConfig(referenceName);
	}
	
	@Override
	public final void save(ReportingConfig object)
	throws ManagerException
	{
		ReportingManager mgr = ReportingManager.getInstance();
		String refName = object.getReferenceName();
		ReportingConfig oldObject = mgr.findReportingConfig(refName);
		
		// A null lookup means the reference name is new, so the configuration is added; otherwise
		// the stored one is replaced through modify.
		if ( oldObject == null )
		{
			mgr.addReportingConfig( object );
		}
		else
		{
			mgr.modifyReportingConfig( object );
		}
	}
	
	@Override
	public final void remove(String referenceName)
	throws ManagerException, DependencyException
	{
		(ReportingManager.getInstance()).removeReportingConfig(referenceName);		
	}

	@Override
	public final String[] getNames()
	{
		return (ReportingManager.getInstance()).getReportingConfigNames();
	}

	@Override
	public final ReportingConfig [] getAll()
	{
		return (ReportingManager.getInstance()).getReportingConfigs();
	}
}
