/*
 * Writes the example NLF, then makes broken copies of it and checks that read rejects each one
 * with the expected message and writes no listing file. A wrong identifier gives the not-an-NLF
 * message and each other case the malformed message.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import exception.AppException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NlfProcessorTest {

    @TempDir
    Path dir;

    @Test
    void readRejectsFilesThatAreNotWellFormed()
        throws Exception {

        File nlfFile = dir.resolve("example.nlf").toFile();
        new NlfProcessor(nlfFile).write();
        byte[] valid = Files.readAllBytes(nlfFile.toPath());
        byte[] unknownKind = valid.clone();
        // Index 4 is the kind byte of the root list, just after the four-byte identifier.
        unknownKind[4] = 'X';
        // One extra byte after the root list is caught by the end-of-file check that follows
        // readElement.
        byte[] trailingByte = Arrays.copyOf(valid, valid.length + 1);
        // The root list holds only the 8-byte header of a chunk that claims 9 bytes more.
        byte[] childPastList = { 'N', 'L', 'F', 1, 'L', 0, 1, 'r', 0, 0, 0, 8, 'C', 0, 1, 'c',
                                 0, 0, 0, 9, '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        assertReadFails(nlfFile, "NLX\1".getBytes(), "is not a Nested List File.");
        // Dropping the last byte leaves the root list claiming one byte more than remains.
        for (byte[] content : List.of(Arrays.copyOf(valid, valid.length - 1), unknownKind,
                                      trailingByte, childPastList)) {
            assertReadFails(nlfFile, content, "is malformed.");
        }
    }

    private void assertReadFails(File nlfFile,
                                 byte[] content,
                                 String message)
        throws Exception {

        Files.write(nlfFile.toPath(), content);
        File outFile = dir.resolve("example.txt").toFile();
        AppException e = assertThrows(AppException.class,
                                      () -> new NlfProcessor(nlfFile).read(outFile, null));
        assertTrue(e.getMessage().endsWith(message), e.toString());
        // The listing is built only after the whole file is read, so a failed read leaves no
        // output file.
        assertFalse(outFile.exists());
    }
}
