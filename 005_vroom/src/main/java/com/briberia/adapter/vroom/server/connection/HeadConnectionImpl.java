/*
 * Keeps everything the server needs for one head: JMX proxies to the head's proxy bean and DAQ
 * management bean, an alarm dispatcher built on demand, and a TCP event socket. The send methods
 * pack each input event into a fixed 10-byte command and append it to a circular queue while
 * holding the queue's monitor. The EventNotifier thread takes whole commands out under that same
 * monitor and writes each one to the socket, opening the socket when needed. The queue object is
 * the one lock shared by the producers, the drain thread, stop and reset. resetProxies aborts the
 * connectors and stops the drain thread, and the next event starts a new one.
 */
package com.briberia.adapter.vroom.server.connection;

import com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin;
import com.briberia.adapter.vroom.events.RawEvents;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.mbeans.HeadsManager;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.nio.CircularByteBuffer;
import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.generic.alarms.AlarmDispatcher;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class which constantly try to connect to one HEAD.
 */
public class HeadConnectionImpl implements HeadConnection {
    private static final Log log = LogFactory.getLog(HeadConnectionImpl.class);
    /**
     * Every command is exactly this many bytes: a mouse command is 1+2+2+1+4 = 10, and char and
     * key commands are padded with zeros up to it.
     */
    private static final int COMMAND_SIZE = 10;
    private static final int MAX_COMMAND_IN_QUEUE = 250;
    /**
     * 250 commands of 10 bytes give a 2500-byte queue. When fewer than 10 bytes are free, the
     * connection is closed and the whole queue is cleared.
     */
    private static final int QUEUE_SIZE = COMMAND_SIZE * MAX_COMMAND_IN_QUEUE;
    /**
     * Used only as the connect timeout of the event socket, so a slow head fails to connect
     * instead of holding up the drain thread.
     */
    private static final int TIMEOUT = 30; // 30ms
    /**
     * Passed to every proxy built here; it is how long getMBean waits for a bean that is not yet
     * found.
     */
    private static final int DEFAULT_TIMEOUT = 2000; // 2s
    private final JMXServiceURL url;
    private final HeadBean.LayerHead layerHead;
    private Socket socket;
    private InetAddress inetAddress;
    private OutputStream outputStream;
    private MBeanProxy<HeadProxyMBean> vroomMBeanProxy;
    private QueuedAlarmDispatcher alarmDispatcher; // created on demand only
    private MBeanProxy<DAQManagementMBean> daqManagementProxy;
    private Executive executive;
    private String frameIPAddress;
    private final HeadsManager headsManager;
    private final EventNotifier eventNotifier;

    /**
     * Connecting starts here: the head proxy connector is started at once, and when its bean is
     * found the heads manager's listeners are told. A malformed URL is rethrown unchecked, while a
     * missing executive is only logged and leaves executive null.
     */
    public HeadConnectionImpl(HeadBean.LayerHead layerHead, String jmxurl, HeadsManager headsManager) {
        this.layerHead = layerHead;
        this.headsManager = headsManager;
        try {
            this.executive = FrameExecutive.getInstance();
        } catch (ExecutiveException e1) {
            log.fatal("could not get executive instance", e1);
        }

        try {
            this.url = new JMXServiceURL(jmxurl);
        } catch (MalformedURLException e) {
            log.fatal("Invalid JMX server url", e);
            throw new RuntimeException(e);
        }
        // The bean name is the head proxy name with the head number appended, so each head reaches
        // its own bean through the same JMX server.
        vroomMBeanProxy = new MBeanProxy<HeadProxyMBean>(url, HeadProxyMBean.MBEAN_NAME + layerHead.getHeadNumber(), HeadProxyMBean.class, DEFAULT_TIMEOUT, true);
        if (layerHead.isLocalFrame()) {
            daqManagementProxy = new MBeanProxy<DAQManagementMBean>(url, DAQManagementMBean.MBEAN_NAME, DAQManagementMBean.class, DEFAULT_TIMEOUT, false);
        }

        // No thread is created here; the first queued event starts one through
        // notifyNewDataAvailable.
        eventNotifier = new EventNotifier();
    }

    /**
     * Return a unique id of this instance.
     *
     * @return the head Id.
     */
    public int getHeadId() {
        return layerHead.getHeadId();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "slot number: " + layerHead.getSlotNumber() + " head no: " + layerHead.getHeadNumber()
                + " inetAddress: " + ((inetAddress == null) ? "null" : inetAddress.toString())
                + " socket closed: " + ((socket == null) ? "null" : Boolean.toString(socket.isClosed()))
                + " socket connected: " + ((socket == null) ? "null" : Boolean.toString(socket.isConnected()))
                + " nurl: " + ((url == null) ? "null" : url.toString());
    }

    /**
     * Only the drain thread calls this. The current stream is reused while the socket exists, is
     * connected and is not closed; otherwise a new connection is opened, which throws if
     * connecting fails.
     */
    private OutputStream getOutputStream() throws IOException {
        if ((socket != null) && (socket.isConnected()) && (!socket.isClosed())) {
            return outputStream;
        } else {
            return openEventConnection();
        }
    }

    private OutputStream openEventConnection() throws IOException {
        // The old socket is closed; the whole commands queued behind the one being sent are kept.
        closeSocket();
        // HeadPortFactory throws a RuntimeException for any head number other than 0 or 1. The
        // drain loop catches it and answers by closing the connection, which also clears the
        // queue.
        int port = HeadPortFactory.getPortNumber(layerHead.getHeadNumber());

        socket = new Socket();
        log.debug("socket bufferSize " + socket.getSendBufferSize() + socket.getTcpNoDelay() );
        // The send buffer is asked for 6 bytes (10 − 4) and Nagle's algorithm is switched off, so
        // small commands are not held back to be merged. The debug lines before and after show the
        // size the OS actually granted.
        socket.setSendBufferSize(COMMAND_SIZE - 4);
        socket.setTcpNoDelay(true);

        log.debug("socket bufferSize " + socket.getSendBufferSize() + socket.getTcpNoDelay() );



        SocketAddress sa = new InetSocketAddress(inetAddress, port);
        socket.connect(sa, TIMEOUT);     // *** Timeout kann entscheidend sein!

        outputStream = socket.getOutputStream();

        return outputStream;
    }

    /**
     * Besides dropping the socket, this clears every queued command. It runs on a write failure, a
     * full queue or a buffer error, so pending events are thrown away rather than sent late.
     */
    public void closeEventConnection() {
        closeSocket();

        eventNotifier.reset();
    }

    /**
     * Errors are ignored and both fields end up null, so the next getOutputStream reconnects. The
     * queue is left untouched here.
     */
    private void closeSocket() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore
            }
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        socket = null;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public HeadBean.LayerHead getLayerHead() {
        return layerHead;
    }

    /**
     * The proxy is rebuilt here after resetProxies has nulled it. getMBean can block for up to
     * DEFAULT_TIMEOUT and can still return null.
     */
    public synchronized HeadProxyMBean getHeadProxyMBean() {
        if (vroomMBeanProxy == null) {
            vroomMBeanProxy = new MBeanProxy<HeadProxyMBean>(url, HeadProxyMBean.MBEAN_NAME + getLayerHead().getHeadNumber(), HeadProxyMBean.class, DEFAULT_TIMEOUT, true);
        }
        HeadProxyMBean vroomProxy = vroomMBeanProxy.getMBean();
        return vroomProxy;
    }

    public synchronized AlarmDispatcher getAlarmDispatcher() {
        if (alarmDispatcher == null) {
            // The dispatcher is named GSM followed by the head id. It is started once here and
            // stopped by resetProxies.
            alarmDispatcher = new QueuedAlarmDispatcher(url, JMXAlarmProviderPlugin.MBEAN_NAME, "GSM" + getHeadId());
            alarmDispatcher.start();
        }
        return alarmDispatcher;
    }

    public synchronized DAQManagementMBean getDAQManagement() {
        if (daqManagementProxy == null) {
            // Unlike in the constructor, this is built for any head, including heads that are not
            // local frames. Its mbeanFound does not notify the connection listeners.
            daqManagementProxy = new MBeanProxy<DAQManagementMBean>(url, DAQManagementMBean.MBEAN_NAME, DAQManagementMBean.class, DEFAULT_TIMEOUT, false);
        }
        return daqManagementProxy.getMBean();
    }

    /**
     * for inner class to notify the headsmanager.
     */
    public void disconnectNotification() {
        log.debug("disconnectNotification - for Head " + getHeadId());
        // Reached from MBeanProxy.mbeanLost for either proxy, including the DAQ one, while that
        // proxy's lock is held.
        headsManager.notifyHeadLost(layerHead.getHeadBean());
    }

    /**
     * The proxies are cleaned so their connectors stop and drop this listener, then set to null so
     * the getters build new ones. The drain thread is stopped, but the socket stays open and
     * queued commands are kept for the thread that the next event starts.
     */
    public synchronized void resetProxies() {
        if (log.isDebugEnabled()) {
            log.debug("resetProxies for Head " + layerHead.getHeadBean().getId());
        }
        if (vroomMBeanProxy != null) {
            vroomMBeanProxy.clean();
        }
        vroomMBeanProxy = null;
        if (alarmDispatcher != null) {
            alarmDispatcher.stop();
        }
        alarmDispatcher = null;
        if (daqManagementProxy != null) {
            daqManagementProxy.clean();
        }
        daqManagementProxy = null;

        eventNotifier.stop();
    }

    public String getFrameIPAddress() {
        return frameIPAddress;
    }

    public void setFrameIPAddress(String frameIPAddress) {
        this.frameIPAddress = frameIPAddress;
    }

    /**
     * Wraps a background MBeanConnector that reports when the bean is found or lost. manager
     * caches the last bean and is guarded by mBeanLock, which also lets getMBean wait until
     * mbeanFound arrives.
     */
    private class MBeanProxy<T> implements MBeanConnectorListener<T> {
        private final MBeanConnector<T> connector;
        private T manager;
        private Object mBeanLock = new Object();
        private final int timeout;
        private final boolean notifyHeadConnectionListeners;

        public MBeanProxy(JMXServiceURL jmxURL, String mbeanName, Class<T> mbeanClass, int timeOut, boolean notifyHeadConnectionListeners) {
            this.timeout = timeOut;
            this.notifyHeadConnectionListeners = notifyHeadConnectionListeners;
            connector = new MBeanConnector(jmxURL, mbeanName, mbeanClass);
            // The listener is registered before start, so a bean reported right after start still
            // reaches this proxy.
            connector.addMBeanConnectorListener(this);
            connector.start();
        }

        public T getMBean() {
            synchronized (mBeanLock) {
                // The connector is asked on each call instead of trusting the cached value. If it
                // has no bean, the call waits at most timeout ms for mbeanFound, so the result can
                // still be null.
                manager = connector.getMBean();
                if (manager == null) {
                    try {
                        mBeanLock.wait(timeout);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                return manager;
            }
        }


        /**
         * Wakes every getMBean caller that is waiting. Only the head proxy, built with the flag
         * set, also tells the heads manager's connection listeners.
         */
        public void mbeanFound(T mBean) {
            synchronized (mBeanLock) {
                manager = mBean;
                mBeanLock.notifyAll();
                if (notifyHeadConnectionListeners) {
                    headsManager.notifyHeadConnectionListeners();
                }
            }
        }

        /**
         * Reports the head as lost no matter which of the two proxies lost its bean.
         */
        public void mbeanLost() {
            synchronized (mBeanLock) {
                manager = null;
                disconnectNotification();
            }
        }

        /**
         * After clean, getMBean would still ask the aborted connector, so resetProxies drops the
         * proxy rather than reusing it.
         */
        public void clean() {
            connector.removeMBeanConnectorListener(this);
            connector.abort();
            manager = null;
        }
    }

    /**
     * x and y are cut to 16 bits and buttons to 8 bits; for example x=70000 is sent as 4464 (70000
     * − 65536). The capacity check and the writes share the buffer lock, so the drain thread never
     * reads half a command.
     */
    public void sendMouseEvent(int x, int y, int buttons, int userHash) {
        CircularByteBuffer buffer = eventNotifier.getBuffer();
        synchronized (buffer) {
            // If 10 more bytes do not fit, hasWriteCapacity has already closed the connection and
            // cleared the queue, and this event is dropped as well.
            if (!eventNotifier.hasWriteCapacity(COMMAND_SIZE)) {
                return;
            }
            try {
                buffer.writeByte(RawEvents.COMMAND_ABS_MOUSE_POSITION_UPDATE); // mouse event type
                buffer.writeShort((short) x);
                buffer.writeShort((short) y);
                buffer.writeByte((byte) buttons);
                buffer.writeInt(userHash);
                // Starts a drain thread if none is alive; otherwise wakes the one that is waiting.
                eventNotifier.notifyNewDataAvailable();
            } catch (CircularByteBuffer.BufferException e) {
                log.error("Unexpected error, unable to write in the buffer.", e);
                closeEventConnection();
            }
        }
    }

    public void sendCharEvent(char theChar) {

        CircularByteBuffer buffer = eventNotifier.getBuffer();
        synchronized (buffer) {
            if (!eventNotifier.hasWriteCapacity(COMMAND_SIZE)) {
                return;
            }
            try {
                buffer.writeByte(RawEvents.COMMAND_CHAR_EVENT); // char event type
                // The char goes out as its 16-bit UTF-16 code unit, followed by 7 zero bytes.
                buffer.writeShort((short) theChar);
                buffer.writeFill((byte) 0, COMMAND_SIZE - 3);
                // 3 bytes are already written: eventType (1 byte) + char (2 bytes)
                eventNotifier.notifyNewDataAvailable();
            } catch (CircularByteBuffer.BufferException e) {
                log.error("Unexpected error, unable to write in the buffer.", e);
                closeEventConnection();
            }
        }
    }

    public void sendKeyEvent(int keyCode, byte modifiers) {

        CircularByteBuffer buffer = eventNotifier.getBuffer();
        synchronized (buffer) {
            if (!eventNotifier.hasWriteCapacity(COMMAND_SIZE)) {
                return;
            }
            try {

                buffer.writeByte(RawEvents.COMMAND_KEY_EVENT); // key event type
                // The key code is cut to 16 bits, so 0x10041 is sent as 0x0041.
                buffer.writeShort((short) keyCode);
                buffer.writeByte(modifiers);
                buffer.writeFill((byte) 0, COMMAND_SIZE - 4); // 4 bytes are already written: eventType (1 byte) + keyCode (2 bytes) + modifier (1 byte)
                eventNotifier.notifyNewDataAvailable();
            } catch (CircularByteBuffer.BufferException e) {
                log.error("Unexpected error, unable to write in the buffer.", e);
                closeEventConnection();
            }
        }
    }

    /**
     * EventNotifier gets events and sends theses events to the connected sockets.
     */
    class EventNotifier implements Runnable {
        /**
         * The queue shared with the send methods. Its monitor guards every read, write and reset,
         * and the hand-over to the drain thread.
         */
        private final CircularByteBuffer buffer;
        /**
         * The current drain thread. run keeps looping only while this field still names itself, so
         * stop ends the old loop.
         */
        private volatile Thread thread;
        /**
         * Holds the one command being copied out. Only the drain thread touches it.
         */
        private final ByteBuffer sendBuffer;

        /**
         * Creates an empty EventNotifier.
         */
        EventNotifier() {
            this.buffer = new CircularByteBuffer(QUEUE_SIZE);
            this.thread = null;
            sendBuffer = ByteBuffer.allocate(COMMAND_SIZE);
        }

        /**
         * Thread's entry point.
         * Implements the actual thread's logic.
         */
        public void run() {
            log.debug("EventNotifier thread started.");
            while (thread == Thread.currentThread()) {
                while (true) {
                    try {
                        // First we check if we have a command avaialable.
                        if (buffer.available() < COMMAND_SIZE) {
                            // Leaves the inner loop to go wait below. The same check is repeated
                            // under the lock because reset can empty the buffer in between.
                            break;
                        }

                        // Then we read from the buffer until we have the full command, or we don't have anything available anymore.
                        synchronized (buffer) {
                            if (buffer.available() < COMMAND_SIZE) {
                                // Not enough data available
                                break;
                            }
                            sendBuffer.position(0);
                            while (sendBuffer.position() < COMMAND_SIZE) {
                                // Copies chunks of at most getReadLength bytes until 10 are
                                // collected, so a command that wraps around the end of the
                                // circular array is put back together.
                                int readLength = Math.min(COMMAND_SIZE - sendBuffer.position(), buffer.getReadLength());
                                sendBuffer.put(buffer.getData(), buffer.getReadIndex(), readLength);
                                buffer.consume(readLength);
                            }
                        }
                        // Now we send the command
                        OutputStream outputStream = getOutputStream();
                        // The write happens outside the lock, so network I/O never blocks
                        // producers. Any failure closes the socket and clears the queue, after
                        // which the inner loop finds nothing and breaks.
                        outputStream.write(sendBuffer.array());

                    } catch (Exception e) {
                        // ignore
                        closeEventConnection();
                    }
                }

                // We wait here since we have been notified there is something in queue.
                synchronized (buffer) {

                    // last check if we have currently something in the queue
                    if (buffer.available() < COMMAND_SIZE) {
                        try {
                            // The check just above is made under the lock, and producers notify
                            // while holding the same lock, so a notify sent between the break and
                            // here is not lost. stop's notifyAll also wakes this wait.
                            buffer.wait(); // wait to be notified again
                        } catch (InterruptedException ie) {
                            // we ignore any interruption since we shall stop only when the thread is cleared.
                            // Indeed if we say the thread is stopped, we are sure it will stop at next loop.
                        }
                    }
                }
            }
            log.debug("EventNotifier thread stopped.");
        }

        public void stop() {
            log.debug("Stopping the EventNotifier thread.");
            synchronized (buffer) {
                // Clearing the field and notifying under the lock wakes a waiting drain thread,
                // which then sees it is no longer the named thread and exits.
                thread = null;
                buffer.notifyAll();
            }
        }

        public void notifyNewDataAvailable() {
            synchronized (buffer) {
                // A thread is started on first use, after stop, or after the previous one has
                // died; otherwise the live one is only woken.
                if ((thread == null) || (!thread.isAlive())) {
                    thread = new Thread(this, "EventNotifier:" + layerHead);
                    thread.start();
                } else {
                    buffer.notifyAll();
                }

            }
        }

        public boolean hasWriteCapacity(int minimum) {
            if (buffer.getWriteCapacity() < minimum) {
                // A full queue is treated like a stalled connection: the socket is dropped and
                // every queued command is thrown away before the new one is refused.
                closeEventConnection();
                return false;
            } else {
                return true;
            }
        }

        public CircularByteBuffer getBuffer() {
            return buffer;
        }

        public void reset() {
            synchronized (buffer) {
                buffer.reset();
            }
        }
    }
}
