package com.briberia.adapter.parser.dtvcc.data;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Default implementation of DTVCC service block.
 * 
 * 
 */
public final class ServiceBlock 
{
	
	private static final Logger traceLog = Logger.getLogger(ServiceBlock.class);

	private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);

	/** maximum service block size allowed by the protocol specification */
	public static final int MAX_SERVICE_BLOCK_SIZE = 31;
	/** number of services allowed by the protocol specification */
	public static final int SERVICE_COUNT = 63;

	// instance variables

	private int serviceNumber;
	private int blockSize;
	private int actualBlockSize;
	private boolean extended;
	/**
	 * 31 is the largest size a 5-bit block size field can hold.
	 */
	private final byte[] data = new byte[MAX_SERVICE_BLOCK_SIZE];

	/** creates new instance of ServiceBlock */
	public ServiceBlock() 
	{
		reset();
	}

	/**
	 * Creates instance of ServiceBlock based on another one.
	 * 
	 * @param serviceBlock service block to clone.
	 */
	public ServiceBlock(ServiceBlock serviceBlock) 
	{
		this();
		this.serviceNumber = serviceBlock.serviceNumber;
		this.blockSize = serviceBlock.blockSize;
		this.actualBlockSize = serviceBlock.actualBlockSize;
		this.extended = serviceBlock.extended;
		// Copies the full buffer, including bytes past actualBlockSize.
		System.arraycopy(serviceBlock.data, 0, this.data, 0, this.data.length);
	}

	/**
	 * Initialises service block header values and resets any service block state.
	 */
	public final void init(int blockSize, int serviceNumber, boolean extended) 
	{
		assert blockSize >= 0;
		assert blockSize <= MAX_SERVICE_BLOCK_SIZE;
		assert serviceNumber >= 0;
		assert serviceNumber <= SERVICE_COUNT;

		reset(); /* always reset state before reusing service block */

		this.blockSize = blockSize;
		this.serviceNumber = serviceNumber;
		this.extended = extended;
	}

	/**
	 * Initialises service block with given data and resets any service block state.
	 * 
	 * @param serviceNumber service number
	 * @param extended whether service block is extended
	 * @param data parts of data for this service block
	 */
	public final void init(int serviceNumber, boolean extended, byte[]... data) 
	{
		assert serviceNumber >= 0;
		assert serviceNumber <= SERVICE_COUNT;

		reset();

		this.serviceNumber = serviceNumber;
		this.extended = extended;

		for (byte[] dataPart : data) 
		{
			// Logs and carries on. Further parts then copy zero bytes.
			if (actualBlockSize == MAX_SERVICE_BLOCK_SIZE) 
			{
				errorLog.error("The service block is already full.");
			}

			int length = dataPart.length;
			// Parts are truncated to the remaining room. For example, parts of 20 and 20 bytes
			// store 20 + 11 = 31.
			if (length > MAX_SERVICE_BLOCK_SIZE - actualBlockSize) 
			{
				length = MAX_SERVICE_BLOCK_SIZE - actualBlockSize;
			}
			
			assert actualBlockSize + length <= MAX_SERVICE_BLOCK_SIZE;
			System.arraycopy(dataPart, 0, this.data, actualBlockSize, length);
			actualBlockSize += length;
		}

		/* set block size as all parts have been appended into the data buffer */
		blockSize = actualBlockSize;
	}

	/**
	 * 
	 * @param srcData      source data buffer
	 * @param srcDataFromIndex       starting offset for data to be copied
	 * @param actualBlockSize actual service block size
	 */
	public final void setServiceBlockData(byte[] srcData, int srcDataFromIndex, int actualBlockSize) 
	{
		assert srcData != null;
		assert srcDataFromIndex >= 0;
		assert actualBlockSize >= 0;
		assert (srcData.length >= srcDataFromIndex + actualBlockSize);

		// blockSize is left untouched, so the header size and stored size may differ, for example
		// when the packet was incomplete.
		this.actualBlockSize = actualBlockSize;
		System.arraycopy(srcData, srcDataFromIndex, this.data, 0, actualBlockSize);
	}

	/**
	 * Resets the service block state.
	 */
	public final void reset() 
	{
		serviceNumber = 0;
		blockSize = 0;
		actualBlockSize = 0;
		extended = false;
		// Cleared only for tracing. Reads must stay within actualBlockSize.
		if (traceLog.isDebugEnabled()) 
		{
			/* if trace logging is enabled... */
			Arrays.fill(data, (byte) 0);
		}
	}

	/**
	 * 
	 * @return service block data
	 */
	public final byte[] getDataBuffer() 
	{
		return (data);
	}

	/**
	 * 
	 * @return service block size as specified in the header
	 */
	public final int getBlockSize() 
	{
		return (blockSize);
	}

	/** 
	 * 
	 * @return total number bytes for service block (may be smaller than blockSize if packet was not complete)
	 */
	public final int getActualBlockSize() 
	{
		return (actualBlockSize);
	}

	/**
	 * 
	 * @return true iff service block is extended
	 */
	public final boolean isExtended() 
	{
		return (extended);
	}

	/**
	 * @return false if an extended service block uses a service number below 7
	 */
	public final boolean validateServiceNumber() 
	{
		// A standard header holds the service number in three bits, and 7 there (0xE0) marks an
		// extended header. So an extended block must carry 7 or more.
		if (isExtended() && serviceNumber < 7) 
		{
			if (errorLog.isDebugEnabled()) 
			{
				errorLog.warn("Invalid service number for extended service block: " + serviceNumber);
			}
			return (false);
		}
		return (true);
	}

	/**
	 * @return false if the null service block has a non-zero block size
	 */
	public final boolean validateNullServiceBlock() 
	{
		// Precondition: callers check isNullServiceBlock() first.
		assert isNullServiceBlock();

		if (blockSize != 0) 
		{
			/* null service block must have zero block size */
			if (errorLog.isDebugEnabled()) 
			{
				errorLog.warn("Invalid block size for null service block: " + blockSize);
			}
			return (false);
		}
		return (true);
	}

	/**
	 * @return true iff this is a null service block
	 */
	public final boolean isNullServiceBlock() 
	{
		/* standard null service block is not extended and has 0 as service number */
		return (!extended && serviceNumber == 0);
	}

	/**
	 * 
	 * @return service number
	 */
	public final int getServiceNumber() 
	{
		return (serviceNumber);
	}
	
	public final byte[] toByteArray()
	{
		// Adds one header byte, or two when extended. The header size field comes from blockSize,
		// while the payload copied is actualBlockSize bytes.
		int totalLength = getActualBlockSize();

		totalLength += (isExtended() ? 2 : 1);

		byte[] data = new byte[totalLength];

		if (isExtended() == false) 
		{
			// Service number goes in the top three bits and block size in the low five. For
			// example, service 1 with size 3 gives 0x23.
			byte serviceBlockHeader = (byte) ((getServiceNumber() << 5) | getBlockSize());
			data[0] = serviceBlockHeader;
			System.arraycopy(getDataBuffer(), 0, data, 1, getActualBlockSize());
		} 
		else 
		{
			// Extended form: 0xE0 | size, then the service number as a second byte. For example,
			// service 10 with size 2 gives E2 0A.
			byte serviceBlockHeader = (byte) (((byte) 0xE0) | getBlockSize());
			byte extendedHeader = (byte) getServiceNumber();
			data[0] = serviceBlockHeader;
			data[1] = extendedHeader;
			System.arraycopy(getDataBuffer(), 0, data, 2, getActualBlockSize());
		}

		return (data);
	}	
}
