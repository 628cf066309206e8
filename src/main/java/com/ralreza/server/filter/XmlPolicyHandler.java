/*
 * SAX handler that collects each element's own text and checks it against a regex filter policy
 * when the element closes. One buffer per open element is kept on a stack, so a parent's text
 * leaves out its children's. The first match is kept and parsing ends.
 */
package com.ralreza.server.filter;

import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.process.ProcessException;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Matches the text of each element of a streamed XML document against the regular expressions of
 * a regex filter policy. The first match ends the parse (with {@link StopParsingException}); the
 * result names the element and the match. A streamed document is not rewritten.
 */
public class XmlPolicyHandler extends DefaultHandler
{
    private final RegexFilterPolicy policy;

    /** The text of the open elements, innermost last. */
    private final Deque<StringBuilder> texts = new ArrayDeque<>();

    private RegexFilterResult result = new RegexFilterResult();

    public XmlPolicyHandler(RegexFilterPolicy policy)
    {
        this.policy = policy;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // A new buffer per element keeps nested text apart; for <a>x<b>y</b>z</a>, b gets the text
        // "y" and a gets "xz".
        texts.push(new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Text outside any element has no buffer and is dropped.
        if (!texts.isEmpty())
        {
            texts.peek().append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        StringBuilder text = texts.pop();
        if (text.length() == 0)
        {
            // Elements with no direct text are never checked, though whitespace-only text still
            // is.
            return;
        }
        RegexFilterResult elementResult = new RegexFilterResult();
        elementResult.setMatched(text.toString());
        // The local name is empty when the parser is not namespace-aware, so the qualified name is
        // used in that case.
        elementResult.setHeaderValue(localName == null || localName.isEmpty() ? qName : localName);
        try
        {
            RegexFilterPolicyMatcher.applyRegexMatch(policy, elementResult);
        }
        catch (ProcessException e)
        {
            // Wrapped so that the policy failure can leave this callback, which declares only
            // SAXException.
            throw new SAXException(e.getMessage(), e);
        }
        if (elementResult.isMatchFound())
        {
            result = elementResult;
            throw new StopParsingException();
        }
    }

    /**
     * @return the match found, or an empty result (isMatchFound false) when nothing matched.
     */
    public RegexFilterResult getResult()
    {
        return result;
    }
}
