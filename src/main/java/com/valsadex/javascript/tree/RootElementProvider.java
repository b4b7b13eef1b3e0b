package com.valsadex.javascript.tree;

/**
 * Gives the element whose children are the tree's top rows; asked again on every rebuild.
 */
public interface RootElementProvider {
    /**
     * May return null or a non-TreeNodeBase, and the builder then shows no rows.
     */
    Object getRootElement();
}
