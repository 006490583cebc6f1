package com.briberia.adapter.gsmplugin.log;

import com.briberia.common.util.ThreadPool;
import com.briberia.common.util.XmlUtil;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.SingleInstancePlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections.BufferUnderflowException;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class EmbeddedLogPlugin implements AlarmConsumerPlugin,
                                          SingleInstancePlugin {

    private static final Logger log = Logger.getLogger( EmbeddedLogPlugin.class );

    private static int initLogCount = 0;

    /** The event type of every entry, as the viewer's eventTypeID condition names it. */
    private static final String EVENT_TYPE = "status";
    /**
     * A null value becomes the unquoted SQL literal NULL. Otherwise the value is quoted with inner
     * quotes doubled, so it's becomes 'it''s'.
     */
    public static final String encodeSQLString(String in) {
        if (in == null) return "NULL";
        else return '\'' + encodeForSQL(in) + '\'';
    }

    public static final String encodeForSQL(String in) {
        if (in == null) return null;
        else return in.replaceAll("'", "''");
    }

    private EmbeddedLogUIFactory.Config config;
    @Override
    public String toString() {
        return "Embedded Alarm and Event Log";
    }

    // This is the LogBuffer that implements an In-Memory log
    // It will clear out old entries if more are added than the
    // max size allows.
    private CircularFifoBuffer logBuffer = null;

    private int fileNumber =  0;

    private GSMServer gsm;
    public boolean init(XMLResource persistentData, GSMServer gsm) {

        // if the init is called multiple times for our plugin
        // ignore all calls except the very first one
        boolean result=false;

        // The counter is static, so it is shared by every instance. Only the first init call
        // subscribes and builds the buffer, and later calls return false.
        if (++initLogCount>1) {
            if (log.isInfoEnabled()) {
                log.info("init called " + initLogCount + "time(s)");
            }
            return result;
        }

        this.gsm = gsm;
        // we listen for all instances of all alarms.
        gsm.activateAlarms(this, null, null);

        try {
            if (persistentData.getContent() != null) {
                config = new EmbeddedLogUIFactory.Config();
                Node node = persistentData.getContentAsDOM();
                // A missing or non-numeric maximumEntries falls back to 10000.
                Object value = XPathAPI.eval(node, "/log/maximumEntries");
                try {
                    config.maximumEntries = Integer.parseInt(value.toString());
                } catch (NumberFormatException nfxcpt) {
                    config.maximumEntries = EmbeddedLogUIFactory.Config.DEFAULT_MAXIMUM_ENTRIES;
                }
            }
        } catch (XMLDBException xcpt) {
            log.error("init", xcpt);
        } catch (TransformerException xcpt) {
            log.error("init", xcpt);
        }
        // The result is true only when no stored configuration existed, in which case the defaults
        // were created.
        if (config == null) {
            config = new EmbeddedLogUIFactory.Config();
            createLogBuffer(EmbeddedLogUIFactory.Config.DEFAULT_MAXIMUM_ENTRIES);
            result=true;
        } else {
            createLogBuffer(config.maximumEntries); // previous session, re-read count
        }

        return result;
    }

    public void save(XMLResource persistentData) {
        if (config == null) {
            log.warn("Cannot save a null config!");
            return;
        }
        // Writes the same /log/maximumEntries shape that init reads back.
        String buf = "<log><maximumEntries>" +
                config.maximumEntries + "</maximumEntries></log>";
        try {
            persistentData.setContent(buf);
        } catch (XMLDBException e) {
            log.error("save - Couldn't save - " + buf, e);
        }
    }

    public void destroy(XMLResource persistentData) {

        // if the destroy is called multiple times for our plugin
        // only act once the remaining init count has dropped to one or less
        if (--initLogCount>1) return;
        
        gsm.deactivateAlarms(this, null);
        // Saving and cleanup run on a pool thread, so destroy does not wait for the file write.
        // Saving must come before cleanup because cleanup empties the buffer.
        ThreadPool.start(new Runnable () {
            public void run() {
                saveLogBuffer();
                cleanupLogBuffer();
            }
        }, "Shutting down Embedded log database");
    }

    public void alarmsAdded(AlarmDescriptor[] alarms) {
    }

    public void alarmsRemoved(AlarmDescriptor[] alarms) {
    }

    public void dispatchAlarms(Alarm[] signal) {

        // Alarms are ignored until init has created the config and the buffer.
        if (config == null || logBuffer == null) return;
        for (int i = 0; i < signal.length; i++) {
            writeLogBuffer(signal[i]);
        }
    }

    public Object getUIFactory(String toolkit, String role, PluginHandle pluginHandle) {
        if (!"javax.swing".equals(toolkit)) {
            log.warn("getUIFactory - toolkit not supported: " + toolkit);
            return null;
        }

        // A null role falls through to the main configuration UI.
        if (role == null) {
          log.warn("getUIFactory - role is null");
        }

        // Any role other than the main UI opens the log viewer
        if (role != null && ! "net.jini.lookup.ui.MainUI".equals(role)) {
            // The global role opens the viewer with no long ID.
            if ("com.briberia.icontrol.gsm.server.ui.GlobalUI".equals(role)) {
                return new EmbeddedLogViewerUIFactory(pluginHandle);
            }
            // the rest of the role string carries the URL-encoded long ID
            String encodedLongID = role.substring(48);
            try {
                return new EmbeddedLogViewerUIFactory(pluginHandle, URLDecoder.decode(encodedLongID, "UTF-8"));
            } catch (UnsupportedEncodingException xcpt) {
                log.error("getUIFactory - UTF-8 decoder not found, using undecoded", xcpt);
                return new EmbeddedLogViewerUIFactory(pluginHandle, encodedLongID);
            }
        }

        return new EmbeddedLogUIFactory(pluginHandle);
    }


    // --- --- --- --- ---

    public Object getConfiguration(Object key) {
        // The key tells us what information is being requested.
        // Null asks for the global configuration of this plugin.
        // A Query from the viewer is answered with a Result holding the
        // gzipped XML of the matching entries (type 3) or clears the log (type 4).
        // A String key is a special command.

        if (key==null) {               // return config
            return config;
        }else if(key instanceof EmbeddedLogViewerUIFactory.Query) {

            EmbeddedLogViewerUIFactory.Query query=(EmbeddedLogViewerUIFactory.Query)key;

            if (query.type == EmbeddedLogViewerUIFactory.Query.TYPE_SQL) {
                try {
                    // An IOException here is only logged, and the method then returns null.
                    synchronized (this) {
                        CircularFifoBuffer tmplog = parseLog(logBuffer, getValidLogBufferSize(), query.query);
                        return prepareResult(tmplog,
                                             new EmbeddedLogViewerUIFactory.Result(),
                                             query.query,
                                             tmplog.size(),
                                             0);
                    }
                } catch (IOException ex) {
                    log.error(ex);
                }
            }else if(query.type == EmbeddedLogViewerUIFactory.Query.TYPE_SQL_UPDATE) {
                // Any query text starting with DELETE clears the log. An empty Result is returned
                // either way.
                if (query.query.startsWith("DELETE")) {
                    clearLogBuffer();
                }
                return new EmbeddedLogViewerUIFactory.Result();
            }
        } else if(key instanceof String) {
            String str = (String) key;
            if (str.compareTo("READ_DATABASE") == 0) {
                // Returns the gzipped XML bytes last written by saveLogBuffer.
                return readOldBuffer();
            }
        }

        return null;
    }

    public void setConfiguration(Object key,Object configuration) {
        log.warn("SETCONFIGURATION key = " + key + " config = " + configuration);

        Throwable tro = new Throwable("DUMMY TRACE: ");
        tro.printStackTrace();


        if( key == null ) {
            if( configuration instanceof EmbeddedLogUIFactory.Config ) {
                EmbeddedLogUIFactory.Config tconf = (EmbeddedLogUIFactory.Config) configuration;
                // The dialog's settings are always taken; the buffer is rebuilt and a save
                // requested only when maximumEntries actually changes.
                boolean resize = config.maximumEntries != tconf.maximumEntries;
                config = tconf;
                if(resize) {
                    createLogBuffer(config.maximumEntries);
                    gsm.requestSave(this);
                }
            }
        }
        else if("CLEAR_DATABASE".equals(key)) {
            // Entries are only marked invalid, so buffer capacity and slots are kept.
            clearLogBuffer();
        }
        else if("SAVE_DATABASE".equals(key)){
            saveLogBuffer();
        }
    }


    // ******************** L O C A L   M E T H O D S ********************

    /** Prepare a filtered result */
    private EmbeddedLogViewerUIFactory.Result prepareResult( CircularFifoBuffer set,
                                        EmbeddedLogViewerUIFactory.Result result,
                                        String currentQuery,
                                        long totalResults,
                                        long firstIndex) throws IOException {
        // The output starts with a 1 MiB array. The full gzipped XML is built in memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576);
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        OutputStreamWriter w = new OutputStreamWriter(gzos, "UTF-8");
        // write out this head first !!
        w.write(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<results count='" + totalResults + "' " +
                "pageSize='" + totalResults + "' " +
                "key='" + XmlUtil.encodeXMLAttribute(currentQuery) + "' " +
                "firstRow='" + firstIndex + "'>\n"
        );
        // then one entry per valid log record
        if (set != null && !set.isEmpty()) {
            int i = 0;

            for( Iterator it = set.iterator(); it.hasNext(); ) {

                logData logdata = (logData) it.next();
                if(logdata.valid) {
                    //something to write out.
                    StringBuffer xml = new StringBuffer();
                    // The ids count only the valid entries written, starting from 0.
                    xml.append("<entry id='").append(i++).append("' ")
                            .append("timestamp='").append(logdata.time).append("' ")
                            .append("deviceURI='").append(XmlUtil.encodeXMLAttribute("local")).append("' ")
                            .append("deviceClass='").append(XmlUtil.encodeXMLAttribute("Kaleido-K3")).append("' ")
                            .append("alarmURI='").append(XmlUtil.encodeXMLAttribute(logdata.uri)).append("' ")
                            .append("alarmName='").append(XmlUtil.encodeXMLAttribute(logdata.name)).append("' ")
                            .append("eventTypeID='").append(XmlUtil.encodeXMLAttribute(EVENT_TYPE));
                    xml.append("'><group path=\"").append(XmlUtil.encodeXMLAttribute(buildPath(logdata.path))).append("\" /><extra>");
                    xml.append("<alarm><state type='current'>").append(logdata.curr).append("</state>")
                            .append("<state type='previous'>").append(logdata.prev).append("</state></alarm>");
                    xml.append("</extra></entry>");
                    w.write(xml.toString());
                    w.write('\n');

                }
            }
        }
        w.write("\n</results>\n");
        w.flush();
        // finish() writes the gzip trailer. It must run after the writer is flushed and before
        // toByteArray(), or the stored bytes are an incomplete gzip stream.
        gzos.finish();
        gzos.flush();
        baos.flush();
        result.result = baos.toByteArray();
        w.close();
        gzos.close();
        baos.close();
        return result;
    }
    /** Parses and create the response */
    private CircularFifoBuffer parseLog(CircularFifoBuffer log, int size, String query) {

        if(log == null) return null;

        // CircularFifoBuffer rejects a size of zero, so the default-size buffer is used instead.
        // It stays empty because there are no valid entries to copy.
        if (size == 0) {
            CircularFifoBuffer result= new CircularFifoBuffer();
            return result;
        }
        // Sized to the number of valid entries, so no matching entry can push out an earlier
        // match.
        CircularFifoBuffer result= new CircularFifoBuffer(size);

        filterData filter = new filterData(query);

        for (Iterator it = log.iterator(); it.hasNext(); ) {

            logData logdata = (logData)it.next();

            if(! logdata.valid) continue; //skip invalid entries
            if ( filter.validate(logdata) ) {
                result.add(logdata);
            }
        }
        return result;
    }

    /** Builds up path vlaue from String array of path components. */
    private String buildPath(String path[]) {
        if (path == null) return null;
        // The path must hold at least one element. For example, {"a","b","c"} gives "a/b/c".
        int last = path.length-1;
        StringBuffer pathBuffer = new StringBuffer();
        for (int j=0; j < last; j++) {
            pathBuffer.append(path[j]).append('/');
        }
        pathBuffer.append(path[last]);
        return pathBuffer.toString();
    }

    /** Split the string into an array of trimmed parts */
    private String[] splitAndTrim(String inStr, String regex) {
        String tmp[] = inStr.split(regex);
        String res[] = new String[tmp.length];

        for(int i=0;i<tmp.length;i++){
            res[i] = tmp[i].trim();//trim to remove spaces
        }
        return res;
    }

    /**
     * The pattern of a text condition, given the text after its key: ='x', LIKE 'x%' (where %
     * stands for any text) or IN('x','y'). Values are quoted with inner quotes doubled.
     */
    private Pattern valuePattern(String condition) {
        Matcher quoted = Pattern.compile("'((?:[^']|'')*)'").matcher(condition);
        boolean like = condition.trim().startsWith("LIKE");
        StringBuffer regex = new StringBuffer();
        while (quoted.find()) {
            String value = Pattern.quote(quoted.group(1).replace("''", "'"));
            if (regex.length() > 0) regex.append('|');
            regex.append(like ? value.replace("%", "\\E.*\\Q") : value);
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * filterData - This class contains the filter data retrieved
     * from the SQL query sent in by the UI.  The result is a class
     * that can be used to decide whether something is within the filter's description.<br/>
     */
    private class filterData {
    /**
     * This data is initialized to be min/max and are expected to be set when the SQL is parsed
     */
        public long loTime = Long.MIN_VALUE;
        public long hiTime = Long.MAX_VALUE;
        public Byte prev = null;
        public Byte curr = null;
        public Pattern path = null;
        public Pattern name = null;
        public Pattern uri = null;
        public Pattern type = null;

        /**
         * filterData - Construct an object and initialize any internal filter data
         * from the passed in data.
         * @param query The SQL filter data are parsed in this function to determine
         * if something is allowed to pass through.  This function parses the valid
         * SQL elements not trying to detect error cases;  if there are syntax errors
         * the result is undetermined as to what will happen.
         *
         */
        public filterData(String query) {
            if(query != null) {
                int ind = query.indexOf("WHERE");
                if(ind != -1) { //Found WHERE.
                    // Skips "WHERE" and the single character after it.
                    String str = query.substring(ind+6);
                    // Conditions are split on a lowercase " and " outside quoted values, so
                    // "alarmName='Standby'" and "alarmName='Audio and video'" stay whole.
                    String substr[] = splitAndTrim(str, "\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)");
                    for(int i=0; i<substr.length; i++) {
                        str = substr[i];
                        // The offsets skip the key plus its operator. For example,
                        // "timestamp>1000" gives loTime 1000. A value that fails to parse leaves
                        // the default, which means that condition is ignored.
                        if((ind = str.indexOf("timestamp>"))!=-1) {
                            try {
                                String numstr = str.substring(ind+10, str.length());
                                loTime = Long.parseLong(numstr);
                            }
                            catch (NumberFormatException ex) {}
                        } else
                        if((ind = str.indexOf("timestamp<"))!=-1) {
                            try {
                                String numstr = str.substring(ind+10, str.length());
                                hiTime = Long.parseLong(numstr);
                            }
                            catch (NumberFormatException ex) {}
                        } else
                        if((ind = str.indexOf("alarmName")) != -1) {
                            // The text after the key, for example "='X'" or " LIKE 'X%'".
                            name = valuePattern(str.substring(ind+9));
                        } else
                        if((ind = str.indexOf("groupPath")) != -1) {
                            path = valuePattern(str.substring(ind+9));
                        } else
                        if((ind = str.indexOf("alarmURI")) != -1) {
                            uri = valuePattern(str.substring(ind+8));
                        } else
                        if((ind = str.indexOf("eventTypeID")) != -1) {
                            type = valuePattern(str.substring(ind+11));
                        } else
                        if((ind = str.indexOf("(currentState & 0xff")) != -1) {
                            try {
                                // The offset of 22 skips "(currentState & 0xff)" and the "=", so
                                // "(currentState & 0xff)=3" gives 3. Values above 127 do not parse
                                // as a byte and leave the filter off.
                                String numstr = str.substring(ind+22, str.length());
                                curr = Byte.parseByte(numstr);
                            }
                            catch (NumberFormatException ex) {}
                        } else
                        if((ind = str.indexOf("(previousState & 0xff)")) != -1) {
                            try {
                                // The offset of 23 skips the 22-character "(previousState & 0xff)"
                                // and the "=".
                                String numstr = str.substring(ind+23, str.length());
                                prev = Byte.parseByte(numstr);
                            }
                            catch (NumberFormatException ex) {}
                        }

                    } //for
                }
            }
        }

        /**
         * validate - checks a log entry against every filter criterion that was set.
         * @param log The data to validate
         * @return true if the data is allowed to pass through the filter
         * otherwise return false
         */
        public boolean validate(logData log) {
            // Both time bounds are inclusive. An entry stamped exactly loTime or hiTime passes.
            if (log.time < loTime) return false;  //not eligible for result
            if (log.time > hiTime) return false;  //not eligible
            // The stored int state is narrowed to a byte to match the parsed filter value. A null
            // value means no state filter was given.
            if (prev!=null && (byte)log.prev != prev) return false;  //not eligible
            if (curr!=null && (byte)log.curr != curr) return false;  //not eligible
            // The name, path, URI and type must match whole, including case.
            if (name!=null && !name.matcher(log.name).matches()) return false;  //not eligible
            if (path!=null) {
                // The entry path is joined with "/" before it is compared to the groupPath filter.
                String convertedPath = buildPath(log.path);
                if (!path.matcher(convertedPath).matches()) return false;  //not eligible
            }
            if (uri!=null && !uri.matcher(log.uri).matches()) return false;  //not eligible
            if (type!=null && !type.matcher(EVENT_TYPE).matches()) return false;  //not eligible
            return true;
        }

    }

    /**
     * logData - this class is the representation of the log data
     * that we are saving from all the alarms events.  This really
     * represents a format for the data contents in the in-memory
     * VOLATILE storage.
     */
    private class logData {
        /**
         * time - This is the time-stamp on the log entry.
         */
        public long time;
        /**
         * prev - This entry is the raw previous state of the alarm.
         */
        public int prev;
        /**
         * curr - This is the current state of the alarm.
         */
        public int curr;
        /**
         * name - This entry is the description of the alarm
         */
        public String name;
        /**
         * path - This entry holds the groups under which this
         * alarm should reside.
         */
        public String path[];
        /**
         * uri - This entry is the URI that uniquely identifies
         * an alarm in the system.
         */
        public String uri;
        /**
         * valid - whether this log entry holds alarm data; empty
         * and cleared entries are not valid.
         */
        public boolean valid = false; //prevents pulling out uninitialized objs

        /**
         * logData - Construct an empty object.  This is what the contructor does
         * when the log buffer is init/re-init.
         */
        public logData() {}

        /**
         * logData - Construct an entry with data about an alarm
         * (Alarm Entry) that occured in the system.
         * @param tim The time that the entry is created
         * @param pre The previous state
         * @param cur The current state
         * @param nam The name/description of the alarm
         * @param pat The path to the alarm in the system
         * @param ur The uri to the alarm
         */
        public logData(long tim, int pre, int cur, String nam, String pat[], String ur) {
            update(tim, pre, cur, nam, pat, ur);
        }

        /**
         * update - Used to set all the data in a log entry
         * all at once.
         * @param tim The time that the entry is created
         * @param pre The previous state
         * @param cur The current state
         * @param nam The name/description of the alarm
         * @param pat The path to the alarm in the system
         * @param ur The uri to the alarm
         */
        public void update(long tim, int pre, int cur, String nam, String pat[], String ur) {
            time = tim;
            prev = pre;
            curr = cur;
            name = nam;
            uri = ur;
            path = pat;
            valid = true; //now it has something to trust
        }

        /**
         * toString - Dump out in a format that is somewhat nice.
         * @return The string representation of the entry.
         */
        @Override
        public String toString() {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("Time=").append(time).append(" uri=").append(uri).append("/").append(name);
            sbuf.append("\nState=").append(curr).append(" valid=").append(valid);
            return sbuf.toString();
        }
    }

    private synchronized void createLogBuffer(int newSize) {
        if(log.isInfoEnabled()) {
            log.info("Creating Embedded Log Buffer of size " + newSize);
        }
        int currentSize;
        int diff;
        CircularFifoBuffer tbuf;
        if (logBuffer == null) {
            logBuffer = new CircularFifoBuffer(newSize);
            // The buffer is pre-filled with invalid placeholder entries so it starts full.
            // writeLogBuffer then always recycles the oldest slot, and the valid flag keeps
            // placeholders out of query results and counts.
            for(int i=0;i<newSize;i++) {
                logBuffer.add(new logData());
            }
        } else {
            currentSize = logBuffer.maxSize();
            int actualSize = logBuffer.size();
            tbuf = new CircularFifoBuffer(newSize);
            // Growing keeps every entry in oldest-first order behind newSize minus actualSize
            // invalid placeholders, which new alarms recycle first. For example, going from 10000
            // held to 15000 adds 5000 and copies 10000 entries.
            if(currentSize < newSize) {
                //increase the size of the buffer.  Move stuff around right now and avoid
                //having to add the extra items later on.
                diff = newSize - actualSize;
                //add the needed amount of empty log data structs first, as the oldest ones
                for(int i=0; i<diff; i++) {
                    tbuf.add(new logData());
                }
                for(int i=0; i<actualSize; i++) {
                    tbuf.add(logBuffer.remove());
                }
                logBuffer = tbuf;
            } else if(currentSize > newSize) {
                //decrease the amount stored.  removed the differences and then
                //reset the insert point.
                diff = actualSize - newSize;
                // Shrinking drops the oldest entries first. For example, going from 10000 held to
                // 4000 discards 6000 and moves the newest 4000.
                if(diff > 0) {
                    //drop the oldest entries, keep the newest newSize ones
                    for(int i=0; i<diff; i++) {
                        logBuffer.remove();
                    }
                    for(int i=0; i<newSize; i++) {
                        tbuf.add(logBuffer.remove());
                    }
                } else if(diff < 0) {
                    diff = Math.abs(diff);
                    for(int i=0; i<actualSize; i++) {
                        tbuf.add(logBuffer.remove());
                    }
                    for(int i=0; i<diff; i++) {
                        tbuf.add(new logData());
                    }
                } else {
                    for(int i=0; i<actualSize; i++) {
                        tbuf.add(logBuffer.remove());
                    }
                }
                logBuffer = tbuf;
            } else { //same size, nothing to do
                tbuf.clear();
                tbuf = null;
            }
        }
    }

    private void clearLogBuffer() {
        //need to walk through the log buffer and mark
        //every entry as invalid.
        synchronized (this) {
            if (!logBuffer.isEmpty()) {
                for(Iterator it = logBuffer.iterator(); it.hasNext();) {
                    logData data = ((logData)it.next());
                    data.valid = false;
                }
            }
        }
    }

    private void cleanupLogBuffer() {
        synchronized (this) {
            // This empties the buffer entirely. Later writes then go through the underflow path.
            logBuffer.clear();
        }
    }

    private void writeLogBuffer(Alarm al) {
        logData logdata = null;
        AlarmDescriptor desc = al.getDescriptor();

        synchronized (this) {
            try {
                // reuse the oldest entry
                logdata = (logData)logBuffer.remove();
                // Update the recycled entry in place and mark it valid. Because an entry is
                // removed and then re-added, the buffer size never grows.
                logdata.update(al.getTimestamp(), al.getPreviousStates(), al.getCurrentStates(), desc.getFriendlyName("en_US"), desc.getPath(), desc.getURI().toString());
            }
            catch(BufferUnderflowException ex) {
                // This runs when the buffer is empty, for example after cleanupLogBuffer has
                // cleared it. A new entry is created, so the buffer grows one entry per alarm
                // until it reaches maxSize.
                logdata = new logData(al.getTimestamp(), al.getPreviousStates(), al.getCurrentStates(), desc.getFriendlyName("en_US"), desc.getPath(), desc.getURI().toString());
            }

            // Appending makes this the newest entry, so iteration always runs from oldest to
            // newest.
            logBuffer.add(logdata);
        }
    }

    private int getValidLogBufferSize() {
        int result=0;
        synchronized (this) {
            if (!logBuffer.isEmpty()) {
                for(Iterator it = logBuffer.iterator(); it.hasNext();) {
                    logData data = ((logData)it.next());
                    if (data.valid) result++;
                }
            }
        }
        return result;
    }

    private void saveLogBuffer() {
        //get the collection and walk it saving it to the disk
        try {
            // The file name is relative to the working directory. fileNumber is never changed
            // here, so the name is always logdata0.gz, the same file readOldBuffer reads.
            FileOutputStream out = new FileOutputStream("logdata" + fileNumber + ".gz");

            // The saved file holds the same gzipped XML as a query result with an empty key and
            // every valid entry.
            EmbeddedLogViewerUIFactory.Result result;
            synchronized (this) {
                result = prepareResult(logBuffer,
                                         new EmbeddedLogViewerUIFactory.Result(),
                                         "", //current query
                                         getValidLogBufferSize(),
                                         0);
            }
            //result.result is the GZIP file
            out.write(result.result);
            out.flush();
            out.close();
        }
        catch (FileNotFoundException ex) {
            log.error(ex);
        }
        catch (IOException ex) {
            log.error(ex);
        }
    }

    private EmbeddedLogViewerUIFactory.Result readOldBuffer() {
        EmbeddedLogViewerUIFactory.Result res = new EmbeddedLogViewerUIFactory.Result();
        FileInputStream in = null;
        try {
            in = new FileInputStream("logdata" + fileNumber + ".gz");
            //assuming that the file is not going to be huge since we wrote it
            int size = in.available();
            byte buf[] = new byte[size];
            in.read(buf);
            res.exception = null;
            res.result = buf;
        } catch (Exception ex) {
            log.error(ex);
            // Any failure is logged and handed back in the Result's exception field.
            res.exception = ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    log.error(ex);
                }
            }
        }

        return res;
    }

}
