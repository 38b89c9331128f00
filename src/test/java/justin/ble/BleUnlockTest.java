/*
 * Robolectric tests of the BLE unlock as an app drives it. Each test puts fake readers on the air
 * and starts an unlock through DoorUnlocker. It then idles the main looper for some seconds,
 * because the readers post their adverts and answers there; this lets the scan, the connection and
 * the exchange run. Recorder logs what the controller reports into events, and key records each
 * DigitalKeyRetrieveParams into asked. Before each test, playTheHost resets the process-wide
 * running flag, grants the Bluetooth permissions, enables the adapter and binds JustinBleService.
 */
package justin.ble;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import callbacks.ConnectionCallbacks;
import callbacks.ReportCallbacks;
import devices.LegacyReader;
import devices.SecureSessionReader;
import errors.BleException;
import keys.AuditTrail;
import keys.DigitalKey;
import model.DigitalKeyRetrieveParams;
import params.UnlockingParams;

@RunWith(RobolectricTestRunner.class)
public class BleUnlockTest {
    private static final String KEY_ID = "0102030405060708";
    private static final String SECRET = "00CF3BA3E3CC6CC2887CA4115725F521";
    /** Tags 0, 1 (the key id) and 2 (the secret), and tag 4 readable (0x04) in its tag 3 wrapper. */
    private static final String KEY = "C00101" + "C108" + KEY_ID + "C210" + SECRET + "C30351FDD5593D88";

    private Application app;
    /**
     * Callback log in arrival order, as "<recorder name> found", "<name> report <code>" (plus "
     * with audit" when a trail is present) or "<name> error <code>".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per key request, as "<key id> <device id>"; a null id prints as "null".
     */
    private final List<String> asked = new ArrayList<>();
    private AuditTrail report;

    /** The app's controller, as an app subclasses it. */
    static class DoorUnlocker extends BleUnlockController {
        DoorUnlocker(Context context) {
            super(context);
        }

        void unlock(DigitalKeyProvider provider, ReportCallbacks callbacks) {
            startUnlocking(provider, callbacks, new UnlockingParams.Builder().build());
        }
    }

    /**
     * Implements both callback interfaces; the name tells apart the two unlocks of the concurrency
     * test.
     */
    private final class Recorder implements ReportCallbacks, ConnectionCallbacks {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onDeviceFound() {
            events.add(name + " found");
        }

        @Override
        public void onReport(AuditTrail trail) {
            report = trail;
            events.add(name + " report " + trail.getResultCode() + (trail.getAuditTrail() != null ? " with audit" : ""));
        }

        @Override
        public void onError(BleException e) {
            events.add(name + " error " + e.getCode());
        }
    }

    @Before
    public void playTheHost() {
        app = RuntimeEnvironment.getApplication();
        // The running flag is process-wide, and Robolectric runs every test in one process.
        BackendState.Companion.setState(TransportType.BLE, false);
        // The controller's constructor throws 506 without BLUETOOTH_SCAN, so both permissions are
        // granted before each test.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        // Binding to JustinBleService now yields the service's own binder, so the controller talks
        // to a created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JustinBleService.class), service.onBind(null));
    }

    /**
     * Serves as the DigitalKeyProvider through a method reference; it records the request before
     * returning KEY.
     */
    private DigitalKey key(DigitalKeyRetrieveParams params) throws BleException {
        asked.add(params.getKeyId() + " " + params.getDeviceId());
        return new DigitalKey(KEY);
    }

    /**
     * A secure-session reader with the same key id and secret as KEY. A nearOnly reader is skipped
     * when heard too far away, as the path-loss test shows.
     */
    private static SecureSessionReader reader(String address, int pathLoss, boolean nearOnly) {
        return new SecureSessionReader(address, pathLoss, nearOnly, KEY_ID, HexStringsKt.hexToBytes(SECRET), 4);
    }

    private DoorUnlocker unlock(DigitalKeyProvider provider) {
        DoorUnlocker unlocker = new DoorUnlocker(app);
        unlocker.unlock(provider, new Recorder("app"));
        return unlocker;
    }

    /**
     * Advances the main looper's clock. Readers advertise every 100 ms and post their answers on
     * this looper, so nothing reaches the controller until it runs.
     */
    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void unlocksWithAReaderThatSpeaks0200() throws Exception {
        SecureSessionReader reader = reader("C0:FF:EE:00:00:01", 32, true);
        reader.advertise();

        unlock(this::key);
        run(2);

        assertEquals(List.of("app found", "app report 1 with audit"), events);
        // The provider receives the reader's address, without colons, as the device id.
        assertEquals(List.of(KEY_ID + " C0FFEE000001"), asked);
        assertArrayEquals(HexStringsKt.hexToBytes("A1B2C3"), reader.tagData);
        // The audit the reader wrote to tag 11: what it read (tag 2) and the key id it let in (tag 1).
        JSONObject audit = new JSONObject(new String(Base64.decode(report.getAuditTrail(), Base64.NO_WRAP)));
        assertEquals("A1B2C3" + KEY_ID, ByteUtilsKt.bytesToHex(Base64.decode(audit.getString("data"), Base64.NO_WRAP)));
    }

    @Test
    public void withoutScanPermissionTheControllerThrows506() {
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN);
        try {
            new DoorUnlocker(app);
            fail("no error");
        } catch (Exception e) {
            assertEquals(506, ((BleException) e).getCode());
        }
    }

    @Test
    public void withNoReaderAdvertisingTheScanEndsWith410() {
        unlock(this::key);
        // With no adverts, 11 seconds of idling are enough for the scan to end with 410 and no
        // found event.
        run(11);

        assertEquals(List.of("app error 410"), events);
    }

    @Test
    public void aProviderWithoutAKeyEndsWith402() {
        reader("C0:FF:EE:00:00:01", 32, true).advertise();

        // A provider that returns null instead of a key ends with 402 after the reader was found.
        unlock(params -> null);
        run(2);

        assertEquals(List.of("app found", "app error 402"), events);
    }

    @Test
    public void aReaderOnVersion0300EndsWith412() {
        SecureSessionReader reader = reader("C0:FF:EE:00:00:01", 32, true);
        // Version 0300 is refused with 412 before any key is asked for.
        reader.version = "0300";
        reader.advertise();

        unlock(this::key);
        run(2);

        assertEquals(List.of("app found", "app error 412"), events);
        assertEquals(List.of(), asked);
    }

    @Test
    public void aSecondUnlockWhileOneRunsIsAnswered401() {
        reader("C0:FF:EE:00:00:01", 32, true).advertise();

        DoorUnlocker unlocker = unlock(this::key);
        // The second call is refused with 401, logged ahead of the first unlock's events, and the
        // first unlock still completes.
        unlocker.unlock(this::key, new Recorder("second"));
        run(2);

        assertEquals(List.of("second error 401", "app found", "app report 1 with audit"), events);
    }

    @Test
    public void aWrongRotatedRandomIsRefused() {
        // rotated is overridden to return the random unchanged. The test requires only that the
        // unlock ends in some error after the reader was found.
        new SecureSessionReader("C0:FF:EE:00:00:01", 32, true, KEY_ID, HexStringsKt.hexToBytes(SECRET), 4) {
            @Override
            protected byte[] rotated(byte[] random) {
                return random;
            }
        }.advertise();

        unlock(this::key);
        run(2);

        assertEquals(2, events.size());
        assertEquals("app found", events.get(0));
        assertTrue(events.get(1).startsWith("app error"));
    }

    @Test
    public void theReaderWithTheLowerPathLossIsTakenAndAFarNearOnlyOneIgnored() {
        // With the reader's TX power of -10, path losses 51, 54 and 57 give RSSI -61, -64 and -67.
        // The near-only reader at 51 counts as too far and is never connected. Of the other two,
        // the lower loss, 54, wins.
        SecureSessionReader farNearOnly = reader("C0:FF:EE:00:00:01", 51, true);
        SecureSessionReader taken = reader("C0:FF:EE:00:00:02", 54, false);
        SecureSessionReader further = reader("C0:FF:EE:00:00:03", 57, false);
        farNearOnly.advertise();
        taken.advertise();
        further.advertise();

        unlock(this::key);
        run(8);

        assertEquals(List.of("app found", "app report 1 with audit"), events);
        assertEquals(List.of(0, 1, 0), List.of(farNearOnly.connections(), taken.connections(), further.connections()));
    }

    /**
     * The legacy reader's own audit value, 16 bytes long; it ends the audit data the app receives.
     */
    private static final String AUDIT = "00112233445566778899AABBCCDDEEFF";

    private static LegacyReader legacyReader(String secret) {
        LegacyReader reader = new LegacyReader("C0:FF:EE:00:00:01", 32, HexStringsKt.hexToBytes(secret),
                HexStringsKt.hexToBytes(AUDIT));
        reader.advertise();
        return reader;
    }

    /**
     * Unwraps the report as the first test does: Base64 JSON first, then its Base64 "data" field,
     * returned as hex.
     */
    private String auditData() throws Exception {
        JSONObject audit = new JSONObject(new String(Base64.decode(report.getAuditTrail(), Base64.NO_WRAP)));
        return ByteUtilsKt.bytesToHex(Base64.decode(audit.getString("data"), Base64.NO_WRAP));
    }

    @Test
    public void unlocksWithALegacyReader() throws Exception {
        LegacyReader reader = legacyReader(SECRET);

        unlock(this::key);
        run(2);

        assertEquals(List.of("app found", "app report 1 with audit"), events);
        // A legacy unlock asks for a key with both ids null.
        assertEquals(List.of("null null"), asked);
        assertEquals(KEY_ID, ByteUtilsKt.bytesToHex(reader.keyId));
        // The reader's audit (tag 1) after the first 13 bytes of its random (tag 2).
        assertEquals(26 + 32, auditData().length());
        assertTrue(auditData().endsWith(AUDIT));
    }

    @Test
    public void aLegacyReaderWithAnotherSecretRejects() {
        // A secret that differs in its first byte makes the reader reject. Result 2 then arrives
        // as a report with audit, not as an error.
        legacyReader("FF0102030405060708090A0B0C0D0E0F");

        unlock(this::key);
        run(2);

        assertEquals(List.of("app found", "app report 2 with audit"), events);
    }

    @Test
    public void aLegacyResultTheLibraryDoesNotKnowEndsWithItsCode() {
        // A result code the library does not know, 0x07, is passed to onError as error 7.
        legacyReader(SECRET).result = 0x07;

        unlock(this::key);
        run(2);

        assertEquals(List.of("app found", "app error 7"), events);
    }

    @Test
    public void aLegacyReaderAnnouncing0200IsHandedToTheSecureSession() {
        // announcing0200 returns a SecureSessionReader; the unlock completes as it does with
        // reader() and reads the same tag data.
        SecureSessionReader reader = LegacyReader.announcing0200("C0:FF:EE:00:00:01", 32, KEY_ID,
                HexStringsKt.hexToBytes(SECRET), 4);
        reader.advertise();

        unlock(this::key);
        run(2);

        assertEquals(List.of("app found", "app report 1 with audit"), events);
        assertArrayEquals(HexStringsKt.hexToBytes("A1B2C3"), reader.tagData);
    }
}
