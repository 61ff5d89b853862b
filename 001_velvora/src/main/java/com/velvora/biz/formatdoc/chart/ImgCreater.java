/*
 * Replaces each chart tag in an HTML string with an img tag whose src holds a Base64-encoded
 * image, drawn by the Drawable class named in the tag's className attribute. parseAllChartTag
 * finds the tags and hands each to parseChartTag, which copies the tag's attributes into the img
 * and calls createImageFile. createImageFile builds a folder from the document's IDs, gets a
 * configured Drawable from createDrawable and getDrawable, and writes the image file. A tag that
 * fails is logged and replaced by an error text, and the remaining tags are still processed.
 */
package com.velvora.biz.formatdoc.chart;

import com.velvora.are.ARE;
import com.velvora.are.security.MessageDigest;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.awe.util.HtmlUtils;
import com.velvora.biz.formatdoc.model.FormatDocData;
import com.velvora.biz.formatdoc.tagconvertor.HtmlTagHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgCreater {
	public static String parseAllChartTag(String webRootPath,
			                              String sBasePath,
			                              String html,
			                              FormatDocData formartDoc)
	{
		// Later paths are joined with '/', so platform separators are turned into '/' first.
		sBasePath = sBasePath.replace(File.separator.charAt(0), '/');		
		StringBuffer sb = new StringBuffer();
		// Matches '<', optional whitespace and "chart" in any letter case, then lazily runs to the
		// first '>'.
		Pattern pattern = Pattern.compile("<\\s*[Cc][Hh][Aa][Rr][Tt][\\w\\W]+?>");
		Matcher m = pattern.matcher(html);
		while (m.find())
		{			
			String v = m.group(0);		
			try
			{
				// quoteReplacement keeps any '$' or '\' in the generated tag literal instead of
				// reading it as a group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(parseChartTag(webRootPath,sBasePath,v,formartDoc)));
			}catch (RuntimeException | IOException e){
				ARE.getLog().error("插入图片错误:" + e.toString(),e);
				// Only this tag becomes the fixed error text, and the loop goes on to the next
				// match.
				m.appendReplacement(sb, "插入图片错误");
			}
		}
		// Copies the text after the last match, so HTML with no chart tag comes back unchanged.
		m.appendTail(sb);
		
		return sb.toString();
	}

	private static String parseChartTag(String webRootPath,
										String sBasePath,
										String chartTag,
										FormatDocData formartDoc) throws IOException
	{		
		HashMap<String, String> tagAttributes = HtmlTagHelp.getTagProperties(chartTag);
		Properties allAttributes = new Properties();

		if (tagAttributes == null) {
			// A tag whose attributes cannot be read is dropped from the output.
			return "";
		}
				
		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<img");

		Iterator<String> it = tagAttributes.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();

			// The original src is skipped because a generated Base64 src is appended after the
			// loop.
			if ((key != null) &&(!key.equalsIgnoreCase("src"))) {
				String value = tagAttributes.get(key);

				if (value != null) {
					// className 只用于生成图片，不写入 img 标签
					if (key.equalsIgnoreCase("className")) {
						allAttributes.put("className", value);
						continue;
					}
					
					// Width, height and title go both into the img tag and into the properties
					// used for drawing.
					if (key.equalsIgnoreCase("width")) {
						allAttributes.put("width", value);
					}

					if (key.equalsIgnoreCase("height")) {
						allAttributes.put("height", value);						
					}

					if (key.equalsIgnoreCase("title")) {
						allAttributes.put("title", value);						
					}					
					
					sbResult.append(" " + key + "=\"" + value.replace("\"", "&quot;") + "\"");
				} else {
					// A null value is written as an empty attribute.
					sbResult.append(" " + key + "=\"\"");
				}
			}
		}

		//图形插入到正文无需指定图片路径，图片内容以 Base64 写入 src
		String sImageFile = createImageFile(sBasePath, allAttributes,formartDoc);
		
		String sImageStr = HtmlUtils.encodeImageToBase64(ConfigurationSource.findSourceAsFile(sImageFile).getSourceUrl());
		sbResult.append(" src=\"" + sImageStr + "\"");
		sbResult.append(" />");

		return sbResult.toString();
	}

	private static String createImageFile(String sBasePath, Properties properties,FormatDocData formartDoc) throws IOException
	{
		// A record number shorter than six characters throws StringIndexOutOfBoundsException,
		// which parseAllChartTag catches.
		sBasePath += "/picture/"+formartDoc.getDocID()+"/"+formartDoc.getDirID()+"/"+formartDoc.getRecordObjectType()+"/"+formartDoc.getRecordObjectNo().substring(0, 6);
		
		File file = new File(sBasePath);
		if (!file.exists()) {
			// A failed mkdirs is only logged, and the file write below then fails with an
			// IOException.
			if (!file.mkdirs()) {
				ARE.getLog(ImgCreater.class).error("创建目录[" + sBasePath + "]失败");
			}
		}

		Drawable drawable = createDrawable(properties, formartDoc);

		// The same record number and className always give the same name, so redrawing overwrites
		// the earlier image.
		String sFileName = ".@"+formartDoc.getRecordObjectNo()+"_"+properties.getProperty("className");

		try
		{
			// The MD5 digest gives a fixed 32-character hex file name.
			sFileName = sBasePath + "/"+ MessageDigest.getDigestAsUpperHexString("MD5", sFileName)+ ".jpg";
		}catch (NoSuchAlgorithmException e){
			//计算 MD5 错误不影响处理
			sFileName = sBasePath + "/"+ sFileName+ ".jpg";
		}
		
		file = new File(sFileName);

		// Try-with-resources closes the stream even if createImage throws.
		try (FileOutputStream ous = new FileOutputStream(sFileName)) {
			drawable.createImage(ous);
			ous.flush();
		}

		return sFileName;
	}

	private static Drawable createDrawable(Properties properties, FormatDocData formartDoc)
			throws RuntimeException {
		int width = 100;
		int height = 100;
		String sWidth = properties.getProperty("width", "");
		String sHeigth = properties.getProperty("height", "");
		String sTitle = properties.getProperty("title", "");
		// A tag without className gives null here, and the resulting NullPointerException is
		// caught per tag.
		String sClassName = properties.get("className").toString();
		
		// Only all-digit values are parsed, so "120px" or an empty value keep the default of 100.
		if (sWidth.matches("^[0-9]+$")) {
			width = Integer.parseInt(sWidth);
		}

		if (sHeigth.matches("^[0-9]+$")) {
			height = Integer.parseInt(sHeigth);
		}

		Drawable drawable = getDrawable(sClassName);
		if (drawable == null) {
			throw new RuntimeException("无效的className:" + sClassName);
		}
		drawable.setWidth(width);
		drawable.setHeight(height);
		drawable.setTitle(sTitle);
		drawable.setFormartDoc(formartDoc);

		return drawable;
	}

	private static Drawable getDrawable(final String className) {
		try
		{
			// Loads without running static initialisers; those run when newInstance is called.
			Class<?> clazz = Class.forName(className, false, ImgCreater.class.getClassLoader());
			if (!Drawable.class.isAssignableFrom(clazz)) {
				ARE.getLog(ImgCreater.class).error("无法初始化类： " + className);
				return null;
			}
			// This needs an accessible no-argument constructor, otherwise null is returned and
			// createDrawable throws.
			return (Drawable) clazz.newInstance();
		}catch (ReflectiveOperationException e){
			ARE.getLog(ImgCreater.class).error("无法初始化类： " + className, e);
		}

		return null;
	}
}
