/*
 * Walks the ANTLR tree of a request filter expression recursively and returns whether the request
 * in a RequestContext matches it. OR, AND and NOT nodes combine the results of their children with
 * Java's short-circuit operators. A comparison node takes the name from its first child and the
 * expected text from that child's sibling. It resolves the name through the context, compares the
 * two values and records the name, value and outcome on the context before returning. Any other
 * node type, or a node missing a child it needs, raises RecognitionException.
 */
package com.ralreza.server.listener.http.filter.expression;

import antlr.RecognitionException;
import antlr.collections.AST;
import com.ralreza.server.listener.http.filter.RequestContext;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Evaluates the tree of a request filter expression against a request: a name is resolved by the
 * request (a header, or "method"); a name the request does not have matches only {@code !=}.
 */
public class FilterExpressionWalker implements FilterExpressionTokenTypes
{
    /**
     * @param ast the tree made by {@link FilterExpressionParser}
     * @param context the request
     * @return whether the request matches the expression
     * @throws RecognitionException if the tree is not one the parser makes
     */
    public boolean evaluate(AST ast, RequestContext context) throws RecognitionException
    {
        // A missing child of an OR, AND or NOT node also arrives here as null, so a malformed tree
        // fails with this exception rather than with a NullPointerException.
        if (ast == null)
        {
            throw new RecognitionException("empty expression");
        }
        AST first = ast.getFirstChild();
        switch (ast.getType())
        {
            case OR:
                // When the left side is true the right side is never evaluated, so comparisons on
                // the right are not recorded through setAttribute; AND skips its right side the
                // same way when the left is false.
                return evaluate(first, context) || evaluate(first.getNextSibling(), context);
            case AND:
                return evaluate(first, context) && evaluate(first.getNextSibling(), context);
            case NOT:
                return !evaluate(first, context);
            case EQUAL:
            case NOT_EQUAL:
            case MEDIA_EQUAL:
            case MATCH:
                if ((first == null) || (first.getNextSibling() == null))
                {
                    throw new RecognitionException("incomplete comparison '" + ast.getText() + "'");
                }
                String name = first.getText();
                String value = context.resolveValue(name);
                boolean result = compare(ast.getType(), value, first.getNextSibling().getText());
                // the request records what was checked, to choose the status of a failed match
                context.setAttribute(name, value, result);
                return result;
            default:
                throw new RecognitionException("unexpected node '" + ast.getText() + "'");
        }
    }

    private static boolean compare(int operator, String actual, String expected) throws RecognitionException
    {
        // A name the request lacks gives null, so only != is true; for example an absent header
        // with == gives false, and with a regex match gives false without compiling the pattern.
        if (actual == null)
        {
            return operator == NOT_EQUAL;
        }
        switch (operator)
        {
            case EQUAL:
                return actual.equals(expected);
            case NOT_EQUAL:
                return !actual.equals(expected);
            case MEDIA_EQUAL:
                return mediaType(actual).equals(mediaType(expected));
            default:
                try
                {
                    // The pattern is compiled on every comparison, and find() accepts a match
                    // anywhere in the value, so the pattern json matches "application/json;
                    // charset=UTF-8".
                    return Pattern.compile(expected).matcher(actual).find();
                }
                catch (PatternSyntaxException e)
                {
                    // Converting the exception lets callers handle a bad pattern and a malformed
                    // tree through the single exception type evaluate declares.
                    throw new RecognitionException(e.getMessage());
                }
        }
    }

    /**
     * @return the media type of a content type, without parameters, in lower case
     */
    private static String mediaType(String contentType)
    {
        // Only the text before the first ';' is kept, so "Text/HTML; charset=UTF-8" becomes
        // "text/html"; Locale.ROOT keeps the lower-casing independent of the default locale.
        int semicolon = contentType.indexOf(';');
        String type = (semicolon < 0) ? contentType : contentType.substring(0, semicolon);
        return type.trim().toLowerCase(Locale.ROOT);
    }
}
