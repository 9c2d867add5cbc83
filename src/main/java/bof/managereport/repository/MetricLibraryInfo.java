/*
 * Persists one tr_metriclibinfo row per id, holding string settings that describe a metric table,
 * an attribute table and a fact table and their fields, plus an optional archive data source and
 * schema. All 21 string properties map one-to-one to columns through annotations on their getters,
 * and two @Transient helpers build schema prefixes from schema and archiveSchema. The id sits in
 * column c_datasrcid, and MetricLibraryInfoDAO deletes the DataSource with the same id whenever
 * delete or deleteById removes a row.
 */
package bof.managereport.repository;

import bof.util.JSONFields;
import bof.util.StringUtil;

import com.galtanor.repository.DataSource;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="tr_metriclibinfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@JSONFields(fields = {
		"id", "schema", "metricTable", "metricIdField",
		"metricNameField", "parentMetricField", "attributeTable",
		"attributeCodeField", "attributeNameField", "parentAttributeField",
		"attributeTableFieldInFact", "factTable", "metricField",
		"organizationField", "timeField", "currencyField",
		"intervalField", "archiveDS", "archiveSchema", "metricOrder",
		"attributeOrder", "attributeType"
	})
public class MetricLibraryInfo {

	// Also used as a DataSource id: MetricLibraryInfoDAO passes this value to the data source DAO
	// when deleting.
	private String id;
	private String schema;
	private String metricTable;
	private String metricIdField;
	private String metricNameField;
	private String parentMetricField;
	private String attributeTable;
	private String attributeCodeField;
	private String attributeNameField;
	private String parentAttributeField;
	private String attributeTableFieldInFact;
	private String factTable;
	private String metricField;
	private String organizationField;
	private String timeField;
	private String currencyField;
	// Lazy many-to-one to DataSource through c_archivedsid, so reading it outside an open
	// Hibernate session can fail to initialise; archiveSchema is stored separately as plain text.
	private DataSource archiveDS;
	private String archiveSchema;
	private String intervalField;
	private String metricOrder;
	private String attributeOrder;
	private String  attributeType;
	
	
	
	@Column(name = "c_attrtype")
	public String getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(String attributeType) {
		this.attributeType = attributeType;
	}

	@Column(name = "c_metricorder")
	public String getMetricOrder() {
		return metricOrder;
	}

	public void setMetricOrder(String metricOrder) {
		this.metricOrder = metricOrder;
	}

	@Column(name = "c_attrorder")
	public String getAttributeOrder() {
		return attributeOrder;
	}

	public void setAttributeOrder(String attributeOrder) {
		this.attributeOrder = attributeOrder;
	}

	@Column(name = "c_intervalfield")
	public String getIntervalField() {
		return intervalField;
	}

	public void setIntervalField(String intervalField) {
		this.intervalField = intervalField;
	}

	// Because @Id sits on this getter, JPA uses property access for the whole entity, so every
	// mapped value is read and written through the getters and setters rather than the fields.
	@Id
	@Column(name = "c_datasrcid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_schema")
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Column(name = "c_metrictable")
	public String getMetricTable() {
		return metricTable;
	}

	public void setMetricTable(String metricTable) {
		this.metricTable = metricTable;
	}

	@Column(name = "c_metricidfield")
	public String getMetricIdField() {
		return metricIdField;
	}

	public void setMetricIdField(String metricIdField) {
		this.metricIdField = metricIdField;
	}

	@Column(name = "c_metricnamefield")
	public String getMetricNameField() {
		return metricNameField;
	}

	public void setMetricNameField(String metricNameField) {
		this.metricNameField = metricNameField;
	}

	@Column(name = "c_pmetricfield")
	public String getParentMetricField() {
		return parentMetricField;
	}

	public void setParentMetricField(String parentMetricField) {
		this.parentMetricField = parentMetricField;
	}

	@Column(name = "c_attrtable")
	public String getAttributeTable() {
		return attributeTable;
	}

	public void setAttributeTable(String attributeTable) {
		this.attributeTable = attributeTable;
	}

	@Column(name = "c_attrcode")
	public String getAttributeCodeField() {
		return attributeCodeField;
	}

	public void setAttributeCodeField(String attributeCode) {
		this.attributeCodeField = attributeCode;
	}

	@Column(name = "c_attrnamefield")
	public String getAttributeNameField() {
		return attributeNameField;
	}

	public void setAttributeNameField(String attributeNameField) {
		this.attributeNameField = attributeNameField;
	}

	@Column(name = "c_pattrcode")
	public String getParentAttributeField() {
		return parentAttributeField;
	}

	public void setParentAttributeField(String parentAttributeField) {
		this.parentAttributeField = parentAttributeField;
	}

	@Column(name = "c_facttablefield")
	public String getAttributeTableFieldInFact() {
		return attributeTableFieldInFact;
	}

	public void setAttributeTableFieldInFact(String factTableField) {
		this.attributeTableFieldInFact = factTableField;
	}

	@Column(name = "c_facttable")
	public String getFactTable() {
		return factTable;
	}

	public void setFactTable(String factTable) {
		this.factTable = factTable;
	}

	@Column(name = "c_orgfield")
	public String getOrganizationField() {
		return organizationField;
	}

	public void setOrganizationField(String organizationField) {
		this.organizationField = organizationField;
	}

	@Column(name = "c_timefield")
	public String getTimeField() {
		return timeField;
	}

	public void setTimeField(String timeField) {
		this.timeField = timeField;
	}

	@Column(name = "c_currencyfield")
	public String getCurrencyField() {
		return currencyField;
	}

	public void setCurrencyField(String currencyField) {
		this.currencyField = currencyField;
	}

	@Column(name = "c_metricfield")
	public String getMetricField() {
		return metricField;
	}

	public void setMetricField(String metricField) {
		this.metricField = metricField;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "c_archivedsid")
	public DataSource getArchiveDS() {
		return archiveDS;
	}

	public void setArchiveDS(DataSource archiveDS) {
		this.archiveDS = archiveDS;
	}

	@Column(name = "c_archiveschema")
	public String getArchiveSchema() {
		return archiveSchema;
	}

	public void setArchiveSchema(String archiveSchema) {
		this.archiveSchema = archiveSchema;
	}
	
	// Not persisted; returns "" when archiveSchema is null or empty, otherwise the schema followed
	// by a dot, so "ARCH" gives "ARCH." ready to prepend to a table name.
	@Transient
	public String getArchiveLibSchemaPrefix() {
		return StringUtil.isNullOrEmpty(getArchiveSchema()) ? "" : (getArchiveSchema() + ".");
	}
	
	// Same rule for schema: with schema RPT and a metric table M_TAB, prefix plus table gives
	// RPT.M_TAB, while an empty schema leaves the table name unqualified.
	@Transient
	public String getMetricLibSchemaPrefix() {
		return StringUtil.isNullOrEmpty(getSchema()) ? "" : (getSchema() + ".");
	}
	
}
