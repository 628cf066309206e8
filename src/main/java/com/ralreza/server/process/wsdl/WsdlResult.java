/*
 * Pairs the WSDL info produced by the processing with the definitions it was written from, both
 * held as passed.
 */
package com.ralreza.server.process.wsdl;

import javax.wsdl.Definition;

/**
 * What {@link WsdlProcessor#processWsdls} produces: the transformed WSDL files with their schemas,
 * and the definitions they were written from.
 */
public final class WsdlResult
{
    private final WsdlInfo _info;
    private final Definition[] _definitions;

    public WsdlResult(WsdlInfo info, Definition[] definitions)
    {
        _info = info;
        _definitions = definitions;
    }

    public WsdlInfo getInfo()
    {
        return _info;
    }

    public Definition[] getDefinitions()
    {
        return _definitions;
    }
}
