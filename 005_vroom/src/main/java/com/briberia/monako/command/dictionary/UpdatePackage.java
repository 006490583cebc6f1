package com.briberia.monako.command.dictionary;

import com.briberia.monako.command.spi.PCode;

/**
 * Loads a new software package into a card, which then runs it under the given
 * package number.
 */
public class UpdatePackage extends PCode {

	private int packageNumber;
	private byte[] data;

	public int getPackageNumber() {
		return packageNumber;
	}

	public void setPackageNumber(int packageNumber) {
		this.packageNumber = packageNumber;
	}

	/** The content of the package file. */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
