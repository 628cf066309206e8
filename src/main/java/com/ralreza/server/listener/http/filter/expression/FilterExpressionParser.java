/*
 * Recursive descent over a token stream, with one token of lookahead held in current. Each parse
 * method starts with current on its first token and leaves current on the first token after what
 * it consumed. parseOr calls parseAnd, which calls parseUnary, which recurses into parseOr inside
 * parentheses. That nesting makes && bind tighter than ||, and both chain to the left.
 */
package com.ralreza.server.listener.http.filter.expression;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;

/**
 * Parses a request filter expression into a tree:
 * <pre>
 * expression : or EOF
 * or         : and ( "||" and )*
 * and        : unary ( "&amp;&amp;" unary )*
 * unary      : "!" unary | "(" or ")" | comparison
 * comparison : NAME ( "==" | "!=" | "==~" | "=~" ) STRING
 * </pre>
 * An operator node has its operands as children; a comparison node has the name and then the
 * string (without its quotes) as children.
 */
public class FilterExpressionParser implements FilterExpressionTokenTypes
{
    private final TokenStream tokens;
    private Token current;
    private CommonAST ast;

    public FilterExpressionParser(TokenStream tokens)
    {
        this.tokens = tokens;
    }

    /**
     * Parses the whole expression; the tree is then given by {@link #getAST()}.
     * @throws RecognitionException if the expression does not follow the grammar
     * @throws TokenStreamException if it holds a character that starts no token
     */
    public void parseExpression() throws RecognitionException, TokenStreamException
    {
        current = tokens.nextToken();
        ast = parseOr();
        // Anything left after a complete expression is an error; a stray ) in method == "GET" )
        // gives unexpected ')'.
        if (current.getType() != EOF)
        {
            throw new RecognitionException("unexpected '" + current.getText() + "'");
        }
    }

    /**
     * @return the tree of the parsed expression
     */
    public AST getAST()
    {
        return ast;
    }

    private CommonAST parseOr() throws RecognitionException, TokenStreamException
    {
        CommonAST left = parseAnd();
        while (current.getType() == OR)
        {
            // Java evaluates arguments left to right, so current is captured as the || token
            // before consumeAnd moves past it; a || b || c builds ((a || b) || c).
            left = node(current, left, consumeAnd());
        }
        return left;
    }

    private CommonAST consumeAnd() throws RecognitionException, TokenStreamException
    {
        current = tokens.nextToken();
        return parseAnd();
    }

    private CommonAST parseAnd() throws RecognitionException, TokenStreamException
    {
        CommonAST left = parseUnary();
        while (current.getType() == AND)
        {
            // Saved before nextToken overwrites current, since the node needs it as its operator.
            Token operator = current;
            current = tokens.nextToken();
            left = node(operator, left, parseUnary());
        }
        return left;
    }

    private CommonAST parseUnary() throws RecognitionException, TokenStreamException
    {
        Token token = current;
        switch (token.getType())
        {
            case NOT:
                current = tokens.nextToken();
                // A ! node has one child; the null tells node to add no second one.
                return node(token, parseUnary(), null);
            case LPAREN:
                current = tokens.nextToken();
                CommonAST inner = parseOr();
                if (current.getType() != RPAREN)
                {
                    throw new RecognitionException("expected ')'");
                }
                current = tokens.nextToken();
                // No node is made for parentheses; grouping shows only in the shape of the tree.
                return inner;
            case IDENT:
                current = tokens.nextToken();
                Token operator = current;
                int type = operator.getType();
                if ((type != EQUAL) && (type != NOT_EQUAL) && (type != MEDIA_EQUAL) && (type != MATCH))
                {
                    throw new RecognitionException("expected a comparison after '" + token.getText() + "'");
                }
                current = tokens.nextToken();
                if (current.getType() != STRING)
                {
                    throw new RecognitionException("expected a string after '" + operator.getText() + "'");
                }
                Token value = current;
                current = tokens.nextToken();
                return node(operator, leaf(token), leaf(value));
            default:
                // Also reached for an empty expression, where current is the EOF token and the
                // message names its text.
                throw new RecognitionException("unexpected '" + token.getText() + "'");
        }
    }

    private static CommonAST leaf(Token token)
    {
        CommonAST leaf = new CommonAST();
        leaf.initialize(token.getType(), token.getText());
        return leaf;
    }

    private static CommonAST node(Token token, CommonAST first, CommonAST second)
    {
        // The operator token gives the node its own type and text, and addChild appends, so in a
        // comparison the name leaf comes before the string leaf.
        CommonAST node = leaf(token);
        node.addChild(first);
        if (second != null)
        {
            node.addChild(second);
        }
        return node;
    }
}
