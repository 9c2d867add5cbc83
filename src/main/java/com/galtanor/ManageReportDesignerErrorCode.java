/*
 * Single formula-parse error code that prints as its name, a colon, and the message looked up
 * under that name.
 */
package com.galtanor;

import bof.util.MessageHelper;

/**
 * <p>
 * Description: 报表设计（规则公式）错误
 * </p>
 */
public enum ManageReportDesignerErrorCode
{
    FORMULA_PARSE_ERROR;

    private static final MessageHelper helper = MessageHelper.getInstance(ManageReportDesignerErrorCode.class);

    public String toString()
    {
        return name() + ":" + helper.getMessage(name());
    }
}
