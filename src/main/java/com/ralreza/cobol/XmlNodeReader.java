/*
 * Looks up item values in a DOM tree by mapping each item name through XmlElementWriter.xmlName to
 * a tag and scanning only the direct children of a given element. Groups resolve to child
 * elements, repeated groups to the n-th matching child, and leaves to the text of a child element,
 * with optional items falling back to their default. The root set through setRoot is the only
 * state. getIntValue uses it to search the whole document for a count field, and without it that
 * search is skipped.
 */
package com.ralreza.cobol;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a record's values from XML as {@link XmlElementWriter} writes it: one element per item,
 * named after the item, the record's element being the document element.
 */
public class XmlNodeReader implements NodeReader<Element, XmlAdapterException>
{
    private Element rootElement;

    @Override
    public Element getChildObject(final Element element, final CobolItem child) throws XmlAdapterException
    {
        // The record itself maps to the document element, so the element passed in is already its
        // node.
        if (child instanceof CobolConverter)
        {
            return element;
        }
        final Element found = childElement(element, child.getName(), 0);
        if (found == null)
        {
            throw new XmlAdapterException("Missing element " + XmlElementWriter.xmlName(child.getName()));
        }
        return found;
    }

    @Override
    public Element selectObject(final Element element, final CobolItem child)
    {
        // Items are looked up directly under the group's element, so no intermediate node is
        // chosen.
        return element;
    }

    @Override
    public Element getArrayItem(final Element root, final Element parent, final CobolItem node, final int index)
        throws XmlAdapterException
    {
        // Occurrences are matched among the children of the first argument, counted from 0; index
        // 2 means the third matching element, and the message shows it as occurrence 3.
        final Element found = childElement(root, node.getName(), index);
        if (found == null)
        {
            throw new XmlAdapterException("Missing occurrence " + (index + 1) + " of element "
                + XmlElementWriter.xmlName(node.getName()));
        }
        return found;
    }

    @Override
    public String getValue(final Element source, final CobolItem node) throws XmlAdapterException
    {
        final Element found = source == null ? null : childElement(source, node.getName(), 0);
        if (found == null)
        {
            if (node.isOptional())
            {
                return node.getDefaultValue();
            }
            throw new XmlAdapterException("Missing element " + XmlElementWriter.xmlName(node.getName()));
        }
        // getTextContent joins the text of all descendants, not just the element's direct text.
        return found.getTextContent();
    }

    @Override
    public int getIntValue(final String name, final Element element) throws XmlAdapterException
    {
        Element found = childElement(element, name, 0);
        if (found == null && rootElement != null)
        {
            final NodeList all = rootElement.getElementsByTagName(XmlElementWriter.xmlName(name));
            // Falls back to the first matching element anywhere below the root, in document order.
            found = all.getLength() == 0 ? null : (Element) all.item(0);
        }
        if (found == null)
        {
            throw new XmlAdapterException("Missing element " + XmlElementWriter.xmlName(name));
        }
        try
        {
            // Surrounding whitespace is trimmed first, so " 12 " gives 12.
            return Integer.parseInt(found.getTextContent().trim());
        }
        catch (NumberFormatException e)
        {
            throw new XmlAdapterException("Not a number in element " + found.getTagName(), e);
        }
    }

    @Override
    public void setRoot(final Element root)
    {
        rootElement = root;
    }

    /**
     * @return The <code>index</code>-th child element of <code>parent</code> for the item name, or <code>null</code>.
     */
    private static Element childElement(final Element parent, final String itemName, final int index)
    {
        final String tag = XmlElementWriter.xmlName(itemName);
        int seen = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(((Element) n).getTagName()))
            {
                if (seen == index)
                {
                    return (Element) n;
                }
                seen++;
            }
        }
        return null;
    }
}
