/*
 * Holds one file entry: a tag identifier, its raw bytes, a list of permission flags and an enabled
 * flag. The array and list are stored and returned as given, with no copies. setRawData replaces
 * the bytes in place, which also changes later equals and hashCode results.
 */
package justin.ble;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class FileRecord {

    private final TagId identifier;

    private byte[] rawData;
    private final List<Permission> permissions ;
    private final boolean enabled;

    @SuppressWarnings("unchecked")
    public FileRecord(final TagId identifier , final byte[] rawData, final List<? extends Permission> permissions, final boolean enabled ) {
        this.identifier = identifier;
        this.rawData = rawData;
        // The unchecked cast lets a list of any Permission subtype be held as List<Permission>;
        // the caller's list itself is kept.
        this.permissions = (List<Permission>) permissions;
        this.enabled = enabled;
    }

    public final String getDataHex() {
        return ByteUtils.INSTANCE.toHexString(rawData);
    }

    public final void setRawData(byte[] data) {
        this.rawData = data;
    }

    public enum Permission {

        /**
         * Each permission is a distinct single bit, so a set of them fits in one byte; READABLE
         * and WRITABLE together give 0x04 | 0x08 = 0x0C.
         */
        WRITE_WITHOUT_SECURITY((byte) 0x20),
        READ_WITHOUT_SECURITY((byte) 0x10),
        WRITABLE((byte) 0x08),
        READABLE((byte) 0x04),
        REMOVE_IF_ABSENT((byte) 0x02),
        OVERWRITE_IF_PRESENT((byte) 0x01);
        private byte value;

        Permission(byte value) {
            this.value = value;
        }

        public final byte getValue() {
            return value;
        }
    }

    public final List<Permission> getPermissions() {
        return permissions;
    }

    public final TagId getIdentifier() {
        return identifier;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        if (!(o instanceof FileRecord)) {
            return false;
        }

        final FileRecord that = (FileRecord) o;
        // Identifiers are compared with != and so by reference, while the bytes are compared by
        // content.
        if( this.identifier != that.identifier ){
            return false;
        }

        if( !Arrays.equals(this.rawData, that.rawData)){
            return false;
        }

        // A null permission list equals only another null list.
        if( (this.permissions == null && that.permissions != null ) ||
                (this.permissions != null && that.permissions == null ) ) {
            return false;
        }

        if( this.permissions != null && that.permissions != null ){
            if( !CollectionUtils.INSTANCE.haveSameElements(this.permissions, that.permissions) ){
                return false;
            }
        }

        if( this.enabled != that.enabled ){
            return false;
        }

        return true;
    }

    public final byte[] getRawData(){
        return rawData;
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + Arrays.hashCode(rawData);
        // Hashes the permissions as a set, as equals compares them.
        result = 31 * result + (permissions != null ? new HashSet<>(permissions).hashCode() : 0);
        result = 31 * result + Boolean.hashCode(enabled);
        return result;
    }

    @Override
    public String toString() {

        final String dataStr =  ByteUtils.INSTANCE.toHexString(rawData);
        StringBuilder tempStr = new StringBuilder(identifier + "-" + dataStr );
        // Each permission is appended by name, giving for example "<identifier>-<hex> (READABLE)
        // (WRITABLE)".
        for( Permission permission : permissions ){
            tempStr.append(" (").append(permission.name()).append(")");
        }
        return tempStr.toString();
    }
}
