/*
 * Holds one tag-length-value item: tag class, primitive or constructed encoding, numeric tag and
 * value bytes. The two-argument form defaults to a private primitive item, which is the form
 * TagCodec uses for all its records. The length is the value array's length.
 */
package justin.ble;

import kotlin.jvm.internal.Intrinsics;

public final class Tlv {
    private final Asn1TagClass tlvClass;
    private final EncodingType contentType;
    private final long tag;
    private final byte[] value;

    public Tlv(long tag, byte[] value) {
        this(Asn1TagClass.Private, EncodingType.Primitive, tag, value);
    }

    public Tlv(Asn1TagClass tlvClass, EncodingType contentType, long tag, byte[] value) {
        Intrinsics.checkNotNullParameter(tlvClass, "tlvClass");
        Intrinsics.checkNotNullParameter(contentType, "contentType");
        Intrinsics.checkNotNullParameter(value, "value");
        this.tlvClass = tlvClass;
        this.contentType = contentType;
        this.tag = tag;
        // The array is stored and returned without a copy, so changes the caller makes later show
        // up in the value and the length.
        this.value = value;
    }

    public final int getLength() {
        return this.value.length;
    }

    public final long getTag() {
        return this.tag;
    }

    public final EncodingType getContentType() {
        return this.contentType;
    }

    public final Asn1TagClass getTlvClass() {
        return this.tlvClass;
    }

    public final byte[] getValue() {
        return this.value;
    }
}
