/*
 * Stand-in for an ST6100 satellite terminal, a device these machines lack. It is reached the way
 * the app reaches the real one: it is the GATT callback given to BluetoothDevice.connectGatt, so
 * the chunks that BluetootBleSocket writes to the characteristic arrive at onCharacteristicWrite.
 * It joins them into frames (0xFA 0xFB, 4 hex CRC chars, payload, 0xF5; AT commands 0xFA 0xFD ...
 * 0xF5), checks the CRC and answers "vfms" commands from what it holds, in frames of the same
 * layout handed to the socket as notification bytes of at most 20 bytes.
 */
package terminal;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import it.evrevo.BluetootBleSocket;
import it.evrevo.CRC16;

public class ST6100Terminal extends BluetoothGattCallback {
    public final String mobileId;
    public double latitude = 21.0285, longitude = 105.8542;
    public int signal = 3;
    /** Files that "file <name>" downloads and "delete <name>" removes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Messages kept by "send <name> <text>". */
    public final List<String> outbox = new CopyOnWriteArrayList<>();
    /** Every command received with a valid frame, as its text ("vfms info", "?AT..."). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private BluetootBleSocket socket;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;

    public ST6100Terminal(String mobileId) {
        this.mobileId = mobileId;
    }

    /** The socket that gets the terminal's notifications. */
    public void attach(BluetootBleSocket socket) {
        this.socket = socket;
    }

    /**
     * Android calls onCharacteristicWrite on the app's own callback only to report that a write
     * finished, and BluetoothGattCallback leaves it empty. This stub instead reads the written
     * value as the bytes the terminal received.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (byte b : characteristic.getValue()) {
            if (!inFrame) {
                inFrame = b == (byte) 0xfa;
                frame.reset();
            } else if (b != (byte) 0xf5) {
                frame.write(b);
            } else {
                inFrame = false;
                onFrame(frame.toByteArray());
            }
        }
    }

    private void onFrame(byte[] f) {
        if (f.length > 1 && f[0] == (byte) 0xfd) {
            received.add(text(f, 1, f.length - 1));
        } else if (f.length > 5 && f[0] == (byte) 0xfb
                && Integer.parseInt(text(f, 1, 4), 16) == CRC16.CCITT_FALSE(f, 5, f.length - 5)) {
            String line = text(f, 5, f.length - 5).trim();
            received.add(line);
            if (line.startsWith("vfms ")) answer(line.substring(5).split(" ", 3));
        }
    }

    private void answer(String[] command) {
        switch (command[0]) {
            case "info":
                reply("info " + mobileId + " files=" + files.size() + " outbox=" + outbox.size());
                break;
            case "gps":
                reply("gps " + latitude + "," + longitude);
                break;
            case "signal":
                reply("signal " + signal);
                break;
            case "file":
                byte[] data = files.get(command[1]);
                reply("file " + command[1] + (data == null ? " -1" : " " + data.length + " " + text(data, 0, data.length)));
                break;
            case "delete":
                files.remove(command[1]);
                reply("delete " + command[1]);
                break;
            case "send":
                outbox.add(command[2]);
                reply("send " + command[1] + " " + command[2]);
                break;
        }
    }

    private void reply(String answer) {
        notify(bytes("\rvfms " + answer + "\r"));
    }

    private void notify(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xfa);
        out.write(0xfb);
        out.writeBytes(bytes(String.format("%04x", CRC16.CCITT_FALSE(payload, 0, payload.length))));
        out.writeBytes(payload);
        out.write(0xf5);
        byte[] all = out.toByteArray();
        for (int i = 0; i < all.length; i += 20) {
            // A real device's notifications reach the app through onCharacteristicChanged; this
            // stub skips the GATT and hands each 20-byte piece straight to pushBleData.
            socket.pushBleData(Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
        }
    }

    private static String text(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
