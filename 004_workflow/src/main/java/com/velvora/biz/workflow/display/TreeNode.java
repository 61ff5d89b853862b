/*
 * Binary tree node holding condition or branch text, with parent links.
 */
package com.velvora.biz.workflow.display;

public class TreeNode {
    public String val;
    public TreeNode left;
    public TreeNode right;
    public TreeNode parent;

    public TreeNode(String val) {
        this.val = val;
    }
}
