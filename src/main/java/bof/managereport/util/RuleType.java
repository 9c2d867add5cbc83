package bof.managereport.util;

/**
 * 
 *         <pre>
 *  规则使用类型，
 * </pre>
 */
public enum RuleType {
	/** 相关同期加工结果中使用的规则，完成同口径指标集的预处理，作用一般是用于给原子指标编码和基础数据编码转换 */
	MetricRule,
	/** 相关于交易查询中使用的加工，完成从交易表字段提取属性和属性汇总到复合属性的加工，相关于属性加工结果的业务转译等规则 */
	AttributeRule,
	/** 计算规则，作用是给基础指标编码如经营达成分析，预算执行分析，收益分析，资本分析等使用。 */
	CompositionRule
}
