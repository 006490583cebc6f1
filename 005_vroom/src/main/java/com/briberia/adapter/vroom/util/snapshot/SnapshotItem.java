/*
 * Holds one entry of a snapshot configuration, a file path, a command or both as named by its
 * type, together with its order and timeout. XML_FORMAT maps it to and from an XML element's
 * attributes. Values are stored as read; nothing here checks the type against the three constants
 * or makes use of order and timeout.
 */
package com.briberia.adapter.vroom.util.snapshot;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

/**
 * One item to collect in a snapshot: a file, a command, or both.
 * 
 *
 */
public class SnapshotItem implements XMLSerializable {
    
    private static final long serialVersionUID = -3530263842209290021L;

    /**
     * Values expected in the type attribute; read accepts any string, including the empty default.
     */
    public static final String FILE_TYPE = "file";
    
    public static final String COMMAND_TYPE = "command";
    
    public static final String FILE_AND_COMMAND_TYPE = "fileandcommand";
    
    private static final String TYPE_TAG = "type";
    
    private static final String PATH_TAG = "path";
    
    private static final String DIRECTORY_TAG = "directory";
    
    private static final String NAME_TAG = "name";
    
    private static final String EXEC_TAG = "exec";
    
    private static final String ORDER_TAG = "order";
    
    private static final String TIMEOUT_TAG = "timeout";
    
    private String type;

    private String path = "";

    private boolean directory = false;
    
    private String name;
    
    private String exec;
    
    private int order;
    
    /**
     * Zero in a newly constructed item, but -1 when read from XML without a timeout attribute.
     */
    private int timeout;
    
    protected static final XMLFormat<SnapshotItem> XML_FORMAT = new XMLFormat<SnapshotItem>(
            SnapshotItem.class) {
        // Each missing attribute takes a default: empty strings for text, 0 for order, false for
        // directory and -1 for timeout, so string fields read this way are never null.
        public void read(InputElement xml, SnapshotItem item) throws XMLStreamException {
            item.setType(xml.getAttribute(TYPE_TAG, ""));
            item.setOrder(xml.getAttribute(ORDER_TAG, 0));
            item.setPath(xml.getAttribute(PATH_TAG, ""));
            item.setDirectory(xml.getAttribute(DIRECTORY_TAG, false));
            item.setName(xml.getAttribute(NAME_TAG, ""));
            item.setCommand(xml.getAttribute(EXEC_TAG, ""));
            item.setTimeout(xml.getAttribute(TIMEOUT_TAG, -1));
        }

        // Writes the same seven attributes that read accepts; the command travels under the exec
        // attribute, matching getCommand and setCommand.
        public void write(SnapshotItem item, OutputElement xml) throws XMLStreamException {
            xml.setAttribute(TYPE_TAG, item.getType());
            xml.setAttribute(ORDER_TAG, item.getOrder());
            xml.setAttribute(PATH_TAG, item.getPath());
            xml.setAttribute(DIRECTORY_TAG, item.isDirectory());
            xml.setAttribute(NAME_TAG, item.getName());
            xml.setAttribute(EXEC_TAG, item.getCommand());
            xml.setAttribute(TIMEOUT_TAG, item.getTimeout());
        }
    };
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommand() {
        return exec;
    }

    public void setCommand(String command) {
        this.exec = command;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
    
    
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
