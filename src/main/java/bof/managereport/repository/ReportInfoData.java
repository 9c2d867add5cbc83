/*
 * Stores alias and value entries for a report in tr_reportinfo, scoped by interval, organization,
 * date, currency and flag. Seven properties marked @Id form a composite key described by
 * ReportInfoDataPK, so there is one row per combination of report id, interval, organization,
 * time, currency, key and flag; only alias and value are outside the key.
 */
package bof.managereport.repository;

import bof.util.JSONFields;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="tr_reportinfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@IdClass(ReportInfoDataPK.class)
@JSONFields(fields = {"reportid", "interval", "organization", "time", "currency",
					  "key", "alias", "value"})
@NamedQueries({
	// Fixes six of the seven key columns and leaves key free, so it returns at most one row per
	// distinct key; the six positional parameters bind in the order written here.
	@NamedQuery(name="ReportInfoData.getByParamsInfo",query="from ReportInfoData r where r.reportid = ? and r.interval = ? " +
		"and r.organization = ? and r.time = ? and r.currency = ? and r.flag = ?")
})
public class ReportInfoData {

	private String reportid;
	private String interval;
	private String organization;
	private Date time;
	private String currency;
	private String key;
	private String alias;
	private String value;
	private String flag;

	@Column(name="c_alias")
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	@Id
	@Column(name="c_currency")
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	@Id
	@Column(name="c_interval")
	public String getInterval() {
		return interval;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	@Id
	@Column(name="c_key")
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	@Id
	@Column(name="c_organization")
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	@Id
	@Column(name="c_reportid")
	public String getReportid() {
		return reportid;
	}
	public void setReportid(String reportid) {
		this.reportid = reportid;
	}
	@Id
	@Column(name="c_time")
	@Temporal(TemporalType.DATE)
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	@Column(name="c_value")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	@Id
	@Column(name="c_flag")
	public String getFlag() {
		return flag;
	}
	
	public void setFlag(String flag) {
		this.flag = flag;
	}
	
}
