package util;

/**
 * A boolean value with the keys "no" and "yes".
 */
public enum NoYes {
    NO("no"),
    YES("yes");

    private String key;

    private NoYes(String key) {
        this.key = key;
    }

    /**
     * Returns the constant with a key.
     *
     * @param key The key.
     * @return The constant whose key is key, or null if there is none.
     */
    public static NoYes get(String key) {
        for (NoYes value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the boolean value of this constant.
     *
     * @return true for YES, false for NO.
     */
    public boolean toBoolean() {
        return (this == YES);
    }
}
