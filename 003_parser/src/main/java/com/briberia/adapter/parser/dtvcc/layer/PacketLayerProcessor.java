package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.data.DTVCCPacket;
import com.briberia.adapter.parser.dtvcc.tools.Mask;
import com.briberia.adapter.parser.dtvcc.tools.TimestampHolder;
import com.briberia.commons.logging.LogLimit;

import org.apache.log4j.Logger;

public final class PacketLayerProcessor implements PacketLayerProcessorInterface 
{

	/** packet layer logger */
	private static final Logger traceLog = Logger.getLogger(PacketLayerProcessor.class);

	private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);

	// instance variables
	private final ServiceLayerProcessorInterface serviceLayerProcessor;
	private final DTVCCPacket dtvccPacket = new DTVCCPacket();

	/**
	 * -1 means no packet has been seen since reset, so the first packet after a reset never counts
	 * as a sequence break.
	 */
	private int lastSequenceNumber;

	// static helper classes

	/** helper instance to keep track of sequence break messages logging */
	private static final LogLimit sequenceBreakLogLimit = new LogLimit(50, 60000L);

	// packet layer processor instance

	/**
	 * Creates packet layer processor instance.
	 * 
	 * @param serviceLayerProcessor service layer processor associated with this packet layer
	 */
	public PacketLayerProcessor(final ServiceLayerProcessorInterface serviceLayerProcessor) 
	{
		assert (serviceLayerProcessor != null);

		this.serviceLayerProcessor = serviceLayerProcessor;
		reset();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void startNewPacket(final byte header) 
	{
		/* end any currently processed packet */
		endCurrentPacket();

		/* first two bits are sequence number */
		int headerSequenceNumber = Mask.extract(header, 6, 3);
		/* last 6 bits are packet size */
		int headerPacketSizeCode = Mask.extract(header, 0, 63);
		/* packet size is counted in 2-byte units, code 0 has a special size which is larger */
		int packetSize = headerPacketSizeCode == 0 ? 128 : 2 * headerPacketSizeCode;
		/* actual packet data size is one byte less */
		int packetDataSize = packetSize - 1;

		// Sequence numbers wrap modulo 4, so 3 is followed by 0. For example, header 0x83 is
		// sequence 2 with size code 3: a 6-byte packet with 5 data bytes.
		if (lastSequenceNumber != -1) 
		{
			int nextSequenceNumber = (lastSequenceNumber + 1) % 4;
			if (headerSequenceNumber != nextSequenceNumber) 
			{
				/* sequence break was detected, reset all processors and start fresh */
				final long currentTimeMillis = TimestampHolder.currentTimeMillis();
				if (PacketLayerProcessor.sequenceBreakLogLimit.allowLog(currentTimeMillis)) 
				{
					/* do not allow logging more often than dictated by sequence break log limiter */
					errorLog.warn("Sequence break detected - Expected = " + nextSequenceNumber + ", Received = " + headerSequenceNumber);
				}
				// The previous packet has already been delivered by endCurrentPacket. This drops
				// lower-layer state before the new packet starts, and it runs whether or not the
				// warning was logged.
				reset();
			}
		}

		/* initialise the packet */
		dtvccPacket.init((byte) headerSequenceNumber, packetDataSize);

		/* store the last sequence number we've seen */
		lastSequenceNumber = headerSequenceNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void addPacketContent(final byte... data) 
	{
		// Truncation and overflow flagging are handled by the packet itself.
		dtvccPacket.addData(data);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void endCurrentPacket() 
	{
		/* process only valid packets */
		if (dtvccPacket.isPacketValid()) 
		{
			// Only a packet never initialised is skipped. Incomplete and overflowing packets are
			// still passed on.
			serviceLayerProcessor.processPacket(dtvccPacket);
		}
		/* reset the internal packet object */
		dtvccPacket.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void reset() 
	{
		// Clears the sequence history so the next header starts fresh. The service layer is reset
		// along with it.
		lastSequenceNumber = -1;
		dtvccPacket.reset();
		serviceLayerProcessor.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isPacketComplete() 
	{
		return (dtvccPacket.isPacketComplete());
	}
}
