package com.saltosystems.justinmobile.sdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import app.hce.HceManager;
import justin.ble.BackendState;
import justin.ble.Connection;
import justin.ble.Iso7816Layer;
import justin.ble.StackLayer;
import justin.ble.StackVersionDetector;
import justin.ble.TransportType;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Hands each APDU a reader sends to the stack the reader selected. Open, since an app declares its
 * own subclass of it.
 */
public class JustinHceService extends HostApduService {
    private final Logger log = LoggerFactory.getLogger(JustinHceService.class);

    // The layer of the current session, made by the SELECT that started it.
    private StackLayer layer;

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // While the HCE transport is off every APDU gets the error status.
        if (!BackendState.Companion.isEnabled(TransportType.HCE)) {
            log.info("HCE is disabled, answering error status");
            return Iso7816Layer.Companion.getErrorStatus();
        }

        // A SELECT (CLA 0x00, INS 0xA4) picks the stack and starts a new session.
        if (commandApdu.length >= 2 && commandApdu[0] == (byte) 0x00 && commandApdu[1] == (byte) 0xA4) {
            Connection connection = new StackVersionDetector().detectStackVersion(commandApdu);
            if (connection == Connection.STACK_UNKNOWN) {
                log.error("Unknown stack selected, answering error status");
                return Iso7816Layer.Companion.getErrorStatus();
            }
            try {
                layer = new Iso7816Layer(connection);
            } catch (Exception e) {
                // Without a key retriever (HceManager not started) the layer cannot be made.
                log.error("Cannot create the ISO-7816-4 layer: ", e);
                layer = null;
                return Iso7816Layer.Companion.getErrorStatus();
            }
            // The session is marked busy only once a layer exists, so a failed SELECT leaves the
            // flag unchanged.
            HceManager.Companion.setBusy(true);
            // 90 00 is the ISO 7816 success status word answering the SELECT.
            return new byte[]{(byte) 0x90, (byte) 0x00};
        }

        // Any other APDU belongs to the session; without one it gets the error status.
        StackLayer current = layer;
        if (current == null) {
            log.error("No stack selected, answering error status");
            return Iso7816Layer.Companion.getErrorStatus();
        }
        return current.processInput(commandApdu);
    }

    @Override
    public void onDeactivated(int reason) {
        log.info("HCE deactivated, reason: " + reason);
        StackLayer current = layer;
        // Cleared first, so this layer is reset and cleaned up only once.
        layer = null;
        if (current != null) {
            // reset reports the session's result to the app before the stack is released.
            current.reset();
            current.cleanUp();
        }
        // The busy flag is cleared even when no session was ever selected.
        HceManager.Companion.setBusy(false);
    }
}
