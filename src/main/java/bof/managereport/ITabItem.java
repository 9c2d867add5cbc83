package bof.managereport;

/**
 * 标签页接口类
 *
 */
public interface ITabItem {
	/**
	 * key值
	 * @return String
	 */
	public String getKey();
	/**
	 * 标签别名
	 * @return String
	 */
	public String getAlias();
	/**
	 * 标签值
	 * @return String
	 */
	public String getValue();
}
