package com.briberia.adapter.vroom.proxy;

import com.briberia.adapter.vroom.events.RawEvents;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives events from vroom
 * 
 * @see RawEvents
 */
public class EventsToWallThread extends Thread {

	private static final Log log = LogFactory.getLog(EventsToWallThread.class);

	private List<Handler> handlers = new Vector<Handler>();
	private ByteBuffer commandBuffer = ByteBuffer
			.allocate(RawEvents.LARGEST_COMMAND_SIZE);

	private int eventHandlerPortNumner;
	private ServerSocket serverSocket;
	private boolean started;

	private HeadProxyMBean headProxy;

	public EventsToWallThread(HeadProxyMBean headProxy, int portNumber) {
		setName("HeadProxy Event Handler");
		this.eventHandlerPortNumner = portNumber;
		this.headProxy = headProxy;
	}
	
	public void run() {
		try {
			serverSocket = new ServerSocket(eventHandlerPortNumner);
			started = true;
			while (started) {
				try {
					log.debug("Accepting connection");
					Socket handlerSocket = serverSocket.accept();
					Handler handler = new Handler(handlerSocket);
					handler.start();
					if(log.isInfoEnabled()) {
						log.info("Got connection from "+handlerSocket.getRemoteSocketAddress().toString());
					}
					killAllRunningHandlers();
					handlers.add(handler);
				} catch (Exception e) {
					if(e.getClass().equals(SocketException.class)){
						continue;
					}
					log.error("Error", e);
					return;
				}
			}
		} catch (IOException e) {
			log.fatal("cannot start event handler. cannot create server socket on port "
					+ eventHandlerPortNumner, e);
			return;
		} finally {
			log.debug("run thread : exit");
		}
	
	}

	private void killAllRunningHandlers() {
		Iterator<Handler> iter = handlers.iterator();
		while (iter.hasNext()) {
			Handler runningHandler = iter.next();
			runningHandler.terminate();
			iter.remove();
		}
	}

	private class Handler extends Thread {

		private java.net.Socket sok;
		private boolean run = true;
        private InputStream inputStream;

		public Handler(Socket sok) throws IOException {
			this.sok = sok;
			inputStream = sok.getInputStream();
		}

		public void run() {
			while (run) {
				try {
					int n = inputStream.read(commandBuffer.array(), 0,
							RawEvents.COMMAND_SIZE);
					if (n != RawEvents.COMMAND_SIZE) {
						if (n != -1) {
							log.error("Unexpected data length received (" + n
									+ "). Closing connection.");
						}
						break;
					}

					switch (commandBuffer.get(0)) {
					case RawEvents.COMMAND_ABS_MOUSE_POSITION_UPDATE:
						processMouseEvent();
						break;
					case RawEvents.COMMAND_KEY_EVENT:
						processKeyEvent();
						break;
					case RawEvents.COMMAND_CHAR_EVENT:
						processCharEvent();
						break;
					default:
						log.error("unexpected data received");
						return;
					}

				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug("Got an IOException. Closing connection.", e);
					}
					return;
				}

			}
		}

		public void terminate() {
			run = false;
			if (this.inputStream != null) {
				try {
					this.sok.shutdownInput();
					this.inputStream.close();
				} catch (IOException e) {
					
				}
			}
			if (this.sok != null) {
				try {
					sok.shutdownOutput();
					sok.close();
				} catch (IOException e) {
					
				}
			}
			interrupt();
		}
	}

	public void stopThread() {
		this.started = false;
		killAllRunningHandlers();
		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (IOException e) {}
			this.serverSocket = null;
		}
		interrupt();
	}
        
        private void processKeyEvent(){
            int keyCode = commandBuffer.getShort(RawEvents.COMMAND_KEY_OFFSET);
            byte modifiers = commandBuffer.get(RawEvents.COMMAND_KEY_MODIFIER_OFFSET);

            log.debug("processKeyEvent keyCode: " + Integer.toHexString(keyCode) + " modifiers: " + Integer.toHexString(modifiers));

            headProxy.processKeyEvent(keyCode, modifiers);


        }

        private void processCharEvent(){
            char typedChar = (char)commandBuffer.getShort(RawEvents.COMMAND_CHAR_OFFSET);
            headProxy.processCharEvent(typedChar);
        }

	private boolean previousButton1 = false;
	private boolean previousButton2 = false;
	private boolean previousButton3 = false;
	private void processMouseEvent() {
		short x = commandBuffer.getShort(RawEvents.ABS_MOUSE_X_OFFSET);
		short y = commandBuffer.getShort(RawEvents.ABS_MOUSE_Y_OFFSET);
		byte buttons = commandBuffer.get(RawEvents.ABS_MOUSE_BUTTONS_OFFSET);
		int userHash = commandBuffer.getInt(RawEvents.USER_HASH_OFFSET);

		headProxy.setMousePosition(new CoordinatesImpl(x,y), userHash);
		
		boolean button1 = (buttons & 0x01) == 1;
		boolean button2 = (buttons & 0x02) == 2;
		boolean button3 = (buttons & 0x04) == 4;
		
		if ( button1 & !previousButton1 ) {
			headProxy.mousePress(MouseEvent.BUTTON1_MASK);
			if(log.isDebugEnabled()) {
				log.debug("robot.mousePress(MouseEvent.BUTTON1_MASK)");
			}
		}
		if ( !button1 & previousButton1 ) {
			headProxy.mouseRelease(MouseEvent.BUTTON1_MASK);
			if(log.isDebugEnabled()) {
				log.debug("robot.mouseRelease(MouseEvent.BUTTON1_MASK)");
			}			
		}
		previousButton1 = button1;

		if ( button2 & !previousButton2 ) {
			headProxy.mousePress(MouseEvent.BUTTON3_MASK);
			if(log.isDebugEnabled()) {
				log.debug("robot.mousePress(MouseEvent.BUTTON3_MASK)");
			}
		}
		if ( !button2 & previousButton2 ) {
			headProxy.mouseRelease(MouseEvent.BUTTON3_MASK);
			if(log.isDebugEnabled()) {
				log.debug("robot.mouseRelease(MouseEvent.BUTTON3_MASK)");
			}			
		}
		previousButton2 = button2;
		if ( button3 & !previousButton3 ) {
			headProxy.mousePress(MouseEvent.BUTTON2_MASK);
			if(log.isDebugEnabled()) {
				log.debug("robot.mousePress(MouseEvent.BUTTON2_MASK)");
			}
		}
		if ( !button3 & previousButton3 ) {
			headProxy.mouseRelease(MouseEvent.BUTTON2_MASK);
			if(log.isDebugEnabled()) {
				log.debug("robot.mouseRelease(MouseEvent.BUTTON2_MASK)");
			}			
		}
		previousButton3 = button3;
		
		if(log.isInfoEnabled()) {
			log.info("mouse: " + x + " " + y + " button 0x"
					+ Integer.toHexString(buttons));
		}
	}
}
