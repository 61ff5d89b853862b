/*
 * Serves a flow designer. It reads and writes flow definitions held in the FLOW_CATALOG and
 * FLOW_MODEL business objects, and in a JSON model file that has an SVG picture beside it, and it
 * answers the editor with JSON strings. getModel returns the saved model file when there is one,
 * and otherwise rebuilds a canvas of nodes and sequence-flow edges from FLOW_MODEL rows. putModel
 * writes the editor's JSON and SVG back to disk, and saveToFlowModel reads that file again and
 * passes its "model" part to FlowActionExt to be stored. Other methods fill the editor's pick
 * lists, and getFlowImgBufs builds the data for a read-only flow picture showing the path that one
 * object's tasks took. Every method is static and no state is kept between calls.
 */
package com.velvora.biz.workflow.util;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.ql.Parser;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.biz.workflow.display.FlowDisplayUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FlowEditAction
{
    /**
     * Lists every FLOW_CATALOG row with only the five selected columns and no filter, encoded as
     * one JSON array, so retired flows (isInUse other than "1") are listed too.
     */
    public static String getAllFlows() throws JBOException
    {
        List<BizObject> boList = JBOFactory.createBizObjectQuery("jbo.sys.FLOW_CATALOG", "select flowNo, flowName, baseFlowNo, version, isInUse from O ").getResultList(false);
        return JsonEncoder.encode(boList);
    }

    /**
     * Deletes a flow's catalog row and all its model rows, then its model and SVG files. The reply
     * is a JSON object with status and message. A failure inside the try is logged, rolled back
     * and returned as status false with the exception text. Errors raised while creating the
     * transaction or the managers are thrown to the caller.
     */
    public static String delFlowModel(String modelId, File modelFile, File svgFile) throws JBOException
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("status", true);
        dataMap.put("message", "操作成功");
        
        // Both managers share this transaction, so the two deletes commit or roll back together.
        JBOTransaction tx = JBOFactory.createJBOTransaction();
        BizObjectManager fcManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_CATALOG");
        BizObjectManager fmManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_MODEL");
        
        try
        {
            fcManager.createQuery("delete from O where flowNo=:flowNo")
                .setParameter("flowNo", modelId).executeUpdate();
            fmManager.createQuery("delete from O where flowNo=:flowNo")
                .setParameter("flowNo", modelId).executeUpdate();
            
            // The commit comes before the file deletes. A file that cannot be deleted only logs a
            // warning and leaves the database deletion in place, and the reply still reports
            // success.
            tx.commit();
            
            // A file that does not exist is skipped without a warning, so a flow that was never
            // saved to disk is still deleted without error.
            if (modelFile.exists())
            {
                if(modelFile.delete() == false)
                    ARE.getLog(FlowEditAction.class).warn("delete["+modelFile.getAbsolutePath()+"] failed");
            }
            
            if(svgFile.exists())
            {
                if(svgFile.delete() == false)
                    ARE.getLog(FlowEditAction.class).warn("delete["+svgFile.getAbsolutePath()+"] failed");
            }
        }
        catch (Exception e)
        {
            ARE.getLog(FlowEditAction.class).error("删除流程模型出错", e);
            
            tx.rollback();
            
            dataMap.put("status", false);
            dataMap.put("message", "删除流程模型出错：" + e.toString());
        }
        
        return JsonEncoder.encode(dataMap);
    }
    
    /**
     * Creates a FLOW_CATALOG row from a JSON text holding flowNo, flowName, baseFlowNo, version,
     * initPhase and buttonSet. Status false comes back either when the flowNo is already taken or
     * when any step throws, and in that case the raw input and the error are folded into the
     * message. A null argument creates nothing and still reports success.
     */
    public static String newFlowModel(String flow)
    {
        Map<String, Object>m = new HashMap<String, Object>();
        m.put("status", true);
        m.put("message", "创建成功");
        try
        {
            if (flow != null)
            {
                Json flowJson = JsonDecoder.decode(flow);
                
                String flowNo = flowJson.getValue("flowNo").toString();
                // 检查流程唯一.
                BizObjectManager fcManager = JBOFactory.getBizObjectManager("jbo.sys.FLOW_CATALOG");
                // Only flowNo is selected, because the row is used just to test existence; a row
                // found under the same number stops the insert.
                BizObject existsBo = fcManager.createQuery("select flowNo from O where flowNo=:flowNo")
                    .setParameter("flowNo", flowNo)
                    .getSingleResult(false);
                if(existsBo != null)
                {
                    m.put("status", false);
                    m.put("message", "flowNo:" + flowNo + "流程已经存在");
                }
                else
                {
                    ARE.getLog(FlowEditAction.class).trace("开始创建流程:" + flow);
                    // 没有存在--创建将新流程插入数据库
                    BizObject fc = fcManager.newObject();
                    // The buttonSet value goes into METAFLOWNO, the column that getModel later
                    // reads as the flow's button set, and every new flow starts with isInUse "1".
                    fc.setAttributeValue("flowNo", flowNo)
                        .setAttributeValue("flowName", flowJson.getValue("flowName").toString())
                        .setAttributeValue("baseFlowNo", flowJson.getValue("baseFlowNo").toString()) // 基础流程
                        .setAttributeValue("version", flowJson.getValue("version").toString())       // 版本号
                        .setAttributeValue("initPhase", flowJson.getValue("initPhase").toString())   // 初始阶段
                        .setAttributeValue("METAFLOWNO", flowJson.getValue("buttonSet").toString())  
                        .setAttributeValue("isInUse", "1");
                    
                    // No transaction is passed to this manager, so the row is saved by itself,
                    // apart from the existence check above.
                    fcManager.saveObject(fc);                    
                }
            }
        }
        catch (Exception e)
        {
            m.put("status", false);
            m.put("message", "流程创建失败,数据："+flow+",错误："+e);
            ARE.getLog(FlowEditAction.class).error("流程创建失败,数据："+flow+",错误：", e);
        }
        return JsonEncoder.encode(m);
    }
    
    /**
     * 保存到流程模型
     * @param modelId
     * @param modelFile
     * @param saveType
     * @throws FileNotFoundException
     * @throws IOException
     * @throws AREException
     */
    public static String saveToFlowModel(String modelId, File modelFile, String saveType) throws FileNotFoundException, IOException, AREException
    {
        ARE.getLog(FlowEditAction.class).trace("---saveToFlowModel---");
        // readLine strips the line breaks, so the lines are joined without them, which leaves a
        // JSON text whose tokens are still separated by any other whitespace.
        String modelJson = "";
        // 读入数据
        try (FileInputStream fis = new FileInputStream(modelFile);
            BufferedReader bReader = new BufferedReader(new InputStreamReader(fis, "utf-8")))
        {
            String line = "";
            while ((line = bReader.readLine()) != null)
            {
                modelJson += line;
            }
        }
        
        // Only the "model" member of the file's JSON goes to genFlowModel, together with modelId
        // and saveType; the fixed ok reply is reached only when nothing was thrown, so any failure
        // reaches the caller as an exception instead.
        Json jsonObj = JsonDecoder.decode(modelJson);
        Json model = jsonObj.getJson("model");
        FlowActionExt fExt = new FlowActionExt();
        fExt.genFlowModel(modelId, model, saveType);
        
        return "{\"status\":\"ok\"}";
    }
    
    /**
     * Lists the CODE_CATALOG entries whose codeTypeTwo marks them as a button group, each as a
     * codeNo and codeName pair; a codeNo from here is what a flow stores as its button set.
     */
    public static String getButtonSets() throws JBOException
    {
        List list = new ArrayList();
        List<BizObject> boList = JBOFactory.createBizObjectQuery("jbo.sys.CODE_CATALOG", "select codeNo,codeName from O where codeTypeTwo='按钮组' ")
            .getResultList(false);
        for(BizObject code:boList)
        {
            String codeNo = code.getAttribute("codeNo").getString();
            String codeName = code.getAttribute("codeName").getString();
            Map<String, String> m = new HashMap<String,String>();
            m.put("codeNo", codeNo);
            m.put("codeName", codeName);
            list.add(m);            
        }
        
        return JsonEncoder.encode(list);
    }
    
    /**
     * Returns the buttons of the button set that the ApproveType code entry links to this flow, as
     * a JSON array of name, maker and ticked set to false. An unknown flowNo gives an empty
     * string, and a flow without a linked set gives an encoded empty list. The set is looked up
     * only in CODE_LIBRARY here, while getModel first tries the catalog's METAFLOWNO.
     */
    public static String getFlowButtons(String modelId) throws JBOException
    {
        String buttons = "";
        BizObject fcBo = JBOFactory.getBizObjectManager("jbo.sys.FLOW_CATALOG").createQuery("select * from O where flowNo=:flowNo").setParameter("flowNo", modelId).getSingleResult(false);
        if(fcBo!=null)
        {
            String buttonSet = "";
            //有可能是多个角色一个审批类型
            Parser.registerFunction("CONCAT");
            // attribute2 matches either when it equals the flowNo or when it contains ",flowNo"
            // once a comma is put in front of it. For flow F1 and attribute2 "F0,F1", the text
            // ",F0,F1" matches the pattern "%,F1%".
            BizObject buttonsetBo = JBOFactory.createBizObjectQuery("jbo.sys.CODE_LIBRARY", 
                    "select attribute5 from O where (attribute2=:flowNo or CONCAT(',',attribute2) like :flowNo2) and codeNo=:codeNo ")
                    .setParameter("flowNo", modelId)
                    .setParameter("flowNo2", "%,"+modelId+"%")
                    .setParameter("codeNo", "ApproveType")
                    .getSingleResult(false);
            if(buttonsetBo!=null)
            {
                buttonSet = buttonsetBo.getAttribute("attribute5").getString();
            }
            
            List list = new ArrayList();
            // Only in-use items of the set are listed, in sortNo order; itemNo becomes the button
            // name and itemName the label shown to the user.
            if(StringX.isEmpty(buttonSet) == false)
            {
                List<BizObject> boList = JBOFactory.createBizObjectQuery("jbo.sys.CODE_LIBRARY", "select * from O where codeNo=:codeNo and isInUse='1' order by sortNo ")
                        .setParameter("codeNo", buttonSet)
                        .getResultList(false);
                if(boList !=null && boList.size()>0)
                {
                    for(BizObject item:boList)
                    {
                        Map<String,Object> map = new HashMap<String, Object>();
                        String buttonName = item.getAttribute("itemNo").getString();
                        String buttonLabel = item.getAttribute("itemName").getString();
                        map.put("name", buttonName);
                        map.put("maker", buttonLabel);
                        // Every button comes back unticked, so the editor starts with no box
                        // checked.
                        map.put("ticked", false);
                        list.add(map);
                    }
                }
                
                
            }                      
            buttons = JsonEncoder.encode(list);
        }
        
        return buttons;
    }
    
    /**
     * Returns the in-use items of the OrgLevel code as id and name pairs in a JSON array; no order
     * is given to the query.
     */
    public static String getOrgLevels() throws JBOException
    {
        List<BizObject> boList = JBOFactory.createBizObjectQuery("jbo.sys.CODE_LIBRARY", "select * from O where codeNo=:codeNo and isInUse='1' ")
            .setParameter("codeNo", "OrgLevel")
            .getResultList(false);
        List roleList = new ArrayList();
        for(BizObject bo:boList)
        {
            Map<String, String>m = new HashMap<String,String>();
            m.put("id", bo.getAttribute("itemNo").getString());
            m.put("name", bo.getAttribute("itemName").getString());
            roleList.add(m);
        }
        return JsonEncoder.encode(roleList);
    }
    
    /**
     * Returns every ROLE_INFO row as id, name and ticked false, so a role picker opens with
     * nothing selected.
     */
    public static String getAllRoles() throws Exception
    {
        List<BizObject> boList = JBOFactory.createBizObjectQuery("jbo.sys.ROLE_INFO", "select * from O ").getResultList(false);
        List roleList = new ArrayList();
        for(BizObject bo:boList)
        {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", bo.getAttribute("ROLEID").getString());
            m.put("name", bo.getAttribute("ROLENAME").getString());
            m.put("ticked", false);
            roleList.add(m);
        }
        return JsonEncoder.encode(roleList);
    }
    
    /**
     * Lists every business object class the factory knows, by name with its label, each unticked,
     * for the editor to pick from.
     */
    public static String getAllJBOs() throws JBOException
    {
        JBOFactory factory = JBOFactory.getFactory();
        String[] jbos = factory.getClasses();
        List jboList = new ArrayList();
        for(String jbo:jbos)
        {
            Map<String, Object> jmap = new HashMap<String, Object>();
            jmap.put("name", jbo);
            jmap.put("label", factory.getClass(jbo).getLabel());
            jmap.put("ticked", false);
            jboList.add(jmap);
        }
        return JsonEncoder.encode(jboList);
    }
    
    /**
     * Builds the label and name pairs that an expression editor offers. First come placeholders
     * for the attributes of context objects, then callable methods read from CLASS_METHOD.
     * processContextParam holds entries separated by "@@", each written "alias@className". Null or
     * empty input skips the placeholders and returns only the methods.
     */
    public static String getJboOrClsMethods(String processContextParam) throws Exception
    {
        ArrayList<Map> list = new ArrayList<Map>();
        JBOFactory factory = JBOFactory.getFactory();
        
        String[] classes = factory.getClasses();
        List<String> classesList = new ArrayList<String>();
        //数据对象属性参数（流程上下文 以及上一节点判断结果） 比如  ${jbo.app.APPLICATION_CONTEXT.applysum}  还有上一节点的判断流向
        if(processContextParam!=null && processContextParam.length()>0)
        {
            ARE.getLog(FlowEditAction.class).trace("-------------------------"+processContextParam);
            String[] allJboObjStrs = processContextParam.split("@@");
            for(String jboObjStr:allJboObjStrs)
            {
                String[] objNameObjClass = jboObjStr.split("@");
                BizObjectClass bizCls = factory.getClass(objNameObjClass[1]);
                String clsLabel = bizCls.getLabel();
                DataElement[] elems = bizCls.getAttributes();
                for(DataElement de:elems)
                {
                    String _name = de.getName();
                    String _label = de.getLabel();
                    byte type = de.getType();
                    String _tempName = "${"+objNameObjClass[0]+"."+_name+"}"; //为数值型 则无需加引号
                    // INT, LONG and DOUBLE attributes are left unquoted so the expression treats them as numbers.
                    // Every other attribute type gets double quotes around the placeholder.
                    if(type!=DataElement.INT && type!=DataElement.LONG && type!=DataElement.DOUBLE){
                        _tempName = "\""+_tempName+"\"";
                    }
                    // The label shows the placeholder followed by the class label and attribute
                    // label, while the name is the placeholder alone; both are added for every
                    // attribute of the class.
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("label", _tempName+"--"+clsLabel+"."+_label);
                    map.put("name",_tempName);
                    list.add(map);                
                }
            }            
        }
        
        //固定参数
        //数据对象方法
        String[] fixStrings = new String[]{"ObjectType","ObjectNo","UserID","OrgID","PhaseOpinion1","SerialNo","FlowNo","PhaseType"};
        // Reads the methods registered under either of two class names; each row becomes one entry
        // whose name is a call expression starting with "!".
        List<BizObject> boList = JBOFactory.getBizObjectManager("jbo.sys.CLASS_METHOD")
                .createQuery("select * from O where className in (:name1,:name2) ")
                .setParameter("name1","审批流程").setParameter("name2","WorkFlowEngine")
                .getResultList(false);
        if(boList!=null && boList.size()>0)
        {
            for(BizObject bo:boList)
            {
                String cls = bo.getAttribute("className").getString();//审批流程
                String method = bo.getAttribute("methodName").getString();//String comitToPool(..)
                String methodArgs = bo.getAttribute("methodArgs").getString(); //eg. String ObjectType, String  ObjectNo, int SerialNo, String UserID, String OrgID, String Phase, String FlowNo
                String methodDescribe = bo.getAttribute("methodDescribe").getString();//将流转至下一流程段
                Map<String,String> map = new HashMap<String, String>();
                
                if(!StringX.isEmpty(methodArgs))  //将具体的参数值转换为约定的字符串以便后期可直接执行方法
                {
                    
                    ArrayList<String> results = new ArrayList<String>();
                    // Each argument is expected as "Type Name". A name that matches one of
                    // fixStrings, ignoring case, is replaced by "#" and the fixed spelling; any
                    // other name is kept as written. For "String objecttype, int SerialNo, String
                    // Phase" the result is "#ObjectType,#SerialNo,Phase".
                    for(String arg:methodArgs.split(","))
                    {
                        String[] arr = arg.trim().split("\\s+");//eg. String FlowNo
                        // An argument without both a type and a name empties the results and
                        // stops. The rebuild below is then skipped, and methodArgs keeps its
                        // stored text unchanged.
                        if(arr.length<2){results.clear();break;}
                        
                        String tobeReplaced = arr[1];
                        boolean b = false;
                        for(String fix:fixStrings)
                        {
                            if(fix.equalsIgnoreCase(tobeReplaced)){
                                results.add("#"+fix);b = true;break;
                            }
                        }
                        if(!b){results.add(tobeReplaced);}
                        
                    }
                    
                    if(results!=null && results.size()>0)
                    {
                        // The converted names are joined with commas and no spaces, in their
                        // original order.
                        methodArgs = "";
                        
                        int size=results.size();
                        for(int i=0;i<size;i++)
                        {
                            methodArgs += results.get(i);
                            if(i<size-1)methodArgs+=",";
                        }
                    }
                }
                
                // The call expression is the default label. A description replaces it only when it
                // is not blank and does not start with "jbo.". The name always stays the
                // expression, so the description changes only what is displayed.
                String label = "!"+cls+"."+method+"("+methodArgs+")";
                if(methodDescribe!=null && methodDescribe.trim().length()>0 && !methodDescribe.startsWith("jbo."))
                    label = methodDescribe;
                map.put("label", label);
                map.put("name", "!"+cls+"."+method+"("+methodArgs+")");
                list.add(map);
            }
        }
        
        ARE.getLog(FlowEditAction.class).trace("----classMethods----" + JsonEncoder.encode(list));
        return JsonEncoder.encode(list);
    }
   
    /**
     * Returns the saved model file's text unchanged when the file exists. Otherwise it builds the
     * editor JSON from the database: an empty canvas for an unknown flow, or one node per
     * FLOW_MODEL row with edges taken from the postScript texts.
     */
    public static String getModel(File modelFile, String modelId) throws Exception
    {
        // modelFile文件存不存在.
        if (modelFile.exists())
        {
            // 存在 读取.json的数据直接读取文件的数据
            StringBuffer sb = new StringBuffer();
            // Lines are appended without their breaks, as in saveToFlowModel, and the text is
            // returned without being parsed.
            try (
                FileInputStream fis = new FileInputStream(modelFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8")))
            {
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
            }
            return sb.toString();
        }
        
        // 不存在--数据库读取 
        BizObject fc = JBOFactory.getBizObjectManager("jbo.sys.FLOW_CATALOG")
            .createQuery("select * from O where flowNo=:flowNo ")
            .setParameter("flowNo", modelId)
            .getSingleResult(false);
        // With no catalog row, a blank skeleton is returned: the name and modelId are empty and
        // the canvas has an empty process_id and no shapes, so the editor opens an empty diagram.
        if (fc == null)
        {
            //没有这个数据 给个空的返回
            Map<String, Object> flowMap = new HashMap<String, Object>();
            Map<String, Object> modelMap = new HashMap<String, Object>();
            Map<String, Object> stenMap = new HashMap<String, Object>();
            Map<String, Object> props = new HashMap<String, Object>();
            stenMap.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#");
            props.put("process_id", "");
            modelMap.put("id", "canvas");
            modelMap.put("resourceId", "canvas");
            modelMap.put("stencilset", stenMap);
            modelMap.put("properties", props);
            flowMap.put("name", "");
            flowMap.put("revision", "");
            flowMap.put("description", "");
            flowMap.put("modelId", "");
            flowMap.put("model", modelMap);
            
            return JsonEncoder.encode(flowMap);
        }
        else
        {
            Map<String, Object> flowMap = new HashMap<String, Object>();
            Map<String, Object> modelMap = new HashMap<String, Object>();
            Map<String, Object> stenMap = new HashMap<String, Object>();
            Map<String, Object> props = new HashMap<String, Object>();
            stenMap.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#");
            props.put("process_id", fc.getAttribute("flowNo").getString());
            props.put("name", fc.getAttribute("flowName").getString());
            modelMap.put("id", "canvas");
            modelMap.put("resourceId", "canvas");
            modelMap.put("stencilset", stenMap);
            modelMap.put("properties", props);
            flowMap.put("name", fc.getAttribute("flowName").getString());
            flowMap.put("revision", fc.getAttribute("VERSION").getString());
            flowMap.put("description", "");
            flowMap.put("modelId", modelId);
            // The canvas always spans 1200 by 1000 from the origin, whatever the node coordinates
            // are.
            Map<String, Object> bounds = new HashMap<String, Object>();
            Map<String, Object> upperLeft = new HashMap<String, Object>();
            Map<String, Object> lowerRight = new HashMap<String, Object>();
            upperLeft.put("x", 0);
            upperLeft.put("y", 0);
            lowerRight.put("x", 1200);
            lowerRight.put("y", 1000);
            bounds.put("upperLeft", upperLeft);
            bounds.put("lowerRight", lowerRight);
            modelMap.put("bounds", bounds);
            List<Map> childShapes = new ArrayList<Map>();
            
            List<BizObject> fmList = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL")
                .createQuery("select * from O where flowNo=:flowNo ")
                .setParameter("flowNo", modelId).getResultList(false);
            
            // 开始点和节点连线
            BizObjectQuery beginEndPointQuery = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL").createQuery("select O.phaseNo from O where flowNo=:flowNo and postScript is not null and (postScript like :phaseNo1 or postScript like :phaseNo2 or postScript like :phaseNo3 or postScript like :phaseNo4) ").setParameter("flowNo", modelId);
            
            // 所有节点
            Map<String, Object> nodeMap = new HashMap<String, Object>();
            // 所有步骤有区分步骤间的联线
            Map<String, Set> connMap = new HashMap<String, Set>();
            // Each FLOW_MODEL row becomes one node. The query prepared above is reused for every
            // node with new parameter values, and it finds the phases whose postScript names the
            // current phase.
            for (BizObject fm : fmList)
            {
                String phaseNo = fm.getAttribute("phaseNo").getString();
                String phaseName = fm.getAttribute("phaseName").getString();
                String postScript = fm.getAttribute("postScript").getString();
                
                String str_x = fm.getAttribute("XCOORDINATE").getString();
                String str_y = fm.getAttribute("YCOORDINATE").getString();
                
                // 每个节点属性
                int x = StringX.isEmpty(str_x) ? 0 : Double.valueOf(str_x).intValue();
                // A coordinate may be stored with a fraction and is cut to an int; "120.7" becomes
                // 120, and an empty value becomes 0.
                int y = StringX.isEmpty(str_y) ? 0 : Double.valueOf(str_y).intValue();
                Map<String, Object> tempNode = new HashMap<String, Object>();
                Map<String, Object> _properties = new HashMap<String, Object>();
                Map<String, Object> _stencil = new HashMap<String, Object>();
                Map<String, Object> _bounds = new HashMap<String, Object>();
                Map<String, Object> _upperLeft = new HashMap<String, Object>();
                Map<String, Object> _lowerRight = new HashMap<String, Object>();
                List<Map> _outgoing = new ArrayList<Map>();
                tempNode.put("outgoing", _outgoing);
                List _childShapes = new ArrayList();
                tempNode.put("childShapes", _childShapes);
                // The resourceId is modelId, a dash and phaseNo, for example "F1-0020". The edges
                // built later point at nodes through this exact form.
                tempNode.put("resourceId", modelId + "-" + fm.getAttribute("phaseNo").getString());
                _properties.put("overrideid", phaseNo);
                _properties.put("name", phaseName);
                _properties.put("documentation", "");
                _properties.put("multiinstance_type", "None");
                _properties.put("isforcompensation", "false");
                
                //未办、已办按钮
                String undos = fm.getAttribute("attribute1").getString();//未办
                String dones = fm.getAttribute("attribute2").getString();//已办
                // The designer stores NULL for a phase without buttons.
                if (undos == null) undos = "";
                if (dones == null) dones = "";
                // The stored lists are comma-separated item numbers; "A,B" becomes [A, B], and
                // contains() below checks each button's itemNo against them.
                List undoList = Arrays.asList( undos.split(","));//未办
                List doneList = Arrays.asList(dones.split(","));//已办
                
                //当前流程的按钮组
                String buttonset = fc.getAttribute("METAFLOWNO").getString();
                // The button set depends only on the catalog row and modelId, so it resolves the
                // same way for every node of the flow.
                BizObjectManager codeLibManager = JBOFactory.getBizObjectManager("jbo.sys.CODE_LIBRARY");
                
                // When the catalog row has no button set, it is looked up from CODE_LIBRARY.
                // Attribute2 there may hold several flow numbers separated by commas; a leading
                // comma is added so that a match anywhere in the list finds this one.
                if(StringX.isEmpty(buttonset))
                {
                    //有可能是多个角色一个审批类型
                    Parser.registerFunction("CONCAT");
                    BizObject buttonsetBo = codeLibManager.createQuery("select attribute5 from O where attribute2=:flowNo or CONCAT(',',attribute2) like :flowNo2 ")
                        .setParameter("flowNo", modelId)
                        .setParameter("flowNo2", "%,"+modelId+"%")
                        .getSingleResult(false);
                    if(buttonsetBo!=null)
                    {
                        buttonset = buttonsetBo.getAttribute("attribute5").getString();
                    }
                }
                
                // When a set is found, every item of it is read, without the isInUse filter that
                // getFlowButtons applies. Each item goes into the undo list, the done list or
                // both, depending on the phase's lists. The same map object can sit in both lists,
                // and all are ticked.
                if(!StringX.isEmpty(buttonset))
                {
                    //未办、已办
                    List<Map> undoButtons = new ArrayList<Map>();
                    List<Map> doneButtons = new ArrayList<Map>();
                    List<BizObject> buttons = codeLibManager.createQuery("select itemno,itemname from O where codeNo=:codeNo ")
                        .setParameter("codeNo", buttonset)
                        .getResultList(false);
                    
                    for(BizObject bt:buttons)
                    {
                        String itemNo = bt.getAttribute("itemNo").getString();
                        String itemName = bt.getAttribute("itemName").getString();
                        Map<String,Object> temp = new HashMap<String, Object>();
                        temp.put("name", itemNo);
                        temp.put("maker", itemName);
                        temp.put("ticked", true); //回显控制按钮复选框选中状态
                        //未办
                        if(undoList.contains(itemNo))
                        {
                            undoButtons.add(temp);
                        }
                        //已办
                        if(doneList.contains(itemNo))
                        {
                            doneButtons.add(temp);
                        }
                    }
                    
                    //已办 未办按钮回显
                    Map<String,Object> flowbuttons = new HashMap<String, Object>();
                    flowbuttons.put("undoButtons", undoButtons);
                    flowbuttons.put("doneButtons", doneButtons);
                    _properties.put("flowbuttons", flowbuttons);
                }
                
                tempNode.put("properties", _properties);
                // end type
                if ("1000".equals(phaseNo))
                {
                    // Phase 1000 is drawn as a plain end event, phase 8000 as a cancel end event,
                    // and every other phase as a user task; no start event is made here.
                    _stencil.put("id", "EndNoneEvent");
                }
                else if("8000".equals(phaseNo))
                {
                    _stencil.put("id", "EndCancelEvent");
                }
                else
                {
                    _stencil.put("id", "UserTask");
                }
                tempNode.put("stencil", _stencil);
                
                // x,y
                _upperLeft.put("x", x);
                _upperLeft.put("y", y);
                _bounds.put("upperLeft", _upperLeft);
                // End events are drawn 28 by 28 and tasks 100 by 80. A task at (200, 100) gets the
                // lower right corner (300, 180), and an end event there gets (228, 128).
                if ("1000".equals(phaseNo) || "8000".equals(phaseNo))
                {
                    _lowerRight.put("x", x + 28);
                    _lowerRight.put("y", y + 28);
                }
                else
                {
                    _lowerRight.put("x", x + 100);
                    _lowerRight.put("y", y + 80);
                }
                _bounds.put("lowerRight", _lowerRight);
                tempNode.put("bounds", _bounds);
                
                // 开始点和节点连线
                List<BizObject> phases = beginEndPointQuery.setParameter("phaseNo1", "%'" +phaseNo + "'%").setParameter("phaseNo2", "%\""+phaseNo+"\"%").setParameter("phaseNo3", "%;"+phaseNo+"%").setParameter("phaseNo4", "%"+phaseNo+";%").getResultList(false);
                // For phase 0020, a postScript matches when it holds '0020', "0020", ";0020" or
                // "0020;". Each matching row's phaseNo is a predecessor, and because connMap keeps
                // a set for each one, a phase named several times in one script still yields one
                // edge.
                for (BizObject phase : phases)
                {
                    String prePhaseNo = phase.getAttribute("phaseNo").getString();
                    if (!connMap.containsKey(prePhaseNo))
                    {
                        connMap.put(prePhaseNo, new HashSet());
                    }
                    connMap.get(prePhaseNo).add(phaseNo);
                }
                
                // Nodes go into childShapes first; edges are added only after all nodes are known,
                // because each edge needs both end nodes from nodeMap.
                childShapes.add(tempNode);
                nodeMap.put(phaseNo, tempNode);
            }
            
            // connMap有数据 解析 数据进入json
            for (String pre : connMap.keySet())
            {
                // Predecessors come from this flow's own FLOW_MODEL rows, which are the same rows
                // that filled nodeMap, so the lookup finds the node whose outgoing list receives
                // the edge reference.
                Map tempN = (Map) nodeMap.get(pre);
                List<Map> _outGo = (List) tempN.get("outgoing");
                Set<String> set = connMap.get(pre);
                for (String nextNo : set)
                {
                    // The same resourceId is written here and on the connection below; the
                    // editor links a node to its outgoing edge by that shared id. For flow F1 and
                    // the edge 0010 to 0020 it is "F1-0010_F1-0020".
                    Map<String, String> out = new HashMap<String, String>();
                    out.put("resourceId", modelId + "-" + pre + "_" + modelId + "-" + nextNo);
                    _outGo.add(out);
                    // 连线
                    Map<String, Object> conn = new HashMap<String, Object>();
                    conn.put("resourceId", modelId + "-" + pre + "_" + modelId + "-" + nextNo);
                    Map<String, Object> _stencil = new HashMap<String, Object>();
                    _stencil.put("id", "SequenceFlow");
                    conn.put("stencil", _stencil);
                    Map<String, Object> _target = new HashMap<String, Object>();
                    _target.put("resourceId", modelId + "-" + nextNo);
                    conn.put("target", _target);
                    List<Map<String, Object>> _outgoing = new ArrayList<Map<String, Object>>();
                    Map<String, Object> _out = new HashMap<String, Object>();
                    _out.put("resourceId", modelId + "-" + nextNo);
                    _outgoing.add(_out);
                    conn.put("outgoing", _outgoing);
                    Map<String, Object> _properties = new HashMap<String, Object>();
                    _properties.put("overrideid", "");
                    _properties.put("name", "");
                    _properties.put("defaultflow", "");
                    _properties.put("conditionsequenceflow", "");
                    _properties.put("executionlisteners", "");
                    _properties.put("documentation", "");
                    _properties.put("showdiamondmarker", false);
                    conn.put("properties", _properties);
                    List<Object> _childShapes = new ArrayList<Object>();
                    conn.put("childShapes", _childShapes);
                    // _bounds
                    Map<String, Map<String, Object>> _bounds = new HashMap<String, Map<String, Object>>();
                    Map<String, Object> _lowerRight = new HashMap<String, Object>();
                    Map<String, Object> _upperLeft = new HashMap<String, Object>();
                    
                    Map preNode = (Map) nodeMap.get(pre);
                    Map nextNode = (Map) nodeMap.get(nextNo);
                    Map<String, Map<String, Object>> pre_bounds = (Map) preNode.get("bounds");
                    Map<String, Map<String, Object>> next_bounds = (Map) nextNode.get("bounds");
                    // The coordinates were stored as int values in the node bounds, so they are
                    // cast back to Integer to position the edge.
                    Integer preNode_x = (Integer) pre_bounds.get("upperLeft").get("x");
                    Integer preNode_y = (Integer) pre_bounds.get("upperLeft").get("y");
                    Integer nextNode_x = (Integer) next_bounds.get("upperLeft").get("x");
                    Integer nextNode_y = (Integer) next_bounds.get("upperLeft").get("y");
                    
                    // The edge starts at the predecessor's centre, figured with the task size: 100
                    // / 2 = 50 and 80 / 2 = 40, so a node at (200, 100) starts the line at (250,
                    // 140). The task size is used even when the predecessor is itself an end
                    // event.
                    _upperLeft.put("x", preNode_x + 100 / 2);
                    _upperLeft.put("y", preNode_y + 80 / 2);
                    
                    // 结束点的线
                    if ("EndNoneEvent,EndCancelEvent".contains((String) ((Map) nextNode.get("stencil")).get("id")))
                    {
                        // The end point of the line is the centre of the 28 by 28 end event,
                        // 28 / 2 = 14 both ways. A target at (500, 100) gives (514, 114).
                        _lowerRight.put("x", nextNode_x + 28 / 2);
                        _lowerRight.put("y", nextNode_y + 28 / 2);
                    }
                    else
                    {
                        _lowerRight.put("x", nextNode_x + 100 / 2);
                        _lowerRight.put("y", nextNode_y + 80 / 2);
                    }
                    
                    _bounds.put("upperLeft", _upperLeft);
                    _bounds.put("lowerRight", _lowerRight);
                    conn.put("bounds", _bounds);
                    List<Map> _dockers = new ArrayList<Map>();
                    Map<String, Object> _d1 = new HashMap<String, Object>();
                    Map<String, Object> _d2 = new HashMap<String, Object>();
                    // Dockers are offsets inside the source and target shapes. The first is always
                    // the task centre (50, 40); the second is (14, 14) for an end event target and
                    // (50, 40) for any other target.
                    _d1.put("x", 100 / 2);
                    _d1.put("y", 80 / 2);
                    
                    // 结束点的线
                    if ("EndNoneEvent,EndCancelEvent".contains((String) ((Map) nextNode.get("stencil")).get("id")))
                    {
                        _d2.put("x", 28 / 2);
                        _d2.put("y", 28 / 2);
                    }
                    else
                    {
                        _d2.put("x", 100 / 2);
                        _d2.put("y", 80 / 2);
                    }
                    
                    _dockers.add(_d1);
                    _dockers.add(_d2);
                    
                    conn.put("dockers", _dockers);
                    // 这个连线放存储放连线list里
                    childShapes.add(conn);
                }
            }
            // The canvas lists every node before every edge, as added above.
            modelMap.put("childShapes", childShapes);
            flowMap.put("model", modelMap);
            String flowStr = JsonEncoder.encode(flowMap);
            ARE.getLog(FlowEditAction.class).trace("----flowJson----" + flowStr);
            return flowStr;
        }
    }
    
    /**
     * Writes the editor's JSON into the model file and the SVG text into the SVG file, both as
     * UTF-8, replacing what was there. The JSON is written first, so an exception there leaves the
     * SVG file untouched.
     */
    public static void putModel(String modelId, File modelFile, File svgFile, String jsonStr, String flowSvgXml) throws Exception
    {
        ARE.getLog(FlowEditAction.class).trace("----putModel----");
        if (!modelFile.exists())
        {
            modelFile.createNewFile();
        }

        try (
            FileOutputStream fos = new FileOutputStream(modelFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")))
        {
            writer.write(jsonStr);
            writer.flush();
            writer.close();
        }

        if (!svgFile.exists())
        {
            svgFile.createNewFile();
        }

        try (
            FileOutputStream fos = new FileOutputStream(svgFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")))
        {
            writer.write(flowSvgXml);
            writer.flush();
            writer.close();
        }
    }
    
    /**
     * 通过json生成的流程例图数据，回显节点信息tips
     * @param flowNo
     * @param objectType
     * @param objectNo
     * @return
     * @throws Exception 
     */
    public static List<String> getFlowImgBufs(String flowNo, String objectType, String objectNo) throws Exception{
        // Returns four strings for a flow picture: a JSON map of nodes keyed by phaseNo, a JSON
        // array of connection strings, a JSON array of the connections the object actually took,
        // and the current phaseNo. A stored nodeType that is empty or not in this list is shown as
        // TASK.
        String[] AllTypes = new String[]{"START","END","ENDR","SUPPLY","TASK","DISTRIBUTE","MEETING","FORK","JOIN","FORK&POOL","POOL"};
        List<String> AllTypeList = Arrays.asList(AllTypes);
        Map<String,Map<String,Object>> nodesMap = new HashMap<String,Map<String,Object>>();
        List<String> connsList = new ArrayList<String>();
        
        //所有节点和连线
        List<BizObject> modelList = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL")
                .createQuery("select * from O where flowNo=:flowNo order by phaseNo ")
                .setParameter("flowNo", flowNo).getResultList(false);

        // 开始点和节点连线
        BizObjectQuery beginEndPointQuery = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL")
                .createQuery("select O.phaseNo,O.choicescript,O.postscript,flowPhaseContext from O where flowNo=:flowNo and postScript is not null and (postScript like :phaseNo1 or postScript like :phaseNo2 or postScript like :phaseNo3 or postScript like :phaseNo4) ").setParameter("flowNo", flowNo);

        for(BizObject bo:modelList){
            String _phaseNo = bo.getAttribute("phaseNo").getString();
            String _phaseName = bo.getAttribute("phaseName").getString();
            String _nodeType = bo.getAttribute("nodeType").getString();
            // Fixed phase numbers override the stored type: 0010 is START, 1000 END, 8000 ENDR and
            // 3000 SUPPLY, and they are checked before the list lookup.
            if ("0010".equals(_phaseNo))
            {
                _nodeType = "START";
            }
            else if ("1000".equals(_phaseNo))
            {
                _nodeType = "END";
            }
            else if ("8000".equals(_phaseNo))
            {
                _nodeType = "ENDR";
            }
            else if ("3000".equals(_phaseNo))
            {
                _nodeType = "SUPPLY";
            }
            else if (StringX.isEmpty(_nodeType) || !AllTypeList.contains(_nodeType))
            {
                _nodeType = "TASK";
            }
            
            int _x = bo.getAttribute("XCOORDINATE").getInt();
            int _y =  bo.getAttribute("YCOORDINATE").getInt();
            
            // 加上泳道的x轴坐标为实际坐标
            // 一个stage里 会有多个节点,多个节点共用一个lane 
            int laneX = 0;
            String swimLane = bo.getAttribute("swimLane").getString();
            if(!StringX.isEmpty(swimLane)){
                // The swim lane's x offset is the first comma-separated value of laneConstraint,
                // and when several rows share the LaneNo the last one read wins. For
                // "300,0,200,600" with a node x of 50, the node is placed at 350.
                List<BizObject> laneList = JBOFactory.getBizObjectManager("jbo.sys.FLOW_SWIMLANE").createQuery("Select * From O  Where LaneNo = :LaneNo").setParameter("LaneNo", swimLane).getResultList(false);
                
                for(BizObject lane:laneList){
                    String laneConstraint = lane.getAttribute("laneConstraint").getString().split(",")[0];
                    laneX = Integer.valueOf(laneConstraint);
                }
            }
            
            //组装节点数据
            Map<String,Object> nodeAttrMap = new HashMap<String,Object>();
            nodeAttrMap.put("x", _x+laneX);
            nodeAttrMap.put("y", _y);
            nodeAttrMap.put("nodeType",_nodeType);
            nodeAttrMap.put("phaseNo", _phaseNo);
            nodeAttrMap.put("phaseName", _phaseName);
            nodesMap.put(_phaseNo, nodeAttrMap);
            
            //组装连线数据
            List<BizObject> prePhases = beginEndPointQuery.setParameter("phaseNo1", "%'" +_phaseNo + "'%").setParameter("phaseNo2", "%\""+_phaseNo+"\"%").setParameter("phaseNo3", "%;"+_phaseNo+"%").setParameter("phaseNo4", "%"+_phaseNo+";%").getResultList(false);
            // Each connection string is "prePhase-phase-hover", for example "0010-0020-" followed
            // by the hover text that FlowDisplayUtils builds from the predecessor's choice script,
            // post script and context.
            for(BizObject prePhaseBo:prePhases){
                String prePhaseNo = prePhaseBo.getAttribute("phaseNo").getString();

                // 拼接返回
                String post = prePhaseBo.getAttribute("postscript").getString();
                String choice = prePhaseBo.getAttribute("choicescript").getString();
                String flowPhaseContext = prePhaseBo.getAttribute("flowPhaseContext").getString();
                
                String coonsHover = FlowDisplayUtils.getCoonsHover(prePhaseNo, _phaseNo, choice, post, flowPhaseContext);
                connsList.add(prePhaseNo+"-"+_phaseNo+"-"+coonsHover);
            }
        }
        
        //所有完成步骤(按照流程的顺序排序)
        List<BizObject> ftBoList = JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK")
                .createQuery("select O.userName,O.beginTime,O.endTime, O.serialNo,O.relativeSerialNo,O.phaseNo, FM.nodeType from O,jbo.sys.FLOW_MODEL FM where O.flowNo=:flowNo and O.objectType=:objectType and O.objectNo=:objectNo  and O.flowNo=FM.flowNo and O.phaseNo=FM.phaseNo and (O.flowState not in('INPOOL') or O.flowState is null ) order by O.serialNo ")
                .setParameter("flowNo", flowNo)
                .setParameter("objectType", objectType)
                .setParameter("objectNo", objectNo)
                .getResultList(false);
        
        //返回 同一phase 的 上一阶段的phase
        TreeMap<String,String> ftMap = new TreeMap<String,String>();//按照key值的升序排序
        String curPhaseNo = "";
        // The task list holds this object's tasks in this flow, ordered by serialNo and joined to
        // FLOW_MODEL for the node type; tasks in state INPOOL are left out, while a null state is
        // kept.
        int size = ftBoList.size();
        for(int i =0;i<size;i++)
        {
            // Each task adds "userName,beginTime,endTime" to its phase's tips list, so a phase
            // handled by several users, or visited more than once, shows one line per task.
            BizObject ftBo = ftBoList.get(i);
            String userName= ftBo.getAttribute("userName").getString();
            String beginTime = ftBo.getAttribute("beginTime").getString();
            String endTime = ftBo.getAttribute("endTime").getString();
            String relativeSerialNo = ftBo.getAttribute("relativeSerialNo").getString();
            String tempPhaseNo = ftBo.getAttribute("phaseNo").getString();
            String undoFlag = ftBo.getAttribute("nodeType").getString();
            
            // Each value holds the phaseNo and relativeSerialNo joined by "@@". When
            // relativeSerialNo is null the value ends in "@@" and split drops the empty tail, so
            // that row adds no path; nor does a row whose related task is not listed here.
            ftMap.put(ftBo.getAttribute("serialNo").getString(), tempPhaseNo+"@@"+(relativeSerialNo == null?"":relativeSerialNo));
            // The last task in serialNo order sets the current phase; with no tasks curPhaseNo
            // stays the empty string.
            if(i == size-1){
                curPhaseNo = tempPhaseNo;
            }
            //一个节点可能有多个用户处理
            if(!nodesMap.get(tempPhaseNo).containsKey("tips"))
                nodesMap.get(tempPhaseNo).put("tips", new ArrayList<String>());
            
            ((List<String>)nodesMap.get(tempPhaseNo).get("tips")).add(userName+","+beginTime+","+endTime);
        }
        
        ArrayList<String> realPathList = new ArrayList<String>();//实际走过的流程路径
        //根据ftMap的前一个节点和_phaseNo 设置路径的值
        for(String k:ftMap.keySet()){
            // The keys are serialNo strings in a TreeMap, so they are visited in text order. When
            // a task's relativeSerialNo names another listed task, the pair
            // "relatedPhase-thisPhase", for example "3000-0020", is searched for in every
            // connection string. Each connection containing it is added, once for every task that
            // took that step.
            String phaseNoAndRelaSN = ftMap.get(k);
            String[] arr = phaseNoAndRelaSN.split("@@");
            if(arr.length>1 && ftMap.containsKey(arr[1])){
                String realPath = ftMap.get(arr[1]).split("@@")[0]+"-"+arr[0];//3000-0020
                for(int i=0;i<connsList.size()  ; i++){
                    if(connsList.get(i).contains(realPath))
                        realPathList.add(connsList.get(i));
                }
            }
        }
        
        int len = realPathList.size();
        for(int i=0;i<len;i++){
            String realPath = realPathList.get(i);
            realPath.split("-");
        }
        
        // The four results are always added in the same order, so callers read them by position.
        ArrayList<String> retList = new ArrayList<String>();
        String nodesData = JsonEncoder.encode(nodesMap);
        String connsData = JsonEncoder.encode(connsList);
        String realPathData = JsonEncoder.encode(realPathList);
        retList.add(nodesData);
        retList.add(connsData);
        retList.add(realPathData);
        retList.add(curPhaseNo);
        return retList;
    }
    
    
}
