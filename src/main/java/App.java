/*
 * Parses the command line into exactly one command plus pathname and flag settings, then shows
 * help or version text or generates a Nested List File (NLF) and derives an output file and,
 * optionally, an XML file from it. main gets the singleton and passes control to init, which reads
 * the debug property, loads the build properties and walks the parsed options before dispatching.
 * The pathname fields set during parsing are read later by onGenerate, and titleShown is shared by
 * showTitle and the error path so the title line is printed at most once. Any AppException ends in
 * an error message on standard error and exit code 1, while a user cancellation still exits with
 * 0.
 */
import exception.AppException;
import exception.TaskCancelledException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.CalendarTime;
import util.CommandLine;
import util.NoYes;
import util.PropertyString;
import util.ResourceProperties;

class App {

    public static final String SHORT_NAME = "NlfExample";

    public static final String LONG_NAME = "Nested List File example";

    public static final String NAME_KEY = "nlfExample";

    private static final String DEBUG_PROPERTY_KEY = "app.debug";

    private static final String VERSION_PROPERTY_KEY = "version";

    private static final String BUILD_PROPERTY_KEY = "build";

    private static final String RELEASE_PROPERTY_KEY = "release";

    private static final String BUILD_PROPERTIES_PATHNAME = "resources/build.properties";

    private static final String DEBUG_STR = " Debug";

    /**
     * Used in three places: printed by --help, passed to CommandLine, and attached as the suffix
     * of every UsageException so that usage errors end with this text.
     */
    private static final String USAGE_STR =
        "Usage: nlfExample [options] command\n\n"
      + "Commands:\n"
      + "  --generate\n"
      + "      Generate a Nested List File, output file and, optionally, an XML file.\n"
      + "  --help\n"
      + "      Display help information.\n"
      + "  --version\n"
      + "      Display version information.\n\n"
      + "Options:\n"
      + "  --nlf=pathname\n"
      + "      The pathname of the Nested List File (NLF) that will be generated.\n"
      + "      If no NLF pathname is specified, a temporary file is created for the NLF.\n"
      + "      The temporary file is deleted when the program terminates.\n"
      + "  --output=pathname\n"
      + "      The pathname of the output file.\n"
      + "      If no output pathname is specified, the output is written to standard\n"
      + "      output.\n"
      + "  --overwrite\n"
      + "      Overwrite an existing file without prompting.\n"
      + "  --verbose\n"
      + "      Write full information to standard output.\n"
      + "  --xml=pathname\n"
      + "      The pathname of the XML file that will be generated from the NLF.\n"
      + "      If no XML pathname is specified, no XML file is generated.\n\n"
      + "If an option takes an argument, the key and argument of the option may be\n"
      + "separated either by whitespace or by a single \"=\".";

    private static final String READING_STR = "Reading ";

    private static final String WRITING_STR = "Writing ";

    /**
     * Printed after the canonical pathname of an existing file, just before confirmAction asks for
     * R or Q.
     */
    private static final String REPLACE_STR = " already exists.\nDo you want to replace it?";

    private static final String REPLACE_PROMPT = "Replace or Quit (R/Q)";

    /**
     * Each command is recorded at most once, and init rejects a run with none or with more than
     * one.
     */
    private enum Command {
        GENERATE,
        HELP,
        VERSION
    }

    /**
     * Passed to System.exit through main, so a user cancellation also exits with SUCCESS.
     */
    private interface ExitCode {
        int SUCCESS = 0;
        int ERROR = 1;
    }

    /**
     * CONFLICTING_OPTION_ARGUMENTS is thrown with the option string as its single argument, which
     * fills the %1 placeholder.
     */
    private enum ErrorId
        implements AppException.Id
    {
        CONFLICTING_OPTION_ARGUMENTS("The %1 option was specified more than once with different arguments."),
        FAILED_TO_CREATE_TEMPORARY_FILE("Failed to create a temporary file."),
        NO_COMMAND("No command was specified."),
        MULTIPLE_COMMANDS("More than one command was specified.");


        private String message;

        private ErrorId(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Both the id constructors set the suffix to the usage text; the prefix is set only by the
     * element constructor and is otherwise null.
     */
    private static class UsageException
        extends AppException {

        private String prefix;

        private String suffix;

        private UsageException(ErrorId id) {
            super(id);
            suffix = USAGE_STR;
        }

        private UsageException(ErrorId id,
                               String... args) {
            super(id, args);
            suffix = USAGE_STR;
        }

        private UsageException(ErrorId id,
                               CommandLine.Element<Option> element) {
            this(id);
            // The prefix echoes the offending option string, a space and its value, followed by a
            // newline.
            prefix = element.getOptionString() + " " + element.getValue() + "\n";
        }

        @Override
        protected String getPrefix() {
            return prefix;
        }

        @Override
        protected String getSuffix() {
            return suffix;
        }
    }

    /**
     * hasArgument tells CommandLine whether the option takes a value; only NLF, OUTPUT and XML do,
     * and each takes a pathname.
     */
    private static enum Option
        implements CommandLine.Option<Option> {

        GENERATE("generate", false),
        HELP("help", false),
        NLF("nlf", true),
        OUTPUT("output", true),
        OVERWRITE("overwrite", false),
        VERBOSE("verbose", false),
        VERSION("version", false),
        XML("xml", true);

        private String name;

        private boolean hasArgument;

        private Option(String name,
                       boolean hasArgument) {
            this.name = name;
            this.hasArgument = hasArgument;
        }

        /**
         * Each constant returns itself, so init can switch directly on
         * element.getOption().getKey().
         */
        public Option getKey() {
            return this;
        }

        public String getName() {
            return name;
        }

        public boolean hasArgument() {
            return hasArgument;
        }
    }

    /**
     * Created on the first call to getInstance and then reused.
     */
    private static App instance;

    /**
     * Set by init when the app.debug system property is present at all, whatever its value; it
     * makes the version string end with " Debug".
     */
    private static boolean debug;

    /**
     * Loaded in init, which must run before getVersionString is called.
     */
    private ResourceProperties buildProperties;

    private boolean titleShown;

    /**
     * Stays null when the option is absent; repeating the option is accepted only with the same
     * parsed pathname.
     */
    private String nlfPathname;

    private String outPathname;

    private String xmlPathname;

    private App() {
    }

    /**
     * Returns the singleton application instance.
     *
     * @return The singleton application instance.
     */
    public static App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Returns the string representation of the application version.
     *
     * @return The string representation of the application version.
     */
    public String getVersionString() {
        // With no release key, the version is followed by a timestamp, e.g. version 1.0 gives "1.0
        // b" plus the date, '-' and the hours and minutes. A release value that is not yes,
        // including one NoYes.get does not recognise (null), appends the build property instead:
        // version 1.0 with build 42 gives "1.0 42". A yes release gives the version alone.
        StringBuilder builder = new StringBuilder(32);
        String versionStr = buildProperties.get(VERSION_PROPERTY_KEY);
        if (versionStr != null) {
            builder.append(versionStr);
        }

        String releaseStr = buildProperties.get(RELEASE_PROPERTY_KEY);
        if (releaseStr == null) {
            // The time is read once, so the date and the hours/minutes come from the same instant.
            long millis = System.currentTimeMillis();
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append('b');
            builder.append(CalendarTime.dateToString(millis));
            builder.append('-');
            builder.append(CalendarTime.hoursMinsToString(millis));
        } else {
            NoYes release = NoYes.get(releaseStr);
            if ((release == null) || !release.toBoolean()) {
                String buildStr = buildProperties.get(BUILD_PROPERTY_KEY);
                if (buildStr != null) {
                    if (builder.length() > 0) {
                        builder.append(' ');
                    }
                    builder.append(buildStr);
                }
            }
        }

        if (debug) {
            builder.append(DEBUG_STR);
        }

        return builder.toString();
    }

    /**
     * Run the application.
     *
     * @param arguments The command-line arguments.
     */
    public static void main(String[] arguments) {
        App app = getInstance();
        // The value init returns becomes the process exit status.
        System.exit(app.init(arguments));
    }

    private int init(String[] arguments) {
        int exitCode = ExitCode.SUCCESS;

        debug = (System.getProperty(DEBUG_PROPERTY_KEY) != null);
        buildProperties = new ResourceProperties(BUILD_PROPERTIES_PATHNAME, getClass());
        try {
            // A repeated command is skipped rather than added twice, so "--help --help" counts as
            // one command and does not raise MULTIPLE_COMMANDS.
            List<Command> commands = new ArrayList<>();
            boolean verbose = false;
            boolean overwrite = false;

            CommandLine<Option> options =
                new CommandLine<>(Option.class,
                                  true,
                                  USAGE_STR);
            for (CommandLine.Element<Option> element : options.parse(arguments)) {
                String value = element.getValue();
                switch (element.getOption().getKey()) {
                    case GENERATE:
                        if (!commands.contains(Command.GENERATE)) {
                            commands.add(Command.GENERATE);
                        }
                        break;
                    case HELP:
                        if (!commands.contains(Command.HELP)) {
                            commands.add(Command.HELP);
                        }
                        break;
                    case NLF:
                    {
                        String pathname = PropertyString.parsePathname(value);
                        // The comparison is made after parsing, so "--nlf a --nlf a" is accepted
                        // while "--nlf a --nlf b" throws.
                        if ((this.nlfPathname != null) && !this.nlfPathname.equals(pathname)) {
                            throw new UsageException(ErrorId.CONFLICTING_OPTION_ARGUMENTS,
                                                     element.getOptionString());
                        }
                        this.nlfPathname = pathname;
                        break;
                    }
                    case OUTPUT:
                    {
                        String pathname = PropertyString.parsePathname(value);
                        if ((this.outPathname != null) && !this.outPathname.equals(pathname)) {
                            throw new UsageException(ErrorId.CONFLICTING_OPTION_ARGUMENTS,
                                                     element.getOptionString());
                        }
                        this.outPathname = pathname;
                        break;
                    }
                    case OVERWRITE:
                        overwrite = true;
                        break;
                    case VERBOSE:
                        verbose = true;
                        break;
                    case VERSION:
                        if (!commands.contains(Command.VERSION)) {
                            commands.add(Command.VERSION);
                        }
                        break;
                    case XML:
                    {
                        String pathname = PropertyString.parsePathname(value);
                        if ((this.xmlPathname != null) && !this.xmlPathname.equals(pathname)) {
                            throw new UsageException(ErrorId.CONFLICTING_OPTION_ARGUMENTS,
                                                     element.getOptionString());
                        }
                        this.xmlPathname = pathname;
                        break;
                    }
                    default:
                        break;
                }
            }

            // These checks run only after every option has been read, so commands and options may
            // appear in any order.
            if (commands.isEmpty()) {
                throw new UsageException(ErrorId.NO_COMMAND);
            }
            if (commands.size() > 1) {
                throw new UsageException(ErrorId.MULTIPLE_COMMANDS);
            }

            switch (commands.get(0)) {
                case GENERATE:
                    // Without --verbose no title is printed; the usage text says output goes to
                    // standard output when --output is omitted.
                    if (verbose) {
                        showTitle();
                    }
                    onGenerate(overwrite, verbose);
                    break;
                case HELP:
                    showTitle();
                    System.out.println();
                    System.out.println(USAGE_STR);
                    break;
                case VERSION:
                    showTitle();
                    break;
            }
        } catch (TaskCancelledException e) {
            // The exit code is SUCCESS when cancelled by the user.
        } catch (AppException e) {
            // Errors are identified by name and version on standard error; this path does not set
            // titleShown, but no title follows it.
            if (!titleShown) {
                System.err.println(SHORT_NAME + " " + getVersionString());
            }
            System.err.println(e);
            exitCode = ExitCode.ERROR;
        }
        return exitCode;
    }

    /**
     * If not already shown, show the application title in the format
     * "<short name> <version>".
     */
    private void showTitle() {
        // The flag keeps the title from appearing twice when verbose output and error reporting
        // both try to show it.
        if (!titleShown) {
            System.out.println(SHORT_NAME + " " + getVersionString());
            titleShown = true;
        }
    }

    /**
     * Prompts the user to confirm or cancel an action.
     */
    private void confirmAction(String prompt,
                               char yesValue,
                               char quitValue)
        throws TaskCancelledException {

        // Loops until the user answers yes or quit. End of input counts as quit, as no answer can
        // follow. Any other character, or an IOException, leads to a new prompt.
        boolean done = false;
        do {
            try {
                // Bytes already waiting, such as the newline left after a previous answer, are
                // consumed one per pass before prompting again, so they are not read as a new
                // answer.
                if (System.in.available() > 0) {
                    System.in.read();
                } else {
                    System.out.print(prompt + " ? ");
                    int response = System.in.read();
                    // Matching is case-insensitive, so 'r' and 'R' both accept and 'q' or 'Q'
                    // cancels; read returns -1 at end of input.
                    if (Character.toUpperCase(response) == Character.toUpperCase(yesValue)) {
                        done = true;
                    } else if ((response < 0)
                               || Character.toUpperCase(response) == Character.toUpperCase(quitValue)) {
                        throw new TaskCancelledException();
                    }
                }
            } catch (IOException e) {
                // Ignore the exception.
            }
        } while (!done);
    }

    /**
     * Generate a Nested List File, output file and, optionally, an XML file.
     */
    private void onGenerate(boolean overwrite,
                            boolean verbose)
        throws AppException {

        // Declared outside the try so the finally block can delete a temporary NLF even when a
        // later step throws or the user cancels.
        File nlfFile = null;
        boolean tempFile = false;
        try {
            if (nlfPathname == null) {
                try {
                    // A null suffix makes File.createTempFile use ".tmp"; the file is created in
                    // the default temporary directory.
                    nlfFile = File.createTempFile(AppConstants.TEMP_FILE_PREFIX, null);
                    tempFile = true;
                } catch (Exception e) {
                    throw new AppException(ErrorId.FAILED_TO_CREATE_TEMPORARY_FILE,
                                           e);
                }
            } else {
                nlfFile = new File(nlfPathname);
            }

            File outFile = null;
            if (outPathname != null) {
                outFile = new File(outPathname);
                // Both overwrite checks run before anything is written, so answering Q leaves the
                // existing files untouched, and the TaskCancelledException reaches init through
                // the finally block.
                if (!overwrite && outFile.isFile()) {
                    System.out.println(Util.getPathname(outFile) + REPLACE_STR);
                    confirmAction(REPLACE_PROMPT, 'R', 'Q');
                }
            }

            File xmlFile = null;
            if (xmlPathname != null) {
                xmlFile = new File(xmlPathname);
                if (!overwrite && xmlFile.isFile()) {
                    System.out.println(Util.getPathname(xmlFile) + REPLACE_STR);
                    confirmAction(REPLACE_PROMPT, 'R', 'Q');
                }
            }

            // The NLF is written first and then read back; the null outFile and xmlFile cases
            // match the usage text's standard output and no XML file.
            NlfProcessor processor =
                new NlfProcessor(nlfFile);
            if (verbose) {
                System.out.println(WRITING_STR + Util.getPathname(nlfFile));
            }
            processor.write();
            if (verbose) {
                System.out.println(READING_STR + Util.getPathname(nlfFile));
            }
            processor.read(outFile, xmlFile);
        } finally {
            // Only a temporary NLF is deleted; an NLF named with --nlf is kept.
            if ((nlfFile != null) && tempFile) {
                nlfFile.delete();
            }
        }
    }
}
