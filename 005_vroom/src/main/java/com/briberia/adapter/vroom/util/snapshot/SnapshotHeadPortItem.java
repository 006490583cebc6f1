package com.briberia.adapter.vroom.util.snapshot;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

/**
 * Get the name and port of a head from the snapshot configuration XML. 
 *
 */
public class SnapshotHeadPortItem implements XMLSerializable {
    private static final long serialVersionUID = 4291132813163145985L;
    
    private static final String NAME_TAG = "name";
    /**
     * The port is stored as a string under the "port" attribute and is never parsed here.
     */
    private static final String VALUE_TAG = "port";
    
    private String name;
    private String port;
    
    /**
     * A missing attribute reads as "", so parsed items never hold null. Items built in code start
     * with both fields null.
     */
    protected static final XMLFormat<SnapshotHeadPortItem> XML_FORMAT = new XMLFormat<SnapshotHeadPortItem>(
            SnapshotHeadPortItem.class) {
        public void read(InputElement xml, SnapshotHeadPortItem item) throws XMLStreamException {
            item.setName(xml.getAttribute(NAME_TAG, ""));
            item.setPort(xml.getAttribute(VALUE_TAG, ""));
        }

        public void write(SnapshotHeadPortItem item, OutputElement xml) throws XMLStreamException {
            xml.setAttribute(NAME_TAG, item.getName());
            xml.setAttribute(VALUE_TAG, item.getPort());
        }
    };
    
    /**
     * Get the name of the head port.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the head port.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Get the port for the head port.
     */
    public String getPort() {
        return port;
    }

    /**
     * Set the port for the head port.
     * @param port
     */
    public void setPort(String port) {
        this.port = port;
    }
}
