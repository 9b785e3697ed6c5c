package util;

import exception.AppException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parser of command-line arguments of the form "--name", "--name=value" and "--name value".
 *
 * @param <E> The enum of the options.
 */
public class CommandLine<E extends Enum<E> & CommandLine.Option<E>> {

    private static final String OPTION_PREFIX = "--";

    private static final char VALUE_SEPARATOR = '=';

    private enum ErrorId
        implements AppException.Id
    {
        UNKNOWN_OPTION("The option %1 is not recognised."),
        NO_OPTION_ARGUMENT("The %1 option requires an argument."),
        UNEXPECTED_OPTION_ARGUMENT("The %1 option does not take an argument."),
        NOT_AN_OPTION("The argument \"%1\" is not an option.");

        private String message;

        private ErrorId(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * An option that may appear on the command line.
     *
     * @param <E> The enum of the options.
     */
    public interface Option<E> {

        /**
         * Returns the key by which the option is identified.
         *
         * @return The key of the option.
         */
        E getKey();

        /**
         * Returns the name of the option, which is typed after "--".
         *
         * @return The name of the option.
         */
        String getName();

        /**
         * Returns whether the option takes an argument.
         *
         * @return true if the option takes an argument.
         */
        boolean hasArgument();
    }

    /**
     * An option or non-option argument, as parsed from the command line.
     *
     * @param <E> The enum of the options.
     */
    public static class Element<E> {

        private E option;

        private String optionString;

        private String value;

        private Element(E option,
                        String optionString,
                        String value) {
            this.option = option;
            this.optionString = optionString;
            this.value = value;
        }

        /**
         * Returns the option.
         *
         * @return The option, or null for a non-option argument.
         */
        public E getOption() {
            return option;
        }

        /**
         * Returns the option as typed, without its argument.
         *
         * @return The option as typed, or null for a non-option argument.
         */
        public String getOptionString() {
            return optionString;
        }

        /**
         * Returns the argument of the option, or the non-option argument.
         *
         * @return The value, or null for an option that takes no argument.
         */
        public String getValue() {
            return value;
        }
    }

    private Class<E> optionClass;

    private boolean optionsOnly;

    private String usageStr;

    /**
     * Creates a parser.
     *
     * @param optionClass The enum of the options.
     * @param optionsOnly If true, every argument must be an option.
     * @param usageStr    The usage, shown after an error.
     */
    public CommandLine(Class<E> optionClass,
                       boolean optionsOnly,
                       String usageStr) {
        this.optionClass = optionClass;
        this.optionsOnly = optionsOnly;
        this.usageStr = usageStr;
    }

    /**
     * Parses command-line arguments.
     *
     * @param arguments The command-line arguments.
     * @return The options and non-option arguments, in the order in which they were given.
     * @throws AppException If an argument is not valid. The usage follows the message.
     */
    public List<Element<E>> parse(String[] arguments)
        throws AppException {

        List<Element<E>> elements = new ArrayList<>();
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            if (!argument.startsWith(OPTION_PREFIX)) {
                if (optionsOnly) {
                    throw new UsageException(ErrorId.NOT_AN_OPTION, argument, usageStr);
                }
                elements.add(new Element<>(null, null, argument));
                continue;
            }

            int index = argument.indexOf(VALUE_SEPARATOR);
            String optionString = (index < 0) ? argument : argument.substring(0, index);
            String value = (index < 0) ? null : argument.substring(index + 1);
            E option = findOption(optionString.substring(OPTION_PREFIX.length()));
            if (option == null) {
                throw new UsageException(ErrorId.UNKNOWN_OPTION, optionString, usageStr);
            }
            if (!option.hasArgument()) {
                if (value != null) {
                    throw new UsageException(ErrorId.UNEXPECTED_OPTION_ARGUMENT, optionString,
                                             usageStr);
                }
            } else if (value == null) {
                // The argument is the next command-line argument, as there is no "=".
                if (++i >= arguments.length) {
                    throw new UsageException(ErrorId.NO_OPTION_ARGUMENT, optionString, usageStr);
                }
                value = arguments[i];
            }
            elements.add(new Element<>(option, optionString, value));
        }
        return elements;
    }

    private E findOption(String name) {
        for (E option : optionClass.getEnumConstants()) {
            if (option.getName().equals(name)) {
                return option;
            }
        }
        return null;
    }

    /**
     * An error in the arguments, which the usage follows so that the user sees what may be typed.
     */
    private static class UsageException
        extends AppException {

        private String usageStr;

        private UsageException(ErrorId id,
                               String argument,
                               String usageStr) {
            super(id, argument);
            this.usageStr = usageStr;
        }

        @Override
        protected String getSuffix() {
            return usageStr;
        }
    }
}
