/*
 * Wraps an FtpRequest so it can be matched by the HTTP message filter code: it reports the
 * FTP_REQUEST matchable type, hands back the request as its payload, and always reports itself
 * active.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.server.listener.http.AbstractHttpMessage;
import com.ralreza.server.listener.http.filter.MatchableType;

public class FtpRequestMatcher extends AbstractHttpMessage
{
    private FtpRequest request;

    public FtpRequestMatcher(FtpRequest request)
    {
        this.request = request;
    }

    @Override
    public String resolveValue(String s)
    {
        // No value is resolved for any key, whatever is passed in.
        return null;
    }

    @Override
    public MatchableType getMatchableType()
    {
        return MatchableType.FTP_REQUEST;
    }

    @Override
    public Object getPayload()
    {
        return request;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }
}
