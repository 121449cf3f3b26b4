package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The field head's standing.
 */
public enum FieldStatus {
    /**
     * Owns a field and works its plots.
     */
    SERVING,
    /**
     * No farm rail field was found.
     */
    NO_FIELD,
    /**
     * The rail component exceeds fieldMaxRails.
     */
    TOO_LARGE,
    /**
     * Another head already serves this field.
     */
    OTHER_HEAD;

    /**
     * Cached, since {@code values()} copies the array on every call.
     */
    private static final FieldStatus[] VALUES = values();

    public static FieldStatus byId(int id) {
        // Ids are ordinals, so reordering the constants changes what stored ids mean. Out-of-range
        // ids fall back to NO_FIELD.
        return id >= 0 && id < VALUES.length ? VALUES[id] : NO_FIELD;
    }
}
