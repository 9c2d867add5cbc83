/*
 * Lists the kinds of data set; only the business-view kind exists.
 */
package bof.managereport.util;

public enum DataSetType {
    /**
     * 业务视图数据集
     */
    BUSINESS_VIEW;
}
