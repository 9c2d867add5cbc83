/*
 * Lists the resources a catalog element refers to, for metric data sources, metric reports and
 * free reports. A metric report yields metrics and attributes from its template XML, its parameter
 * ids and the reports named in its metric rules. It then falls through to the free-report pass,
 * which opens the same id as a complex report and adds data-source view ids from its cells and
 * reports named in its formula rules. A failure in either pass is logged at debug level and keeps
 * whatever ids were already gathered. The result pairs the id list with the element's catalog path
 * and the metric and attribute resources.
 */
package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.io.TemplateImporter;
import bof.complexreport.report.painter.core.DSColumn;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FreeReport;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.Rule;
import bof.metadata.assist.CategoryResource;
import bof.metadata.assist.RefResource;
import bof.oltp.FreeQueryModule;
import bof.util.StringUtil;

import com.galtanor.basicdata.MetaDataServiceImpl;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.metric.Param;
import com.galtanor.managereport.metricreport.ManageReportBO;
import com.galtanor.managereport.metricreport.ReportTemplateBO;
import com.galtanor.managereport.util.XmlUtility;
import com.galtanor.util.CatalogElementType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 *         <pre>
 *   分析管理多维报表的引用关系
 * </pre>
 */
public class ManageReportReference
	implements IReference
{
	private static final Logger log = Logger.getLogger(ManageReportReference.class);

	/**
	 * Unknown type names return false instead of throwing, so callers may pass any string.
	 */
	public boolean accept(String type)
	{
		CatalogElementType elementType = null;
		try
		{
			elementType = CatalogElementType.valueOf(type);
			switch (elementType)
			{
				case METRICDATASOURCE:
				case METRIC_REPORT:
				case FREE_REPORT:
					return true;
				default:
					break;
			}
			return false;
		} catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	public RefResource getResource(ICatalogElement catalog)
	{
		// Null or unsupported elements give null rather than an empty resource.
		if (catalog == null || !accept(catalog.getType()))
			return null;

		CatalogElementType elementType = CatalogElementType.valueOf(catalog
			.getType());

		String id = catalog.getId();
		MetaDataServiceImpl.getInstance();
		String path = FreeQueryModule.getInstance().getCatalogTreeModule()
			.getCatalogElementFullPath(id);

		// Ids from templates, parameters and rules are appended separately, so this list can hold
		// the same id more than once.
		List<String> refIdList = new ArrayList<String>();

		List<CategoryResource> extResList = new ArrayList<CategoryResource>();

		// A metric data source is accepted but matches no case here, so its result carries only
		// the path and empty lists.
		switch (elementType)
		{
			case METRIC_REPORT:
				try
				{
					HashSet<CategoryResource> metricSet = new HashSet<CategoryResource>();
					ManageReportBO rptDef = ManageReportService.getInstance()
						.openMetricReport(id);
					//从报表模板拿出报表用到的结构
					List<ReportTemplateBO> tempList = rptDef.getTemplateList();
					Date today = new Date();
					boolean doParse = false;
					for (ReportTemplateBO metricTemp : tempList)
					{
						// Picks the first template with no end date or an end date still in the
						// future.
						if (metricTemp.getEnd() == null
							|| today.getTime() < metricTemp.getEnd().getTime())
						{
							String reportXML = metricTemp.getContentXML();
							metricSet = parse(reportXML);
							doParse = true;
							break;
						}
					}
					// When every template has expired, the first one is parsed instead. An empty
					// template list leaves the set empty.
					if (!doParse && tempList.size() > 0)
					{
						metricSet = parse(tempList.get(0).getContentXML());
					}
					extResList.addAll(metricSet);
					for (CategoryResource resource : metricSet)
					{
						refIdList.add(resource.getId());
					}
					List<Param> params = rptDef.getParams();
					if (params != null)
					{
						for (Param param : params)
							refIdList.add(param.getId());
					}

					refIdList.addAll(getRefreportFromMetricReportRule(id));
					ManageReportService.getInstance().closeMetricReport(
						rptDef.getClientId());
				} catch (Exception e)
				{
					log.debug("分析报表-METRIC_REPORT:" + id + " 出错了, 可能指标库不正常或者该报表内容为空");
				}
				// 继续按复合报表分析
			case FREE_REPORT:
				// Reached from the metric-report case as well, so a metric report is also searched
				// as a complex report under the same id.
				FreeReport freeReport = null;
				try
				{
					HashSet<String> viewList = new HashSet<String>();
					freeReport = ManageReportService.getInstance()
						.openComplexReport(id);

					if (freeReport != null
						&& !StringUtil.isNullOrEmpty(freeReport.getContent()))
					{
						StringReader reader = new StringReader(
							freeReport.getContent());
						TemplateImporter templateExporter = new TemplateImporter(
							reader);
						Report report = templateExporter.generateReport();
						for (int j = 0; j < report.getCellElementCount(); j++)
						{
							CellElement cell = report.getCellElement(j);
							Object value = cell.getValue();
							if (!(value instanceof DSColumn))
								continue;
							DSColumn dsColumn = (DSColumn) value;
							String datasourceName = dsColumn.getDSName();
							if (datasourceName == null
								|| !datasourceName.startsWith("FreeReport:"))
								continue;
							// substring(11) drops the 11-character "FreeReport:" prefix. For the
							// "FreeReport:MEM" form, substring(15) skips the 14-character prefix
							// plus one more character, so "FreeReport:MEM_v1" gives "v1".
							String viewId = datasourceName.substring(11);
							if (datasourceName.startsWith("FreeReport:MEM"))
								viewId = datasourceName.substring(15);

							// The set collapses cells that share one view into a single id.
							viewList.add(viewId);
						}
						refIdList.addAll(viewList);

						// Rule references are only collected when the report has content, so an
						// empty report contributes no rule ids.
						refIdList.addAll(getRefreportFromFreeReportRule(id));
					}
				} catch (Exception e)
				{
					log.debug("打开报表-FREE_REPORT:" + id + " 出错了, "
						+ "可能该报表内容为空");
				}
				break;
			default:
				break;
		}
		RefResource res = new RefResource(refIdList, null, path, extResList);
		return res;
	}

	// 解析给定的xml的内容
	private HashSet<CategoryResource> parse(String reportXML)
	{
		HashSet<CategoryResource> metricSet = new HashSet<CategoryResource>();
		Document doc = XmlUtility.parse(reportXML);

		// getElementsByTagName searches the whole document at any depth. getAttribute gives an
		// empty string for a missing attribute, not null.
		NodeList metricNList = doc.getElementsByTagName("FreeReportMetric");
		for (int i = 0; i < metricNList.getLength(); i++)
		{
			Element metricElement = (Element) metricNList.item(i);

			CategoryResource extres = new CategoryResource();
			String metricId = metricElement.getAttribute("id");
			String metricName = metricElement.getAttribute("name");
			String metricText = metricElement.getAttribute("text");
			extres.setId(metricId);
			extres.setName(metricName);
			extres.setAlias(metricText);
			extres.setType("METRIC");

			metricSet.add(extres);
		}

		NodeList attributeNList = doc
			.getElementsByTagName("FreeReportAttribute");
		for (int i = 0; i < attributeNList.getLength(); i++)
		{
			Element attributeElement = (Element) attributeNList.item(i);
			String attributeId = attributeElement.getAttribute("id");
			String attributeName = attributeElement.getAttribute("name");
			String attributeText = attributeElement.getAttribute("text");

			CategoryResource extres = new CategoryResource();
			extres.setId(attributeId);
			extres.setName(attributeName);
			extres.setAlias(attributeText);
			extres.setType("ATTRIBUTE");

			metricSet.add(extres);
		}
		return metricSet;
	}

	/**
	 * Scans each metric rule with metricPatterns for report names and resolves them to
	 * manage-report ids. The set drops duplicate ids.
	 */
	public HashSet<String> getRefreportFromMetricReportRule(String reportid)
	{
		HashSet<String> reportidSet = new HashSet<String>();
		//获取同期加工表中的报表
		List<String> metricResidSet = new ArrayList<String>();
		List<Rule> ruleList = getMetricRuleByReportId(reportid);
		if (ruleList != null && ruleList.size() > 0)
		{
			for (Rule rule : ruleList)
			{
				List<String> reportname = parseRuleContent(rule.getContent(),
					metricPatterns);
				metricResidSet.addAll(reportname);
			}
		}
		reportidSet.addAll(getManageReportIdByNameList(metricResidSet));
		return reportidSet;
	}

	/**
	 * Each free-report rule is scanned twice. Metric-style names resolve to manage reports and
	 * ComplexABSValue names resolve to free reports, and both kinds of id go into one set.
	 */
	public HashSet<String> getRefreportFromFreeReportRule(String reportid)
	{
		HashSet<String> reportidSet = new HashSet<String>();
		List<String> metricResidSet = new ArrayList<String>();
		List<String> complexResidSet = new ArrayList<String>();
		List<FRule> ruleList = ManageReportService.getInstance()
			.getFRulesByReportId(reportid);
		if (ruleList != null)
		{
			for (FRule frule : ruleList)
			{
				List<String> reportname = parseRuleContent(
					frule.getContent(), metricPatterns);
				metricResidSet.addAll(reportname);

				reportname = parseRuleContent(frule.getContent(),
					complexPatterns);
				complexResidSet.addAll(reportname);
			}
		}
		reportidSet.addAll(getFreeReportIdByNameList(complexResidSet));

		reportidSet.addAll(getManageReportIdByNameList(metricResidSet));

		return reportidSet;
	}

	/**
	 * 获取同期加工规则列表
	 *
	 * @param reportid
	 * @return
	 */
	public List<Rule> getMetricRuleByReportId(String reportid)
	{
		List<Rule> reportRules = ManageReportService.getInstance()
			.getMetricRuleByReportId(reportid);
		return reportRules;
	}

	/**
	 * 根据名称获取复合报表ID
	 *
	 * @param nameList
	 * @return
	 */
	public List<String> getFreeReportIdByNameList(List<String> nameList)
	{
		List<String> reportIdList = new ArrayList<String>();
		List<FreeReport> reportList = ManageReportService.getInstance()
			.getFreeReportByNameList(nameList);
		// A null answer from the service becomes an empty list, so callers can add the result
		// without a check.
		if (reportList == null)
		{
			return reportIdList;
		}
		for (FreeReport freeReport : reportList)
		{
			reportIdList.add(freeReport.getId());
		}
		return reportIdList;
	}

	/**
	 * 根据名称获取管理报表ID
	 *
	 * @param nameList
	 * @return
	 */
	public List<String> getManageReportIdByNameList(List<String> nameList)
	{
		List<String> reportIdList = new ArrayList<String>();
		List<ManageReport> reportList = ManageReportService.getInstance()
			.getManageReportByNameList(nameList);
		if (reportList == null)
		{
			return reportIdList;
		}
		for (ManageReport freeReport : reportList)
		{
			reportIdList.add(freeReport.getId());
		}
		return reportIdList;
	}

	/**
	 * 从公式中解析报表
	 *
	 * @param content
	 * @param patterns
	 * @return
	 */
	public List<String> parseRuleContent(String content, String[] patterns)
	{
		List<String> reportNameList = new ArrayList<String>();
		if (content == null)
			return reportNameList;
		// The first capture group of every match is appended, pattern by pattern, duplicates
		// included. For example, with metricPatterns, "MetricABSValue(\"R1\") + #R2.a" gives R1,
		// then R2.
		for (int i = 0; i < patterns.length; i++)
		{
			Pattern p = Pattern.compile(patterns[i]);
			Matcher matcher = p.matcher(content);
			while (matcher.find())
			{
				reportNameList.add(matcher.group(1));
			}
		}
		return reportNameList;
	}

	/**
	 * The first pattern captures the word after "MetricABSValue(", with an optional quote. The
	 * second captures a word between "#" and ".".
	 */
	private String[] metricPatterns =
	{
		"MetricABSValue\\(\"?(\\w+)", "\\#(\\w+)\\."
	};
	/**
	 * Captures the word after "ComplexABSValue(", with an optional quote.
	 */
	private String[] complexPatterns =
	{
		"ComplexABSValue\\(\"?(\\w+)"
	};
}
