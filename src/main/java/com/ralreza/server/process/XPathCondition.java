package com.ralreza.server.process;

import com.ralreza.server.process.task.XPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Models an XPath condition that consists of a path, operator, and value. This is not
 * a comprehensive model of all possible XPath conditions but instead provides
 * a simple way to create conditions such as
 * <code>/SOAP-ENV:Envelope/SOAP-ENV:Body/*[name() = 'response' and namespace() = 'http://search.example/v1/services']/timeStamp = 2008-08-06T14:36:17.116Z</code>.
 * 
 */
public class XPathCondition {

	/**
	 * Builtin operation to test for equality.
	 */
	public static final String EQUALS = "="; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test for inequality.
	 */
	public static final String NOT_EQUALS = "!="; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test for less than inequality.
	 */
	public static final String LESS_THAN = "<"; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test for greater than inequality.
	 */
	public static final String GREATER_THAN = ">"; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test for less than or equal.
	 */
	public static final String LESS_OR_EQUAL = "<="; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test for greater than or equal.
	 */
	public static final String GREATER_OR_EQUAL = ">="; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test for node existence. This is used for expressions
	 * that only specify a node and no value.
	 */
	public static final String EXISTS = "exists"; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test of a string starts with this value.
	 */
	public static final String STARTS_WITH = "starts-with"; //$NON-NLS-1$
	
	/**
	 * Builtin operation to test of a string contains this value.
	 */
	public static final String CONTAINS = "contains"; //$NON-NLS-1$
	
	/**
	 * Same string as EXISTS.
	 */
	public static final String EXISTS_KEYWORD = "exists";

	/**
	 * parseComparison accepts only exact matches against this list, so the order does not matter.
	 */
	private static final String[] OPERATOR_NAMES = new String [] { 
        EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, LESS_OR_EQUAL, GREATER_OR_EQUAL, 
        EXISTS, STARTS_WITH, CONTAINS };
	public static final List<String> OPERATOR_NAME_LIST = Collections.unmodifiableList(Arrays.asList(OPERATOR_NAMES));

	private XPath path;
	private String operator;
	private String value;

	/**
	 * Constructs this condition.
	 * 
	 * @param path		The path being evaluated.
	 * @param operator	The operation applied to the path value.
	 * @param value		The value to test for.
	 */
	public XPathCondition(XPath path, String operator, String value) {
		this.path = path;
		this.operator = operator;
		this.value = value;
	}

	/**
	 * Constructs this condition from the string representation. The input string
	 * is parsed to separate the value and operation if there are any.
	 * 
	 * @param pathExpression	The conditional and value expression.
	 * @param namespaces		The list of namespace definitions.
	 */
	public XPathCondition(String pathExpression, Map<String, String> namespaces) {

		// These defaults apply when no operator is parsed: the whole expression becomes an
		// existence test.
		operator = EXISTS;
		value = ""; //$NON-NLS-1$
		String expr = pathExpression.trim();
		
		// Expressions starting with "$" are parsed as a filter path, and all others as a
		// comparison.
		if(expr.startsWith("$")) { //$NON-NLS-1$
			parseBracketFilter(expr, namespaces);
		} else {
			// The untrimmed original stays the path when a contains( or starts-with( form has no
			// comma.
			parseComparison(pathExpression, expr, namespaces);
		}
	}

	private void parseComparison(String pathExpression, String expr, Map<String, String> namespaces) {
		
		String pathExpr = pathExpression;
		if (expr.startsWith("contains(") && expr.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
			int commaIndex = expr.indexOf(',');
			if (commaIndex >= 0) {
				// 9 is the length of "contains(". Example: "contains(/a/b, 'x')" gives path "/a/b"
				// and value "'x'", with the quotes kept.
				pathExpr = expr.substring(9, commaIndex).trim();
				operator = CONTAINS;
				value = expr.substring(commaIndex + 1, expr.length() - 1).trim();
			}
		} else if (expr.startsWith("starts-with(") && expr.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
			int commaIndex = expr.indexOf(',');
			if (commaIndex >= 0) {
				// 12 is the length of "starts-with(".
				pathExpr = expr.substring(12, commaIndex).trim();
				operator = STARTS_WITH;
				value = expr.substring(commaIndex + 1, expr.length() - 1).trim();
			}
		} else {
			// Delimiters come back as tokens, so spaces and brackets are copied back into the
			// path. An operator counts only as a whole space-separated token outside any [ ]
			// predicate. Example: "/a/b = 5" gives path "/a/b", operator "=" and value "5", while
			// "/a[@x = 1]" stays an existence test of the whole text.
			StringTokenizer tokens = new StringTokenizer(expr, " []", true); //$NON-NLS-1$
			if(tokens.hasMoreTokens()) {
				StringBuilder path = new StringBuilder(tokens.nextToken());
				int predicateDepth = 0;
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					boolean foundOp = false;
					if ("[".equals(token)) { //$NON-NLS-1$
						predicateDepth++;
					} else if ("]".equals(token)) { //$NON-NLS-1$
						predicateDepth--;
					} else if (predicateDepth == 0 && tokens.hasMoreTokens()) {
						for(String possibleOp : OPERATOR_NAMES) {
							if(token.equals(possibleOp)) {
								foundOp = true;
								break;
							}
						}
					}

					if (foundOp) {
						pathExpr = path.toString().trim();
						operator = token;
						// Everything after the operator, spaces included, forms the value, and
						// consuming it ends the outer loop. Example: "/a = b c" gives value "b c".
						StringBuilder valueBuilder = new StringBuilder(tokens.nextToken());
						while (tokens.hasMoreTokens()) {
							valueBuilder.append(tokens.nextToken());
						}
						value = valueBuilder.toString().trim();
					} else {
						pathExpr = path.append(token).toString();
					}
				}
			}
		}
		
		path = new XPath(pathExpr, namespaces);
	}

	/**
	 * Handles a single predicate such as "$.a[?(@.b == 'x')]", giving path "$.a.b", operator "="
	 * and value "'x'". The whole expression is set as the path first, so an early return or an
	 * unsupported form (||, &&, negation) leaves an existence test on the full expression.
	 */
	private void parseBracketFilter(String expr, Map<String, String> namespaces) {
		path = new XPath(expr, namespaces);
		value = ""; //$NON-NLS-1$
		String firstPredicateDelim = "[?(@"; //$NON-NLS-1$
		String valueDelim = " "; //$NON-NLS-1$
		String predicateEnd = ")"; //$NON-NLS-1$
		int predicateIndex = expr.indexOf(firstPredicateDelim);
		if (predicateIndex != -1 && !expr.contains("||") && !expr.contains("&&") && !expr.contains("?(!")) { //$NON-NLS-1$ //$NON-NLS-2$
			StringBuilder pathBuilder = new StringBuilder(expr.substring(0, predicateIndex));
			int valueIndex = predicateIndex + firstPredicateDelim.length();
			int firstSpace = expr.indexOf(valueDelim, valueIndex);
			String path = pathBuilder.toString();
			// A wildcard or recursive-descent parent, or a predicate without a space, stays an
			// existence test.
			if (path.endsWith("*") || firstSpace == -1 || path.endsWith("..") || path.endsWith("[*]")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
			pathBuilder.append(expr, valueIndex, firstSpace);
			int secondSpace = expr.indexOf(valueDelim, firstSpace + 1);
			operator = expr.substring(firstSpace + 1, secondSpace);
			int predicateEndIndex = expr.indexOf(predicateEnd, secondSpace + 1);
			value = expr.substring(secondSpace + 1, predicateEndIndex);
			// A value that refers to another path is not a literal, so the condition falls back to
			// existence.
			if (value.contains("$")) { //$NON-NLS-1$
				operator = EXISTS;
				value = ""; //$NON-NLS-1$
				return;
			}
			if ("==".equals(operator)) { //$NON-NLS-1$
				operator = EQUALS;
			} else if (operator.startsWith("=~")) { //$NON-NLS-1$
				if (value.startsWith("/^") && value.endsWith(".*/i")) { //$NON-NLS-1$ //$NON-NLS-2$
					operator = STARTS_WITH;
					value = value.substring(2, value.length() - 4);
				} else if (value.startsWith("/.*") && value.endsWith(".*/i") && value.length() >= 7) { //$NON-NLS-1$ //$NON-NLS-2$
					operator = CONTAINS;
					value = value.substring(3, value.length() - 4);
				}
			}
			this.path = new XPath(pathBuilder.toString(), namespaces);
		}
	}

	/**
	 * Get the list of path elements. This represents the value being tested for.
	 * 
	 * @return	The XPath being that yields the value being tested.
	 */
	public XPath getPath() {
		return path;
	}

	/**
	 * Set the path to check.
	 * 
	 * @param path The xpath to check
	 */
	public void setPath(XPath path) {
		this.path = path;
	}

	/**
	 * Get the operator.
	 * 
	 * @return The operator used to match the path value.
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * Set the operator used to match the value.
	 * 
	 * @param operator	The operator used to compare.
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * Get the value to check.
	 * 
	 * @return The value to check.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the value to check.
	 * 
	 * @param value The value to check
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Converts the condition level to be displayable.
	 * 
	 * @return The string representation for the node.
	 */
	public String toExpression() {
		String expr = path.toString();
		if (expr.startsWith("$")) { //$NON-NLS-1$
			return formatFilter(expr);
		}
		return formatSimple(expr);
	}
	
	/**
	 * Numbers and values containing "/" are written unquoted, and other equality values are
	 * quoted. Example: value 5 gives /a = 5, and value abc gives /a = "abc".
	 */
	private String formatSimple(String expr) {
		switch (operator) {
			case EQUALS:
			case NOT_EQUALS:
				String rval = value;
				try {
					Float.parseFloat(value);
				} catch(NumberFormatException ex) {
					rval = value.contains("/") ? value : quote(value); //$NON-NLS-1$
				}
				return expr + " " + operator + " " + rval; //$NON-NLS-1$ //$NON-NLS-2$
			case EXISTS:
				return expr;
			case CONTAINS:
				StringBuilder contains = new StringBuilder();
				contains.append(CONTAINS).append('(');
				contains.append(expr).append(", ").append(quote(value)); //$NON-NLS-1$
				contains.append(')');
				return contains.toString();
			case STARTS_WITH:
				StringBuilder start = new StringBuilder();
				start.append(STARTS_WITH).append('(');
				start.append(expr).append(", ").append(quote(value)); //$NON-NLS-1$
				start.append(')');
				return start.toString();
		}
		return expr + " " + operator + " " + value; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Inverse of parseBracketFilter: the last path step moves into the predicate. "$.a.b" with
	 * EQUALS and value x gives $.a[?(@.b == "x")].
	 */
	private String formatFilter(String expr) {
		// Recursive wildcard paths are returned unchanged.
		if (expr.startsWith("$..*")) { //$NON-NLS-1$
			return expr;
		}
		StringBuilder builder = new StringBuilder();
		int lastPeriod = expr.lastIndexOf('.');
		if (lastPeriod == -1) {
			builder.append(expr);
		} else {
			builder.append(expr.substring(0, lastPeriod)).append("[?(@").append(expr.substring(lastPeriod)); //$NON-NLS-1$
		}
		switch (operator) {
			case EQUALS:
				// EQUALS is written as "==" by putting another "=" in front.
				return builder.append(" =").append(operator).append(" ").append(quote(value)).append(")]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			case NOT_EQUALS:
				return builder.append(" ").append(operator).append(" ").append(quote(value)).append(")]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			case EXISTS:
				return expr;
			case CONTAINS:
				// Written as a case-insensitive regex whose wrapper parseBracketFilter strips back
				// off.
				return builder.append(" =~ /.*").append(value).append(".*/i)]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			case STARTS_WITH:
				return builder.append(" =~ /^").append(value).append(".*/i)]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return builder.append(" ").append(operator).append(" ").append(value).append(")]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Text already wrapped in matching single or double quotes is returned as is. Otherwise, text
	 * containing a double quote gets single quotes and anything else gets double quotes.
	 */
	private String quote(String text) {
		String val = text;
		if (!val.startsWith("'") || !val.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (!val.startsWith("\"") || !val.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (val.indexOf('"') >= 0) {
					val = '\'' + val + '\'';
				} else {
					val = '"' + val + '"';
				}
			}
		}
		return val;
	}
}
