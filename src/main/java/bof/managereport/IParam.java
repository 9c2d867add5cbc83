package bof.managereport;

/**
 * 参数接口类
 *
 */
public interface IParam {
	/**
	 * 参数ID
	 * @return
	 */
	public String getId();
	/**
	 * 参数名称
	 * @return
	 */
	public String getName();
	/**
	 * 参数别名
	 * @return
	 */
	public String getAlias();
	/**
	 * 参数值
	 * @return
	 */
	public Object getValue();
	/**
	 * 参数显示值
	 * @return
	 */
	public String getDisplayValue();
	/**
	 * 复合参数有对应主参数所在路径
	 * @return
	 */
	public String getPath();
}
