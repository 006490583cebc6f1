package com.briberia.adapter.parser;

import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.TextModelChangeListener;
import com.briberia.monako.data.types.TextModelPen;
import com.briberia.monako.parser.spi.DTVCCParserInterface;
import com.briberia.monako.parser.spi.TextParser;
import com.briberia.monako.parser.spi.TextParserCallback;
import com.briberia.monako.parser.spi.TextParserFactory;
import com.briberia.monako.parser.spi.WstParserInterface;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Does the monitoring host's part for one stream: takes a parser from
 * {@link TextParserFactoryImpl}, feeds it the bytes of a file and prints every text model it
 * hands back, row by row (empty rows left out, with the pen colours after each row).
 * <p>
 * Usage: {@code ParserExample cc|wst|dtvcc FILE}. File formats:
 * <ul>
 * <li><b>cc</b>: line 21 data, 4 bytes per video frame: the byte pair of field 1, then the byte
 * pair of field 2, each byte with odd parity (0x80 0x80 is a null pair). Each frame is one
 * {@code parse} call, 33 ms apart; CC1 is decoded.</li>
 * <li><b>wst</b>: teletext packets of 42 bytes as {@code WstRawParser} takes them: byte 0 holds
 * the packet number (bits 0-4) and, in packet 0, the erase (0x20) and subtitle (0x80) flags;
 * packets 1..24 carry the 40 characters of a row (odd parity) in bytes 1..40; packets 0, 26, 28
 * and 29 carry byte 1 (packet 0: control bits, national option in bits 7..5; else the
 * designation code) and their data from byte 2. Each packet is one {@code parse} call, 20 ms
 * apart.</li>
 * <li><b>dtvcc</b>: cc_data triplets as {@code processDTVCCTransportChannelRawData} takes them:
 * flags (marker bits 0xF8, cc_valid 0x04, cc_type in bits 0-1), cc_data_1, cc_data_2. The
 * triplets of one video frame (20, 60 bytes) go in one call, 33 ms apart; service 1 is rendered
 * into a text model.</li>
 * </ul>
 */
public final class ParserExample {

	private long time;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: ParserExample cc|wst|dtvcc FILE");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		final byte[] data = Files.readAllBytes(Paths.get(args[1]));
		new ParserExample().run(args[0], data);
	}

	private void run(String kind, byte[] data) throws Exception {
		final TextParserFactory factory = new TextParserFactoryImpl();
		final TextParserCallback printer = this::print;
		if ("cc".equals(kind)) {
			final TextParser parser = factory.getCCParser();
			parser.init(printer);
			for (int i = 0; i + 4 <= data.length; i += 4, time += 33) {
				final byte[] frame = new byte[4];
				System.arraycopy(data, i, frame, 0, 4);
				parser.parse(frame, time);
			}
		} else if ("wst".equals(kind)) {
			final WstParserInterface parser = factory.getWstParser();
			parser.init(printer);
			for (int i = 0; i + 42 <= data.length; i += 42, time += 20) {
				parser.parse(data, i, 42, time);
			}
		} else if ("dtvcc".equals(kind)) {
			final DTVCCParserInterface parser = factory.getDTVCCParser();
			final TextModel model = new TextModel(TextModel.TextMode.DTVCC_HD);
			final boolean[] changed = new boolean[1];
			model.setChangeListener(new TextModelChangeListener() {
				public void onModelChanged() {
					changed[0] = true;
				}

				public void onRowAppended(int row, int index, int length) {
					changed[0] = true;
				}

				public void onRowChanged(int row) {
					changed[0] = true;
				}

				public void onPenRowChanged(int row) {
					changed[0] = true;
				}

				public void onPenRowAppended(int row, int index, int length) {
					changed[0] = true;
				}
			});
			parser.enableService(1, model);
			for (int i = 0; i < data.length; i += 60, time += 33) {
				parser.processDTVCCTransportChannelRawData(data, i, Math.min(60, data.length - i), time);
				parser.processTimeouts(time);
				if (changed[0]) {
					changed[0] = false;
					print(model);
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown kind " + kind + ", expected cc, wst or dtvcc");
		}
	}

	private void print(TextModel model) {
		System.out.println("--- " + time + " ms, " + model.getMode() + " " + model.getRowCount() + "x" + model.getColumnCount());
		for (int row = 0; row < model.getRowCount(); row++) {
			final String text = model.getRow(row).replace('\0', ' ').stripTrailing();
			if (text.trim().isEmpty()) {
				continue;
			}
			final StringBuilder pens = new StringBuilder();
			final List<TextModelPen> line = model.getPenLine(row);
			TextModelPen last = null;
			for (int col = 0; col < line.size(); col++) {
				final TextModelPen pen = line.get(col);
				if (pen != null && (last == null || !pen.getFgColor().equals(last.getFgColor()))) {
					pens.append(String.format(" %d:%06X", col, pen.getFgColor().getRGB() & 0xFFFFFF));
					last = pen;
				}
			}
			System.out.println(String.format("%2d|%s|%s", row, text, pens));
		}
	}
}
