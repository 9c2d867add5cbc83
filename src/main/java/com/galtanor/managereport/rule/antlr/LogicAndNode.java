/*
 * Node for LOGIC_AND tokens; its two children are the joined operands.
 */
package com.galtanor.managereport.rule.antlr;

public class LogicAndNode extends Node {
}
