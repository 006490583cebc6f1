/*
 * Holds the three lists that make up a system snapshot configuration, configuration items, head
 * ports and snapshot items, and reads and writes them as three named child elements through
 * XML_FORMAT. The lists are created once and only grow. The add methods append, and the getters
 * return the live lists. Each lookup scans its list and returns the first match or null.
 */
package com.briberia.adapter.vroom.util.snapshot;

import java.util.ArrayList;
import java.util.List;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

/**
 * The System Snapshot Config collects the configuration items, head ports and snapshot items of a system snapshot.
 */
public class SystemSnapshotConfig implements XMLSerializable {

    private static final long serialVersionUID = -9062262485536753502L;

    public static final String XML_ROOT = "systemSnapshotConfiguration";
    
    public static final String CONFIGURATION_ITEMS_TAG = "configurationItems";

    public static final String HEAD_PORT_ITEMS_TAG = "headPorts";
    
    public static final String SNAPSHOT_ITEMS_TAG = "snapshotItems";

    private final List<SnapshotConfigurationItem> configurationItems = new ArrayList<SnapshotConfigurationItem>();

    private final List<SnapshotHeadPortItem> headPortItems = new ArrayList<SnapshotHeadPortItem>();
    
    private final List<SnapshotItem> snapshotItems = new ArrayList<SnapshotItem>();

    protected static final XMLFormat<SystemSnapshotConfig> XML_FORMAT = new XMLFormat<SystemSnapshotConfig>(
            SystemSnapshotConfig.class) {
        public void read(InputElement xml, SystemSnapshotConfig config) throws XMLStreamException {
            // A null result leaves that list empty; element types are unchecked, so an item of the
            // wrong class only shows up as a ClassCastException when the list is used.
            List<SnapshotConfigurationItem> configList = xml.get(CONFIGURATION_ITEMS_TAG, ArrayList.class);
            if (configList != null) {
                config.addConfigurationItems(configList);
            }
            List<SnapshotHeadPortItem> headPortList = xml.get(HEAD_PORT_ITEMS_TAG, ArrayList.class);
            if (headPortList != null) {
                config.addHeadPortItems(headPortList);
            }
            List<SnapshotItem> itemsList = xml.get(SNAPSHOT_ITEMS_TAG, ArrayList.class);
            if (itemsList != null) {
                config.addSnapshotItems(itemsList);
            }
        }

        public void write(SystemSnapshotConfig config, OutputElement xml) throws XMLStreamException {
            // The lists are written in the same order that read takes them: configuration items,
            // head ports, then snapshot items.
            xml.add(config.getConfigurationItems(), CONFIGURATION_ITEMS_TAG, List.class);
            xml.add(config.getHeadPortItems(), HEAD_PORT_ITEMS_TAG, List.class);
            xml.add(config.getSnapshotItems(), SNAPSHOT_ITEMS_TAG, List.class);
        }
    };

    public List<SnapshotConfigurationItem> getConfigurationItems() {
        return this.configurationItems;
    }

    /**
     * Appends without checking for duplicates, so a name added twice is found by
     * getConfigurationItem only at its first position.
     */
    public void addConfigurationItems(List<SnapshotConfigurationItem> list) {
        this.configurationItems.addAll(list);
    }

    public SnapshotConfigurationItem getConfigurationItem(String name) {
        // linear search by item name
        for (SnapshotConfigurationItem item : configurationItems) {
            // An item whose name is null throws NullPointerException here; items read from XML
            // carry at least an empty name.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public List<SnapshotHeadPortItem> getHeadPortItems() {
        return this.headPortItems;
    }
    
    public void addHeadPortItems(List<SnapshotHeadPortItem> list) {
        this.headPortItems.addAll(list);
    }
    
    public SnapshotHeadPortItem getHeadPortItem(String name) {
        for (SnapshotHeadPortItem item : headPortItems) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public List<SnapshotItem> getSnapshotItems() {
        return this.snapshotItems;
    }

    public void addSnapshotItems(List<SnapshotItem> list) {
        this.snapshotItems.addAll(list);
    }
    
    public SnapshotItem getFileItem(String path) {
        for (SnapshotItem item : snapshotItems) {
            // Matches on path alone, whatever the item's type, so a command-only item with the
            // default empty path matches getFileItem("").
            if (item.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }
}
