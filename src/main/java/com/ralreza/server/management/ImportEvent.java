/*
 * Event for one stage of a configuration import, carrying its ImportInfo as the event source;
 * getImportInfo casts the source back.
 */
package com.ralreza.server.management;

import java.util.EventObject;

public class ImportEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	
	public static enum ImportStage { START, RELOAD, FINISH }
	
	private ImportStage _importStage;

	public ImportEvent(ImportInfo importInfo, ImportStage importStage)
	{
		super(importInfo);
		_importStage = importStage;
	}

	public ImportStage getImportStage()
	{
		return _importStage;
	}
	
	public ImportInfo getImportInfo()
	{
		return (ImportInfo) this.getSource();
	}
}
