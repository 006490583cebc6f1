package com.briberia.adapter.parser.dtvcc.data;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Default implementation of DTVCC packet. 
 * 
 * 
 */
public final class DTVCCPacket 
{

	private static final Logger traceLog = Logger.getLogger(DTVCCPacket.class);

	private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);
	
	/** should the parser keep the data extending beyond packet limit as specified in the packet header? */
	public static final boolean KEEP_DATA_EXTENDING_BEYOND_SPECIFIED_PACKET_SIZE = Boolean.getBoolean(DTVCCPacket.class.getCanonicalName()
			+ ".KEEP_DATA_EXTENDING_BEYOND_SPECIFIED_PACKET_SIZE");

	/** maximum data length as specified in the header (127 bytes according to EIA-708-B specification) */
	public static final int MAXIMUM_PACKET_DATA_SIZE_SPECIFIED_IN_EIA708 = 127;
	/** maximum data length */
	public static final int MAXIMUM_PACKET_DATA_SIZE = Integer.getInteger(DTVCCPacket.class.getCanonicalName() + ".MAXIMUM_PACKET_DATA_SIZE",
			MAXIMUM_PACKET_DATA_SIZE_SPECIFIED_IN_EIA708);

	/** maximum packet sequence number */
	public static final int MAXIMUM_PACKET_SEQUENCE_NUMBER = 3;
	/** unknown sequence number */
	public static final byte UNKNOWN_PACKET_SEQUENCE_NUMBER = -1;

	// instance variables

	private byte sequenceNumber;
	private int packetDataSize;
	/**
	 * Sized from a system property (default 127). Bytes past actualPacketDataSize can hold data
	 * from an earlier packet, so readers must stop at getActualPacketDataSize().
	 */
	private final byte[] data = new byte[MAXIMUM_PACKET_DATA_SIZE];
	private int actualPacketDataSize;
	private boolean packetOverflow;

	/** creates new instance of DTVCCPacket */
	public DTVCCPacket() 
	{
		reset();
	}

	/**
	 * Cloning constructor
	 * 
	 * @param packet
	 */
	public DTVCCPacket(DTVCCPacket packet) 
	{
		this();
		this.sequenceNumber = packet.sequenceNumber;
		this.packetDataSize = packet.packetDataSize;
		this.actualPacketDataSize = packet.actualPacketDataSize;
		this.packetOverflow = packet.packetOverflow;
		// Copies the whole buffer, not just the stored bytes, so the copy matches the source byte
		// for byte.
		System.arraycopy(packet.data, 0, this.data, 0, this.data.length);
	}

	/** Resets the packet state. */
	public final void reset() 
	{
		sequenceNumber = UNKNOWN_PACKET_SEQUENCE_NUMBER;
		packetDataSize = 0;
		actualPacketDataSize = 0;
		packetOverflow = false;
		/* data buffer is only cleared when trace logging is enabled */
		if (traceLog.isDebugEnabled()) 
		{
			/* if trace logging is enabled... */
			Arrays.fill(data, (byte) 0);
		}
	}

	/**
	 * Initialises the packet with given sequence number and expected data size.
	 */
	public final void init(byte sequenceNumber, int packetDataSize) 
	{
		assert sequenceNumber >= 0;
		assert sequenceNumber <= MAXIMUM_PACKET_SEQUENCE_NUMBER;
		assert packetDataSize >= 1;
		assert packetDataSize <= MAXIMUM_PACKET_DATA_SIZE;

		reset(); /* always reset packet state before reuse */

		/* initialise packet attributes */
		this.sequenceNumber = sequenceNumber;
		this.packetDataSize = packetDataSize;
	}

	/**
	 * 
	 * @return whether packet is complete, e.g. all bytes have been stored
	 */
	public final boolean isPacketComplete() 
	{
		return (actualPacketDataSize >= packetDataSize);
	}

	/**
	 * 
	 * @return whether packet has received incorrect amount of data
	 */
	public final boolean isPacketOverflow() 
	{
		return (packetOverflow);
	}

	/**
	 * 
	 * @return number of bytes expected in packet
	 */
	public final int getPacketDataSize() 
	{
		return (packetDataSize);
	}

	/**
	 * 
	 * @return packet data header code as it was received
	 */
	private final byte getPacketDataSizeCode() 
	{
		// Size code counts 2-byte units including the header byte. Data size 127 is encoded as 0.
		// For example, data size 5 gives (5+1)/2 = 3, which is a 6-byte packet.
		return (byte) (getPacketDataSize() == MAXIMUM_PACKET_DATA_SIZE_SPECIFIED_IN_EIA708 ? 0 : (getPacketDataSize() + 1) / 2);
	}

	/**
	 * 
	 * @return DTVCCParser packet sequence number
	 */
	public final byte getSequenceNumber() 
	{
		return (sequenceNumber);
	}

	/** @return packet data buffer */
	public final byte[] getDataBuffer() 
	{
		return (data);
	}

	/** @return number of bytes actually stored in the packet */
	public final int getActualPacketDataSize() 
	{
		return (actualPacketDataSize);
	}

	/**
	 * Appends data to the packet, truncating anything beyond the allowed size.
	 */
	public final void addData(final byte... newData) 
	{
		int newDataLength = newData.length;
		// Overflow is judged against the header size whatever
		// KEEP_DATA_EXTENDING_BEYOND_SPECIFIED_PACKET_SIZE says.
		if (actualPacketDataSize + newDataLength > packetDataSize) 
		{
			packetOverflow = true;
		}

		// With the flag set, extra bytes are kept up to the buffer capacity instead of the header
		// size. Without it, header size 5 with 4 stored and 3 more added copies 1 byte and sets
		// overflow.
		int maximumLength = KEEP_DATA_EXTENDING_BEYOND_SPECIFIED_PACKET_SIZE ? MAXIMUM_PACKET_DATA_SIZE : packetDataSize;
		if (actualPacketDataSize + newDataLength > maximumLength) 
		{
			// Becomes 0 once the limit is reached, so later calls copy nothing.
			newDataLength = maximumLength - actualPacketDataSize;
		}
		
		System.arraycopy(newData, 0, data, actualPacketDataSize, newDataLength);
		actualPacketDataSize += newDataLength;

		assert actualPacketDataSize <= maximumLength;
	}

	/**
	 * 
	 * @return packet header byte, composed from sequence number and packet data size code
	 */
	public final byte getPacketHeaderByte() 
	{
		// Sequence number goes in the top two bits and the size code in the low six. For example,
		// sequence 2 with data size 127 gives 0x80.
		return (byte) (((getSequenceNumber()) << 6) | getPacketDataSizeCode());
	}

	/**
	 * @return false for a null packet, true otherwise
	 */
	public final boolean isPacketValid() 
	{
		// Zero only after reset without init, since init requires at least 1.
		if (packetDataSize == 0) 
		{
			/* null packet */
			return (false);
		}

		/* check for incomplete and overflow packets */
		if (!isPacketComplete() && errorLog.isDebugEnabled()) 
		{
			errorLog.warn("Incomplete DTVCC packet: packetSize=" + packetDataSize + " actualSize=" + actualPacketDataSize);
		}
		if (isPacketOverflow() && errorLog.isDebugEnabled()) 
		{
			errorLog.warn("DTVCC packet overflow detected: packetSize=" + packetDataSize + " actualSize=" + actualPacketDataSize
					+ " KEEP_DATA_EXTENDING_BEYOND_SPECIFIED_PACKET_SIZE="
					+ KEEP_DATA_EXTENDING_BEYOND_SPECIFIED_PACKET_SIZE);
		}

		return (true);
	}
}
