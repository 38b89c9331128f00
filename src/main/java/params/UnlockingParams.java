/*
 * Immutable pair of unlocking mode and technology version; the private constructor means instances
 * come only from the nested Builder.
 */
package params;

import model.TechnologyVersion;

/**
 * How to unlock: the unlocking mode and the technology version the scan uses.
 */
public class UnlockingParams {
    private final UnlockingMode unlockingMode;
    private final TechnologyVersion scanParams;

    private UnlockingParams(UnlockingMode unlockingMode, TechnologyVersion scanParams) {
        this.unlockingMode = unlockingMode;
        this.scanParams = scanParams;
    }

    public UnlockingMode getUnlockingMode() {
        return unlockingMode;
    }

    public TechnologyVersion getScanParams() {
        return scanParams;
    }

    public static class Builder {
        /**
         * Defaults used when a setter is never called: new Builder().build() gives STANDARD_MODE
         * with V1.
         */
        private UnlockingMode mode = UnlockingMode.STANDARD_MODE;
        private TechnologyVersion version = TechnologyVersion.V1;

        /**
         * Setters return the builder for chaining and store whatever they are given, null
         * included, with no check.
         */
        public Builder mode(UnlockingMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder version(TechnologyVersion version) {
            this.version = version;
            return this;
        }

        public UnlockingParams build() {
            return new UnlockingParams(mode, version);
        }
    }
}
