/*
 * Adds no behaviour of its own to InputTag, only a distinct tag class.
 */
package com.ralreza.web.taglib;

/**
 * The input of an expandable row: an input tag whose name is URL-encoded, because it carries the
 * row's key (see InputTag).
 */
public class ExpandableTag extends InputTag {
    private static final long serialVersionUID = 1L;
}
