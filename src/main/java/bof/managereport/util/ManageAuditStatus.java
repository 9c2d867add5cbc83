package bof.managereport.util;

/**
 * Audit-state transitions of a managed report.
 */
public enum ManageAuditStatus {
    /** 保存报表 */
    SAVES,
    /** 将保存报表归档 */
    ARCHIVE,
    /** 将归档报表审核 */
    AUDIT,
    /** 将归档报表撤回保存状态 */
    ARCHIVE_BACK,
    /** 将审核报表撤回归档状态 */
    AUDIT_BACK
}
