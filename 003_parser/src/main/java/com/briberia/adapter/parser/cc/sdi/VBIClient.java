/*
 * Turns closed-caption decoder callbacks into updates on three shared models: caption text and
 * pens in a TextModel, XDS values in a current and a future XDSDataModel, and per-service
 * timestamps in a CCServiceModel. Characters for the cursor row build up in a line buffer that is
 * copied into the text model on each character, while cursor, style and newline calls decide which
 * rows get cleared or scrolled off. The static tables turn the decoder's integer codes into model
 * enums. setTimestamp must come before the session calls, which stamp the stored time, and
 * setXDSClass picks which XDS model later XDS writes go to.
 */
package com.briberia.adapter.parser.cc.sdi;

import com.briberia.icontrol.tools.ccparser2.VBIClientInterface4;
import com.briberia.icontrol.tools.ccparser2.ccData;
import com.briberia.monako.data.types.CCServiceModel;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.TextModelPen;
import com.briberia.monako.data.types.XDSDataModel;

import java.awt.Color;
import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Each interface callback changes the shared state straight away, so the order in which the
 * decoder calls them decides the result.
 */
class VBIClient implements VBIClientInterface4 {

	private static final Logger log = Logger.getLogger(VBIClient.class);

	/**
	 * Read once at class load from a system property named after this class; it is on unless the
	 * property is set to a value other than "true". When off, every pen and colour call is
	 * skipped.
	 */
	private static final boolean ENABLE_COLOR_DECODING = Boolean
			.parseBoolean(System.getProperty(VBIClient.class
					.getCanonicalName()
					+ ".ENABLE_COLOR_DECODING", "true"));

	/**
	 * Rows are stored 0-based, 0 to 14; the decoder's 1-based rows are shifted down by one before
	 * use.
	 */
	public static final int ROW_COUNT = 15;
	public static final int DEFAULT_ROLL_UP_ROW_COUNT = 3;

	/**
	 * Session codes 1 to 9 double as indexes into ccservicetoEnum: odd values below 9 are caption
	 * channels, even values are text channels, and 9 is XDS.
	 */
	private static final int NO_SESSION = 0;
	private static final int FLD1_CC1 = 1;
	private static final int FLD1_TEXT1 = 2;
	private static final int FLD1_CC2 = 3;
	private static final int FLD1_TEXT2 = 4;
	private static final int FLD2_CC3 = 5;
	private static final int FLD2_TEXT3 = 6;
	private static final int FLD2_CC4 = 7;
	private static final int FLD2_TEXT4 = 8;
	private static final int FLD2_XDS = 9;

	/**
	 * Decoder XDS type code to enum, indexed 0 to 28; updateXDSModel and setXDSSession only index
	 * it after checking the upper bound of 28.
	 */
	private static final XDSDataModel.XDSDataTypes[] xdsToTypeEnum = new XDSDataModel.XDSDataTypes[XDSDataModel.XDSDataTypes
			.values().length];
	static {
		// Define TypeEnum constant table
		xdsToTypeEnum[1] = XDSDataModel.XDSDataTypes.VCHIP_RATING;
		xdsToTypeEnum[2] = XDSDataModel.XDSDataTypes.TIME_DATE;
		xdsToTypeEnum[3] = XDSDataModel.XDSDataTypes.NETWORK_NAME;
		xdsToTypeEnum[4] = XDSDataModel.XDSDataTypes.STATION_ID;
		xdsToTypeEnum[5] = XDSDataModel.XDSDataTypes.PROGRAM_ID;
		xdsToTypeEnum[6] = XDSDataModel.XDSDataTypes.TIMEZONE;
		xdsToTypeEnum[7] = XDSDataModel.XDSDataTypes.PROGRAM_DESC;
		xdsToTypeEnum[8] = XDSDataModel.XDSDataTypes.PROGRAM_LENGTH;
		xdsToTypeEnum[9] = XDSDataModel.XDSDataTypes.PROGRAM_TYPE;
		xdsToTypeEnum[10] = XDSDataModel.XDSDataTypes.PROGRAM_NAME;
		xdsToTypeEnum[11] = XDSDataModel.XDSDataTypes.CHANNEL_NUMBER;
		xdsToTypeEnum[12] = XDSDataModel.XDSDataTypes.TSID;
		xdsToTypeEnum[13] = XDSDataModel.XDSDataTypes.ELAPSED_TIME;
		xdsToTypeEnum[14] = XDSDataModel.XDSDataTypes.CGMS_A;
		xdsToTypeEnum[15] = XDSDataModel.XDSDataTypes.APS;
		xdsToTypeEnum[16] = XDSDataModel.XDSDataTypes.ANALOG_SOURCE;
		xdsToTypeEnum[17] = XDSDataModel.XDSDataTypes.AUDIO_MAIN;
		xdsToTypeEnum[18] = XDSDataModel.XDSDataTypes.AUDIO_SAP;
		xdsToTypeEnum[19] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_1;
		xdsToTypeEnum[20] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_2;
		xdsToTypeEnum[21] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_3;
		xdsToTypeEnum[22] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_4;
		xdsToTypeEnum[23] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_5;
		xdsToTypeEnum[24] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_6;
		xdsToTypeEnum[25] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_7;
		xdsToTypeEnum[26] = XDSDataModel.XDSDataTypes.CAPTION_SERVICE_8;
		xdsToTypeEnum[27] = XDSDataModel.XDSDataTypes.WEATHER_SERVICE;
		xdsToTypeEnum[28] = XDSDataModel.XDSDataTypes.WEATHER_MESSAGE;
		xdsToTypeEnum[0] = XDSDataModel.XDSDataTypes.UNSUPPORTED;

	}

	/**
	 * Decoder class code 0 selects CURRENT and 1 selects FUTURE; setXDSClass rejects anything
	 * above 1.
	 */
	private static final XDSDataModel.XDSDataClass[] xdsToClassEnum = new XDSDataModel.XDSDataClass[XDSDataModel.XDSDataClass
			.values().length];
	static {
		// Define ClassEnum constant table
		xdsToClassEnum[0] = XDSDataModel.XDSDataClass.CURRENT;
		xdsToClassEnum[1] = XDSDataModel.XDSDataClass.FUTURE;
	}

	/**
	 * Indexed by the decoder rating code minus 0x26 plus 1, so slot 0 is only reached by direct
	 * use.
	 */
	private static final XDSDataModel.VChipRating[] vchipToEnum = new XDSDataModel.VChipRating[XDSDataModel.VChipRating
			.values().length];
	static {
		// Define TypeEnum constant table
		vchipToEnum[1] = XDSDataModel.VChipRating.MPA_NA;
		vchipToEnum[2] = XDSDataModel.VChipRating.MPA_G;
		vchipToEnum[3] = XDSDataModel.VChipRating.MPA_PG;
		vchipToEnum[4] = XDSDataModel.VChipRating.MPA_PG13;
		vchipToEnum[5] = XDSDataModel.VChipRating.MPA_R;
		vchipToEnum[6] = XDSDataModel.VChipRating.MPA_NC17;
		vchipToEnum[7] = XDSDataModel.VChipRating.MPA_X;
		vchipToEnum[8] = XDSDataModel.VChipRating.MPA_NR;
		vchipToEnum[9] = XDSDataModel.VChipRating.US_NONE;
		vchipToEnum[10] = XDSDataModel.VChipRating.US_TVY;
		vchipToEnum[11] = XDSDataModel.VChipRating.US_TVY7;
		vchipToEnum[12] = XDSDataModel.VChipRating.US_TVG;
		vchipToEnum[13] = XDSDataModel.VChipRating.US_TVPG;
		vchipToEnum[14] = XDSDataModel.VChipRating.US_TV14;
		vchipToEnum[15] = XDSDataModel.VChipRating.US_TVMA;
		vchipToEnum[16] = XDSDataModel.VChipRating.CANENG_E;
		vchipToEnum[17] = XDSDataModel.VChipRating.CANENG_C;
		vchipToEnum[18] = XDSDataModel.VChipRating.CANENG_PLUSC8;
		vchipToEnum[19] = XDSDataModel.VChipRating.CANENG_G;
		vchipToEnum[20] = XDSDataModel.VChipRating.CANENG_PG;
		vchipToEnum[21] = XDSDataModel.VChipRating.CANENG_PLUS14;
		vchipToEnum[22] = XDSDataModel.VChipRating.CANENG_PLUS18;
		vchipToEnum[31] = XDSDataModel.VChipRating.CANENG_INV;
		vchipToEnum[23] = XDSDataModel.VChipRating.CANFRE_E;
		// one value was skipped, not supported
		vchipToEnum[25] = XDSDataModel.VChipRating.CANFRE_PLUS8ANS;
		vchipToEnum[26] = XDSDataModel.VChipRating.CANFRE_PLUS13ANS;
		vchipToEnum[27] = XDSDataModel.VChipRating.CANFRE_PLUS16ANS;
		vchipToEnum[28] = XDSDataModel.VChipRating.CANFRE_PLUS18ANS;

		vchipToEnum[29] = XDSDataModel.VChipRating.NON_US;
		vchipToEnum[0] = XDSDataModel.VChipRating.NONE;

	}

	/**
	 * Indexed by the session constants above, so FLD1_CC1 (1) gives cc1_service and FLD2_XDS (9)
	 * gives xds_service.
	 */
	private static final CCServiceModel.CCServiceTypes[] ccservicetoEnum = new CCServiceModel.CCServiceTypes[CCServiceModel.CCServiceTypes
			.values().length];
	static {
		// Define TypeEnum constant table
		ccservicetoEnum[1] = CCServiceModel.CCServiceTypes.cc1_service;
		ccservicetoEnum[2] = CCServiceModel.CCServiceTypes.tt1_service;
		ccservicetoEnum[3] = CCServiceModel.CCServiceTypes.cc2_service;
		ccservicetoEnum[4] = CCServiceModel.CCServiceTypes.tt2_service;
		ccservicetoEnum[5] = CCServiceModel.CCServiceTypes.cc3_service;
		ccservicetoEnum[6] = CCServiceModel.CCServiceTypes.tt3_service;
		ccservicetoEnum[7] = CCServiceModel.CCServiceTypes.cc4_service;
		ccservicetoEnum[8] = CCServiceModel.CCServiceTypes.tt4_service;
		ccservicetoEnum[9] = CCServiceModel.CCServiceTypes.xds_service;

	}

	/**
	 * Holds the text typed so far on the cursor row; its length also serves as the current column
	 * for pen changes.
	 */
	private final StringBuffer lineBuffer = new StringBuffer();

	private int rollUpRowCount; // The number of rows in the scrolling buffer
	private int cursorRow; // The row the cursor is on
	/**
	 * Starts at 0, so the first setCaptionStyle with any other style erases the display.
	 */
	private int style;
	/**
	 * Last value passed to setTimestamp; it is written into the service and XDS models whenever a
	 * session is announced.
	 */
	private long timestamp;

	private final TextModel subtitlingModel;
	private final XDSDataModel[] xdsModel;
	private final CCServiceModel ccServiceModel;

	/**
	 * Selects which of the two XDS models receives data and timestamps.
	 */
	private XDSDataModel.XDSDataClass xdsActualClass;
	private static final int xdsClassSize = XDSDataModel.XDSDataClass.values().length;

	/**
	 * The XDS models are stored by enum ordinal so xdsActualClass can index them directly, and the
	 * client starts on CURRENT with a three-row roll-up on the bottom row.
	 */
	public VBIClient(TextModel subtitlingModel,
			XDSDataModel xdsModelCurrent,
			XDSDataModel xdsModelFuture,
			CCServiceModel ccServiceModel) {
		this.subtitlingModel = subtitlingModel;
		this.ccServiceModel = ccServiceModel;

		this.xdsModel = new XDSDataModel[xdsClassSize];
		xdsModel[XDSDataModel.XDSDataClass.CURRENT.ordinal()] = xdsModelCurrent;
		xdsModel[XDSDataModel.XDSDataClass.FUTURE.ordinal()] = xdsModelFuture;

		xdsActualClass = XDSDataModel.XDSDataClass.CURRENT;
		init();
	}

	/**
	 * Resets the client to the bottom row (14) with a three-row roll-up window, then wipes the
	 * buffer and the model.
	 */
	private void init() {
		rollUpRowCount = DEFAULT_ROLL_UP_ROW_COUNT;
		cursorRow = ROW_COUNT - 1;
		clear();
	}

	/**
	 * The text model is optional here and skipped when null.
	 */
	private void clear() {
		lineBuffer.setLength(0);
		if (subtitlingModel != null)
			subtitlingModel.clear();
	}

	/**
	 * Only the buffer shrinks, with a floor of zero; the model row is not rewritten until the next
	 * displayCharacter.
	 */
	public void backspace() {
		log.info("backspace");
		int newSize = lineBuffer.length() - 1;
		if (newSize < 0)
			newSize = 0;
		lineBuffer.setLength(newSize);
	}

	/**
	 * The whole buffer is rewritten into the cursor row on every character, so earlier indents,
	 * tabs and backspaces show up at this point.
	 */
	public void displayCharacter(char character) {
		lineBuffer.append(character);
		if (subtitlingModel != null)
			subtitlingModel.setRow(cursorRow, lineBuffer.toString());

		log.info("displayCharacter:" + character);
	}

	/**
	 * Replaces the entire display with a list of positioned text pieces; each ccData row is
	 * 1-based and turned 0-based, and with colour decoding on, every column the text covers gets a
	 * pen built from its back and fore colours.
	 */
	public void displayText(ArrayList list) {
		if (log.isDebugEnabled()) {
			log.debug("displayText: ");
		}

		clear();
		for (int i = 0; i < list.size(); i++) {
			ccData data = (ccData) list.get(i);

			// Pieces that are empty after trimming are skipped, so they add nothing and set no
			// pens.
			String text = removeTheLeadingSpace(data.text);
			if (!(text.length() == 0)) {
				int row = data.row - 1;

				if (subtitlingModel != null) {
					subtitlingModel.add(row, data.col, text);
					if (ENABLE_COLOR_DECODING) {
						CCPen pen = CCPen.getPenByFgColor(data.getBackColor(),
								data.getForeColor());
						for (int column = data.col; column < (data.col + text
								.length()); column++) {
							subtitlingModel.setPen(row, column, pen);
						}
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("Row=" + row + " Col=" + data.col + " Data="
							+ text);
				}
			}
		}
	}

	/**
	 * Drops at most one leading space: "  ab" becomes " ab".
	 */
	private String removeTheLeadingSpace(String text) {
		if (text != null)
			if (text.startsWith(" "))
				return text.substring(1);
		return text;
	}

	/**
	 * Goes back to the initial state, including the three-row roll-up and the bottom cursor row,
	 * not just an empty screen.
	 */
	public void eraseDisplayText() {

		if (log.isDebugEnabled()) {
			log.debug("eraseDisplayText");
		}

		init();
	}

	/**
	 * Scrolls the roll-up window by deleting its top row. With cursorRow 14 and rollUpRowCount 3,
	 * row 14 - 2 = 12 is removed, and the new line starts with a white pen.
	 */
	public void newLine() {
		if (log.isDebugEnabled()) {
			log.debug("newLine");
		}

		lineBuffer.setLength(0);
		if (subtitlingModel != null)
			subtitlingModel.deleteRow(cursorRow - (rollUpRowCount - 1));

		if (ENABLE_COLOR_DECODING) {
			subtitlingModel.setPen(cursorRow, CCPen.WHITE);
		}
	}

	/**
	 * A style change erases everything first. The row argument then becomes the roll-up depth,
	 * clamped to 1 to 15, so 0 becomes 1 and 20 becomes 15.
	 */
	public void setCaptionStyle(int style, int row) {

		if (log.isDebugEnabled()) {
			log.debug("setCaptionStyle: style=" + style + " row=" + row);
		}

		if (this.style != style) {
			eraseDisplayText();
			this.style = style;
		}

		if (row < 1)
			row = 1;
		if (row > ROW_COUNT)
			row = ROW_COUNT;

		// A smaller window than before clears the buffer and the model, so rows outside the new
		// depth do not linger.
		if (row < rollUpRowCount)
			clear();
		rollUpRowCount = row;
	}

	/**
	 * Indents by padding the buffer with spaces, or underscores when underlined, which moves the
	 * column used by later pen changes.
	 */
	public void setCursorIndent(int space, boolean underline) {
		if (log.isDebugEnabled()) {
			log.debug("setCursorIndent: " + space);
		}

		for (int i = 0; i < space; i++) {
			lineBuffer.append(underline ? "_" : " ");
		}
	}

	/**
	 * Input is 1-based. Row 1 becomes 0, and 16 becomes 15, which is then clamped to 14.
	 */
	public void setCursorRow(int row) {
		// row + 1, the first row is 1 instead of 0
		if (--row < 0)
			row = 0;
		if (row > ROW_COUNT - 1)
			row = ROW_COUNT - 1;

		// Moving to a different row clears the buffer and the whole text model, so only the new
		// row's text builds up from there.
		if (row != cursorRow) {
			clear();
			cursorRow = row;
		}

		if (log.isDebugEnabled()) {
			log.debug("setCursorRow: " + cursorRow);
		}
	}

	/**
	 * Tab positions are filled with NUL characters, not spaces, so they take up columns without
	 * printing anything.
	 */
	public void setCursorTab(int position) {

		if (log.isDebugEnabled()) {
			log.debug("setCursorTab: " + position);
		}

		for (int i = 0; i < position; i++) {
			lineBuffer.append("\0");
		}
	}

	public void emptyPacket(int field) {
	}

	/**
	 * Changes only the foreground of the pen at the next column, which is the buffer length. It
	 * keeps that pen's background, or uses black when no pen is set there.
	 */
	public void setForeground(Color color, boolean underline, boolean italic) {
		if (log.isDebugEnabled()) {
			log.debug("setForeground color=" + color + " underline="
					+ underline + " italic=" + italic);
		}
		if (!ENABLE_COLOR_DECODING)
			return;

		TextModelPen oldPen = subtitlingModel.getPen(cursorRow, lineBuffer
				.length());

		CCPen newPen;
		if (oldPen != null) {
			newPen = CCPen.getPenByFgColor(oldPen.getBgColor(), color);
		} else {
			newPen = CCPen.getPenByFgColor(Color.BLACK, color);
		}

		subtitlingModel.setPen(cursorRow, lineBuffer.length(), newPen);
	}

	/**
	 * Only codes 0 to 28 reach the current-class model; other codes are logged at debug level and
	 * dropped.
	 */
	private void updateXDSModel(String text, int index) {
		if ((index >= 0) && (index <= 28)) {
			xdsModel[xdsActualClass.ordinal()].setXDSData(
					xdsToTypeEnum[index], text);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("XDS data not supported : (" + index + ") " + text);
			}
		}
	}

	public void displayFormattedXDSData(String text, int index) {
		if (log.isDebugEnabled()) {
			log.debug("displayFormattedXDSData " + text + " " + index);
		}

		updateXDSModel(text, index);
	}

	public void setCategory(int category) {
		if (log.isDebugEnabled()) {
			log.debug("setCategory: " + category);
		}

	}

	/**
	 * Mirror of setForeground: it changes only the background and keeps the existing foreground,
	 * or uses white when no pen is set.
	 */
	public void setBColor(Color color) {
		if (log.isDebugEnabled()) {
			log.debug("setBColor: " + color);
		}

		if (!ENABLE_COLOR_DECODING)
			return;

		TextModelPen oldPen = subtitlingModel.getPen(cursorRow, lineBuffer
				.length());

		CCPen newPen;
		if (oldPen != null) {
			newPen = CCPen.getPenByFgColor(color, oldPen.getFgColor());
		} else {
			newPen = CCPen.getPenByFgColor(color, Color.WHITE);
		}

		subtitlingModel.setPen(cursorRow, lineBuffer.length(), newPen);
	}

	public void eraseVChipRating() {
		if (log.isDebugEnabled()) {
			log.debug("eraseVChipRating");
		}

	}

	/**
	 * Erasing is done by storing an empty string for that XDS type in the current-class model.
	 */
	public void eraseXdsData(int id) {
		if (log.isDebugEnabled()) {
			log.debug("eraseXdsData " + id);
		}

		updateXDSModel("", id);
	}

	public void displayVChipRating(int vchip) {
		if (log.isDebugEnabled()) {
			log.debug("displayVChipRating");
		}

	}

	/**
	 * Only id 1 with an Integer[] is handled. The first element is a rating code: 0x26 maps to
	 * slot 1 (MPA_NA) and 0x42 maps to 0x42 - 0x26 + 1 = 29 (NON_US). Codes outside that range set
	 * NONE.
	 */
	public void displayXdsData(Object params, int id) {
		if (log.isDebugEnabled()) {
			log.debug("displayXdsData: arg0= " + ArrayUtils.toString(params)
					+ " arg1= " + id);
		}
		if (id == 1) {
			if (params instanceof Integer[]) {
				Integer[] parameters = (Integer[]) params;

				if (parameters.length >= 1) {
					if ((parameters[0] >= 0x26) && (parameters[0] <= 0x42)) {
						// VCHIP data comming from VBI has different enum then
						// we specified we therfore leave out first 37 entries

						xdsModel[xdsActualClass.ordinal()]
								.setVChipRating(vchipToEnum[parameters[0] - 0x26 + 1]);

					} else {
						xdsModel[xdsActualClass.ordinal()]
								.setVChipRating(XDSDataModel.VChipRating.NONE);
					}

				}
			}
		}
	}

	public void displayXdsProgramDesc(String desc, int id) {
		if (log.isDebugEnabled()) {
			log.debug("displayXdsProgramDesc");
		}

	}

	/**
	 * Codes 1 to 9 stamp the matching service with the last stored timestamp; other codes are only
	 * logged.
	 */
	public void setCCSession(int fldSession) {
		if ((fldSession > NO_SESSION) && (FLD2_XDS >= fldSession)) {

			ccServiceModel.setTimestamp(ccservicetoEnum[fldSession], timestamp);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("CC session not supported : (" + fldSession + ") ");
			}
		}
	}

	/**
	 * Any XDS session also counts as activity on the XDS service. The type itself is stamped in
	 * the current-class model only for codes up to 28.
	 */
	public void setXDSSession(int xdsSession) {

		setCCSession(9);
		if (xdsSession > 28) {
			if (log.isDebugEnabled()) {
				log.debug("XDS data not supported : (" + xdsSession + ") ");
			}
			return;
		}

		xdsModel[xdsActualClass.ordinal()].setTimestamp(
				xdsToTypeEnum[xdsSession], timestamp);
	}

	/**
	 * Codes above 1 are ignored, so the previously chosen class stays in effect.
	 */
	public void setXDSClass(int enumClass) {

		if (enumClass > 1) {
			if (log.isDebugEnabled()) {
				log.debug("XDS class not supported : (" + enumClass + ") ");
			}
			return;
		}
		xdsActualClass = xdsToClassEnum[enumClass];
	}

	public XDSDataModel.XDSDataClass getXDSClass() {
		return xdsActualClass;
	}

	/**
	 * Stores the time that later setCCSession and setXDSSession calls write into the models; it
	 * does not change any model by itself.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
