package com.valsadex.javascript.tree;

/**
 * An element of an expression tree.
 */
public interface TreeNodeBase {
    /**
     * Called on every rebuild. The builder may sort the returned array in place.
     */
    TreeNodeBase[] getChildren();
}
