/*
 * Holds the web, HTTP and physical root paths, the work-document save directory, the save mode and
 * the character set for formatted documents. It is filled either from an HTTP request plus
 * application configuration, or directly from four given paths. The request constructor resolves
 * the save directory through the static getWorkDocSavePath and creates that directory if it is
 * missing.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.awe.Configure;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class FormatDocConfig implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String webRootPath;
	private String httpRootPath;
	private String physicalRootPath;
	private String workDocSavePath;
	/**
	 * Only the four-path constructor keeps this default; the request constructor replaces it with
	 * WorkDocSaveMode (default "disk") unless a configuration lookup throws first.
	 */
	private String saveMode = "Table";
	private String charset = "UTF-8";
	
	/**
	 * An empty WorkDocSavePath falls back to the user home's als/workdoc, and ARE tags are then
	 * replaced in whichever path was chosen, so the fallback is expanded too.
	 */
	public static String getWorkDocSavePath(Configure curConfig) throws Exception{
		String workDocSavePath = curConfig.getConfigure("WorkDocSavePath");
		if(StringX.isEmpty(workDocSavePath))
			workDocSavePath = System.getProperty("user.home")+"/als/workdoc";
		workDocSavePath = ARE.replaceARETags(workDocSavePath);
		return workDocSavePath;
	}

	public String getCharset() {
		return charset;
	}

	public String getSaveMode() {
		return saveMode;
	}

	public String getWebRootPath() {
		return webRootPath;
	}

	public void setWebRootPath(String webRootPath) {
		this.webRootPath = webRootPath;
	}

	public String getHttpRootPath() {
		return httpRootPath;
	}

	public void setHttpRootPath(String httpRootPath) {
		this.httpRootPath = httpRootPath;
	}

	public String getPhysicalRootPath() {
		return physicalRootPath;
	}

	public void setPhysicalRootPath(String physicalRootPath) {
		this.physicalRootPath = physicalRootPath;
	}

	public String getWorkDocSavePath() {
		return workDocSavePath;
	}

	public void setWorkDocSavePath(String workDocSavePath) {
		this.workDocSavePath = workDocSavePath;
	}

	public FormatDocConfig(HttpServletRequest request){
		this.webRootPath = request.getContextPath();
		String sScheme = "http";
		if("https".equals(request.getScheme())){
			sScheme = "https";
		}
		this.httpRootPath = request.getContextPath();
		this.physicalRootPath = request.getSession().getServletContext().getRealPath("");
		Configure curConfig = Configure.getInstance(request.getSession().getServletContext());
		try {
			this.workDocSavePath = getWorkDocSavePath(curConfig);
			this.saveMode = curConfig.getConfigure("WorkDocSaveMode","disk");
			charset = curConfig.getConfigure("CharacterEncoding","UTF-8");
			File fileSS = new File(workDocSavePath);
			if (!fileSS.exists()) {
				// A failed mkdirs is only logged; construction goes on with the path unchanged.
				if (!fileSS.mkdirs()) {
					ARE.getLog(getClass()).error("mkdirs["+workDocSavePath+"] failed");
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the mode or charset lookup, resets the path to the
			// home default without tag replacement or directory creation; saveMode and charset
			// keep whatever was set before the failure.
			this.workDocSavePath = System.getProperty("user.home")+"/als/workdoc";
			ARE.getLog(getClass()).warn("curConfig.getConfigure(\"WorkDocSavePath\")无法获得格式化报告保存路径，将使用默认的/als/workdoc");
		}
	}
	
	/**
	 * saveMode and charset keep their field defaults here, and no directory is created.
	 */
	public FormatDocConfig(String webRootPath,String httpRootPath,String physicalRootPath,String workDocSavePath) {
		this.webRootPath = webRootPath;
		this.httpRootPath = httpRootPath;
		this.physicalRootPath = physicalRootPath;
		this.workDocSavePath = workDocSavePath;
	}

}
