/*
 * Converts a flow diagram, given as JSON with properties and nested childShapes, into one
 * FLOW_MODEL row per business phase of a flow. genFlowModel runs two passes. First, getMetaData
 * walks the shapes recursively; it sorts connectors, task and end nodes, and exclusive and
 * parallel gateways into shared maps keyed by resource id, maps each phase number to its resource
 * id, and collects process context variables. Then generateFlowModelData follows each node's
 * outgoing connectors through those maps to build choice, post and action scripts, and writes or
 * merges the rows inside one transaction according to the save type.
 */
package com.velvora.biz.workflow.util;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 根据流程图生成流程模型的工具
 */
public class FlowServiceExt {

    /**
     * Shared by all methods for trace and info output of the parsing and saving steps.
     */
    private Log log = ARE.getLog(FlowServiceExt.class);

    /**
     * EXCLUSIVE, CONNS, NODES and Parallel are the four keys of the map that getMetaData fills and
     * generateFlowModelData reads. NodeType is the key under which each node map holds its node
     * type, which the save step may rewrite to FORK, JOIN, START, SUPPLY, END or TASK.
     */
    public static final String EXCLUSIVE = "exclusive"; // 分支
    public static final String CONNS = "conns";
    public static final String NODES = "nodes";
    public static final String Parallel = "parallel"; // 并行
    public static final String NodeType = "nodetype";
    /**
     * 完全保存
     */
    public static final String SaveType_Full = "Full";
    /**
     * 保存新建的业务节点
     */
    public static final String SaveType_OnlyNewNode = "OnlyNewNode";
    /**
     * 只保存名字和位置
     */
    public static final String SaveType_OnlyNamePosition = "OnlyNamePosition";

    /**
     * 生成流程模型
     * @param modelId 流程编号
     * @param model
     * @param saveType 保存类型
     * @throws JBOException
     */
    public void genFlowModel(String modelId, Json model, String saveType) throws JBOException {
        // TreeMap keeps phase numbers in string order, so phases are built and saved in that
        // order, for example "0010" before "1000" before "3000". A repeated phase number keeps
        // only the resource id of the last shape seen.
        Map<String, Object> NodeIdResourceMap = new TreeMap<String, Object>();
        // All four inner maps are created up front because getMetaData calls
        // signMap.get(key).put(...) without checking for a missing key.
        Map<String, Map<String, Map>> basicDataMap = new HashMap<String, Map<String, Map>> ();
        basicDataMap.put(CONNS, new HashMap<String, Map>());
        basicDataMap.put(NODES, new HashMap<String, Map>());
        basicDataMap.put(EXCLUSIVE, new HashMap<String, Map>());
        basicDataMap.put(Parallel, new HashMap<String, Map>());
        // Receives one map of Name, Type, MainClass and Query per process context variable; it is
        // later JSON-encoded and stored on the phase rows.
        List<Map> flowContext = new ArrayList<Map> ();
        // Parsing must finish before generation, because script building looks up connectors and
        // gateways that may appear later in the shape list than the node that points to them.
        getMetaData(NodeIdResourceMap, model, basicDataMap, flowContext);
        generateFlowModelData(NodeIdResourceMap, basicDataMap, modelId, flowContext, saveType);
    }

    /**
     * 解析流程图，获取节点、连接图的关键数据
     * @param NodeIdResourceMap
     * @param model
     * @param signMap 解析后的结果
     */
    private void getMetaData(Map<String, Object> NodeIdResourceMap, Json model, Map<String, Map<String, Map>> signMap, List<Map> flowContext){
        // Both properties and childShapes are read at every level, since Pool and Lane shapes
        // recurse into this method with the child shape passed as the model.
        Json modelProp = model.getJson("properties");
        Json modelChildShapes = model.getJson("childShapes");
        //获取流程变量
        Object processcontextProp = modelProp.getValue("processcontext");
        if(processcontextProp != null && processcontextProp instanceof Json){
            Json processcontext = (Json)processcontextProp;
            int c_size = processcontext.size();
            for (int c_i = 0; c_i < c_size; c_i++){
                Json contextObj = processcontext.getJson(c_i);
                Map<String,String> contextMap = new HashMap<String, String>();
                contextMap.put("Name", (String)contextObj.getValue("Name"));
                contextMap.put("Type", (String)contextObj.getValue("Type"));
                contextMap.put("MainClass", (String)contextObj.getValue("MainClass"));
                contextMap.put("Query", (String)contextObj.getValue("Query"));
                flowContext.add(contextMap);
            }
        }
        log.trace("流程上下文processcontext-------end");

        // Every shape at this level is visited in list order, and the branch below is chosen by
        // its stencil id.
        int size = modelChildShapes.size();
        for (int i = 0; i < size; i++){
            Json child = modelChildShapes.getJson(i);
            Json stencil = child.getJson("stencil");
            String stencilID = stencil.getString("id");
            String resourceId = child.getString("resourceId");
            Json properties = child.getJson("properties");
            Json bounds = child.getJson("bounds");
            // overrideid is the phase number given in the designer; for tasks and end events a
            // blank value is replaced below.
            String id = properties.getString("overrideid");
            log.trace("开始-----" + id);
            // One map per shape; which keys it gets depends on the stencil branch, and shapes of
            // other stencils are built but not stored.
            Map nodeInfo = new HashMap();
            if(bounds != null){
                Json upperLeft = bounds.getJson("upperLeft");
                if(upperLeft != null){
                    String x = upperLeft.getValue("x") + "";
                    String y = upperLeft.getValue("y") + "";
                    // Coordinates are kept as text. A value longer than nine characters is cut to
                    // its first six, e.g. "123.4567891" becomes "123.45"; the save step later
                    // parses and truncates it to an integer.
                    nodeInfo.put("x", x.length()>9?x.substring(0, 6):x);
                    nodeInfo.put("y", y.length()>9?y.substring(0, 6):y);
                }
            }
            // Pools and lanes are containers: their children are parsed with the same shared maps,
            // so nested shapes end up in one flat set of nodes and connectors.
            if("Pool".equals(stencilID) || "Lane".equals(stencilID)) {
                /**
                 * 循环子流
                 */
                getMetaData(NodeIdResourceMap, child, signMap, flowContext);
            } else if("SequenceFlow".equals(stencilID)) {
                // A connector's outgoing list holds the resource id of the shape the arrow points
                // to; only its first entry is read when the flow is generated.
                Json connOutgoing = child.getJson("outgoing");
                List<String> outgoingList = new ArrayList<String>();
                int outSize = connOutgoing.size();
                for (int out_i = 0; out_i < outSize; out_i++) {
                    outgoingList.add(connOutgoing.getJson(out_i).getString("resourceId"));//连接箭头线的另一端
                }
                nodeInfo.put("outgoing", outgoingList);
                // 连接线
                signMap.get(CONNS).put(resourceId, nodeInfo);
            } else if("UserTask".equals(stencilID) || "UserTask2".equals(stencilID)) {
                /**
                 * 业务节点
                 */
                String name = properties.getString("name");
                // Read as Object so the instanceof check below can skip non-Json values before
                // flowbuttons is read as Json.
                Object flowbuttonObj = properties.getValue("flowbuttons");//获得按钮属性
                // A task without an override id takes its resource id as phase number.
                if(id==null || id.length()==0){
                    id = resourceId;
                }
                nodeInfo.put("id", id);
                nodeInfo.put("name", name);
                //业务节点的所有out
                Json nodeOutgoing = child.getJson("outgoing");
                List<String> outgoingList = new ArrayList<String>();//业务节点的所有out
                // A task with no outgoing key gets an empty list, which generateFlowModelData
                // treats as having no successors.
                if (nodeOutgoing != null) {
                    int outSize = nodeOutgoing.size();
                    for (int out_i = 0; out_i < outSize; out_i++) {
                        outgoingList.add(nodeOutgoing.getJson(out_i).getString("resourceId"));
                    }
                }
                nodeInfo.put("outgoing",outgoingList);
                // Buttons are stored as comma-joined names; without a flowbuttons object neither
                // key is set and the row's button columns end up null.
                if(flowbuttonObj != null && flowbuttonObj instanceof Json) {
                    Json flowbuttons = properties.getJson("flowbuttons");
                    Json undoButtons = flowbuttons.getJson("undoButtons");
                    Json doneButtons = flowbuttons.getJson("doneButtons");
                    nodeInfo.put("undoButtons", getButtonStr(undoButtons));//获得撤销按钮
                    nodeInfo.put("doneButtons", getButtonStr(doneButtons));//获得完成按钮
                }
                /**
                 * 获得 前置脚本
                 */
                generatePreOrAfterScript("prescript", properties, nodeInfo);
                /**
                 * 获得 选择脚本choicescript
                 */
                Object choicescript = properties.getValue("choicescript");
                // Builds a nested IF expression from the when/choices rows, folded so the last
                // non-default row is tested first. For rows A→{"x"}, default→{"y"}, B→{"z"} the
                // loop yields IF(B,{"z"},IF(A,{"x"},#default#)), and the placeholder then becomes
                // {"y"}.
                if (choicescript != null && choicescript instanceof Json)
                { //选择脚本choicescript WHEN THEN
                    // The inner choicescript array holds one entry per when/then row.
                    Json choiceWhenThens = ((Json) choicescript).getJson("choicescript");
                    String scriptStr = "";
                    String defaultChoices = "";
                    int _size = choiceWhenThens.size();
                    for (int _i = 0; _i < _size; _i++)
                    {
                        Json whenThen = choiceWhenThens.getJson(_i);
                        String when = (String) whenThen.getValue("when");
                        if (when != null)
                            when = when.trim();
                        Json choices = whenThen.getJson("choices");
                        String tempChoices = "";
                        if (choices != null)
                        {
                            int c_size = choices.size();
                            for (int _j = 0; _j < c_size; _j++)
                            {
                                Json choice = choices.getJson(_j).getJson("choice");//获得id和name 的json
                                String choiceId = choice.getString("id");
                                String choiceName = choice.getString("name");// 名称
                                // Each choice name is quoted and comma-prefixed; the leading comma
                                // is dropped below, so names p and q give {"p","q"}.
                                tempChoices += ",\"" + choiceName + "\""; // {"补充完全","通过"}
                            }
                            if (tempChoices.length() > 0)
                                tempChoices = "{" + tempChoices.substring(1) + "}";
                            log.info(tempChoices);
                        }

                        // Default rows are not nested. Their choices replace the #default#
                        // placeholder at the end, so their position in the list does not matter;
                        // with several default rows the last one wins.
                        if ("default".equalsIgnoreCase(when))
                        {
                            defaultChoices = tempChoices;
                        } else if (scriptStr.length() < 1)
                        {
                            // The innermost IF carries the #default# placeholder as its else
                            // branch.
                            scriptStr = "IF(" + when + "," + tempChoices + ",#default#)";
                        } else
                        {
                            scriptStr = "IF(" + when + "," + tempChoices + "," + scriptStr + ")";
                        }
                    }
                    // With only a default row the script is just its choice list, e.g. {"y"}, and
                    // with no rows at all it stays empty. Without a default row the placeholder is
                    // replaced by an empty string.
                    if (scriptStr.length() < 1)
                    {
                        scriptStr = defaultChoices;
                    } else
                    {
                        scriptStr = scriptStr.replace("#default#", defaultChoices);
                    }
                    // A value set here takes precedence over the choice script derived from
                    // outgoing connectors when the row is built.
                    nodeInfo.put("choicescript", scriptStr);
                }
                /**
                 * 获得 行为脚本actionscript
                 */
                Object actionscript = properties.getValue("actionscript");
                // Same folding as the choice script, but each row's choices are joined with '+'
                // and not quoted.
                if (actionscript != null && actionscript instanceof Json)
                { //行为脚本actionscript
                    Json actionWhenThens = ((Json) actionscript).getJson("actionscript");
                    String scriptStr = "";
                    String defaultChoices = "";
                    int _size = actionWhenThens.size();
                    for (int _i = 0; _i < _size; _i++)
                    {
                        Json whenThen = actionWhenThens.getJson(_i);
                        String when = (String) whenThen.getValue("when");
                        if (when != null)
                            when = when.trim();
                        Json choices = whenThen.getJson("choices");
                        String tempChoices = "";
                        if (choices != null)
                        {
                            int c_size = choices.size();
                            for (int _j = 0; _j < c_size; _j++)
                            {
                                // Each action choice is a plain string; entries x, y and z give
                                // the row the value x+y+z.
                                String choice = choices.getJson(_j).getString("choice");// 名称
                                if (_j == 0)
                                    tempChoices = choice;
                                else
                                    tempChoices += "+" + choice;
                            }
                            log.info(tempChoices);
                        }

                        if ("default".equalsIgnoreCase(when))
                        {
                            defaultChoices = tempChoices;
                        } else if (scriptStr.length() < 1)
                        {
                            scriptStr = "IF(" + when + "," + tempChoices + ",#default#)";
                        } else
                        {
                            scriptStr = "IF(" + when + "," + tempChoices + "," + scriptStr + ")";
                        }
                    }
                    if (scriptStr.length() < 1)
                    {
                        scriptStr = defaultChoices;
                    } else
                    {
                        scriptStr = scriptStr.replace("#default#", defaultChoices);
                    }
                    // Like choicescript, a designer action script overrides the derived one when
                    // the row is filled.
                    nodeInfo.put("actionscript", scriptStr);
                }
                /**
                 * 添加 nodeType
                 */
                String nodetype = (String)properties.getValue("nodetype");
                nodeInfo.put(NodeType, nodetype);
                nodeInfo.put("phasetype", properties.getString("phasetype"));
                // 业务节点
                signMap.get(NODES).put(resourceId, nodeInfo);
                // 节点编号与资源ID的对应
                NodeIdResourceMap.put(id, resourceId);
            }else if("EndNoneEvent".equals(stencilID) || "EndCancelEvent".equals(stencilID)){
                // End events without an override id get fixed phase numbers: "1000" for a plain
                // end and "8000" for a cancel end. The save step then marks both as END nodes.
                if(id==null || id.length()==0){
                    if("EndNoneEvent".equals(stencilID))
                    {
                        id = "1000";
                    }else
                    {
                        id = "8000";
                    }
                }
                // End events are registered like tasks but get no outgoing list, so their rows
                // carry empty derived choice, action and post scripts.
                NodeIdResourceMap.put(id, resourceId);
                String name = (String) properties.getValue("name");
                nodeInfo.put("id", id);
                nodeInfo.put("name", name);
                nodeInfo.put("phasetype", properties.getString("phasetype"));
                /**
                 * 获得 前置脚本
                 */
                generatePreOrAfterScript("prescript", properties, nodeInfo);
                // 业务节点
                signMap.get(NODES).put(resourceId, nodeInfo);
            }else if("ExclusiveGateway".equals(stencilID) || "ParallelGateway".equals(stencilID)){
                // Gateways are stored only by resource id, not in NodeIdResourceMap, so they never
                // become rows; they are looked through when a task's successors are resolved.
                Json outgoing = child.getJson("outgoing");//获取分支、并行符号的所有输出
                List<String> outgoingList = new ArrayList<String>();
                int outSize = outgoing.size();
                for (int out_i = 0; out_i < outSize; out_i++) {
                    outgoingList.add(outgoing.getJson(out_i).getString("resourceId"));
                }
                nodeInfo.put("outgoing", outgoingList);
                // 分支(菱形), 并行(竖纹菱形)
                signMap.get("ExclusiveGateway".equals(stencilID)?EXCLUSIVE:Parallel).put(resourceId, nodeInfo);
            }
            log.trace("结束-----" + id);
        }
    }

    /**
     * For each phase number, resolves its successors through connectors and gateways and derives
     * the choice, post and action scripts. It then fills a new FLOW_MODEL object, with defaults
     * for the special phase numbers, and either saves it directly or merges it with existing rows.
     * All reads, writes and deletes share one JBO transaction that is committed at the end or
     * rolled back with the exception rethrown.
     */
    private void generateFlowModelData(Map<String, Object> NodeIdResourceMap, Map<String, Map<String, Map>> map, String flowNo, List<Map> flowContext, String saveType) throws JBOException {

        log.trace("-------------generateFlowModelData---------------");
        String flowPhaseContextString = null;
        // The encoded context is written only when at least one context variable exists; otherwise
        // existing rows keep their value in the merge path.
        if(flowContext != null && flowContext.size()>0){
            flowPhaseContextString = JsonEncoder.encode(flowContext);
        }
        // Holds the built rows when existing rows were loaded, so they can be matched to those
        // rows by phase number after the loop.
        List<BizObject> tempList_FM = new ArrayList<BizObject>();
        JBOTransaction tx = JBOFactory.createJBOTransaction();
        BizObjectManager fcManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_CATALOG");
        BizObjectManager fmManager = JBOFactory.getBizObjectManager(tx, "jbo.sys.FLOW_MODEL");
        try{
            /**
             * 查询原始记录
             */
            List<BizObject> fmList = new ArrayList<BizObject>();
            // Full mode deletes every phase row of the flow first and leaves fmList empty, so
            // every node later takes the direct-save path. Other modes load the existing rows for
            // merging: OnlyNewNode adds the new phases only, OnlyNamePosition also updates the
            // names and positions of the existing ones; neither changes scripts or deletes rows.
            if(SaveType_Full.equals(saveType)){
                fmManager.createQuery("delete from O where flowNo=:flowNo")
                        .setParameter("flowNo", flowNo)
                        .executeUpdate();
            }else{
                fmList = fmManager.createQuery("select * from O where flowNo=:flowNo")
                        .setParameter("flowNo", flowNo)
                        .getResultList(true);
            }
            // fmCount decides the later path: zero means every row is saved as new, and more than
            // zero sends all rows through the merge below.
            int fmCount = fmList.size();
            List<String> allPhaseNos = new ArrayList<String> ();
            if(fmCount > 0){
                for(BizObject fm:fmList){
                    // Phase numbers of the stored rows; those without a matching new row are
                    // deleted at the end in full-update modes.
                    String _phaseNo = fm.getAttribute("phaseNo").getString();
                    allPhaseNos.add(_phaseNo);
                }
                log.trace("flow_Model原始记录条数:" + fmCount);
            }
            /**
             * 查询原始版本记录
             */
            BizObject fc = fcManager.createQuery("select * from O where flowNo=:flowNo")
                    .setParameter("flowNo", flowNo).getSingleResult(false);

            // Iterates in phase number order; each id maps to a node stored under NODES, since
            // only tasks and end events are registered in this map.
            for(String id:NodeIdResourceMap.keySet()){
                Map node = map.get(NODES).get(NodeIdResourceMap.get(id));

                log.trace("begin-----" + id);
                String name = (String) node.get("name");
                String phaseType = (String) node.get("phasetype");//节点的属性
                String undoButtons = (String) node.get("undoButtons");
                String doneButtons = (String) node.get("doneButtons");
                // Resource ids of connectors leaving this node; end events have none, so their
                // derived scripts stay empty.
                List<String> outgoing = (List<String>) node.get("outgoing");
                String tempChoicescript = "";
                String tempPostscript = "";
                String tempActionscript = "";
                // Set when a parallel gateway with more than one outgoing branch follows this
                // node; it changes how the choice and post scripts are joined.
                boolean isFork = false;
                if(outgoing !=null && outgoing.size()>0){
                    List<String> choicescriptList = new ArrayList<String>();
                    List<Map> postscriptList = new ArrayList<Map>();
                    List<Map> actionscriptList = new ArrayList<Map>();
                    for(String out : outgoing){

                        // Outgoing ids that are not connectors are ignored. Each connector is
                        // followed to its target: a node adds one successor, an exclusive gateway
                        // adds every node behind its branches, and a parallel gateway adds every
                        // branch target.
                        if(map.get(CONNS).containsKey(out)){
                            //这个outgoing只有一条out数据{"resourceId": "activitiesmxgraph"}
                            String tempResourceId = ((List<String>)map.get(CONNS).get(out).get("outgoing")).get(0);
                            if(map.get(NODES).containsKey(tempResourceId)){
                                dataToGenScripts(tempResourceId, map, choicescriptList, postscriptList, actionscriptList);
                            }else if(map.get(EXCLUSIVE).containsKey(tempResourceId)){
                                List<String> exclusiveGoing = (List<String>) map.get(EXCLUSIVE).get(tempResourceId).get("outgoing");
                                for(String go:exclusiveGoing){
                                    String nextNodeResourceId = ((List<String>)map.get(CONNS).get(go).get("outgoing")).get(0);
                                    dataToGenScripts(nextNodeResourceId, map, choicescriptList, postscriptList, actionscriptList);
                                }
                            }else if(map.get(Parallel).containsKey(tempResourceId)){
                                List<String> parallelGoing = (List<String>) map.get(Parallel).get(tempResourceId).get("outgoing");
                                // Several branches mark the current node as FORK; a single branch
                                // marks the node behind it as JOIN by changing that node's map
                                // entry.
                                if(parallelGoing.size()>1)
                                {
                                    isFork = true;
                                    node.put(NodeType, "FORK");//分支开始
                                }
                                else
                                {
                                     String nextNodeResourceId = ((List<String>)map.get(CONNS).get(parallelGoing.get(0)).get("outgoing")).get(0);
                                     Map joinNode = map.get(NODES).get(nextNodeResourceId);
                                     joinNode.put(NodeType, "JOIN");//分支结束
                                }
                                for(String go:parallelGoing){
                                    String nextNodeResourceId = ((List<String>)map.get(CONNS).get(go).get("outgoing")).get(0);
                                    dataToGenScripts(nextNodeResourceId, map, choicescriptList, postscriptList, actionscriptList);
                                }
                            }
                        }
                    }

                    // In a fork all successor names form one option, e.g. names A and B give
                    // {"并行提交(A,B)"}; otherwise each name is its own quoted option, giving
                    // {"A","B"}.
                    if(isFork)
                    {
                        // 并行时拼成一个选项：{"并行提交(补充完全,审批结束)"}
                        String temp = "";
                        for(String choice:choicescriptList){
                            temp += "," + choice;
                        }
                        // temp starts with a comma, which substring(1) drops.
                        tempChoicescript = "{\"并行提交(" + temp.substring(1) + ")\"}";
                    }
                    else
                    {
                        // 每个下一阶段名称作为一个选项
                        String temp = "";
                        for(String choice:choicescriptList){
                            temp += ",\"" + choice + "\"";
                        }
                        tempChoicescript = "{" + temp.substring(1) + "}";
                    }
                    // tempChoicescript : "choicescript":{"补充完全","审批结束"}

                    int p_size = postscriptList.size();
                    // One successor gives its quoted phase number as the post script; several in a
                    // fork are joined with ';', e.g. "04;0604".
                    if(p_size==1){
                        tempPostscript = "\"" + postscriptList.get(0).get("nextID") + "\"";
                    }else if(p_size>1){

                        if(isFork) {
                            // 并行时用分号连接所有下一节点的id
                            String temp = "";
                            for(int p_i=0; p_i <p_size; p_i++) {
                                temp += (p_i == 0 ? "" : ";") + postscriptList.get(p_i).get("nextID");//后置脚本的下一个节点的id
                            }
                            // 04;0604
                            tempPostscript = "\"" + temp + "\"";
                        } else {

                            // Outside a fork the last successor is the fallback and earlier ones
                            // are wrapped around it, each checked against #PhaseOpinion1. For
                            // (A,01),(B,02),(C,03) the result is
                            // IF(#PhaseOpinion1="B","02",IF(#PhaseOpinion1="A","01","03")).
                            tempPostscript = "\"" + postscriptList.get(p_size-1).get("nextID") + "\"";
                            for(int p_i=0; p_i<p_size-1; p_i++){
                                tempPostscript = "IF(#PhaseOpinion1=\"" + postscriptList.get(p_i).get("choice") + "\"," + "\""
                                        + postscriptList.get(p_i).get("nextID") + "\"" + "," + tempPostscript + ")";
                            }
                        }
                    }

                    // Any node with outgoing connectors gets {"system"} as its derived action
                    // script; a designer action script still wins when the row is filled.
                    tempActionscript = "{\"system\"}";
                }

                log.trace(id + " " + name + "-----" + "\n" + tempChoicescript + "\n" + tempActionscript + "\n" + tempPostscript);

                /**
                 * 入库
                 */
                BizObject fm = fmManager.newObject();
                String nodeType = (String) node.get(NodeType);
                // Default init script for ordinary phases; the branches below replace it for the
                // phase numbers "0010", "3000", "1000" and "8000".
                String initscript = "toStringArray(\"#PhaseAction\",\",\",\" \",1)";
                // For "0010" and "3000", a node type of "None" or "TASK" becomes START or SUPPLY,
                // and other designer types are kept. "1000" and "8000" always become END. Each
                // branch fills phaseType only when the designer left it empty.
                if("0010".equals(id)){
                    if(StringX.isEmpty(phaseType)){
                        phaseType = "1010";
                    }
                    initscript = "{#UserID}";
                    if("None".equals(nodeType) || "TASK".equals(nodeType)){
                        nodeType = "START";
                    }
                }else if("3000".equals(id)){
                    if(StringX.isEmpty(phaseType)) {
                        phaseType = "1030";
                    }

                    initscript = "!审批流程.流程阶段承办人定位JBOQL(#ObjectType,#ObjectNo," + flowNo + ",0010)";

                    // Writing into the node map makes this fixed choice override both the
                    // designer's and the derived choice script, because the row reads
                    // node.get("choicescript") first. The action and post scripts set here replace
                    // the derived ones, but a designer action script still wins.
                    node.put("choicescript","{\"补充完全\"}");
                    tempActionscript = "!审批流程.发回人JBOQL(#ObjectNo,#SerialNo)";
                    tempPostscript = "!审批流程.发回阶段JBOQL(#ObjectNo,#SerialNo)";
                    if("None".equals(nodeType) || "TASK".equals(nodeType)){
                        nodeType = "SUPPLY";
                    }
                }else if("1000".equals(id)){
                    if(StringX.isEmpty(phaseType)) {
                        phaseType = "1040";
                    }
                    initscript = "{\"system\"}";
                    nodeType = "END";
                }else if("8000".equals(id)){
                    if(StringX.isEmpty(phaseType)){
                        phaseType = "1050";
                    }
                    initscript = "{\"system\"}";
                    nodeType = "END";
                }
                // Remaining defaults: "None" becomes TASK and an empty phase type becomes "1020";
                // a null node type stays null.
                if("None".equals(nodeType)) nodeType = "TASK";
                if(StringX.isEmpty(phaseType)) phaseType = "1020";
                // Rows take the catalog's version when a FLOW_CATALOG row exists for the flow;
                // otherwise they get "1".
                String version = "1";
                if(fc!=null){
                    version = fc.getAttribute("version").getString();
                }
                // Coordinates are parsed from the stored text and truncated toward zero, e.g.
                // "123.45" becomes "123". attribute3 is always "all_except", and empty button
                // lists are stored as null.
                fm.setAttributeValue("flowNo", flowNo)
                        .setAttributeValue("phaseNo", id)
                        .setAttributeValue("phaseName", name)
                        .setAttributeValue("phaseType", phaseType)
                        .setAttributeValue("initscript", initscript)
                        .setAttributeValue("prescript", node.get("prescript") != null ? node.get("prescript") : null)
                        .setAttributeValue("attribute1", StringX.isEmpty(undoButtons)?null:undoButtons)
                        .setAttributeValue("attribute2", StringX.isEmpty(doneButtons)?null:doneButtons)
                        .setAttributeValue("attribute3", "all_except")
                        .setAttributeValue("choicescript", node.get("choicescript") != null ? (String) node.get("choicescript") : tempChoicescript)
                        .setAttributeValue("actionscript", node.get("actionscript") != null ? (String) node.get("actionscript") : tempActionscript)
                        .setAttributeValue("postscript", tempPostscript)
                        .setAttributeValue("nodetype", nodeType != null ? nodeType : null)
                        .setAttributeValue("XCOORDINATE",""+Double.valueOf((String)node.get("x")).intValue()+"")
                        .setAttributeValue("YCOORDINATE",""+Double.valueOf((String)node.get("y")).intValue()+"")
                        .setAttributeValue("VERSION", version);
                if(!StringX.isEmpty(flowPhaseContextString)){
                    fm.setAttributeValue("flowPhaseContext", flowPhaseContextString);
                }
                // With no loaded rows (Full mode, or a flow without rows) each row is saved at
                // once; otherwise it waits for the merge.
                if(fmCount<1){
                    fmManager.saveObject(fm);
                }else{
                    tempList_FM.add(fm);
                }
            }
            /**
             * 通过临时记录存储考虑与原始记录合并
             */
            List<String> allTempPhaseNos = new ArrayList<String> ();
            // Each built row is matched to a loaded row by phase number. Unmatched rows are
            // inserted in every mode. Matched rows get only name and position in OnlyNamePosition,
            // nothing in OnlyNewNode, and a full update in any other mode.
            if(tempList_FM.size()>0){
                for(BizObject tempFM : tempList_FM ){
                    boolean _contains = false;
                    // Placeholder that is replaced by the matching loaded row when one is found;
                    // it is used only in that case.
                    BizObject _oldBo = fmManager.newObject();
                    String phaseNo = tempFM.getAttribute("phaseNo").getString();
                    allTempPhaseNos.add(phaseNo);
                    String phaseName = tempFM.getAttribute("phaseName").getString();
                    String prescript = tempFM.getAttribute("prescript").getString();
                    // Scripts are trimmed before being copied onto the existing row.
                    if(prescript != null)
                        prescript = prescript.trim();
                    String initscript = tempFM.getAttribute("initscript").getString();
                    if(initscript != null)
                        initscript = initscript.trim();
                    String choicescript = tempFM.getAttribute("choicescript").getString();
                    if(choicescript != null)
                        choicescript = choicescript.trim();
                    String actionscript = tempFM.getAttribute("actionscript").getString();
                    if(actionscript != null)
                        actionscript = actionscript.trim();
                    String postscript = tempFM.getAttribute("postscript").getString();
                    if(postscript != null)
                        postscript = postscript.trim();
                    String attribute1 = tempFM.getAttribute("attribute1").getString();
                    String attribute2 = tempFM.getAttribute("attribute2").getString();
                    String nodeType = tempFM.getAttribute("nodeType").getString();
                    int x = tempFM.getAttribute("XCOORDINATE").getInt();
                    int y = tempFM.getAttribute("YCOORDINATE").getInt();
                    //倒查原始
                    for(BizObject old_fm:fmList){
                        String old_phaseNo = old_fm.getAttribute("phaseNo").getString();
                        if(old_phaseNo.equals(phaseNo)){
                            _contains = true;
                            _oldBo = old_fm;
                            break;
                        }
                    }
                    if(!_contains){
                        /**
                         * 原始无该记录，如果新增记录就存储
                         */
                        fmManager.saveObject(tempFM);
                    }else if(SaveType_OnlyNamePosition.equals(saveType)){
                        _oldBo.setAttributeValue("phaseName", phaseName)
                                .setAttributeValue("XCOORDINATE", x + "")
                                .setAttributeValue("YCOORDINATE", y + "");
                        fmManager.saveObject(_oldBo);
                    }else if(!SaveType_OnlyNewNode.equals(saveType)){
                        /**
                         * 原始有该记录，如果存在对应更新就同步
                         */
                        _oldBo.setAttributeValue("phaseName", phaseName)
                                .setAttributeValue("prescript", prescript)
                                .setAttributeValue("initscript", initscript)
                                .setAttributeValue("choicescript", choicescript)
                                .setAttributeValue("actionscript", actionscript)
                                .setAttributeValue("postscript", postscript)
                                .setAttributeValue("nodeType", nodeType)
                                .setAttributeValue("XCOORDINATE", x + "")
                                .setAttributeValue("YCOORDINATE", y + "");
                        if(!StringX.isEmpty(flowPhaseContextString)){
                            _oldBo.setAttributeValue("flowPhaseContext", flowPhaseContextString);
                        }
                        // Button lists overwrite the stored ones only when nonblank, so an
                        // existing row keeps its buttons when the diagram has none.
                        if(attribute1!=null && attribute1.trim().length()>0){
                            _oldBo.setAttributeValue("attribute1", attribute1);
                        }
                        if(attribute2!=null && attribute2.trim().length()>0){
                            _oldBo.setAttributeValue("attribute2", attribute2);
                        }
                        fmManager.saveObject(_oldBo);
                    }
                }
            }
            /**
             * 根据allPhaseNos的剩余部分做删除判断！
             */
            if(allPhaseNos.size()>0 && !SaveType_OnlyNewNode.equals(saveType) && !SaveType_OnlyNamePosition.equals(saveType)){
                // Stored phase numbers that the diagram no longer has are deleted. Full mode loads
                // no rows and so never has entries here, which means this runs only for save types
                // other than the three named ones.
                allPhaseNos.removeAll(allTempPhaseNos);
                log.trace("-----to del------" + allPhaseNos);
                for(String no:allPhaseNos){
                    fmManager.createQuery("delete from O where flowNo=:flowNo and phaseNo=:phaseNo")
                            .setParameter("flowNo", flowNo)
                            .setParameter("phaseNo",no)
                            .executeUpdate();
                }
            }
            // One commit covers the initial delete or load, all inserts and updates, and the final
            // deletes.
            tx.commit();
        }catch(Exception e){
            // Any failure undoes every change made in this call before the exception propagates to
            // the caller.
            tx.rollback();
            throw e;
        }
    }

    /**
     * 获得按鈕
     * @param buttons
     * @return
     */
    private String getButtonStr(Json buttons) {
        // Returns the comma-joined name values of the buttons, e.g. "save,submit"; null or empty
        // input gives "".
        String buttonStr = "";
        if(buttons != null && buttons.size()>0){
            int b_size = buttons.size();//按鈕个数
            for (int b_i = 0; b_i < b_size; b_i++){
                Json butt = buttons.getJson(b_i);
                String butName = (String)butt.getValue("name");//按鈕英文名
                String butLabel = (String)butt.getValue("maker");//按鈕名字
                buttonStr += "," + butName;
            }
            if(buttonStr.length()>0){
                buttonStr = buttonStr.substring(1);
            }
            return buttonStr;
        }else{
            return buttonStr;
        }
    }

    /**
     * 生成前置或者后置脚本
     * @param scriptname 脚本名称
     * @param properties
     * @param nodeInfo
     */
    private void generatePreOrAfterScript(String scriptname,Json properties,Map nodeInfo){
        // Joins the userInput of each entry under script with '+', e.g. entries "a()" and "b()"
        // give "a()+b()", and stores the result under scriptname. Nothing is stored when the
        // property is not Json or has no script list; an empty list stores "".
        Object scriptJson = properties.getValue(scriptname);
        if (scriptJson != null && scriptJson instanceof Json){
            Json scripts = ((Json)scriptJson).getJson("script");
            if(scripts != null){
                int _size = scripts.size();
                log.trace("size---"+_size);
                String scriptStr = "";
                for(int _i=0;_i<_size;_i++){
                    Json script = scripts.getJson(_i);
                    String methodname = script.getString("userInput");
                    scriptStr +=methodname+(_i==_size-1?"":"+");
                }
                log.trace(scriptStr);
                nodeInfo.put(scriptname, scriptStr);
            }
        }

    }


    /**
     * Adds one entry per successor node to all three lists, in call order. The choice list gets
     * its name; the post list gets its name and phase id; the action list gets the same plus
     * roleID and orglevelID from the node map. The caller turns the first two lists into scripts.
     */
    private void dataToGenScripts(String nextNodeResourceId, Map<String, Map<String, Map>> map, List choicescriptList, List postscriptList, List actionscriptList){
        String nextNodeId = (String) map.get(NODES).get(nextNodeResourceId).get("id");// 业务过程ID
        String nextNodeName = (String) map.get("nodes").get(nextNodeResourceId).get("name"); // 业务过程名字
        String nextNodeRoleID = (String) map.get("nodes").get(nextNodeResourceId).get("roleID");
        String nextNodeRoleName = (String) map.get("nodes").get(nextNodeResourceId).get("roleName");
        String nextNodeOrglevelID = (String) map.get("nodes").get(nextNodeResourceId).get("orglevelID");
        String nextNodeOrglevelName = (String) map.get("nodes").get(nextNodeResourceId).get("orglevelName");

        // The order of these calls fixes the order of options and of the nested post script, since
        // the choice and post lists are filled in parallel.
        choicescriptList.add(nextNodeName);
        Map post = new HashMap();
        post.put("choice",nextNodeName);
        post.put("nextID",nextNodeId);
        postscriptList.add(post);
        Map action = new HashMap();
        action.put("choice",nextNodeName);
        action.put("nextID",nextNodeId);
        action.put("roleID", nextNodeRoleID);
        action.put("orglevelID",nextNodeOrglevelID);
        actionscriptList.add(action);
    }




}
