/*
 * Integer node and token type constants that FilterExpressionWalker implements and switches on, so
 * each value must stay distinct; EOF reuses ANTLR's own end-of-input type.
 */
package com.ralreza.server.listener.http.filter.expression;

/**
 * The token and tree node types of request filter expressions.
 */
public interface FilterExpressionTokenTypes
{
    int EOF = antlr.Token.EOF_TYPE;
    int IDENT = 4;
    int STRING = 5;
    int LPAREN = 6;
    int RPAREN = 7;
    int AND = 8;
    int OR = 9;
    int NOT = 10;
    int EQUAL = 11;
    int NOT_EQUAL = 12;
    int MEDIA_EQUAL = 13;
    int MATCH = 14;
}
