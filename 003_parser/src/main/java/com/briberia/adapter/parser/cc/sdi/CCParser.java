package com.briberia.adapter.parser.cc.sdi;

import com.briberia.icontrol.tools.ccparser2.VBIParser4;
import com.briberia.monako.data.types.CCServiceChangeListener;
import com.briberia.monako.data.types.CCServiceModel;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.TextModelChangeListener;
import com.briberia.monako.data.types.XDSDataModel;
import com.briberia.monako.data.types.XDSModelChangeListener;
import com.briberia.monako.parser.spi.CCServiceParserCallback;
import com.briberia.monako.parser.spi.TextParser;
import com.briberia.monako.parser.spi.TextParserCallback;
import com.briberia.monako.parser.spi.TextParserException;
import com.briberia.monako.parser.spi.XDSParserCallback;

import org.apache.log4j.Logger;

/**
 * Line 21 / EIA-608 parser
 */
public class CCParser implements TextParser, TextModelChangeListener, XDSModelChangeListener, CCServiceChangeListener {

	private static final Logger log = Logger.getLogger(CCParser.class);
	private static final Logger ccDump = Logger.getLogger(CCParser.class.getName() + ".608Dump");

	/**
	 * Read once at class load from system properties named after the canonical class name plus the
	 * suffix. For example, setting the property ending in .ENABLE_CC_TEST_MODE to true replaces
	 * real decoding with the test generator.
	 */
	private static final boolean ENABLE_CC_TEST_MODE = Boolean.getBoolean(CCParser.class.getCanonicalName() + ".ENABLE_CC_TEST_MODE");
	private static final boolean ENABLE_CC_TEST_APPEND = Boolean.getBoolean(CCParser.class.getCanonicalName() + ".ENABLE_CC_TEST_APPEND");
	private static final boolean ENABLE_RANDOM_COLOR_TEST = Boolean.getBoolean(CCParser.class.getCanonicalName() + ".ENABLE_RANDOM_COLOR_TEST");

	private TextModel textModel;
	/**
	 * XDS data is kept for the current and for the future program, each in its own model with its
	 * own change flag.
	 */
	private XDSDataModel xdsModelCurrent;
	private XDSDataModel xdsModelFuture;
	private CCServiceModel ccServiceModel;

	private VBIClient vbiClient;
	private VBIParser4 parser;
	private TextParserCallback textCallback;
	private XDSParserCallback xdsCallback;
	private CCServiceParserCallback ccServiceCallback;

	/**
	 * Dirty flags set by the listener methods and cleared after the matching callback has been
	 * fired in init or parse.
	 */
	private boolean ccServiceModelChanged = false;
	private boolean textModelChanged = false;
	private boolean xdsModelCurrentChanged = false;
	private boolean xdsModelFutureChanged = false;

	/**
	 * Constructor
	 */
	public CCParser() {
	}

	@Override
	public void init(TextParserCallback callback) {
		// The null resolves to the two-argument init, which in turn passes a null service
		// callback, so only text changes are reported.
		init(callback, null);
	}

	@Override
	public void init(TextParserCallback textCallback, final XDSParserCallback xdsCallback, final CCServiceParserCallback ccServiceCallback) {
		this.textCallback = textCallback;
		this.xdsCallback = xdsCallback;
		this.ccServiceCallback = ccServiceCallback;

		this.textModel = new TextModel(TextModel.TextMode.CLOSE_CAPTION);
		this.textModel.setChangeListener(this);

		this.xdsModelCurrent = new XDSDataModel();
		this.xdsModelCurrent.setChangeListener(this);

		this.xdsModelFuture = new XDSDataModel();
		this.xdsModelFuture.setChangeListener(this);

		this.ccServiceModel = new CCServiceModel();
		this.ccServiceModel.setChangeListener(this);

		// The VBIClient is given all four models and the VBI parser reports into that client.
		// Model changes come back to this object through the listener methods below.
		this.vbiClient = new VBIClient(this.textModel, this.xdsModelCurrent, this.xdsModelFuture, this.ccServiceModel);

		this.parser = new VBIParser4(vbiClient);
		// Enables caption parsing with only the first parseCC flag set, turns every parseText flag
		// off and turns XDS parsing on.
		this.parser.parseCC(true, false, false, false);
		this.parser.parseText(false, false, false, false);
		this.parser.parseXds(true);

		// Each present callback is sent its model once so the receiver starts from the initial
		// state. The flag is then cleared so the first parse does not repeat the report without a
		// real change.
		if (this.textCallback != null) {
			this.textCallback.handle(this.textModel);
			textModelChanged = false;
		}

		if (this.xdsCallback != null) {
			this.xdsCallback.handle(XDSDataModel.XDSDataClass.CURRENT, this.xdsModelCurrent);
			this.xdsCallback.handle(XDSDataModel.XDSDataClass.FUTURE, this.xdsModelFuture);
			xdsModelCurrentChanged = false;
			xdsModelFutureChanged = false;
		}

		if (this.ccServiceCallback != null) {
			this.ccServiceCallback.handle(this.ccServiceModel);
			this.ccServiceModelChanged = false;
		}
	}

	@Override
	public void init(TextParserCallback textCallback, final XDSParserCallback xdsCallback) {
		init(textCallback, xdsCallback, null);
	}

	/**
	 * Test generator state: a call counter that wraps at 32 or 15 depending on the mode, which of
	 * two pages is drawn next, and the pen last picked for random colours.
	 */
	private int testFrameCount = 0;
	private boolean testPage = false;
	private CCPen testPen = null;

	@Override
	public void parse(byte[] data, long timestamp) throws TextParserException {
		byte[] field1 = null;
		byte[] field2 = null;

		// verify data
		if (data == null || data.length == 0) {
			// Null or empty input is ignored without logging, and no callbacks fire for this call.
			return;
		}

		// length must be a multiple of 4
		if (data.length % 4 != 0) {
			// Input must be groups of four bytes, two per field. Any remainder means the data is
			// misaligned, so the whole buffer is dropped after logging.
			log.error("Unable to parse data, length is " + data.length + ". We need n * 2 fields of 2 bytes.");
			return;
		}


		/*
		 * de-interlace the bytes into field1 and field2
		 */
		final int size = data.length / 4;
		// Worked example: 8 input bytes give size 2, so field1 holds data[0], data[1], data[4],
		// data[5] and field2 holds data[2], data[3], data[6], data[7].
		field1 = new byte[size * 2];
		field2 = new byte[size * 2];

		for (int i = 0; i < size; i++) {
			field1[i * 2] = data[(i * 4)];
			field1[i * 2 + 1] = data[(i * 4) + 1];
			field2[i * 2] = data[(i * 4) + 2];
			field2[i * 2 + 1] = data[(i * 4) + 3];

			// The dump clears bit 7 of each byte and prints the four values of a group in hex with
			// no separator between them.
			if (ccDump.isDebugEnabled()) {
				ccDump.debug( "" + byteToString((byte) (field1[i * 2] & 0x7f)) + "" +
						byteToString((byte) (field1[i * 2 + 1] & 0x7f)) + "" + "" +
						byteToString((byte) (field2[i * 2] & 0x7f)) + "" +
						byteToString((byte) (field2[i * 2 + 1] & 0x7f)) + "");
			}
		}


		// Set before the data is decoded, so the client already holds this call's timestamp while
		// parseData runs.
		this.vbiClient.setTimestamp( timestamp);

		// In test mode the received fields are discarded and synthetic content is generated
		// instead.
		if (ENABLE_CC_TEST_MODE) {
			test();
		} else {
			if (this.parser != null) {

				this.parser.parseData(field1, field2);
			}
		}

		/*
		 * fire textCallback on text model changed
		 */
		if (textCallback != null && textModelChanged) {
			// The flag is cleared only after handle returns. If handle throws, the flag stays set
			// and the model is reported again on the next parse.
			this.textCallback.handle(this.textModel);
			textModelChanged = false;
		}

		/*
		 * fire xdsCallback on xdsModelCurrent changed
		 */
		if (xdsCallback != null && xdsModelCurrentChanged) {
			this.xdsCallback.handle(XDSDataModel.XDSDataClass.CURRENT, this.xdsModelCurrent);
			xdsModelCurrentChanged = false;
		}

		/*
		 * fire xdsCallback on xdsModelFuture changed
		 */
		if (xdsCallback != null && xdsModelFutureChanged) {
			this.xdsCallback.handle(XDSDataModel.XDSDataClass.FUTURE, this.xdsModelFuture);
			xdsModelFutureChanged = false;
		}

		/*
		 * fire ccServiceCallback on ccServiceModel changed
		 */
		if (ccServiceCallback != null && ccServiceModelChanged) {
			this.ccServiceCallback.handle(this.ccServiceModel);
			ccServiceModelChanged = false;
		}

	}

	@Override
	public void onModelChanged() {
		// Every text model notification, whatever its row or range, only marks the model dirty,
		// and parse then reports it once.
		textModelChanged = true;
	}

	@Override
	public void onRowAppended(int row, int startColumn, int count) {
		textModelChanged = true;
	}

	@Override
	public void onRowChanged(int row) {
		textModelChanged = true;
	}

	@Override
	public void onPenRowChanged(int row) {
		textModelChanged = true;
	}

	@Override
	public void onPenRowAppended(int row, int startColumn, int count) {
		textModelChanged = true;
	}

	@Override
	public void onCCServiceModelChanged() {
		ccServiceModelChanged = true;
	}

	@Override
	public void onXDSDataChanged(XDSDataModel.XDSDataTypes dataType) {
		if (vbiClient != null) {
			// The XDS class the client is currently decoding decides which model is marked, and
			// anything other than CURRENT counts as future. Before init the client is null and the
			// event is ignored.
			XDSDataModel.XDSDataClass xdsClass = vbiClient.getXDSClass();
			if (xdsClass == XDSDataModel.XDSDataClass.CURRENT) {
				xdsModelCurrentChanged = true;
			} else {
				xdsModelFutureChanged = true;
			}
		}
	}

	@Override
	public void onXDSModelChanged() {
		if (vbiClient != null) {
			XDSDataModel.XDSDataClass xdsClass = vbiClient.getXDSClass();
			if (xdsClass == XDSDataModel.XDSDataClass.CURRENT) {
				xdsModelCurrentChanged = true;
			} else {
				xdsModelFutureChanged = true;
			}
		}
	}

	/**
	 * Synthetic caption generator used instead of decoding. Append mode adds one random letter
	 * from A to Y (65 plus 0 to 24) to row 14 on each call, puts a space on every 32nd call, and
	 * deletes row 11 whenever the counter wraps to 0. Page mode switches between two layouts every
	 * 15 calls.
	 */
	private void test() {

		if (ENABLE_CC_TEST_MODE) {
			if (ENABLE_CC_TEST_APPEND) {
				String character = Character.toString((char) (65 + (int) (Math.random()
						* 25)));

				if (testFrameCount == 31) {
					character = " ";
				}

				if (ENABLE_RANDOM_COLOR_TEST) {
					// Change pen from time to time
					if (((int) (Math.random() * 10)) == 0) {
						testPen = CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)];
					}
					// The pen is set at the row's current length, which is the column where the
					// appended character lands.
					textModel.setPen(14, textModel.getRow(14).length(), testPen);
				}

				this.textModel.append(14, character);

				testFrameCount++;
				// The counter runs 0 to 31. Because 31 is the value checked above, every 32nd call
				// appends a space, and the following wrap to 0 deletes row 11.
				testFrameCount %=32;

				if (testFrameCount == 0) {
					this.textModel.deleteRow(11);
				}

			} else {
				// The true page clears the model and blanks rows 0, 1 and 9 to 14, each with an
				// optional random pen. The false page clears the model and blanks only row 8.
				if (testFrameCount == 0) {
					if (testPage) {
						this.textModel.clear();
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(0, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(0, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(1, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(1, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(9, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(9, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(10, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(10, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(11, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(11, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(12, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(12, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(13, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(13, "");
						if (ENABLE_RANDOM_COLOR_TEST) {
							this.textModel.setPen(14, CCPen.PENS[(int) (Math.random() * CCPen.PENS.length)]);
						}
						this.textModel.setRow(14, "");
					} else {
						this.textModel.clear();
						this.textModel.setRow(8, "");
					}
					testPage = !testPage;
				}

				testFrameCount++;
				testFrameCount %= 15;

				// Page mode marks the model dirty on every call, even when nothing was drawn, so
				// the text callback fires each time.
				textModelChanged = true;
			}
		}
	}

	private String byteToString(byte data) {
		// Masking with 0xFF gives the unsigned value, so byte -1 prints as ff rather than
		// ffffffff.
		return Integer.toHexString(0xFF & data);
	}

}
