/*
 * Checks MyLib's logging through Robolectric's ShadowLog: messages go under "VIFISH/" plus the
 * given tag, debug logs at WARN and drops a null message, and error logs the exception's message
 * at ERROR.
 */
package it.evrevo;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLibTest {

    @Test
    public void logsUnderVifishTagAndSkipsNull() {
        MyLib.debug("BLE", "connected");
        MyLib.debug("BLE", null);
        MyLib.error("BLE", new Exception("lost"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VIFISH/BLE");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("connected", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("lost", logs.get(1).msg);
    }
}
