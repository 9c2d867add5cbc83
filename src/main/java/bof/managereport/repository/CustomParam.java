/*
 * Maps the tr_customparam table to a Hibernate entity that is cached read-write in the "POJO"
 * region. It declares two named queries: one by primary key and one for a report's parameters
 * whose type is 'CUSTOM'. The mapping annotations sit on the getters, so Hibernate reads and
 * writes state through these accessors. CustomParamDAO calls both queries by name, so a rename
 * here must be matched there.
 */
package bof.managereport.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "tr_customparam")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
		// The report query fixes type to the literal 'CUSTOM', so a parameter of any other type is
		// not returned even when its reportid matches; both queries take one positional parameter.
		@NamedQuery(name = "CustomParam.getCustomParamByReportId", query = "from CustomParam u where u.reportid = ? and u.type = 'CUSTOM'"),
		@NamedQuery(name = "CustomParam.getCustomParamById", query = "from CustomParam u where u.cusparamid = ?")

})
public class CustomParam implements Serializable {
	
	private String  cusparamid;   //主键
	private String reportid;      //报表ID
	private String name;          //参数名
	private String alias;         //别名
	private String colname;       //数据库字段名
	private String refparamid;    //参考参数ID
	private String parampath;     //参数路径
	private String type;          //参数所属类型     CUSTOM(自定义参数)
	
	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	@Column(name = "c_colname")
	public String getColname() {
		return colname;
	}
	
	public void setColname(String colname) {
		this.colname = colname;
	}
	// Putting @Id on a getter selects property access for the whole entity; c_cusparamid is the
	// primary key column.
	@Id
	@Column(name = "c_cusparamid")
	public String getCusparamid() {
		return cusparamid;
	}
	
	public void setCusparamid(String cusparamid) {
		this.cusparamid = cusparamid;
	}
	@Column(name = "c_name")
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	@Column(name = "c_parampath")
	public String getParampath() {
		return parampath;
	}
	
	public void setParampath(String parampath) {
		this.parampath = parampath;
	}
	@Column(name = "c_refparamid")
	public String getRefparamid() {
		return refparamid;
	}
	
	public void setRefparamid(String refparamid) {
		this.refparamid = refparamid;
	}
	@Column(name = "c_reportid")
	public String getReportid() {
		return reportid;
	}
	
	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
