/*
 * Node for FUNC tokens; the parser makes the call's arguments its children.
 */
package com.galtanor.managereport.rule.antlr;

public class FunctionNode extends Node {
}
