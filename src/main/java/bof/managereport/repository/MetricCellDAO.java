/*
 * Wraps the MetricCell named queries, passing the report or template id as the single positional
 * parameter. The two find-available methods return projected cells with only the metric or only
 * the attribute fields set, and the delete methods return the int that executeNamedQuery gives.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class MetricCellDAO extends AbstractDAO<MetricCell,String>{

	MetricCellDAO() {
		super(ManageReportModule.getInstance().getDaoModule());
	}
	/**
	 * 根据reportId获得Metric
	 * @param reportId
	 * @return List<MetricCell>
	 */
	@SuppressWarnings("unchecked")
	public List<MetricCell> findAvailableMetricsById(String reportId){
		return findByNamedQuery("MetricCell.getDistinctMetric",reportId);
	}
	/**
	 * 根据reportId获得Attribute
	 * @param reportId
	 * @return List<MetricCell>
	 */
	@SuppressWarnings("unchecked")
	public List<MetricCell> findAvailableAttributesById(String reportId){
		// Distinct applies to code, name and alias together, so one attribute code stored with two
		// different aliases comes back as two cells, ordered by code.
		return findByNamedQuery("MetricCell.getDistinctAttribute",reportId);
	}
	/**
	 * 根据reportId删除
	 * @param reportId
	 */
	public int deleteByReportId(String reportId){
		return executeNamedQuery("MetricCell.deleteByReportId",reportId);
	}
	/**
	 * 根据templateId删除
	 * @param templateId
	 */
	public int deleteByTemplateId(String templateId){
		return executeNamedQuery("MetricCell.deleteByTemplateId",templateId);
	}
	@SuppressWarnings("unchecked")
	public List<MetricCell> findByReportId(String reportId) {
		return findByNamedQuery("MetricCell.getByReportId",reportId);
	}
}
