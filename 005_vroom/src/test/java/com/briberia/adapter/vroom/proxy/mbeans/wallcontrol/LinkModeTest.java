package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.briberia.adapter.vroom.data.Duplex;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.util.EthtoolUtil;

/**
 * Link modes parsed from ethtool's words, and the frame's wall control
 * reading its adapters through ethtool where that command is on the PATH (stubs/bin here).
 */
class LinkModeTest {

	@Test
	void linkModeWordsGiveSpeedAndDuplex() {
		InetInterfaceLinkMode half = EthtoolUtil.getInetInterfaceLinkMode("100baseT/Half");
		assertEquals(100, half.getSpeed());
		assertEquals(Duplex.half, half.getDuplex());
		assertEquals(new InetInterfaceLinkMode(1000, Duplex.full), EthtoolUtil.getInetInterfaceLinkMode("1000Mb/sFull"));
		assertTrue(EthtoolUtil.getInetInterfaceLinkMode("autoNegotiate").isAutoNegotiate());
		assertEquals(-1, EthtoolUtil.getInetInterfaceLinkMode("10baseT/Quarter").getSpeed());
	}

	@Test
	void kxWallControlReadsTheAdapterThroughEthtool() {
		boolean ethtool = false;
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			ethtool |= new File(dir, "ethtool").canExecute();
		}
		Assumptions.assumeTrue(ethtool, "no ethtool on the PATH");
		KXWallControlService kx = new KXWallControlService();
		InetInterfaceLinkMode detected = kx.getDetectedLinkMode("0");
		assertTrue(detected.getSpeed() > 0 && detected.getDuplex() != Duplex.unknown);
		List<InetInterfaceLinkMode> supported = kx.getSupportedLinkModes("0");
		assertTrue(supported.contains(new InetInterfaceLinkMode(100, Duplex.half)));
		assertTrue(supported.stream().anyMatch(InetInterfaceLinkMode::isAutoNegotiate));
		assertNull(kx.getDetectedLinkMode("9"));
	}
}
