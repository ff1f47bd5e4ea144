/*
 * Builds a tree of library entries from JSON objects: each node parses its own fields, then
 * attaches itself to the parent passed in through that parent's addChild. addChild either stores
 * the node as a normal child or, for a device or group with no library kind, absorbs it as the
 * target of a linked entry. Absorbing a device pushes its sensor counts through addToSensorCount
 * to the linked node and every ancestor up to the root, so totals build up as the tree is created.
 * The icon and link type set in the constructor can be overwritten later when a target is
 * absorbed.
 */
package com.telnedor.prtgandroid.models;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class LibraryNode {
    private static final String TAG = LibraryNode.class.getSimpleName();

    public List<LibraryNode> mChildren;
    public LibraryNode mParent;

    public String name;
    public String basetype;
    /**
     * Stays KIND_UNKNOWN (-1) when "libkind" is missing or holds any other string; addChild relies
     * on this value to recognise link targets.
     */
    public int kind = -1;
    public int objid;
    /**
     * Stays -1 when neither "liblinkedid" nor "liblinkedid_raw" held a number.
     */
    public int liblinkedid=-1;
    public String message;
    public int status;

    public int downSensors;
    public int downAckSensors;
    public int downPartialSensors;
    public int upSensors;
    public int warningSensors;
    public int pausedSensors;
    public int unusualSensors;

    public int displayIcon = -1;

    public static final int KIND_NODE = 0;
    public static final int KIND_FILTER = 1;
    public static final int KIND_LINKED = 2;
    public static final int KIND_UNKNOWN = -1;

    public static final int ICON_NONE = -1;
    public static final int ICON_DEVICE = 0;
    public static final int ICON_GROUP = 1;
    public static final int ICON_SENSOR = 2;
    public static final int ICON_FILTER = 3;

    public static final int LINKED_DEVICE = 0;
    public static final int LINKED_SENSOR = 1;
    public static final int LINKED_GROUP = 2;
    public static final int LINKED_NONE = -1;

    public int linkedType = LINKED_NONE;

    public String childName;

    /**
     * Every field is parsed before the parent link is made, because the parent's addChild reads
     * this node's kind, basetype, name and sensor counts at once; attaching earlier would add
     * zeros and miss the target.
     */
    public LibraryNode(JsonObject jObj, LibraryNode parent) {
        if (jObj.has("libkind")) {
            String kindString = jObj.get("libkind").getAsString();
            if ("node".equals(kindString)) {
                kind = KIND_NODE;
            }
            else if ("filter".equals(kindString)) {
                kind = KIND_FILTER;
            }
            else if ("linked".equals(kindString)) {
                kind = KIND_LINKED;
                // A linked entry starts as a sensor link; addChild switches it to a device or
                // group link if such a target is attached.
                linkedType = LINKED_SENSOR;
            }
        }
        if (jObj.has("liblinkedid")
                && jObj.get("liblinkedid").isJsonPrimitive() && jObj.get("liblinkedid").getAsJsonPrimitive().isNumber()) {
            liblinkedid = jObj.get("liblinkedid").getAsInt();
        }
        // The raw field is only a fallback, read when the plain field was missing or not numeric,
        // so a numeric "liblinkedid" always takes precedence.
        if ((liblinkedid == -1)
                && jObj.has("liblinkedid_raw")
                && jObj.get("liblinkedid_raw").isJsonPrimitive() && jObj.get("liblinkedid_raw").getAsJsonPrimitive().isNumber()) {
            liblinkedid = jObj.get("liblinkedid_raw").getAsInt();
        }
        if (jObj.has("basetype")) {
            basetype = jObj.get("basetype").getAsString();
        }
        if (jObj.has("message")) {
            message = jObj.get("message").getAsString();
        }
        if (jObj.has("name")) {
            name = jObj.get("name").getAsString();
        }
        if (jObj.has("objid")) {
            objid = jObj.get("objid").getAsInt();
        }
        // The presence of "upsens" is treated as a sign that all seven counts are present; the
        // other six are read without checks of their own.
        if (jObj.has("upsens")) {
            upSensors = jObj.get("upsens").getAsInt();
            downSensors = jObj.get("downsens").getAsInt();
            downAckSensors = jObj.get("downacksens").getAsInt();
            downPartialSensors = jObj.get("partialdownsens").getAsInt();
            warningSensors = jObj.get("warnsens").getAsInt();
            pausedSensors = jObj.get("pausedsens").getAsInt();
            unusualSensors = jObj.get("unusualsens").getAsInt();
        }
        setDisplayIcon();

        mParent = parent;
        if (mParent != null) {
            mParent.addChild(this);
        }
    }

    private void setDisplayIcon() {
        switch(kind) {
            case KIND_NODE:
                displayIcon = ICON_GROUP;
                break;
            case KIND_FILTER:
                displayIcon = ICON_FILTER;
                break;
            case KIND_LINKED:
                displayIcon = ICON_SENSOR;
                break;
            default:
        }
    }

    /**
     * A child of unknown kind must carry a basetype here. Example: a linked node gets a child with
     * no libkind and basetype "group"; it becomes a group link with a group icon, its childName
     * takes the child's name, its counts are untouched, and the child is not stored in mChildren.
     */
    public void addChild(LibraryNode node) {
        // A device or group without a library kind is the target of this linked node, not a child
        if (node.kind == LibraryNode.KIND_UNKNOWN
                && (node.basetype.equals("device") || node.basetype.equals("group")) ) {
            if (node.basetype.equals("device")) {
                linkedType = LINKED_DEVICE;
                displayIcon = ICON_DEVICE;
                // Example: a device target with upsens 3 under linked node L under group G adds 3
                // to L, then to G, and on up to the root.
                addToSensorCount(node);
            }
            else {
                linkedType = LINKED_GROUP;
                displayIcon = ICON_GROUP;
            }
            childName = node.name;
        }
        else {
            // The list is created lazily, so leaves and nodes that only absorbed a target keep
            // mChildren null.
            if (mChildren == null) {
                mChildren = new ArrayList<>();
            }
            mChildren.add(node);
        }
    }

    /**
     * Adds the given node's counts, not this node's, to this node and then recursively to each
     * ancestor, so every level gets the same increments exactly once.
     */
    public void addToSensorCount(LibraryNode node) {
        downSensors += node.downSensors;
        downAckSensors += node.downAckSensors;
        downPartialSensors += node.downPartialSensors;
        upSensors += node.upSensors;
        warningSensors += node.warningSensors;
        pausedSensors += node.pausedSensors;
        unusualSensors += node.unusualSensors;
        if (mParent != null) {
            mParent.addToSensorCount(node);
        }
    }

    public boolean isRoot() {
        return (mParent == null);
    }
}
