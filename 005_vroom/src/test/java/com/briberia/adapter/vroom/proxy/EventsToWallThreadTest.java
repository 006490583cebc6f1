package com.briberia.adapter.vroom.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briberia.adapter.vroom.headstub.HeadStandIn;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The 10-byte frames of Vroom, received by a head's EventsToWallThread, move,
 * click and type through the head's robot on its X display (skipped without a display).
 */
class EventsToWallThreadTest {

	@Test
	void mouseKeyAndCharFramesReachTheDisplay() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no X display");
		if (System.getProperty("com.briberia.executive.slotnumber") == null) {
			System.setProperty("com.briberia.executive.slotnumber", "10");
		}
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		Frame window = new Frame();
		window.setUndecorated(true);
		window.setBounds(100, 100, 300, 200);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				seen.add("opened");
			}
		});
		window.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				seen.add("click " + e.getX() + "," + e.getY());
			}
		});
		window.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				seen.add("typed " + e.getKeyChar());
			}
		});
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EventsToWallThread events = new EventsToWallThread(new HeadStandIn(0), port);
		try {
			window.setVisible(true);
			assertEquals("opened", seen.poll(5, TimeUnit.SECONDS));
			events.start();
			try (Socket vroom = connect(port)) {
				OutputStream out = vroom.getOutputStream();
				// press and release button 1 at (150,130), 50,30 inside the window
				out.write(ByteBuffer.allocate(10).put((byte) 3).putShort((short) 150).putShort((short) 130).put((byte) 1).putInt(7).array());
				out.write(ByteBuffer.allocate(10).put((byte) 3).putShort((short) 150).putShort((short) 130).put((byte) 0).putInt(7).array());
				assertEquals("click 50,30", seen.poll(5, TimeUnit.SECONDS));
				assertEquals(new Point(150, 130), MouseInfo.getPointerInfo().getLocation());
				// key A with Shift, then the char b
				out.write(ByteBuffer.allocate(10).put((byte) 5).putShort((short) KeyEvent.VK_A).put((byte) InputEvent.SHIFT_MASK).array());
				assertEquals("typed A", seen.poll(5, TimeUnit.SECONDS));
				out.write(ByteBuffer.allocate(10).put((byte) 4).putShort((short) 'b').array());
				assertEquals("typed b", seen.poll(5, TimeUnit.SECONDS));
			}
		} finally {
			events.stopThread();
			window.dispose();
		}
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
