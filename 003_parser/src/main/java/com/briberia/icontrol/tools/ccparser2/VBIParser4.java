package com.briberia.icontrol.tools.ccparser2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Line 21 (CEA-608) decoder. It takes the byte pairs of both fields, checks odd parity, drops
 * the repeated copy of each control code, follows the data channel and caption/text mode of each
 * field, and decodes the selected services (CC1-CC4, T1-T4) with preamble address codes, mid-row
 * codes and the roll-up, pop-on and paint-on styles. Field 2 also carries XDS packets, which are
 * checked by their checksum and reported as formatted text. Every service seen is reported with
 * setCCSession, whether it is decoded or not.
 */
public class VBIParser4 {

	private static final Logger log = Logger.getLogger(VBIParser4.class);

	private static final int ROWS = 15;
	private static final int COLUMNS = 32;

	/** Caption row (1..15) of a preamble address code, by (first byte bits 0-2, second byte bit 5). */
	private static final int[] PAC_ROWS = { 11, -1, 1, 2, 3, 4, 12, 13, 14, 15, 5, 6, 7, 8, 9, 10 };

	/** Colours of attribute index 0..7. */
	private static final Color[] COLORS = { Color.WHITE, Color.GREEN, Color.BLUE, Color.CYAN, Color.RED, Color.YELLOW,
			Color.MAGENTA, Color.BLACK };
	private static final Color[] SEMI_TRANSPARENT = new Color[COLORS.length];
	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
	static {
		for (int i = 0; i < COLORS.length; i++) {
			SEMI_TRANSPARENT[i] = new Color(COLORS[i].getRed(), COLORS[i].getGreen(), COLORS[i].getBlue(), 128);
		}
	}

	private static final int WHITE = 0;
	private static final int BLACK = 7;

	/** Basic character set: ASCII except these codes. */
	private static final String BASIC_CODES = "*\\^_`{|}~\u007f";
	private static final String BASIC_CHARS = "\u00e1\u00e9\u00ed\u00f3\u00fa\u00e7\u00f7\u00d1\u00f1\u2588";
	/** Special characters 0x30..0x3F; 0x39 is the transparent space. */
	private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	/** Extended characters 0x20..0x3F of the first bytes 0x12 and 0x13. */
	private static final String EXTENDED_12 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d"
			+ "\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED_13 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~"
			+ "\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u00a6\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	/** XDS program type keywords 0x20..0x7F. */
	private static final String[] PROGRAM_TYPES = ("Education,Entertainment,Movie,News,Religious,Sports,Other,Action,"
			+ "Advertisement,Animated,Anthology,Automobile,Awards,Baseball,Basketball,Bulletin,Business,Classical,"
			+ "College,Combat,Comedy,Commentary,Concert,Consumer,Contemporary,Crime,Dance,Documentary,Drama,"
			+ "Elementary,Erotica,Exercise,Fantasy,Farm,Fashion,Fiction,Food,Football,Foreign,Fund Raiser,Game/Quiz,"
			+ "Garden,Golf,Government,Health,High School,History,Hobby,Hockey,Home,Horror,Information,Instruction,"
			+ "International,Interview,Language,Legal,Live,Local,Math,Medical,Meeting,Military,Miniseries,Music,"
			+ "Mystery,National,Nature,Police,Politics,Premiere,Prerecorded,Product,Professional,Public,Racing,"
			+ "Reading,Repair,Repeat,Review,Romance,Science,Series,Service,Shopping,Soap Opera,Special,Suspense,"
			+ "Talk,Technical,Tennis,Travel,Variety,Video,Weather,Western").split(",");
	private static final String[] LANGUAGES = { "unknown", "English", "Spanish", "French", "German", "Italian", "other", "none" };
	private static final String[] MAIN_AUDIO = { "unknown", "mono", "simulated stereo", "stereo", "stereo surround",
			"data service", "other", "none" };
	private static final String[] SAP_AUDIO = { "unknown", "mono", "video descriptions", "non-program audio",
			"special effects", "data service", "other", "none" };
	private static final String[] CGMS = { "copy freely", "reserved", "copy once", "copy never" };
	private static final String[] APS = { "none", "PSP on, split burst off", "PSP on, 2-line split burst",
			"PSP on, 4-line split burst" };

	/** XDS data type indexes of the client. */
	private static final int XDS_UNSUPPORTED = 0, XDS_VCHIP = 1, XDS_TIME_DATE = 2, XDS_NETWORK = 3, XDS_STATION = 4,
			XDS_PROGRAM_ID = 5, XDS_TIMEZONE = 6, XDS_DESC = 7, XDS_LENGTH = 8, XDS_TYPE = 9, XDS_NAME = 10,
			XDS_CHANNEL = 11, XDS_TSID = 12, XDS_ELAPSED = 13, XDS_CGMS = 14, XDS_APS = 15, XDS_ANALOG_SOURCE = 16,
			XDS_AUDIO_MAIN = 17, XDS_AUDIO_SAP = 18, XDS_CAPTION_SERVICE_1 = 19, XDS_WEATHER_SERVICE = 27,
			XDS_WEATHER_MESSAGE = 28;
	private static final int XDS_SESSION = 9;

	private final VBIClientInterface4 client;

	/** Caption services CC1..CC4 and text services T1..T4, by field * 2 + data channel. */
	private final Service[] captionServices = new Service[4];
	private final Service[] textServices = new Service[4];

	/** Per field: the data channel of the last control code, its mode, and the last control code. */
	private final int[] dataChannel = new int[2];
	private final boolean[][] textMode = new boolean[2][2];
	private final int[] lastControlCode = { -1, -1 };

	private boolean parseXds;
	private boolean xdsActive;
	private XdsPacket xdsPacket;
	private final Map<Integer, XdsPacket> xdsPackets = new HashMap<Integer, XdsPacket>();
	private final String[][] programDescription = new String[2][8];

	public VBIParser4(VBIClientInterface4 client) {
		this.client = client;
		for (int i = 0; i < 4; i++) {
			captionServices[i] = new Service(2 * i + 1, false);
			textServices[i] = new Service(2 * i + 2, true);
		}
	}

	/** Selects the caption services CC1..CC4 to decode. */
	public void parseCC(boolean cc1, boolean cc2, boolean cc3, boolean cc4) {
		captionServices[0].enabled = cc1;
		captionServices[1].enabled = cc2;
		captionServices[2].enabled = cc3;
		captionServices[3].enabled = cc4;
	}

	/** Selects the text services T1..T4 to decode. */
	public void parseText(boolean t1, boolean t2, boolean t3, boolean t4) {
		textServices[0].enabled = t1;
		textServices[1].enabled = t2;
		textServices[2].enabled = t3;
		textServices[3].enabled = t4;
	}

	public void parseXds(boolean xds) {
		this.parseXds = xds;
	}

	/**
	 * Decodes the byte pairs of both fields, frame by frame (field 1 pair, then field 2 pair).
	 * 
	 * @param field1 byte pairs of field 1, or null
	 * @param field2 byte pairs of field 2, or null
	 */
	public void parseData(byte[] field1, byte[] field2) {
		final int length = Math.max(field1 == null ? 0 : field1.length, field2 == null ? 0 : field2.length);
		for (int i = 0; i + 1 < length; i += 2) {
			if (field1 != null && i + 1 < field1.length) {
				parsePair(0, field1[i], field1[i + 1]);
			}
			if (field2 != null && i + 1 < field2.length) {
				parsePair(1, field2[i], field2[i + 1]);
			}
		}
	}

	private static boolean oddParity(byte b) {
		return Integer.bitCount(b & 0xFF) % 2 == 1;
	}

	private void parsePair(int field, byte data1, byte data2) {
		int b1 = data1 & 0x7F;
		int b2 = data2 & 0x7F;
		if (b1 > 0 && b1 < 0x20) {
			// a control code with a parity error is dropped whole
			if (!oddParity(data1) || !oddParity(data2)) {
				lastControlCode[field] = -1;
				return;
			}
		} else {
			// a character with a parity error is shown as a solid block; a zero byte is no data
			if (data1 != 0 && !oddParity(data1)) {
				b1 = 0x7F;
			}
			if (data2 != 0 && !oddParity(data2)) {
				b2 = 0x7F;
			}
		}
		if (b1 == 0 && b2 == 0) {
			client.emptyPacket(field + 1);
			return;
		}
		if (b1 > 0 && b1 < 0x10) {
			lastControlCode[field] = -1;
			if (field == 1) {
				client.setCCSession(XDS_SESSION);
				xdsControl(b1, b2);
			}
			return;
		}
		if (b1 >= 0x10 && b1 < 0x20) {
			if (field == 1) {
				xdsActive = false;
			}
			// control codes are sent twice; the copy that follows at once is dropped
			final int code = (b1 << 8) | b2;
			if (code == lastControlCode[field]) {
				lastControlCode[field] = -1;
				return;
			}
			lastControlCode[field] = code;
			final int channel = (b1 >> 3) & 1;
			final int c1 = b1 & 0x17;
			dataChannel[field] = channel;
			if ((c1 == 0x14 || c1 == 0x15) && b2 >= 0x20 && b2 <= 0x2F) {
				if (b2 == 0x2A || b2 == 0x2B) {
					textMode[field][channel] = true;
				} else if (b2 == 0x20 || (b2 >= 0x25 && b2 <= 0x27) || b2 == 0x29) {
					textMode[field][channel] = false;
				}
			}
			final Service service = service(field);
			client.setCCSession(service.session);
			if (service.enabled) {
				service.control(c1, b2);
				service.flush();
			}
			return;
		}
		lastControlCode[field] = -1;
		if (field == 1 && xdsActive) {
			client.setCCSession(XDS_SESSION);
			xdsData(b1, b2);
			return;
		}
		final Service service = service(field);
		client.setCCSession(service.session);
		if (service.enabled) {
			if (b1 != 0) {
				service.putChar(basicChar(b1));
			}
			if (b2 != 0) {
				service.putChar(basicChar(b2));
			}
			service.flush();
		}
	}

	private Service service(int field) {
		final int channel = dataChannel[field];
		return textMode[field][channel] ? textServices[field * 2 + channel] : captionServices[field * 2 + channel];
	}

	private static char basicChar(int code) {
		final int i = BASIC_CODES.indexOf(code);
		return i < 0 ? (char) code : BASIC_CHARS.charAt(i);
	}

	// ************************* caption services

	/**
	 * One caption or text service with its displayed and non-displayed memory.
	 */
	private final class Service {
		final int session;
		final boolean text;
		boolean enabled;

		int style;
		int rollUpRows = 3;
		/** Base row (1..15) of roll-up and text captions. */
		int baseRow = ROWS;
		/** Cursor; row is 0-based, col may reach COLUMNS after the last column was written. */
		int row = ROWS - 1;
		int col;
		int foreground = WHITE;
		int background = BLACK;
		boolean semiTransparent;
		boolean transparent;
		boolean underline;
		boolean italic;

		/** Memories [2][row][col]: characters ('\0' = empty) and attributes. */
		final char[][][] chars = new char[2][ROWS][COLUMNS];
		final int[][][] attributes = new int[2][ROWS][COLUMNS];
		int displayed;
		boolean dirty;

		Service(int session, boolean text) {
			this.session = session;
			this.text = text;
		}

		boolean streamed() {
			return style == VBIClientInterface4.STYLE_ROLL_UP || style == VBIClientInterface4.STYLE_TEXT;
		}

		/** The memory that characters go to: non-displayed in pop-on, else displayed. */
		int target() {
			return style == VBIClientInterface4.STYLE_POP_ON ? 1 - displayed : displayed;
		}

		int attribute() {
			return foreground | background << 3 | (semiTransparent ? 0x40 : 0) | (transparent ? 0x80 : 0);
		}

		void control(int c1, int b2) {
			if (b2 >= 0x40) {
				preambleAddress(c1, b2);
			} else if (c1 == 0x11 && b2 >= 0x20 && b2 <= 0x2F) {
				// mid-row code: shown as a space; the new attributes hold for what follows
				putChar(' ');
				underline = (b2 & 1) != 0;
				if ((b2 & 0x0E) == 0x0E) {
					italic = true;
				} else {
					foreground = (b2 - 0x20) >> 1;
					italic = false;
				}
				foregroundChanged();
			} else if (c1 == 0x11 && b2 >= 0x30 && b2 <= 0x3F) {
				putChar(SPECIAL.charAt(b2 - 0x30));
			} else if ((c1 == 0x12 || c1 == 0x13) && b2 >= 0x20 && b2 <= 0x3F) {
				// an extended character replaces the standard one sent before it
				backspace();
				putChar((c1 == 0x12 ? EXTENDED_12 : EXTENDED_13).charAt(b2 - 0x20));
			} else if (c1 == 0x10 && b2 >= 0x20 && b2 <= 0x2F) {
				background = (b2 - 0x20) >> 1;
				semiTransparent = (b2 & 1) != 0;
				transparent = false;
				backgroundChanged();
			} else if (c1 == 0x17 && b2 >= 0x21 && b2 <= 0x23) {
				tab(b2 - 0x20);
			} else if (c1 == 0x17 && b2 == 0x2D) {
				transparent = true;
				backgroundChanged();
			} else if (c1 == 0x17 && (b2 == 0x2E || b2 == 0x2F)) {
				foreground = BLACK;
				underline = b2 == 0x2F;
				foregroundChanged();
			} else if ((c1 == 0x14 || c1 == 0x15) && b2 >= 0x20 && b2 <= 0x2F) {
				miscellaneous(b2);
			}
		}

		void preambleAddress(int c1, int b2) {
			final int pacRow = PAC_ROWS[((c1 & 0x07) << 1) | ((b2 >> 5) & 1)];
			if (pacRow < 0) {
				return;
			}
			final int attribute = b2 & 0x1F;
			int indent = 0;
			foreground = WHITE;
			italic = false;
			underline = (attribute & 1) != 0;
			if (attribute < 0x10) {
				if (attribute >> 1 == 7) {
					italic = true;
				} else {
					foreground = attribute >> 1;
				}
			} else {
				indent = ((attribute >> 1) & 7) * 4;
			}
			if (streamed()) {
				if (!text) {
					// the roll-up window must fit above its base row
					final int base = Math.max(pacRow, rollUpRows);
					if (base != baseRow) {
						baseRow = base;
						col = 0;
						client.setCursorRow(base);
					}
				}
				if (indent > col) {
					client.setCursorIndent(indent - col, false);
					col = indent;
				}
			} else {
				row = pacRow - 1;
				col = indent;
			}
			foregroundChanged();
		}

		void miscellaneous(int b2) {
			switch (b2) {
			case 0x20: // resume caption loading
				setStyle(VBIClientInterface4.STYLE_POP_ON);
				break;
			case 0x21:
				backspace();
				break;
			case 0x24: // delete to end of row
				if (!streamed() && style != 0) {
					for (int c = col; c < COLUMNS; c++) {
						chars[target()][row][c] = 0;
					}
					dirty |= target() == displayed;
				}
				break;
			case 0x25:
			case 0x26:
			case 0x27:
				rollUp(b2 - 0x23);
				break;
			case 0x29: // resume direct captioning
				setStyle(VBIClientInterface4.STYLE_PAINT_ON);
				break;
			case 0x2A: // text restart
				setStyle(VBIClientInterface4.STYLE_TEXT);
				eraseDisplayed();
				break;
			case 0x2B: // resume text display
				setStyle(VBIClientInterface4.STYLE_TEXT);
				break;
			case 0x2C:
				eraseDisplayed();
				break;
			case 0x2D: // carriage return
				if (streamed()) {
					client.newLine();
					col = 0;
				}
				break;
			case 0x2E:
				erase(1 - displayed);
				break;
			case 0x2F: // end of caption: flip the memories
				setStyle(VBIClientInterface4.STYLE_POP_ON);
				displayed = 1 - displayed;
				dirty = true;
				break;
			default: // alarm codes and flash are not shown
				break;
			}
		}

		void setStyle(int newStyle) {
			if (newStyle == style) {
				return;
			}
			if (newStyle == VBIClientInterface4.STYLE_TEXT) {
				baseRow = ROWS;
				col = 0;
			} else if (streamed() || style == 0) {
				// leaving roll-up: both memories start empty
				erase(0);
				erase(1);
			}
			style = newStyle;
			client.setCaptionStyle(newStyle, ROWS);
			dirty = !streamed();
		}

		void rollUp(int rows) {
			if (style != VBIClientInterface4.STYLE_ROLL_UP) {
				style = VBIClientInterface4.STYLE_ROLL_UP;
				erase(0);
				erase(1);
				baseRow = ROWS;
				col = 0;
			} else if (rows < rollUpRows) {
				col = 0;
			}
			rollUpRows = rows;
			client.setCaptionStyle(VBIClientInterface4.STYLE_ROLL_UP, rows);
			if (baseRow < rows) {
				baseRow = rows;
				col = 0;
				client.setCursorRow(baseRow);
			}
		}

		void eraseDisplayed() {
			erase(displayed);
			client.eraseDisplayText();
			dirty = false;
			if (streamed()) {
				// the client is back to its defaults; give it the style, depth and row again
				col = 0;
				client.setCaptionStyle(style, text ? ROWS : rollUpRows);
				if (baseRow != ROWS) {
					client.setCursorRow(baseRow);
				}
			}
		}

		void erase(int memory) {
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLUMNS; c++) {
					chars[memory][r][c] = 0;
				}
			}
		}

		void putChar(char c) {
			if (style == 0) {
				return;
			}
			if (streamed()) {
				if (col >= COLUMNS) {
					// past the last column each character replaces the last one
					client.backspace();
					col--;
				}
				if (c == 0) {
					client.setCursorTab(1);
				} else {
					client.displayCharacter(c);
				}
				col++;
				return;
			}
			final int c0 = Math.min(col, COLUMNS - 1);
			chars[target()][row][c0] = c;
			attributes[target()][row][c0] = attribute();
			col = c0 + 1;
			dirty |= target() == displayed;
		}

		void backspace() {
			if (col == 0 || style == 0) {
				return;
			}
			col--;
			if (streamed()) {
				client.backspace();
			} else {
				chars[target()][row][Math.min(col, COLUMNS - 1)] = 0;
				dirty |= target() == displayed;
			}
		}

		void tab(int n) {
			if (streamed()) {
				client.setCursorTab(n);
			}
			col = Math.min(col + n, COLUMNS - 1);
		}

		void foregroundChanged() {
			if (streamed()) {
				client.setForeground(COLORS[foreground], underline, italic);
			}
		}

		void backgroundChanged() {
			if (streamed()) {
				client.setBColor(backColor(attribute()));
			}
		}

		/** Shows the displayed memory when it changed (pop-on and paint-on). */
		void flush() {
			if (!dirty) {
				return;
			}
			dirty = false;
			final ArrayList<ccData> list = new ArrayList<ccData>();
			for (int r = 0; r < ROWS; r++) {
				int c = 0;
				while (c < COLUMNS) {
					if (chars[displayed][r][c] == 0) {
						c++;
						continue;
					}
					final int start = c;
					final int attribute = attributes[displayed][r][c];
					final StringBuilder sb = new StringBuilder();
					while (c < COLUMNS && chars[displayed][r][c] != 0 && attributes[displayed][r][c] == attribute) {
						sb.append(chars[displayed][r][c++]);
					}
					list.add(new ccData(sb.toString(), r + 1, start, COLORS[attribute & 7], backColor(attribute)));
				}
			}
			client.displayText(list);
		}
	}

	private static Color backColor(int attribute) {
		if ((attribute & 0x80) != 0) {
			return TRANSPARENT;
		}
		final int color = (attribute >> 3) & 7;
		return (attribute & 0x40) != 0 ? SEMI_TRANSPARENT[color] : COLORS[color];
	}

	// ************************* XDS

	/** An XDS packet being received. */
	private static final class XdsPacket {
		final int startCode;
		final int type;
		final int[] data = new int[32];
		int length;
		int sum;

		XdsPacket(int startCode, int type) {
			this.startCode = startCode;
			this.type = type;
			this.sum = startCode + type;
		}
	}

	private void xdsControl(int b1, int b2) {
		if (b1 == 0x0F) {
			// end code; the checksum makes the 7-bit sum of the whole packet zero
			if (xdsPacket != null) {
				xdsPackets.remove((xdsPacket.startCode << 8) | xdsPacket.type);
				if (((xdsPacket.sum + b1 + b2) & 0x7F) == 0) {
					if (parseXds) {
						decodeXds(xdsPacket);
					}
				} else if (log.isDebugEnabled()) {
					log.debug("XDS checksum error, class " + xdsPacket.startCode + " type " + xdsPacket.type);
				}
			}
			xdsPacket = null;
			xdsActive = false;
			return;
		}
		xdsActive = true;
		// odd codes start a packet of a class, even codes continue one that was interrupted
		final int key = (((b1 - 1) | 1) << 8) | b2;
		if ((b1 & 1) == 1) {
			xdsPacket = new XdsPacket(b1, b2);
			xdsPackets.put(key, xdsPacket);
		} else {
			xdsPacket = xdsPackets.get(key);
		}
	}

	private void xdsData(int b1, int b2) {
		if (xdsPacket == null) {
			return;
		}
		for (int b : new int[] { b1, b2 }) {
			xdsPacket.sum += b;
			if (b == 0) {
				continue;
			}
			if (xdsPacket.length == xdsPacket.data.length) {
				// too long: dropped
				xdsPackets.remove((xdsPacket.startCode << 8) | xdsPacket.type);
				xdsPacket = null;
				return;
			}
			xdsPacket.data[xdsPacket.length++] = b;
		}
	}

	private void decodeXds(XdsPacket packet) {
		final int xdsClass = (packet.startCode - 1) / 2;
		final int[] d = packet.data;
		final int n = packet.length;
		client.setCategory(xdsClass);
		client.setXDSClass(xdsClass == 1 ? 1 : 0);
		if (xdsClass <= 1) {
			switch (packet.type) {
			case 0x01: // program identification number: the start time
				if (n >= 4) {
					report(XDS_PROGRAM_ID, String.format("%02d/%02d %02d:%02d", d[3] & 0x0F, d[2] & 0x1F, d[1] & 0x1F, d[0] & 0x3F));
				}
				return;
			case 0x02: // length and time in show
				if (n >= 2) {
					report(XDS_LENGTH, String.format("%d:%02d", d[1] & 0x3F, d[0] & 0x3F));
				}
				if (n >= 4) {
					report(XDS_ELAPSED, String.format("%d:%02d", d[3] & 0x3F, d[2] & 0x3F) + (n >= 5 ? String.format(":%02d", d[4] & 0x3F) : ""));
				}
				return;
			case 0x03:
				report(XDS_NAME, xdsText(d, 0, n));
				return;
			case 0x04: {
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < n; i++) {
					if (d[i] >= 0x20) {
						sb.append(sb.length() > 0 ? ", " : "").append(PROGRAM_TYPES[d[i] - 0x20]);
					}
				}
				report(XDS_TYPE, sb.toString());
				return;
			}
			case 0x05:
				if (n >= 2) {
					client.setXDSSession(XDS_VCHIP);
					client.displayXdsData(new Integer[] { rating(d[0], d[1]) }, XDS_VCHIP);
				}
				return;
			case 0x06:
				if (n >= 2) {
					report(XDS_AUDIO_MAIN, LANGUAGES[(d[0] >> 3) & 7] + ", " + MAIN_AUDIO[d[0] & 7]);
					report(XDS_AUDIO_SAP, LANGUAGES[(d[1] >> 3) & 7] + ", " + SAP_AUDIO[d[1] & 7]);
				}
				return;
			case 0x07:
				for (int i = 0; i < n && i < 8; i++) {
					report(XDS_CAPTION_SERVICE_1 + i, ((d[i] & 1) != 0 ? "T" : "CC") + (1 + ((d[i] >> 1) & 2) + ((d[i] >> 1) & 1)) + " "
							+ LANGUAGES[(d[i] >> 3) & 7]);
				}
				return;
			case 0x08: // CGMS-A
				if (n >= 1) {
					report(XDS_CGMS, CGMS[(d[0] >> 3) & 3]);
					report(XDS_APS, APS[(d[0] >> 1) & 3]);
					report(XDS_ANALOG_SOURCE, Integer.toString(d[0] & 1));
				}
				return;
			default:
				if (packet.type >= 0x10 && packet.type <= 0x17) {
					final String[] rows = programDescription[xdsClass];
					rows[packet.type - 0x10] = xdsText(d, 0, n);
					client.displayXdsProgramDesc(rows[packet.type - 0x10], packet.type - 0x0F);
					final StringBuilder sb = new StringBuilder();
					for (String line : rows) {
						if (line != null && line.length() > 0) {
							sb.append(sb.length() > 0 ? "\n" : "").append(line);
						}
					}
					report(XDS_DESC, sb.toString());
					return;
				}
			}
		} else if (xdsClass == 2) {
			switch (packet.type) {
			case 0x01:
				report(XDS_NETWORK, xdsText(d, 0, n));
				return;
			case 0x02: // call letters, then the native channel
				report(XDS_STATION, xdsText(d, 0, Math.min(n, 4)));
				if (n >= 6) {
					report(XDS_CHANNEL, xdsText(d, 4, 6));
				}
				return;
			case 0x04:
				if (n >= 4) {
					report(XDS_TSID, String.format("0x%04X", (d[0] & 15) | (d[1] & 15) << 4 | (d[2] & 15) << 8 | (d[3] & 15) << 12));
				}
				return;
			default:
				break;
			}
		} else if (xdsClass == 3) {
			if (packet.type == 0x01 && n >= 6) {
				report(XDS_TIME_DATE, String.format("%04d-%02d-%02d %02d:%02d UTC", 1990 + (d[5] & 0x3F), d[3] & 0x0F, d[2] & 0x1F,
						d[1] & 0x1F, d[0] & 0x3F));
				return;
			}
			if (packet.type == 0x04 && n >= 1) {
				report(XDS_TIMEZONE, "UTC-" + (d[0] & 0x1F) + ((d[0] & 0x20) != 0 ? " DST" : ""));
				return;
			}
		} else if (xdsClass == 4 && (packet.type == 0x01 || packet.type == 0x02)) {
			report(packet.type == 0x01 ? XDS_WEATHER_SERVICE : XDS_WEATHER_MESSAGE, xdsText(d, 0, n));
			return;
		}
		client.setXDSSession(XDS_UNSUPPORTED);
	}

	private void report(int index, String text) {
		client.setXDSSession(index);
		if (text.length() == 0) {
			client.eraseXdsData(index);
		} else {
			client.displayFormattedXDSData(text, index);
		}
	}

	private static String xdsText(int[] d, int from, int to) {
		final StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(basicChar(d[i]));
		}
		return sb.toString().trim();
	}

	/**
	 * @return the client's rating code: 0x26 + MPA rating, 0x2E + U.S. TV rating, 0x35 + Canadian
	 *         English rating, 0x3C + Canadian French rating, 0x42 for other systems, 0x44 for an
	 *         invalid Canadian rating
	 */
	private static int rating(int c1, int c2) {
		final int g = c2 & 7;
		if ((c1 & 0x08) == 0) {
			return 0x26 + (c1 & 7);
		}
		if ((c1 & 0x10) == 0) {
			return 0x2E + (g == 7 ? 0 : g);
		}
		if ((c2 & 0x08) != 0) {
			return 0x42;
		}
		if ((c2 & 0x20) == 0) {
			return g < 7 ? 0x35 + g : 0x44;
		}
		return g < 6 ? 0x3C + g : 0x44;
	}
}
