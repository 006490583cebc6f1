package com.briberia.adapter.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.parser.spi.WstParserInterface;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Teletext subtitle packets through the factory's WST parser. */
class WstParserTest {

	private WstParserInterface parser;
	private TextModel model;
	private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

	@BeforeEach
	void setUp() {
		parser = new TextParserFactoryImpl().getWstParser();
		parser.init(m -> model = m);
	}

	/** Header with subtitle and erase flags and national option subset (0..7). */
	void header(int subset) {
		packets.write(0x80 | 0x20);
		packets.write((subset & 1) << 7 | (subset & 2) << 5 | (subset & 4) << 3);
		packets.write(new byte[40], 0, 40);
	}

	/** Row packet: boxed text codes with odd parity. */
	void row(int packet, int... codes) {
		packets.write(packet);
		for (int i = 0; i < 40; i++) {
			final int c = i < codes.length ? codes[i] : 0x20;
			packets.write(Integer.bitCount(c) % 2 == 1 ? c : c | 0x80);
		}
		packets.write(0);
	}

	/** X/28/0 choosing the default G0/G2 and the second G0 designation (charset << 3 | subset). */
	void packet28(int defaultSet, int secondSet) {
		final byte[] d = new byte[40];
		d[1] = (byte) ((defaultSet & 0x0F) << 3);
		d[2] = (byte) ((defaultSet >> 4) & 7 | (secondSet & 0x0F) << 3);
		d[3] = (byte) (((secondSet >> 4) & 1) << 2 | ((secondSet >> 5) & 3) << 4);
		packets.write(28);
		packets.write(0);
		packets.write(d, 0, 40);
	}

	/** Packet 26 with triplets {address, mode, data}, then a termination triplet. */
	void packet26(int[]... triplets) {
		final byte[] d = new byte[40];
		for (int i = 0; i < 13; i++) {
			final int[] t = i < triplets.length ? triplets[i] : new int[] { 0x3F, 0x1F, 0 };
			d[i * 3] = (byte) ((t[0] & 1) << 2 | ((t[0] >> 1) & 7) << 4);
			d[i * 3 + 1] = (byte) ((t[0] >> 4) & 3 | t[1] << 2);
			d[i * 3 + 2] = (byte) t[2];
		}
		packets.write(26);
		packets.write(0);
		packets.write(d, 0, 40);
	}

	void parse() throws Exception {
		final byte[] all = packets.toByteArray();
		for (int i = 0; i < all.length; i += 42) {
			parser.parse(all, i, 42, i);
		}
	}

	@Test
	void subtitleRowsGetNationalCharactersColoursAndPacket28Sets() throws Exception {
		header(1); // German
		row(22, 0x03, 0x0B, 0x0B, 'K', 0x7C, 'l', 'n', 0x0A, 0x0A);
		packet28(0x24, 0); // Cyrillic option 2 from now on
		row(23, 0x0B, 0x0B, 0x70, 0x72, 0x69, 0x77, 0x65, 0x74, 0x0A, 0x0A);
		row(5, 'n', 'o', 't', ' ', 'b', 'o', 'x', 'e', 'd');
		parse();
		assertEquals(24, model.getRowCount());
		assertEquals("\0\0 K\u00f6ln \0", model.getRow(21).substring(0, 9));
		assertEquals(Color.YELLOW, model.getPen(21, 3).getFgColor());
		assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442", model.getRow(22).substring(2, 8));
		assertEquals("", model.getRow(4).replace("\0", ""));
	}

	@Test
	void escSwitchesToTheSecondSetAndBack() throws Exception {
		header(0);
		packet28(0x00, 0x24); // English default, Cyrillic option 2 second
		row(1, 0x0B, 0x0B, 'a', 0x1B, 'a', 0x1B, 'a', 0x0A, 0x0A);
		parse();
		assertEquals("a \u0430 a", model.getRow(0).substring(2, 7));
	}

	@Test
	void packet26PutsDiacriticalMarksOnTheAddressedCell() throws Exception {
		header(0);
		packet26(new int[] { 0x28 + 2, 0x04, 0 }, new int[] { 3, 0x12, 'e' }, new int[] { 4, 0x1F, 'c' });
		row(2, 0x0B, 0x0B, 'x', 'e', 'c', 0x0A, 0x0A);
		parse();
		assertEquals("x\u00e9\u010d", model.getRow(1).substring(2, 5));
	}
}
