import exception.AppException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an example Nested List File (NLF), reads it back, and writes what was read as a text
 * listing and, optionally, as XML.
 * <p>
 * An NLF is the identifier "NLF" and a version byte, then the root list. An element is a kind
 * byte, its id in writeUTF form, the length of its content as an int, then the content: the child
 * elements of a list, or the UTF-8 text of a chunk.
 */
class NlfProcessor {

    private static final byte[] IDENTIFIER = { 'N', 'L', 'F', 1 };

    private static final byte LIST_KIND = 'L';

    private static final byte CHUNK_KIND = 'C';

    private static final String INDENT_STR = "  ";

    private static final String LIST_STR = "list";

    private static final String CHUNK_STR = "chunk";

    private static final String ID_STR = "id";

    private static final String ENCODING_NAME = "UTF-8";

    private enum ErrorId
        implements AppException.Id
    {
        FAILED_TO_WRITE_FILE("Failed to write the file %1."),
        FAILED_TO_READ_FILE("Failed to read the file %1."),
        NOT_NLF_FILE("The file %1 is not a Nested List File."),
        MALFORMED_FILE("The Nested List File %1 is malformed.");

        private String message;

        private ErrorId(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A list, which holds elements, or a chunk, which holds text.
     */
    private static class Element {

        private String id;

        // Null for a list.
        private String text;

        private int length;

        private List<Element> children = new ArrayList<>();

        private Element(String id,
                        String text,
                        int length) {
            this.id = id;
            this.text = text;
            this.length = length;
        }
    }

    private static final Element EXAMPLE_DOCUMENT =
        list("document",
             chunk("title", "An example of a Nested List File"),
             list("items",
                  list("item",
                       chunk("name", "First"),
                       chunk("text", "A list holds chunks and other lists.")),
                  list("item",
                       chunk("name", "Second"),
                       chunk("text", "An id may be used more than once."))),
             chunk("end", "The end of the document."));

    private File nlfFile;

    /**
     * Creates a processor for a Nested List File.
     *
     * @param nlfFile The Nested List File.
     */
    NlfProcessor(File nlfFile) {
        this.nlfFile = nlfFile;
    }

    private static Element list(String id,
                                Element... children) {
        Element list = new Element(id, null, 0);
        list.children.addAll(Arrays.asList(children));
        return list;
    }

    private static Element chunk(String id,
                                 String text) {
        return new Element(id, text, 0);
    }

    /**
     * Writes the example document to the Nested List File.
     *
     * @throws AppException If the file cannot be written.
     */
    void write()
        throws AppException {

        try (DataOutputStream out =
                 new DataOutputStream(new BufferedOutputStream(new FileOutputStream(nlfFile)))) {
            out.write(IDENTIFIER);
            writeElement(out, EXAMPLE_DOCUMENT);
        } catch (IOException e) {
            throw new AppException(ErrorId.FAILED_TO_WRITE_FILE, e, Util.getPathname(nlfFile));
        }
    }

    private static void writeElement(DataOutputStream out,
                                     Element element)
        throws IOException {

        // The length of a list is known only once its children are written, so its content is
        // written to a byte array first.
        byte[] content;
        if (element.text == null) {
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            DataOutputStream contentOut = new DataOutputStream(contentStream);
            for (Element child : element.children) {
                writeElement(contentOut, child);
            }
            content = contentStream.toByteArray();
        } else {
            content = element.text.getBytes(StandardCharsets.UTF_8);
        }
        out.writeByte((element.text == null) ? LIST_KIND : CHUNK_KIND);
        out.writeUTF(element.id);
        out.writeInt(content.length);
        out.write(content);
    }

    /**
     * Reads the Nested List File and writes what was read as a listing and, optionally, as XML.
     *
     * @param outFile The file to which the listing is written, or null for standard output.
     * @param xmlFile The XML file, or null if no XML is to be written.
     * @throws AppException If a file cannot be read or written, or the NLF is not valid.
     */
    void read(File outFile,
              File xmlFile)
        throws AppException {

        Element root;
        try (DataInputStream in =
                 new DataInputStream(new BufferedInputStream(new FileInputStream(nlfFile)))) {
            if (!Arrays.equals(in.readNBytes(IDENTIFIER.length), IDENTIFIER)) {
                throw new AppException(ErrorId.NOT_NLF_FILE, Util.getPathname(nlfFile));
            }
            root = readElement(in);
            if (in.read() >= 0) {
                throw new AppException(ErrorId.MALFORMED_FILE, Util.getPathname(nlfFile));
            }
        } catch (EOFException | UTFDataFormatException e) {
            throw new AppException(ErrorId.MALFORMED_FILE, e, Util.getPathname(nlfFile));
        } catch (IOException e) {
            throw new AppException(ErrorId.FAILED_TO_READ_FILE, e, Util.getPathname(nlfFile));
        }

        StringBuilder listing = new StringBuilder(1024);
        appendListing(listing, root, "");
        if (outFile == null) {
            System.out.print(listing);
        } else {
            try {
                Files.writeString(outFile.toPath(), listing);
            } catch (IOException e) {
                throw new AppException(ErrorId.FAILED_TO_WRITE_FILE, e, Util.getPathname(outFile));
            }
        }

        if (xmlFile != null) {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile))) {
                XMLStreamWriter writer =
                    XMLOutputFactory.newInstance().createXMLStreamWriter(out, ENCODING_NAME);
                writer.writeStartDocument(ENCODING_NAME, "1.0");
                writer.writeCharacters("\n");
                writeXml(writer, root, "");
                writer.writeEndDocument();
                writer.writeCharacters("\n");
                writer.close();
            } catch (IOException | XMLStreamException e) {
                throw new AppException(ErrorId.FAILED_TO_WRITE_FILE, e, Util.getPathname(xmlFile));
            }
        }
    }

    private Element readElement(DataInputStream in)
        throws AppException, IOException {

        byte kind = in.readByte();
        String id = in.readUTF();
        int length = in.readInt();
        // The content may not run past the end of the enclosing list or of the file.
        if (((kind != LIST_KIND) && (kind != CHUNK_KIND)) || (length < 0)
                || (length > in.available())) {
            throw new AppException(ErrorId.MALFORMED_FILE, Util.getPathname(nlfFile));
        }
        byte[] content = in.readNBytes(length);
        if (kind == CHUNK_KIND) {
            return new Element(id, new String(content, StandardCharsets.UTF_8), length);
        }

        Element list = new Element(id, null, length);
        DataInputStream contentIn = new DataInputStream(new ByteArrayInputStream(content));
        while (contentIn.available() > 0) {
            list.children.add(readElement(contentIn));
        }
        return list;
    }

    private static void appendListing(StringBuilder listing,
                                      Element element,
                                      String indent) {
        listing.append(indent)
               .append((element.text == null) ? LIST_STR : CHUNK_STR)
               .append(' ').append(element.id)
               .append(" (").append(element.length).append(" bytes)");
        if (element.text != null) {
            listing.append(": ").append(element.text);
        }
        listing.append(System.lineSeparator());
        for (Element child : element.children) {
            appendListing(listing, child, indent + INDENT_STR);
        }
    }

    private static void writeXml(XMLStreamWriter writer,
                                 Element element,
                                 String indent)
        throws XMLStreamException {

        // White space goes only between elements, never inside the text of a chunk.
        writer.writeStartElement((element.text == null) ? LIST_STR : CHUNK_STR);
        writer.writeAttribute(ID_STR, element.id);
        if (element.text == null) {
            for (Element child : element.children) {
                writer.writeCharacters("\n" + indent + INDENT_STR);
                writeXml(writer, child, indent + INDENT_STR);
            }
            writer.writeCharacters("\n" + indent);
        } else {
            writer.writeCharacters(element.text);
        }
        writer.writeEndElement();
    }
}
