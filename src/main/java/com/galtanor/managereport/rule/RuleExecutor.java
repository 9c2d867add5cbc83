/*
 * Evaluates parsed rule formula trees against report data and returns either a verification result
 * or a computed value. executeVerityRule and executeCalculateRule set the current metric and
 * attribute, then walk the tree through executeNodeInternal, which dispatches on the node type
 * code to item reads, constants, arithmetic, comparisons, logic and dynamically loaded functions.
 * Item reads come from this report's metric library data or from a referenced report cached in the
 * session. During a verify run each referenced item is recorded so a comparison can pick the
 * best-matching allow error, from the rule itself, the report's definitions or the global ones.
 * verityOK, margin, verityError, ruleNodes and the fraction-digit count are instance state
 * overwritten by each run, so read them before the next evaluation.
 */
package com.galtanor.managereport.rule;

import bof.BOFException;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.AllowError;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.util.CompareUtils;
import bof.util.StringUtil;

import com.galtanor.ManageReportErrorCode;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.MappingReportIdAndReportBO;
import com.galtanor.managereport.allowerror.AllowErrorType;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.CellValue;
import com.galtanor.managereport.metricreport.DataFormat;
import com.galtanor.managereport.metricreport.FixedParamName;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.MetricLibraryData;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.rule.antlr.DoubleNode;
import com.galtanor.managereport.rule.antlr.ItemNode;
import com.galtanor.managereport.rule.antlr.Node;
import com.galtanor.managereport.rule.antlr.StringNode;
import com.galtanor.managereport.rule.func.Func;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class RuleExecutor {
	static Logger logger = Logger.getLogger(RuleExecutor.class);

	/**
	 * Source of item values for the current report; its data format is cleared at the start of
	 * each verify run and after every numeric comparison.
	 */
	private MetricLibraryData metricLibraryData;

	private ReportTemplateBO template;

	/**
	 * Fallback metric for item nodes that do not name one; set by both execute methods.
	 */
	private String currentMetric;

	private String currentAttribute;

	/**
	 * Outcome of the last comparison evaluated; a verify run starts it at true, so a formula with
	 * no comparison reports OK.
	 */
	private boolean verityOK;

	/**
	 * Set only inside executeVerityRule and cleared in its finally block; while it is null, items
	 * are not recorded and no allow error is looked up.
	 */
	private RuleBO currentRule;

	/**
	 * Items referenced during the current verify run, in evaluation order, later matched against
	 * allow-error definitions; replaced by a new list on each verify run.
	 */
	private List<RuleNode> ruleNodes;

	/**
	 * Allow error found by the last numeric comparison, NaN when none is defined; reset to NaN on
	 * each verify run.
	 */
	private double verityError;

	/**
	 * Running maximum of decimal places seen: widened by items, constants, sums and function
	 * results, forced to 6 by multiply, divide and function failures, and to 0 by logic nodes.
	 */
	private int maximumFractionDigits = 0; // 初始化规则小数位数为0

	/**
	 * Difference from the last comparison as a two-decimal string with grouping commas removed, or
	 * "0" for a non-numeric comparison.
	 */
	private String margin;

	public String getMargin() {
		return margin;
	}

	/**
	 * Leaves template and metricLibraryData null, so the execute methods need the two-argument
	 * constructor.
	 */
	public RuleExecutor() {
	}

	public RuleExecutor(MetricLibraryData metricLibraryData, ReportTemplateBO template) {
		this.metricLibraryData = metricLibraryData;
		this.template = template;
	}
 
	/**
	 * Resets the per-run state, then evaluates the root with useOriginalData false against the
	 * cell values of the report's current template. Any Number result is returned as a double,
	 * e.g. a passing comparison returns 1.0; a missing formula or non-number result gives NaN.
	 */
	public Double executeVerityRule(RuleBO rule, String metric, String attribute) {
		List<List<CellValue>> cellDatas = template.getReport().getCurrentTemplate().getMetricLibraryData().getCellValues();
		verityOK = true;
		// verityOK has already been set to true, so a rule without a formula reports OK together
		// with NaN.
		if (rule.getFormula() == null) {
			return Double.NaN;
		}
		currentMetric = metric;
		currentAttribute = attribute;
		currentRule = rule;
		ruleNodes = new ArrayList<RuleNode>();
		verityError = Double.NaN;
		// Cleared so a format left by an earlier run is not used to scale this run's comparison
		// difference.
		metricLibraryData.setDataFormat(null);
		maximumFractionDigits = 0; // 每次执行规则时，规则小数位数初始化为0
		try {
			Object value = executeNode(rule.getFormula().getRoot(), false,cellDatas);
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			else
				return Double.NaN;
		} finally {
			// Cleared even on exceptions, so later calculate calls neither record rule nodes nor
			// look up allow errors.
			currentRule = null;
		}
	}
	

	/**
	 * 参数：
	 * useOriginalData 是否使用原始数据
	 */
	public Object executeCalculateRule(RuleBO rule, String metric, String attribute, List<List<CellValue>> cellDatas, boolean useOriginalData) {
		// Unlike the verify path, this resets none of verityOK, ruleNodes, margin or the digit
		// count, and the raw result (possibly a String or Integer) is returned unconverted.
		if (rule.getFormula() == null) {
			return Double.NaN;
		}
		currentMetric = metric;
		currentAttribute = attribute;
		return executeNode(rule.getFormula().getRoot(), useOriginalData,cellDatas);
	}
	
	/**
	 * Delegate used for the operands of arithmetic and logic nodes; comparisons call
	 * executeNodeInternal directly, with the same effect.
	 */
	public Object executeNode(Node node, boolean useOriginalData,List<List<CellValue>> cellDatas) {
		return executeNodeInternal(node, useOriginalData,cellDatas);
	}

	/**
	 * Compares two non-numeric operands through CompareUtils and maps the outcome to 1.0 when the
	 * operator holds and -1.0 otherwise, e.g. "abc" == "abc" gives comp 0 and returns 1.0. An
	 * unknown operator throws BOFException.
	 */
	public double executeAssignResult(String assign, Object left, Object right) {
		double value = 1.0;
		
		int comp = CompareUtils.compare(left, right);
		// If either side is a Number, e.g. 5 against "5", the result is -1.0 for every operator,
		// including "!=".
		if ((left != null) && (left instanceof Number) || (right != null) && (right instanceof Number) ) {
			return -1.0; //只要有一边为数值，比较结果恒为不成立
		}
		if (assign.equals(">")) {
			return comp > 0 ? value : -1.0;
		} else if (assign.equals(">=")) {
			return comp >= 0 ? value : -1.0;
		} else if (assign.equals("==") || assign.equals("=")) {
			return comp == 0 ? value : -1.0;
		} else if (assign.equals("!=")) {
			return comp != 0 ? value : -1.0;
		} else if (assign.equals("<=")) {
			return comp <= 0 ? value : -1.0;
		} else if (assign.equals("<")) {
			return comp < 0 ? value : -1.0;
		} else {
			throw new BOFException(ManageReportErrorCode.UNSUPPORT_ASSIGN).setDetail(assign);
		}
	}

	/**
	 * Dispatches on the node type code: 4 item, 19 constant, 9 add or subtract, 8 comparison, 10
	 * multiply or divide, 6 OR, 7 AND, 11 function; any other code yields NaN. Numeric subresults
	 * arrive as Number or NaN; logic and passing comparisons return Integer values.
	 */
	public Object executeNodeInternal(Node node, boolean useOriginalData, List<List<CellValue>> cellDatas) {
		// Both locals are used only by the comparison case.
		int resultMaximumFractionDigits = 0;
		DecimalFormat defaultFormat = new DecimalFormat();
		switch (node.getType()) {
			case 4: {//得到规则里的高级标识符的值
				Object returnItemValue = executeItem((ItemNode) node, useOriginalData,cellDatas);
				//根据获取的高级标识符的值，判断小数位数是否大于maximumFractionDigits，若大于则取较大值
				int itemFractionDigits = getFractionDigits(returnItemValue);
				if (maximumFractionDigits < itemFractionDigits) {
					maximumFractionDigits = itemFractionDigits;
				}
				return returnItemValue;
			}
			case 19: {
				// A constant such as 2.5 counts one decimal place.
				double returnValue = ((DoubleNode) node).getValue();  //对规则常数进行处理
				//根据获取的规则常数值，判断小数位数是否大于maximumFractionDigits，若大于则取较大值
				int nodeFractionDigits = getFractionDigits(returnValue);
				if (maximumFractionDigits < nodeFractionDigits) {
					maximumFractionDigits = nodeFractionDigits;
				}
				return returnValue; 
			}
			case 9: {
				Node left = node.getFirstChild();
				Node right = left.getNextSibling();
				Object leftObj = executeNode(left, useOriginalData,cellDatas);
				Object rightObj = executeNode(right, useOriginalData,cellDatas);
				double leftValue = Double.NaN;
				double rightValue = Double.NaN;
				if (leftObj instanceof Number) {
					leftValue = ((Number) leftObj).doubleValue();
				}
				if (rightObj instanceof Number) {
					rightValue = ((Number) rightObj).doubleValue();
				}
				// A missing side counts as 0 only when the other side is present, e.g. NaN + 3
				// becomes 0 + 3 = 3; two missing sides give NaN.
				if (Double.isNaN(leftValue) && !Double.isNaN(rightValue)) {
					leftValue = 0;
				}
				if (!Double.isNaN(leftValue) && Double.isNaN(rightValue)) {
					rightValue = 0;
				}

				//判断是否大于maximumFractionDigits，若大于则取较大值
				int leftNodeFractionDigits = getFractionDigits(leftValue);
				if (maximumFractionDigits < leftNodeFractionDigits) {
					maximumFractionDigits = leftNodeFractionDigits;
				}

				int rightNodeFractionDigits = getFractionDigits(rightValue);
				if (maximumFractionDigits < rightNodeFractionDigits) {
					maximumFractionDigits = rightNodeFractionDigits;
				}
				// 根据运算规则“+”或“-”来进行加或减的运算
				if ("+".equals(node.getText())) {
					return leftValue + rightValue;
				} else {
					return leftValue - rightValue;
				}
			}
			case 8: {
				String assign = node.getText();
				Node left = node.getFirstChild();
				Node right = left.getNextSibling();
				Object leftNode = null;
				Object rightNode = null;
				// A string literal is taken as text with one pair of surrounding double quotes
				// stripped, so "\"A1\"" compares as A1; other nodes are evaluated.
				if (!(left instanceof StringNode)) {
					leftNode = executeNodeInternal(left, useOriginalData,cellDatas);
				} else {
					String text = left.getText();
					leftNode = text;
					if (text.startsWith("\"") && text.endsWith("\"")) {
						leftNode = text.substring(1, text.length() - 1);
					}
				}
				if (!(right instanceof StringNode)) {
					rightNode =  executeNodeInternal(right, useOriginalData,cellDatas);
				} else {
					String text = right.getText();
					rightNode = text;
					if (text.startsWith("\"") && text.endsWith("\"")) {
						rightNode = text.substring(1, text.length() - 1);
					}
				}
				// Numeric comparison path; a NaN side is compared as 0.
				if ((leftNode instanceof Number) && (rightNode instanceof Number)) {
					double calculaLeftValue = ((Number) leftNode).doubleValue();
					double calculaRightValue = ((Number) rightNode).doubleValue();
					if (Double.isNaN(calculaLeftValue)) {
						calculaLeftValue = 0;
					}
					if (Double.isNaN(calculaRightValue)) {
						calculaRightValue = 0;
					}
					resultMaximumFractionDigits = maximumFractionDigits;
					// The allow error depends on currentRule and ruleNodes, so only verify runs
					// can find one; verityError keeps the raw NaN when none applies.
					double allowError = getAllowError();
					verityError = allowError;
					if (Double.isNaN(allowError)) {
						allowError = 0;// 未定义允许误差时按0计算
					}
					resultMaximumFractionDigits = 2; // 设置为两位小数
					defaultFormat.setMaximumFractionDigits(resultMaximumFractionDigits);
					defaultFormat.setMinimumFractionDigits(resultMaximumFractionDigits);
					// The difference is rounded to two places by DecimalFormat (half-even),
					// grouping commas are removed, and it is parsed back, e.g. 1234.567 - 0.5
					// gives "1,234.07" and then 1234.07.
					double compareValue = Double.parseDouble(defaultFormat.format(calculaLeftValue - calculaRightValue).replace(",", ""));// 去掉千分位逗号
					
					margin = defaultFormat.format(compareValue).replace(",", "");
					//使用尺度数据时，差值乘以尺度数
					DataFormat dataFormat = metricLibraryData.getDataFormat();
					// Only when the report uses scale data and a format is present is the rounded
					// difference multiplied by the scale, and margin is re-formatted from the
					// scaled value.
					if(dataFormat != null && template.getReport().isUseScaleData()){
						compareValue = compareValue*dataFormat.getScale();
						margin = defaultFormat.format(compareValue).replace(",", "");
					}
					
					//重置dataFormat，避免下次展示仍沿用本次的尺度
					metricLibraryData.setDataFormat(null);
					// A pass returns 1; a failure returns a signed difference. Example: left 10,
					// right 12, allow 1 gives 11 > 12 false and returns -2.0. For "=" with
					// difference 0.004 and allow 0 the check fails but the rounded difference 0.00
					// is returned as 0.0.
					if (assign.equals(">")) {
						verityOK = calculaLeftValue + allowError > calculaRightValue;
						return verityOK ? 1 : compareValue;
					} else if (assign.equals("<")) {
						verityOK = calculaLeftValue < calculaRightValue + allowError;
						return verityOK ? 1 : -compareValue;
					} else if (assign.equals("=") || assign.equals("==")) {
						verityOK = Math.abs(calculaLeftValue - calculaRightValue) <= allowError;
						return verityOK ? 1 : compareValue > 0 ? -compareValue : compareValue;
					} else if (assign.equals(">=")) {
						verityOK = calculaLeftValue + allowError >= calculaRightValue;
						return verityOK ? 1 : compareValue;
					} else if (assign.equals("<=")) {
						verityOK = calculaLeftValue <= calculaRightValue + allowError;
						return verityOK ? 1 : -compareValue;
					} else if (assign.equals("!=")) {
						verityOK = Math.abs(calculaLeftValue - calculaRightValue) > allowError;
						return verityOK ? 1 : 0;
					} else {
						throw new BOFException(ManageReportErrorCode.UNSUPPORT_ASSIGN).setDetail(assign);
					}
				} else {
					// Non-numeric operands ignore allow errors and leave verityError untouched;
					// verityOK follows the sign of the 1 or -1 result.
					double comp = executeAssignResult(assign, leftNode, rightNode);
					verityOK = comp > 0;
					margin = "0";
					return comp;//结果只有-1或1
				}
			}
			// Unlike addition, no missing side is replaced by 0, so one NaN operand makes the
			// result NaN; division follows IEEE double rules, e.g. 1/0 gives Infinity.
			case 10: {
				Node left = node.getFirstChild();
				Node right = left.getNextSibling();
				Object leftObj = executeNode(left, useOriginalData,cellDatas);
				Object rightObj = executeNode(right, useOriginalData,cellDatas);
				double leftValue = Double.NaN;
				double rightValue = Double.NaN;
				if (leftObj instanceof Number) {
					leftValue = ((Number) leftObj).doubleValue();
				}
				if (rightObj instanceof Number) {
					rightValue = ((Number) rightObj).doubleValue();
				}
				maximumFractionDigits = 6; // 乘除运算的小数位数固定为6
				// 根据"*"或"/"，实现执行乘除运算。
				if ("*".equals(node.getText())) {
					return leftValue * rightValue;
				} else {
					return leftValue / rightValue;
				}
			}
			// Each side counts as true only when greater than 0, so -1, 0 and NaN are false; the
			// Integer 1 or -1 returned feeds other logic nodes or the verify result.
			case 6: {
				Node left = node.getFirstChild();
				Node right = left.getNextSibling();
				Object leftObj = executeNode(left, useOriginalData,cellDatas);
				Object rightObj = executeNode(right, useOriginalData,cellDatas);
				double leftValue = Double.NaN;
				double rightValue = Double.NaN;
				if (leftObj instanceof Number) {
					leftValue = ((Number) leftObj).doubleValue();
				}
				if (rightObj instanceof Number) {
					rightValue = ((Number) rightObj).doubleValue();
				}
				boolean logic = (leftValue > 0) || (rightValue > 0);
				maximumFractionDigits = 0; // 利用逻辑值(1或-1)，得到校验结果，所以，返回之前将小数位数修改为0
				return logic ? 1 : -1;
			}
			// Same truth rule as OR, but both sides must be greater than 0.
			case 7: {
				Node left = node.getFirstChild();
				Node right = left.getNextSibling();
				Object leftObj = executeNode(left, useOriginalData,cellDatas);
				Object rightObj = executeNode(right, useOriginalData,cellDatas);
				double leftValue = Double.NaN;
				double rightValue = Double.NaN;
				if (leftObj instanceof Number) {
					leftValue = ((Number) leftObj).doubleValue();
				}
				if (rightObj instanceof Number) {
					rightValue = ((Number) rightObj).doubleValue();
				}
				boolean logic = (leftValue > 0) && (rightValue > 0);
				maximumFractionDigits = 0; // 利用逻辑值(1或-1)，得到校验结果，所以，返回之前将小数位数修改为0
				return logic ? 1 : -1;
			}
			case 11: {
				// The function class is loaded by uppercased node text from the func package and
				// created with its no-argument constructor, e.g. text "Foo" loads class FOO there.
				String funcName = node.getText().toUpperCase();
				try {
					Func func = (Func) Class.forName("com.galtanor.managereport.rule.func." + funcName).newInstance();
					
					// In a verify run, when the first argument is an item, it is recorded with the
					// string forms of the next four siblings as organization, currency, time and
					// interval, so the call assumes four arguments follow the item.
					if(currentRule !=null){
						Node tempNode = node.getFirstChild();
						if(tempNode instanceof ItemNode){
							ItemNode firstNode = (ItemNode) tempNode;
							firstNode.init();
							String nodeOrganization = firstNode.getNextSibling().toString();
							String nodeCurrency = firstNode.getNextSibling().getNextSibling().toString();
							String nodeTime = firstNode.getNextSibling().getNextSibling().getNextSibling().toString();
							String nodeInterval = firstNode.getNextSibling().getNextSibling().getNextSibling().getNextSibling().toString(); 
							RuleNode ruleNode = new RuleNode(firstNode.getMetric(),firstNode.getAttribute(),nodeOrganization,nodeCurrency,nodeTime,nodeInterval);
							ruleNodes.add(ruleNode);
						}
					}
					
					// The function gets this executor, so it can evaluate child nodes and read the
					// template and current metric.
					Object returnFuncValue = func.execute(this, node, useOriginalData);
					
					//将Integer返回值也转换成Double型，避免出现返回值是Integer型，而后续取值取成Double型，造成cast报错
					if (returnFuncValue instanceof Number)	returnFuncValue = ((Number) returnFuncValue).doubleValue();
					if (returnFuncValue instanceof Double) {
						//判断该返回值的小数位数是否大于maximumFractionDigits
						int funcFractionDigits = getFractionDigits((Double) returnFuncValue);
						if (maximumFractionDigits < funcFractionDigits) {
							maximumFractionDigits = funcFractionDigits;
						}
					}
					
					return returnFuncValue; 
				} catch (BOFException e) {
					logger.error(e.getMessage(), e);
					maximumFractionDigits = 6;
					throw e;
				} catch (Exception ee) {
					logger.error(ee.getMessage(), ee);
					maximumFractionDigits = 6;
					return Double.NaN;
				}
			}
			default:
				return Double.NaN;
		}
	}
	
	/**
	 * 取得高级标识的值
	 * 
	 * @param item
	 *            ItemNode
	 * @return Object 高级标识符所描述的指标、属性所对应的值
	 */
	private Object executeItem(ItemNode item, boolean useOriginalData,List<List<CellValue>> cellDatas) {
		// init is called before the metric and attribute are read; a null value falls back to the
		// current metric or attribute.
		item.init();
		String metric = item.getMetric();
		String attribute = item.getAttribute();
		if (metric == null) {
			metric = currentMetric;
		}
		if (attribute == null) {
			attribute = currentAttribute;
		}

		// Recorded with null dimensions, so getAllowError fills them from the report parameters.
		if(currentRule !=null){
			RuleNode ruleNode = new RuleNode(metric,attribute,null,null,null,null);
			ruleNodes.add(ruleNode);
		}
		
		// A named report other than "GlobalReport" that differs from the current report is read
		// cross-report; naming the current report falls through to the local read at the end.
		if (item.getReportName() != null && !item.getReportName().equals("GlobalReport")) { //跨报表取值
			//如果是本表，不走跨表逻辑
			ManageReportBO report = template.getReport();
			String currentReportName = report.getName();
			if (!item.getReportName().equals(currentReportName)) {
				// The referenced report is cached in the session under a key built from its name
				// and the current report's sorted parameter values, so different parameter sets
				// get separate copies.
				MappingReportIdAndReportBO mapping = (MappingReportIdAndReportBO) ManageReportModule.getInstance().getStateModule().getSessionAttribute(getKeyByReportParams(report, item.getReportName()));
				ManageReportBO refReport = null;
				if (mapping != null) {
					refReport = mapping.getManageReportBO();
				}
				if (refReport == null) {
					// On a cache miss the report is opened by name and each current parameter's
					// type and value is copied to the first same-named parameter; unmatched
					// parameters keep their own values.
					refReport = ManageReportService.getInstance().openMetricReportByName(item.getReportName());
					//承继当前报表的参数值: 
					List<Param> reportParamList = report.getParamList();
					List<Param> refReportParamList = refReport.getParamList();
					for (int i = 0; i < reportParamList.size(); i++) {
						Param reportParam = reportParamList.get(i);
						for (int j = 0; j < refReportParamList.size(); j++) {
							Param refReportParam = refReportParamList.get(j);
							if (StringUtil.equals(reportParam.getName(), refReportParam.getName())) {
								refReportParam.setType(reportParam.getType());
								refReportParam.setValue(reportParam.getValue());
								break;
							}
						}
					}
					mapping = new MappingReportIdAndReportBO();
					mapping.setReportId(refReport.getId());
					mapping.setManageReportBO(refReport);
					template.getReport().getReferenceSessionInfoList().add(refReport.getClientId());
					//保存session键，在快速编辑关闭时进行清除
					template.getReport().getReferenceSessionInfoList().add(getKeyByReportParams(report, item.getReportName()));
					template.getReport().getReferenceSessionInfoList().add(item.getReportName());
					
					ManageReportModule.getInstance().getStateModule().setSessionAttribute(getKeyByReportParams(report, item.getReportName()), mapping);
				}
				
				//同步快照标识，不一致时清除已修改数据以重新加载
				if (template.isVerify()) {
					String newSnapShot = template.getReport().getSnapShotInVerifying();
					if (!newSnapShot.equals(refReport.getSnapShotInVerifying())) {
						refReport.setSnapShotFlag(newSnapShot);
						refReport.setSnapShotInVerifying(newSnapShot);
						refReport.getCurrentTemplate().getMetricLibraryData().clearModified();
					}
				} else {
					String newSnapShot = template.getReport().getSnapShotFlag();
					if (!newSnapShot.equals(refReport.getSnapShotFlag())) {
						refReport.setSnapShotFlag(newSnapShot);
						refReport.getCurrentTemplate().getMetricLibraryData().clearModified();
					}
				}
				// A different summary flag also clears the referenced report's modified data
				// before the read.
				String newFlag = template.getReport().getSummaryFlag();
				if (!newFlag.equals(refReport.getSummaryFlag())) {
					refReport.setSummaryFlag(template.getReport().getSummaryFlag());
					refReport.getCurrentTemplate().getMetricLibraryData().clearModified();
				}
				// The referenced report is read with null cell data rather than the cell values
				// passed in.
				return refReport.getCurrentTemplate().getMetricLibraryData().getData(metric, attribute, useOriginalData, null);
			}
		}
		else if (item.isGlobalReport()) {
			// The global report is read without the useOriginalData flag.
			return metricLibraryData.getDataInCurrentLibData(-1, -1, metric, attribute, false, false,true);
		}
		
		return metricLibraryData.getData(metric, attribute, useOriginalData,cellDatas);
	}
	
	/**
	 * Builds "refName:" followed by "name-value;" pairs sorted by parameter name, e.g. ref R2 with
	 * params time=T and org=A gives "R2:org-A;time-T;". A repeated name keeps its last value and a
	 * null value appears as "null".
	 */
	private String getKeyByReportParams(ManageReportBO report, String refReportName) {
		StringBuffer key = new StringBuffer();
		key.append(refReportName);
		key.append(":");
		TreeMap<String, String> paramsMap = new TreeMap<String, String>();
		for (Param p : report.getParams()) {
			paramsMap.put(p.getName(), String.valueOf(p.getValue()));
		}
		for (String mapKey : paramsMap.keySet()) {
			key.append(mapKey);
			key.append("-");
			key.append(paramsMap.get(mapKey));
			key.append(";");
		}
		return key.toString();
	}

	public ReportTemplateBO getTemplate() {
		return template;
	}

	public boolean isVerityOK() {
		return verityOK;
	}

	public double getVerityError() {
		return verityError;
	}

	public String getCurrentMetric() {
		return currentMetric;
	}

	public String getCurrentAttribute() {
		return currentAttribute;
	}
 
	/**
	 * 根据获取的value的小数位数
	 */
	private int getFractionDigits(Object value) {
		int fractionDigits = 0;
		if (value instanceof Double) {
			DecimalFormat defaultFormat = new DecimalFormat();
			defaultFormat.setMaximumFractionDigits(6);//最多保留6位小数
			String valueStr = defaultFormat.format(value);
			if(valueStr.indexOf(".") != -1){
				fractionDigits = valueStr.length() - valueStr.indexOf(".") - 1; 
			}
		} 
		return fractionDigits;
	}
	
	/**
	 * 允许误差
	 * return 允许误差
	 */
	private double getAllowError() {
		//规则上定义了允许误差则直接使用
		double returnAllowErrorValue = Double.NaN;
		// Lookup order: the rule's own allow error, then the report's definitions, then the global
		// ones; NaN outside a verify run, with no recorded items, or when nothing matches. The DAO
		// is queried on every numeric comparison without an allow error on the rule.
		if(currentRule !=null && ruleNodes.size() > 0){
			if(currentRule.getAllowError() != null){
				returnAllowErrorValue = currentRule.getAllowError();
			}else{
				ManageReportBO report = template.getReport();
				//1.获取报表的参数
				List<Param> reportParamList = report.getParamList();
				//2.取报表定义的允许误差
				List<AllowError> reportAllowErrors = ManageDAOFactory.getAllowErrorDAO().getByReportId(report.getId());
				//3.找到对应的允许误差
				returnAllowErrorValue = getAllowError(reportParamList, reportAllowErrors, currentRule,ruleNodes);
				//4.如果没有定义允许误差。查询是否有系统缺省误差设定。
				if(Double.isNaN(returnAllowErrorValue)){
					List<AllowError> globalAllowErrors = ManageDAOFactory.getAllowErrorDAO().getByType(AllowErrorType.GLOBAL);
					returnAllowErrorValue = getAllowError(reportParamList, globalAllowErrors, currentRule,ruleNodes);
				}
			}
		}
		
		return returnAllowErrorValue;
	}
	
	/**
	 * 取维度最大的报表参数对应的允许误差。
	 */
	private static double getAllowError(List<Param> reportParamList, List<AllowError> reportAllowErrors, RuleBO rule,List<RuleNode> ruleNodes) {
		// Fills each recorded node's empty dimensions from the report parameters, finds its most
		// specific matching definition, and keeps the highest-dimensionality match. The first
		// node's match wins if the formula's left child is an item matching that maximum, else the
		// last node's if the right child is; otherwise the overall maximum. Example: first node
		// dimension 3, last 5, both sides items, so the last node's value is used.
		if(ruleNodes == null || rule == null){
			return Double.NaN;
		}
		// Sorts the passed list in place; Collections.sort is stable, so equal-dimension
		// definitions keep DAO order.
		sortAllowError(reportAllowErrors);//1.将允许误差依照维度从高到低排序
		double returnAllowError = Double.NaN;
		//2.取得报表定义下的参数所描述维度的指标信息
		String organization = (String) getParamValueByName(reportParamList, FixedParamName.ORGANIZATION.getParamName());
		String currency = (String) getParamValueByName(reportParamList, FixedParamName.CURRENCY.getParamName());
		Date time = (Date) getParamValueByName(reportParamList, FixedParamName.TIME.getParamName());
		String interval = (String) getParamValueByName(reportParamList, FixedParamName.INTERVAL.getParamName());
		// The interval parameter holds a code that is mapped to its name, since recorded nodes and
		// definitions are compared on names.
		String newInterval = ManageDAOFactory.getIntervalDAO().getByCode(interval).getName();
		//3.找到参数组成的指标中，维度最大的报表参数对应的允许误差。
		Node ruleRoot = rule.getFormula().getRoot();
		Node left = ruleRoot.getFirstChild();
		List<AllowError> ruleNodeAllowErrors = new ArrayList<AllowError>(); 
		AllowError standardAllowError = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		for(int i = 0;i < ruleNodes.size();i++){
			RuleNode ruleNode = ruleNodes.get(i);
			String metric = ruleNode.getMetric();
			String attribute = ruleNode.getAttribute();
			
			String nodeOrganization = ruleNode.getOrganization();
			if(StringUtil.isNullOrEmpty(nodeOrganization)){
				nodeOrganization = organization;
			}
			
			String nodeCurrency = ruleNode.getCurrency();
			if(StringUtil.isNullOrEmpty(nodeCurrency)){
				nodeCurrency = currency;
			}
			
			Date nodeTime;
			if(StringUtil.isNullOrEmpty(ruleNode.getTime())){
				nodeTime = time;
			}else{
				try {
					// Node times are parsed as yyyy-MM-dd; an unparsable value becomes null and
					// then matches only definitions with no time.
					nodeTime = df.parse(ruleNode.getTime());
				} catch (Exception e) {
					nodeTime = null;
				}
			}
			String nodeInterval = ruleNode.getInterval();
			if(StringUtil.isNullOrEmpty(nodeInterval)){
				nodeInterval = newInterval;
			}
			AllowError allowError = getAllowError(reportAllowErrors,metric,attribute,nodeOrganization,nodeCurrency,nodeTime,nodeInterval);
			//4.找到维度最大的报表参数对应的允许误差。
			int standardAllowErrorDimensionality = getDimensionality(standardAllowError);
			int currentAllowErrorDimensionality = getDimensionality(allowError);
			ruleNodeAllowErrors.add(allowError);
			// Strict comparison keeps the earlier node on ties; if no node matches,
			// standardAllowError stays null and NaN is returned.
			if(currentAllowErrorDimensionality > standardAllowErrorDimensionality){
				standardAllowError = allowError;
			}
		}
		//左边或右边为高级标识符且其允许误差维度与最大维度一致时，优先取其允许误差
		AllowError firstAllowError = ruleNodeAllowErrors.get(0);
		if(!(left.getType() == 4 
			&& firstAllowError != null 
			&& getDimensionality(standardAllowError) == getDimensionality(firstAllowError))){
			Node right = left.getNextSibling();
			AllowError lastAllowError = ruleNodeAllowErrors.get(ruleNodeAllowErrors.size()-1);
			if(!(right.getType() == 4 
				&& lastAllowError != null 
				&& getDimensionality(standardAllowError) == getDimensionality(lastAllowError))){
				if(standardAllowError != null){
					returnAllowError = standardAllowError.getAllowerror();
				}
				
			}else{
				returnAllowError = lastAllowError.getAllowerror();
			}
		}else{
			returnAllowError = firstAllowError.getAllowerror();
		}
		return returnAllowError;
	}
	
	/**
	 * 将允许误差依照维度从高到低排序
	 * @param allowErrors
	 */
	private static void sortAllowError(List<AllowError> allowErrors){
		// Higher dimensionality sorts first, e.g. a definition with 4 set fields precedes one with
		// 2.
		Comparator<AllowError> allowErrorCompartor = new Comparator<AllowError>() {
			public int compare(AllowError allowError1, AllowError allowError2) {
				int dimensionality1 = getDimensionality(allowError1);
				int dimensionality2 = getDimensionality(allowError2);
				if(dimensionality1 > dimensionality2){
					return -1;
				}else if(dimensionality1 == dimensionality2){
					return 0;
				}else{
					return 1;
				}
			}
		};
		Collections.sort(allowErrors,allowErrorCompartor);
	}
	
	/**
	 * 返回指标(允许误差)的维度
	 * @param allowError
	 */
	private static int getDimensionality(AllowError allowError){
		int dimensionality = 0;
		if(allowError != null){
			if(!StringUtil.isNullOrEmpty(allowError.getMetric())){
				dimensionality++;
			}
			if(!StringUtil.isNullOrEmpty(allowError.getAttribute())){
				dimensionality++;
			}
			if(!StringUtil.isNullOrEmpty(allowError.getDepartment())){
				dimensionality++;
			}
			if(!StringUtil.isNullOrEmpty(allowError.getCurrency())){
				dimensionality++;
			}
			if(allowError.getTime() != null){
				dimensionality++;
			}
			if(!StringUtil.isNullOrEmpty(allowError.getInterval())){
				dimensionality++;
			}
			
		}
		return dimensionality;
	}
	
	/**
	 * 找到参数组成的指标中，维度最高的允许误差。
	 */
	private static AllowError getAllowError(List<AllowError> allowErrors, String metric, String attribute, String organization, String currency, Date time, String interval) {
		AllowError returnAllowError = null;
		for (AllowError allowError : allowErrors) {
			if (checkMacthString(metric, allowError.getMetric()) && 
					checkMacthString(attribute, allowError.getAttribute()) && 
					checkMacthString(organization, allowError.getDepartment()) && 
					checkMacthString(currency, allowError.getCurrency()) && 
					checkMacthDate(time, allowError.getTime()) && 
					checkMacthString(interval, allowError.getInterval())) { //匹配允许误差定义的记录
				returnAllowError = allowError;
				break;
			}
		}
		return returnAllowError;
	}
	
	/**
	 * 允许误差未指定该维度时视为匹配，否则要求与节点维度值相等
	 */
	private static boolean checkMacthString(String nodeValue, String allowErrorValue) {
		if (StringUtil.isNullOrEmpty(allowErrorValue)) {
			return true;
		} else {
			return StringUtil.equals(nodeValue, allowErrorValue);
		}
	}
	
	private static boolean checkMacthDate(Date nodeValue, Date allowErrorValue) {
		if (allowErrorValue == null) {
			return true;
		} else {
			if (nodeValue == null) {
				return false;
			} else {
				// Date.equals compares to the millisecond, so both dates must be the same instant.
				return nodeValue.equals(allowErrorValue);
			}
		}
	}
	
	/**
	 * 根据参数名字取得参数的值
	 */
	private static Object getParamValueByName(List<Param> params, String paramName) {
		// Returns the first parameter with that name, or null; callers cast the value to String or
		// Date, so the parameter types must agree.
		Object value = null;
		for (Param param : params) {
			if (StringUtil.equals(paramName, param.getName())) {
				value = param.getValue();
				break;
			}
		}
		return value;
	}
	
	/**
	 * One item referenced by a rule, with optional dimension overrides kept as strings; null or
	 * empty fields are later filled from report parameters.
	 */
	class RuleNode{
		private String metric;
		private String attribute;
		private String organization;
		private String currency;
		private String time;
		private String interval;
		
		public RuleNode(String metric,String attribute,String organization,String currency,String time,String interval) {
			this.metric = metric;
			this.attribute = attribute;
			this.organization = organization;
			this.currency = currency;
			this.time = time;
			this.interval = interval;
		}
		
		public String getMetric() {
			return metric;
		}

		public String getAttribute() {
			return attribute;
		}

		public String getOrganization() {
			return organization;
		}
		
		public String getCurrency() {
			return currency;
		}
		
		public String getTime() {
			return time;
		}
		
		public String getInterval() {
			return interval;
		}

	}
}
