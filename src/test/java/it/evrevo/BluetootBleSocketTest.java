/*
 * Exercises BluetootBleSocket in both directions. Notification bytes pushed with pushBleData are
 * unframed into its input stream. Bytes written to its output stream go out on flush as writes of
 * at most 20 bytes to a characteristic on a Robolectric-shadowed GATT connection. socketOver
 * builds that connection, and ST6100BluetoothControllerTest reuses it with a terminal stub as the
 * callback.
 */
package it.evrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetootBleSocketTest {

    /** A socket on a writable characteristic of a device reached through the given GATT callback. */
    static BluetootBleSocket socketOver(BluetoothGattCallback callback) {
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(RuntimeEnvironment.getApplication(), false, callback);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return new BluetootBleSocket(gatt, service, characteristic);
    }

    /**
     * Lays out 0xFA, the given second byte, four CRC chars, the payload and 0xF5 in ISO-8859-1, so
     * each char is one byte.
     */
    private static byte[] frame(int first, String crc, String payload) {
        return ((char) 0xfa + "" + (char) first + crc + payload + (char) 0xf5).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String readAll(BluetootBleSocket socket) throws Exception {
        byte[] buf = new byte[100];
        // Relies on one read returning every payload queued so far, within 100 bytes.
        int n = socket.getInputStream().read(buf);
        return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void unframesOnlyValidFrames() throws Exception {
        // Unframing needs no GATT, so nulls are passed.
        BluetootBleSocket socket = new BluetootBleSocket(null, null, null);

        // CRC-16/CCITT-FALSE of "123456789" is 0x29B1.
        socket.pushBleData(frame(0xfb, "29b1", "123456789"));
        // "0000" is not the CRC of "A", yet the frame is kept, as the expected output shows: a CRC
        // of "0000" passes the check.
        socket.pushBleData(frame(0xfb, "0000", "A"));
        // A wrong CRC drops the frame.
        socket.pushBleData(frame(0xfb, "1234", "wrong"));
        // Bytes outside any frame are dropped.
        socket.pushBleData("outside".getBytes());
        // A second byte other than 0xFB drops the frame.
        socket.pushBleData(frame(0xfc, "0000", "notfb"));
        byte[] split = frame(0xfb, "0000", "split frame");
        // Pushed three bytes at a time, so the socket must keep a partial frame between calls.
        for (int i = 0; i < split.length; i += 3) {
            socket.pushBleData(Arrays.copyOfRange(split, i, Math.min(split.length, i + 3)));
        }

        // Kept payloads come out in order, joined with no separator.
        assertEquals("123456789Asplit frame", readAll(socket));
    }

    @Test
    public void flushWritesChunksOfTwentyAndCloseClosesGatt() throws Exception {
        List<Integer> chunks = new ArrayList<>();
        BluetootBleSocket socket = socketOver(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Records each chunk's length as the GATT write reaches the callback.
                chunks.add(c.getValue().length);
            }
        });

        OutputStream out = socket.getOutputStream();
        out.write(new byte[45]);
        out.flush();
        // flush sends the 45 bytes as 20 + 20 + 5.
        assertEquals(List.of(20, 20, 5), chunks);

        socket.close();
        // close must close the GATT that the socket was built on.
        assertTrue(Shadows.shadowOf(socket.mBluetoothGatt).isClosed());
    }
}
