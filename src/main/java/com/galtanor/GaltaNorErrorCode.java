/*
 * Error codes for metadata, SQL and expressions; each prints as its constant name plus the message
 * stored under that name.
 */
package com.galtanor;

import bof.util.MessageHelper;

/**
 * <p>
 * Description: 平台通用错误（元数据、SQL、表达式）
 * </p>
 */
public enum GaltaNorErrorCode
{
    EXPR_PARSE_ERROR, META_DATASOURCE_NOT_EXIST, META_GET_TABLES_ERROR, SQL_ERROR, TABLE_NOT_EXIST, UNKOWN_ERROR;

    private static final MessageHelper helper = MessageHelper.getInstance(GaltaNorErrorCode.class);

    public String toString()
    {
        // The name is also the message key, so renaming a constant needs a matching message entry.
        return name() + ":" + helper.getMessage(name());
    }
}
