package com.ralreza.server.openapi;

import com.ralreza.server.process.node.FSMessageNode;

/**
 * A message (the request or a response) of an operation of an OpenAPI policy.
 */
public class Message extends FSMessageNode {
}
