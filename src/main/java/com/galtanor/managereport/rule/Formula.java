/*
 * Turns formula text into an ANTLR syntax tree whose root is kept as a Node. The lexer reads the
 * text, the parser builds the tree through FormulaASTFactory, and each parse failure surfaces as a
 * BOFException coded FORMULA_PARSE_ERROR. Its detail is the source text, a colon and the cause
 * message. Instances can only be made through parse.
 */
package com.galtanor.managereport.rule;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import bof.BOFException;

import com.galtanor.ManageReportDesignerErrorCode;
import com.galtanor.managereport.rule.antlr.FormulaASTFactory;
import com.galtanor.managereport.rule.antlr.FormulaLexer;
import com.galtanor.managereport.rule.antlr.FormulaParser;
import com.galtanor.managereport.rule.antlr.Node;

import java.io.StringReader;

public class Formula
{
    private Node root;

    private Formula(String str) throws RecognitionException, TokenStreamException
    {
        FormulaLexer lexer = new FormulaLexer(new StringReader(str));
        FormulaParser parser = new FormulaParser(lexer);
        // The factory is set before parsing so the tree is built by FormulaASTFactory; the cast of
        // getAST to Node below depends on that.
        parser.setASTFactory(new FormulaASTFactory());

        try
        {
            parser.formula();
        }
        catch(BOFException e)
        {
            if (e.getCause() instanceof RecognitionException)
            {
                throw new BOFException(ManageReportDesignerErrorCode.FORMULA_PARSE_ERROR, e.getCause()).setDetail(str + ":" + e.getCause().getMessage());
            }
            else
            {
                throw e;
            }
        }

        root = (Node) parser.getAST();
    }

    /**
     * The constructor's checked ANTLR exceptions are converted here, so callers only deal with
     * unchecked BOFException; a successful call never returns null.
     */
    public static Formula parse(String formula)
    {
        try
        {
            return new Formula(formula);
        }
        catch(RecognitionException e)
        {
            throw new BOFException (ManageReportDesignerErrorCode.FORMULA_PARSE_ERROR, e).setDetail(formula + ":" + e.getMessage());
        }
        catch(TokenStreamException e)
        {
            throw new BOFException (ManageReportDesignerErrorCode.FORMULA_PARSE_ERROR, e).setDetail(formula + ":" + e.getMessage());
        }
    }

    public Node getRoot()
    {
        return root;
    }
}
