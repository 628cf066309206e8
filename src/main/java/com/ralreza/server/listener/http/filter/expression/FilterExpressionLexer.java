/*
 * Reads the expression one character at a time through peek and read, which share a one-character
 * buffer. nextToken returns one token per call, skipping whitespace first and giving an EOF token
 * at the end of input. FilterExpressionParser calls nextToken each time it needs a token, so
 * characters are read only as parsing proceeds.
 */
package com.ralreza.server.listener.http.filter.expression;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a request filter expression into tokens: names (e.g. {@code method},
 * {@code Content-Type}), double-quoted strings (a backslash escapes the next character),
 * parentheses, {@code &&}, {@code ||}, {@code !} and the comparisons {@code ==}, {@code !=},
 * {@code ==~} (media type, ignoring case and parameters) and {@code =~} (regular expression).
 */
public class FilterExpressionLexer implements TokenStream, FilterExpressionTokenTypes
{
    private final Reader input;
    /**
     * -2 means no character is buffered; it is kept apart from -1, which Reader.read returns at
     * end of input, so end of input can itself be buffered.
     */
    private int next = -2;

    public FilterExpressionLexer(Reader input)
    {
        this.input = input;
    }

    @Override
    public Token nextToken() throws TokenStreamException
    {
        int c = peek();
        while ((c != -1) && Character.isWhitespace(c))
        {
            read();
            c = peek();
        }
        if (c == -1)
        {
            return new CommonToken(EOF, "<EOF>");
        }
        // The first character is consumed before the switch, so each case reads only what follows
        // it.
        read();
        switch (c)
        {
            case '(':
                return new CommonToken(LPAREN, "(");
            case ')':
                return new CommonToken(RPAREN, ")");
            case '&':
                expect('&');
                return new CommonToken(AND, "&&");
            case '|':
                expect('|');
                return new CommonToken(OR, "||");
            case '!':
                if (peek() == '=')
                {
                    read();
                    return new CommonToken(NOT_EQUAL, "!=");
                }
                return new CommonToken(NOT, "!");
            // Tried in order: =~ first, then a required second =, then an optional ~; for ==~ the
            // characters are read as =, = and ~, and a lone = followed by anything else throws
            // from expect.
            case '=':
                if (peek() == '~')
                {
                    read();
                    return new CommonToken(MATCH, "=~");
                }
                expect('=');
                if (peek() == '~')
                {
                    read();
                    return new CommonToken(MEDIA_EQUAL, "==~");
                }
                return new CommonToken(EQUAL, "==");
            // The opening quote is already consumed, so readString starts at the first character
            // of the text.
            case '"':
                return new CommonToken(STRING, readString());
            default:
                if (isNameStart(c))
                {
                    StringBuilder name = new StringBuilder().append((char) c);
                    // After the first character, names may hold digits, -, . and :, so
                    // Content-Type is one token while method== splits into method and ==.
                    while (isNamePart(peek()))
                    {
                        name.append((char) read());
                    }
                    return new CommonToken(IDENT, name.toString());
                }
                throw new TokenStreamException("unexpected character '" + (char) c + "'");
        }
    }

    private String readString() throws TokenStreamException
    {
        StringBuilder text = new StringBuilder();
        int c = read();
        while (c != '"')
        {
            if (c == -1)
            {
                throw new TokenStreamException("unterminated string");
            }
            // A backslash makes the next character literal, so a backslash before a quote keeps
            // the quote in the text and two backslashes give one; a backslash at the end of input
            // is an unterminated string.
            if (c == '\\')
            {
                c = read();
                if (c == -1)
                {
                    throw new TokenStreamException("unterminated string");
                }
            }
            text.append((char) c);
            c = read();
        }
        return text.toString();
    }

    private void expect(char expected) throws TokenStreamException
    {
        int c = read();
        if (c != expected)
        {
            throw new TokenStreamException("expected '" + expected + "'");
        }
    }

    private static boolean isNameStart(int c)
    {
        return Character.isLetter(c) || (c == '_');
    }

    private static boolean isNamePart(int c)
    {
        return (c != -1) && (Character.isLetterOrDigit(c) || (c == '_') || (c == '-') || (c == '.') || (c == ':'));
    }

    private int peek() throws TokenStreamException
    {
        if (next == -2)
        {
            next = readChar();
        }
        return next;
    }

    private int read() throws TokenStreamException
    {
        int c = peek();
        next = -2;
        return c;
    }

    private int readChar() throws TokenStreamException
    {
        try
        {
            return input.read();
        }
        catch (IOException e)
        {
            throw new TokenStreamException(e.getMessage());
        }
    }
}
