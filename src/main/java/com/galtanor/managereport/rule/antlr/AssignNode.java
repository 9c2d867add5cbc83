/*
 * Node subclass for ASSIGN tokens; adds no behavior of its own.
 */
package com.galtanor.managereport.rule.antlr;

public class AssignNode extends Node {
}
