/*
 * Drives ST6100BluetoothController end to end against the ST6100Terminal stub over a shadowed BLE
 * socket, then checks how its read thread ends. Commands queued with sendCommand before start are
 * written in order once it starts: "vfms " goes before plain commands, and AT commands between
 * question marks go out as they are. Each terminal answer returns through CommandEvent as an event
 * named by its command. The second test feeds an empty stream, so end of input stops readThread
 * and calls onBreakConnection.
 */
package it.evrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import it.evrevo.ST6100BluetoothController.ST6100ControllerCommandEvent;
import it.evrevo.ST6100BluetoothController.ST6100ControllerCommandResultEnum;
import terminal.ST6100Terminal;

@RunWith(RobolectricTestRunner.class)
public class ST6100BluetoothControllerTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times 100 ms, about 30 s, and the final assert fails the test on
        // timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static ST6100ControllerCommandEvent event(List<ST6100ControllerCommandEvent> events, String command) {
        // orElseThrow fails the test when no event has that command.
        return events.stream().filter(e -> e.getCommand().equals(command)).findFirst().orElseThrow();
    }

    @Test
    public void commandsReachTerminalAndAnswersComeBackAsEvents() throws Exception {
        ST6100Terminal terminal = new ST6100Terminal("01000123TST");
        // A log of terminal lines: file bytes, not answers.
        terminal.files.put("log.txt", "vfms gps 1.0,2.0\rline two".getBytes());
        // The terminal becomes the GATT callback and so receives every chunk the socket writes;
        // attach gives it the socket for its replies, and both must happen before any command.
        BluetootBleSocket socket = BluetootBleSocketTest.socketOver(terminal);
        terminal.attach(socket);

        ST6100BluetoothController controller =
                new ST6100BluetoothController(socket, socket.getInputStream(), socket.getOutputStream());
        List<ST6100ControllerCommandEvent> events = new CopyOnWriteArrayList<>();
        // The list is read here while events may be added from the controller's threads.
        controller.CommandEvent.add((sender, e) -> events.add(e));

        controller.sendCommand("info");
        // The same command queued twice is sent once: received holds a single "vfms info".
        controller.sendCommand("info");
        controller.sendCommand(ST6100BluetoothController.getDownloadFileCommand("log.txt"));
        controller.sendCommand("delete log.txt");
        controller.sendCommand("send msg1 hello sea");
        controller.sendCommand("?ATS88?");
        controller.start();
        assertTrue(controller.isConnectionDone());

        await(() -> terminal.received.contains("?ATS88?"));
        assertEquals(List.of("vfms info", "vfms file log.txt", "vfms delete log.txt", "vfms send msg1 hello sea", "?ATS88?"), terminal.received);
        ST6100ControllerCommandEvent info = event(events, "info");
        assertEquals(ST6100ControllerCommandResultEnum.Result, info.Result);
        // The terminal answers "vfms info 01000123TST files=1 outbox=0"; ResultData is what
        // follows the command word. files=1 because delete has not run yet.
        assertEquals("01000123TST files=1 outbox=0", info.ResultData);
        ST6100ControllerCommandEvent file = event(events, "file");
        assertEquals("log.txt", file.FileName);
        assertEquals("vfms gps 1.0,2.0\rline two", new String(file.FileData));
        // The file answer carries a byte count, and the data comes back whole even though it holds
        // its own \r and a "vfms gps" line, so no gps event arises.
        assertTrue(events.stream().noneMatch(e -> e.getCommand().equals("gps")));
        assertEquals("log.txt", event(events, "delete").ResultData);
        // The delete ran after the file was answered, leaving the terminal empty.
        assertTrue(terminal.files.isEmpty());
        ST6100ControllerCommandEvent send = event(events, "send");
        assertEquals(ST6100ControllerCommandResultEnum.Result, send.Result);
        assertEquals("msg1", send.FileName);
        // For send, the first word after the command becomes FileName and the rest becomes
        // ResultData.
        assertEquals("hello sea", send.ResultData);

        // Past the flush, the AT command is still in its 2 s wait: stop cuts it short.
        Thread.sleep(500);
        // stop must both fail the pending AT command and close the socket's GATT.
        controller.stop();
        await(() -> events.stream().anyMatch(e -> e.getCommand().equals("?ATS88?")));
        assertEquals(ST6100ControllerCommandResultEnum.Failed, event(events, "?ATS88?").Result);
        assertTrue(Shadows.shadowOf(socket.mBluetoothGatt).isClosed());
    }

    @Test
    public void endOfStreamEndsReadingAndReportsBrokenConnection() throws Exception {
        CountDownLatch broken = new CountDownLatch(1);
        // An empty input stream ends at the first read.
        ST6100BluetoothController controller = new ST6100BluetoothController(
                () -> {}, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()) {
            @Override
            public void onBreakConnection() {
                broken.countDown();
            }
        };
        controller.start();
        assertTrue(broken.await(5, TimeUnit.SECONDS));
        // The read thread must exit at end of stream rather than keep looping.
        controller.readThread.join(5000);
        assertFalse(controller.readThread.isAlive());
        controller.stop();
    }
}
