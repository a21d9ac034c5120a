/*
 * Node of a material structure tree keyed by id, whose level acts as a low-level code. Adding a
 * child pushes the child's whole subtree down, so each node ends up one level below its deepest
 * parent. isAncestor searches downward from the candidate ancestor and records the branch it
 * followed.
 */
package kd.mmc.mrp.model.table.res;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 物料结构树节点: 物料ID、子节点, 以及低阶码(顶层为0, 子节点比其最深的父节点大1)
 */
class TNode {

    private final String id;

    private final Set<TNode> children = new LinkedHashSet<>();

    private int level;

    TNode(String id) {
        this.id = id;
    }

    int getLevel() {
        return level;
    }

    Set<TNode> getChildren() {
        return children;
    }

    /**
     * 挂接子节点, 并把子树的低阶码下推到本节点之下
     */
    void addChild(TNode child) {
        children.add(child);
        child.lowerTo(level + 1);
    }

    private void lowerTo(int newLevel) {
        // Levels only ever grow. For example, a child at level 3 added under a level-1 parent
        // stays at 3, while a child at 0 becomes 2 and its children become at least 3. A cycle
        // would keep raising levels without end.
        if (newLevel <= level) {
            return;
        }
        level = newLevel;
        for (TNode child : children) {
            child.lowerTo(level + 1);
        }
    }

    /**
     * 判断 ancestor 是否为 node 的祖辈
     *
     * @param path 找到时为从 ancestor 的子节点到 node 的路径(含 node)
     */
    static boolean isAncestor(TNode node, TNode ancestor, List<TNode> path) {
        path.clear();
        return findDown(ancestor, node, path);
    }

    private static boolean findDown(TNode from, TNode target, List<TNode> path) {
        for (TNode child : from.children) {
            path.add(child);
            if (child == target || findDown(child, target, path)) {
                return true;
            }
            // Backtracks so that path holds only the branch being explored; after a failed search
            // the path is empty.
            path.remove(path.size() - 1);
        }
        return false;
    }

    @Override
    public String toString() {
        return id;
    }
}
