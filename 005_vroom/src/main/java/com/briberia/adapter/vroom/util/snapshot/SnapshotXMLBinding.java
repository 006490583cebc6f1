/*
 * Maps short XML element names to the four snapshot classes, so javolution readers and writers
 * using this binding emit and accept those names in place of class names.
 */
package com.briberia.adapter.vroom.util.snapshot;

import javolution.xml.XMLBinding;

/**
 * Bind the names of the snapshot XML item types to the classes
 *
 */
public class SnapshotXMLBinding extends XMLBinding {
    
    private static final long serialVersionUID = 1342364240331184385L;
    private static final String SYSTEM_CONFIG_TAG = "SystemSnapshotConfiguration";
    private static final String CONFIGURATION_TAG = "configuration";
    private static final String HEAD_PORT_TAG = "headPort";
    private static final String ITEM_TAG = "item";
    
    
    /**
     * All four aliases are registered in the constructor, so each new binding is ready for use
     * without further setup.
     */
    public SnapshotXMLBinding() {
        super();
        this.setAlias(SystemSnapshotConfig.class, SYSTEM_CONFIG_TAG);
        this.setAlias(SnapshotConfigurationItem.class, CONFIGURATION_TAG);
        this.setAlias(SnapshotHeadPortItem.class, HEAD_PORT_TAG);
        this.setAlias(SnapshotItem.class, ITEM_TAG);
    }

}
