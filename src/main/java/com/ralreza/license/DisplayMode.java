/*
 * Pairs each display mode with two flags: whether the feature is marketable and whether it is
 * displayable. Every marketable mode is also displayable.
 */
package com.ralreza.license;

/**
 * How a license {@link Feature} is shown: a marketable feature is offered as an upgrade and shown,
 * a visible one is only shown, a hidden one is neither.
 */
public enum DisplayMode
{
    MARKETABLE(true, true),
    VISIBLE(false, true),
    HIDDEN(false, false);

    private final boolean _marketable;
    private final boolean _displayable;

    DisplayMode(final boolean marketable, final boolean displayable)
    {
        _marketable = marketable;
        _displayable = displayable;
    }

    public final boolean isMarketable()
    {
        return _marketable;
    }

    public final boolean isDisplayable()
    {
        return _displayable;
    }
}
