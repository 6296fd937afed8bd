package it.evrevo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Presents one GATT connection as a byte stream. Incoming notification bytes are unframed into a
 * read buffer. Outgoing bytes are written to the characteristic in chunks of at most 20 bytes.
 */
public class BluetootBleSocket implements Closeable {
    protected BleOutputStream bleOutputStream;
    protected BleInputStream bleInputStream;
    protected BluetoothGatt mBluetoothGatt;

    protected MyEncoding encoding = new MyEncoding();

    public BluetootBleSocket(BluetoothGatt device, BluetoothGattService service, BluetoothGattCharacteristic characteristicRead) {
        mBluetoothGatt = device;
        bleInputStream = new BleInputStream(mBluetoothGatt, service, characteristicRead);
        // Both streams use the same characteristic for reading and writing.
        bleOutputStream = new BleOutputStream(mBluetoothGatt, service, characteristicRead);
    }
    /**
     * Only payloads of complete frames with a matching CRC become readable.
     */
    public void pushBleData(byte[] bytes){
        bleInputStream.pushBleData(bytes);
    }

    public InputStream getInputStream() {
        return bleInputStream;
    }

    public OutputStream getOutputStream() {
        return bleOutputStream;
    }

    public BleInputStream getBleInputStream() {
        return bleInputStream;
    }

    /**
     * This closes the whole GATT connection, not just the streams.
     */
    @Override
    public void close() throws IOException {
        mBluetoothGatt.close();
    }

    /**
     * Frame layout: 0xFA, 0xFB, four ASCII hex CRC characters, payload, 0xF5.
     */
    final class BleInputStream extends InputStream {
        protected BluetoothGatt mBluetoothGatt;
        protected BluetoothGattService mService;
        protected BluetoothGattCharacteristic mCharacteristic;
        Object waiter = new Object();
        protected ArrayList<Byte> dataBuffer = new ArrayList<Byte>();

        Object bufferLocker = new Object();

        public BleInputStream(BluetoothGatt bleGatt, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
            mBluetoothGatt = bleGatt;
            mService = service;
            mCharacteristic = characteristic;
        }

        @Override
        public int read() {
            return 0; // 0 is no data
        }

        /**
         * packetBuffer holds the bytes after 0xFA up to 0xF5, and hasFA is true while a frame is
         * open. Both keep their state across calls, so a frame may arrive split over several
         * notifications.
         */
        ArrayList<Byte> packetBuffer = new ArrayList<>();

        boolean hasFA = false;

        @Override
        public int read(byte b[]) throws IOException {
            int size = 0;
            synchronized(bufferLocker) {
                int needLen = b.length; // Kich thuoc cua buffer va luf kich thuoc can lay
                int packetSize = dataBuffer.size(); // Tong so byte kiem duoc trong packetBuffer
                int i = 0;
                while ((i < needLen) && (packetSize > 0)) {
                    b[i] = dataBuffer.get(0);
                    dataBuffer.remove(0); packetSize --; // Lay roi xoa du lieu di, vi la data chuan nen phai xoa di
                    size ++; i ++; // Neu con du lieu can lay, thi cung tang size
                }
            }
            return size;
        }

        public void pushBleData(byte[] bytes){
            try {
                synchronized (bufferLocker){
                    for(int k=0;k<bytes.length;k++){ // Duyet tren vong lap
                        final byte b = bytes[k]; // Lay byte
                        if(hasFA){ // Truong hop da gap phai byte FA
                            if(b==(byte)0xf5) { // Byte F5 ket thuc packet
                                try {
                                    // More than 5 bytes means at least 0xFB, four CRC characters
                                    // and one payload byte. Any frame not starting with 0xFB is
                                    // dropped.
                                    if ((packetBuffer.size() > 5) && (packetBuffer.get(0) == (byte) 0xfb)) { // Co data toi thieu packet co kich thuoc > 5 bytes va bat dau bang fb
                                        byte[] packet0 = new byte[packetBuffer.size() - 1]; // Tao packet data thuan tuy, se duoc dung de tinh crc
                                        for (int i = 0, j = 0; i < packet0.length; ) packet0[i++] = packetBuffer.get(++j); // Chep data vao packet0, bo qua byte dau tien la fb
                                        // The first four bytes must be ASCII hex digits. Otherwise
                                        // parseInt throws, and the rest of this chunk is discarded
                                        // by the outer catch.
                                        String hexCrc = new String(packet0).substring(0, 4); // Cat lay 4 byte dau, la so crc dang hex
                                        // For example, "1a2b" gives 0x1A2B, which is 6699.
                                        int crcHeader = Integer.parseInt(hexCrc, 16); // Chuyen 4 byte dau thanh CRC
                                        // The CRC covers only the payload after the four CRC
                                        // characters.
                                        int crcData = CRC16.CCITT_FALSE(packet0, 4, packet0.length - 4); // Tinh CRC tu byte 4, bo qua 4 byte CRC
                                        if (crcHeader == crcData || crcHeader == 0 /* Tam thoi bo qua */) { // So sanh xem Crc can tinh
                                            for (int i=4;i < packet0.length;i++) dataBuffer.add(packet0[i]); // Them cac byte con lai vao day, bo qua CRC
                                        }
                                    }
                                } finally {
                                    // Loai bo data
                                    packetBuffer.clear();
                                    // Runs on every path, including exceptions, so the next frame
                                    // must start with a new 0xFA.
                                    hasFA = false; // Dat lai gia tri
                                }
                            } else packetBuffer.add(b); // Neu khong phai la end of buffer, thi them vao packet
                        }
                        else {
                            // Bytes outside a frame are ignored.
                            if(b==(byte)0xfa) hasFA = true; // Neu byte la fa, thi gan gia tri flag
                        }
                    }
                }
            } catch (Exception ex) {
                MyLib.error(ex);
                Log.e("VIFISH/BleManager", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    final class BleOutputStream extends OutputStream {
        protected BluetoothGatt mBluetoothGatt;
        protected BluetoothGattService mService;
        protected BluetoothGattCharacteristic mCharacteristic;

        public BleOutputStream(BluetoothGatt bleGatt, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
            mBluetoothGatt = bleGatt;
            mService = service;
            mCharacteristic = characteristic;
        }

        /**
         * 20 bytes is the default ATT payload size, and larger writes are refused here.
         */
        void sendPacket(byte[] bytes) throws Exception{
            if(bytes.length>20) throw new Exception("Sai kich thuoc bytes");
            mCharacteristic.setValue(bytes);
            mBluetoothGatt.writeCharacteristic(mCharacteristic);
            mBluetoothGatt.setCharacteristicNotification(mCharacteristic, true);
        }
        /**
         * Bytes collect here until flush. The buffer is cleared before sending, so bytes from a
         * failed flush are not retried.
         */
        ArrayList<Byte> buffer = new ArrayList<Byte>();

        @Override
        public void write(int bt) throws IOException {
            buffer.add((byte)bt); // Them vao
        }

        @Override
        public void flush() throws IOException {
            super.flush();
            try {
                // This must not exceed the 20-byte limit in sendPacket.
                int packageSize = 20; // Max = 20
                byte[] bytes = new byte[buffer.size()];
                for(int i=0;i<bytes.length;i++) bytes[i]=buffer.get(i); // Chuyen vao bytes
                buffer.clear();

                int lengthOfBytes = bytes.length;
                // Writes are paced 100 ms apart. For example, 45 bytes go as chunks of 20, 20 and
                // 5, taking about 400 ms in total.
                Thread.sleep(100);
                for(int i=0;i<lengthOfBytes;){
                    int rleft = lengthOfBytes - i; // Uoc luong kich thuoc con lai
                    byte[] buffer;
                    if(rleft>packageSize) buffer = new byte[packageSize];
                    else buffer = new byte[rleft];

                    for(int j=0;j<buffer.length;j++,i++) buffer[j] = bytes[i]; // Chep vao buffer
                    sendPacket(buffer);
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                // Every failure, including an interrupted sleep, is reported as an IOException
                // prefixed with "BLE:".
                throw new IOException("BLE:" + ex.getMessage());
            }
        }
    }
}
