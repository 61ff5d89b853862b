/*
 * Copies generated HTML between the HtmlData column of AWE_ERPT_DATA and .htm files under the
 * configured work save path, in either direction. Both methods walk every row of the table and
 * build a file path from the row's SerialNo. Each one skips, rather than overwrites, data that
 * already exists on the target side, so both can be rerun. They return true on success, and return
 * false after logging on SQL or I/O errors.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;
import com.velvora.awe.control.model.ParameterUtil;
import com.velvora.awe.util.ASResultSet;
import com.velvora.awe.util.SqlObject;
import com.velvora.awe.util.Transaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * AWE_ERPT_DATA数据转换类
 * 在AWE_ERPT_DATA表HtmlData字段与htm文件之间转换数据
 * 
 **/
public class HtmlDataConvertor {
	
	//数据表(AWE_ERPT_DATA)
	private static final String sTable = "AWE_ERPT_DATA";
	
	 /**
	 * 将htm文件中的Html数据写入HtmlData字段
	 * @param Sqlca
	 * @return true 转换成功；false 转换失败
	 */
	public static boolean changeHtmlData2DB(FormatDocConfig config,Transaction Sqlca){
				
		// Opens a connection for the Transaction's database name. The connection, both statements
		// and the result set are closed automatically.
		try (Connection conn = ARE.getDBConnection(Sqlca.getDatabase());
				PreparedStatement ps1 = conn.prepareStatement("select SerialNo, HtmlData from AWE_ERPT_DATA");
				PreparedStatement ps2 = conn.prepareStatement("update AWE_ERPT_DATA set HtmlData = ? where SerialNo = ?")) {
			
			try(ResultSet rs = ps1.executeQuery();) {
				// With auto-commit off, every update made in the loop is committed together after
				// the last row.
				conn.setAutoCommit(false);
				while(rs.next() ){
					String sSerialNo = rs.getString("SerialNo");
					//判断HtmlData是否有值
					try(InputStream is = rs.getBinaryStream("HtmlData")){
						// Rows whose HtmlData already holds a byte are left untouched, so repeated
						// runs do not overwrite stored data; SQL NULL gives no stream.
						if(is != null && is.read() != -1){
							ARE.getLog(HtmlDataConvertor.class).debug("SerialNo=" + sSerialNo + "，HtmlData字段已有值");
							continue;
						}
					}
					// SerialNo needs at least eight characters, or substring throws an exception
					// that is not caught here. For example, "ABCDEFGH12" maps to
					// htmldata/ABCD/EF/GH/ABCDEFGH12.
					String sFilePath = config.getWorkDocSavePath()+File.separator+"htmldata"+File.separator+sSerialNo.substring(0,4)+File.separator+sSerialNo.substring(4,6)+File.separator+sSerialNo.substring(6,8)+File.separator+sSerialNo;
					// The path goes through filterFile before ".htm" is appended; a missing file
					// leaves the row unchanged.
					File file = new File(ParameterUtil.filterFile(sFilePath) + ".htm");
					if(!file.exists()){
						ARE.getLog(HtmlDataConvertor.class).debug("SerialNo=" + sSerialNo + "文件不存在");
						continue;
					}
					// The file is read with the configured charset and passed through getSafeHtml
					// before it is stored.
					String sHtml = FormatDocHelp.getHtmlString(file,config.getCharset());
					sHtml = ParameterUtil.getSafeHtml(sHtml);
					// Encoded with the charset used when reading the file.
					byte[] dataByte = sHtml.getBytes(config.getCharset());
					// The stream covers the whole byte array, and its length is given explicitly.
					ps2.setBinaryStream(1, new ByteArrayInputStream(dataByte, 0, dataByte.length), dataByte.length);
					ps2.setString(2, ParameterUtil.getSafeParamter(sSerialNo));
					ps2.executeUpdate();
				}
				// This single commit runs only after every row has been processed.
				conn.commit();
			}
			
			return true;
		}catch(SQLException | IOException e){
			ARE.getLog(HtmlDataConvertor.class).debug(e);
		} 
		return false;
	}
	
	/**
	 * 将HtmlData字段中的数据导出为htm文件
	 * @param config
	 * @param Sqlca
	 * @return
	 */
	public static boolean changeHtmlData2xml(FormatDocConfig config,Transaction Sqlca){
		try{
			// Reads through Sqlca's own result set, so no separate connection or commit is
			// involved.
			try(ASResultSet rs = Sqlca.getASResultSet(new SqlObject("select SerialNo, HtmlData from AWE_ERPT_DATA"))){
				while(rs.next() ){
					String sSerialNo = rs.getString("SerialNo");
					try(InputStream is = rs.getBinaryStream("HtmlData")){
						// Empty or NULL HtmlData rows are skipped.
						byte[] data = FormatDocHelp.getBytes(is);
						if(data.length == 0){
							ARE.getLog(HtmlDataConvertor.class).debug("SerialNo=" + sSerialNo + "，HtmlData值为空");
							continue;
						}
						// Uses the same ABCD/EF/GH folder layout as changeHtmlData2DB, but joins
						// with "/" and does not apply filterFile.
						String sFolder = config.getWorkDocSavePath()+"/htmldata/"+sSerialNo.substring(0,4)+"/"+sSerialNo.substring(4,6)+"/"+sSerialNo.substring(6,8);
						File file = new File(sFolder+"/"+sSerialNo+".htm");
						if(file.exists()){
							//不重复生产HtmlData文件
							ARE.getLog(HtmlDataConvertor.class).debug("HtmlData文件,SerialNo=" + sSerialNo+"已存在");
							continue;
						}
						// Creates the nested folders when they are missing.
						file.getParentFile().mkdirs();
						try(Writer fw = new OutputStreamWriter(new FileOutputStream(file), config.getCharset())){
				        	// The bytes are decoded and written back with the same configured
				        	// charset.
				        	fw.write(new String(data, config.getCharset()));
						}
					}
				}
				
				return true;
			}
		}catch(SQLException | IOException e){
			ARE.getLog(HtmlDataConvertor.class).debug(e);
		} 
		return false;
	}
}
