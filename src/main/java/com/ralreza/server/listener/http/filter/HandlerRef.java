/*
 * Holds four flags and a header name that a filter attempt fills in through the setters. check
 * clears them all so that each filter starts from a blank record. The getters are read afterwards
 * to learn what the last attempt compared and whether it held.
 */
package com.ralreza.server.listener.http.filter;

/**
 * What the request filter expressions checked of a request while a filter was tried: whether
 * they compared the method and a header, and whether those comparisons held. When no filter
 * matches, the error status follows from it (405 for the method, 415 for the content type).
 */
public class HandlerRef
{
    /**
     * Checked and Matched are kept apart so a caller can tell a comparison that failed from one
     * that never ran; all are false after check.
     */
    private boolean _methodChecked;
    private boolean _methodMatched;
    private boolean _headerChecked;
    private boolean _headerMatched;
    private String _headerName;

    /**
     * Forgets the checks of the filter tried before; called before each filter is tried.
     */
    public void check()
    {
        _methodChecked = false;
        _methodMatched = false;
        _headerChecked = false;
        _headerMatched = false;
        // Cleared with the flags so a header named by an earlier filter is not reported for this
        // one.
        _headerName = null;
    }

    public boolean isMethodChecked()
    {
        return _methodChecked;
    }

    public void setMethodChecked(boolean methodChecked)
    {
        _methodChecked = methodChecked;
    }

    public boolean isMethodMatched()
    {
        return _methodMatched;
    }

    public void setMethodMatched(boolean methodMatched)
    {
        _methodMatched = methodMatched;
    }

    public boolean isHeaderChecked()
    {
        return _headerChecked;
    }

    public void setHeaderChecked(boolean headerChecked)
    {
        _headerChecked = headerChecked;
    }

    public boolean isHeaderMatched()
    {
        return _headerMatched;
    }

    public void setHeaderMatched(boolean headerMatched)
    {
        _headerMatched = headerMatched;
    }

    /**
     * @return the header compared last
     */
    public String getHeaderName()
    {
        return _headerName;
    }

    public void setHeaderName(String headerName)
    {
        _headerName = headerName;
    }
}
