/*
 * Builds the client-side validation rules for one data-object form, keyed by the document id and
 * directory id joined with "@". getValidateRules queries the column-validator rows in use for that
 * key, joined with their validator definitions, and turns each row other than "Expression" into a
 * ValidateRule. The row's ten PARAM values are substituted into the message and expression
 * templates, and the rules are then sorted by sort number. The constructor fixes the key that the
 * query uses.
 */
package com.velvora.biz.formatdoc.model;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.ui.validator.SortBySortNo;
import com.velvora.awe.ui.validator.ValidateRule;
import com.velvora.awe.ui.validator.contextparser.DWContext;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * 获取页面的验证规则
 *
 */
public class FormatDocValidateRulesFactory {
	
	/**
	 * Query key matched against DONO; for example, docid "D1" and dirid "01" give "D1@01".
	 */
	private String dono;

	/** DWContext - DataWindow文件上下文 */
	private DWContext dwContext;
	
	
	/**
	 * 构造函数
	 * @param dwContext DataWindow文件上下文
	 */
	public FormatDocValidateRulesFactory(String docid,String dirid,DWContext dwContext){
		this.dono = docid+"@"+dirid;
		this.dwContext = dwContext;
	}
	
	/**数据对象表单验证参数个数 */
	private int paramLength = 10;
	
	/**
	 * 将参数拼成一个字符串
	 * @return
	 */
	private String getParams(){
		String sResult = "";
		// With paramLength 10 this yields ",dv.PARAM1" through ",dv.PARAM10". These columns must
		// stay in step with the PARAM1..PARAMn attributes read in doElseRegular.
		for (int i = 1;i<=paramLength;i++){
			sResult += ",dv.PARAM"+i;
		}
		
		return sResult;
	}
	
	/**
	 * 将数据数中的标题或参数进行替换
	 * @param str 字符串
	 * @param feild_title 字段标题
	 * @param params 参数数组
	 * @return
	 */
	private String getReplacedStr(String str,String feild_title,String[] params){
		
		// A null template becomes an empty string, so rule fields set through this method are
		// never null.
		if (str == null) return "";
		//标题替换
		str = str.replaceAll("\\{TITLE\\}", Matcher.quoteReplacement(feild_title));
		// With no params array, only the {TITLE} substitution is made.
		if (params == null)return str;
		for (int i = 1; i<=paramLength ;i++){
			// A null entry leaves its {PARAMi} placeholder in the text unchanged.
			if (params[i-1] != null){
				// Placeholder {PARAMi} takes params[i-1]; for example, "{PARAM2}" with params[1] =
				// "5" becomes "5". quoteReplacement keeps any $ or \ in a value literal.
				str = str.replaceAll("\\{PARAM"+i+"\\}",Matcher.quoteReplacement(params[i-1]));
			}
		}
		return str;
	}
	
	/**
	 * 获取页面验证字符串
	 * @return
	 */
	public Vector<ValidateRule> getValidateRules(){
		Vector<ValidateRule> vResult = new Vector<ValidateRule>();
		
		// doElseRegular adds to the vector it is given and returns that same vector.
		vResult = doElseRegular(vResult);
		
		// Sorts with SortBySortNo on the sortno that each rule took from its row position in the
		// query result.
		Collections.sort(vResult,new SortBySortNo());
		
		return vResult;
		
	}
	
	/**
	 * 生成几何对象以外的验证规则
	 * @param result
	 * @return
	 */
	private Vector<ValidateRule> doElseRegular(Vector<ValidateRule> result){
		
		try{
			BizObjectManager om = JBOFactory.getFactory().getManager("jbo.ui.system.DATAOBJECT_VALIDATE");
			
			// "o" is the manager's own DATAOBJECT_VALIDATE object, joined to the column rows on
			// VALIDATORNAME and limited to ISINUSE '1' and the DONO key.
			String sql = "select dv.COLNAME,dv.VALIDATORNAME"+this.getParams()
					+",o.VALIDATORTYPE,o.ERRMSG,o.CONTROLTO,o.REGULAR,o.CUSFUNCTION,o.COMPARETO,o.MINVALUE,o.MAXVALUE "
					+" from o,jbo.ui.system.DATAOBJECT_COL_VALIDATE dv"
					+" where dv.VALIDATORNAME = o.VALIDATORNAME and dv.ISINUSE = '1'"
					+" and dv.DONO = :dono ";
			
			BizObjectQuery q = om.createQuery(sql).setParameter("dono", this.dono);
			List<BizObject> bList = q.getResultList(false);
			
			for(int k = 0;k < bList.size();k ++){
				BizObject bo = bList.get(k);
				
				// Expression rows produce no rule, but they still consume an index k, so the sort
				// numbers can have gaps.
				if ("Expression".equals(bo.getAttribute("VALIDATORNAME").getString())){
					//几何对象验证此处不做处理
				}else{
					ValidateRule rule = null;
					
					//获取参数值
					String params[] = new String[this.paramLength];
					// Column PARAMi goes to params[i-1], matching the {PARAMi} lookup in
					// getReplacedStr.
					for (int i = 1;i<=this.paramLength;i++){
						params[i-1] = bo.getAttribute("PARAM"+i).getString();
					}
					
					rule = new ValidateRule();
					rule.setParams(params);
					// The name joins the validator and the column, for example "Required_AMOUNT".
					rule.setName(bo.getAttribute("VALIDATORNAME").getString() + "_"+bo.getAttribute("COLNAME").getString());
					rule.setType(bo.getAttribute("VALIDATORTYPE").getString());
					// The title is passed as an empty string, so {TITLE} is removed from every
					// template here.
					rule.setErrmsg(this.getReplacedStr(bo.getAttribute("ERRMSG").getString(), "", params));
					rule.setControlto(bo.getAttribute("COLNAME").getString());
					rule.setRegular(this.getReplacedStr(bo.getAttribute("REGULAR").getString(), "", params));
					rule.setFunction(this.getReplacedStr(bo.getAttribute("CUSFUNCTION").getString(), "", params));
					rule.setCompareto(this.getReplacedStr(bo.getAttribute("COMPARETO").getString(), "", params));
					rule.setMin(this.getReplacedStr(bo.getAttribute("MINVALUE").getString(), "", params));
					rule.setMax(this.getReplacedStr(bo.getAttribute("MAXVALUE").getString(), "", params));
					// The sort number is the row index as text; the third row gets "2".
					rule.setSortno(k+"");
					result.add(rule);
				}
			}
		}catch (JBOException e){
			// A JBOException is logged at debug level, and whatever rules were already added are
			// still returned.
			ARE.getLog(this.getClass()).debug("FormatDocValidateRulesFactory doElseRegular error!"+e.toString());
			e.printStackTrace();
		}
		
		
		return result;
		
	}
	
}
