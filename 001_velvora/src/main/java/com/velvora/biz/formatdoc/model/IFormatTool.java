package com.velvora.biz.formatdoc.model;

import com.velvora.are.jbo.JBOException;
import com.velvora.context.ASUser;

/**
 * 文档生成工具，通过FormatToolManager获取
 * 
 */
public interface IFormatTool {
	/**
	 * 设置排除的DIR id(逗号分隔开的那些 DIR id们，主要是过滤ControlFilter)
	 * @param excludeDirIds
	 */
	public void setExcludeDirIds(String excludeDirIds);

	/**
	 * 新建报告(复制文档生成报告)
	 * 
	 * @param user
	 *            操作用户
	 * @param docid
	 *            rpt类型的文件
	 * @param objectNo
	 *            客户或授信项目或中心的的主键
	 * @param objectType
	 *            客户或授信项目或中心类型
	 * @return 是否生成成功
	 * @throws JBOException 
	 */
	public boolean newDocument(ASUser user, String docid, String objectNo, String objectType)
			throws JBOException;

	/**
	 * 刷新报告(根据docno刷新报告)此刷新会刷新，模板修改，数据填充及ControlFilter
	 * 
	 * @param user
	 *            操作用户
	 * @param docno
	 *            报告的缩写
	 * @param objectType
	 *            报告所属主对象类型(例如客户授信->CustomerList)
	 * @param objectNo
	 *            报告所属主对象码(当objectType=客户授信的时候则objectNo为客户的CustomerID)
	 * @return 刷新是否成功
	 */
	public boolean refreshDocument(ASUser user, String docno,
			String objectType, String objectNo);

	/**
	 * 刷新报告数据(根据docno刷新报告)此刷新包含ControlFilter
	 * 
	 * @param docNo
	 *            报告的缩写
	 * @param objectNo
	 *            报告所属主对象码(当objectType=客户授信的时候则objectNo为客户的CustomerID)
	 * @param objectType
	 *            报告所属主对象类型(例如客户授信->CustomerList)
	 * @param config
	 *            配置文件对象
	 * @return 刷新是否成功
	 */
	public boolean refreshDocumentData(String docNo, String objectNo,
			String objectType,FormatDocConfig config);
	
	/**
	 * 刷新报告数据(根据docno刷新报告)此刷新包含ControlFilter
	 * 
	 * @param docNo
	 *            报告的缩写
	 * @param objectNo
	 *            报告所属主对象码(当objectType=客户授信的时候则objectNo为客户的CustomerID)
	 * @param objectType
	 *            报告所属主对象类型(例如客户授信->CustomerList)
	 * @param config
	 *            配置文件对象
	 * @param locatesectionids 多个用";"分隔，例如:htzq01-a1-01;htzq01-a1-02
	 * @return 刷新是否成功
	 */
	public boolean refreshDocumentData(String docNo, String objectNo,
			String objectType,FormatDocConfig config,String locatesectionids);

	/**
	 * 查找指定的报告，并判断报告是否存在
	 * 
	 * @param user
	 *            操作用户
	 * @param docno
	 *            报告DocNo的编号
	 * @param objectType
	 *            报告所属主对象类型(例如客户授信->CustomerList)
	 * @param objectNo
	 *            报告所属主对象码(当objectType=客户授信的时候则objectNo为客户的CustomerID)
	 * @return 是否存在报告
	 */
	public boolean existDocument(ASUser user, String docno,
			String objectType, String objectNo) throws JBOException;

	/**
	 * 获得用户在文档（例如授信报告文档）中read权限的第一个DIR
	 * 
	 * @param user
	 *            用户
	 * @param docno
	 *            文档编号(例如授信报告的编号) (必填)
	 * @param objectType
	 *            报告所属主对象类型
	 * @param objectNo
	 *            报告所属主对象码
	 * @return 用户有查看的权限的DIR的ID
	 * @throws JBOException 
	 *             有异常
	 */
	public String getFirstNodeID(ASUser user, String docno, String objectType,
			String objectNo) throws JBOException;

	/**
	 * 删除授信过程中文档
	 * 
	 * @param docno
	 * @param objectType
	 * @param objectNo
	 * @throws JBOException 
	 */
	public void deleteDocument(String docno, String objectType, String objectNo)
			throws JBOException;

	/**
	 * 获取格式化报告的PDF文件地址
	 * 
	 * @param config
	 *            配置文件对象
	 * @param docid
	 *            rpt类型的文件
	 * @param objectNo
	 *            客户或授信项目或中心的的主键
	 * @param objectType
	 *            客户或授信项目或中心类型
	 * @return PDF文档的路径
	 * @throws Exception
	 */
	public String genPdf(FormatDocConfig config,String docid, String objectNo, String objectType) throws Exception;
	
	/**
	 * 生成报告
	 * 
	 * @param config
	 *            配置文件对象
	 * @param docid
	 *            rpt类型的文件
	 * @param user
	 *            操作用户
	 * @param objectNo
	 *            客户或授信项目或中心的的主键
	 * @param objectType
	 *            客户或授信项目或中心类型
	 * @param folderPath
	 * @throws JBOException 
	 */
	public String genDocument(FormatDocConfig config,String docid, ASUser user, String objectNo, String objectType,
			String folderPath) throws JBOException;
	
	/**
	 * 导出离线报告
	 * 
	 * @param config
	 *            配置文件对象
	 * @param docid
	 *            rpt类型的文件
	 * @param user
	 *            操作用户
	 * @param objectType
	 *            客户或授信项目或中心类型
	 * @param objectNo
	 *            客户或授信项目或中心的的主键
	 * @param folderPath
	 * @throws JBOException 
	 */
	public String exportOfflineDocument(FormatDocConfig config,String docid,
			ASUser user, String objectType, String objectNo,
			String folderPath) throws JBOException;
	
	/**
	 * 获得文档导出路径
	 * @param docid
	 * @param objectNo
	 * @param objectType
	 * @return
	 * @throws JBOException 
	 */
	public String getOfflineFilePath(String docid, String objectNo, String objectType) throws JBOException;
	
	/**
	 * 返回文档的路径（包含：路径、文档名）
	 * 
	 * @param docid 
	 * @param objectNo
	 * @param objectType
	 * @return 执行导出后的文件路径
	 */
	public String getFullFileName(String docid, String objectNo, String objectType) throws JBOException;
	
}
