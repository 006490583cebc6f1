package com.briberia.adapter.vroom.util.snapshot;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

/**
 * get and set the information for each configuration item in the snapshot configuration XML.
 *
 */
public class SnapshotConfigurationItem implements XMLSerializable {
    private static final long serialVersionUID = 728776989056326877L;

    private static final String NAME_TAG = "name";
    private static final String VALUE_TAG = "value";
    
    /**
     * Names used with SystemSnapshotConfig.getConfigurationItem. Their values are kept as strings
     * and are not parsed here.
     */
    public static final String KEY_HEADS_PER_CARD = "headsPerCard";
    public static final String KEY_VROOM_PORT = "vroomPort";
    public static final String KEY_MEMORY_SNAPSHOT_AMOUNT = "memorySnapshotAmount";
    
    private String name;
    private String value;
    
    /**
     * Both fields are XML attributes. A missing attribute reads as "", so a parsed item never has
     * a null name or value. Items built in code start with both fields null.
     */
    protected static final XMLFormat<SnapshotConfigurationItem> XML_FORMAT = new XMLFormat<SnapshotConfigurationItem>(
                                                                      SnapshotConfigurationItem.class) {
        public void read(InputElement xml, SnapshotConfigurationItem item) throws XMLStreamException {
            item.setName(xml.getAttribute(NAME_TAG, ""));
            item.setValue(xml.getAttribute(VALUE_TAG, ""));
        }

        public void write(SnapshotConfigurationItem item, OutputElement xml) throws XMLStreamException {
            xml.setAttribute(NAME_TAG, item.getName());
            xml.setAttribute(VALUE_TAG, item.getValue());
        }
    };
    
    /**
     * Get the name of the snapshot configuration item.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the snapshot configuration item.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the value of the snapshot configuration item.
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the value of the snapshot configuration item.
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
