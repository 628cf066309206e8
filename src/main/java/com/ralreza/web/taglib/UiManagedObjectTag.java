/*
 * Writes one UI object as HTML when the tag closes. The object attribute is evaluated through
 * TagUtils into a UiManagedObject. An optional type caption, optionally linked to the object's
 * list URL, is printed first, then the display name, optionally linked to the object's own URL.
 * Each link adds a target attribute only when one is set, and a write failure is rethrown as
 * JspException.
 */
package com.ralreza.web.taglib;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.uiobjects.UiManagedObject;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public final class UiManagedObjectTag extends TagSupport {
	private static final long	serialVersionUID = 1L;

	/**
	 * TypedLogger
	 */
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	private String _object;
	/**
	 * The link to the object is on by default, while both type options default to false.
	 */
	private boolean _includeLink = true;
	private boolean _includeType;
	private boolean _includeTypeLink;
	private String _linkTarget;
	private String _typeLinkTarget;
	
	public UiManagedObjectTag() {
		super();
	}

	public final void setObject(String object) {
		_object = object;
	}

	public final void setIncludeLink(boolean includeLink) {
		_includeLink = includeLink;
	}

	public final void setIncludeType(boolean includeType) {
		_includeType = includeType;
	}

	public final void setIncludeTypeLink(boolean includeTypeLink) {
		_includeTypeLink = includeTypeLink;
	}

	public final void setLinkTarget(String linkTarget) {
		_linkTarget = linkTarget;
	}

	public final void setTypeLinkTarget(String typeLinkTarget) {
		_typeLinkTarget = typeLinkTarget;
	}

	@Override
	public final int doEndTag() throws JspException {
		try {
			final JspWriter out = pageContext.getOut();

			UiManagedObject uiManagedObject = null;
			try {
				// If evaluation throws, a warning is logged and a localized error message is
				// printed; uiManagedObject then stays null, so nothing else is written.
				uiManagedObject = TagUtils.evaluate(
					"object", _object, UiManagedObject.class, this, pageContext);
			}
			catch (Exception e) {
				logger.warning("UI_TL_COULD_NOT_EVALUATE_UI_OBJECT", new String[]{ _object}, e);
				out.print("<b>" + WebUtils.lookupMessage("ui.tl.display.error") + "</b>"); //$NON-NLS-1$
			}

			if (logger.isFinerEnabled()) {
				logger.finer("_object:" + uiManagedObject);
			}
			
			if (uiManagedObject != null) {
				final String listLinkUrl = uiManagedObject.getListLinkUrl();
				if (logger.isFinerEnabled()) {
					logger.finer("listLinkUrl: \"" + listLinkUrl + "\"");
				}
				// The type link needs both includeTypeLink and a non-empty list URL; with
				// includeTypeLink set but no list URL, the type is still printed as plain text.
				final boolean typeLinkShown =
					_includeTypeLink && ! StringUtils.isEmpty(listLinkUrl);
				if (typeLinkShown) {
					out.print("<a ");
					out.print(TagUtils.attribute("href", listLinkUrl));
					if (! StringUtils.isEmpty(_typeLinkTarget)) {
						out.print(TagUtils.attribute("target", _typeLinkTarget));
					}
					out.print(">");
				}
				if (_includeType || _includeTypeLink) {
					out.print(uiManagedObject.getDisplayType());
				}
				if (typeLinkShown) {
					// The " : " separator is written only with the type link, so includeType alone
					// prints the type immediately followed by the name, with no space between
					// them.
					out.print("</a> : ");
				}
		
				final String linkUrl =
					uiManagedObject.getLinkUrl();
				if (logger.isFinerEnabled()) {
					logger.finer("linkUrl: \"" + linkUrl + "\"");
				}
				final boolean linkShown =
					_includeLink && ! StringUtils.isEmpty(linkUrl);
				if (linkShown) {
					out.print("<a ");
					out.print(TagUtils.attribute("href", linkUrl));
					if (! StringUtils.isEmpty(_linkTarget)) {
						out.print(TagUtils.attribute("target", _linkTarget));
					}
					out.print(">");
				}
		
				out.print(uiManagedObject.getDisplayName());
		
				if (linkShown) {
					out.print("</a>");
				}
			}
		}
		catch (IOException e) {
			throw new JspException(e);
		}
		// TagSupport.doEndTag returns EVAL_PAGE, so the rest of the page is processed.
		return super.doEndTag();
	}
}
