/*
 * Parses an operation result. The first byte is a status, and the bytes after it are decoded as
 * tag-length-value frames in which tag 1 holds data and tag 2 holds audit data. toAuditTrail packs
 * both into a Base64 JSON document and returns it with the status.
 */
package justin.ble;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

import keys.AuditTrail;
import logging.Logger;
import logging.LoggerFactory;

public final class OperationReport {

    private final byte[] rawData;

    private byte status;
    private byte[] data;
    private byte[] auditData;

    public final byte[] getRawData() {
        return rawData;
    }

    private final Logger logger = LoggerFactory.getLogger(OperationReport.class);

    public OperationReport(final byte[] rawData)  {

        // Inputs shorter than four bytes keep only the status and store a two-byte form: empty
        // input gives {0, 0}, {5, 9, 9} gives {5, 0}, and no frames are read.
        if (rawData.length == 0) {
            status = (byte) 0;
            this.rawData = new byte[]{0, 0};
        }else if (rawData.length < 4) {
            status = rawData[0];
            this.rawData = new byte[]{status , 0};
        } else {
            this.rawData = rawData;
            status = rawData[0];
            byte[] temp = new byte[rawData.length - 1];
            System.arraycopy(rawData, 1, temp, 0, temp.length);

            // Both optional arguments take their default values
            final List<Tlv> frames = FrameCodecKt.decodeFrames( temp, 0 , 0 );
            for (Tlv frame : frames ) {
                // A repeated tag overwrites the earlier value, so the last frame wins.
                if (frame.getTag() == 0x01) {
                    data = frame.getValue();
                } else if (frame.getTag() == 0x02) {
                    auditData = frame.getValue();
                }
            }
        }
    }

    private byte[] buildPayload() {

        byte[] result = null;
        // Both parts are required; the audit bytes come first in the payload.
        if (auditData != null && data != null) {
            result = ByteUtilsKt.concat( auditData, data);
        }
        return result;
    }


    public final AuditTrail toAuditTrail() {

        String auditTrail = null;
        try {
            final byte[] payload = buildPayload();
            if (payload != null) {
                JSONObject json = new JSONObject();
                json.put("data", Base64.encodeToString(payload, Base64.NO_WRAP));
                json.put("version", "v1");
                final String jsonStr = json.toString();
                byte[] jsonBytes = jsonStr.getBytes(StandardCharsets.UTF_8);
                // The trail is Base64 of the UTF-8 JSON text, whose data field is itself Base64 of
                // the payload; a missing part or a JSON error leaves it null, and the status is
                // still returned.
                auditTrail = Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            logger.error("Error parsing audit trail information");
        }

        return new AuditTrail(status, auditTrail);
    }

    public static final Companion Companion = new Companion();
    public static final class Companion {
       private Companion(){

       }
    }
}
