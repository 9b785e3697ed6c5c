package exception;

/**
 * A checked exception whose message comes from an Id, with "%1", "%2", ... replaced by arguments.
 */
public class AppException
    extends Exception {

    /**
     * The identifier of an error, which supplies its message.
     */
    public interface Id {

        /**
         * Returns the message, which may hold the placeholders "%1", "%2", ...
         *
         * @return The message.
         */
        String getMessage();
    }

    /**
     * Creates an exception with the message of an Id.
     *
     * @param id   The identifier of the error.
     * @param args The replacements for "%1", "%2", ... in the message.
     */
    public AppException(Id id,
                        String... args) {
        this(id, null, args);
    }

    /**
     * Creates an exception with the message of an Id and a cause.
     *
     * @param id    The identifier of the error.
     * @param cause The cause, or null.
     * @param args  The replacements for "%1", "%2", ... in the message.
     */
    public AppException(Id id,
                        Throwable cause,
                        String... args) {
        super(formatMessage(id.getMessage(), args), cause);
    }

    private static String formatMessage(String message,
                                        String... args) {
        // Replaced from the last so that "%1" does not match the start of "%10".
        for (int i = args.length; i > 0; i--) {
            message = message.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return message;
    }

    /**
     * Returns the text shown before the message, ending with a line break, or null.
     *
     * @return The prefix, or null.
     */
    protected String getPrefix() {
        return null;
    }

    /**
     * Returns the text shown after the message and a blank line, or null.
     *
     * @return The suffix, or null.
     */
    protected String getSuffix() {
        return null;
    }

    /**
     * Returns the prefix, the message, the cause in parentheses and the suffix, each present one
     * on its own line.
     *
     * @return The string representation of this exception.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        if (getPrefix() != null) {
            builder.append(getPrefix());
        }
        builder.append(getMessage());
        if (getCause() != null) {
            builder.append("\n(").append(getCause()).append(')');
        }
        if (getSuffix() != null) {
            builder.append("\n\n").append(getSuffix());
        }
        return builder.toString();
    }
}
