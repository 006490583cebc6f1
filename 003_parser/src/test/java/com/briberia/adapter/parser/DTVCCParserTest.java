package com.briberia.adapter.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.briberia.adapter.parser.dtvcc.model.window.Window;
import com.briberia.adapter.parser.dtvcc.model.window.predefined.PredifinedWindowStyle;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptor;
import com.briberia.monako.data.types.dtvcc.ServicePresenceListener;
import com.briberia.monako.parser.spi.DTVCCParserInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CEA-708 services through the factory's DTVCC parser. */
class DTVCCParserTest {

	private DTVCCParserInterface parser;
	private final TextModel model = new TextModel(TextModel.TextMode.DTVCC_HD);
	private int sequence;

	/** DefineWindow 0: visible, anchor (60, 20), 2 rows of 32 columns, styles 1. */
	private static final int[] DF0 = { 0x98, 0x20, 60, 20, 0x01, 31, 0x09 };

	@BeforeEach
	void setUp() {
		parser = new TextParserFactoryImpl().getDTVCCParser();
		parser.enableService(1, model);
	}

	/** Sends one DTVCC packet holding one block of service 1, as cc_data triplets. */
	void send(long timestamp, int... commands) {
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		final int size = (commands.length + 3) / 2;
		packet.write(sequence++ << 6 | size);
		packet.write(1 << 5 | commands.length);
		for (int c : commands) {
			packet.write(c);
		}
		final byte[] p = packet.toByteArray();
		final ByteArrayOutputStream triplets = new ByteArrayOutputStream();
		for (int i = 0; i < 2 * size; i += 2) {
			triplets.write(i == 0 ? 0xFF : 0xFE);
			triplets.write(i < p.length ? p[i] : 0);
			triplets.write(i + 1 < p.length ? p[i + 1] : 0);
		}
		triplets.write(new byte[] { (byte) 0xFA, 0, 0 }, 0, 3);
		parser.processDTVCCTransportChannelRawData(triplets.toByteArray(), timestamp);
	}

	String text(int row) {
		return model.getRow(row).replace('\0', ' ').trim();
	}

	static int[] concat(int[] head, String text, int... tail) {
		final int[] all = new int[head.length + text.length() + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		for (int i = 0; i < text.length(); i++) {
			all[head.length + i] = text.charAt(i);
		}
		System.arraycopy(tail, 0, all, head.length + text.length(), tail.length);
		return all;
	}

	@Test
	void windowTextDelayAndClearTimeoutReachTheTextModel() {
		parser.setClearTimeout(1000);
		send(1000, concat(DF0, "Hi", 0x0D, 0x8D, 2)); // text, CR, delay 200 ms
		send(1010, concat(new int[0], "there"));
		assertEquals("Hi", text(12));
		assertEquals("", text(13));
		parser.processTimeouts(1100);
		parser.processTimeouts(1300);
		assertEquals("there", text(13));
		parser.processTimeouts(3000);
		assertFalse(model.isNotEmpty());
	}

	@Test
	void aCommandSplitOverTwoBlocksIsParsedWhenItsLastBytesCome() {
		send(1000, 0x98, 0x20, 60);
		send(1010, 20, 0x01, 31, 0x09, 'H', 'i');
		assertEquals("Hi", text(12));
	}

	@Test
	void aWindowCopiedFromOneWithAnotherJustificationKeepsItsText() {
		final Window original = new Window(0);
		original.setMode(2, 32);
		original.setWindowStyle(PredifinedWindowStyle.STYLE_ID_3.getWindowStyle());
		original.append('H');
		original.append('i');
		final Window copy = new Window(0);
		copy.update(original);
		assertEquals("Hi", copy.getRow(0));
	}

	@Test
	void serviceDirectoryFillsDescriptorsAndTellsListeners() {
		final List<ServiceDescriptor> updates = new ArrayList<>();
		parser.registerServiceDescriptorListener((number, descriptor) -> updates.add(descriptor), 2);
		parser.processDTVCCServiceDirectoryRawData(new byte[] { 0, 2, 'e', 'n', 'g', (byte) 0x82, 0x40, 0 });
		final ServiceDescriptor descriptor = parser.getServiceDescriptorList()[1];
		assertEquals("eng", descriptor.getLanguage());
		assertEquals(true, descriptor.isWideAspectRatio());
		assertSame(descriptor, updates.get(0));
	}

	static final class Presence implements ServicePresenceListener {
		final List<Boolean> states = new ArrayList<>();
		boolean present;

		public long getTimeout() {
			return 500;
		}

		public void setTimeout(long timeout) {
		}

		public boolean isPresent() {
			return present;
		}

		public void onStateChanged(boolean present) {
			this.present = present;
			states.add(present);
		}
	}

	@Test
	void presenceListenersFollowServiceAndTextFromProcessTimeouts() {
		final Presence service = new Presence();
		final Presence text = new Presence();
		parser.registerServicePresenceListener(service, 1);
		parser.registerServiceTextPresenceListener(text, 1);
		send(1000, 0x8A, 0x01); // HDW: a block without text
		parser.processTimeouts(1100);
		send(1200, concat(DF0, "A"));
		parser.processTimeouts(1300);
		parser.processTimeouts(2000);
		assertEquals(List.of(true, false), service.states);
		assertEquals(List.of(true, false), text.states);
	}
}
