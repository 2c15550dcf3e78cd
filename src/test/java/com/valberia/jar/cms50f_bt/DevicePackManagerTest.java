/*
 * Feeds byte packets to a ReceiveData, as socket reads would, and checks what it posts on the
 * default EventBus and what it writes back as replies. Packets are built by packet(), which runs
 * them through DevicePackManager.doPack, so the tests also rely on the receiver undoing that
 * packing. One receiver per test instance keeps its state across read() calls, which is what lets
 * a packet split over two reads be joined. Each test registers on the bus before it runs and
 * unregisters after, and collects every String event in order.
 */
package com.valberia.jar.cms50f_bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroria.cms50f.ReceiveData;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the oximeter's replies, as ReceiveData and DevicePackManager apply them. */
@RunWith(RobolectricTestRunner.class)
public class DevicePackManagerTest {

	/**
	 * Every String posted on the default bus while this test is registered, in the order it
	 * arrived.
	 */
	final List<String> events = new ArrayList<String>();
	/**
	 * Replies the receiver writes back toward the device.
	 */
	final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	final ReceiveData receiver = new ReceiveData();

	@Before
	public void listen() {
		// greenrobot EventBus finds the onEvent method by its name, so onEvent(String) receives
		// every String event.
		EventBus.getDefault().register(this);
	}

	@After
	public void stopListening() {
		// Unregistering stops this finished test instance from collecting the events of later
		// tests.
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(String event) {
		events.add(event);
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps the low 8 bits, so 0xB2 is stored as -78.
			b[i] = (byte) values[i];
		}
		return b;
	}

	/** A device packet: its command byte, then its fields from byte 2, through doPack. */
	static byte[] packet(int command, int length, int... fields) {
		// Byte 1 is left 0 for doPack to fill, and fields start at byte 2; length must be at least
		// the field count plus 2. For example, packet(0x0A, 4, 0, 2) is 0x0A, 0, 0, 2 before
		// packing.
		byte[] p = new byte[length];
		p[0] = (byte) command;
		for (int i = 0; i < fields.length; i++) {
			p[i + 2] = (byte) fields[i];
		}
		return DevicePackManager.doPack(p);
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** One read of the socket, handed on as ConnectedThread does. */
	void read(byte[] b) throws Exception {
		// The whole array is handed over as one read.
		receiver.write(b, b.length, sent);
	}

	@Test
	public void doPackSetsBit7OfEachLaterByteAndKeepsTheOriginalInByte1() {
		// Traced: 0xB2 at index 2 and 0x85 at index 4 have bit 7 set, giving bits 0 and 2 of byte
		// 1, so byte 1 is 0x80 | 0x01 | 0x04 = 0x85. Bit 7 is then set on every later byte, so 24
		// becomes 0x98 and 0 becomes 0x80.
		assertArrayEquals(bytes(0x7D, 0x85, 0xB2, 0x98, 0x85, 0x80, 0x80, 0x80, 0x80),
				DevicePackManager.doPack(bytes(0x7D, 0, 0xB2, 24, 0x85, 0, 0, 0, 0)));
	}

	@Test
	public void deleteFeedbackIsReadAfterUnPackRestoresBit7() throws Exception {
		// Byte 1 is 0x81: bit 0 keeps byte 2 at 0xAE, and the clear bit 1 takes bit 7 off byte 3,
		// leaving a status of 0, read as success.
		read(bytes(0x0B, 0x81, 0xAE, 0x80));
		assertTrue(events.contains("DeleteAll"));
		// The same bytes with bit 1 of byte 1 set: the status byte keeps its 0x80, a failure.
		read(bytes(0x0B, 0x83, 0xAE, 0x80));
		assertTrue(events.contains("Deleting data failed"));
	}

	@Test
	public void segmentCountDecidesWhetherAllDataIsRequested() throws Exception {
		// A count of 0 segments is reported as no new data; a count of 2 is announced and then
		// leads to a request for all data.
		read(packet(0x0A, 4, 0, 0));
		assertTrue(events.contains("No new data"));
		read(packet(0x0A, 4, 0, 2));
		assertTrue(events.contains("The number of data segments is:2"));
		// Polls sent for up to 3 seconds for the request to appear, then waits 200 ms more so that
		// a reply still being written is complete before the compare.
		long end = System.currentTimeMillis() + 3000;
		while (sent.size() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		assertArrayEquals(DeviceCommand.GET_ALL_DATA(), sent.toByteArray());
	}

	@Test
	public void samplesSplitAcrossReadsAreJoinedAndTheLastSegmentEndsTheData() throws Exception {
		// Two segments are announced first, so End must wait for the second.
		read(packet(0x0A, 4, 0, 2));
		// Each segment opens with a 0x07 and a 0x12 packet: 24, 5, 6 and 22, 30, 0 become 2024-5-6
		// 22:30:0 below.
		read(join(packet(0x07, 8, 1, 0, 0, 24, 5, 6), packet(0x12, 8, 1, 0, 22, 30, 0)));
		// 0x0F packets hold oxygen and pulse pairs: 97 and 61, 96 and 139, and so on. 139 is above
		// 127, so its bit 7 travels in byte 1 and must be restored. The 4-byte 0x18 packet closes
		// the segment.
		byte[] first = join(packet(0x0F, 8, 97, 61, 96, 139, 95, 63), packet(0x0F, 8, 94, 64, 93, 65, 92, 66),
				packet(0x18, 4));
		// Each burst comes in two reads: the first split after two whole packets.
		read(Arrays.copyOfRange(first, 0, 16));
		read(Arrays.copyOfRange(first, 16, first.length));
		// Only one of the two announced segments has come in, so no End yet.
		assertFalse(events.contains("End"));
		read(join(packet(0x07, 8, 2, 0, 0, 24, 5, 7), packet(0x12, 8, 2, 0, 23, 0, 5)));
		byte[] second = join(packet(0x0F, 8, 90, 70, 89, 71, 88, 72), packet(0x18, 4));
		read(Arrays.copyOfRange(second, 0, 5)); // the second inside a packet
		read(Arrays.copyOfRange(second, 5, second.length));
		assertEquals("End", events.get(events.size() - 1));

		// The event just before End carries the JSON of all segments after its MainData prefix.
		String main = events.get(events.size() - 2);
		JSONArray segments = new JSONObject(main.substring("MainData".length())).getJSONArray("DeviceData");
		assertEquals(2, segments.length());
		JSONObject one = segments.getJSONObject(0), two = segments.getJSONObject(1);
		assertEquals("[97,96,95,94,93,92]", one.getJSONArray("Oxygen").toString());
		assertEquals("[61,139,63,64,65,66]", one.getJSONArray("PulseRate").toString());
		assertEquals("2024-5-6 22:30:0", one.getInt("year") + "-" + one.getInt("month") + "-" + one.getInt("day") + " "
				+ one.getInt("hour") + ":" + one.getInt("min") + ":" + one.getInt("sec"));
		assertEquals("[90,89,88]", two.getJSONArray("Oxygen").toString());
		assertEquals("[70,71,72]", two.getJSONArray("PulseRate").toString());
		assertEquals(7, two.getInt("day"));
		assertEquals(5, two.getInt("sec"));
	}
}
