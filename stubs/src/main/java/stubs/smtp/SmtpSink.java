// Stand-in for an outside mail server: a tiny SMTP server on a loopback port that accepts every
// message and keeps it, for tests and runs of the SMTP plug-in.
package stubs.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts SMTP (HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP, QUIT) on 127.0.0.1 and keeps the messages.
 * <code>java stubs.smtp.SmtpSink [port]</code> runs it (port 2525 by default) and prints each message.
 */
public class SmtpSink implements AutoCloseable {

	/** One message received: envelope sender, recipients and the data (headers and body). */
	public static class Message {
		private final String from;
		private final List<String> recipients;
		private final String data;

		Message(String from, List<String> recipients, String data) {
			this.from = from;
			this.recipients = recipients;
			this.data = data;
		}

		public String getFrom() {
			return from;
		}

		public List<String> getRecipients() {
			return recipients;
		}

		public String getData() {
			return data;
		}

		public String toString() {
			return "From " + from + " to " + recipients + "\n" + data;
		}
	}

	private final ServerSocket server;
	private final List<Message> messages = new ArrayList<Message>();
	private final boolean print;

	/** Listens on 127.0.0.1:port (0 for a free port) and starts accepting. */
	public SmtpSink(int port) throws IOException {
		this(port, false);
	}

	private SmtpSink(int port, boolean print) throws IOException {
		this.print = print;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("SMTP sink on port " + getPort()) {
			public void run() {
				accept();
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The messages received so far, oldest first. */
	public List<Message> getMessages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}

	/** Waits until count messages have arrived or the time is up; returns those received. */
	public List<Message> waitForMessages(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (messages) {
			long left;
			while (messages.size() < count && (left = end - System.currentTimeMillis()) > 0) {
				messages.wait(left);
			}
			return new ArrayList<Message>(messages);
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread session = new Thread("SMTP sink session") {
					public void run() {
						serve(socket);
					}
				};
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			reply(out, "220 localhost SMTP sink");
			String from = null;
			List<String> recipients = new ArrayList<String>();
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.toUpperCase();
				if (command.startsWith("HELO") || command.startsWith("EHLO")) {
					reply(out, "250 localhost");
				} else if (command.startsWith("MAIL FROM:")) {
					from = address(line);
					recipients = new ArrayList<String>();
					reply(out, "250 OK");
				} else if (command.startsWith("RCPT TO:")) {
					if (from == null) {
						reply(out, "503 MAIL first");
					} else {
						recipients.add(address(line));
						reply(out, "250 OK");
					}
				} else if (command.equals("DATA")) {
					if (recipients.isEmpty()) {
						reply(out, "503 RCPT first");
						continue;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						// undo dot stuffing
						data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					}
					received(new Message(from, recipients, data.toString()));
					from = null;
					recipients = new ArrayList<String>();
					reply(out, "250 OK");
				} else if (command.equals("RSET")) {
					from = null;
					recipients = new ArrayList<String>();
					reply(out, "250 OK");
				} else if (command.startsWith("NOOP")) {
					reply(out, "250 OK");
				} else if (command.equals("QUIT")) {
					reply(out, "221 Bye");
					break;
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	private void received(Message message) {
		if (print) {
			System.out.println(message);
		}
		synchronized (messages) {
			messages.add(message);
			messages.notifyAll();
		}
	}

	/** The address in "MAIL FROM:&lt;a@b&gt;" or "RCPT TO: a@b". */
	private static String address(String line) {
		String value = line.substring(line.indexOf(':') + 1).trim();
		int open = value.indexOf('<');
		int close = value.indexOf('>');
		return (open >= 0 && close > open) ? value.substring(open + 1, close) : value.split(" ")[0];
	}

	private static void reply(Writer out, String text) throws IOException {
		out.write(text + "\r\n");
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 2525;
		SmtpSink sink = new SmtpSink(port, true);
		System.out.println("SMTP sink listening on 127.0.0.1:" + sink.getPort());
		Thread.currentThread().join();
	}
}
