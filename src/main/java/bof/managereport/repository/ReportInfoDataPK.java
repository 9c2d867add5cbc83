/*
 * Holds the seven-part identity of one ReportInfoData row so that Hibernate can look up, cache and
 * compare rows by value. equals and hashCode work over the same fields, so two keys that are equal
 * also hash alike.
 */
package bof.managereport.repository;

import java.io.Serializable;
import java.util.Date;

/**
 * Composite key of ReportInfoData (@IdClass): report, interval, organization, period time,
 * currency, info key and summary flag. Property names match the @Id properties of ReportInfoData.
 */
public class ReportInfoDataPK implements Serializable {
	private static final long serialVersionUID = 1L;

	private String reportid;
	private String interval;
	private String organization;
	/**
	 * The period time counts toward identity only through getTime(), so two Date objects for the
	 * same instant form one key.
	 */
	private Date time;
	private String currency;
	private String key;
	private String flag;

	/**
	 * Hibernate needs a public no-arg constructor to create a key before it fills the key through
	 * the setters.
	 */
	public ReportInfoDataPK() {
	}

	public String getReportid() {
		return reportid;
	}

	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * All seven parts must match for two keys to be equal, and a null part matches only a null
	 * part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ReportInfoDataPK)) {
			return false;
		}
		ReportInfoDataPK other = (ReportInfoDataPK) o;
		// Dates compare by millisecond value, so java.sql.Date/Timestamp and java.util.Date match.
		return eq(reportid, other.reportid) && eq(interval, other.interval)
			&& eq(organization, other.organization)
			&& (time == null ? other.time == null : other.time != null && time.getTime() == other.time.getTime())
			&& eq(currency, other.currency) && eq(key, other.key) && eq(flag, other.flag);
	}

	@Override
	public int hashCode() {
		int h = 17;
		h = 31 * h + hash(reportid);
		h = 31 * h + hash(interval);
		h = 31 * h + hash(organization);
		// Folds the 64-bit millisecond value into an int the way Long.hashCode does. For example,
		// 0x100000002 becomes 0x100000002 ^ 1, and the int cast keeps 3, so keys that are equal
		// under equals also hash equal.
		h = 31 * h + (time == null ? 0 : (int) (time.getTime() ^ (time.getTime() >>> 32)));
		h = 31 * h + hash(currency);
		h = 31 * h + hash(key);
		h = 31 * h + hash(flag);
		return h;
	}

	/**
	 * Null-safe equality used for every String part of the key.
	 */
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static int hash(Object o) {
		return o == null ? 0 : o.hashCode();
	}
}
