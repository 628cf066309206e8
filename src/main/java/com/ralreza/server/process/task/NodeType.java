/*
 * The kinds of XML node a NodeElement can hold; ELEMENT is its default.
 */
package com.ralreza.server.process.task;

public enum NodeType
{
	ELEMENT,
	ATTRIBUTE
}
