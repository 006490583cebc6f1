package com.briberia.adapter.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briberia.monako.data.types.CCServiceModel;
import com.briberia.monako.data.types.CCServiceModel.CCServiceTypes;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.XDSDataModel;
import com.briberia.monako.data.types.XDSDataModel.XDSDataTypes;
import com.briberia.monako.parser.spi.TextParser;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Line 21 captions through the factory's CC parser. */
class CCParserTest {

	private TextParser parser;
	private TextModel text;
	private final Map<XDSDataModel.XDSDataClass, XDSDataModel> xds = new EnumMap<>(XDSDataModel.XDSDataClass.class);
	private CCServiceModel services;
	private final ByteArrayOutputStream frames = new ByteArrayOutputStream();

	@BeforeEach
	void setUp() {
		parser = new TextParserFactoryImpl().getCCParser();
		parser.init(m -> text = m, xds::put, m -> services = m);
	}

	static int odd(int b) {
		return Integer.bitCount(b) % 2 == 1 ? b : b | 0x80;
	}

	/** Queues frames carrying these bytes on field 1 (field == 1) or field 2. */
	void send(int field, int... bytes) {
		for (int i = 0; i < bytes.length; i += 2) {
			final int[] pair = { odd(bytes[i]), odd(i + 1 < bytes.length ? bytes[i + 1] : 0) };
			final int[] none = { 0x80, 0x80 };
			for (int b : field == 1 ? new int[] { pair[0], pair[1], none[0], none[1] } : new int[] { none[0], none[1], pair[0], pair[1] }) {
				frames.write(b);
			}
		}
	}

	void control(int b1, int b2) {
		send(1, b1, b2, b1, b2);
	}

	void text(String s) {
		send(1, s.chars().toArray());
	}

	void xds(int start, int type, String payload) {
		int sum = start + type + 0x0F;
		final int[] bytes = new int[payload.length() + 4 + payload.length() % 2];
		bytes[0] = start;
		bytes[1] = type;
		for (int i = 0; i < payload.length(); i++) {
			bytes[2 + i] = payload.charAt(i);
			sum += payload.charAt(i);
		}
		bytes[bytes.length - 2] = 0x0F;
		bytes[bytes.length - 1] = -sum & 0x7F;
		send(2, bytes);
	}

	void parse(long timestamp) throws Exception {
		parser.parse(frames.toByteArray(), timestamp);
		frames.reset();
	}

	@Test
	void popOnCaptionXdsAndServicesReachTheirCallbacks() throws Exception {
		control(0x14, 0x20); // RCL
		control(0x14, 0x68); // PAC row 15, red
		text("HI");
		control(0x14, 0x2F); // EOC
		control(0x1C, 0x20); // CC2: RCL, then text that is not decoded
		text("NO");
		control(0x14, 0x2A); // T1: text restart
		text("T1");
		xds(0x01, 0x03, "NEWS"); // program name
		xds(0x01, 0x05, "\u0048\u0044"); // content advisory TV-PG
		parse(5000);

		assertEquals(15, text.getRowCount());
		assertEquals("HI", text.getRow(14));
		assertEquals(Color.RED, text.getPen(14, 1).getFgColor());
		final XDSDataModel current = xds.get(XDSDataModel.XDSDataClass.CURRENT);
		assertEquals("NEWS", current.getXDSData(XDSDataTypes.PROGRAM_NAME));
		assertEquals(XDSDataModel.VChipRating.US_TVPG, current.getVChipRating());
		for (CCServiceTypes seen : new CCServiceTypes[] { CCServiceTypes.cc1_service, CCServiceTypes.cc2_service, CCServiceTypes.tt1_service, CCServiceTypes.xds_service }) {
			assertEquals(5000, services.getTimestamp(seen), seen.name());
		}
		assertEquals(0, services.getTimestamp(CCServiceTypes.cc3_service));
	}

	@Test
	void rollUpKeepsItsDepthAndDropsRepeatedControlCodes() throws Exception {
		control(0x14, 0x25); // RU2
		control(0x14, 0x70); // PAC row 15
		text("AB");
		control(0x14, 0x2D); // CR
		text("CD");
		control(0x14, 0x2D);
		text("EF");
		parse(1);
		assertEquals("", text.getRow(12));
		assertEquals("CD", text.getRow(13));
		assertEquals("EF", text.getRow(14));
	}

	@Test
	void parityErrorDropsAControlCodeAndBlocksACharacter() throws Exception {
		control(0x14, 0x29); // RDC: paint-on
		control(0x14, 0x70);
		frames.write(new byte[] { (byte) odd('O'), 'K', (byte) 0x80, (byte) 0x80 }); // 'K' has even parity
		frames.write(new byte[] { 0x14, (byte) 0xAC, (byte) 0x80, (byte) 0x80 }); // EDM with a bad first byte
		parse(1);
		assertEquals("O\u2588", text.getRow(14));
	}
}
