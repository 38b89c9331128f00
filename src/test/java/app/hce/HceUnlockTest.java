/*
 * Robolectric tests of the card emulation unlock. An NfcTerminal plays the door: its transport
 * hands each command APDU straight to a DoorHceService through processCommandApdu and keeps the
 * status words for the tests to check. When the service needs the key, it calls the retriever
 * lambda. The lambda records the request and either returns a key parsed from KEY or throws
 * retrieveError. Results reach the app callbacks, which log into told. HceManager keeps state
 * between tests, so setUp binds it again and resets its flags before building a fresh service.
 */
package app.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;

import com.saltosystems.justinmobile.sdk.hce.JustinHceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import devices.NfcTerminal;
import errors.BleException;
import justin.ble.ByteUtilsKt;
import justin.ble.HexStringsKt;
import justin.ble.TagId;
import keys.AuditTrail;
import keys.DigitalKey;
import model.DigitalKeyRetrieveParams;

@RunWith(RobolectricTestRunner.class)
public class HceUnlockTest {
    /** The app's own card emulation service, as it declares it in its manifest. */
    public static class DoorHceService extends JustinHceService {
    }

    /**
     * The terminal presents this lock id, and the retriever must be asked for it as the key id;
     * the same value is embedded in KEY.
     */
    private static final String LOCK_ID = "0011223344556677";
    private static final String DEVICE_ID = "A1A2A3A4";
    /**
     * Shared secret, handed to the terminal as bytes and also embedded in KEY.
     */
    private static final String SECRET = "00CF3BA3E3CC6CC2887CA4115725F521";
    private static final String SHORT_VALUE = "101112131415161718191A1B1C1D1E1F";
    /**
     * 300 bytes (600 hex characters). The first test writes it to tag 200, and KEY holds it as tag
     * 201 for the chunking test.
     */
    private static final String LONG_VALUE = repeat("5A", 300);
    /** Tags 0, 1, 2; tag 200 readable and writable (16 bytes); tag 201 readable (300 bytes). */
    private static final String KEY = "C00101" + "C108" + LOCK_ID + "C210" + SECRET
            + "C315" + "0C" + "DF814810" + SHORT_VALUE
            + "C3820133" + "04" + "DF8149" + "82012C" + LONG_VALUE;

    /**
     * Callback log in arrival order, as "updated <key id>", "received <result code>" or "error
     * <code>".
     */
    private final List<String> told = new ArrayList<>();
    /**
     * Stays null until the retriever runs, so a test can assert null to show that no key was asked
     * for.
     */
    private DigitalKeyRetrieveParams asked;
    private BleException retrieveError;
    private DigitalKey updatedKey;
    private AuditTrail auditTrail;
    private JustinHceService service;
    private NfcTerminal terminal;

    /**
     * Records the params before it throws, so a failed retrieval still lets the test check which
     * key id was asked for.
     */
    private final KeyRetriever retriever = params -> {
        asked = params;
        if (retrieveError != null) {
            throw retrieveError;
        }
        return new DigitalKey(KEY);
    };

    private final ResultWithKeyUpdateCallbacks app = new ResultWithKeyUpdateCallbacks() {
        @Override
        public void onKeyUpdated(DigitalKey digitalKey, DigitalKeyRetrieveParams params) {
            told.add("updated " + params.getKeyId());
            updatedKey = digitalKey;
        }

        @Override
        public void onKeyReceived(AuditTrail trail) {
            told.add("received " + trail.getResultCode());
            auditTrail = trail;
        }

        @Override
        public void onError(BleException exception) {
            told.add("error " + exception.getCode());
        }
    };

    private static String repeat(String hex, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(hex);
        }
        return sb.toString();
    }

    @Before
    public void setUp() {
        // HceManager keeps its instance and flags across tests: bind them afresh.
        HceManager.Companion.start(retriever, app, true);
        // A test that disables HCE would otherwise leave every later select answered with 0x6600.
        HceManager.Companion.enable();
        // Clears the busy flag that a test ending mid-exchange, after its select, would leave set.
        HceManager.Companion.setBusy(false);
        service = Robolectric.buildService(DoorHceService.class).create().get();
        // Uses the same lock id and secret as KEY; the null second argument is the extras Bundle
        // that processCommandApdu takes.
        terminal = new NfcTerminal(apdu -> service.processCommandApdu(apdu, null),
                LOCK_ID, DEVICE_ID, HexStringsKt.hexToBytes(SECRET));
    }

    /**
     * Simulates the reader leaving the field; the assertions on told and on the busy flag come
     * after it.
     */
    private void fieldLost() {
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
    }

    @Test
    public void terminalUnlocksAndTheAppGetsTheUpdatedKeyThenTheAuditTrail() {
        // Stack "0200" is accepted with 0x9000, and HceManager is then busy.
        assertEquals(0x9000, terminal.select("0200"));
        assertTrue(HceManager.Companion.isBusy());
        // OPEN returns result 0 once the retriever has supplied the key; it was asked with both
        // the lock id and the device id.
        assertEquals(0, terminal.open());
        assertEquals(LOCK_ID, asked.getKeyId());
        assertEquals(DEVICE_ID, asked.getDeviceId());
        terminal.openSession();
        // readTag answers with a result byte followed by the value: here 0, then the 16 bytes of
        // SHORT_VALUE.
        byte[] read = terminal.readTag(200);
        assertEquals(0, read[0]);
        assertEquals(SHORT_VALUE, ByteUtilsKt.bytesToHex(Arrays.copyOfRange(read, 1, read.length)));
        // The audit written to tag 11 is built from the value just read, with the result byte
        // stripped.
        assertEquals(0, terminal.writeTag(11, terminal.audit(Arrays.copyOfRange(read, 1, read.length))));
        // Replaces the 16-byte value of tag 200 with the 300-byte LONG_VALUE, which the updated
        // key must then carry.
        assertEquals(0, terminal.writeTag(200, HexStringsKt.hexToBytes(LONG_VALUE)));
        assertEquals(0, terminal.close(1));
        fieldLost();

        // The key update reaches the app before the audit trail, and the trail's result code is 1.
        assertEquals(Arrays.asList("updated " + LOCK_ID, "received 1"), told);
        assertEquals(LONG_VALUE, updatedKey.getTag(new TagId(new byte[]{(byte) 200})).getDataHex());
        // Tag 11 carries the audit, which arrives as the audit trail and is not kept in the
        // updated key.
        assertFalse(updatedKey.hasTag(new TagId(new byte[]{11})));
        assertNotNull(auditTrail.getAuditTrail());
        assertFalse(HceManager.Companion.isBusy());
    }

    @Test
    public void whileHceIsDisabledTheServiceAnswers6600() {
        // With HCE disabled, the select is refused with 0x6600 and the retriever is never reached.
        HceManager.Companion.disable();
        assertEquals(0x6600, terminal.select("0200"));
        assertNull(asked);
    }

    @Test
    public void anUnknownStackInTheSelectGetsTheErrorStatusAndNothingRuns() {
        // "0300" is not an accepted stack: the select gets 0x6600 and the service does not become
        // busy.
        assertEquals(0x6600, terminal.select("0300"));
        assertFalse(HceManager.Companion.isBusy());
        try {
            // The terminal is expected to throw IllegalStateException here, and its last recorded
            // status word is again 0x6600.
            terminal.open();
            fail("OPEN went through without a stack");
        } catch (IllegalStateException expected) {
            assertEquals(0x6600, (int) terminal.statusWords.get(terminal.statusWords.size() - 1));
        }
        fieldLost();
        assertNull(asked);
        assertTrue(told.isEmpty());
    }

    @Test
    public void whenTheKeyRetrieverThrowsOpenAndCloseAnswerNotFoundAndTheAppIsToldNothing() {
        // The retriever throws with code 404. The select with stack "0100" still succeeds, but
        // both OPEN and CLOSE then return result 2.
        retrieveError = new BleException(404);
        assertEquals(0x9000, terminal.select("0100"));
        assertEquals(2, terminal.open());
        assertEquals(LOCK_ID, asked.getKeyId());
        assertEquals(2, terminal.close(1));
        fieldLost();
        // The failed retrieval never reaches the app, not even through onError.
        assertTrue(told.isEmpty());
    }

    @Test
    public void anAnswerLongerThanLeComesBackInGetResponseChunks() {
        assertEquals(0x9000, terminal.select("0200"));
        assertEquals(0, terminal.open());
        terminal.openSession();
        byte[] read = terminal.readTag(201);
        assertEquals(0, read[0]);
        assertEquals(LONG_VALUE, ByteUtilsKt.bytesToHex(Arrays.copyOfRange(read, 1, read.length)));
        // The answer is the channel byte and 304 ciphered bytes (result, value, CRC, padding);
        // the card sends 196 of them, then says 109 (0x6D) are left.
        List<Integer> words = terminal.statusWords;
        // A first byte of 0x61 with low byte 0x6D tells the terminal that 109 bytes remain. 196
        // plus 109 makes the 305 bytes of the answer, and the final chunk ends with 0x9000.
        assertEquals(Arrays.asList(0x616D, 0x9000), words.subList(words.size() - 2, words.size()));
    }

    @Test
    public void checkHceSupportThrows503WithoutTheHceFeature() {
        // Turning off the host card emulation feature makes checkHceSupport throw BleException
        // with code 503.
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
        try {
            HceManager.Companion.checkHceSupport(context);
            fail("no error without HCE");
        } catch (BleException e) {
            assertEquals(503, e.getCode());
        }
    }

    @Test
    public void thePreferredServiceIsSetWhileTheActivityIsResumed() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        // The application keeps its lifecycle callbacks in this private field, so its size shows
        // how many callbacks setPreferredService registered.
        List<?> registered = ReflectionHelpers.getField(context, "mActivityLifecycleCallbacks");
        int before = registered.size();
        HceManager.Companion.setPreferredService(activity, DoorHceService.class);
        // A second call for the same activity adds no further callback.
        HceManager.Companion.setPreferredService(activity, DoorHceService.class);
        assertEquals(before + 1, registered.size());

        controller.start().resume();
        // While the activity is resumed, the preferred service is the app's DoorHceService;
        // pausing the activity unsets it.
        assertEquals(new ComponentName(activity, DoorHceService.class), ShadowCardEmulation.getPreferredService());
        controller.pause();
        assertNull(ShadowCardEmulation.getPreferredService());
    }
}
