/*
 * Persists tr_reportmap rows, each linking a report id to a map table name under its own id, and
 * declares queries to list rows by report or by map table and to delete all rows of a report.
 * ManageReportDAO.delete removes a report's map rows through ReportMapDAO.deleteByReportId before
 * deleting the report itself.
 */
package bof.managereport.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="tr_reportmap")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({
	@NamedQuery(name="ReportMap.getByReportId", query="from ReportMap r where r.reportId = ? "),
	@NamedQuery(name="ReportMap.deleteByReportId", query="delete from ReportMap where reportId = ? "),
	@NamedQuery(name="ReportMap.getByTableId", query=" from ReportMap r where r.mapTable = ? ")
})
public class ReportMap {

	private String id;
	private String reportId;
	private String mapTable;
	
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(name = "c_reportid")
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	@Column(name = "c_maptable")
	public String getMapTable() {
		return mapTable;
	}
	public void setMapTable(String mapTable) {
		this.mapTable = mapTable;
	}
	
	
}
