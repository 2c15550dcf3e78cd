/*
 * Stand-in for the CMS50F pulse oximeter, a Bluetooth device that can't be had here. It runs inside
 * Robolectric: announce() makes it a device named "SpO202" that the radio reports (ACTION_FOUND) to
 * a screen that has started discovery, and it answers the app's command packets (as DeviceCommand
 * builds them) over the RFCOMM socket that the app connects, with the packets that DevicePackManager
 * parses, each with bit 7 of its bytes 2.. carried in byte 1. It holds the segments it was made with
 * and a clock that the app sets.
 *
 * How it hooks into Robolectric 4.18.1: ShadowBluetoothDevice hands every caller one shared socket
 * until ShadowBluetoothDevice.reset(). The stand-in makes that socket itself and serves it; once the
 * app connects it, the next one is made, so a later connection gets a fresh socket. The socket's
 * input stream is replaced by a pipe that, like a radio socket's, fails once the socket is closed
 * (Robolectric's never does, and the app's reading thread would then never end). Each connection
 * has its own device thread, which polls the app's pipe and ends when the socket closes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class Oximeter {

    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** One recorded segment: its start and its samples as SpO2, pulse pairs (three pairs a packet). */
    public static class Segment {
        final int[] start;
        final int[] samples;

        public Segment(int year, int month, int day, int hour, int minute, int second, int... samples) {
            this.start = new int[] {year, month, day, hour, minute, second};
            this.samples = samples;
        }
    }

    private final List<Segment> records;
    private final Calendar clock = Calendar.getInstance();
    private final List<BluetoothSocket> sockets = new ArrayList<>();
    private BluetoothDevice device;
    private volatile boolean off;

    public Oximeter(Segment... recorded) {
        records = new ArrayList<>(Arrays.asList(recorded));
        clock.clear();
        clock.set(2000, Calendar.JANUARY, 1);
    }

    public synchronized int segmentCount() {
        return records.size();
    }

    /** The date and time that the app last set. */
    public synchronized Calendar clock() {
        return (Calendar) clock.clone();
    }

    /** Reports the device to context, as the radio does, if the adapter is discovering. */
    public void announce(Context context) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) return;
        device = adapter.getRemoteDevice("00:0A:95:9D:68:16");
        shadowOf(device).setName("SpO202");
        offer();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Switches it off: its open link drops and every later connection is refused. */
    public synchronized void off() throws IOException {
        off = true;
        for (BluetoothSocket s : sockets) s.close();
    }

    /** Makes the socket that the app's next createRfcommSocketToServiceRecord returns, and serves it. */
    private synchronized void offer() throws IOException {
        ShadowBluetoothDevice.reset();
        final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        sockets.add(socket);
        if (off) {
            socket.close();
            return;
        }
        final PipedOutputStream toApp = new PipedOutputStream();
        ReflectionHelpers.setField(Shadow.extract(socket), "inputStream", new PipedInputStream(toApp) {
            @Override
            public synchronized int available() throws IOException {
                if (!socket.isConnected()) throw new IOException("socket closed");
                return super.available();
            }
        });
        Thread t = new Thread(() -> serve(socket, toApp), "oximeter");
        t.setDaemon(true);
        t.start();
    }

    private void serve(BluetoothSocket socket, PipedOutputStream toApp) {
        try {
            while (!socket.isConnected()) {
                if (off) return;
                Thread.sleep(10);
            }
            offer();
            PipedInputStream fromApp = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
            byte[] command = new byte[9];
            int n = 0;
            while (socket.isConnected()) {
                if (fromApp.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int b = fromApp.read();
                if (n > 0 || b == 0x7D) command[n++] = (byte) b;
                if (n == 9) {
                    n = 0;
                    byte[] answer = answer(command);
                    if (answer.length > 0) {
                        toApp.write(answer);
                        toApp.flush(); // wakes a reader waiting on the pipe
                    }
                }
            }
        } catch (Exception e) {
            // The app has gone: the link is over.
        }
    }

    /** The packets that answer one command, as one burst. */
    private synchronized byte[] answer(byte[] c) {
        for (int i = 2; i < 9; i++) {
            if ((c[1] >> (i - 2) & 1) == 0) c[i] &= 0x7F;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = c[2] & 0xFF;
        switch (code) {
            case 0xB2: // SET_DATE
                clock.set(2000 + c[3], c[4] - 1, c[5]);
                put(out, 0x0B, 4, code, 0);
                break;
            case 0xB1: // SET_TIME
                clock.set(Calendar.HOUR_OF_DAY, c[3]);
                clock.set(Calendar.MINUTE, c[4]);
                clock.set(Calendar.SECOND, c[5]);
                put(out, 0x0B, 4, code, 0);
                break;
            case 0xAE: // DEL_ALL_DATA
                records.clear();
                put(out, 0x0B, 4, code, 0);
                break;
            case 0xA3: // GET_DATA_SEGMENT_COUNT
                put(out, 0x0A, 4, 0, records.size());
                break;
            case 0xA6: // GET_ALL_DATA
                put(out, 0x08, 8);
                break;
            case 0xA5: { // GET_DATA_SAVE_DATE_AND_TIME(n)
                int[] s = records.get(c[3] - 1).start;
                put(out, 0x07, 8, c[3], 0, 0, s[0] - 2000, s[1], s[2]);
                put(out, 0x12, 8, c[3], 0, s[3], s[4], s[5]);
                break;
            }
            case 0xA7: { // REQUEST_DATA(n)
                int[] s = records.get(c[3] - 1).samples;
                for (int i = 0; i < s.length; i += 6) {
                    int[] six = new int[6];
                    for (int j = 0; j < 6; j++) six[j] = i + j < s.length ? s[i + j] : 0;
                    put(out, 0x0F, 8, six);
                }
                put(out, 0x18, 4);
                break;
            }
            default:
                break;
        }
        return out.toByteArray();
    }

    /** Writes one packet: its command byte, then its fields from byte 2, bit 7 of each moved into byte 1. */
    private static void put(ByteArrayOutputStream out, int command, int length, int... fields) {
        byte[] p = new byte[length];
        p[0] = (byte) command;
        p[1] = (byte) 0x80;
        for (int i = 2; i < length; i++) {
            int v = i - 2 < fields.length ? fields[i - 2] : 0;
            if ((v & 0x80) != 0) p[1] |= 1 << (i - 2);
            p[i] = (byte) (v | 0x80);
        }
        out.write(p, 0, length);
    }
}
