/*
 * Adds a data_status column to every TD_ table in the archive database that the main database's
 * configuration points to, fills it from audit records, and makes it part of each table's primary
 * key. doUpgrade first reads the archive data source's login details and the metric library field
 * names through conn. It then opens its own connection to the archive database and lists TD_
 * tables in both letter cases. For each table lacking the column, it adds the column, drops the
 * old key, copies each audit status into matching rows, sets the remaining rows to SAVES, makes
 * the column not null, runs any pre-key SQL and adds an eight-column key. A failed step logs and
 * skips to the next table, but a failure to list a table's columns ends the upgrade with false.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.managereport.ResourcesUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_11 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_11.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		// Name of the column this task adds; it goes into the generated DDL and is also
		// concatenated straight into the UPDATE statements.
		String dataStatusColumn = "data_status";

		// Separate connection to the archive database, opened below and closed in the outer
		// finally; conn is only read from here and is never closed.
		Connection archiveDBConn = null;

		PreparedStatement archiveDBInfoPS = null;
		ResultSet archiveDBInfoRS = null;

		PreparedStatement metricLibInfoPS = null;
		ResultSet metricLibInfoRS = null;

		ResultSet tableNameUpperCaseRS = null;
		ResultSet tableNameLowerCaseRS = null;

		PreparedStatement reportParamPreparedStatement = null;
		ResultSet reportParamResultSet = null;

		try {
			// 获得变更库连接信息
			String getArchiveDBInfoSql =
					"select  c_user,c_password,c_drivertype,c_driver,c_url, c_archiveschema"+
					"  from t_datasource, tr_metriclibinfo" +
					" where t_datasource.c_datasrcid = c_archivedsid";
			String user = null;
			String password = null;
			String drivertype = null;
			String driver = null;
			String url = null;
			String schema = null;

			// The join picks the data source whose id is the archive source id; only the first row
			// is read, and with no row the method returns true without changing anything.
			archiveDBInfoPS = conn.prepareStatement(getArchiveDBInfoSql);
			archiveDBInfoRS = archiveDBInfoPS.executeQuery();

			if(archiveDBInfoRS.next()){

				user = archiveDBInfoRS.getString(1);
				password = archiveDBInfoRS.getString(2);
				drivertype = archiveDBInfoRS.getString(3);
				driver = archiveDBInfoRS.getString(4);
				url = archiveDBInfoRS.getString(5);
				schema = archiveDBInfoRS.getString(6);

				// 获得指标库信息
				String metricIDField = null;
				String timeField = null;
				String orgField = null;
				String currencyField = null;
				String getMetricLibInfoSql =
						"select c_metricidfield, c_timefield, c_orgfield, c_currencyfield" +
						" from tr_metriclibinfo";

				metricLibInfoPS = conn.prepareStatement(getMetricLibInfoSql);
				metricLibInfoRS = metricLibInfoPS.executeQuery();

				// Only the first tr_metriclibinfo row supplies the field names; they name columns
				// in the archive tables and are spliced into the update and key SQL.
				if(metricLibInfoRS.next()){

					metricIDField = metricLibInfoRS.getString(1);
					timeField = metricLibInfoRS.getString(2);
					orgField = metricLibInfoRS.getString(3);
					currencyField = metricLibInfoRS.getString(4);

					// 加载变更库驱动
					Class.forName(driver);
					// 获取变更库连接
					archiveDBConn = DriverManager.getConnection(url, user, password);
					// With auto-commit off, each step below is committed explicitly once it
					// succeeds; without transaction support, each statement takes effect on its
					// own.
					if(archiveDBConn.getMetaData().supportsTransactions()){
						//非自动提交
						archiveDBConn.setAutoCommit(false);
					}

					//获取所有变更数据表（大写和小写表名）
					DatabaseMetaData meta = archiveDBConn.getMetaData();
					String tableNamePattern = "TD_%";
					String tableType[] = new String[]{"TABLE"};
					// Two lookups, "TD_%" and "td_%", cover databases that store names in either
					// case; both result sets are read into one list before any table is altered.
					tableNameUpperCaseRS = meta.getTables(archiveDBConn.getCatalog(), schema, tableNamePattern, tableType);
					tableNameLowerCaseRS = meta.getTables(archiveDBConn.getCatalog(), schema, tableNamePattern.toLowerCase(), tableType);
					List<String> tableList = new ArrayList<String>();
					while (tableNameUpperCaseRS.next()) {
						tableList.add(tableNameUpperCaseRS.getString("TABLE_NAME"));
					}
					while (tableNameLowerCaseRS.next()) {
						tableList.add(tableNameLowerCaseRS.getString("TABLE_NAME"));
					}

					for(String tableName : tableList) {
						//获取表所有字段
						ResultSet columnNameRS=null;
						List<String> columnNameList = new ArrayList<String>();
						try{
							columnNameRS = meta.getColumns(archiveDBConn.getCatalog(), schema, tableName, "%");
							while (columnNameRS.next()) {
								columnNameList.add(columnNameRS.getString("COLUMN_NAME"));
							}
						}catch(Exception e){
							log.error(tableName + " get all column fail. " , e);
							// Unlike the later steps, which only skip the table, a failure to read
							// columns stops the whole upgrade and returns false.
							return false;
						}finally{
							if(columnNameRS != null){
								columnNameRS.close();
							}
						}

						PreparedStatement ps = null;
						// tableNameNoShm keeps the bare name for UpgradeHelper and the
						// tr_reportmap lookup, while tableName may gain the schema prefix for the
						// literal UPDATE statements; for example, schema ARC and table TD_A give
						// ARC.TD_A.
						String tableNameNoShm = tableName;
						// Tables that already have data_status are left untouched, so running the
						// task again does not convert a table twice.
						if(!ResourcesUtil.getInstance().isColumnExist(archiveDBConn, schema, tableName, dataStatusColumn)){
							if(!StringUtil.isNullOrEmpty(schema)){
								tableName = schema + "." + tableName;
							}

							// 添加字段
							try{
								// The column is added first so that existing rows can be filled
								// before the not-null change further down.
								String addColumnSql = UpgradeHelper.getAddColumnSQL(DBType.valueOf(drivertype), schema, tableNameNoShm, dataStatusColumn, ValueType.STRING, true);
								ps = archiveDBConn.prepareStatement(addColumnSql);
								ps.execute();
								ps.close();
								if(archiveDBConn.getMetaData().supportsTransactions()){
									//提交修改
									archiveDBConn.commit();
								}
							}catch(Exception e){
								log.error(tableName + " add column " + dataStatusColumn + " fail. " , e);
								// 发生错误则继续更新下一张表
								continue;
							}finally{
								if(ps != null){
									ps.close();
								}
							}


							// 移除主键
							try{
								// The old key is dropped before filling because the new key
								// includes data_status; if the drop fails, the table keeps the
								// added column and the loop moves on.
								String dropPKSql = UpgradeHelper.getDropPrimaryKeySQL(DBType.valueOf(drivertype), schema, tableNameNoShm);
								ps = archiveDBConn.prepareStatement(dropPKSql);
								ps.execute();

								if(archiveDBConn.getMetaData().supportsTransactions()){
									//提交修改
									archiveDBConn.commit();
								}
							}catch(Exception e){
								log.error("drop "+ tableName + " primary key fail." , e);
								// 发生错误则继续更新下一张表
								continue;
							}finally{
								if(ps != null){
									ps.close();
								}
							}

							//查询下列字段的值，准备生成data_status的值
							String getReportParamSql=
								"SELECT " +
								"c_orgid, " +
								"c_time, " +
								"c_currency, " +
								"c_interval, " +
								"c_operation " +
								"FROM tr_reportmap, tr_audit " +
								" WHERE tr_reportmap.c_reportid = tr_audit.c_reportid" +
								" AND tr_reportmap.c_maptable = ?";

							// Audit entries are read through the main connection, joined to
							// tr_reportmap by report id, for reports mapped to this bare table
							// name; each row gives one status for one org, time, currency and
							// interval.
							reportParamPreparedStatement=conn.prepareStatement(getReportParamSql);
							reportParamPreparedStatement.setString(1, tableNameNoShm);
							//按照参数值更新变更库
							reportParamResultSet=reportParamPreparedStatement.executeQuery();
							while(reportParamResultSet.next()){
								String orgId=reportParamResultSet.getString(1);
								// A null c_time throws here, and the outer catch then ends the
								// upgrade with false.
								Date time=new Date(reportParamResultSet.getTimestamp(2).getTime());
								String currency=reportParamResultSet.getString(3);
								String interval=reportParamResultSet.getString(4);
								String dataStatus=reportParamResultSet.getString(5);

								// The time field is compared with the date as yyyy-MM-dd text, so
								// a timestamp keeps only its day and drops the time of day.
								String updateSaveDataSql=
									"update "+tableName+" set "+dataStatusColumn
									+" = ? "
									+" where c_interval = ? AND "+timeField+" = ? "
									+" AND "+orgField+" = ? AND "+currencyField+" = ?" ;

								PreparedStatement updateSaveDataPS=null;
								// A failed update is only logged; the loop goes on with the next
								// audit row and the table is not skipped.
								try{
									updateSaveDataPS=archiveDBConn.prepareStatement(updateSaveDataSql);
									updateSaveDataPS.setString(1,dataStatus);
									updateSaveDataPS.setString(2,interval);
									updateSaveDataPS.setString(3, new SimpleDateFormat("yyyy-MM-dd").format(time));
									updateSaveDataPS.setString(4, orgId);
									updateSaveDataPS.setString(5, currency);

									// When several audit rows share one key, they are applied in
									// result order, so the last row returned wins.
									updateSaveDataPS.executeUpdate();
								}catch(Exception e){
									log.error("update " + tableName + " column " + dataStatusColumn + " data fail." , e);
								}finally{
									if(updateSaveDataPS!=null){
										updateSaveDataPS.close();
									}
								}
							}


							//将data_status默认为SAVES
							PreparedStatement updateNullPS=null;
							try{
								String updateNullSql =
										"update "+ tableName +" set "+ dataStatusColumn + " = ? "+
										" where " + dataStatusColumn+" = '' OR "+ dataStatusColumn+" IS NULL";
								// No commit follows the update steps directly; they are committed
								// by the next commit call on archiveDBConn, such as the one after
								// the not-null change.
								updateNullPS = archiveDBConn.prepareStatement(updateNullSql);
								updateNullPS.setString(1,"SAVES");
								updateNullPS.executeUpdate();
							}catch(Exception e){
								log.error("update " + tableName + " column " + dataStatusColumn + " data fail." , e);
								// 发生错误则继续更新下一张表
								continue;
							}finally{
								if(updateNullPS!=null){
									updateNullPS.close();
								}
							}


							//将data_status字段的Default null修改为not null
							try{
								String alterNotNullSql = UpgradeHelper.getAlterColumnNotNullSQL(DBType.valueOf(drivertype), schema, tableNameNoShm, dataStatusColumn);
								ps = archiveDBConn.prepareStatement(alterNotNullSql);
								ps.execute();
								if(archiveDBConn.getMetaData().supportsTransactions()){
									//提交修改
									archiveDBConn.commit();
								}
							}catch(Exception e){
								log.error("alter " + tableName + "." + dataStatusColumn + " not null fail." , e);
								// 发生错误则继续更新下一张表
								continue;
							}finally{
								if(ps != null){
									ps.close();
								}
							}

							//在加上联合主键之前，有需要向表中添加其他修改数据的操作
							String getBeforeAddPKSql = UpgradeHelper.getBeforeAddPrimaryKeySQL(DBType.valueOf(drivertype), schema, tableNameNoShm);
							if(!StringUtil.isNullOrEmpty(getBeforeAddPKSql)){
								Statement st = null;
								try{
									st = archiveDBConn.createStatement();
									st.execute(getBeforeAddPKSql);
									if(archiveDBConn.getMetaData().supportsTransactions()){
										//提交修改
										archiveDBConn.commit();
									}
								}catch(Exception e){
									log.error("execute sql " + tableName + " before add Primary Key fail." , e);
									// 发生错误则继续更新下一张表
									continue;
								}finally{
									if(st!=null){
										st.close();
									}
								}
							}


							// 添加主键
							String[] pkColumns = new String[]{"c_reportid", metricIDField, timeField, orgField, currencyField, "c_flag", "c_interval", dataStatusColumn};
							String addPKSql = UpgradeHelper.getAddPrimaryKeySQL(DBType.valueOf(drivertype), schema, tableNameNoShm, pkColumns);
							Statement st =null;
							try{
								st = archiveDBConn.createStatement();
								st.execute(addPKSql);
								if(archiveDBConn.getMetaData().supportsTransactions()){
									//提交修改
									archiveDBConn.commit();
								}
							}catch(Exception e){
								// No continue is needed here because adding the key is the last
								// step for the table.
								log.error("add " + tableName + " primary key fail." , e);
								// 发生错误则继续更新下一张表
							}finally{
								if(st != null){
									st.close();
								}
							}
						}

					}

					// The final commit covers anything not yet committed, such as the status
					// updates of a table whose later step failed.
					if(archiveDBConn.getMetaData().supportsTransactions()){
						//提交最后的修改
						archiveDBConn.commit();
					}
					return true;
				}else{
					return true;
				}

			}else{
				return true;
			}

		} catch (SQLException e) {
			log.error("Upgrade module0.0.11 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);
			return false;
		} catch (Exception e){
			log.error("Upgrade module0.0.11 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail." , e);
			return false;
		} finally {
			// archiveDBConn is closed last, after the metadata result sets taken from it.
			try{
				if (archiveDBInfoRS!=null){
					archiveDBInfoRS.close();
				}
				if(archiveDBInfoPS != null){
					archiveDBInfoPS.close();
				}

				if(metricLibInfoRS != null){
					metricLibInfoRS.close();
				}
				if(metricLibInfoPS != null){
					metricLibInfoPS.close();
				}

				if(tableNameUpperCaseRS != null){
					tableNameUpperCaseRS.close();
				}
				if(tableNameLowerCaseRS != null){
					tableNameLowerCaseRS.close();
				}

				if(archiveDBConn != null){
					archiveDBConn.close();
				}
			}catch(Exception e){}
		}

	}

	/**
	 * Also used as the target version in the failure log messages above.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.12";
	}

}
