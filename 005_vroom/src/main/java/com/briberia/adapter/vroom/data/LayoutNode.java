package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node in the layout tree. Describes an image viewport, i.e., visual representation of every PVW/PGM or MVM/COL output. Used for viewport (i.e.,
 * output , e.g. PVW or PGM) queries.
 */
public class LayoutNode implements Serializable {

    /**
     * Stays null for nodes built with the three-argument constructor until a child is added.
     * getFolderChild treats any non-null list, even an empty one, as a folder.
     */
    private List children;
    private final String description;
    private final String friendlyName;
    private LayoutNode parent;
    private final String uuid;

    /**
     * The constructor.
     * 
     * @param friendlyName
     *            The name of this node. Used for display.
     * @param uuid
     *            The UUID used to identify this node. Null indicates a folder, as opposed to an output viewport.
     * @param description
     *            The formal name of the node. Used to lookup node in model.
     */
    public LayoutNode(String friendlyName, String uuid, String description) {
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.description = description;
    }

    /**
     * The constructor. Defaults uuid and description to null.
     * 
     * @param friendlyName
     *            The name of this node. Used for display.
     */
    public LayoutNode(String friendlyName) {
        // Created at once so that an empty folder already counts as a folder.
        this(friendlyName, null, null);
        children = new ArrayList();
    }

    /**
     * Method to populate children. Sets child's parent to this.
     * 
     * @param child
     *            The node to add.
     */
    public void addChild(LayoutNode child) {
        if (child != null) {
            // Created on demand, so adding a child to an output node turns it into a folder.
            if (children == null) {
                children = new ArrayList();
            }
            children.add(child);
            child.setParent(this);
        }
    }

    /**
     * Method to remove a child.
     * 
     * @param aChild
     *            the child to remove.
     */
    public void removeChild(LayoutNode aChild) {
        // LayoutNode does not override equals, so the match is by identity. The child's parent is
        // cleared only if it was in this list.
        if (children != null && children.contains(aChild)) {
            children.remove(aChild);
            aChild.setParent(null);
        }
    }

    /**
     * Method to retrieve a particular child. Can be used to retrieve a child if the node represents a folder, and the folder name is known.
     * 
     * @param childName
     *            the name of the child we are looking for.
     * @return the retrieved child, or null if this node does not contain such a child.
     */
    public LayoutNode getFolderChild(String childName) {
        if (children != null) {
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                LayoutNode node = (LayoutNode) iter.next();
                // The first folder with that name wins. An output node with the same name is
                // skipped because its children are null.
                if (node.getFriendlyName().equals(childName) && node.getChildren() != null) { // make sure its the folder, not an output
                    return node;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Method to set parent. Needed by recursive operations.
     * 
     * @param parent
     *            The node who is the direct parent of this node.
     */
    public void setParent(LayoutNode parent) {
        this.parent = parent;
    }

    /**
     * Returns the children of this node.
     * 
     * @return children
     */
    public LayoutNode[] getChildren() {
        // Returns null for a node that has never had children. Otherwise it returns a new array,
        // so changing the array leaves this node's list alone.
        if (children == null) {
            return null;
        }
        return (LayoutNode[]) children.toArray(new LayoutNode[children.size()]);
    }

    /**
     * Returns the description of this node.
     * 
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the friendly name of this node.
     * 
     * @return friendlyName
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Gets the parent of this node.
     * 
     * @return
     *         parent
     */
    public LayoutNode getParent() {
        return parent;
    }

    /**
     * Gets the UUID of this node.
     * 
     * @return uuid
     */
    public String getUUID() {
        return uuid;
    }

}
