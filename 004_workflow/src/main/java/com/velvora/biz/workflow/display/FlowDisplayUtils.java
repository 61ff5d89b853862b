/*
 * Turns a workflow routing expression into readable text that names the conditions leading to one
 * phase's post. getCoonsHover first replaces ${Obj.attr} placeholders with attribute labels and
 * !Class.method(...) calls with stored remarks. It then splits each IF(cond,{yes},{no}) into
 * "满足"/"不满足" entries in a shared container map, using kuoHaoHandle, onlyOneIfHandle or otherHandle
 * depending on how the text after the first IF ends. Finally it builds a TreeNode tree from that
 * container with createTree, lists every root-to-leaf path with getMethods, and keeps the paths
 * whose leaf holds the post that postScriptFen assigned to the phase.
 */
package com.velvora.biz.workflow.display;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlowDisplayUtils {
    public FlowDisplayUtils() {
    }

    /**
     * Returns "默认" when the choice has no IF, "默认否决" for phase 8000, and otherwise the matching
     * condition paths joined by "或者". The result can be empty when no path's leaf holds the
     * phase's post.
     */
    public static String getCoonsHover(String prePhaseNo, String phaseNo, String choice,
                                       String post, String flowPhaseContext) throws Exception {
        String back = "";
        // Holds only context entries of Type "BizObject", keyed by Name, so that placeholders can
        // be resolved to attribute labels.
        HashMap<String, BizObjectClass> objClassMap = new HashMap();
        if(!StringX.isEmpty(flowPhaseContext)) {
            Json json = JsonDecoder.decode(flowPhaseContext);
            int size = json.size();

            for(int i = 0; i < size; ++i) {
                Json obj = (Json)json.getValue(i);
                String objName = (String)obj.getValue("Name");
                String objType = (String)obj.getValue("Type");
                String objMainClass = (String)obj.getValue("MainClass");
                if("BizObject".contentEquals(objType)) {
                    BizObjectClass bizclass = JBOFactory.getBizObjectManager(objMainClass).getManagedClass();
                    objClassMap.put(objName, bizclass);
                }
            }
        }

        Map<String, String> oldNewMap = new HashMap();
        Matcher m;
        String group2;
        if(!StringX.isEmpty(choice) && choice.contains("${")) {
            // The lazy ".*?" ends each match at the first closing brace, so "${a.b}${c.d}" gives
            // two matches. Each one is replaced by the label of attribute b on the class
            // registered under a, which must exist in objClassMap.
            Pattern p = Pattern.compile("\\$\\{.*?\\}");
            m = p.matcher(choice);

            while(m.find()) {
                String group = m.group();
                group2 = group.substring(2, group.length() - 1);
                String[] objAttr = group2.split("\\.");
                String label = objClassMap.get(objAttr[0]).getAttribute(objAttr[1]).getLabel();
                oldNewMap.put(group, label);
            }
        }

        // Replacing after matching has finished keeps the matcher working on the unchanged text;
        // the same placeholder appearing twice is a single map key and is replaced everywhere at
        // once.
        for(String k : oldNewMap.keySet()) {
            choice = choice.replace(k, oldNewMap.get(k));
        }

        Map<String, String> oldNewMap2 = new HashMap();
        BizObjectManager classmethodManager;
        BizObjectQuery query;
        if(!StringX.isEmpty(choice) && choice.contains("!")) {
            // Matches "!" followed by a class name, a dot, a method name and a non-empty argument
            // list; each call is looked up in jbo.sys.CLASS_METHOD.
            Pattern p = Pattern.compile("!.+?\\..+?\\(.+?\\)");
            m = p.matcher(choice);
            classmethodManager = JBOFactory.getBizObjectManager("jbo.sys.CLASS_METHOD");
            // One query object is reused for every match, with its parameters reset each time.
            query = classmethodManager.createQuery("select * from O where className=:className and methodName=:methodName  ");

            while(m.find()) {
                String group = m.group();
                // "!Cls.m(x)" yields "Cls.m".
                group2 = group.substring(1, group.indexOf('('));
                String[] objAttr = group2.split("\\.");
                BizObject bo = query.setParameter("className", objAttr[0]).setParameter("methodName", objAttr[1]).getSingleResult(false);
                // When there is no row or its REMARK is empty, the bare method name stands in for
                // the call.
                if(bo == null || StringX.isEmpty(bo.getAttribute("REMARK").getString())) {
                    oldNewMap2.put(group, objAttr[1]);
                } else {
                    oldNewMap2.put(group, bo.getAttribute("REMARK").getString());
                }
            }
        }

        for(String k : oldNewMap2.keySet()) {
            choice = choice.replace(k, oldNewMap2.get(k));
        }

        if(choice == null || !choice.contains("IF")) {
            back = "默认";
        } else {
            Map count = new HashMap();
            Map fen = new HashMap();
            String[] split = choice.split("IF");

            // Index 0 is the text before the first IF, so it is skipped. Tokens that contain "}"
            // but no "=" are branch results; they are stripped to bare values, so "{'p1'}))"
            // becomes p1.
            for(int i = 1; i < split.length; ++i) {
                String[] split1 = split[i].split(",");

                for(int k = 0; k < split1.length; ++k) {
                    if(!split1[k].contains("=") && split1[k].contains("}")) {
                        String replace = split1[k].replace("{", "").replace("'", "").replace("}", "").replace(")", "").replace("\"", "");
                        count.put(replace, replace);
                    }
                }
            }

            // Fills fen from the post script; posts.get(phaseNo) later supplies the post to look
            // for in each path's leaf.
            Map posts = postScriptFen(fen, post, count);
            Map container = new HashMap();
            Map<String, String> tempMap = null;
            // The ending of the text after the first IF picks the handler. "IF(A,{x},IF(B,...))"
            // gives "(A,{x}," ending in "}," and goes to kuoHaoHandle. "IF(A,{x},{y})" ends in
            // "})" and goes to onlyOneIfHandle. "IF(A,IF(...),{z})" gives "(A," and goes to
            // otherHandle.
            String[] ifs = choice.split("IF");
            if(ifs[1].endsWith("},")) {
                tempMap = kuoHaoHandle(choice, container);
            } else if(ifs[1].endsWith("})")) {
                tempMap = onlyOneIfHandle(choice, container);
            } else {
                tempMap = otherHandle(choice, container);
            }

            // Keeps splitting branch texts that still contain IF until no branch of the last pass
            // holds one; each pass collects the branches of every value it split, so a branch
            // split by one value is not lost to another split in the same pass.
            while(tempMap != null && tempMap.size() > 0) {
                Map<String, String> nextMap = new HashMap();
                for(String str : tempMap.values()) {
                    if(str.contains("IF")) {
                        Map<String, String> splitMap;
                        String[] ifs1 = str.split("IF");
                        if(ifs1[1].endsWith("},")) {
                            splitMap = kuoHaoHandle(str, container);
                        } else if(ifs1[1].endsWith("})")) {
                            splitMap = onlyOneIfHandle(str, container);
                        } else {
                            splitMap = otherHandle(str, container);
                        }
                        if(splitMap != null) {
                            nextMap.putAll(splitMap);
                        }
                    }
                }
                tempMap = nextMap;
            }

            // Both lists are filled in one pass, so index i of each belongs to the same container
            // entry.
            List<String> containerKey = new ArrayList();
            List<String> containerValue = new ArrayList();
            String out = "";
            Iterator entryIterator = container.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, String> entry = (Entry)entryIterator.next();
                containerKey.add(entry.getKey());
                containerValue.add(entry.getValue());
            }

            // Phase 8000 returns a fixed text without building the tree.
            if(phaseNo.equals("8000")) {
                back = "默认否决";
                return back;
            } else {
                int x = containerValue.get(0).length();
                int mark = 0;

                // the root condition is the one whose branch text is the longest
                for(int i = 0; i < containerKey.size(); ++i) {
                    if(i < containerKey.size() - 1) {
                        if(x < containerValue.get(i + 1).length()) {
                            x = containerValue.get(i + 1).length();
                            mark = i + 1;
                        }
                    }
                }

                // "不满足" must be removed before "满足", or "不满足A" would leave "不A".
                String rootString = containerKey.get(mark).replace("不满足", "").replace("满足", "");
                TreeNode root = new TreeNode(rootString);
                root.parent = null;
                // The root's left child is the branch taken when the condition holds and its right
                // child the branch taken otherwise, matching how getMethods labels them.
                root.left = new TreeNode((String)container.get("满足" + rootString));
                root.left.parent = root;
                root.right = new TreeNode((String)container.get("不满足" + rootString));
                root.right.parent = root;
                createTree(root, container);
                List<String> methods = new ArrayList();
                String method = "";
                getMethods(root, method, methods);

                for(int i = 0; i < methods.size(); ++i) {
                    // A path qualifies when its leaf contains the phase's post in single or double
                    // quotes.
                    if(methods.get(i).contains("'" + posts.get(phaseNo).toString() + "'") || methods.get(i).contains("\"" + posts.get(phaseNo).toString() + "\"")) {
                        // The text before "*" is the condition path; the leaf value after it is
                        // dropped.
                        String[] split2 = methods.get(i).split("\\*");
                        System.out.println(methods.get(i));
                        if(back == "") {
                            back = split2[0];
                        } else {
                            back = back + "或者" + split2[0];
                        }
                    }
                }

                return back;
            }
        }
        return back;
    }

    /**
     * Walks the tree depth first and appends one "path*leaf" string per leaf. A left step adds
     * "满足" and a right step adds "不满足". The first condition has no joiner; later ones are added
     * with " 且 ". For A with left {x} and right B (children {y}, {z}) the result is "满足A*{x}",
     * "不满足A 且 满足 B*{y}" and "不满足A 且 不满足 B*{z}".
     */
    private static void getMethods(TreeNode root, String method, List<String> methods) {
        if(root == null) {
            return;
        }

        if(root.left == null && root.right == null) {
            method = method + "*" + root.val;
            methods.add(method);
            return;
        }

        String getMethod;
        if(root.left != null) {
            getMethod = method;
            if(getMethod == "") {
                getMethod = "满足" + root.val;
            } else {
                getMethod = getMethod + " 且 满足 " + root.val;
            }

            getMethods(root.left, getMethod, methods);
        }

        if(root.right != null) {
            getMethod = method;
            if(getMethod == "") {
                getMethod = "不满足" + root.val;
            } else {
                getMethod = getMethod + " 且 不满足 " + root.val;
            }

            getMethods(root.right, getMethod, methods);
        }

    }

    /**
     * Expects root to have both children set, because both are dereferenced. A child whose text
     * still contains IF is rewritten to its bare condition and given children from the container's
     * "满足"/"不满足" entries, or empty leaves when an entry is absent, before the recursion continues
     * into it. Children without IF stay leaves.
     */
    private static void createTree(TreeNode root, Map<String, String> container) {
        if(root == null) {
            return;
        } else {
            root.left.parent = root;
            root.right.parent = root;
            String currentString;
            if(root.left.val != null && root.left.val != "" && root.left.val.contains("IF")) {
                currentString = "";
                String[] ifs;
                String[] split;
                // Without "!" the condition is the text before the first comma with "IF(" removed,
                // so "IF(B,{y},{z})" gives B. Otherwise it is the text after "IF(" up to ",{", or
                // that text minus its final character.
                if(!root.left.val.contains("!")) {
                    ifs = root.left.val.split(",");
                    currentString = ifs[0].replace("IF(", "");
                } else {
                    ifs = root.left.val.split("IF\\(");
                    if(ifs[1].contains(",{")) {
                        split = ifs[1].split(",\\{");
                        currentString = split[0];
                    } else {
                        currentString = ifs[1].substring(0, ifs[1].length() - 1);
                    }
                }

                root.left.val = currentString;
                if(container.get("满足" + currentString) != null) {
                    root.left.left = new TreeNode(container.get("满足" + currentString));
                } else {
                    root.left.left = new TreeNode("");
                }

                if(container.get("不满足" + currentString) != null) {
                    root.left.right = new TreeNode(container.get("不满足" + currentString));
                } else {
                    root.left.right = new TreeNode("");
                }

                createTree(root.left, container);
            }

            if(root.right.val != null && root.right.val != "" && root.right.val.contains("IF")) {
                currentString = "";
                String[] ifs;
                String[] split;
                if(!root.right.val.contains("!")) {
                    ifs = root.right.val.split(",");
                    currentString = ifs[0].replace("IF(", "");
                } else {
                    ifs = root.right.val.split("IF\\(");
                    if(ifs[1].contains(",{")) {
                        split = ifs[1].split(",\\{");
                        currentString = split[0];
                    } else {
                        currentString = ifs[1].substring(0, ifs[1].length() - 1);
                    }
                }

                root.right.val = currentString;
                if(container.get("满足" + currentString) != null) {
                    root.right.left = new TreeNode(container.get("满足" + currentString));
                } else {
                    root.right.left = new TreeNode("");
                }

                if(container.get("不满足" + currentString) != null) {
                    root.right.right = new TreeNode(container.get("不满足" + currentString));
                } else {
                    root.right.right = new TreeNode("");
                }

                createTree(root.right, container);
            }

        }
    }

    /**
     * Handles an IF whose two branches are both plain values. For "IF(A,{x},{y})", splitting
     * "(A,{x},{y})" on ",{" gives "(A", "x}" and "y})", which produce 满足A → {x} and 不满足A → {y}.
     * Returning null stops the splitting loop in getCoonsHover.
     */
    private static Map onlyOneIfHandle(String choice, Map<String, String> container) {
        String method = null;
        String markMethod = null;
        String noMarkMethod = null;
        String[] split;
        int length;
        if(!choice.contains("!")) {
            String[] ifs = choice.split("IF");
            split = ifs[1].split(",\\{");
            method = split[0].substring(1).replace(",", "");
            markMethod = split[1];
            noMarkMethod = split[2];
            length = noMarkMethod.length();
            noMarkMethod = noMarkMethod.substring(0, length - 1);
        } else {
            String[] ifs = choice.split("IF\\(");
            split = ifs[1].split(",\\{");
            method = split[0];
            markMethod = split[1];
            noMarkMethod = split[2];
            noMarkMethod = noMarkMethod.substring(0, noMarkMethod.length() - 1);
        }

        container.put("满足" + method, "{" + markMethod);
        container.put("不满足" + method, "{" + noMarkMethod);
        return null;
    }

    /**
     * Handles an IF whose first branch is a plain value and whose second branch holds the rest of
     * the text. For "IF(A,{x},IF(B,{y},{z}))", the condition is A, the yes-branch is {x}, and the
     * no-branch is the choice with "IF(A,{x}," removed and its last character dropped, which gives
     * "IF(B,{y},{z})". The returned entries are split again by the caller.
     */
    private static Map kuoHaoHandle(String choice, Map<String, String> container) {
        String method = null;
        String markMethod = null;
        String noMarkMethod = null;
        String[] split;
        int length;
        if(!choice.contains("!")) {
            String[] ifs = choice.split("IF");
            split = ifs[1].split(",");
            method = split[0].substring(1).replace(",", "");
            markMethod = split[1];
            noMarkMethod = choice.replace("IF" + ifs[1], "");
            length = noMarkMethod.length();
            noMarkMethod = noMarkMethod.substring(0, length - 1);
        } else {
            String[] ifs = choice.split("IF");
            split = ifs[1].split(",\\{");
            method = split[0].substring(1).replace(",", "");
            markMethod = split[1];
            markMethod = "{" + markMethod.substring(0, markMethod.length() - 1);
            noMarkMethod = choice.replace("IF" + ifs[1], "");
            length = noMarkMethod.length();
            noMarkMethod = noMarkMethod.substring(0, length - 1);
        }

        container.put("满足" + method, markMethod);
        container.put("不满足" + method, noMarkMethod);
        HashMap m = new HashMap();
        m.put("满足" + method, markMethod);
        m.put("不满足" + method, noMarkMethod);
        return m;
    }

    /**
     * Handles an IF whose first branch is a nested IF. For "IF(A,IF(B,{x},{y}),{z})", the
     * condition is A and get is "IF(B,{x},{y}),{z})". getMethodIndex finds index 12, so the
     * yes-branch is "IF(B,{x},{y})" and the no-branch is ",{z})" without its first and last
     * characters, which gives {z}.
     */
    private static Map otherHandle(String choice, Map<String, String> container) {
        String[] ifs = choice.split("IF");
        String method = ifs[1].substring(1, ifs[1].length() - 1);
        String get = choice.replace("IF(" + method + ",", "");
        int methodIndex = getMethodIndex(get);
        String markMethod = get.substring(0, methodIndex + 1);
        String noMarkMethod = get.replace(markMethod, "");
        noMarkMethod = noMarkMethod.substring(1, noMarkMethod.length() - 1);
        container.put("满足" + method, markMethod);
        container.put("不满足" + method, noMarkMethod);
        HashMap m = new HashMap();
        m.put("满足" + method, markMethod);
        m.put("不满足" + method, noMarkMethod);
        return m;
    }

    // Returns the index of the parenthesis that closes the first branch, or 0 if none is found.
    private static int getMethodIndex(String get) {
        // The depth starts at 1 and the scan at index 3 because get is expected to open with
        // "IF(", whose parenthesis the starting depth already counts.
        int i = 1;
        int methodIndex = 0;

        for(int j = 3; j < get.length(); ++j) {
            char c = get.charAt(j);
            String s = String.valueOf(c);
            if(s.equals("(")) {
                i++;
            }

            if(s.equals(")")) {
                i--;
            }

            if(i == 0) {
                methodIndex = j;
                break;
            }
        }

        return methodIndex;
    }

    // Maps each target phase in the post script to its post, removing assigned posts from count;
    // the last default target gets the one post left over.
    private static Map postScriptFen(Map fen, String qie, Map<String, String> count) {
        String[] ifs = qie.split("IF");

        for(int i = 1; i < ifs.length; ++i) {
            String[] splits = ifs[i].split("=");
            String[] split = splits[1].split(",");
            fen.put(split[1].replace("'", "").replace("\"", ""), split[0].replace("'", "").replace("\"", ""));
            count.remove(split[0].replace("'", "").replace("\"", ""));
            if(i == ifs.length - 1) {
                fen.put(split[2].replace("'", "").replace("\"", "").replace(")", "").replace(" ", ""), count.keySet().iterator().next());
            }
        }

        return fen;
    }
}
