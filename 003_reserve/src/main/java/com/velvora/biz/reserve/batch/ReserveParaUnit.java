/*
 * For each configured parameter table, checks every listed asset-group type for rows in the
 * current accounting month and copies any missing type's rows from the previous period. execute
 * reads the month, database name and accountFlag from ARE properties and builds the table-to-types
 * map. It then opens one connection, held in conn and shared by every SQL helper, and runs
 * copyParam per table; the connection is closed in finally. copyParam calls existsRecord for both
 * months, then copyRecord. copyRecord builds its column list through getUpdateColumns, which reads
 * table metadata via getColumns and drops key columns via isKey.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.log.Log;
import com.velvora.biz.reserve.business.DateTools;
import com.velvora.task.ExecuteUnit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.zip.DataFormatException;

/*
 *   功能：对配置的每个参数表，若本会计月份缺少某资产组类型的参数，则从上一会计期间复制该资产组类型的参数。
 *       输入参数table为逗号分隔的表名，例如：
 *        <property name="table" value="RESERVE_PARAM1,RESERVE_PARAM2,..."/>
 *       输入参数asssetType按表的位序以|分隔，每组内的资产组类型以逗号分隔。
 *       上一会计期间由accountFlag决定，若上一期间也没有数据则记录错误。
*/

public class ReserveParaUnit extends ExecuteUnit {
    /**
     * Returned by execute. It starts at 1, becomes 2 once any exception is caught, and is never
     * reset, so one failing table leaves 2 even when later tables succeed.
     */
    private int exitCode = 1;

    private String table = "";
    /**
     * Column names left out of the copied column list because copyRecord writes AccountMonth and
     * AssetsType itself. isKey compares them case-insensitively.
     */
    private String keyColumns = "AccountMonth,AssetsType";
    private String database = "";
    /**
     * Opened in execute and nulled in its finally block; existsRecord, copyRecord and getColumns
     * all need it set, so they only work during execute.
     */
    private Connection conn = null;
    private String scope = "";

    private String accountMonth = "";
    private String assetType = "";
    private Log log = ARE.getLog();
    private String[] tables = null;
    private String[] assetsTypes = null;
    /**
     * Table name to its comma-separated group of asset types, filled by mapAssetsType2Table before
     * any SQL runs.
     */
    private Hashtable map = new Hashtable();

    public ReserveParaUnit() {
    }

    public int execute() {

        transferObjectProperties(this);
        this.database = ARE.getProperty("dataBaseName");
        this.accountMonth = ARE.getProperty("accountMonth");
        this.scope = ARE.getProperty("accountFlag");
        try {
            // Runs before the connection is opened, so a missing table or asset-type setting
            // throws here and reaches the generic catch with conn still null.
            mapAssetsType2Table();

            this.conn = ARE.getDBConnection(this.database);
            for (int i = 0; i < tables.length; i++) {
                // Only RecordSetException (no source rows in the previous period) and
                // DataFormatException are caught per table, so the loop moves on to the next
                // table. SQLException and any other exception leave the loop and end the run.
                try {
                    String tableName = tables[i];
                    copyParam(tables[i],map.get(tableName).toString());
                } catch (RecordSetException ex) {
                    exitCode = 2;
                } catch (DataFormatException ex) {
                    exitCode = 2;
                }
            }

        } catch (SQLException ex) {
            log.error("数据库异常" + ex.toString());
            exitCode = 2;
        } catch(Exception ex){
            log.error(ex.getMessage(), ex);
            exitCode = 2;
        } finally {
            // The nested finally nulls conn even when close itself fails.
            try {
                if (this.conn != null && !conn.isClosed()) {
                    this.conn.close();
                }
            } catch (SQLException ex1) {
                    log.error("数据库连接关闭异常" + ex1.toString());
            } finally {
                    this.conn = null;
            }
        }
        return exitCode;
    }

    /**
     * Walks the types of one table in order and stops at the first missing type whose previous
     * period is also empty, so types after it in the same table are not checked. scope is parsed
     * with Integer.parseInt, and a non-numeric accountFlag throws NumberFormatException, which
     * escapes to execute's generic catch.
     */
    private void copyParam(String tableName,String assetTypes) throws
        RecordSetException, SQLException, DataFormatException,Exception {
        String[] assetTypeArray = assetTypes.split(",");

        for (int i = 0; i < assetTypeArray.length; i++) {
            if (!existsRecord(tableName, this.accountMonth, assetTypeArray[i])) {
                log.info("参数表"+tableName+"没有会计月份为:" + this.accountMonth +
                          "；资产组类型为："+assetTypeArray[i]+"的数据");
                String lastAccountMonth = DateTools.getLastAccountMonth(this.accountMonth, Integer.parseInt(scope));

                if (!existsRecord(tableName, lastAccountMonth, assetTypeArray[i])) {
                    log.error("参数表"+tableName+"没有会计月份为:" + lastAccountMonth +
                          "；资产组类型为："+assetTypeArray[i]+"的数据");
                    throw new RecordSetException("参数表"+tableName+"没有会计月份为:" + lastAccountMonth +
                          "；资产组类型为："+assetTypeArray[i]+"的数据");
                } else {
                    copyRecord(tableName, assetTypeArray[i], lastAccountMonth,
                               this.accountMonth);
                }
            }
        }
    }

    /**
     * Counts matching rows with the month and type written into the SQL as quoted literals, and
     * returns true for a count above zero. Closing the statement through rs.getStatement() also
     * closes the result set.
     */
    private boolean existsRecord(String tableName, String monthValue,
                                 String assetTypeValue) throws SQLException {
        String sql = "select count(*) from " + tableName +
                     " where AccountMonth='" + monthValue + "' and AssetsType='" +
                     assetTypeValue + "'";
        ResultSet rs = this.conn.createStatement().executeQuery(sql);
        int n = 0;
        if (rs.next()) {
            n = rs.getInt(1);
        }
        rs.getStatement().close();
        rs = null;
        return (n > 0 ? true : false);
    }

    /**
     * Copies source rows into the target month in a single INSERT ... SELECT, writing targetMonth
     * and assetTypeValue as constants. For example, with columns ACCOUNTMONTH, ASSETSTYPE, RATE
     * and LIMITSUM, the SQL is insert into T(AccountMonth,AssetsType,RATE,LIMITSUM) select
     * 'M2','A',RATE,LIMITSUM from T where AccountMonth='M1' and AssetsType='A'. getUpdateColumns
     * is called twice, and both calls read the same metadata, so the insert and select column
     * lists line up.
     */
    private void copyRecord(String tableName, String assetTypeValue,
                            String sourceMonth, String targetMonth) throws
        SQLException {
        String sql = "insert into " + tableName + "(AccountMonth,AssetsType," +
                     getUpdateColumns(tableName) + ")" + " select '" +
                     targetMonth + "','" + assetTypeValue + "'," +
                     getUpdateColumns(tableName) + " from " + tableName +
                     " where AccountMonth='" + sourceMonth + "'" +
                     " and AssetsType='" + assetTypeValue + "'";
        log.debug(sql);
        Statement stmt = this.conn.createStatement();
        stmt.execute(sql);
        stmt.close();
        log.info("参数表："+tableName+"；资产组类型:"+assetTypeValue+"，复制会计月份:"+sourceMonth+"的数据至会计月份:"+targetMonth);
    }

    /**
     * Splits keyColumns on each call. When keyColumns is null or empty, no column counts as a key.
     */
    private boolean isKey(String column) {
        boolean isK = false;
        if (this.keyColumns != null && this.keyColumns.length() > 0) {
            String[] keyArray = keyColumns.split(",");
            for (int i = 0; i < keyArray.length; i++) {
                if (column.toUpperCase().equals(keyArray[i].toUpperCase())) {
                    isK = true;
                    break;
                }
            }
        }
        return isK;
    }

    /**
     * Joins the non-key column names with commas and strips the leading comma with substring(1).
     * For columns ACCOUNTMONTH, ASSETSTYPE and RATE, the result is "RATE". If every column is a
     * key, it returns an empty string.
     */
    private String getUpdateColumns(String tableName) throws SQLException {
        String[] columns = getColumns(tableName);
        String cols = "";
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i < columns.length; i++) {
            if (!isKey(columns[i])) {
                result.append("," + columns[i]);
            }
        }
        if (result.length() > 0) {
            cols = result.substring(1);
        } else {
            cols = result.toString();
        }

        return cols;
    }

    /**
     * The where 1=2 filter returns no rows but still exposes result-set metadata. Names come back
     * in table order, read with JDBC's 1-based column index.
     */
    private String[] getColumns(String tableName) throws SQLException {
        String sql = "select * from " + tableName + " where 1=2";
        ResultSet rs = this.conn.createStatement().executeQuery(sql);
        ResultSetMetaData md = rs.getMetaData();
        String[] columnArray = new String[md.getColumnCount()];
        for (int i = 0; i < columnArray.length; i++) {
            columnArray[i] = md.getColumnName(i + 1);
        }
        rs.getStatement().close();
        rs = null;
        return columnArray;
    }

    /**
     * Pairs the i-th table with the i-th |-separated group. For example, table "P1,P2" with
     * asssetType "A,B|C" gives P1→"A,B" and P2→"C". It throws if either setting is null or empty.
     */
    private void mapAssetsType2Table() throws Exception{

        if(table!=null && table.length()>0){

            if(assetType!=null && assetType.length()>0){
        this.tables = table.split(",");
        assetsTypes = assetType.split("\\|");
        for(int i=0;i<tables.length;i++){
            map.put(tables[i],assetsTypes[i]);
        }
            }else{
                throw new Exception("请在task中配置资产组类型" + getClass().getName() + ".asssetType");
            }
        }else{
            throw new Exception("请在task中配置资产组类型" + getClass().getName() + ".table");
        }
    }


    /**
     * @return Returns the table.
     */
    public String getTable() {
        return table;
    }

    /**
     * @param table The table to set.
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * @return Returns the keyColumns.
     */
    public String getKeyColumns() {
        return keyColumns;
    }

    /**
     * @param keyColumns The keyColumns to set.
     */
    public void setKeyColumns(String keyColumns) {
        this.keyColumns = keyColumns;
    }

    /**
     * The accessor pair uses the triple-s name asssetType, matching the task property name in the
     * header comment, while the field is assetType.
     */
    public void setAsssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getAsssetType() {
        return assetType;
    }
}
