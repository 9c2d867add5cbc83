package bof.managereport.util;

/**
 * 
 *         <pre>
 *  规则目录类型
 * </pre>
 */
public enum RuleCatalog {
	/**
	 * Verify rules return a boolean; calc rules have no type or range restriction.
	 */
	VerifyRule, // 校验规则，规则返回为Bool值。
	CalcRule; // 计算规则，规则返回没有类型和范围的限制。
}
