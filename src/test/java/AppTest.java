/*
 * Drives App end to end through child processes. start builds the java command, and run collects
 * the exit code and both output streams after closing standard input. The tests check the title
 * and usage for --help and --version, and the exit code and standard error layout for bad
 * arguments. They also check the NLF, listing and XML files written by --generate, and the
 * replace-or-quit prompt for an existing output file.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Runs each job as a user does: App in its own JVM, as it calls System.exit.
 */
class AppTest {

    /**
     * The build stamp is eight digits and then four, the same shapes as the "yyyyMMdd" and "HHmm"
     * formats of CalendarTime.
     */
    private static final String TITLE_PATTERN = "NlfExample 1\\.0\\.0 b\\d{8}-\\d{4}";

    /**
     * The prompt ends without a line break, so the test that reads output one char at a time stops
     * on this exact text.
     */
    private static final String PROMPT_STR = "Replace or Quit (R/Q) ? ";

    @TempDir
    Path dir;

    /**
     * The child runs the java launcher of the running JVM with the test's class path, so it loads
     * the same App; jvmOptions go before the main class and arguments after it.
     */
    private static Process start(List<String> jvmOptions,
                                 String... arguments)
        throws Exception {

        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "App"));
        command.addAll(Arrays.asList(arguments));
        return new ProcessBuilder(command).start();
    }

    /** Returns the exit code, standard output and standard error; standard input is empty. */
    private static String[] run(List<String> jvmOptions,
                                String... arguments)
        throws Exception {

        Process process = start(jvmOptions, arguments);
        // Closing standard input at once gives the child an immediate end of input, so it never
        // waits on the keyboard.
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is kept as a string so that it fits in the same array as the two outputs.
        return new String[] { String.valueOf(process.waitFor()), out, err };
    }

    @Test
    void helpShowsTitleAndUsage()
        throws Exception {

        String[] result = run(List.of(), "--help");
        assertEquals("0", result[0]);
        // (?s) lets the final .* span lines, so only the start of the usage and the presence of
        // --xml=pathname are fixed.
        String usagePattern = "\\R\\RUsage: nlfExample (?s).*--xml=pathname.*";
        assertTrue(result[1].matches(TITLE_PATTERN + usagePattern), result[1]);
    }

    @Test
    void versionShowsBuildStampAndDebug()
        throws Exception {

        String[] result = run(List.of(), "--version");
        assertEquals("0", result[0]);
        assertTrue(result[1].matches(TITLE_PATTERN + "\\R"), result[1]);

        // With the system property app.debug set, the version line is expected to end in " Debug".
        result = run(List.of("-Dapp.debug"), "--version");
        assertTrue(result[1].matches(TITLE_PATTERN + " Debug\\R"), result[1]);
    }

    @Test
    void usageErrorsShowTitleMessageAndUsage()
        throws Exception {

        // Each case must exit with 1 and print nothing on standard output. On standard error it
        // must print the title, a one-line message ending in a full stop, a blank line and the
        // usage. The blank line is the one AppException.toString puts before a suffix such as the
        // usage of a UsageException.
        String[][] cases = {
            {},
            { "--help", "--version" },
            { "--nlf", "a", "--nlf", "b", "--generate" },
            { "--unknown", "--help" },
            { "--help=yes" },
            { "operand", "--help" },
            { "--generate", "--nlf" }
        };
        for (String[] arguments : cases) {
            String[] result = run(List.of(), arguments);
            assertEquals("1", result[0], Arrays.toString(arguments));
            assertEquals("", result[1]);
            assertTrue(result[2].matches(TITLE_PATTERN + "\\R[^\\n]+\\.\\R\\RUsage: (?s).*"),
                       result[2]);
        }
    }

    @Test
    void generateWritesNlfListingAndXml()
        throws Exception {

        // The --nlf value holds ${test.dir}, set here as a system property, so the file lands at
        // dir/example.nlf only if that reference is expanded.
        String[] result = run(List.of("-Dtest.dir=" + dir),
                              "--generate", "--nlf=${test.dir}/example.nlf", "--output",
                              dir.resolve("example.txt").toString(), "--xml",
                              dir.resolve("example.xml").toString(), "--overwrite");
        assertEquals("0", result[0], result[2]);
        assertEquals("", result[1]);

        byte[] nlf = Files.readAllBytes(dir.resolve("example.nlf"));
        // The first five bytes are the identifier "NLF", the version 1 and the kind byte of the
        // root list.
        assertArrayEquals(new byte[] { 'N', 'L', 'F', 1, 'L' }, Arrays.copyOf(nlf, 5));
        List<String> listing = Files.readAllLines(dir.resolve("example.txt"));
        assertTrue(listing.get(0).matches("list document \\(\\d+ bytes\\)"), listing.get(0));
        // 146 is the content of the items list: two item lists of 74 and 72 bytes. Each is an
        // 11-byte header (kind, two-byte length, "item", int length) plus its chunks. In the
        // first, the "name" chunk is 11 + 5 = 16 bytes and the 36-byte text chunk is 47, so the
        // list is 11 + 63 = 74.
        assertTrue(listing.contains("  list items (146 bytes)"), listing.toString());
        // Six spaces place the chunk three levels below the root, at two spaces per level.
        assertTrue(listing.contains("      chunk name (5 bytes): First"), listing.toString());

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(dir.resolve("example.xml").toFile());
        assertEquals("list", document.getDocumentElement().getTagName());
        // Chunks are returned in document order, so index 0 is the title and index 1 the first
        // name.
        assertEquals("First", document.getElementsByTagName("chunk").item(1).getTextContent());
    }

    @Test
    void generateWithoutFilesWritesListingToStandardOutput()
        throws Exception {

        // java.io.tmpdir points at the test directory, which must still be empty afterwards.
        String[] result = run(List.of("-Djava.io.tmpdir=" + dir), "--generate");
        assertEquals("0", result[0], result[2]);
        assertTrue(result[1].startsWith("list document ("), result[1]);
        // Four spaces put each item two levels under the document.
        assertTrue(result[1].contains("\n    list item ("), result[1]);
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void existingOutputFileIsReplacedOnlyWhenConfirmed()
        throws Exception {

        File outFile = dir.resolve("example.txt").toFile();
        Files.writeString(outFile.toPath(), "old");
        // End of input at the prompt quits.
        Process quit = start(List.of(), "--generate", "--output", outFile.toString());
        quit.getOutputStream().close();
        // The timed wait, then destroyForcibly, keeps a child that never exits from hanging the
        // test; exited must still be true.
        boolean exited = quit.waitFor(30, TimeUnit.SECONDS);
        quit.destroyForcibly();
        assertTrue(exited && quit.exitValue() == 0);
        assertEquals("old", Files.readString(outFile.toPath()));
        // Q must leave the old content and R must replace it; R comes last, so the file ends up
        // holding a fresh listing.
        for (String answer : new String[] { "Q", "R" }) {
            Process process = start(List.of(), "--generate", "--output", outFile.toString());
            // Input pending before the prompt is discarded, so the answer waits for the prompt.
            InputStream in = process.getInputStream();
            StringBuilder out = new StringBuilder();
            // A negative read means the child ended before it asked.
            while (!out.toString().endsWith(PROMPT_STR)) {
                int c = in.read();
                assertTrue(c >= 0, out.toString());
                out.append((char) c);
            }
            assertTrue(out.toString().startsWith(outFile.getCanonicalPath() + " already exists."));
            // Closing input after the answer ends the child's input, as in the quit case above.
            process.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            assertEquals(0, process.waitFor());
            String content = Files.readString(outFile.toPath());
            assertEquals(answer.equals("Q"), content.equals("old"), content);
        }
        assertTrue(Files.readString(outFile.toPath()).startsWith("list document ("));
    }
}
