/*
 * Base formula node whose child and sibling getters return Node, so tree walks need no casts;
 * every child must be a Node.
 */
package com.galtanor.managereport.rule.antlr;

import antlr.CommonAST;

public class Node extends CommonAST {
	@Override
	public Node getFirstChild() {
		return (Node) super.getFirstChild();
	}

	@Override
	public Node getNextSibling() {
		return (Node) super.getNextSibling();
	}
}
