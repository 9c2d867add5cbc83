/*
 * Node for LOGIC_OR tokens; its second child may be another OR.
 */
package com.galtanor.managereport.rule.antlr;

public class LogicOrNode extends Node {
}
