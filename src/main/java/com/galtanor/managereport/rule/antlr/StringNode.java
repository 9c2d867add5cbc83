/*
 * Parse-tree node type that adds nothing to Node's behavior.
 */
package com.galtanor.managereport.rule.antlr;

public class StringNode extends Node {

}
