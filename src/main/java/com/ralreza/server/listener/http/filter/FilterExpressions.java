/*
 * Holds two separate helpers: match tests whether a Content-Type value names a URL-encoded form,
 * and ExpressionParser.parse turns an expression string into a tree by running
 * FilterExpressionLexer and FilterExpressionParser over it.
 */
package com.ralreza.server.listener.http.filter;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import com.ralreza.server.listener.http.filter.expression.FilterExpressionLexer;
import com.ralreza.server.listener.http.filter.expression.FilterExpressionParser;

import java.io.StringReader;

/**
 * Entry point to the request filter expressions of {@link RequestFilter}s.
 */
public final class FilterExpressions
{
    /**
     * The content type of a posted web form.
     */
    private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";

    private FilterExpressions()
    {
    }

    /**
     * @param contentType the content type of a request, or null
     * @return whether the body is a URL-encoded web form
     */
    public static boolean match(String contentType)
    {
        if (contentType == null)
        {
            return false;
        }
        // Everything from the first semicolon on is dropped before comparing, so
        // "application/x-www-form-urlencoded; charset=UTF-8" matches, in any letter case after
        // trimming.
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon < 0) ? contentType : contentType.substring(0, semicolon);
        return FORM_URLENCODED.equalsIgnoreCase(mediaType.trim());
    }

    /**
     * Parses filter expressions into trees.
     */
    public static final class ExpressionParser
    {
        private ExpressionParser()
        {
        }

        /**
         * @param expression a filter expression, e.g. {@code (Content-Type ==~ "text/xml") && (method == "POST")}
         * @return its tree
         * @throws RecognitionException if it does not follow the grammar
         * @throws TokenStreamException if it holds a character that starts no token
         */
        public static CommonAST parse(String expression) throws RecognitionException, TokenStreamException
        {
            // The lexer pulls characters from the StringReader only as the parser asks for tokens,
            // so a lexing error surfaces during parseExpression as a TokenStreamException.
            FilterExpressionParser parser = new FilterExpressionParser(new FilterExpressionLexer(new StringReader(expression)));
            parser.parseExpression();
            // The cast holds because the parser only ever stores a CommonAST as its tree.
            return (CommonAST) parser.getAST();
        }
    }
}
