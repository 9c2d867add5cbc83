package bof.managereport;

/**
 * 报表单元格接口类
 *
 */
public interface IReportCell {
	
	/**
	 * 所在列
	 * @return int
	 */
	public int getColumn();
	/**
	 * 所在行
	 * @return int
	 */
	public int getRow();
	
	/**
	 * 单元格值
	 * @return Object
	 */
	public Object getValue();
	/**
	 * 单元格显示文本
	 * @return String
	 */
	public String getDisplayValue();
	
}
